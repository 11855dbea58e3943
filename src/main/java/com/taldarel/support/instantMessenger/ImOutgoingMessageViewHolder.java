package com.taldarel.support.instantMessenger;

import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.taldarel.PTDApplicationClass;
import com.taldarel.R;
import com.stfalcon.chatkit.messages.MessageHolders;

/**
 * Chat row for an outgoing text message. The base holder shows the text and the time; a check mark
 * goes before the time once the other side has seen the message.
 */
public class ImOutgoingMessageViewHolder extends MessageHolders.BaseOutcomingMessageViewHolder<ImMessage> {

    public ImOutgoingMessageViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void onBind(ImMessage message) {
        super.onBind(message);

        // super.onBind has just set the plain time, so the mark is only added for seen messages.
        if (message.getSeenByCounterparty()) {
            time.setText(getTimeWithCheck());
        }
    }

    /**
     * The same seen mark as ImOutgoingVideoMessageViewHolder's.
     */
    public Spanned getTimeWithCheck() {
        Resources resources = PTDApplicationClass.getApplicationResources();
        int checkColor = resources.getColor(R.color.ptd_red);
        String hexColorWithoutAlpha = "#" + Integer.toHexString(checkColor).substring(2);
        return Html.fromHtml("<font color=\"" + hexColorWithoutAlpha + "\">  &#10003;</font><pre>&#9;</pre>" + time.getText());
    }
}
