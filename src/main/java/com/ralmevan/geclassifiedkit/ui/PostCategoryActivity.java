/*
 * Shows the subcategories of one classified category as a list and lets the user drill down to a
 * leaf category, where the publish form opens. The category travels between levels as Gson JSON in
 * an intent extra. Each level starts the next level, or the publish form, with request code 0.
 * When a publish ends with RESULT_OK and carries a classified, each level passes the same result
 * intent up and closes. The whole chain then unwinds to the first caller, which can read the
 * classified with readClassified.
 */
package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ralmevan.geappkit.ui.BaseActivity;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.model.Category;
import com.ralmevan.geclassifiedkit.model.Classified;
import com.ralmevan.geclassifiedkit.session.AccountManager;
import com.ralmevan.geclassifiedkit.ui.view.CategoryViewHolder;

import com.google.gson.Gson;

public class PostCategoryActivity extends BaseActivity {

    /**
     * Category goes into the intent as a JSON string, and onCreate parses it back into a separate
     * object.
     */
    public static Intent newIntent(Context context, Category category) {
        Intent intent = new Intent(context, PostCategoryActivity.class);
        intent.putExtra("co.ralmevan.assistant.category", new Gson().toJson(category, Category.class));
        return intent;
    }

    /**
     * Parsed from the intent in onCreate; its subcategories are the rows. It stays null when the
     * extra is missing.
     */
    private Category category;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_category);

        String categoryJson = getIntent().getStringExtra("co.ralmevan.assistant.category");
        if (categoryJson != null) {
            category = new Gson().fromJson(categoryJson, Category.class);
            if (category != null) {
                setTitle(category.getName());
            }
        }

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = (RecyclerView) findViewById(R.id.post_category_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerViewHelper.setup(this, recyclerView);

        // The rows come from the category already in memory; nothing is fetched here.
        loadCategories();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != RESULT_OK) return;

        // Request code 0 comes from the publish form or a deeper level. The published classified
        // is passed up to this screen's caller, which opens it for viewing.
        if (requestCode == 0) {
            if (intent == null) return;
            Classified classified = PublishClassifiedActivity.getClassifiedExtra(intent);
            if (classified != null) {
                // The received intent is forwarded unchanged, so any other extras in it also reach
                // the caller.
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * The forwarded intent is PublishClassifiedActivity's own result, so its extra reader works on
     * it unchanged.
     */
    public static Classified readClassified(Intent intent) {
        return PublishClassifiedActivity.getClassifiedExtra(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu has no items of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes without a result and goes back one level only.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadCategories() {
        recyclerView.setAdapter(new CategoryAdapter());
    }

    private class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(PostCategoryActivity.this);
            return new CategoryViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // The cast holds because onCreateViewHolder only creates CategoryViewHolder instances.
            final CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
            // This local hides the field: it is the subcategory for this row, while
            // PostCategoryActivity.this.category is the parent being listed.
            final Category category = PostCategoryActivity.this.category.getSubcategories().get(position);
            categoryHolder.bind(category);
            // A new listener is set on every bind, so a recycled row always opens the category it
            // now shows.
            categoryHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Leaf categories open the publish form; others drill down further.
                    if (category.getSubcategories().size() == 0) {
                        if (AccountManager.getInstance().isLoggedIn()) {
                            Intent intent = PublishClassifiedActivity.createIntent(PostCategoryActivity.this, category);
                            // Started for a result so that onActivityResult can pass the published
                            // classified up.
                            startActivityForResult(intent, 0);
                        } else {
                            // The account screen is started without a result, and nothing here
                            // resumes the publish, so after signing in the user taps the category
                            // again.
                            Intent intent = AccountActivity.createIntent(PostCategoryActivity.this);
                            startActivity(intent);
                        }

                    } else {
                        Intent intent = PostCategoryActivity.newIntent(PostCategoryActivity.this, category);
                        // This uses the same request code as the publish form, so a classified
                        // published deeper down reaches this level's onActivityResult and is
                        // passed on.
                        startActivityForResult(intent, 0);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count equals the number of subcategories, so a leaf category opened at this
            // level would show an empty list.
            return category.getSubcategories().size();
        }
    }
}
