package com.ralmevan.geclassifiedkit.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.ui.helper.RecyclerViewHelper;
import com.ralmevan.geappkit.ui.viewholder.HeaderViewHolder;
import com.ralmevan.geappkit.ui.viewholder.TextViewHolder;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.api.ApiClient;
import com.ralmevan.geclassifiedkit.model.City;
import com.ralmevan.geclassifiedkit.model.Region;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a city from the states and their cities; the pick is returned as the result.
 */
public class CityActivity extends ApiErrorActivity {

    private static final String EXTRA_CITY = "co.ralmevan.assistant.city";

    /** The rows: a Region is a state's header, a City is a city. */
    private List<Object> rows = new ArrayList<>();
    private RecyclerView recyclerView;

    public static Intent createIntent(Context context) {
        return new Intent(context, CityActivity.class);
    }

    public static City getCity(Intent intent) {
        String json = intent.getStringExtra(EXTRA_CITY);
        return json != null ? new Gson().fromJson(json, City.class) : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.city_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerViewHelper.setup(this, recyclerView);
        recyclerView.setAdapter(new CityAdapter());

        ApiClient.getInstance().fetchStatesCities(new ApiCallback<List<Region>>() {
            @Override
            public void onSuccess(List<Region> regions) {
                rows.clear();
                for (Region region : regions) {
                    rows.add(region);
                    rows.addAll(region.getCities());
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onError(ApiError error) {
                handleError(error);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class CityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(CityActivity.this);
            if (viewType == 0) {
                return new HeaderViewHolder(inflater, parent);
            }
            return new TextViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object row = rows.get(position);
            if (row instanceof Region) {
                ((HeaderViewHolder) holder).bind(((Region) row).getName());
            } else {
                final City city = (City) row;
                TextViewHolder cityHolder = (TextViewHolder) holder;
                cityHolder.bind(city.getName());
                cityHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_CITY, new Gson().toJson(city, City.class));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position) instanceof Region ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
