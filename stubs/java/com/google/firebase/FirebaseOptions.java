/*
 * Stand-in for Firebase's FirebaseOptions (the served one needs AndroidX): the settings of a FirebaseApp.
 */
package com.google.firebase;

public class FirebaseOptions {
    private final String applicationId;
    private final String databaseUrl;
    private final String storageBucket;

    private FirebaseOptions(String applicationId, String databaseUrl, String storageBucket) {
        this.applicationId = applicationId;
        this.databaseUrl = databaseUrl;
        this.storageBucket = storageBucket;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public String getStorageBucket() {
        return storageBucket;
    }

    public static class Builder {
        private String applicationId;
        private String databaseUrl;
        private String storageBucket;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        public Builder setStorageBucket(String storageBucket) {
            this.storageBucket = storageBucket;
            return this;
        }

        /**
         * build() accepts a missing application id in this stub, unlike Firebase, which throws
         * IllegalStateException when it is empty.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(applicationId, databaseUrl, storageBucket);
        }
    }
}
