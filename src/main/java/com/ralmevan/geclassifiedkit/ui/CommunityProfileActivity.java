/*
 * Shows a fixed four-row menu whose rows 1 to 3 each open another community screen: the user's
 * topics, the user's replies, or favorite topics. onCreate sets the layout and the Up arrow, then
 * attaches a LinearLayoutManager and the inner MenuAdapter. The adapter holds no data and derives
 * every row from its position alone: getItemViewType picks the holder type, and onBindViewHolder
 * picks the icon, label and click target.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geappkit.adapter.IconItemViewHolder;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geappkit.widget.viewholders.GenericViewHolder;

public class CommunityProfileActivity extends ApiErrorActivity {

    private RecyclerView recyclerView;


    /**
     * Builds a plain launch intent; this screen reads no extras.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, CommunityProfileActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_profile);

        androidx.appcompat.app.ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.community_profile_recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerViewHelper.setup(this, recyclerView);

        setupAdapter();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the Up arrow enabled in onCreate; finishing returns to whichever
        // activity started this one.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu stays empty and the Up
        // arrow is the only action handled.
        return true;
    }

    private void setupAdapter() {
        MenuAdapter adapter = new MenuAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Static menu: getItemCount fixes four rows and getItemViewType gives positions 1 to 3 type 1,
     * so those rows get an IconItemViewHolder and row 0 gets a GenericViewHolder.
     */
    private class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(CommunityProfileActivity.this);

            if (viewType == 1) {
                return new IconItemViewHolder(inflater, parent);
            }

            return new GenericViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final int viewType = getItemViewType(position);
            // Only icon rows are bound, so row 0 keeps its holder as inflated. Each bind also
            // replaces the click listener, so a recycled holder never keeps the target of the row
            // it showed before.
            if (viewType == 1) {
                final IconItemViewHolder iconItemViewHolder = (IconItemViewHolder) holder;

                // For example, position 2 binds the replies icon and label and opens
                // RepliesActivity through its createIntent factory, while positions 1 and 3 use
                // newIntent factories.
                if (position == 1) {
                    iconItemViewHolder.bind(getDrawable(R.drawable.ic_my_topics), getString(R.string.my_topics));

                    iconItemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = TopicsActivity.newIntent(CommunityProfileActivity.this);
                            startActivity(intent);
                        }
                    });

                } else if (position == 2) {
                    iconItemViewHolder.bind(getDrawable(R.drawable.ic_my_replies), getString(R.string.my_replies));

                    iconItemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = RepliesActivity.createIntent(CommunityProfileActivity.this);
                            startActivity(intent);
                        }
                    });
                } else if (position == 3) {
                    iconItemViewHolder.bind(getDrawable(R.drawable.ic_favorite_topics), getString(R.string.favorite_topics));

                    iconItemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = FavoriteTopicsActivity.newIntent(CommunityProfileActivity.this);
                            startActivity(intent);
                        }
                    });
                }
            }
        }

        /**
         * Four rows: the unbound row 0 plus the three icon entries that getItemViewType marks as
         * type 1.
         */
        @Override
        public int getItemCount() { return 4; }

        // Rows 1 to 3 are the icon entries.
        @Override
        public int getItemViewType(int position) {
            if (position == 1 || position == 2 || position == 3) {
                return 1;
            }
            return 2;
        }
    }
}
