package com.ralmevan.geappkit.webchatkit.ui.view;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.GeappkitResourceIds;
import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.util.ChatTimeFormatter;
import com.ralmevan.geappkit.webchatkit.chat.ChatSummary;
import com.ralmevan.geappkit.webchatkit.chat.ChatUser;
import com.ralmevan.geappkit.webchatkit.providers.ResourceProvider;
import com.squareup.picasso.t;

import java.util.Locale;

/**
 * Row in the dialog list. It shows the avatar, title, time, last message and an unread badge.
 */
public class ChatDialogViewHolder extends RecyclerView.x {

    private View container;
    private ImageView avatar;
    private TextView titleView;
    private TextView timeView;
    private TextView lastMessageView;
    private ImageView unreadBadge;

    public ChatDialogViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // Inflates with attachToRoot false because RecyclerView adds the item view to its parent
        // itself.
        super(inflater.inflate(GeappkitResourceIds.LayoutIds.chatDialogItem, parent, false));
        container = a.findViewById(GeappkitResourceIds.ViewIds.dialogContainer);
        avatar = a.findViewById(GeappkitResourceIds.ViewIds.image);
        titleView = a.findViewById(GeappkitResourceIds.ViewIds.dialogTitle);
        timeView = a.findViewById(GeappkitResourceIds.ViewIds.dialogTime);
        lastMessageView = a.findViewById(GeappkitResourceIds.ViewIds.dialogMessage);
        unreadBadge = a.findViewById(GeappkitResourceIds.ViewIds.dialogUnread);
    }

    /**
     * chatDialog may be null. Ids 1000 and 1001 ignore it entirely.
     */
    public void bindDialog(ChatSummary chatSummary, ChatUser chatDialog) {
        // User ids 1000 and 1001 get a built-in avatar and title
        if (chatSummary.getUserId() == 1000) {
            avatar.setImageResource(GeappkitResourceIds.DrawableIds.user1000Avatar);
            this.titleView.setText(GeappkitResourceIds.StringIds.user1000Name);
        } else if (chatSummary.getUserId() == 1001) {
            avatar.setImageResource(GeappkitResourceIds.DrawableIds.user1001Avatar);
            this.titleView.setText(GeappkitResourceIds.StringIds.user1001Name);
        } else if (chatDialog != null){
            String avatarUrl = chatDialog.getAvatar();
            if (!TextUtils.isEmpty(avatarUrl)) {
                t.b()
                        .a(avatarUrl)
                        .a(ResourceProvider.getInstance().getIcon())
                        .b(ResourceProvider.getInstance().getIcon())
                        .e()
                        .a(AppContextHolder.getInstance().getContext())
                        .a(avatar);
            } else {
                avatar.setImageDrawable(ResourceProvider.getInstance().getIcon());
            }
            this.titleView.setText(chatDialog.getUsername());
        } else {
            avatar.setImageDrawable(ResourceProvider.getInstance().getIcon());
            this.titleView.setText(String.format(Locale.US, "%d", chatSummary.getUserId()));
        }
        timeView.setText(ChatTimeFormatter.format(chatSummary.getTotalCount()));
        lastMessageView.setText(chatSummary.getLabel());
        // INVISIBLE keeps the badge's space, so the row layout does not shift. Any nonzero count,
        // even negative, shows the badge.
        if (chatSummary.getUnreadCount() == 0) {
            unreadBadge.setVisibility(View.INVISIBLE);
        } else {
            unreadBadge.setVisibility(View.VISIBLE);
        }
    }
}
