package com.ralmevan.geappkit.ui.viewholder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

/**
 * One option of a choice list.
 */
public class OptionViewHolder extends RecyclerView.ViewHolder {

    private final TextView textView;

    public OptionViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.viewholder_option, parent, false));
        textView = itemView.findViewById(R.id.text);
    }

    public void setName(String text) {
        textView.setText(text);
    }
}
