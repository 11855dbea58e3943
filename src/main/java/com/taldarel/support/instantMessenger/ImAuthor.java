package com.taldarel.support.instantMessenger;

import com.stfalcon.chatkit.commons.models.IUser;

/**
 * The author of a chat message: the sender's id and the name shown over group messages.
 */
public class ImAuthor implements IUser {

    String id;
    String name;

    public ImAuthor(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }
}
