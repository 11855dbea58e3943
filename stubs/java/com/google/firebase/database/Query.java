/*
 * Stand-in for Firebase Realtime Database's Query: a path of the in-process tree (see FirebaseDatabase)
 * with an optional value filter and a limit to the last children by key.
 */
package com.google.firebase.database;

import java.util.Map;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase database;
    final String path;
    private final int limitToLast;
    private final boolean orderByValue;
    private final Object equalTo;

    Query(FirebaseDatabase database, String path, int limitToLast, boolean orderByValue, Object equalTo) {
        this.database = database;
        this.path = path;
        this.limitToLast = limitToLast;
        this.orderByValue = orderByValue;
        this.equalTo = equalTo;
    }

    public Query limitToLast(int limit) {
        return new Query(database, path, limit, orderByValue, equalTo);
    }

    /** Only used with equalTo here; children stay ordered by key. */
    public Query orderByValue() {
        return new Query(database, path, limitToLast, true, equalTo);
    }

    public Query equalTo(boolean value) {
        return new Query(database, path, limitToLast, orderByValue, value);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addListener(this, listener, true);
        return listener;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(this, listener, false);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(path, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    String getKeyOfPath() {
        String[] segments = FirebaseDatabase.segments(path);
        return segments.length == 0 ? null : segments[segments.length - 1];
    }

    /** What this query holds in the given tree: the node at its path, its children filtered and limited. */
    Object result(Object root) {
        Object node = FirebaseDatabase.get(root, path);
        if (!(node instanceof Map)) {
            return orderByValue || limitToLast > 0 ? null : node;
        }
        TreeMap<String, Object> children = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        for (Map.Entry<String, Object> entry : FirebaseDatabase.children(node).entrySet()) {
            if (!orderByValue || equalTo == null || equalTo.equals(entry.getValue())) {
                children.put(entry.getKey(), entry.getValue());
            }
        }
        while (limitToLast > 0 && children.size() > limitToLast) {
            children.pollFirstEntry();
        }
        return children.isEmpty() ? null : children;
    }
}
