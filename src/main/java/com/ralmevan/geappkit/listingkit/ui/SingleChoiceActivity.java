/*
 * Lets the user pick one option of an attribute from a searchable list and returns the choice to
 * the caller as an activity result. createIntent packs the attribute as JSON plus an index, and
 * onCreate unpacks both and copies the options into a local list. A search field in the action bar
 * narrows that list as the user types. Picking a row returns the index, the attribute and the
 * option, while the confirm button returns the index and attribute only and is visible only when
 * the index is negative. The static getters read the result intent with the same extra keys, so
 * the keys must stay in step across every method.
 */
package com.ralmevan.geappkit.listingkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.model.Attribute;
import com.ralmevan.geappkit.listingkit.model.Option;
import com.ralmevan.geappkit.ui.BaseActivity;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geappkit.ui.viewholder.OptionViewHolder;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SingleChoiceActivity extends BaseActivity {
  private Attribute attribute;
  private int attributeIndex;
  /**
   * Holds the full option list, filled once in onCreate. It stays empty if the attribute extra is
   * missing or decodes to null.
   */
  private List<Option> options = new ArrayList<>();
  /**
   * Null means no filter is active and the adapter shows options. A non-null list replaces the
   * full list even when empty, so a query that matches nothing shows zero rows.
   */
  private List<Option> filteredOptions;
  private EditText searchField;
  private Button confirmButton;
  private ViewGroup optionsContainer;
  private RecyclerView recyclerView;

  public static Intent createIntent(Context context, Attribute attribute, int index) {
    Intent intent = new Intent(context, SingleChoiceActivity.class);
    Gson gson = new Gson();
    String json = gson.toJson(attribute, Attribute.class);
    intent.putExtra("com.ralmevan.geappkit.attribute", json);
    intent.putExtra("com.ralmevan.geappkit.attribute_index", index);
    return intent;
  }

  /**
   * Returns -1 when the extra is absent, the same default onCreate uses.
   */
  public static int getAttributeIndex(Intent intent) {
    return intent.getIntExtra("com.ralmevan.geappkit.attribute_index", -1);
  }

  public static Attribute getAttribute(Intent intent) {
    String json = intent.getStringExtra("com.ralmevan.geappkit.attribute");
    if (json != null) {
      Gson gson = new Gson();
      return gson.fromJson(json, Attribute.class);
    } else {
      return null;
    }
  }

  /**
   * Only a row pick puts this extra into the result, so it is null for a result produced by the
   * confirm button.
   */
  public static Option getAttributeOption(Intent intent) {
    String json = intent.getStringExtra("com.ralmevan.geappkit.attribute_option");
    if (json != null) {
      Gson gson = new Gson();
      return gson.fromJson(json, Option.class);
    } else {
      return null;
    }
  }

  /**
   * The attribute goes back exactly as received; the choice travels separately in the option
   * extra.
   */
  private void setResultWithOption(Option option) {
    Intent intent = new Intent();
    intent.putExtra("com.ralmevan.geappkit.attribute_index", attributeIndex);
    Gson gson = new Gson();
    String json = gson.toJson(attribute, Attribute.class);
    intent.putExtra("com.ralmevan.geappkit.attribute", json);
    json = gson.toJson(option, Option.class);
    intent.putExtra("com.ralmevan.geappkit.attribute_option", json);
    setResult(RESULT_OK, intent);
  }

  private void setResultWithAttribute() {
    Intent intent = new Intent();
    intent.putExtra("com.ralmevan.geappkit.attribute_index", attributeIndex);
    Gson gson = new Gson();
    String json = gson.toJson(attribute, Attribute.class);
    intent.putExtra("com.ralmevan.geappkit.attribute", json);
    setResult(RESULT_OK, intent);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_single_choice);

    // Read arguments
    String json = getIntent().getStringExtra("com.ralmevan.geappkit.attribute");
    if (json != null) {
      Gson gson = new Gson();
      attribute = gson.fromJson(json, Attribute.class);
      // Gson can return null, for example when the JSON text is just null, so the copy of the
      // options is guarded.
      if (attribute != null) {
        options.addAll(attribute.getOptions());
      }
    }
    // The value is -1 when the caller gave no index.
    attributeIndex = getIntent().getIntExtra("com.ralmevan.geappkit.attribute_index", -1);

    // Set up action bar
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setCustomView(R.layout.action_bar_search);
      actionBar.setDisplayOptions(18);
      actionBar.setDisplayHomeAsUpEnabled(true);
      View view = actionBar.getCustomView();
      searchField = (EditText) view.findViewById(R.id.search_edit_text);
      optionsContainer = (ViewGroup) view.findViewById(R.id.confirm_container);
      confirmButton = (Button) view.findViewById(R.id.confirm_button);
      // With an index of 0 or more the confirm container is hidden, so picking a row is the only
      // way to return a result. With -1 the user can also confirm without choosing an option.
      if (attributeIndex >= 0) {
        optionsContainer.setVisibility(View.GONE);
      }
      if (attribute != null) {
        searchField.setHint(String.format("%s %s", getString(R.string.search), attribute.getName()));
      }

      // Set up search field
      searchField.addTextChangedListener(new TextWatcher() {
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
          // Empty text clears the filter instead of matching everything, so the full list comes
          // back.
          if (!TextUtils.isEmpty(s.toString())) {
            filteredOptions = new ArrayList<>();
            for (Option option : options) {
              // Pattern.quote makes the query literal, so dots or brackets match only themselves.
              // With CASE_INSENSITIVE and find, the query ap matches both Apple and Grape.
              if (Pattern.compile(Pattern.quote(s.toString()), Pattern.CASE_INSENSITIVE)
                  .matcher(option.getName()).find()) {
                filteredOptions.add(option);
              }
            }
          } else {
            filteredOptions = null;
          }
          // The whole list is rebound because the list being shown may have been replaced
          // wholesale.
          recyclerView.getAdapter().notifyDataSetChanged();
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override public void afterTextChanged(Editable s) {
        }
      });
      searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          // Returning true marks the search key as handled; filtering already runs on each text
          // change, so nothing more is needed here.
          if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            return true;
          }
          return false;
        }
      });

      // Confirm button
      confirmButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // The result is set before finish so the caller receives it.
          setResultWithAttribute();
          prepareToFinish();
          finish();
        }
      });
    }

    // Set up recycler view
    recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(linearLayoutManager);
    RecyclerViewHelper.setup(this, recyclerView);
    // The adapter reads options and filteredOptions at bind time, so it can be attached once the
    // options have been filled.
    setupAdapter();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Unlike the row and confirm paths, this path calls neither of this class's setResult
      // methods.
      prepareToFinish();
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void setupAdapter() {
    OptionAdapter adapter = new OptionAdapter();
    recyclerView.setAdapter(adapter);
  }

  private class OptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(SingleChoiceActivity.this);
      return new OptionViewHolder(inflater, parent);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      OptionViewHolder optionHolder = (OptionViewHolder) holder;
      // The position indexes whichever list getItemCount counted, so both methods must test
      // filteredOptions the same way.
      if (filteredOptions != null) {
        Option option = filteredOptions.get(position);
        optionHolder.setName(option.getName());
        optionHolder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            // The option is captured on each bind, so when a row is recycled its listener is
            // replaced and always returns the row's current option.
            setResultWithOption(option);
            prepareToFinish();
            finish();
          }
        });
      } else {
        Option option = options.get(position);
        optionHolder.setName(option.getName());
        optionHolder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            setResultWithOption(option);
            prepareToFinish();
            finish();
          }
        });
      }
    }

    @Override public int getItemCount() {
      if (filteredOptions != null) {
        return filteredOptions.size();
      } else {
        return options.size();
      }
    }
  }
}
