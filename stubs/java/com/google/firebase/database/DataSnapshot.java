/*
 * Stand-in for Firebase Realtime Database's DataSnapshot: a key and the value that the in-process
 * tree (see FirebaseDatabase) held under it when the event happened.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** String, Boolean, Long, Double, a Map of children, or null when nothing is here. */
    public Object getValue() {
        return FirebaseDatabase.normalize(value);
    }

    public DataSnapshot child(String path) {
        String[] segments = FirebaseDatabase.segments(path);
        return new DataSnapshot(segments[segments.length - 1], FirebaseDatabase.get(value, path));
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.get(value, path) != null;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> entry : FirebaseDatabase.children(value).entrySet()) {
            children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
        }
        return children;
    }

    public long getChildrenCount() {
        return FirebaseDatabase.children(value).size();
    }

    public boolean exists() {
        return value != null;
    }
}
