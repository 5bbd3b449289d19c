/*
 * Runs the service's downloads as a queue. startNewDownload, stopDownloader, continueDownloader
 * and delDownloader change mDownloading and mQueue under this object's lock, then call startQueued
 * to fill free slots. mDownloading holds every download still known, keyed by uid, and mQueue
 * holds those waiting for a slot. Each FileDownloader runs on its own thread and calls back the
 * package-private onDownloader methods, which pass the event to the listener through
 * notifyListener. On finish or error those methods free a slot by calling startQueued again. A
 * finished download leaves mDownloading, and getDownloaded later rebuilds it from
 * DownloaderDatabase.
 */
package com.cynovik.downloader.download;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.cynovik.downloader.service.DownloadService;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the service's downloads: queues them (MAX_DOWNLOADS run at once), pauses, resumes and
 * removes them, and tells its listener what happens. The listener is always called on the main
 * thread, whichever worker thread the event comes from.
 */
public class DownloadHelper {
    /**
     * Events of the downloads. reason of onDownloadTaskRemove is 1 when the file was deleted too,
     * else 0.
     */
    public interface IDownloadHelperListener {
        void onDownloadTaskAdd(DownloadHelper downloadHelper, FileDownloader fileDownloader);

        void onDownloadTaskReadd(DownloadHelper downloadHelper, FileDownloader fileDownloader);

        void onDownloadTaskStart(DownloadHelper downloadHelper, FileDownloader fileDownloader);

        void onDownloadGetBaseInfo(DownloadHelper downloadHelper, FileDownloader fileDownloader);

        void onDownloadTaskPause(DownloadHelper downloadHelper, FileDownloader fileDownloader);

        void onDownloadTaskProgress(DownloadHelper downloadHelper, FileDownloader fileDownloader);

        void onDownloadTaskFinish(DownloadHelper downloadHelper, FileDownloader fileDownloader);

        void onDownloadTaskError(DownloadHelper downloadHelper, FileDownloader fileDownloader, int error);

        void onDownloadTaskRemove(DownloadHelper downloadHelper, FileDownloader fileDownloader, int reason);
    }

    private final DownloaderDatabase mDatabase;
    /**
     * Bound to the main looper, so every posted listener call runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Concurrent, so getDownloading and getDownloadingList can read it without the lock while
     * worker threads and the synchronized methods change it. It holds queued, running, paused and
     * failed downloads; a finished one is removed in onDownloaderFinish.
     */
    private final Map<String, FileDownloader> mDownloading = new ConcurrentHashMap<>();
    /**
     * Not thread-safe by itself, so it is touched only inside synchronized methods. It is first
     * in, first out: startQueued polls the oldest entry first.
     */
    private final LinkedList<FileDownloader> mQueue = new LinkedList<>();
    /**
     * While this is null, notifyListener drops every event.
     */
    private IDownloadHelperListener mListener = null;

    public DownloadHelper(Context context) {
        mDatabase = DownloaderDatabase.getInstance(context);
    }

    public void setDownloadHelperListener(IDownloadHelperListener listener) {
        mListener = listener;
    }

    /**
     * Queues a download of url (a POST of postData when that is not null) into dir/fileName; an
     * empty fileName takes the last part of the URL's path. A download of the same uid that is
     * still known is returned as it is.
     */
    public synchronized FileDownloader startNewDownload(String dir, String url, String postData, String fileName,
                                                        String uid, String timestamp) {
        // The same uid returns the existing object unchanged, even when it is paused or failed;
        // the url and the other arguments are then ignored.
        FileDownloader known = mDownloading.get(uid);
        if (known != null) {
            return known;
        }
        if (fileName == null || fileName.length() == 0) {
            fileName = Uri.parse(url).getLastPathSegment();
            if (fileName == null || fileName.length() == 0) {
                fileName = uid;
            }
        }
        final FileDownloader fileDownloader = new FileDownloader(this, mDatabase, uid, url, postData, dir, fileName, timestamp);
        mDownloading.put(uid, fileDownloader);
        mQueue.add(fileDownloader);
        notifyListener(l -> l.onDownloadTaskAdd(this, fileDownloader));
        // Starts this download at once when fewer than MAX_DOWNLOADS are running; otherwise it
        // waits in mQueue.
        startQueued();
        return fileDownloader;
    }

    /**
     * Pauses a queued or running download.
     */
    public synchronized boolean stopDownloader(String uid) {
        FileDownloader fileDownloader = mDownloading.get(uid);
        if (fileDownloader == null || (fileDownloader.getStatus() != FileDownloader.STATUS_QUEUED
                && fileDownloader.getStatus() != FileDownloader.STATUS_RUNNING)) {
            return false;
        }
        // Taking it out of the queue keeps startQueued from starting a paused download. For one
        // already running, this does nothing.
        mQueue.remove(fileDownloader);
        fileDownloader.stop();
        // Records the paused status, together with the size if the probe has set it, in the
        // download's row.
        mDatabase.saveDownload(fileDownloader);
        notifyListener(l -> l.onDownloadTaskPause(this, fileDownloader));
        // Stopping a running download frees a slot, so the next queued one may start.
        startQueued();
        return true;
    }

