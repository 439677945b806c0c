/*
 * Shows a search screen with a query field in the action bar and a list below it, built from the
 * user's past searches. The IME search action opens SearchResultActivity and records the query as
 * classified history. A fixed row at the top runs a user search with the current text and records
 * it as user history. SearchAdapter derives each row's type and content from the two history list
 * sizes in SearchHistoryManager. A local broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, refreshes the list whenever a history-changed notification arrives.
 */
package co.ralmevan.assistant.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import co.ralmevan.assistant.R;
import co.ralmevan.assistant.session.SearchHistoryManager;
import co.ralmevan.assistant.ui.util.RecyclerViewStyler;
import co.ralmevan.assistant.ui.view.ButtonViewHolder;
import co.ralmevan.assistant.ui.view.CategoryViewHolder;
import co.ralmevan.assistant.ui.view.SectionHeaderHolder;

import com.ralmevan.geappkit.appkit.broadcast.LocalBroadcaster;

public class SearchActivity extends BaseActivity {

    /**
     * Found inside the action bar's custom view, so it is assigned only when getSupportActionBar
     * returns non-null.
     */
    private EditText searchEditText;

    private RecyclerView recyclerView;

    public static Intent createIntent(Context context) {
        return new Intent(context, SearchActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.toolbar_search);
            actionBar.setDisplayOptions(18);
            actionBar.setDisplayHomeAsUpEnabled(true);

            // The custom view must be set before this lookup, since the edit text is searched for
            // inside it.
            this.searchEditText = (EditText) actionBar.getCustomView().findViewById(R.id.toolbar_search_edit_text);
            this.searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the search IME action is handled. A blank or whitespace-only query
                    // falls through to return false, so the editor's default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String query = SearchActivity.this.searchEditText.getText().toString().trim();
                        if (!TextUtils.isEmpty(query)) {
                            Intent intent = SearchResultActivity.createIntent(SearchActivity.this, query);
                            startActivity(intent);
                            // The query is recorded after the result screen is started; the
                            // broadcast that follows lets the list below show the new entry.
                            SearchHistoryManager.getInstance().addClassifiedHistory(query);

                            return true;
                        }
                    }

