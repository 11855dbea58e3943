/*
 * Stand-in for Firebase Storage's StorageMetadata (see FirebaseStorage).
 */
package com.google.firebase.storage;

public class StorageMetadata {
    private final String contentType;

    StorageMetadata(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }
}
