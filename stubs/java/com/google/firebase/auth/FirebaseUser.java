/*
 * Stand-in for Firebase sign-in's FirebaseUser (see FirebaseAuth).
 */
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
