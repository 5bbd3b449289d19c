// Stand-in for com.google.android.gms.tasks.CancellationToken (Google Play services tasks): tells
// a running call that its caller no longer wants the result. Made by CancellationTokenSource.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class CancellationToken {
    private final List<OnTokenCanceledListener> mListeners = new ArrayList<>();
    private boolean mCanceled;

    CancellationToken() {
    }

    public synchronized boolean isCancellationRequested() {
        return mCanceled;
    }

    /** The listener runs at once when cancellation was already requested. */
    public CancellationToken onCanceledRequested(OnTokenCanceledListener listener) {
        synchronized (this) {
            if (!mCanceled) {
                mListeners.add(listener);
                return this;
            }
        }
        // The listener runs at once on the calling thread here, and in cancel() on the cancelling
        // thread; the Play services token posts it to the main thread instead.
        listener.onCanceled();
        return this;
    }

    void cancel() {
        List<OnTokenCanceledListener> listeners;
        synchronized (this) {
            if (mCanceled) {
                return;
            }
            mCanceled = true;
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
        }
        for (OnTokenCanceledListener listener : listeners) {
            listener.onCanceled();
        }
    }
}
