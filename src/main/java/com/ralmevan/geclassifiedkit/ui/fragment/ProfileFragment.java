/*
 * Shows the signed-in user's profile as a fixed list of rows plus an email-verification banner,
 * and every row reads the current account from the AccountManager singleton each time it is bound.
 * Pull-to-refresh calls fetchProfile, which stores the fetched account in AccountManager. The list
 * and banner are redrawn by accountReceiver when a "kAccountManagerChangedNotification" broadcast
 * arrives on BroadcastHub. That receiver is registered in onViewCreated and unregistered in
 * onDestroyView, so it only runs while the view exists. The host activity must implement
 * OnFragmentInteractionListener, and it is told through onProfileChanged when the settings screen
 * returns RESULT_OK.
 */
package com.ralmevan.geclassifiedkit.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.appkit.broadcast.BroadcastHub;
import com.ralmevan.geappkit.listingkit.ui.viewholders.ReviewSummaryViewHolder;
import com.ralmevan.geappkit.log.Logger;
import com.ralmevan.geappkit.photoviewerkit.ui.PhotoViewerActivity;
import com.ralmevan.geappkit.adapter.ActionItemViewHolder;
import com.ralmevan.geappkit.adapter.IconItemViewHolder;
import com.ralmevan.geappkit.adapter.StatsItemViewHolder;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geappkit.widget.viewholders.GenericViewHolder;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.model.Account;
import com.ralmevan.geclassifiedkit.session.AccountManager;
import com.ralmevan.geclassifiedkit.session.CountryManager;
import com.ralmevan.geclassifiedkit.ui.BrowseHistoryActivity;
import com.ralmevan.geclassifiedkit.ui.CommunityProfileActivity;
import com.ralmevan.geclassifiedkit.ui.EditProfileActivity;
import com.ralmevan.geclassifiedkit.ui.EmailVerifyActivity;
import com.ralmevan.geclassifiedkit.ui.FavoriteActivity;
import com.ralmevan.geclassifiedkit.ui.FollowingActivity;
import com.ralmevan.geclassifiedkit.ui.FollowshipActivity;
import com.ralmevan.geclassifiedkit.ui.PublishedActivity;
import com.ralmevan.geclassifiedkit.ui.ReviewActivity;
import com.ralmevan.geclassifiedkit.ui.SettingActivity;

import java.util.ArrayList;

/**
 * The hosting activity must implement OnFragmentInteractionListener, otherwise onAttach throws. It
 * must also be an AppCompatActivity, because onCreateView casts it to one.
 */
public class ProfileFragment extends ResumeTrackingFragment {
    /**
     * Assigned in onViewCreated; accountReceiver uses it to reach the adapter when the account
     * changes.
     */
    private RecyclerView recyclerView;
    /**
     * Assigned in onViewCreated; both fetchProfile callbacks stop its spinner.
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * Assigned in onViewCreated; accountReceiver switches it between VISIBLE and GONE to match the
     * account's verified flag.
     */
    private ViewGroup emailVerifyPrompt;

    /**
     * Callback to the hosting activity, fired from onActivityResult after a settings screen
     * started with request code 0 finishes with RESULT_OK.
     */
    public interface OnFragmentInteractionListener {
        void onProfileChanged();
    }

    /**
     * Set in onAttach and cleared in onDetach, so onActivityResult null-checks it before use.
     */
    private OnFragmentInteractionListener listener;

