/*
 * Stand-in for the chat UI library (chatkit), which is not served: the image loading callback that
 * MessagesListAdapter hands to the image rows. Own code, written from the app's callers.
 */
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {

    void loadImage(ImageView imageView, String url);
}
