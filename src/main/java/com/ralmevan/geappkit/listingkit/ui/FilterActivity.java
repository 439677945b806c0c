/*
 * Flattens a ListingForm's attribute groups into two parallel lists that drive one RecyclerView,
 * and writes every edit straight back onto the Attribute objects. The form travels in and out as a
 * Gson JSON string extra, alongside the query, price bounds and text sizes. An attribute's hint
 * serves as its current text value: onCreate seeds the query and price hints from the extras, and
 * applyFilter reads them back. The up button finishes without calling setResult here, while the
 * apply item returns RESULT_OK with the edited form.
 */
package com.ralmevan.geappkit.listingkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.model.Attribute;
import com.ralmevan.geappkit.listingkit.model.AttributeFormFieldType;
import com.ralmevan.geappkit.listingkit.model.AttributeGroup;
import com.ralmevan.geappkit.listingkit.model.AttributeType;
import com.ralmevan.geappkit.listingkit.model.ListingForm;
import com.ralmevan.geappkit.listingkit.model.Option;
import com.ralmevan.geappkit.listingkit.ui.viewholders.CategoryHolder;
import com.ralmevan.geappkit.listingkit.ui.viewholders.SelectionGridHolder;
import com.ralmevan.geappkit.listingkit.ui.viewholders.TextInputHolder;
import com.ralmevan.geappkit.ui.BaseActivity;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geappkit.ui.viewholder.HeaderViewHolder;
import com.ralmevan.geappkit.ui.viewholders.ReasonViewHolder;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter form of a category. Each attribute of the form is a row (a single choice is a header
 * followed by its options); the values entered are kept on the attributes themselves, and the
 * apply item returns the form with the query and the price bounds.
 */
public class FilterActivity extends BaseActivity {

    /**
     * Extra keys shared by newIntent, putFilter and the static getters, so the caller reads the
     * result with the same names it sent.
     */
    private static final String EXTRA_QUERY = "com.ralmevan.geappkit.query";
    private static final String EXTRA_MINIMUM_PRICE = "com.ralmevan.geappkit.minimum_price";
    private static final String EXTRA_MAXIMUM_PRICE = "com.ralmevan.geappkit.maximum_price";
    private static final String EXTRA_ATTRIBUTE_SET = "com.ralmevan.geappkit.attribute_set";
    private static final String EXTRA_HEADER_TEXT_SIZE = "com.ralmevan.geappkit.header_text_size";
    private static final String EXTRA_ITEM_TEXT_SIZE = "com.ralmevan.geappkit.item_text_size";

    /**
     * Seeded from the intent, copied into the matching attributes' hints on start and copied back
     * from them on apply.
     */
    private String query;
    private String minimumPrice;
    private String maximumPrice;
    /**
     * Deserialised fresh from the intent, so edits here never reach the caller's own ListingForm
     * object until it parses the result.
     */
    private ListingForm form;
    /**
     * Default to 0 when the caller omits them, and are handed to the grid and text-input holders.
     */
    private float headerTextSize;
    private float itemTextSize;

    /** One entry per row: the attribute shown, and for a single choice's option row the option. */
    private List<Attribute> rowAttributes = new ArrayList<>();
    /**
     * Always the same length as rowAttributes; a null entry marks a row that shows the attribute
     * itself rather than one option.
     */
    private List<Option> rowOptions = new ArrayList<>();

    /**
     * The form is required, since onCreate walks its groups without a null check.
     */
    public static Intent newIntent(Context context, String query, String minimumPrice, String maximumPrice,
                                   ListingForm form, float headerTextSize, float itemTextSize) {
        Intent intent = putFilter(new Intent(context, FilterActivity.class), query, minimumPrice, maximumPrice, form);
        intent.putExtra(EXTRA_HEADER_TEXT_SIZE, headerTextSize);
        intent.putExtra(EXTRA_ITEM_TEXT_SIZE, itemTextSize);
        return intent;
    }