    public ProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty arguments bundle; no code here reads any argument from it.
     */
    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug("ProfileFragment", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.debug("ProfileFragment", "onDestroy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.debug("ProfileFragment", "onCreateView");

        // setDisplayOptions(int) replaces every display flag, so afterwards the action bar shows
        // only the title and other flags such as home-as-up are cleared.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setTitle(R.string.title_profile);
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Logger.debug("ProfileFragment", "onViewCreated");

        emailVerifyPrompt = (ViewGroup) view.findViewById(R.id.email_verify_layout);
        // Only turns the banner on here; when the account is verified, the layout's own default
        // visibility stays in effect until accountReceiver sets it.
        if (!AccountManager.getInstance().getAccount().isEmailVerified()) {
            emailVerifyPrompt.setVisibility(View.VISIBLE);
        }
        Button emailVerifyButton = (Button) view.findViewById(R.id.email_verify_button);
        emailVerifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = EmailVerifyActivity.newIntent(getActivity());
                startActivity(intent);
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // The layout manager is set before setupAdapter so the list can measure rows as soon as it
        // gets an adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        RecyclerViewHelper.setup(getContext(), recyclerView);
        // The adapter keeps no data of its own, so building it once per view is enough; later
        // changes arrive through notifyDataSetChanged.
        setupAdapter();

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // The same colour is passed three times, so the refresh spinner never changes colour while
        // it cycles.
        refreshLayout.setColorSchemeResources(R.color.refresh_indicator,
                R.color.refresh_indicator, R.color.refresh_indicator);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stays on until one of fetchProfile's callbacks turns it off.
                fetchProfile();
            }
        });

        // Registered here and unregistered in onDestroyView, which ties the receiver to the view's
        // lifetime. It writes to emailVerifyPrompt and recyclerView, and those belong to the current
        // view.
        BroadcastHub.getInstance().registerReceiver(accountReceiver,
                new IntentFilter("kAccountManagerChangedNotification"));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.debug("ProfileFragment", "onActivityCreated");
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        Logger.debug("ProfileFragment", "onViewStateRestored");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only logs; nothing is written to outState, so this screen relies on re-reading
        // AccountManager rather than on saved state.
        Logger.debug("ProfileFragment", "onSaveInstanceState");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Logger.debug("ProfileFragment", "onDestroyView");

        // Matches the registration in onViewCreated, so the receiver never touches views from a
        // destroyed view hierarchy.
        BroadcastHub.getInstance().unregisterReceiver(accountReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.debug("ProfileFragment", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();

        Logger.debug("ProfileFragment", "onPause");
    }

    @Override
    public void onStart() {
        super.onStart();

        Logger.debug("ProfileFragment", "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();

        Logger.debug("ProfileFragment", "onStop");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Logger.debug("ProfileFragment", "onAttach");

        // Fails fast at attach time instead of at the first onProfileChanged call.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Logger.debug("ProfileFragment", "onDetach");
        listener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored whatever request code they carry.
        if(resultCode != Activity.RESULT_OK ) { return; }

        // Request code 0 is the code both settings rows pass to startActivityForResult.
        if(requestCode == 0) {
            if (listener != null) {
                listener.onProfileChanged();
            }
        }
    }

    /**
     * Reacts to account changes by resyncing the banner with isEmailVerified and rebinding every
     * row, since each row reads the account at bind time. It does nothing when the fragment is
     * detached (getActivity() is null), and it posts its work through runOnUiThread so the views
     * are touched on the main thread.
     */
    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (AccountManager.getInstance().getAccount().isEmailVerified()) {
                            emailVerifyPrompt.setVisibility(View.GONE);
                        } else {
                            emailVerifyPrompt.setVisibility(View.VISIBLE);
                        }
                        // A full notifyDataSetChanged is used because no row tracks which account
                        // field it shows.
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                });
            }
        }
    };

    private void setupAdapter() {
        // Skips setting the adapter when the fragment is not added to an activity, because the
        // adapter needs getContext() and getActivity().
        if(isAdded()) {
            recyclerView.setAdapter(new ProfileAdapter());
        }
    }

    /**
     * Loads the user's profile and saves it in AccountManager. The list is not updated directly
     * here; it refreshes when accountReceiver gets the account-changed broadcast. Both callbacks
     * stop the pull-to-refresh spinner, and errors are logged and then passed to the base class's
     * handleError.
     */
    private void fetchProfile() {
        ApiClient.getInstance().fetchMyProfile(new ApiCallback<Account>() {
            @Override
            public void onSuccess(Account account) {
                AccountManager.getInstance().setAccount(account);

                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onError(ApiError error) {
                Logger.error("ProfileFragment", error.getMessage());

                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                ProfileFragment.this.handleError(error);
            }
        });
    }

    /**
     * Builds the rows from position alone, with no backing list. Position 0 is the account header,
     * 1 the review summary and 2 the follower stats. Positions 4, 5, 6, 8, 10 and 12 are menu
     * icons, and every other position becomes a GenericViewHolder that is never bound.
     */
    private class ProfileAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            if (viewType == 0) {
                return new ActionItemViewHolder(inflater, parent);
            } else if (viewType == 1) {
                return new ReviewSummaryViewHolder(inflater, parent);
            } else if (viewType == 2) {
                return new StatsItemViewHolder(inflater, parent);
            } else if (viewType == 3) {
                return new IconItemViewHolder(inflater, parent);
            }

            // View type 4, returned for positions 3, 7, 9, 11 and 13, ends up here.
            return new GenericViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder_, int position) {
            // Type 4 rows match no branch below, so they keep whatever their holder shows by
            // default.
            int type = getItemViewType(position);
            if (type == 0) {
                final ActionItemViewHolder holder = (ActionItemViewHolder) holder_;
                holder.bind(AccountManager.getInstance().getAccount());
                final String url = AccountManager.getInstance().getAccount().getAvatar().getUrl();
                // The avatar button gets a viewer listener only when the avatar has a non-empty
                // URL.
                if (!TextUtils.isEmpty(url)) {
                    holder.getButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ArrayList<String> list = new ArrayList<>();
                            list.add(url);
                            // The photo viewer receives a one-item list and opens at index 0, the
                            // avatar itself.
                            Intent intent = PhotoViewerActivity.createIntent(getActivity(), list, 0);
                            startActivity(intent);
                        }
                    });
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = EditProfileActivity.newIntent(getActivity());
                        startActivity(intent);
                    }
                });
            } else if (type == 1) {
                final ReviewSummaryViewHolder holder = (ReviewSummaryViewHolder) holder_;
                holder.bind(AccountManager.getInstance().getAccount());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = ReviewActivity.createIntent(getActivity(),
                                AccountManager.getInstance().getAccount().getId());
                        startActivity(intent);
                    }
                });
            } else if (type == 2) {
                final StatsItemViewHolder holder = (StatsItemViewHolder) holder_;
                holder.bind(AccountManager.getInstance().getAccount());
                // The boolean given to FollowshipActivity tells the two buttons apart: true for
                // the primary button, false for the secondary one.
                holder.getPrimaryButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = FollowshipActivity.newIntent(getActivity(),
                                AccountManager.getInstance().getAccount().getId(), true);
                        startActivity(intent);
                    }
                });
                holder.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = FollowshipActivity.newIntent(getActivity(),
                                AccountManager.getInstance().getAccount().getId(), false);
                        startActivity(intent);
                    }
                });
            } else if (type == 3) {
                final IconItemViewHolder holder = (IconItemViewHolder) holder_;
                Context context = getContext();
                // Binding stops without setting anything when the fragment has lost its context.
                if (context == null) { return; }
                // These position checks must stay in step with getItemViewType, which decides
                // which positions arrive here as type 3.
                if (position == 4) {
                    holder.bind(context.getDrawable(R.drawable.ic_published),
                            context.getString(R.string.published));
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = PublishedActivity.createIntent(getActivity());
                            startActivity(intent);
                        }
                    });
                } else if (position == 5) {
                    holder.bind(context.getDrawable(R.drawable.ic_favorite),
                            context.getString(R.string.favorite));
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = FavoriteActivity.createIntent(getActivity());
                            startActivity(intent);
                        }
                    });
                } else if (position == 6) {
                    holder.bind(context.getDrawable(R.drawable.ic_following),
                            context.getString(R.string.following));
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = FollowingActivity.newIntent(getActivity());
                            startActivity(intent);
                        }
                    });
                } else if (position == 8) {
                    holder.bind(context.getDrawable(R.drawable.ic_browse_history),
                            context.getString(R.string.browse_history));
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = BrowseHistoryActivity.createIntent(getActivity());
                            startActivity(intent);
                        }
                    });
                } else if (position == 10) {
                    // Position 10 depends on the country, as getItemCount does. With Singapore it
                    // is the community profile row and settings moves to position 12. Otherwise
                    // position 10 is settings, the last icon row.
                    if (CountryManager.getInstance().isSingapore()) {
                        holder.bind(context.getDrawable(R.drawable.ic_community_profile),
                                context.getString(R.string.community_profile));
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = CommunityProfileActivity.newIntent(getActivity());
                                startActivity(intent);
                            }
                        });
                    } else {
                        holder.bind(context.getDrawable(R.drawable.ic_settings),
                                context.getString(R.string.settings));
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = SettingActivity.createIntent(getActivity());
                                // Request code 0 makes onActivityResult notify the listener when
                                // settings returns RESULT_OK.
                                startActivityForResult(intent, 0);
                            }
                        });
                    }
                } else if (position == 12) {
                    // Reached only for the Singapore list, because the other list has 12 rows
                    // (positions 0 to 11).
                    holder.bind(context.getDrawable(R.drawable.ic_settings),
                            context.getString(R.string.settings));
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = SettingActivity.createIntent(getActivity());
                            startActivityForResult(intent, 0);
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            // Singapore gets two extra rows, positions 12 and 13: the settings row and one more
            // type 4 row. Example: with 14 rows, position 12 binds settings; with 12 rows,
            // position 11 is the last row and is type 4.
            if (CountryManager.getInstance().isSingapore()) {
                return 14;
            } else {
                return 12;
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else if (position == 1) {
                return 1;
            } else if (position == 2) {
                return 2;
            } else if (position == 4 || position == 5 || position == 6
                    || position == 8 || position == 10 || position == 12) {
                return 3;
            }
            return 4;
        }
    }
}
