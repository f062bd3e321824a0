// Stand-in for the crash reporting service's FirebaseCrashlytics (the real library is not served
// here): keeps the settings the app gives it in memory; no report is sent anywhere.
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    private boolean collectionEnabled;
    private String userId;

    private FirebaseCrashlytics() {}

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        // The flag lasts only for this process here. The real setting is kept across launches of
        // the app.
        collectionEnabled = enabled;
    }

    public void setUserId(String id) {
        userId = id;
    }
}
