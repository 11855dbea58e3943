/*
 * Stand-in for Firebase sign-in: anonymous sign-in always succeeds, with a new random user id per
 * app name. Tests reset it through the static field "instances" (set it to a new HashMap).
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    static Map<String, FirebaseAuth> instances = new HashMap<>();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return getInstance("[DEFAULT]");
    }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        return getInstance(app.getName());
    }

    private static synchronized FirebaseAuth getInstance(String appName) {
        FirebaseAuth auth = instances.get(appName);
        if (auth == null) {
            auth = new FirebaseAuth();
            instances.put(appName, auth);
        }
        return auth;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** A completed task: its listeners run later, on the main thread. */
    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null) {
            currentUser = new FirebaseUser(UUID.randomUUID().toString());
        }
        return Tasks.forResult(new AuthResult(currentUser));
    }
}
