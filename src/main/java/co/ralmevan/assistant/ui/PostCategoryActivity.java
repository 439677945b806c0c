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
import com.ralmevan.geclassifiedkit.model.Category;
import com.ralmevan.geclassifiedkit.model.Classified;
import co.ralmevan.assistant.model.SimpleClassified;
import co.ralmevan.assistant.session.SessionManager;
import co.ralmevan.assistant.ui.util.RecyclerViewStyler;
import co.ralmevan.assistant.ui.view.CategoryViewHolder;

import com.google.gson.Gson;

/**
 * Lists the subcategories of the category passed in as JSON. A leaf opens the publish form; any
 * other row opens another instance of this screen one level down.
 */
public class PostCategoryActivity extends BaseActivity {

    public static Intent newIntent(Context context, Category category) {
        Intent intent = new Intent(context, PostCategoryActivity.class);
        // The category is passed as a Gson JSON string, so its nested subcategories travel with
        // it. Each drill-down passes the chosen child the same way.
        intent.putExtra("co.ralmevan.assistant.category", new Gson().toJson(category, Category.class));
        return intent;
    }

    private Category category;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_category);

        String categoryJson = getIntent().getStringExtra("co.ralmevan.assistant.category");
        // The title is set only when a category parses. Otherwise the default title remains.
        if (categoryJson != null) {
            category = new Gson().fromJson(categoryJson, Category.class);
            if (category != null) {
                setTitle(category.getName());
            }
        }

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.a(true);
        }

        recyclerView = (RecyclerView) findViewById(R.id.post_category_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerViewStyler.apply(this, recyclerView);

        loadCategories();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != RESULT_OK) return;

        // Request code 0 comes from the publish form. The published classified is then opened for
        // viewing, and this screen stays in the back stack.
        if (requestCode == 0) {
            if (intent == null) return;
            Classified classified = PublishClassifiedActivity.parseClassified(intent);
            if (classified != null) {
                Intent classifiedIntent = ClassifiedActivity.newIntent(PostCategoryActivity.this, new SimpleClassified(classified));
                startActivity(classifiedIntent);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
            final CategoryViewHolder h = (CategoryViewHolder) holder;
            // Rows follow the order of the category's subcategory list.
            final Category category = (Category) PostCategoryActivity.this.category.getSubcategories().get(position);
            h.setTitle(category.getName());
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Leaf categories open the publish form; others drill down further.
                    if (category.getSubcategories().size() == 0) {
                        // Logged-out users are sent to the account screen without a result. After
                        // signing in they must tap the category again, because nothing here
                        // resumes the publish flow.
                        if (SessionManager.getInstance().isLoggedIn()) {
                            Intent intent = PublishClassifiedActivity.newIntent(PostCategoryActivity.this, category);
                            // Started for a result so that onActivityResult can open the published
                            // classified.
                            startActivityForResult(intent, 0);
                        } else {
                            Intent intent = AccountActivity.createIntent(PostCategoryActivity.this);
                            startActivity(intent);
                        }

                    } else {
                        Intent intent = PostCategoryActivity.newIntent(PostCategoryActivity.this, category);
                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return category.getSubcategories().size();
        }
    }
}
