// Stand-in for Crashlytics' crash-reporting client (not available here): there is no reporting service to send
// crashes to, so start only logs that crash reporting is not available.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
    /**
     * This only logs; the real start sets up crash reporting.
     */
    public static void start(Context context) {
        Log.i("Crashlytics", "crash reporting not available");
    }
}
