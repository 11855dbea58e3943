/*
 * Holds one messenger channel: state loaded from and saved to the ImChannelsDb table, plus
 * Firebase references and listeners set by the code that shows it. Both public constructors lead
 * to one private constructor that copies each non-null saved column over the field defaults.
 * saveToFile writes the current state back as a row that replaces any earlier one with this id.
 */
package com.taldarel.support.instantMessenger;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.taldarel.roomSql.ImChannelsDb;
import com.taldarel.roomSql.PTDDatabase;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A messenger channel: its saved state (name, last message time, unseen message keys, enabled)
 * and, while shown, its Firebase references and listeners.
 */
public class ImChannel {

    public String id;
    public String name = "MESSENGER";
    /**
     * Filled by splitting the saved string on ","; saved back joined the same way.
     */
    public Set<String> unseenMessageKeys = new HashSet<String>();
    public HashMap<String, ImMessage> messagesMap = new HashMap<String, ImMessage>();
    public boolean initialDataLoaded = false;

    public DatabaseReference channelRef;
    public DatabaseReference firebaseMessagesRef;
    public DatabaseReference firebaseUserIsTypingRef;
    public DatabaseReference firebaseAllUsersAreTypingRef;
    public ChildEventListener firebaseMessageEventListener;
    public ValueEventListener firebaseAllUsersAreTypingListener;

    Context mContext;
    /**
     * Epoch start for a channel with no saved time.
     */
    Date lastMessageTime = new Date(0);
    Boolean enabled = true;

    /**
     * Loads the saved row of this id; a channel never saved keeps the defaults.
     */
    public ImChannel(Context context, String id) {
        this(context, id, PTDDatabase.getDatabase(context).ImChannelsDbModel().getChannel(id));
    }

    /**
     * A channel of a row already read, as ImHelper.loadImChannels reads them all at once.
     */
    ImChannel(Context context, ImChannelsDb row) {
        this(context, row.id, Collections.singletonList(row));
    }

    private ImChannel(Context context, String id, List<ImChannelsDb> saved) {
        mContext = context;
        this.id = id;
        // No saved row keeps every default: name MESSENGER, time 0, enabled, and no unseen keys.
        if (saved.size() > 0) {
            ImChannelsDb row = saved.get(0);
            if (row.name != null) {
                name = row.name;
            }
            if (row.lastMessageTime != null) {
                lastMessageTime = row.lastMessageTime;
            }
            if (row.enabled != null) {
                enabled = row.enabled;
            }
            // A null or empty string leaves the set empty; "a,b" adds the two keys a and b.
            if (!TextUtils.isEmpty(row.unseenMessageKeysImploded)) {
                Collections.addAll(unseenMessageKeys, row.unseenMessageKeysImploded.split(","));
            }
        }
    }

    public static String buildChannelId(int clientId, int trainerId) {
        // Client 12 and trainer 7 give "private_12_7"; isGroupChannel tells these ids apart by the
        // prefix.
        return "private_" + clientId + "_" + trainerId;
    }

    public void saveToFile() {
        // Writes all five fields at once; addImChannel's REPLACE overwrites this id's saved row.
        ImChannelsDb row = new ImChannelsDb(id, name, lastMessageTime, TextUtils.join(",", unseenMessageKeys), enabled);
        PTDDatabase.getDatabase(mContext).ImChannelsDbModel().addImChannel(row);
    }

    public Date getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(Date lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public String getName() {
        return name;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Boolean isGroupChannel() {
        // Any id without the "private_" prefix that buildChannelId adds counts as a group.
        return !id.startsWith("private_");
    }

    public int getUnseenMessageCount() {
        return unseenMessageKeys.size();
    }
}
