package com.taldarel.support.instantMessenger;

import android.view.View;
import android.widget.TextView;

import com.taldarel.R;
import com.stfalcon.chatkit.messages.MessageHolders;

/**
 * Chat row for an incoming text message. The base holder shows the text and the time; in group
 * channels the author's name is shown over the bubble.
 */
public class ImIncomingMessageViewHolder extends MessageHolders.BaseIncomingMessageViewHolder<ImMessage> {

    TextView messageTopText;

    public ImIncomingMessageViewHolder(View itemView) {
        super(itemView);
        messageTopText = itemView.findViewById(R.id.messageTopText);
    }

    @Override
    public void onBind(ImMessage message) {
        super.onBind(message);

        // Holders are recycled, so the name is hidden and cleared again for other messages.
        if (message.getForGroupChannel()) {
            messageTopText.setVisibility(View.VISIBLE);
            messageTopText.setText(message.getUser().getName());
        } else {
            messageTopText.setVisibility(View.GONE);
            messageTopText.setText("");
        }
    }
}
