// Stand-in for Google Play services' GooglePlayServicesUtil (not available here). The stand-ins of maps and gcm
// beside it make up the services on this device, so they are reported as available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    // Play services' codes for missing (1), out of date (2), disabled (3) and invalid (9) services: the user can fix these.
    private static final int[] USER_RECOVERABLE = {1, 2, 3, 9};

    private GooglePlayServicesUtil() {
    }

    /**
     * SUCCESS on any device; the library checks the installed services first.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        for (int code : USER_RECOVERABLE) {
            if (code == errorCode) return true;
        }
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) return null;
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are not available on this device (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
