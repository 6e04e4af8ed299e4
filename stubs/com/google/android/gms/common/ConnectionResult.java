// Stands in for Google Play services' ConnectionResult: the stand-in client always connects, so
// SUCCESS is the only result.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
