// Stand-in for Firebase Crashlytics, a crash-reporting service that can't be had here: it keeps what it is
// given in the Android log instead of sending it anywhere.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        // This stub needs no initialized FirebaseApp. The library's getInstance throws
        // IllegalStateException when the default FirebaseApp is not initialized.
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "recorded exception", throwable);
    }
}
