// Stand-in for com.google.android.gms.tasks.CancellationTokenSource (Google Play services tasks).
package com.google.android.gms.tasks;

public class CancellationTokenSource {
    private final CancellationToken mToken = new CancellationToken();

    public CancellationToken getToken() {
        return mToken;
    }

    public void cancel() {
        mToken.cancel();
    }
}
