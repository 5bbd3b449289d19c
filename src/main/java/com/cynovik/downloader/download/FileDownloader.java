/*
 * Downloads one file as a small state machine. start moves it from QUEUED to RUNNING and runs
 * runDownload on a new thread. runDownload probes the server, decides whether stored block
 * positions can be reused, builds DownloadThreads and hands them to startThreads. startThreads
 * keeps at most MAX_THREAD_CNT threads in mRunning, refills from mPending each time one calls
 * onFinish, and marks the download DONE when both lists are empty. stop and onError clear both
 * lists and ask running threads to stop, so later callbacks from those threads are ignored.
 */
package com.cynovik.downloader.download;

import android.content.ContentValues;

import com.cynovik.downloader.network.HttpConn;
import com.cynovik.downloader.service.DownloadService;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One download: it asks the server for the size and whether it serves byte ranges, then writes the
 * file with DownloadThreads, either whole or in blocks of MAX_BLOCK_SIZE (at most MAX_THREAD_CNT
 * at a time). Block positions are kept in DownloaderDatabase, so a paused or broken ranged
 * download goes on where it stopped.
 */
public class FileDownloader implements DownloadThread.IDownloadThreadListener {
    // 0 is also what the service reports for a finished download it only knows from its records
    public static final int STATUS_DONE = 0;
    public static final int STATUS_QUEUED = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_PAUSED = 3;
    public static final int STATUS_FAILED = 4;

    private final DownloadHelper mHelper;
    private final DownloaderDatabase mDatabase;
    private final String mUid;
    private final String mUrl;
    private final String mPostData;
    private final String mFileDir;
    private final String mFileName;
    private final String mTimestamp;
    /**
     * Written by probe on the download thread and read from other threads, hence volatile. It is 0
     * until the probe runs, or when the server gives no size.
     */
    private volatile int mFileSize = 0;
    /**
     * volatile because the helper reads it from other threads without a lock. Changes that must
     * agree with mPending and mRunning are made under this object's lock.
     */
    private volatile int mStatus;
    /**
     * Guarded by this object's lock, because every worker thread adds to it through append.
     */
    private int mDownloadedSize = 0;
    /**
     * Starts at -1 so the first computed percent, even 0, is reported.
     */
    private int mLastPercent = -1;
    /**
     * mPending holds threads built but not yet started; mRunning holds threads started and not yet
     * finished. Both are guarded by this object's lock.
     */
    private final LinkedList<DownloadThread> mPending = new LinkedList<>();
    private final List<DownloadThread> mRunning = new ArrayList<>();

    FileDownloader(DownloadHelper helper, DownloaderDatabase database, String uid, String url, String postData,
                   String fileDir, String fileName, String timestamp) {
        mHelper = helper;
        mDatabase = database;
        mUid = uid;
        mUrl = url;
        mPostData = postData;
        mFileDir = fileDir;
        mFileName = fileName;
        mTimestamp = timestamp;
        mStatus = STATUS_QUEUED;
    }

    /**
     * A download known only from its record in the database.
     */
    FileDownloader(DownloadHelper helper, DownloaderDatabase database, ContentValues row) {
        this(helper, database, row.getAsString(DownloaderDatabase.COL_UID), row.getAsString(DownloaderDatabase.COL_URL),
                row.getAsString(DownloaderDatabase.COL_POST_DATA), row.getAsString(DownloaderDatabase.COL_FILE_DIR),
                row.getAsString(DownloaderDatabase.COL_FILE_NAME), row.getAsString(DownloaderDatabase.COL_TIMESTAMP));
        // A record-only download counts as complete, so its downloaded size equals its file size.
        mFileSize = row.getAsInteger(DownloaderDatabase.COL_FILE_SIZE);
        mDownloadedSize = mFileSize;
        // getDownloaded builds one only from a row whose status is DONE.
        mStatus = row.getAsInteger(DownloaderDatabase.COL_STATUS);
    }

    public int getFileSize() {
        return mFileSize;
    }

    public synchronized int getDownloadedSize() {
        return mDownloadedSize;
    }

    public String getDownloadUid() {
        return mUid;
    }

    public String getFileDir() {
        return mFileDir;
    }

