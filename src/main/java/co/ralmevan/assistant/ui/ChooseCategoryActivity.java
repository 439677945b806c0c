/*
 * Walks the user down a category tree, one level per activity instance, and returns the chosen
 * leaf category as JSON. Launched without a category, it lists the top-level categories from the
 * AttributeMatcher singleton; launched with one, it lists that category's children. Tapping a
 * category with no children returns it at once. Tapping one with children starts another instance
 * for that category with request code 0. When that instance returns RESULT_OK, onActivityResult
 * finishes with the same category, so the leaf is passed back through every level to the first
 * caller, which reads it with getCategory.
 */
package co.ralmevan.assistant.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import co.ralmevan.assistant.R;
import co.ralmevan.assistant.manager.AttributeMatcher;
import com.ralmevan.geclassifiedkit.model.Category;
import co.ralmevan.assistant.ui.helper.RecyclerViewStyler;
import co.ralmevan.assistant.ui.view.CategoryViewHolder;

import com.google.gson.Gson;

public class ChooseCategoryActivity extends BaseActivity {

    private RecyclerView recyclerView;

    /**
     * Null at the root level; otherwise the category whose children are listed. The adapter reads
     * this field to choose its source list.
     */
    private Category category;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ChooseCategoryActivity.class);
        return intent;
    }

    /**
     * The next level lists getChildren of the decoded copy, so the children must survive the JSON
     * round trip.
     */
    public static Intent createIntentWithCategory(Context context,
        Category category) {
        Intent intent = new Intent(context, ChooseCategoryActivity.class);
        intent.putExtra("co.ralmevan.assistant.category",
            new Gson().toJson(category, Category.class));
        return intent;
    }

    /**
     * Null when the intent has no category extra.
     */
    public static Category getCategory(Intent intent) {
        String json = intent.getStringExtra("co.ralmevan.assistant.category");

        if (json != null) {
            return new Gson().fromJson(json, Category.class);
        } else {
            return null;
        }
    }

    /**
     * This only records the result; finishWithCategory finishes afterwards to deliver it.
     */
    private void returnCategory(Category category) {
        Intent intent = new Intent();

        Gson gson = new Gson();
        intent.putExtra("co.ralmevan.assistant.category",
            gson.toJson(category, Category.class));

        setResult(RESULT_OK, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_category);

        String categoryJson = getIntent().getStringExtra("co.ralmevan.assistant.category");
        if (categoryJson != null) {
            category = new Gson().fromJson(categoryJson, Category.class);
            // Deeper levels show the parent's name as the title, while the root level keeps the
            // default title.
            if (category != null) {
                setTitle(category.getName());
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.choose_category_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        RecyclerViewStyler.applyStyle(this, recyclerView);

        setupAdapter();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
        Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK for request code 0 is handled. A child level left with Up or back returns
        // no category, so this level stays open for another pick.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 0:
                        if (data == null) {
                            return;
                        }

                        Category category = ChooseCategoryActivity
                            .getCategory(data);
                        // Passes the leaf up unchanged, which continues the chain back to the
                        // first caller.
                        finishWithCategory(category);
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu; the Up button still works because it comes from
        // setDisplayHomeAsUpEnabled, not from a menu resource.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // Up finishes without a result, so the level below stays open.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Methods

    private void setupAdapter() {
        CategoryAdapter adapter = new CategoryAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void finishWithCategory(Category category) {
        returnCategory(category);
        finish();
    }

    // Inner Classes

    private class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater
                .from(ChooseCategoryActivity.this);
            return new CategoryViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates CategoryViewHolder instances.
            CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;

            if (category == null) {
                // This local shadows the field, so each click listener captures the category of
                // its own row.
                final Category category = AttributeMatcher.getInstance().getCategories()
                    .get(position);
                categoryViewHolder.bind(category.getName());
                categoryViewHolder.itemView
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A category with no children is a leaf and is returned; any other
                            // category opens a deeper level.
                            if (category.getChildren().size() == 0) {
                                finishWithCategory(category);
                            } else {
                                Intent intent = ChooseCategoryActivity
                                    .createIntentWithCategory(
                                        ChooseCategoryActivity.this, category);
                                startActivityForResult(intent, 0);
                            }
                        }
                    });
            } else {
                // This must be qualified to reach the field, since the local variable has the same
                // name.
                final Category category = ChooseCategoryActivity.this.category
                    .getChildren().get(position);
                categoryViewHolder.bind(category.getName());
                categoryViewHolder.itemView
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (category.getChildren().size() == 0) {
                                finishWithCategory(category);
                            } else {
                                Intent intent = ChooseCategoryActivity
                                    .createIntentWithCategory(
                                        ChooseCategoryActivity.this, category);
                                startActivityForResult(intent, 0);
                            }
                        }
                    });
            }
        }

        /**
         * This must pick the same list as onBindViewHolder, or the positions would index past the
         * end of that list.
         */
        @Override
        public int getItemCount() {
            if (category == null) {
                return AttributeMatcher.getInstance().getCategories().size();
            } else {
                return category.getChildren().size();
            }
        }

    }

}
