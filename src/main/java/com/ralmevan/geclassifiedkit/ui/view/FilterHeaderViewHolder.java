/*
 * Binds a category's filter bar. Each of the two quick-choice buttons is shown only when an
 * Attribute is given, and its label is the attribute's name or the "Any" string. The three button
 * views are exposed so the adapter can attach the click handling for the choices and for the full
 * filter form.
 */
package com.ralmevan.geclassifiedkit.ui.view;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.listingkit.model.Attribute;
import com.ralmevan.geclassifiedkit.R;

/**
 * A category's filter bar: up to two quick choices (each showing its chosen option, or "Any") and
 * the button that opens the whole filter form.
 */
public class FilterHeaderViewHolder extends RecyclerView.ViewHolder {

    private final Button firstChoice;
    private final Button secondChoice;
    private final Button filter;

    public FilterHeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.item_filter_header, parent, false));
        firstChoice = itemView.findViewById(R.id.filter_first_choice_button);
        secondChoice = itemView.findViewById(R.id.filter_second_choice_button);
        filter = itemView.findViewById(R.id.filter_button);
    }

    public void bind(Attribute first, Attribute second) {
        // Both slots are bound every time, so a recycled row never keeps a choice from its
        // previous category.
        bindChoice(firstChoice, first);
        bindChoice(secondChoice, second);
    }

    private void bindChoice(Button button, Attribute choice) {
        // A null attribute removes the button from the layout entirely (GONE), and its text is
        // then left untouched.
        button.setVisibility(choice != null ? View.VISIBLE : View.GONE);
        if (choice != null) {
            // An empty or null name means no option has been chosen yet, so the button shows the
            // filter_any string instead.
            if (TextUtils.isEmpty(choice.getName())) {
                button.setText(R.string.filter_any);
            } else {
                button.setText(choice.getName());
            }
        }
    }

    /**
     * These getters return plain Views because the holder only supplies them; what a tap on each
     * one does is set by the caller.
     */
    public View getFirstChoiceView() {
        return firstChoice;
    }

    public View getSecondChoiceView() {
        return secondChoice;
    }

    public View getFilterView() {
        return filter;
    }
}
