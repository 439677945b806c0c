/*
 * Lets the user type a user-search query in an action-bar field and shows their past user searches
 * in a list they can tap to search again. Submitting with the keyboard's search key opens
 * SearchUserResultActivity and records the query in SearchHistoryManager. The adapter keeps no
 * copy of the history: every count, type and bind call reads it afresh from SearchHistoryManager.
 * A BroadcastReceiver, registered in onCreate and unregistered in onDestroy, redraws the list
 * whenever a "kSearchHistoryManagerChangedNotification" broadcast arrives through BroadcastHub.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.appkit.broadcast.BroadcastHub;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geappkit.ui.viewholder.HeaderViewHolder;
import com.ralmevan.geappkit.ui.viewholder.TextViewHolder;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.session.SearchHistoryManager;

import java.util.List;

public class SearchUserActivity extends ApiErrorActivity {

    /**
     * Assigned only in onCreate's action-bar branch, from the custom search view; onResume gives
     * it focus each time the screen returns.
     */
    private EditText searchInput;

    public static Intent createIntent(Context context) {
        return new Intent(context, SearchUserActivity.class);
    }

    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_user);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.search_action_bar);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // setCustomView inflates the layout, and DISPLAY_SHOW_CUSTOM is what makes it visible;
            // the edit text is then looked up inside that custom view, not in the activity layout.
            searchInput = (EditText) actionBar.getCustomView().findViewById(R.id.search_edit_text);
            searchInput.setHint(R.string.search_user_hint);
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean consumed = false;
                    // Only the IME search action counts, and only with text left after trimming: "
                    // bob " becomes "bob", while an all-space entry returns false so the event is
                    // left unconsumed.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String query = searchInput.getText().toString().trim();
                        if (!TextUtils.isEmpty(query)) {
                            Intent intent = SearchUserResultActivity.createIntent(SearchUserActivity.this, query);
                            startActivity(intent);
                            consumed = true;

                            // History gets the trimmed query, so tapping the history row later
                            // runs the same string that was just searched.
                            SearchHistoryManager.getInstance().addUserSearch(query);
                        }
                    }
                    return consumed;
                }
            });
        }

        recyclerView = (RecyclerView) findViewById(R.id.search_user_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerViewHelper.setup(this, recyclerView);

        setupAdapter();

        // The receiver field is set by its initializer when the object is constructed, so it is
        // already non-null here; onDestroy unregisters this same instance.
        BroadcastHub.getInstance().registerReceiver(receiver,
                new IntentFilter("kSearchHistoryManagerChangedNotification"));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BroadcastHub.getInstance().unregisterReceiver(receiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        searchInput.requestFocus();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up arrow simply finishes this activity and returns to whatever screen launched
        // it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupAdapter() {
        SearchHistoryAdapter adapter = new SearchHistoryAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Row layout for history of size n: 0 title, 1..n entries, n+1 spacer, n+2 clear button.
     * Because each call re-reads the history, counts, types and binds agree only while the history
     * is unchanged between calls.
     */
    private class SearchHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(SearchUserActivity.this);
            // View type 0 covers the clickable rows (history entries and the clear button); type 1
            // covers the plain title and spacer.
            if (viewType == 0) {
                return new HeaderViewHolder(inflater, parent);

            } else {
                return new TextViewHolder(inflater, parent);

            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == 0) {
                HeaderViewHolder vh = (HeaderViewHolder) holder;
                List<String> history = SearchHistoryManager.getInstance().getUserHistory();
                int historyCount = history.size();
                if (historyCount > 0) {
                    // Positions 1..n map to history index position - 1 because the title sits at
                    // 0; with history ["a","b"], position 2 binds "b".
                    if (position <= historyCount) {
                        final String query = history.get(position - 1);
                        vh.getTextView().setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                        vh.bind(query);
                        vh.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = SearchUserResultActivity.createIntent(SearchUserActivity.this, query);
                                startActivity(intent);
                            }
                        });

                    } else if (position == historyCount + 2) {
                        vh.getTextView().setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        vh.bind(getString(R.string.clear_search_history));
                        vh.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(SearchUserActivity.this)
                                        .setTitle(R.string.search_history)
                                        .setMessage(R.string.clear_search_history_message)
                                        .setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // No adapter refresh here; the list redraws through
                                                // the receiver when the change broadcast arrives.
                                                SearchHistoryManager.getInstance().clearUserHistory();
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .show();
                            }
                        });
                    }
                }

            } else if (type == 1) {
                TextViewHolder vh = (TextViewHolder) holder;
                // Only the title at position 0 gets text. The spacer at historyCount + 1 is bound
                // blank.
                if (position == 0) {
                    vh.bind(getString(R.string.search_history));
                } else {
                    vh.bind(null);
                }
            }
        }

        // Rows: title, one row per history entry, a spacer, then the clear button.
        @Override
        public int getItemViewType(int position) {
            // Trace for n = 2: position 0 gives 1, 1 and 2 give 0, 3 gives 1, 4 gives 0. With
            // empty history every position is 1, though the count is then zero.
            int historyCount = SearchHistoryManager.getInstance().getUserHistory().size();
            int itemViewType = 0;
            if (historyCount > 0) {
                if (position == 0) {
                    itemViewType = 1;

                } else if (position <= historyCount) {
                    itemViewType = 0;

                } else if (position == historyCount + 2) {
                    itemViewType = 0;

                } else {
                    itemViewType = 1;
                }

            } else {
                itemViewType = 1;
            }

            return itemViewType;
        }

        @Override
        public int getItemCount() {
            int historyCount = SearchHistoryManager.getInstance().getUserHistory().size();
            int itemCount = 0;
            if (historyCount > 0) {
                // Title, spacer and clear button add 3 rows to the entries, so n = 2 yields 5
                // rows; empty history yields 0 rows, hiding even the title.
                itemCount = 3 + historyCount;
            }
            return itemCount;
        }
    }

    /**
     * runOnUiThread moves the redraw onto the main thread whichever thread delivers the broadcast,
     * since the adapter must be notified there.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            });
        }
    };
}
