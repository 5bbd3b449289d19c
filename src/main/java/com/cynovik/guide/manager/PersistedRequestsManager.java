/*
 * Keeps a queue of serializable request builders on disk and sends them one at a time, in the
 * order they were added. Creating the singleton restores the queue from a file and resumes sending
 * its head. addRequest appends and persists, but starts sending only when the queue was empty.
 * When a send finishes, whether it succeeds or fails, the observer removes that request, persists
 * the queue again and sends the new head, so at most one request is in flight.
 */
package com.cynovik.guide.manager;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cynovik.sdk.core.util.FileUtils;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PersistedRequestsManager {
    private final static String TAG = PersistedRequestsManager.class.getSimpleName();

    /**
     * Created lazily on the first getInstance; creating it reads the file and may start a send.
     */
    private static PersistedRequestsManager ourInstance = null;

    public static PersistedRequestsManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new PersistedRequestsManager();
        }
        return ourInstance;
    }

    /**
     * Requests waiting to be sent, in order; while the queue is not empty its head is the one in
     * flight.
     */
    private ConcurrentLinkedQueue<RequestBuilder> mRequests;

    private PersistedRequestsManager() {
        // Anything read from the file that is not a queue is ignored, and an empty queue is used
        // instead.
        Object object = FileUtils.readObjectFromFile(new File(LfyResource.getFilesRootPath(), "persisted-requests"));
        if (object instanceof ConcurrentLinkedQueue) {
            mRequests = (ConcurrentLinkedQueue) object;
        }
        if (mRequests == null) {
            mRequests = new ConcurrentLinkedQueue<>();
        }
        if (!mRequests.isEmpty()) {
            // Resumes the queue left from an earlier run by sending its head.
            sendRequest(mRequests.peek());
        }
    }

    public final <T> void addRequest(RequestBuilder<T> request) {
        // Checked before adding, because a request that joins a non-empty queue is sent later by
        // the observer of the one in flight.
        boolean sendNow = mRequests.isEmpty();
        mRequests.add(request);
        persistRequest();

        Log.i(TAG, "add new request, size: " + mRequests.size());
        if (sendNow) {
            sendRequest(request);
        }
    }

    @SuppressLint("CheckResult")
    private <T> void sendRequest(RequestBuilder<T> builder) {
        // Results arrive on the main thread, where the observer updates the queue.
        RequestUtil.backOffRetrySingle(builder.build(), 2, Integer.MAX_VALUE).
                observeOn(AndroidSchedulers.mainThread()).
                subscribeWith(new RequestObserver<T>(builder));
    }

    private void persistRequest() {
        // Writes the whole queue to disk on the io scheduler without waiting, so the file catches
        // up with the queue shortly after each change.
        Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                FileUtils.SaveObjectToFileTask task = new FileUtils.SaveObjectToFileTask
                        (mRequests);
                task.save(new File(LfyResource.getFilesRootPath(), "persisted-requests").getAbsolutePath());
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }

    class RequestObserver<T> extends DisposableSingleObserver<T> {
        private RequestBuilder<T> mBuilder;

        public RequestObserver(RequestBuilder<T> builder) {
            mBuilder = builder;
        }

        @Override
        public void onError(Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG, "onError, size: " + mRequests.size());
            // A failed request is dropped like a finished one so the queue moves on
            onSuccess(null);
        }

        @Override
        public void onSuccess(T value) {
            // Removes the finished request before the head is sent again, so the same request is
            // not sent twice.
            mRequests.remove(mBuilder);
            persistRequest();
            Log.i(TAG, "onSuccess, size: " + mRequests.size() + ", result: " + value);

            if (!mRequests.isEmpty()) {
                sendRequest(mRequests.peek());
            }
        }
    }

    /**
     * Builders are written to disk, so they, and anything they hold, must be serializable.
     */
    public interface RequestBuilder<T> extends Serializable {
        Single<T> build();
    }


}
