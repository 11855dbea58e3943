package com.taldarel.support.instantMessenger;

import android.view.View;

import com.taldarel.R;

/**
 * Chat row for an incoming photo: the text row's author name, with the image (loaded by the base
 * holder through the adapter's ImageLoader) in a bubble squared at the bottom left like the
 * incoming video.
 */
public class ImIncomimgImageMessageViewHolder extends ImIncomingMessageViewHolder {

    public ImIncomimgImageMessageViewHolder(View itemView) {
        super(itemView);
        ImRoundedImageView image = itemView.findViewById(R.id.messageImage);
        image.setCorners(
                R.dimen.message_bubble_corners_radius,
                R.dimen.message_bubble_corners_radius,
                R.dimen.message_bubble_corners_radius,
                0);
    }
}
