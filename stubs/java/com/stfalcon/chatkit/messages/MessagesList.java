/*
 * Stand-in for the chat UI library (chatkit), which is not served: the list of messages, a
 * RecyclerView laid out from the bottom, so that MessagesListAdapter's position 0 (the newest
 * message) is at the bottom of the screen. Own code, written from the app's callers.
 */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class MessagesList extends RecyclerView {

    public MessagesList(Context context) {
        this(context, null);
    }

    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true));
    }
}