    /** The filter's values, as the screen is started with them and as it returns them. */
    private static Intent putFilter(Intent intent, String query, String minimumPrice, String maximumPrice,
                                    ListingForm form) {
        intent.putExtra(EXTRA_QUERY, query);
        intent.putExtra(EXTRA_MINIMUM_PRICE, minimumPrice);
        intent.putExtra(EXTRA_MAXIMUM_PRICE, maximumPrice);
        // Serialised to a JSON string so the whole form fits in one String extra and comes back as
        // an independent copy.
        intent.putExtra(EXTRA_ATTRIBUTE_SET, new Gson().toJson(form, ListingForm.class));
        return intent;
    }

    public static String getQuery(Intent intent) {
        return intent.getStringExtra(EXTRA_QUERY);
    }

    public static String getMinimumPrice(Intent intent) {
        return intent.getStringExtra(EXTRA_MINIMUM_PRICE);
    }

    public static String getMaximumPrice(Intent intent) {
        return intent.getStringExtra(EXTRA_MAXIMUM_PRICE);
    }

    public static ListingForm getAttributeSet(Intent intent) {
        String json = intent.getStringExtra(EXTRA_ATTRIBUTE_SET);
        // An absent extra yields null; otherwise each call parses a new ListingForm, so two calls
        // give two separate objects.
        return json != null ? new Gson().fromJson(json, ListingForm.class) : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        query = getQuery(getIntent());
        minimumPrice = getMinimumPrice(getIntent());
        maximumPrice = getMaximumPrice(getIntent());
        form = getAttributeSet(getIntent());
        headerTextSize = getIntent().getFloatExtra(EXTRA_HEADER_TEXT_SIZE, 0);
        itemTextSize = getIntent().getFloatExtra(EXTRA_ITEM_TEXT_SIZE, 0);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The query and price fields start with the values the caller searches with.
        for (AttributeGroup group : form.getAttributeGroups()) {
            for (Attribute attribute : group.getAttributes()) {
                // The hint is the attribute's current value: it is what the text rows edit and
                // what applyFilter reads back.
                if (attribute.getType() == AttributeType.AttributeTypeQuery.getValue()) {
                    attribute.setHint(query);
                } else if (attribute.getType() == AttributeType.AttributeTypeMinimumPrice.getValue()) {
                    attribute.setHint(minimumPrice);
                } else if (attribute.getType() == AttributeType.AttributeTypeMaximumPrice.getValue()) {
                    attribute.setHint(maximumPrice);
                }

                // Every attribute gets one row with a null option first; for a single choice, that
                // row becomes its header.
                rowAttributes.add(attribute);
                rowOptions.add(null);
                // A single choice with three options adds three more rows, each pairing the same
                // attribute with one option, for four rows in all.
                if (attribute.getFieldType() == AttributeFormFieldType.AttributeFormFieldTypeSingleChoice.getValue()
                        && attribute.getOptions() != null) {
                    for (Option option : attribute.getOptions()) {
                        rowAttributes.add(attribute);
                        rowOptions.add(option);
                    }
                }
            }
        }

        // The adapter is set only after both row lists are complete, since it reads them by
        // position and has no other data.
        RecyclerView recyclerView = findViewById(R.id.filter_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerViewHelper.setup(this, recyclerView);
        recyclerView.setAdapter(new FilterAdapter());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // prepareToFinish runs before finish on both exits, so the up button and apply share
            // the same teardown.
            prepareToFinish();
            finish();
            return true;
        } else if (id == R.id.action_apply_filter) {
            applyFilter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void applyFilter() {
        // Reads the three values back from the attributes onCreate seeded; if the form lacks such
        // an attribute, the value passed in is returned unchanged.
        for (AttributeGroup group : form.getAttributeGroups()) {
            for (Attribute attribute : group.getAttributes()) {
                if (attribute.getType() == AttributeType.AttributeTypeQuery.getValue()) {
                    query = attribute.getHint();
                } else if (attribute.getType() == AttributeType.AttributeTypeMinimumPrice.getValue()) {
                    minimumPrice = attribute.getHint();
                } else if (attribute.getType() == AttributeType.AttributeTypeMaximumPrice.getValue()) {
                    maximumPrice = attribute.getHint();
                }
            }
        }

        // The result carries the edited form, with every choice and switch state stored on its
        // attributes, serialised the same way as the input.
        setResult(RESULT_OK, putFilter(new Intent(), query, minimumPrice, maximumPrice, form));
        prepareToFinish();
        finish();
    }

    /**
     * 0: a text or number field, 1: a single choice's header, 2: one of its options, 3: a multiple
     * choice grid, 4: a yes/no switch row.
     */
    private class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(FilterActivity.this);
            // Type 0 is the fallback, so any field type not matched in getItemViewType gets a text
            // input row.
            if (viewType == 1) {
                return new HeaderViewHolder(inflater, parent);
            } else if (viewType == 2) {
                return new CategoryHolder(inflater, parent, FilterActivity.this);
            } else if (viewType == 3) {
                SelectionGridHolder holder = new SelectionGridHolder(inflater, parent, FilterActivity.this);
                // The text sizes are pushed into the holder once at creation, so they apply to
                // every later bind of that holder.
                holder.setHeaderTextSize(headerTextSize);
                holder.setItemTextSize(itemTextSize);
                return holder;
            } else if (viewType == 4) {
                return new ReasonViewHolder(inflater, parent);
            }
            TextInputHolder holder = new TextInputHolder(inflater, parent);
            holder.setTitleTextSize(headerTextSize);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final Attribute attribute = rowAttributes.get(position);
            int viewType = getItemViewType(position);
            if (viewType == 1) {
                ((HeaderViewHolder) holder).bind(attribute.getName());
            } else if (viewType == 2) {
                final Option option = rowOptions.get(position);
                // Checked state is recomputed on each bind by comparing option ids with the
                // attribute's default option, which is the only record of the choice.
                option.setChecked(attribute.getDefaultOption() != null
                        && attribute.getDefaultOption().getId() == option.getId());
                CategoryHolder optionHolder = (CategoryHolder) holder;
                optionHolder.bind(option);
                // A tap picks the option, a second tap takes it back.
                optionHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the checked option clears the choice, and tapping another
                        // replaces it. With options 5 and 7 and 5 chosen, tapping 7 selects 7, and
                        // tapping 7 again leaves none.
                        attribute.setDefaultOption(option.isChecked() ? null : option);
                        // The whole list is refreshed because the previously chosen option's row,
                        // wherever it sits, must lose its check too.
                        notifyDataSetChanged();
                    }
                });
            } else if (viewType == 3) {
                SelectionGridHolder gridHolder = (SelectionGridHolder) holder;
                gridHolder.bindSection(attribute);
                gridHolder.setListener(new SelectionGridHolder.SelectionListener() {
                    @Override
                    public void onSelectionChanged(List<Option> selection) {
                        // An empty selection is stored as null, not as an empty list.
                        attribute.setDefaultOptions(selection.isEmpty() ? null : selection);
                    }
                });
            } else if (viewType == 4) {
                ReasonViewHolder switchHolder = (ReasonViewHolder) holder;
                switchHolder.bind(attribute.getName(), attribute.isEnabled());
                // The whole row is the tap target and flips the attribute's enabled flag.
                switchHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        attribute.setEnabled(!attribute.isEnabled());
                        // Only this row changes, so a single-item refresh redraws it; the captured
                        // position stays valid because rows are never added or removed after
                        // onCreate.
                        notifyItemChanged(position);
                    }
                });
            } else {
                TextInputHolder inputHolder = (TextInputHolder) holder;
                // The listener writes each edit into the hint, which applyFilter later reads as
                // the query or a price.
                inputHolder.bind(attribute);
                inputHolder.setListener(new TextInputHolder.TextChangeListener() {
                    @Override
                    public void onValueChanged(EditText editor, String value) {
                        attribute.setHint(value);
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The view type depends only on the attribute's field type, and for single choices on
            // whether the row carries an option.
            int fieldType = rowAttributes.get(position).getFieldType();
            if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeSingleChoice.getValue()) {
                return rowOptions.get(position) == null ? 1 : 2;
            } else if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeMultipleChoice.getValue()
                    || fieldType == AttributeFormFieldType.AttributeFormFieldTypeMultipleGridChoice.getValue()) {
                // Plain and grid multiple choices share one grid row that holds all of the
                // attribute's options.
                return 3;
            } else if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeBoolean.getValue()) {
                return 4;
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            return rowAttributes.size();
        }
    }
}
