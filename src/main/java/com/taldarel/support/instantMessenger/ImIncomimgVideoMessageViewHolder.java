/*
 * Lays out one received video message in the chat list. The constructor looks up the views, rounds
 * three image views and sizes the thumbnail from the screen width, and onBind fills them for each
 * message. calculateDefaultBubbleSize computes the bubble width and height once per holder.
 * setUpVideoIcon, setBubbleHeight and the thumbnail scaling all read those two values, so it must
 * run first. A media URL of "NOTSET" shows a loading state, and any other value is read as a local
 * file to take a thumbnail from.
 */
package com.taldarel.support.instantMessenger;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldarel.R;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.utils.RoundedImageView;

public class ImIncomimgVideoMessageViewHolder extends MessageHolders.BaseIncomingMessageViewHolder<ImMessage> {

    ImRoundedImageView videoThumbView;
    ImRoundedImageView videoIconOverlay;
    ImRoundedImageView videoIconOverlayBackground;
    TextView videoLoadingOverlay;
    View itemView;
    TextView messageTopText;
    Context mContext;

    public ImIncomimgVideoMessageViewHolder(View itemView) {
        super(itemView);

        this.itemView = itemView;
        // calculateDefaultBubbleSize reads resources through mContext, so mContext must be
        // assigned before that call.
        this.mContext = itemView.getContext();
        messageTopText = itemView.findViewById(R.id.messageTopText);
        videoLoadingOverlay = itemView.findViewById(R.id.videoLoadingOverlay);
        videoThumbView = itemView.findViewById(R.id.videoThumb);
        videoIconOverlay = itemView.findViewById(R.id.videoIconOverlay);
        videoIconOverlayBackground = itemView.findViewById(R.id.videoIconOverlayBackground);

        roundCorners(videoThumbView);
        roundCorners(videoIconOverlayBackground);
        roundCorners(videoIconOverlay);

        // setBubbleHeight reads defaultBubbleHeight, which stays null until this call fills it; in
        // the other order, unboxing null would throw.
        calculateDefaultBubbleSize();
        setBubbleHeight();

    }

    /**
     * These are boxed and stay null until calculateDefaultBubbleSize runs, which fixes them once
     * for this holder.
     */
    Integer defaultBubbleWidth;
    Integer defaultBubbleHeight;

    @Override
    public void onBind(ImMessage message) {

        super.onBind(message);

        // handle showing the name of author at the top of the bubble when more than one person in chat  //
        if (message.getForGroupChannel()) {
            // Both branches set visibility and text, because a reused holder may still show the
            // previous message's author.
            messageTopText.setVisibility(View.VISIBLE);
            messageTopText.setText(message.getUser().getName());
        }
        else {
            messageTopText.setVisibility(View.GONE);
            messageTopText.setText("");
        }

        // getVideoMediaUrl yields "NOTSET" when the message has a video URL but no local device
        // path yet. The bubble then shows a tinted placeholder of bubble size and the loading text
        // instead of a thumbnail and play icon.
        if (message.getVideoMediaUrl().equals("NOTSET")) {
            videoThumbView.setColorFromNewBitmap(R.color.ptd_black_trans1, defaultBubbleWidth, defaultBubbleHeight);
            videoLoadingOverlay.setVisibility(View.VISIBLE);
            videoIconOverlay.setVisibility(View.GONE);
            videoIconOverlayBackground.setVisibility(View.GONE);
        } else {
            setUpVideoIcon();
            videoIconOverlayBackground.setColorFromNewBitmap(R.color.ptd_black_trans_light, defaultBubbleWidth, defaultBubbleHeight);
            videoLoadingOverlay.setVisibility(View.GONE);
            videoIconOverlay.setVisibility(View.VISIBLE);
            videoIconOverlayBackground.setVisibility(View.VISIBLE);

            // set the width and height to same as the bubble will be.  (also centres the video on a black bkgrnd)  //
            Bitmap scaledBmp = ImHelper.getThumbOnBlackForBubble(ThumbnailUtils.createVideoThumbnail(message.getVideoMediaUrl(), MediaStore.Images.Thumbnails.MINI_KIND), defaultBubbleWidth, defaultBubbleHeight);

            // The thumbnail is read from the local file path at MINI_KIND size and scaled to the
            // bubble width and height, so the image matches the height set in setBubbleHeight.
            videoThumbView.setImageBitmap(scaledBmp);
        }

    }

    /**
     * Passes the same corner-radius dimension id for three corners and 0 for the last one, leaving
     * one corner square. Null views are skipped.
     */
    public void roundCorners(RoundedImageView rImageView) {
        if (rImageView!=null && rImageView instanceof RoundedImageView) {
            ((ImRoundedImageView) rImageView).setCorners(
                    R.dimen.message_bubble_corners_radius,
                    R.dimen.message_bubble_corners_radius,
                    R.dimen.message_bubble_corners_radius,
                    0);
        }
    }


    public void setUpVideoIcon() {

        // Context.getColor exists only from API 23; older devices use the Resources overload.
        // SRC_IN paints the drawable's visible pixels in the given color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            videoIconOverlay.getDrawable().setColorFilter(mContext.getColor(R.color.ptd_light_grey), PorterDuff.Mode.SRC_IN);
        } else {
            videoIconOverlay.getDrawable().setColorFilter(mContext.getResources().getColor(R.color.ptd_light_grey), PorterDuff.Mode.SRC_IN);
        }

        // Pads the icon by a quarter of the bubble width on every side, shrinking it inside its
        // view; a width of 474 gives 118 pixels.
        Integer padding = (int)(0.25 * defaultBubbleWidth);
        videoIconOverlay.setPadding(padding, padding, padding, padding);
    }

    public void calculateDefaultBubbleSize() {
        // Reads the width from the system display metrics, not from this view or its window.
        Integer displayWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        Integer mediumBubbleSize = (int)mContext.getResources().getDimension(R.dimen.im_no_avatar_message_bubble_margin);
        // Takes half of the width left after subtracting 32 pixels and the margin dimension: a
        // 1080 px display with a 100 px margin gives (1080 - 32 - 100) / 2 = 474. The height
        // divides before multiplying: 474 / 4 = 118, then 118 * 3 = 354.
        defaultBubbleWidth = (displayWidth - 32 - mediumBubbleSize) / 2;
        defaultBubbleHeight = 3*(defaultBubbleWidth / 4);
    }

    private void setBubbleHeight() {
        // Only the height is overridden; the width comes from the layout.
        ViewGroup.LayoutParams layoutParams  = videoThumbView.getLayoutParams();
        layoutParams.height = defaultBubbleHeight;
        videoThumbView.setLayoutParams(layoutParams);
    }

}