    /**
     * Queues a paused or failed download again; a paused ranged one goes on where it stopped.
     */
    public synchronized boolean continueDownloader(String uid) {
        FileDownloader fileDownloader = mDownloading.get(uid);
        if (fileDownloader == null || (fileDownloader.getStatus() != FileDownloader.STATUS_PAUSED
                && fileDownloader.getStatus() != FileDownloader.STATUS_FAILED)) {
            return false;
        }
        // Back to QUEUED, so startQueued does not count it as running and a second continue call
        // returns false.
        fileDownloader.setQueued();
        // Added at the tail, so it waits behind downloads queued before it. When it starts,
        // runDownload probes again and resumes only if the stored blocks still match.
        mQueue.add(fileDownloader);
        notifyListener(l -> l.onDownloadTaskReadd(this, fileDownloader));
        startQueued();
        return true;
    }

    /**
     * Stops and forgets a download, running or finished, and deletes its file if asked.
     */
    public synchronized boolean delDownloader(String uid, boolean removeFile) {
        // Removed first, so the download can no longer be found by uid while it is being stopped.
        FileDownloader fileDownloader = mDownloading.remove(uid);
        if (fileDownloader != null) {
            mQueue.remove(fileDownloader);
            fileDownloader.stop();
        } else {
            // When it is not in memory, only a finished record can be deleted. An unknown uid
            // returns false and notifies nothing.
            fileDownloader = getDownloaded(uid);
            if (fileDownloader == null) {
                return false;
            }
        }
        // Drops the row and the block positions in both cases, so a later download with this uid
        // starts from nothing.
        mDatabase.deleteDownload(uid);
        if (removeFile) {
            fileDownloader.getFile().delete();
        }
        final FileDownloader removed = fileDownloader;
        notifyListener(l -> l.onDownloadTaskRemove(this, removed, removeFile ? 1 : 0));
        startQueued();
        return true;
    }

    public FileDownloader getDownloading(String uid) {
        return mDownloading.get(uid);
    }

    /**
     * A finished download, from the records.
     */
    public FileDownloader getDownloaded(String uid) {
        ContentValues row = mDatabase.getDownload(uid);
        // A record of any other status, such as a paused one saved by stopDownloader, gives null.
        if (row != null && row.getAsInteger(DownloaderDatabase.COL_STATUS) == FileDownloader.STATUS_DONE) {
            // Each call builds a new FileDownloader whose downloaded size equals the recorded file
            // size.
            return new FileDownloader(this, mDatabase, row);
        }
        return null;
    }

    public Map<String, FileDownloader> getDownloadingList() {
        // Returns the live map, not a copy, so its contents change as downloads are added and
        // finish.
        return mDownloading;
    }

    private synchronized void startQueued() {
        // Counts running downloads from their statuses each time, so those paused, failed or
        // finished since the last call free their slots. Example: if MAX_DOWNLOADS were 2, with
        // one running and three queued, one more is started.
        int running = 0;
        for (FileDownloader fileDownloader : mDownloading.values()) {
            if (fileDownloader.getStatus() == FileDownloader.STATUS_RUNNING) {
                running++;
            }
        }
        while (running < DownloadService.MAX_DOWNLOADS && !mQueue.isEmpty()) {
            // start sets RUNNING before its thread begins. The loop does not rescan, so it raises
            // the local count by hand.
            mQueue.poll().start();
            running++;
        }
    }

    // ---- events of the FileDownloaders (on their threads)

    void onDownloaderStart(FileDownloader fileDownloader) {
        // This and the next callbacks run on the download's own thread; notifyListener moves the
        // listener call to the main thread.
        notifyListener(l -> l.onDownloadTaskStart(this, fileDownloader));
    }

    void onDownloaderBaseInfo(FileDownloader fileDownloader) {
        notifyListener(l -> l.onDownloadGetBaseInfo(this, fileDownloader));
    }

    void onDownloaderProgress(FileDownloader fileDownloader) {
        notifyListener(l -> l.onDownloadTaskProgress(this, fileDownloader));
    }

    /**
     * Only the removal takes the lock; startQueued then takes it by itself.
     */
    void onDownloaderFinish(FileDownloader fileDownloader) {
        synchronized (this) {
            // From here on getDownloading returns null for this uid, and getDownloaded finds the
            // download in the records.
            mDownloading.remove(fileDownloader.getDownloadUid());
        }
        notifyListener(l -> l.onDownloadTaskFinish(this, fileDownloader));
        startQueued();
    }

    /**
     * A failed download stays in mDownloading as FAILED, so continueDownloader can queue it again,
     * and startQueued no longer counts it as running.
     */
    void onDownloaderError(FileDownloader fileDownloader, int errorCode) {
        notifyListener(l -> l.onDownloadTaskError(this, fileDownloader, errorCode));
        startQueued();
    }

    private interface ListenerCall {
        void call(IDownloadHelperListener listener);
    }

    /**
     * Calls the listener at once on the main thread, else posts the call to it.
     */
    private void notifyListener(final ListenerCall call) {
        Runnable run = () -> {
            // The listener is read when the call runs, not when it is posted, so one set or
            // cleared in between is the one used.
            IDownloadHelperListener listener = mListener;
            if (listener != null) {
                call.call(listener);
            }
        };
        // On the main thread the call is made at once, so events from the synchronized methods
        // reach the listener before those methods return and while the lock is still held.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            mHandler.post(run);
        }
    }
}
