package com.ralmevan.geclassifiedkit.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.log.Logger;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.model.Location;
import com.ralmevan.geclassifiedkit.ui.view.StoreViewHolder;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows the user to pick one store.
 * The index of the attribute the store is for has to be passed in the intent extras.
 *
 * When this activity is finished, one result is returned with the attribute index
 * and the store picked by the user.
 *
 * A ready-to-launch Intent is returned by createIntent(...) method, check that for more info
 *
 * To get the results out, use the getAttributeIndex(intent) and getStore(intent) methods
 */
public class StorePickerActivity extends ApiErrorActivity {

    /**
     * Read from the intent in onCreate and -1 when the extra is absent. It is sent back unchanged
     * in the result so the caller can match the picked store to its attribute.
     */
    private int attributeIndex;
    /**
     * Backs the adapter. It starts empty, so no rows show until the fetch succeeds.
     */
    private List<Location> stores = new ArrayList<>();

    private ProgressBar progressBar;
    private RecyclerView recyclerView;

    /**
     * The extra key must match the one read in onCreate and getAttributeIndex.
     */
    public static Intent createIntent(Context context, int attributeIndex) {
        Intent intent = new Intent(context, StorePickerActivity.class);
        intent.putExtra("co.ralmevan.assistant.attribute_index", attributeIndex);
        return intent;
    }

    /**
     * Returns -1 when the intent carries no attribute index.
     */
    public static int getAttributeIndex(Intent intent) {
        return intent.getIntExtra("co.ralmevan.assistant.attribute_index", -1);
    }

    /**
     * The store travels as a JSON string. Returns null when the intent has no store extra.
     */
    public static Location getStore(Intent intent) {
        String value = intent.getStringExtra("co.ralmevan.assistant.store");
        if (value != null) {
            return new Gson().fromJson(value, Location.class);
        }
        return null;
    }

    /**
     * Only sets the result. The caller must still finish the activity for the result to be
     * delivered.
     */
    private void returnResult(Location store) {
        Intent intent = new Intent();
        intent.putExtra("co.ralmevan.assistant.attribute_index", attributeIndex);
        intent.putExtra("co.ralmevan.assistant.store", new Gson().toJson(store, Location.class));
        setResult(RESULT_OK, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_picker);

        Intent intent = getIntent();
        attributeIndex = intent.getIntExtra("co.ralmevan.assistant.attribute_index", -1);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Gather references to views
        progressBar = (ProgressBar) findViewById(R.id.store_picker_progress);
        recyclerView = (RecyclerView) findViewById(R.id.store_picker_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerViewHelper.setup(this, recyclerView);

        setupAdapter();

        // Start retrieving the store list
        loadStores();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaving through Up never calls returnResult, so no store is reported.
            prepareToFinish();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupAdapter() {
        StorePickerAdapter adapter = new StorePickerAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Retrieves list of available stores
     */
    private void loadStores(){
        // Shows the progress bar and hides the list while the request is pending.
        showLoading(true);
        ApiClient.getInstance().fetchStores(new ApiCallback<List<Location>>() {
            @Override
            public void onSuccess(List<Location> stores) {
                showLoading(false);
                // Appends rather than replaces. This holds because loadStores is only called once,
                // from onCreate, while the list is empty.
                StorePickerActivity.this.stores.addAll(stores);
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onError(ApiError error) {
                // On failure the progress bar hides, the list stays empty, and nothing retries
                // here.
                Logger.error("StorePickerActivity", error.getMessage());
                showLoading(false);
                handleError(error);
            }
        });
    }

    /**
     * Shows and hides the list view and progress bar with simple crossfade animation
     * @param loading true to show progress bar, false to show list
     */
    private void showLoading(final boolean loading) {
        // Both views use the same platform short duration, so the fade-out and fade-in stay in
        // step.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set both before the fade and when it ends, using the same flag, so each
        // view finishes in the requested state.
        recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
        recyclerView.animate()
                .setDuration(shortAnimTime)
                .alpha(loading ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        recyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
                    }
                });

        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        progressBar.animate()
                .setDuration(shortAnimTime)
                .alpha(loading ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Rows map one to one onto indices of stores, with no header.
     */
    private class StorePickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(StorePickerActivity.this);
            return new StoreViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            StoreViewHolder viewHolder = (StoreViewHolder)holder;
            // Captured as final so the click returns the store bound to this row, not whichever
            // row is bound later.
            final Location store = stores.get(position);
            viewHolder.bind(store);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result must be set before finish so it is attached when the activity
                    // closes.
                    returnResult(store);
                    StorePickerActivity.this.finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            return stores.size();
        }
    }

}
