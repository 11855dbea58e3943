/*
 * Stand-in for Firebase Realtime Database's OnDisconnect: records a removal to be run when the client
 * disconnects. The in-process database never disconnects, so it is only kept (FirebaseDatabase.onDisconnectRemovals).
 */
package com.google.firebase.database;

public class OnDisconnect {
    private final FirebaseDatabase database;
    private final String path;

    OnDisconnect(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public void removeValue() {
        database.addOnDisconnectRemoval(path);
    }
}
