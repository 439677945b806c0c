/*
 * Shows the chat list as a RecyclerView, with an empty-state panel that says why chat can't be
 * used when the account is inactive, the client is connecting, login failed or the connection is
 * down. onViewCreated binds the views, sets the adapter, loads a sorted snapshot of ChatListCache
 * into chatSessions and registers ten receivers on BroadcastHub, and onDestroyView unregisters
 * them. Each receiver moves to the UI thread and then reloads the snapshot, rebinds the rows, or
 * rebuilds the panel from the shared singletons AccountState, ChatConnection and
 * AuthenticateCenter. Chats are deleted one at a time by long press, or all at once from the
 * options menu, and both paths end in deleteSession.
 */
package com.ralmevan.geclassifiedkit.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.account.AccountState;
import com.ralmevan.geappkit.appkit.broadcast.BroadcastHub;
import com.ralmevan.geappkit.log.Logger;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geappkit.webchatkit.providers.ApiProvider;
import com.ralmevan.geappkit.webchatkit.cache.ChatListCache;
import com.ralmevan.geappkit.webchatkit.cache.UserCache;
import com.ralmevan.geappkit.webchatkit.center.AuthenticateCenter;
import com.ralmevan.geappkit.webchatkit.center.MessageCenter;
import com.ralmevan.geappkit.webchatkit.controller.ChatController;
import com.ralmevan.geappkit.webchatkit.client.ChatConnection;
import com.ralmevan.geappkit.webchatkit.errorcode.ChatLoginErrorCode;
import com.ralmevan.geappkit.webchatkit.chat.ChatSummary;
import com.ralmevan.geappkit.webchatkit.chat.ChatUser;
import com.ralmevan.geappkit.webchatkit.database.ChatStore;
import com.ralmevan.geappkit.webchatkit.ui.view.ChatDialogViewHolder;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.session.AccountManager;
import com.ralmevan.geclassifiedkit.session.CountryManager;
import com.ralmevan.geclassifiedkit.ui.ChatActivity;
import com.ralmevan.geclassifiedkit.ui.CommunityNotificationActivity;
import com.ralmevan.geclassifiedkit.ui.NotificationActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MessageFragment extends ResumeTrackingFragment {

    /**
     * Panel shown in place of the list whenever updateEmptyState finds chat unusable. emptyText
     * holds the reason, and both are assigned in onViewCreated before anything writes to them.
     */
    private View emptyView;
    private TextView emptyText;
    private RecyclerView recyclerView;
    /**
     * Sorted snapshot that the adapter reads for both count and rows. It stays null until the
     * first reloadChatSessions, and it is always replaced by a new list rather than edited.
     */
    private List<ChatSummary> chatSessions;

    // For Chat
    private BroadcastReceiver cacheChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getActivity() is null once the fragment is detached, and the broadcast is then
            // ignored. runOnUiThread runs at once on the UI thread and posts otherwise, so views
            // are touched only on the UI thread, whatever thread the hub delivers on.
            final androidx.fragment.app.FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The chat list cache changed, so the snapshot is rebuilt and re-sorted
                        // from ChatListCache.
                        reloadChatSessions();
                    }
                });
            }
        }
    };

    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final androidx.fragment.app.FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A login changes the login error code that updateEmptyState reads and can
                        // also change the cached chats, so both the list and the panel are
                        // refreshed.
                        reloadChatSessions();
                        updateEmptyState();
                    }
                });
            }
        }
    };

    private BroadcastReceiver loginFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final androidx.fragment.app.FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the panel changes. updateEmptyState reads the new non-success error
                        // code from AuthenticateCenter and shows the inactive or login-failed
                        // text.
                        updateEmptyState();
                    }
                });
            }
        }
    };

    private BroadcastReceiver logoutDuplicatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final androidx.fragment.app.FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The panel is redrawn first, so it already shows the disconnected text
                        // while the message about the duplicated logout is displayed through the
                        // inherited showMessage.
                        updateEmptyState();

                        showMessage(getString(R.string.chatLoggedOutDuplicated));
                    }
                });
            }
        }
    };

    private BroadcastReceiver userCacheChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final androidx.fragment.app.FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rebinds every row without re-sorting, because user details such as names
                        // don't affect the order of chatSessions.
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                });
            }
        }
    };

    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final androidx.fragment.app.FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The panel is rebuilt from live state instead of from the intent, so any
                        // network change just re-runs the same checks.
                        updateEmptyState();
                    }
                });
            }
        }
    };

    /**
     * The four connection receivers below all rebuild the panel. updateEmptyState reads
     * isConnecting and isClosed directly, so only the state when the handler runs matters, not
     * which event came first.
     */
    private BroadcastReceiver connectingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final androidx.fragment.app.FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateEmptyState();
                    }
                });
            }
        }
    };

    private BroadcastReceiver connectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final androidx.fragment.app.FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateEmptyState();
                    }
                });
            }
        }
    };

    /**
     * The intent parameter is final because the Runnable reads its extras after onReceive has
     * returned.
     */
    private BroadcastReceiver connectFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final androidx.fragment.app.FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateEmptyState();

                        // A message appears only when the sender sets showErrorMessage to true and
                        // also supplies a non-null error string. A missing flag defaults to false,
                        // which keeps the failure silent apart from the panel.
                        boolean showErrorMessage = intent.getBooleanExtra("showErrorMessage", false);
                        if (showErrorMessage) {
                            String error = intent.getStringExtra("error");
                            if (error != null) {
                                showMessage(error);
                            }
                        }
                    }
                });
            }
        }
    };

    private BroadcastReceiver connectClosedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final androidx.fragment.app.FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateEmptyState();
                    }
                });
            }
        }
    };

    /**
     * The arguments Bundle is empty, and nothing in this fragment reads from it.
     */
    public static MessageFragment newInstance() {
        MessageFragment fragment = new MessageFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called, and the clear-all action can't
        // appear.
        setHasOptionsMenu(true);

        Logger.log("MessageFragment", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.log("MessageFragment", "onDestroy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log("MessageFragment", "onCreateView");

        // The host must be an AppCompatActivity, or this cast throws. setDisplayOptions(int)
        // replaces every display flag, so only the title stays visible.
        androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_TITLE);
        }

        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setTitle(R.string.messagesTitle);
        }

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragmentMessage, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.log("MessageFragment", "onViewCreated");

        // Both views are looked up before updateEmptyState below, which writes to them without
        // null checks.
        emptyView = view.findViewById(R.id.emptyView);
        emptyText = 
                (TextView)view.findViewById(R.id.emptyText);

        Button emptyButton = (Button)view.findViewById(R.id.emptyButton);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEmptyButtonClick();
            }
        });
        
        // Runs before the RecyclerView is set up, which is fine because updateEmptyState touches
        // only the panel views.
        updateEmptyState();

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        RecyclerViewHelper.setup(getContext(), recyclerView);

        // The adapter must be in place before reloadChatSessions, which calls
        // getAdapter().notifyDataSetChanged().
        setupAdapter();
        // The receivers are registered only after this first load, so any handler that fires later
        // finds recyclerView, its adapter and chatSessions already set.
        reloadChatSessions();

        // Every receiver registered here must also be unregistered in onDestroyView(). Keep the two lists in
        // step when adding or removing one.
        BroadcastHub.getInstance().registerReceiver(cacheChangedReceiver, new IntentFilter("kChatCacheChangedNotification"));

        BroadcastHub.getInstance().registerReceiver(loginReceiver, new IntentFilter("kChatAuthenticateCenterDidLoginNotification"));
        BroadcastHub.getInstance().registerReceiver(loginFailedReceiver, new IntentFilter("kChatAuthenticateCenterDidLoginFailedNotification"));
        BroadcastHub.getInstance().registerReceiver(logoutDuplicatedReceiver, new IntentFilter("kChatAuthenticateCenterDidLogoutDuplicatedNotification"));

        BroadcastHub.getInstance().registerReceiver(userCacheChangedReceiver, new IntentFilter("kChatUserCacheChangedNotification"));

        BroadcastHub.getInstance().registerReceiver(networkStateReceiver, new IntentFilter("kNetworkingStateDidChangeNotification"));

        BroadcastHub.getInstance().registerReceiver(connectingReceiver, new IntentFilter("kChatClientConnectingNotification"));
        BroadcastHub.getInstance().registerReceiver(connectedReceiver, new IntentFilter("kChatClientConnectedNotification"));
        BroadcastHub.getInstance().registerReceiver(connectFailedReceiver, new IntentFilter("kChatClientConnectFailedNotification"));
        BroadcastHub.getInstance().registerReceiver(connectClosedReceiver, new IntentFilter("kChatClientConnectClosedNotification"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.log("MessageFragment", "onActivityCreated");
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        Logger.log("MessageFragment", "onViewStateRestored");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is written to outState. On recreation the list and panel are rebuilt from the
        // singletons in onViewCreated.
        Logger.log("MessageFragment", "onSaveInstanceState");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Logger.log("MessageFragment", "onDestroyView");

        // The receivers are fields, so the same instances registered in onViewCreated are removed
        // here, and no handler runs against views from a destroyed layout.
        BroadcastHub.getInstance().unregisterReceiver(cacheChangedReceiver);
        
        BroadcastHub.getInstance().unregisterReceiver(loginReceiver);
        BroadcastHub.getInstance().unregisterReceiver(loginFailedReceiver);
        BroadcastHub.getInstance().unregisterReceiver(logoutDuplicatedReceiver);

        BroadcastHub.getInstance().unregisterReceiver(userCacheChangedReceiver);

        BroadcastHub.getInstance().unregisterReceiver(networkStateReceiver);

        BroadcastHub.getInstance().unregisterReceiver(connectingReceiver);
        BroadcastHub.getInstance().unregisterReceiver(connectedReceiver);
        BroadcastHub.getInstance().unregisterReceiver(connectFailedReceiver);
        BroadcastHub.getInstance().unregisterReceiver(connectClosedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("MessageFragment", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log("MessageFragment", "onPause");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.log("MessageFragment", "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.log("MessageFragment", "onStop");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.log("MessageFragment", "onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.log("MessageFragment", "onDetach");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The clear-all menu is inflated only for a logged-in and verified account. The check runs
        // when the menu is created, not each time it opens.
        if (AccountManager.getInstance().isLoggedIn() &&
                AccountManager.getInstance().getAccount().isVerified()) {
            inflater.inflate(R.menu.message, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The clear action only opens a confirmation dialog. Deletion happens in that dialog's
        // positive button.
        if (item.getItemId() == R.id.actionClear) {
            showClearDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Adapter
    private class SessionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Uses a single view type, so every row is a ChatDialogViewHolder. Rows are read from
         * chatSessions at bind time, so after a reload they reflect the most recently assigned
         * snapshot.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(MessageFragment.this.getContext());
            return new ChatDialogViewHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // This cast can't fail, because onCreateViewHolder only ever creates
            // ChatDialogViewHolder.
            ChatDialogViewHolder chatDialogViewHolder = (ChatDialogViewHolder) holder;
            final ChatSummary currentSession = chatSessions.get(position);

            // Set in each branch below and used as the title of the long-press delete dialog.
            String userName = null;

            // User ids 1000 and 1001 are never looked up in UserCache. They bind with a null user
            // and open their own screens. For example, a session with user id 1000 opens
            // NotificationActivity and is titled with the notifications string.
            if (currentSession.getUserId() == 1000) {
                chatDialogViewHolder.bindDialog(currentSession, null);

                // Click listeners are set on every bind because holders are recycled. Each bind
                // replaces the previous listener, so a reused row never opens the chat it showed
                // before.
                chatDialogViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = NotificationActivity.createIntent(MessageFragment.this.getActivity());
                        MessageFragment.this.startActivity(intent);
                    }
                });

                userName = MessageFragment.this.getString(R.string.notifications);
            } else if (currentSession.getUserId() == 1001) {
                chatDialogViewHolder.bindDialog(currentSession, null);

                chatDialogViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = CommunityNotificationActivity.newIntent(MessageFragment.this.getActivity());
                        MessageFragment.this.startActivity(intent);
                    }
                });

                userName = MessageFragment.this.getString(R.string.communityNotifications);
            } else {
                ChatUser chatUser = UserCache.getInstance().getUser(currentSession.getUserId());
                // When the user is not in UserCache yet, the row shows a placeholder named by the
                // numeric id and not blocked. For example, user 42 shows
                // as "42". loadUser is called on every bind while the cache still misses.
                // userCacheChangedReceiver then redraws the rows once the user arrives.
                if (chatUser == null) {
                    chatUser = new ChatUser();
                    chatUser.setId(currentSession.getUserId());
                    chatUser.setUsername(Integer.toString(currentSession.getUserId()));
                    chatUser.setBlocking(false);
                    chatUser.setUpdated(new Date());

                    ApiProvider.getInstance().loadUser(chatUser.getId());
                }

                chatDialogViewHolder.bindDialog(currentSession, chatUser);

                // A final copy is needed for capture in the listener. On a cache miss it is the
                // placeholder, so ChatActivity receives a user named by the numeric id.
                final ChatUser finalChatUser = chatUser;
                chatDialogViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = ChatActivity.newIntent(MessageFragment.this.getActivity(), finalChatUser);
                        MessageFragment.this.startActivity(intent);
                    }
                });

                userName = chatUser.getUsername();
            }

            // A final copy for the long-press listener. It holds the special string for ids 1000
            // and 1001, and the cached or placeholder username otherwise.
            final String finalUserName = userName;
            chatDialogViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The confirmed delete targets the captured currentSession, not a position, so
                    // it removes the chat that was pressed even if the list was reordered while
                    // the dialog was open.
                    new androidx.appcompat.app.AlertDialog.Builder(MessageFragment.this.getContext())
                            .setTitle(finalUserName)
                            .setMessage(R.string.deleteChatConfirmation)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteSession(currentSession);
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                    // Returning true consumes the long press, so the row's click listener doesn't
                    // also fire and open the chat.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            // Relies on chatSessions being assigned, which reloadChatSessions does in
            // onViewCreated right after setupAdapter.
            return chatSessions.size();
        }
    }

    private void setupAdapter() {
        // The adapter is set only while the fragment is added to its activity, which is when
        // getContext() inside the adapter has a context to inflate from.
        if (isAdded()) {
            recyclerView.setAdapter(new SessionAdapter());
        }
    }

    /**
     * With an inactive account the button does nothing. On a failed login it prompts sign-in, on a
     * system error it retries login with the stored username, and any other non-success code is
     * left alone. After a successful login, an open connection with no duplicated logout only
     * redraws the panel; otherwise it reconnects unless a connection attempt is already running.
     */
    private void onEmptyButtonClick() {
        if (AccountState.isActive() == true) {
            if (AuthenticateCenter.getInstance().getLoginErrorCode() !=
                    ChatLoginErrorCode.ChatLoginErrorCodeSucceed) {
                if (AuthenticateCenter.getInstance().getLoginErrorCode() ==
                        ChatLoginErrorCode.ChatLoginErrorCodeFailed) {
                    CountryManager.getInstance().promptSignIn();
                } else if (AuthenticateCenter.getInstance().getLoginErrorCode() ==
                        ChatLoginErrorCode.ChatLoginErrorCodeSystemError) {
                    AuthenticateCenter.getInstance().login(AccountManager.getInstance().getUsername());
                }
            } else {
                // Open and not logged out elsewhere means the connection is usable, so the panel
                // may just be stale and only needs to be redrawn.
                if (ChatConnection.getInstance().isClosed() == false &&
                        AuthenticateCenter.getInstance().isDuplicatedLogout() == false) {
                    updateEmptyState();
                } else {
                    // Skipping connect while isConnecting is true avoids starting a second attempt
                    // on top of one already in progress.
                    if (ChatConnection.getInstance().isConnecting() == false) {
                        ChatConnection.getInstance().connect(true);
                    }
                }
            }
        }
    }

    /**
     * The checks run in priority order: inactive account, then connecting, then login error, then
     * closed or duplicated logout. For example, while connecting after a failed login, the panel
     * shows the connecting text because that check comes first. The panel is hidden only when all
     * four checks pass.
     */
    private void updateEmptyState() {
        if (AccountState.isActive() == false) {
            emptyText.setText(getString(R.string.chatUnavailable));
            emptyView.setVisibility(View.VISIBLE);
        } else {
            if (ChatConnection.getInstance().isConnecting() == true) {
                emptyText.setText(getString(R.string.chatConnecting));
                emptyView.setVisibility(View.VISIBLE);
            } else if (AuthenticateCenter.getInstance().getLoginErrorCode() !=
                    ChatLoginErrorCode.ChatLoginErrorCodeSucceed) {
                // Inactive is the only non-success login code with its own text. Failed, system
                // error and any other code all show the login-failed text.
                if (AuthenticateCenter.getInstance().getLoginErrorCode() ==
                        ChatLoginErrorCode.ChatLoginErrorCodeInactive) {
                    emptyText.setText(getString(R.string.chatInactive));
                } else {
                    emptyText.setText(getString(R.string.chatLoginFailed));
                }

                emptyView.setVisibility(View.VISIBLE);
            } else if (ChatConnection.getInstance().isClosed() == true ||
                    AuthenticateCenter.getInstance().isDuplicatedLogout() == true) {
                emptyText.setText(getString(R.string.chatDisconnected));
                emptyView.setVisibility(View.VISIBLE);
            } else {
                // The text is cleared along with hiding the panel, so no stale reason is left in
                // the view.
                emptyText.setText(null);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    private void reloadChatSessions() {
        // Copies the cache items into a new list, so the sort below never reorders the list
        // returned by ChatListCache, and the adapter keeps its old list until the assignment.
        ArrayList<ChatSummary> newChatSessions = new ArrayList<>();
        newChatSessions.addAll(ChatListCache.getInstance().getItems());
        // Newest first: by last time, then by id
        Collections.sort(newChatSessions, new Comparator<ChatSummary>() {
            @Override
            public int compare(ChatSummary o1, ChatSummary o2) {
                // Higher updated values come first, and chatId breaks ties. For example, updated
                // 200 against 100 returns -1 and puts the 200 session first; with equal updated
                // values, chatId 7 sorts before 5. Comparing with < and > avoids the overflow that
                // subtracting the values could cause.
                if (o1.getUpdated() < o2.getUpdated()) {
                    return 1;
                }

                if (o1.getUpdated() > o2.getUpdated()) {
                    return -1;
                }

                if (o1.getChatId() < o2.getChatId()) {
                    return 1;
                }

                if (o1.getChatId() > o2.getChatId()) {
                    return -1;
                }

                return 0;
            }
        });

        // The new list is assigned only after it is fully sorted, then the rows are redrawn in one
        // pass.
        chatSessions = newChatSessions;

        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void showClearDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setTitle((CharSequence) null)
                .setMessage(R.string.clearAllConfirmation)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Iterates a copy taken when the user confirms, so each session listed at
                        // that moment gets exactly one deleteSession call.
                        for (ChatSummary chatSession : new ArrayList<>(chatSessions)) {
                            deleteSession(chatSession);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * User ids 1000 and 1001 must match the ids the adapter treats as special rows. Those rows are
     * only removed with deleteChat. Every other chat first has its last message id read, then is
     * removed, then has the server hide its messages up to that id.
     */
    private void deleteSession(ChatSummary chatSession) {
        if (chatSession.getUserId() == 1000 ||
                chatSession.getUserId() == 1001) {
            // Special rows have no message id lookup and no delete marker sent to the server. Only
            // the local chat entry is removed.
            ChatController.getInstance().deleteChat(chatSession);
        } else {
            // This id is read before deleteChat runs, so it is taken while the chat still exists.
            // sendDeleteMarker then receives that earlier value.
            int lastMessageId = ChatStore.getInstance().getLastMessageIdForUser(chatSession.getUserId());

            ChatController.getInstance().deleteChat(chatSession);

            MessageCenter.getInstance().sendDeleteMarker(chatSession.getUserId(), lastMessageId);
        }
    }
}
