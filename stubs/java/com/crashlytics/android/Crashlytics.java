// Stand-in for Fabric Crashlytics (com.crashlytics.android.Crashlytics), not the library: written
// from the app's calls. Nothing is reported anywhere; messages and exceptions go to the Android log
// under the tag "Crashlytics".
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void log(int priority, String tag, String message) {
        // Logs under the fixed tag; the library uses the given tag.
        Log.println(priority, TAG, (tag == null ? "" : tag + ": ") + message);
    }

    public static void logException(Throwable throwable) {
        if (throwable == null) return;
        Log.e(TAG, "logged exception", throwable);
    }
}
