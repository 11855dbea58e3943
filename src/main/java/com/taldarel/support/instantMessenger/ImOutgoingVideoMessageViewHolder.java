/*
 * Lays out one sent video message, mirroring the incoming holder but without an author line.
 * Instead, a coloured marker is prepended to the time once the counterparty has seen the message.
 * The constructor finds the views, rounds three image views and fixes the bubble size from the
 * display width. onBind reads that size to build either a loading placeholder or a scaled
 * thumbnail with a tinted play overlay. The bubble width and height must exist before
 * setBubbleHeight, setUpVideoIcon or the thumbnail scaling read them.
 */
package com.taldarel.support.instantMessenger;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldarel.PTDApplicationClass;
import com.taldarel.R;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.utils.RoundedImageView;

public class ImOutgoingVideoMessageViewHolder extends MessageHolders.BaseOutcomingMessageViewHolder<ImMessage> {

    ImRoundedImageView videoThumbView;
    ImRoundedImageView videoIconOverlay;
    ImRoundedImageView videoIconOverlayBackground;
    TextView videoLoadingOverlay;
    View itemView;
    Context mContext;

    public ImOutgoingVideoMessageViewHolder(View itemView) {
        super(itemView);

        this.itemView = itemView;
        // The context is needed for resources in calculateDefaultBubbleSize and setUpVideoIcon.
        this.mContext = itemView.getContext();
        videoLoadingOverlay = itemView.findViewById(R.id.videoLoadingOverlay);
        videoThumbView = itemView.findViewById(R.id.videoThumb);
        videoIconOverlay = itemView.findViewById(R.id.videoIconOverlay);
        videoIconOverlayBackground = itemView.findViewById(R.id.videoIconOverlayBackground);

        roundCorners(videoThumbView);
        roundCorners(videoIconOverlayBackground);
        roundCorners(videoIconOverlay);

        // This must precede setBubbleHeight, whose unboxing of the still-null height would
        // otherwise throw.
        calculateDefaultBubbleSize();
        setBubbleHeight();

    }

    /**
     * These stay null until calculateDefaultBubbleSize runs in the constructor.
     */
    Integer defaultBubbleWidth;
    Integer defaultBubbleHeight;

    @Override
    public void onBind(ImMessage message) {

        super.onBind(message);

        // getTimeWithCheck builds on time's current text, so this has to come after super.onBind.
        // Unseen messages keep the plain time.
        if (message.getSeenByCounterparty()) {
            time.setText(getTimeWithCheck());
        }

        // "NOTSET" means a video URL exists but no local file yet, so only the placeholder and
        // loading text are shown.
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

            // set the width and height to same as the bubble will be.  (also centres the video on a black bkgrnd) //
            Bitmap scaledBmp = ImHelper.getThumbOnBlackForBubble(ThumbnailUtils.createVideoThumbnail(message.getVideoMediaUrl(), MediaStore.Images.Thumbnails.MINI_KIND), defaultBubbleWidth, defaultBubbleHeight);

            // The thumbnail comes from the local file at MINI_KIND size, scaled to the same width
            // and height the bubble was given.
            videoThumbView.setImageBitmap(scaledBmp);
        }

    }

    public Spanned getTimeWithCheck() {
        Resources resources = PTDApplicationClass.getApplicationResources();
        int checkColor = resources.getColor(R.color.ptd_red);
        // Integer.toHexString gives the ARGB color in hex, and substring(2) drops the first two
        // digits, the alpha. For example, 0xFFCC0000 gives "ffcc0000", which becomes "#cc0000".
        String hexColorWithoutAlpha = "#" + Integer.toHexString(checkColor).substring(2);
        // Wraps a character reference in a font tag of that color, follows it with a pre block and
        // the existing time text, and parses the whole string into a styled Spanned.
        return Html.fromHtml("<font color=\"" + hexColorWithoutAlpha + "\">  &#10003;</font><pre>&#9;</pre>" + time.getText());
    }

    /**
     * Sets zero for the third corner instead of the fourth, so the square corner differs from the
     * incoming bubble's. Null views are skipped.
     */
    public void roundCorners(RoundedImageView rImageView) {
        if (rImageView != null && rImageView instanceof RoundedImageView) {
            ((ImRoundedImageView) rImageView).setCorners(
                    R.dimen.message_bubble_corners_radius,
                    R.dimen.message_bubble_corners_radius,
                    0,
                    R.dimen.message_bubble_corners_radius);
        }
    }

    public void setUpVideoIcon() {
        // Tints the icon's visible pixels light grey, using Context.getColor from API 23 and the
        // Resources overload below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            videoIconOverlay.getDrawable().setColorFilter(mContext.getColor(R.color.ptd_light_grey), PorterDuff.Mode.SRC_IN);
        } else {
            videoIconOverlay.getDrawable().setColorFilter(mContext.getResources().getColor(R.color.ptd_light_grey), PorterDuff.Mode.SRC_IN);
        }

        // A quarter of the bubble width on each side; a width of 474 gives 118.
        Integer padding = (int) (0.25 * defaultBubbleWidth);
        videoIconOverlay.setPadding(padding, padding, padding, padding);
    }

    public void calculateDefaultBubbleSize() {
        Integer displayWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        Integer mediumBubbleSize = (int) mContext.getResources().getDimension(R.dimen.im_no_avatar_message_bubble_margin);
        // Half of the display width less 32 pixels and the margin: (1080 - 32 - 100) / 2 = 474.
        // The height is 3 * (474 / 4) = 354.
        defaultBubbleWidth = (displayWidth - 32 - mediumBubbleSize) / 2;
        defaultBubbleHeight = 3 * (defaultBubbleWidth / 4);
    }

    private void setBubbleHeight() {
        // Only the height is forced, to match the scaled thumbnail; the width is left to the
        // layout.
        ViewGroup.LayoutParams layoutParams = videoThumbView.getLayoutParams();
        layoutParams.height = defaultBubbleHeight;
        videoThumbView.setLayoutParams(layoutParams);
    }

}
