/*
 * Shows an Attribute as a titled grid of options in three columns that does not scroll, and lets
 * the user toggle each option on or off. bindSection rebuilds the option list with the defaults
 * checked and resizes the row so every grid row fits. The inner adapter then draws the options and
 * flips both the cell and the Option on each tap, after which the optional SelectionListener
 * receives the checked options in list order. setItemTextSize takes effect only when cells are
 * bound, so it must be called before bindSection to affect the first draw.
 */
package com.ralmevan.geappkit.listingkit.ui.viewholders;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.model.Attribute;
import com.ralmevan.geappkit.listingkit.model.Option;

import java.util.ArrayList;
import java.util.List;

public class SelectionGridHolder extends RecyclerView.ViewHolder {

    private TextView header;
    private RecyclerView grid;
    private Context context;
    private List<Option> items;
    /**
     * Zero means each cell keeps the text size its layout sets.
     */
    private float itemTextSize = 0;
    private SelectionListener listener;

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setHeaderTextSize(float value) {
        this.header.setTextSize(TypedValue.COMPLEX_UNIT_SP, value);
    }

    public void setItemTextSize(float value) {
        this.itemTextSize = value;
    }

    public SelectionGridHolder(LayoutInflater inflater, ViewGroup parent, Context context){
        super(inflater.inflate(R.layout.selectionGrid, parent, false));

        this.context = context;

        this.header = (TextView) this.itemView.findViewById(R.id.fieldTitle);
        this.grid = (RecyclerView) this.itemView.findViewById(R.id.fieldOptions);

        // Vertical scrolling is turned off because bindSection sizes the row to show all grid rows
        // at once.
        GridLayoutManager grid = new GridLayoutManager(this.context, 3) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        this.grid.setLayoutManager(grid);

        SelectionAdapter adapter = new SelectionAdapter();
        this.grid.setAdapter(adapter);
    }

    public void bindSection(Attribute attr) {
        this.header.setText(attr.getName());

        // With no options the method returns after setting the header, leaving the previous items
        // and row height in place.
        if (attr.getOptions() == null) {return;}

        List<Option> options = new ArrayList<>();

        for (Option o : attr.getOptions()) {
            // Each Option object from the attribute is modified in place: its checked flag is
            // cleared, then set again if any default option has the same id.
            o.setChecked(false);

            if (attr.getDefaultOptions() != null) {
                for (Option d : attr.getDefaultOptions()) {
                    if (d.getId() == o.getId()) {
                        o.setChecked(true);
                        break;
                    }
                }
            }

            options.add(o);
        }

        this.items = options;

        // Ceiling division by three: 7 options give 6 / 3 + 1 = 3 rows, and an empty list gives 1
        // row because Java truncates -1 / 3 to 0.
        int rowCount = (options.size() - 1) / 3 + 1;

        // 40dp per row of three options, plus 10dp
        int dp = 40 * rowCount + 10;
        float scale = this.context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 3 rows give 130dp, which at density 2.0 is 260.5
        // and is stored as 260.
        int pixels = (int) (dp * scale + 0.5f);

        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) this.itemView.getLayoutParams();
        params.height = Math.round(pixels);
        this.itemView.setLayoutParams(params);

        this.grid.getAdapter().notifyDataSetChanged();
    }

    private class SelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(context);
            return new SelectionItemHolder(inflater, viewGroup);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder x, int i) {
            SelectionItemHolder holder = (SelectionItemHolder) x;

            Option option = items.get(i);

            if (itemTextSize != 0) { holder.setTextSize(itemTextSize); }
            holder.setTitle(option.getName());
            holder.setChecked(option.isChecked());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click toggles the shared Option as well as the cell, so items stays the
                    // one record of what is checked.
                    if (option.isChecked()) {
                        holder.setChecked(false);
                        option.setChecked(false);
                    } else {
                        holder.setChecked(true);
                        option.setChecked(true);
                    }

                    if (listener != null) {
                        List<Option> selection = new ArrayList<>();
                        // The selection is rebuilt from all items on every tap, so the listener
                        // always gets the full current set, not just the option that changed.
                        for (Option i : items) { if (i.isChecked()) { selection.add(i); } }
                        listener.onSelectionChanged(selection);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }
    }

    public interface SelectionListener {
        void onSelectionChanged(List<Option> selection);
    }
}
