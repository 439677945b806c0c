/*
 * Wraps a single EditText that is filled from an Attribute and reports every edit to an optional
 * ValueListener. bind detaches the text watcher while it writes the value, hint and length filter,
 * so only user edits reach the listener.
 */
package com.ralmevan.geappkit.listingkit.ui.viewholders;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.model.Attribute;

public class PlainTextInputHolder extends RecyclerView.ViewHolder {

    private EditText input;
    private ValueListener listener;

    public PlainTextInputHolder(LayoutInflater inflater, ViewGroup parent){
        super(inflater.inflate(R.layout.plainTextInput, parent, false));

        this.input = (EditText) this.itemView.findViewById(R.id.fieldInput);

        this.input.addTextChangedListener(watcher);
    }

    public void bind(Attribute attribute) {
        this.input.removeTextChangedListener(watcher);

        // The attribute's getHint value becomes the editable text, and its description becomes the
        // grey hint.
        this.input.setText(attribute.getHint());
        this.input.setHint(attribute.getDescription());
        // A max length of zero or less means the attribute sets no limit; 4096 characters is then
        // used as the cap.
        if (attribute.getMaxLength() > 0) {
            this.input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(attribute.getMaxLength())});
        } else {
            this.input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4096)});
        }

        this.input.addTextChangedListener(watcher);
    }

    public void setListener(ValueListener listener) {
        this.listener = listener;
    }

    public EditText getInput() {
        return input;
    }

    public interface ValueListener {
        void onValueChanged(String value);
    }

    /**
     * Field initializers run before the constructor body, so watcher is already set when the
     * constructor registers it.
     */
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            if (listener != null) {
                listener.onValueChanged(editable.toString());
            }
        }
    };
}
