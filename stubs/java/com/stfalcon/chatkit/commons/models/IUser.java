/*
 * Stand-in for the chat UI library (chatkit), which is not served: the author of a message.
 * Own code, written from the app's callers.
 */
package com.stfalcon.chatkit.commons.models;

public interface IUser {

    String getId();

    String getName();
}