    public String getFileName() {
        return mFileName;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getDownloadUrl() {
        return mUrl;
    }

    /**
     * The body of a POST request, null for a GET.
     */
    public String getIcon() {
        return mPostData;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    File getFile() {
        return new File(mFileDir, mFileName);
    }

    void setQueued() {
        mStatus = STATUS_QUEUED;
    }

    /**
     * Called by every worker thread for each chunk written; reports progress when the whole
     * percentage changes.
     */
    public void append(int bytes) {
        boolean report = false;
        synchronized (this) {
            mDownloadedSize += bytes;
            // When the size is unknown, no percent is computed and progress is never reported.
            if (mFileSize > 0) {
                // Long math keeps mDownloadedSize * 100 from overflowing an int for files over
                // about 21 MB. Example with 200 bytes: 3 bytes give 1 and are reported, 4 give 2
                // and are reported, 5 also give 2 and are not.
                int percent = (int) (mDownloadedSize * 100L / mFileSize);
                report = percent != mLastPercent;
                mLastPercent = percent;
            }
        }
        if (report) {
            // Called outside the lock, so other workers are not kept waiting in append while the
            // listener runs.
            mHelper.onDownloaderProgress(this);
        }
    }

    /**
     * Keeps the position a block has reached, so a restart goes on from there.
     */
    public void updateLogFile(int threadId, int startPos) {
        // Runs on the calling worker's thread. Each block has one row, overwritten as the block
        // moves on.
        mDatabase.saveBlock(mUid, threadId, startPos);
    }

    /**
     * Starts (or goes on with) the transfer on a thread of its own.
     */
    void start() {
        // Set before the thread starts, so startQueued, which runs right after, counts this
        // download as running.
        mStatus = STATUS_RUNNING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                runDownload();
            }
        }, "FileDownloader-" + mUid).start();
    }

    /**
     * Stops the worker threads; the status becomes paused.
     */
    synchronized void stop() {
        // runDownload and startThreads check for RUNNING, so a download stopped during its probe,
        // or before its threads start, goes no further.
        mStatus = STATUS_PAUSED;
        mPending.clear();
        for (DownloadThread thread : mRunning) {
            thread.requestStop();
        }
        // Cleared so that onFinish from these threads finds nothing to remove; onError meets the
        // PAUSED status and returns.
        mRunning.clear();
    }

    private void runDownload() {
        // Reported on this download's own thread; the helper posts it to the main thread.
        mHelper.onDownloaderStart(this);
        boolean ranges = probe();
        // stop may have run during the probe. Its PAUSED status ends this run without touching the
        // records.
        if (mStatus != STATUS_RUNNING) {
            return;
        }
        mHelper.onDownloaderBaseInfo(this);

        File file = getFile();
        // Creates the target directory when it is missing. The result is ignored; a thread that
        // cannot open the file reports through onError.
        file.getParentFile().mkdirs();
        ContentValues row = mDatabase.getDownload(mUid);
        Map<Integer, Integer> blocks = mDatabase.getBlocks(mUid);
        // A resume needs the stored row to match this request: the same url, the same body and the
        // same size. Example: if the server's file grew from 1000 to 1200 bytes, the sizes differ,
        // so blocks and file are dropped and everything is fetched again.
        boolean resume = ranges && row != null && !blocks.isEmpty() && file.exists()
                && Objects.equals(mUrl, row.getAsString(DownloaderDatabase.COL_URL))
                && Objects.equals(mPostData, row.getAsString(DownloaderDatabase.COL_POST_DATA))
                && Integer.valueOf(mFileSize).equals(row.getAsInteger(DownloaderDatabase.COL_FILE_SIZE));
        if (!resume) {
            mDatabase.deleteBlocks(mUid);
            blocks.clear();
            file.delete();
        }
        // Written before any thread runs, so a later run compares against this request's url, body
        // and size.
        mDatabase.saveDownload(this);

        // the threads are made outside the lock: one that cannot open the file calls onError at once
        List<DownloadThread> threads = new ArrayList<>();
        int downloaded = 0;
        if (!ranges) {
            // Without ranges, a single thread with id 1 fetches the whole file from position 0.
            // mFileSize may be 0 here when the server gave no size.
            threads.add(new DownloadThread(this, mUrl, mPostData, file, -1, 0, 1, mFileSize, this));
        } else {
            int block = DownloadService.MAX_BLOCK_SIZE;
            // Rounds up so a short last block is kept. If the block were 100 and the size 250,
            // count would be 3, with blocks 0-100, 100-200 and 200-250.
            int count = (mFileSize + block - 1) / block;
            for (int threadId = 1; threadId <= count; threadId++) {
                int blockStart = (threadId - 1) * block;
                int blockEnd = Math.min(threadId * block, mFileSize);
                Integer logged = blocks.get(threadId);
                // Example: if block 2 of that file were logged at 150, it would start there and
                // add 50 to downloaded.
                int startPos = logged == null ? blockStart : logged;
                downloaded += startPos - blockStart;
                // a block already complete needs no thread: its DownloadThread would report nothing
                if (startPos < blockEnd) {
                    threads.add(new DownloadThread(this, mUrl, mPostData, file, block, startPos, threadId, mFileSize, this));
                }
            }
        }
        synchronized (this) {
            // Checked again under the lock, because stop may have run while the threads were
            // built; they are then dropped without starting.
            if (mStatus != STATUS_RUNNING) {
                return;
            }
            mDownloadedSize = downloaded;
            mPending.addAll(threads);
        }
        // When every block was already complete, threads is empty and startThreads finishes the
        // download at once.
        startThreads();
    }

    /**
     * Asks for the first byte: a 206 answer gives the size in Content-Range and shows that ranges
     * are served; any other answer gives the size, if any, in Content-Length.
     */
    private boolean probe() {
        boolean ranges = false;
        int size = 0;
        // Asks only for bytes 0-0, with the same method and body as the download, so the probe
        // matches what the threads will request.
        HttpConn conn = new HttpConn();
        try {
            HttpConn.Header[] headers = new HttpConn.Header[]{
                    new HttpConn.Header(HttpConn.Header.RANGE, "bytes=0-0"),
                    new HttpConn.Header("User-Agent", DownloadService.USER_AGENT)
            };
            InputStream inputStream = conn.doRequest(mUrl, mPostData == null ? "GET" : "POST", headers, null,
                    mPostData == null ? null : mPostData.getBytes("UTF-8"), null, null);
            if (inputStream != null) {
                String contentRange = conn.getHeader(HttpConn.Header.CONTENT_RANGE);
                String contentLength = conn.getHeader(HttpConn.Header.CONTENT_LENGTH);
                if (conn.getStatusCode() == 206 && contentRange != null && contentRange.indexOf('/') != -1) {
                    // Example: "bytes 0-0/5000" gives 5000.
                    size = Integer.parseInt(contentRange.substring(contentRange.indexOf('/') + 1).trim());
                    ranges = true;
                } else if (contentLength != null) {
                    size = Integer.parseInt(contentLength.trim());
                }
                inputStream.close();
            }
        } catch (Exception e) {
            // an unknown size (e.g. "bytes 0-0/*") means one full download
            DownloadService.log("size check failed for " + mUid + ": " + e.getMessage());
            ranges = false;
        } finally {
            conn.releaseRes();
        }
        // Set even when the probe fails, to 0, so the size is then unknown.
        mFileSize = size;
        // A 206 answer that reports size 0 counts as no ranges, so one thread fetches the whole
        // file.
        return ranges && size > 0;
    }

    private void startThreads() {
        List<DownloadThread> started = new ArrayList<>();
        boolean done = false;
        synchronized (this) {
            // Fills free slots from mPending. Threads are only recorded here and are started after
            // the lock is released.
            while (mStatus == STATUS_RUNNING && !mPending.isEmpty() && mRunning.size() < DownloadService.MAX_THREAD_CNT) {
                DownloadThread thread = mPending.poll();
                mRunning.add(thread);
                started.add(thread);
            }
            // With nothing running and nothing left, the download is complete. Only the first
            // caller to see this changes the status, so the finish is reported once.
            if (mStatus == STATUS_RUNNING && mRunning.isEmpty() && mPending.isEmpty()) {
                mStatus = STATUS_DONE;
                done = true;
            }
        }
        if (done) {
            // Block positions are no longer needed once the whole file is written. The row is
            // saved with DONE so getDownloaded can find it.
            mDatabase.deleteBlocks(mUid);
            mDatabase.saveDownload(this);
            mHelper.onDownloaderFinish(this);
            return;
        }
        for (DownloadThread thread : started) {
            // Started outside the lock, so a thread that calls straight back through onFinish or
            // onError can take it.
            thread.start();
        }
    }

    @Override
    public void onFinish(DownloadThread thread) {
        synchronized (this) {
            // A thread not in mRunning was stopped or already counted, so its finish starts
            // nothing.
            if (!mRunning.remove(thread)) {
                return;
            }
        }
        // Frees a slot: this starts the next pending block, or completes the download when none
        // are left.
        startThreads();
    }

    @Override
    public void onError(DownloadThread thread, int errorCode) {
        synchronized (this) {
            // errors of threads that were stopped change nothing; a thread that is not alive yet
            // reports from its constructor (the file could not be opened)
            if (mStatus != STATUS_RUNNING || (thread.isAlive() && !mRunning.contains(thread))) {
                return;
            }
            // The first error fails the whole download. Pending blocks are dropped, the rest are
            // asked to stop, and later errors meet the status check above and are ignored.
            mStatus = STATUS_FAILED;
            mPending.clear();
            for (DownloadThread running : mRunning) {
                running.requestStop();
            }
            mRunning.clear();
        }
        // a failed download leaves no file: an existing one counts as downloaded (a guide's audio)
        getFile().delete();
        // Block rows stay in the records, but with the file gone the next run's resume check fails
        // and the download starts over.
        mDatabase.saveDownload(this);
        // The helper then starts the next queued download. This one stays known, so it can be
        // continued.
        mHelper.onDownloaderError(this, errorCode);
    }
}
