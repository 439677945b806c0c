/*
 * Shows up to nine featured categories from CategoryManager in a three-column grid and routes each
 * tap. A leaf category opens PublishClassifiedActivity with request 1 if the user is logged in, or
 * AccountActivity otherwise. A category with subcategories opens PostCategoryActivity with request
 * 0. Whatever Classified either child returns is serialized to JSON, set as this screen's result,
 * and the screen finishes. A receiver registered with BroadcastHub in onCreate redraws the grid
 * when the category download broadcast arrives, and onDestroy unregisters it.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.appkit.broadcast.BroadcastHub;
import com.ralmevan.geappkit.log.Logger;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.model.Category;
import com.ralmevan.geclassifiedkit.model.Classified;
import com.ralmevan.geclassifiedkit.session.CategoryManager;
import com.ralmevan.geclassifiedkit.ui.view.CategoryViewHolder;
import com.ralmevan.geclassifiedkit.session.AccountManager;
import com.google.gson.Gson;

public class PostActivity extends ApiErrorActivity {
    private RecyclerView recyclerView;

    /**
     * The intent has no extras; the grid is filled entirely from CategoryManager.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, PostActivity.class);
    }

    /**
     * The counterpart of returnResult: it decodes the JSON extra with Gson and returns null when
     * the extra is absent.
     */
    public static Classified getClassified(Intent intent) {
        String classifiedJson =
                intent.getStringExtra("co.ralmevan.assistant.classified");
        if (classifiedJson != null) {
            return new Gson().fromJson(classifiedJson,
                    Classified.class);
        } else {
            return null;
        }
    }

    /**
     * The Classified travels as a JSON string under the same key that getClassified reads. This
     * only sets the result; the caller calls finish.
     */
    private void returnResult(Classified classified) {
        Intent intent = new Intent();
        intent.putExtra("co.ralmevan.assistant.classified",
                new Gson().toJson(classified, Classified.class));
        setResult(RESULT_OK, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView =
                findViewById(R.id.category_recycler_view);
        // Three columns, and with the cap of nine items in getItemCount the grid has at most three
        // rows.
        recyclerView.setLayoutManager(
                new GridLayoutManager(this, 3));

        // The adapter reads CategoryManager on each bind and count. Until categories exist it
        // shows no items, and the receiver registered next triggers the refresh.
        setupAdapter();
        // Registered after the adapter is set, because the receiver calls getAdapter() when it
        // fires.
        BroadcastHub.getInstance().registerReceiver(refreshReceiver, new IntentFilter("kDownloadCategorySucceedNotification"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate, so the hub stops calling into this finished
        // screen.
        BroadcastHub.getInstance().unregisterReceiver(refreshReceiver);
        Logger.log("PostActivity", "onDestroyView");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // Request code 0 is the PostCategoryActivity launch for a category with subcategories.
            case 0: {
                if (data != null) {
                    Classified classified =
                            PostCategoryActivity.readClassified(data);
                    // If the child returns no Classified, this screen stays open.
                    if (classified != null) {
                        returnResult(classified);
                        finish();
                    }
                }
                break;
            }
            // Request code 1 is the direct PublishClassifiedActivity launch for a leaf category.
            case 1: {
                if (data != null) {
                    Classified classified =
                            PublishClassifiedActivity.getClassifiedExtra(
                                    data);
                    if (classified != null) {
                        returnResult(classified);
                        finish();
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.post, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.action_post_info) {
            Uri uri = Uri.parse(this.getString(R.string.post_info_url)).buildUpon().build();
            // ACTION_VIEW hands the info URL to whichever app can display it.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupAdapter() {
        recyclerView.setAdapter(new CategoryAdapter());
    }

    private class CategoryAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                                   int i) {
            LayoutInflater inflater = LayoutInflater.from(PostActivity.this);
            return new CategoryViewHolder(inflater, viewGroup);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            // The cast holds because onCreateViewHolder only ever returns CategoryViewHolder.
            CategoryViewHolder categoryHolder =
                    (CategoryViewHolder) holder;
            // The position indexes the featured list directly. It is always below getItemCount,
            // which never exceeds the list size.
            final Category category =
                    CategoryManager.getInstance().getFeaturedCategories()
                            .get(i);
            // A null entry is not bound, and its click listener below does nothing.
            if (category != null) {
                categoryHolder.bind(category);
            }

            // The listener is replaced on every bind, so a recycled holder always acts on the
            // category at its current position.
            holder.itemView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (category != null) {
                            // Leaf categories go straight to publishing; ones with children open
                            // the picker one level down. getSubcategories() must not be null.
                            if (category.getSubcategories().size() == 0) {
                                // A user who is not logged in is sent to AccountActivity without a
                                // result request, so they must tap the category again after
                                // signing in.
                                if (AccountManager.getInstance().isLoggedIn()) {
                                    Intent intent =
                                            PublishClassifiedActivity
                                                    .createIntent(
                                                            PostActivity.this,
                                                            category);
                                    // Request code 1 sends the published Classified to the case 1
                                    // branch.
                                    startActivityForResult(intent, 1);
                                } else {
                                    Intent intent =
                                            AccountActivity.createIntent(
                                                    PostActivity.this);
                                    startActivity(intent);
                                }
                            } else {
                                Intent intent
                                        = PostCategoryActivity.newIntent(
                                        PostActivity.this, category);
                                // Request code 0 sends the chosen Classified to the case 0 branch.
                                startActivityForResult(intent, 0);
                            }
                        }
                    }
                });
        }

        @Override
        public int getItemCount() {
            // Shows at most nine items. For example, 12 featured categories show 9, 4 show 4, and
            // an empty list shows 0.
            int size =
                    CategoryManager
                            .getInstance().getFeaturedCategories().size();

            if (size > 0) {
                return (size > 9) ? 9 : size;
            } else {
                return 0;
            }
        }
    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // runOnUiThread runs the refresh straight away when already on the UI thread and posts
            // it otherwise.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A full refresh is used because both the count and the items may have
                    // changed.
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            });
        }
    };
}