                    return false;
                }
            });
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.search_recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerViewStyler.style(this, this.recyclerView);
        setupRecyclerView();

        // Registered here and removed in onDestroy so the receiver lives exactly as long as this
        // activity; both calls must stay paired.
        LocalBroadcaster.getInstance().registerReceiver(this.historyReceiver, new IntentFilter("kSearchHistoryManagerChangedNotification"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcaster.getInstance().unregisterReceiver(this.historyReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Focus is requested on every resume, so the query field is active again when the user
        // returns from a result screen.
        this.searchEditText.requestFocus();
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
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupRecyclerView() {
        RecyclerView.Adapter adapter = new SearchAdapter();
        this.recyclerView.setAdapter(adapter);
    }

    /**
     * position is an index into the classified history list, not an adapter position; callers
     * subtract the rows above it. A tap reopens the results without adding the query to history
     * again.
     */
    private void bindClassifiedHistory(ButtonViewHolder holder, int position) {
        holder.getTextView().setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

        final String query = SearchHistoryManager.getInstance().getClassifiedHistory().get(position);
        holder.bind(query);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = SearchResultActivity.createIntent(SearchActivity.this, query);
                startActivity(intent);
            }
        });
    }

    /**
     * Same as bindClassifiedHistory but indexes the user history list and opens a user search.
     */
    private void bindUserHistory(ButtonViewHolder holder, int position) {
        holder.getTextView().setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

        final String query = SearchHistoryManager.getInstance().getUserHistory().get(position);
        holder.bind(query);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = SearchUserActivity.createIntent(SearchActivity.this, query);
                startActivity(intent);
            }
        });
    }

    /**
     * The clear row is centered, unlike the history rows. Only the positive button clears history;
     * the negative button's listener is empty, so the dialog just closes. The adapter is not
     * notified here; the list updates when the history-changed broadcast reaches historyReceiver.
     */
    private void bindClearHistory(ButtonViewHolder holder) {
        holder.getTextView().setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        holder.bind(this.getString(R.string.search_action_clear_history));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(SearchActivity.this)
                        .setTitle(R.string.search_history)
                        .setMessage(R.string.search_confirm_clear_history)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SearchHistoryManager.getInstance().clearHistory();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * onReceive posts to the UI thread so notifyDataSetChanged runs there whichever thread
     * delivered the broadcast. The whole list is rebound because row types and counts depend on
     * both history sizes.
     */
    private BroadcastReceiver historyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SearchActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SearchActivity.this.recyclerView.getAdapter().notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Row layout, with c classified and u user entries: row 0 is the user-search category row.
     * Each non-empty history gets a header followed by its entries. When any history exists, the
     * list ends with a blank header, the clear button and another blank header.
     */
    private class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int BUTTON = 0;
        private static final int CATEGORY = 1;
        private static final int SECTION_HEADER = 2;

        /**
         * The position ranges here must match getItemCount and the index arithmetic in
         * onBindViewHolder, or a holder would be cast to the wrong class.
         */
        @Override
        public int getItemViewType(int position) {
            SearchHistoryManager historyManager = SearchHistoryManager.getInstance();
            int viewType;

            int classifiedHistoryCount = historyManager.getClassifiedHistory().size();
            int userHistoryCount = historyManager.getUserHistory().size();
            // Example with c=2 and u=1: 0 category, 1 classifieds header, 2–3 classified entries,
            // 4 users header, 5 user entry, 6 blank header, 7 clear, 8 blank header.
            if (classifiedHistoryCount > 0 && userHistoryCount > 0) {
                if (position == 0) {
                    viewType = CATEGORY;
                } else if (position == 1) {
                    viewType = SECTION_HEADER;
                } else if (position <= (classifiedHistoryCount + 1)) {
                    viewType = BUTTON;
                } else if (position == (classifiedHistoryCount + 2)) {
                    viewType = SECTION_HEADER;
                } else if (position <= (classifiedHistoryCount + 2 + userHistoryCount)) {
                    viewType = BUTTON;
                } else if (position == (classifiedHistoryCount + 2 + userHistoryCount + 2)) {
                    viewType = BUTTON;
                } else {
                    viewType = SECTION_HEADER;
                }
            } else if (classifiedHistoryCount > 0) {
                if (position == 0) {
                    viewType = CATEGORY;
                } else if (position == 1) {
                    viewType = SECTION_HEADER;
                } else if (position <= (classifiedHistoryCount + 1)) {
                    viewType = BUTTON;
                } else if (position == (classifiedHistoryCount + 1 + 2)) {
                    viewType = BUTTON;
                } else {
                    viewType = SECTION_HEADER;
                }
            } else if (userHistoryCount > 0) {
                if (position == 0) {
                    viewType = CATEGORY;
                } else if (position == 1) {
                    viewType = SECTION_HEADER;
                } else if (position <= (1 + userHistoryCount)) {
                    viewType = BUTTON;
                } else if (position == (1 + userHistoryCount + 2)) {
                    viewType = BUTTON;
                } else {
                    viewType = SECTION_HEADER;
                }
            } else {
                if (position == 0) {
                    viewType = CATEGORY;
                } else {
                    viewType = SECTION_HEADER;
                }
            }

            return viewType;
        }

        /**
         * Returns 2 with no history. Otherwise it is 4 fixed rows (category, two blank headers and
         * clear) plus one header and the entries for each non-empty list; for example, c=2 and u=1
         * gives 4+3+2=9.
         */
        @Override
        public int getItemCount() {
            SearchHistoryManager historyManager = SearchHistoryManager.getInstance();
            int count;
            int classifiedHistoryCount = historyManager.getClassifiedHistory().size();
            int userHistoryCount = historyManager.getUserHistory().size();

            if (classifiedHistoryCount <= 0 && userHistoryCount <= 0) {
                count = 2;
            } else {
                count = 2 + 2;
                if (classifiedHistoryCount > 0) {
                    count += 1 + classifiedHistoryCount;
                }

                if (userHistoryCount > 0) {
                    count += 1 + userHistoryCount;
                }
            }

            return count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(SearchActivity.this);
            RecyclerView.ViewHolder viewHolder;
            if (viewType == BUTTON) {
                viewHolder = new co.ralmevan.assistant.ui.view.ButtonViewHolder(inflater, parent);
            } else if (viewType == CATEGORY) {
                viewHolder = new co.ralmevan.assistant.ui.view.CategoryViewHolder(inflater, parent);
            } else {
                viewHolder = new co.ralmevan.assistant.ui.view.SectionHeaderHolder(inflater, parent);
            }

            return viewHolder;
        }

        /**
         * History sizes are read again at bind time, so a change since the last notify can shift
         * which list a row indexes into.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            SearchHistoryManager historyManager = SearchHistoryManager.getInstance();
            int viewType = this.getItemViewType(position);
            if (viewType == BUTTON) {
                ButtonViewHolder buttonViewHolder = (ButtonViewHolder) holder;
                int classifiedHistoryCount = historyManager.getClassifiedHistory().size();
                int userHistoryCount = historyManager.getUserHistory().size();
                if (classifiedHistoryCount > 0 && userHistoryCount > 0) {
                    if (position <= (classifiedHistoryCount + 1)) {
                        // Classified entries start at row 2, so the list index is position−2; for
                        // example, row 3 binds entry 1.
                        SearchActivity.this.bindClassifiedHistory(buttonViewHolder, position - 1 - 1);
                    } else if (position <= (classifiedHistoryCount + 2 + userHistoryCount)) {
                        // User entries start at row c+3; with c=2, row 5 gives 5−2−3=0.
                        SearchActivity.this.bindUserHistory(buttonViewHolder, position - 1 - classifiedHistoryCount - 1 - 1);
                    } else if (position == (classifiedHistoryCount + 2 + userHistoryCount + 2)) {
                        // The clear row sits at c+u+4, which is row 7 in the c=2, u=1 example;
                        // rows matching no range stay unbound.
                        SearchActivity.this.bindClearHistory(buttonViewHolder);
                    }
                } else if (classifiedHistoryCount > 0) {
                    if (position <= (classifiedHistoryCount + 1)) {
                        SearchActivity.this.bindClassifiedHistory(buttonViewHolder, position - 1 - 1);
                    } else if (position == (classifiedHistoryCount + 1 + 2)) {
                        SearchActivity.this.bindClearHistory(buttonViewHolder);
                    }
                } else if (userHistoryCount > 0) {
                    if (position <= (1 + userHistoryCount)) {
                        SearchActivity.this.bindUserHistory(buttonViewHolder, position - 1 - 1);
                    } else if (position == (1 + userHistoryCount + 2)) {
                        SearchActivity.this.bindClearHistory(buttonViewHolder);
                    }
                }
            } else if (viewType == CATEGORY) {
                CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
                // The category row searches users with the current text; a blank field makes the
                // tap do nothing.
                categoryViewHolder.bind(SearchActivity.this.getString(R.string.search_action_search_users));
                categoryViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String query = SearchActivity.this.searchEditText.getText().toString().trim();
                        if (!TextUtils.isEmpty(query)) {
                            Intent intent = SearchUserActivity.createIntent(SearchActivity.this, query);
                            startActivity(intent);
                            // User history is recorded only for a non-blank query, after the user
                            // search screen is started.
                            SearchHistoryManager.getInstance().addUserHistory(query);
                        }
                    }
                });
            } else if (viewType == SECTION_HEADER) {
                SectionHeaderHolder sectionHeaderViewHolder = (SectionHeaderHolder) holder;
                // Only row 1 and, when both lists exist, row c+2 get titles; every other header is
                // bound to null and serves as a blank spacer.
                sectionHeaderViewHolder.getTextView().setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                int classifiedHistoryCount = historyManager.getClassifiedHistory().size();
                int userHistoryCount = historyManager.getUserHistory().size();
                if (classifiedHistoryCount > 0 && userHistoryCount > 0) {
                    if (position == 1) {
                        sectionHeaderViewHolder.bind(SearchActivity.this.getString(R.string.search_classifieds));
                    } else if (position == (classifiedHistoryCount + 2)) {
                        sectionHeaderViewHolder.bind(SearchActivity.this.getString(R.string.search_users));
                    } else {
                        sectionHeaderViewHolder.bind(null);
                    }
                } else if (classifiedHistoryCount > 0) {
                    if (position == 1) {
                        sectionHeaderViewHolder.bind(SearchActivity.this.getString(R.string.search_classifieds));
                    } else {
                        sectionHeaderViewHolder.bind(null);
                    }
                } else if (userHistoryCount > 0) {
                    if (position == 1) {
                        sectionHeaderViewHolder.bind(SearchActivity.this.getString(R.string.search_users));
                    } else {
                        sectionHeaderViewHolder.bind(null);
                    }
                } else {
                    sectionHeaderViewHolder.bind(null);
                }
            }
        }
    }
}
