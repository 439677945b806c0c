/*
 * Shows an Attribute as a titled text field with an optional unit label and reports edits to a
 * TextChangeListener. bind sets the text, hint, length cap, input type and unit visibility with
 * the watcher detached, so only user edits are reported. The watcher also detaches itself while it
 * calls the listener, so the listener can rewrite the field without triggering itself again.
 */
package com.ralmevan.geappkit.listingkit.ui.viewholders;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.model.Attribute;
import com.ralmevan.geappkit.listingkit.model.AttributeFormFieldType;
import com.ralmevan.geappkit.listingkit.model.AttributeType;

public class TextInputHolder extends RecyclerView.ViewHolder {

    private TextView title, unit;
    private EditText input;

    private TextChangeListener listener;

    public TextInputHolder(LayoutInflater inflater, ViewGroup parent){
        super(inflater.inflate(R.layout.textInput, parent, false));

        this.title = (TextView) this.itemView.findViewById(R.id.fieldTitle);
        this.input = (EditText) this.itemView.findViewById(R.id.fieldInput);
        this.unit = (TextView) this.itemView.findViewById(R.id.fieldUnit);

        this.input.addTextChangedListener(watcher);
    }

    public void setTitleTextSize(float value) {
        this.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, value);
    }

    public void bind(Attribute attribute) {
        this.title.setText(attribute.getName());

        this.input.removeTextChangedListener(watcher);

        // The attribute's getHint value fills the field, and its description is shown as the grey
        // hint.
        this.input.setText(attribute.getHint());
        this.input.setHint(attribute.getDescription());
        // A max length of zero or less falls back to a cap of 4096 characters.
        if (attribute.getMaxLength() > 0) {
            this.input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(attribute.getMaxLength())});
        } else {
            this.input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4096)});
        }

        // Integer fields get a numeric keyboard, and the unit label shows only for the default
        // attribute type with a non-empty unit. Every other branch hides the unit, so a recycled
        // holder never keeps a stale one.
        if (attribute.getFieldType() == AttributeFormFieldType.AttributeFormFieldTypeInteger.getValue()) {
            if (attribute.getType() == AttributeType.AttributeTypeDefault.getValue()) {
                if (!TextUtils.isEmpty(attribute.getUnit())) {
                    this.unit.setText(attribute.getUnit());
                    this.unit.setVisibility(View.VISIBLE);
                }
                else {
                    this.unit.setVisibility(View.GONE);
                }
            } else {
                this.unit.setVisibility(View.GONE);
            }
            this.input.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            this.unit.setVisibility(View.GONE);
            // Non-integer fields use the phone keyboard for the phone-number type and plain text
            // otherwise.
            if (attribute.getType() == AttributeType.AttributeTypePhoneNumber.getValue()) {
                this.input.setInputType(InputType.TYPE_CLASS_PHONE);
            } else {
                this.input.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        }

        this.input.addTextChangedListener(watcher);
    }

    public void setListener(TextChangeListener listener) {
        this.listener = listener;
    }

    public EditText getInput() {
        return input;
    }

    public interface TextChangeListener {
        void onValueChanged(EditText editor, String value);
    }

    /**
     * Initialised before the constructor body runs, so the constructor's addTextChangedListener
     * never receives null.
     */
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            if (listener != null) {
                // Removing the watcher first keeps any setText the listener makes on input from
                // calling afterTextChanged again; the watcher is re-added after the listener
                // returns.
                input.removeTextChangedListener(watcher);
                listener.onValueChanged(input, editable.toString());
                input.addTextChangedListener(this);
            }
        }
    };
}
