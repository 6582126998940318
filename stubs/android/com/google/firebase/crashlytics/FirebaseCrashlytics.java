// Stand-in for Firebase Crashlytics (crash reporting), which is not served here: it only keeps
// the user id that crash reports would be tagged with.
package com.google.firebase.crashlytics;

/**
 * Plain stand-in for the crash-report client: remembers the user id and sends nothing.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private String userId;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
