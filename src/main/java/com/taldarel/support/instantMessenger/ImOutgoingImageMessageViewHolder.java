package com.taldarel.support.instantMessenger;

import android.view.View;

import com.taldarel.R;

/**
 * Chat row for an outgoing photo: the text row's seen mark, with the image (loaded by the base
 * holder through the adapter's ImageLoader) in a bubble squared at the bottom right like the
 * outgoing video.
 */
public class ImOutgoingImageMessageViewHolder extends ImOutgoingMessageViewHolder {

    public ImOutgoingImageMessageViewHolder(View itemView) {
        super(itemView);
        ImRoundedImageView image = itemView.findViewById(R.id.messageImage);
        image.setCorners(
                R.dimen.message_bubble_corners_radius,
                R.dimen.message_bubble_corners_radius,
                0,
                R.dimen.message_bubble_corners_radius);
    }
}
