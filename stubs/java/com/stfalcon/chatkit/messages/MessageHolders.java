// Stand-in for the message row holders of stfalcon ChatKit (not on Maven Central): the incoming and
// outgoing text rows that webchatkit's message holders extend. A row shows the message's text and
// time in the views of its layout named messageText and messageTime, where the layout has them.
package com.stfalcon.chatkit.messages;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.models.IMessage;

public class MessageHolders {

    /**
     * ChatKit's incoming holder also loads the sender's avatar; this one binds only text and time.
     */
    public static class IncomingTextMessageViewHolder extends TextMessageViewHolder {

        public IncomingTextMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class OutcomingTextMessageViewHolder extends TextMessageViewHolder {

        public OutcomingTextMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    public abstract static class TextMessageViewHolder extends RecyclerView.ViewHolder {
        protected TextView text;
        protected TextView time;

        TextMessageViewHolder(View itemView) {
            super(itemView);
            text = findByName(itemView, "messageText");
            time = findByName(itemView, "messageTime");
        }

        public void onBind(IMessage message) {
            if (text != null) {
                text.setText(message.getText());
            }
            if (time != null) {
                // This follows the device's 12- or 24-hour setting, where ChatKit always formats
                // the time as HH:mm.
                time.setText(DateFormat.getTimeFormat(itemView.getContext()).format(message.getCreatedAt()));
            }
        }

        private static TextView findByName(View itemView, String name) {
            int id = itemView.getResources().getIdentifier(name, "id", itemView.getContext().getPackageName());
            return id == 0 ? null : (TextView) itemView.findViewById(id);
        }
    }
}
