// Stand-in for Google Play services' ConnectionResult (not available here): the result code for "services usable".
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
