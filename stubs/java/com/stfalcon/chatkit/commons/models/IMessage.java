/*
 * Stand-in for the chat UI library (chatkit), which is not served: the message model the list shows.
 * Own code, written from the app's callers.
 */
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

public interface IMessage {

    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
