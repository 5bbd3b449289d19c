// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services): the result
// code that the availability check answers.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
