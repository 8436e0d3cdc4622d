// Stand-in for Crashlytics (Fabric's crash reporting service, not served): what the app reports is
// written to the device log through android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void setUserName(String name) {
        setString("user name", name);
    }

    public static void setUserIdentifier(String identifier) {
        setString("user id", identifier);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public static void setLong(String key, long value) {
        setString(key, String.valueOf(value));
    }
}
