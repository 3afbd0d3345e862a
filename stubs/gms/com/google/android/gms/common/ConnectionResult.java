// Stand-in for the Play services ConnectionResult, for hosts without Google Play services
// (Robolectric). Holds just an error code.
package com.google.android.gms.common;

public class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) { this.errorCode = errorCode; }

    public int getErrorCode() { return errorCode; }
}
