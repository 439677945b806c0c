/*
 * Inflates a notification-setting row and binds its title and switch state. The switch is exposed
 * so that callers can attach the handler that reacts when the user toggles it.
 */
package com.ralmevan.geclassifiedkit.ui.view;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geclassifiedkit.R;

/**
 * A push-notification row: its title and an on/off switch. Callers set the switch's listener
 * before bind.
 */
public class NotificationSettingViewHolder extends RecyclerView.ViewHolder {

    private final TextView title;
    private final CompoundButton toggle;

    public NotificationSettingViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.item_notification_setting, parent, false));
        title = itemView.findViewById(R.id.notification_setting_title);
        toggle = itemView.findViewById(R.id.notification_setting_switch);
    }

    /**
     * The caller attaches its change listener here; bind only sets the state.
     */
    public CompoundButton getSwitch() {
        return toggle;
    }

    public void bind(String text, boolean checked) {
        title.setText(text);
        // setChecked sets the state directly, so a recycled row shows this setting's value rather
        // than the one it last showed.
        toggle.setChecked(checked);
    }
}
