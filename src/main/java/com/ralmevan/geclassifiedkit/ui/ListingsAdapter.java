package com.ralmevan.geclassifiedkit.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geclassifiedkit.model.Listing;
import com.ralmevan.geclassifiedkit.ui.view.ClassifiedViewHolder;

import java.util.List;

/**
 * A plain list of listings, as the screen's list holds them; a row opens the listing.
 */
class ListingsAdapter extends RecyclerView.Adapter<ClassifiedViewHolder> {

    private final Activity activity;
    private final List<Listing> classifieds;

    ListingsAdapter(Activity activity, List<Listing> classifieds) {
        this.activity = activity;
        this.classifieds = classifieds;
    }

    @Override
    public ClassifiedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ClassifiedViewHolder(activity.getLayoutInflater(), parent);
    }

    @Override
    public void onBindViewHolder(ClassifiedViewHolder holder, int position) {
        final Listing classified = classifieds.get(position);
        holder.bind(classified);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(ClassifiedActivity.createIntent(activity, classified));
            }
        });
    }

    @Override
    public int getItemCount() {
        return classifieds.size();
    }
}
