/*
 * Fills a notification row from one Notification. The title text is chosen by the notification's
 * type, and the title is hidden when nothing applies. The message is copied as is, and the
 * creation time is formatted by ChatTimeFormatter. The title view is exposed so the adapter can
 * attach the tap that opens the subject.
 */
package com.ralmevan.geclassifiedkit.ui.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.util.ChatTimeFormatter;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.model.Notification;
import com.ralmevan.geclassifiedkit.model.NotificationType;

/**
 * A notice row: a title naming what a tap on it opens (the user, the listing's seller, the
 * category or the link), the message and its time.
 */
public class NotificationViewHolder extends RecyclerView.ViewHolder {

    private final TextView title;
    private final TextView message;
    private final TextView time;

    public NotificationViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.item_notification, parent, false));
        title = itemView.findViewById(R.id.notification_title);
        message = itemView.findViewById(R.id.notification_message);
        time = itemView.findViewById(R.id.notification_time);
    }

    public void bind(Notification notification) {
        // The subject stays null for any type not matched below, which hides the title.
        String subject = null;
        int type = notification.getType();
        // Types are compared through each NotificationType's getValue, since the notification
        // holds the type as a plain int.
        if (type == NotificationType.NotificationTypeLink.getValue()) {
            subject = notification.getLink();
        } else if (type == NotificationType.NotificationTypeUser.getValue()
                || type == NotificationType.NotificationTypeReview.getValue()) {
            subject = notification.getUser() != null ? notification.getUser().getTitle() : null;
        } else if (type == NotificationType.NotificationTypeClassified.getValue()) {
            // A listing notice needs both the classified and its user before it can name the
            // seller; if either is missing the title is hidden.
            subject = notification.getClassified() != null && notification.getClassified().getUser() != null
                    ? notification.getClassified().getUser().getUsername() : null;
        } else if (type == NotificationType.NotificationTypeCategory.getValue()) {
            subject = notification.getCategory() != null ? notification.getCategory().getName() : null;
        }
        title.setText(subject);
        // Only null hides the title; an empty link or name still leaves an empty, visible title.
        title.setVisibility(subject != null ? View.VISIBLE : View.GONE);
        message.setText(notification.getMessage());
        // getCreatedAt is passed through ChatTimeFormatter unchanged, so the time is shown the
        // same way as in the chat screens.
        time.setText(ChatTimeFormatter.format(notification.getCreatedAt()));
    }

    public View getTitleView() {
        return title;
    }
}
