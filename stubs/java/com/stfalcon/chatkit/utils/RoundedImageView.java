/*
 * Stand-in for the chat UI library (chatkit), which is not served: the image view of message rows.
 * A plain ImageView here; the app's ImRoundedImageView does the rounding. Own code.
 */
package com.stfalcon.chatkit.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
