/*
 * Stand-in for the typing indicator library (widgetlab), which is not served: a plain text view
 * showing three dots while the other side types. Own code, written from the app's callers.
 */
package com.udevel.widgetlab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TypingIndicatorView extends TextView {

    public TypingIndicatorView(Context context) {
        this(context, null);
    }

    public TypingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("\u2022 \u2022 \u2022");
    }
}
