/*
 * Stand-in for Firebase Storage: objects gs://<bucket>/<path> are kept as files under
 * <java.io.tmpdir>/firebase-storage-stand-in/<bucket>/<path> (tests delete that folder to reset it).
 */
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {
    static final File FOLDER = new File(System.getProperty("java.io.tmpdir"), "firebase-storage-stand-in");

    public static FirebaseStorage getInstance() {
        return new FirebaseStorage();
    }

    public static FirebaseStorage getInstance(FirebaseApp app) {
        return new FirebaseStorage();
    }

    /** url is gs://bucket or gs://bucket/path. */
    public StorageReference getReferenceFromUrl(String url) {
        if (!url.startsWith("gs://") || url.length() == "gs://".length()) {
            throw new IllegalArgumentException("Not a gs:// storage URL: " + url);
        }
        String rest = url.substring("gs://".length());
        int slash = rest.indexOf('/');
        return slash < 0 ? new StorageReference(rest, "")
                : new StorageReference(rest.substring(0, slash), "").child(rest.substring(slash + 1));
    }
}
