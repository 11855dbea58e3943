/*
 * Stand-in for the chat UI library (chatkit), which is not served: marks a message with content other
 * than text. A message implementing Image whose getImageUrl() is not null gets an image row.
 * Own code, written from the app's callers.
 */
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType extends IMessage {

    interface Image extends IMessage {

        String getImageUrl();
    }
}
