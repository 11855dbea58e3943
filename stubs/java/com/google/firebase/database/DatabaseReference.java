/*
 * Stand-in for Firebase Realtime Database's DatabaseReference: a path of the in-process tree (see
 * FirebaseDatabase) that can be written.
 */
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class DatabaseReference extends Query {
    /** Ordered like ASCII, so keys built from it sort as their numbers do. */
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime;
    private static long pushCount;

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, 0, false, null);
    }

    public DatabaseReference child(String childPath) {
        return new DatabaseReference(database, FirebaseDatabase.join(path, childPath));
    }

    /** A new child whose key sorts after every key pushed before it: the time, then a count. */
    public DatabaseReference push() {
        String key;
        synchronized (DatabaseReference.class) {
            lastPushTime = Math.max(lastPushTime, System.currentTimeMillis());
            pushCount++;
            key = encode(lastPushTime, 8) + encode(pushCount, 12);
        }
        return child(key);
    }

    public String getKey() {
        return getKeyOfPath();
    }

    /** Replaces the value here; null removes it. */
    public void setValue(Object value) {
        Map<String, Object> write = new HashMap<>();
        write.put(path, value);
        database.write(write);
    }

    /** Sets each given child (a key or a "a/b" path under this one), leaving the others. */
    public void updateChildren(Map<String, Object> update) {
        Map<String, Object> write = new HashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            write.put(FirebaseDatabase.join(path, entry.getKey()), entry.getValue());
        }
        database.write(write);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(database, path);
    }

    private static String encode(long number, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (number & 63));
            number >>>= 6;
        }
        return new String(chars);
    }
}
