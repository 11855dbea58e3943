/*
 * Stand-in for Firebase Realtime Database: a working in-process database, one tree of values per app
 * name, kept in memory. Values are Maps (children ordered by key), String, Boolean, Long and Double.
 * Every write replaces the maps along its path, so a snapshot handed out never changes.
 * Tests reset it through the static field "instances" (set it to a new HashMap).
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    static Map<String, FirebaseDatabase> instances = new HashMap<>();

    /** Keys that are 32-bit integers come first, in number order, then the others as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a);
            Integer y = asInt(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            } else if (x != null || y != null) {
                return x != null ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    private static final int ADDED = 0, CHANGED = 1, REMOVED = 2, VALUE = 3;

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    /** Paths that onDisconnect().removeValue() asked to remove; nothing disconnects here. */
    final List<String> onDisconnectRemovals = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        // No FirebaseApp needs to be initialized first in this stub, unlike Firebase, whose
        // getInstance() throws IllegalStateException when the default app does not exist.
        return getInstance("[DEFAULT]");
    }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        return getInstance(app.getName());
    }

    private static synchronized FirebaseDatabase getInstance(String appName) {
        FirebaseDatabase database = instances.get(appName);
        if (database == null) {
            database = new FirebaseDatabase();
            instances.put(appName, database);
        }
        return database;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized void write(Map<String, Object> valuesByPath) {
        Object before = root;
        for (Map.Entry<String, Object> entry : valuesByPath.entrySet()) {
            root = put(root, segments(entry.getKey()), 0, normalize(entry.getValue()));
        }
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener instanceof ValueEventListener) {
                Object now = registration.query.result(root);
                if (!equal(registration.query.result(before), now)) {
                    post(registration, VALUE, new DataSnapshot(registration.query.getKeyOfPath(), now), null);
                }
            } else {
                Map<String, Object> old = children(registration.query.result(before));
                Map<String, Object> now = children(registration.query.result(root));
                for (Map.Entry<String, Object> entry : old.entrySet()) {
                    if (!now.containsKey(entry.getKey())) {
                        post(registration, REMOVED, new DataSnapshot(entry.getKey(), entry.getValue()), null);
                    }
                }
                String previousKey = null;
                for (Map.Entry<String, Object> entry : now.entrySet()) {
                    DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                    if (!old.containsKey(entry.getKey())) {
                        post(registration, ADDED, snapshot, previousKey);
                    } else if (!entry.getValue().equals(old.get(entry.getKey()))) {
                        post(registration, CHANGED, snapshot, previousKey);
                    }
                    previousKey = entry.getKey();
                }
            }
        }
    }

    synchronized void addListener(Query query, Object listener, boolean keep) {
        Registration registration = new Registration(query, listener);
        Object now = query.result(root);
        if (listener instanceof ValueEventListener) {
            post(registration, VALUE, new DataSnapshot(query.getKeyOfPath(), now), null);
        } else {
            String previousKey = null;
            for (Map.Entry<String, Object> entry : children(now).entrySet()) {
                post(registration, ADDED, new DataSnapshot(entry.getKey(), entry.getValue()), previousKey);
                previousKey = entry.getKey();
            }
        }
        if (keep) {
            registrations.add(registration);
        }
    }

    /** Removes the listener from every query at the path, the way callers remove it through the plain reference. */
    synchronized void removeListener(String path, Object listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener && registration.query.path.equals(path)) {
                registration.removed = true;
                registrations.remove(registration);
            }
        }
    }

    synchronized void addOnDisconnectRemoval(String path) {
        onDisconnectRemovals.add(path);
    }

    private static void post(final Registration registration, final int event, final DataSnapshot snapshot, final String previousKey) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (registration.removed) {
                    return;
                }
                if (event == VALUE) {
                    ((ValueEventListener) registration.listener).onDataChange(snapshot);
                    return;
                }
                // This stub never calls onChildMoved or onCancelled, unlike Firebase, which
                // reports a move when a child's place in an ordered query changes.
                ChildEventListener listener = (ChildEventListener) registration.listener;
                if (event == ADDED) {
                    listener.onChildAdded(snapshot, previousKey);
                } else if (event == CHANGED) {
                    listener.onChildChanged(snapshot, previousKey);
                } else {
                    listener.onChildRemoved(snapshot);
                }
            }
        });
    }

    private static class Registration {
        final Query query;
        final Object listener;
        boolean removed;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    // The tree: plain functions over values.

    static String[] segments(String path) {
        List<String> parts = new ArrayList<>();
        // Segments are not checked here, so keys holding '.', '#', '$', '[' or ']' are stored,
        // unlike Firebase, which throws DatabaseException for them.
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[0]);
    }

    static String join(String path, String child) {
        StringBuilder joined = new StringBuilder();
        for (String part : segments(path + "/" + child)) {
            joined.append(joined.length() > 0 ? "/" : "").append(part);
        }
        return joined.toString();
    }

    static Object get(Object node, String path) {
        for (String part : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
        }
        return node;
    }

    /** Returns a new node: node with value at segments[index..]; empty maps are dropped. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] segments, int index, Object value) {
        if (index == segments.length) {
            return value;
        }
        TreeMap<String, Object> copy = node instanceof Map
                ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<String, Object>(KEY_ORDER);
        Object child = put(copy.get(segments[index]), segments, index + 1, value);
        if (child == null) {
            copy.remove(segments[index]);
        } else {
            copy.put(segments[index], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : new TreeMap<String, Object>(KEY_ORDER);
    }

    /** Turns a written value into a stored one (also a deep copy of a stored map). */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        } else if (value instanceof Number) {
            // Other numbers stay Double even when whole, unlike Firebase, which hands back a whole
            // number such as 2.0 as Long 2.
            return ((Number) value).doubleValue();
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putIfNotNull(map, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof List) {
            // A List is kept as a map keyed "0", "1" and so on and comes back as that map, unlike
            // Firebase, whose getValue() can return such a map as a List.
            for (int i = 0; i < ((List<?>) value).size(); i++) {
                putIfNotNull(map, Integer.toString(i), ((List<?>) value).get(i));
            }
        } else {
            // A POJO: its public fields.
            for (Field field : value.getClass().getFields()) {
                // Only public non-static fields are read in this stub; Firebase's mapper also
                // reads public getters.
                if (!Modifier.isStatic(field.getModifiers())) {
                    try {
                        putIfNotNull(map, field.getName(), field.get(value));
                    } catch (IllegalAccessException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putIfNotNull(Map<String, Object> map, String key, Object value) {
        Object normalized = normalize(value);
        if (normalized != null) {
            map.put(key, normalized);
        }
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        long number = Long.parseLong(key);
        return number == (int) number ? Integer.valueOf((int) number) : null;
    }
}
