/*
 * Shows one conversation in the dialog list: an avatar, a title, the last update time, the last
 * message label and an unread marker. The avatar and title come from a fixed chain. User ids 1000
 * and 1001 use built-in resources, other ids use the ChatUser when it is present, and the rest
 * fall back to the app icon and the numeric user id. The ChatSummary supplies the time, the label
 * and the unread count whichever branch ran.
 */
package com.ralmevan.geappkit.webchatkit.ui.view;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.appkit.core.AppContextHolder;
import com.ralmevan.geappkit.util.ChatTimeFormatter;
import com.ralmevan.geappkit.webchatkit.chat.ChatSummary;
import com.ralmevan.geappkit.webchatkit.chat.ChatUser;
import com.ralmevan.geappkit.webchatkit.providers.ResourceProvider;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class ChatDialogViewHolder extends RecyclerView.ViewHolder {

    private View container;
    private ImageView avatar;
    private TextView titleView;
    private TextView timeView;
    private TextView lastMessageView;
    private ImageView unreadBadge;

    public ChatDialogViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds each item view to the parent itself.
        super(inflater.inflate(R.layout.chat_dialog_item, parent, false));
        container = itemView.findViewById(R.id.dialogContainer);
        avatar = itemView.findViewById(R.id.image);
        titleView = itemView.findViewById(R.id.dialogTitle);
        timeView = itemView.findViewById(R.id.dialogTime);
        lastMessageView = itemView.findViewById(R.id.dialogMessage);
        unreadBadge = itemView.findViewById(R.id.dialogUnread);
    }

    /**
     * chatDialog may be null. The built-in ids are checked before it, so for ids 1000 and 1001 it
     * is never read.
     */
    public void bindDialog(ChatSummary chatSummary, ChatUser chatDialog) {
        // User ids 1000 and 1001 get a built-in avatar and title
        if (chatSummary.getUserId() == 1000) {
            avatar.setImageResource(R.drawable.user1000Avatar);
            this.titleView.setText(R.string.user1000Name);
        } else if (chatSummary.getUserId() == 1001) {
            avatar.setImageResource(R.drawable.user1001Avatar);
            this.titleView.setText(R.string.user1001Name);
        } else if (chatDialog != null){
            String avatarUrl = chatDialog.getAvatar();
            if (!TextUtils.isEmpty(avatarUrl)) {
                Picasso.get()
                        .load(avatarUrl)
                        .placeholder(ResourceProvider.getInstance().getIcon())
                        .error(ResourceProvider.getInstance().getIcon())
                        .fit()
                        .tag(AppContextHolder.getInstance().getContext())
                        .into(avatar);
            } else {
                avatar.setImageDrawable(ResourceProvider.getInstance().getIcon());
            }
            this.titleView.setText(chatDialog.getUsername());
        } else {
            avatar.setImageDrawable(ResourceProvider.getInstance().getIcon());
            // Example: user id 42 with no ChatUser shows the title "42". Locale.US keeps the
            // digits in ASCII whatever the device locale is.
            this.titleView.setText(String.format(Locale.US, "%d", chatSummary.getUserId()));
        }
        timeView.setText(ChatTimeFormatter.format(chatSummary.getUpdated()));
        lastMessageView.setText(chatSummary.getLabel());
        // Any count other than zero, negative ones included, shows the badge. INVISIBLE keeps the
        // badge's space in the layout while it is hidden.
        if (chatSummary.getUnreadCount() == 0) {
            unreadBadge.setVisibility(View.INVISIBLE);
        } else {
            unreadBadge.setVisibility(View.VISIBLE);
        }
    }
}
