/*
 * Analytics calls that only write a line to the log. The app-open event drops its context, and the
 * update event records the version name and APK URL it is given.
 */
package com.cyrevo.stream.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which this build does not have: each event is only logged.
 */
public final class AnalyticsManager {
    private static final String TAG = "AnalyticsManager";

    private AnalyticsManager() {
    }

    public static void init(Context context) {
        // Reads the package name, so the context must not be null.
        Log.i(TAG, "init: " + context.getPackageName());
    }

    public static void trackAppOpen(Context context) {
        Log.i(TAG, "event app_open");
    }

    public static void trackUpdateDownloadStarted(String versionName, String apkUrl) {
        Log.i(TAG, "event update_download_started version=" + versionName + " url=" + apkUrl);
    }
}
