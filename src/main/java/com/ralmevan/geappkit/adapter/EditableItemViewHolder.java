/*
 * A list row with a label and an editable text field that reports each finished edit through a
 * callback set by the owner. The watcher is attached once in the constructor and stays attached
 * across binds. Because bind calls setText, a callback that is already set also fires with the
 * newly bound text. Set the callback after bind if that call is not wanted.
 */
package com.ralmevan.geappkit.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

public class EditableItemViewHolder extends RecyclerView.ViewHolder {

    private TextView labelView = this.itemView.findViewById(R.id.title_text);
    private ImageView clearButton = this.itemView.findViewById(R.id.edit_item_clear_button);
    private EditText editText = this.itemView.findViewById(R.id.edit_item_edit_text);

    private TextEditCallback editCallback;
    /**
     * Only afterTextChanged does any work. It passes the full current text, not the changed range.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Without a callback, edits are ignored, so typing before setEditCallback reports
            // nothing.
            if (EditableItemViewHolder.this.editCallback != null) {
                // Detach while the callback runs so its edits do not re-trigger this watcher
                EditableItemViewHolder.this.editText.removeTextChangedListener(this);
                EditableItemViewHolder.this.editCallback.onTextEdited(EditableItemViewHolder.this.editText, s.toString());
                EditableItemViewHolder.this.editText.addTextChangedListener(this);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    public EditableItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(
                R.layout.item_editable,
                parent,
                false
        ));
        // Attached once here rather than in bind, so reusing the holder does not stack watchers.
        this.editText.addTextChangedListener(this.textWatcher);
    }

    public void setLabelTextSize(float size) {
        // Sizes are in scaled pixels, so they follow the user's font scale setting.
        this.labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setEditTextSize(float size) {
        this.editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void bind(String label, String text, String hint) {
        this.labelView.setText(label);
        this.editText.setText(text);
        this.editText.setHint(hint);
        // Each bind hides the clear button. The caller gets it through getClearButton to show it
        // and handle its clicks.
        this.clearButton.setVisibility(View.GONE);
    }

    public void setEditCallback(TextEditCallback callback) {
        this.editCallback = callback;
    }

    public EditText getEditText() {
        return this.editText;
    }

    public ImageView getClearButton() {
        return this.clearButton;
    }

    public interface TextEditCallback {
        void onTextEdited(EditText editText, String newText);
    }
}
