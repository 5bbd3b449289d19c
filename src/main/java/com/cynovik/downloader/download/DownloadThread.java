/*
 * Downloads either a whole remote resource or one byte range of it into a local file, on its own
 * thread. A block of -1 selects a full download; otherwise the thread fetches block number
 * threadId, with ids counted from 1. Each chunk read is written at its file offset, added to
 * downLength and reported to the FileDownloader through append. For ranges, the advanced startPos
 * is also saved through updateLogFile. Failed or short attempts retry recursively after a growing
 * sleep until a limit, then the listener gets an error code; success sets finish and calls
 * onFinish, while requestStop makes the read loops quit between chunks.
 */
package com.cynovik.downloader.download;

import com.cynovik.downloader.network.HttpConn;
import com.cynovik.downloader.service.DownloadService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Block k covers bytes (k-1)*block to k*block-1, so threadId also fixes where in the file this
 * thread writes.
 */
public class DownloadThread extends Thread {
    private static final String TAG = "DownloadThread";
    private String downUrl;
    private String postData;
    private RandomAccessFile saveFile;
    private int block;
    private int startPos;
    private int downLength;
    private boolean finish = false;
    private boolean reqStop = false;
    /**
     * Stays -1 for a full download, where the expected length is not known up front.
     */
    private int threadDownloadSize = -1;
    private FileDownloader downloader;
    private IDownloadThreadListener listener;
    private int threadId;
    private int totalSize;

    public DownloadThread(FileDownloader downloader, String downUrl, String postData, File saveFile, int block,
                          int startPos, int threadId, int totalSize, IDownloadThreadListener listener) {
        super();
        this.downloader = downloader;
        this.downUrl = downUrl;
        this.postData = postData;
        this.block = block;
        this.startPos = startPos;
        this.threadId = threadId;
        // Bytes this block already holds when resuming, for example threadId 3, block 1000 and
        // startPos 2300 give 300.
        this.downLength = startPos - (threadId - 1) * block;
        this.listener = listener;
        this.totalSize = totalSize;
        if (block != -1){
            // The last block can run past the end of the file. It then only expects the bytes from
            // its block start to the end, for example totalSize 2500, block 1000, threadId 3 give 500.
            if (block * threadId > totalSize){
                threadDownloadSize = totalSize - (threadId - 1) * block;
            }else {
                threadDownloadSize = block;
            }
            DownloadService.log("<<<<<<<<block = " + block + ",,,startPos=" + startPos + ",,,threadDownloadSize="
                    + threadDownloadSize + ",,,threadId=" + threadId + ",,,totalSize=" + totalSize);
        }
        // Checked before the file is opened because an open failure is reported through the
        // listener.
        if (listener == null) {
            throw new NullPointerException("listener should never be null in download thread");
        }
        try {
            this.saveFile = new RandomAccessFile(saveFile, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // saveFile is left null here, and code 1000 is delivered on the thread that constructs
            // this object, not on the download thread.
            listener.onError(this, 1000);
        }
        DownloadService.log("new DownloadThread threadId: " + threadId + " thread id: " + this.getId());
    }

    public void requestStop(){
        reqStop = true;
    }

    public void reqContinue(){ reqStop = false; }

    public int getThreadId(){
        return threadId;
    }

    public boolean isRangeDownload(){
        return block != -1;
    }

    @Override
    public void run() {
        // A range thread whose downLength already reaches block starts no request and calls no
        // listener method.
        if (block == -1) {
            fullDownload(0);
        }else if (downLength < block) {// 未下载完成
            rangeDownload(0);
        }
    }

    public boolean isFinish() {
        return finish;
    }

    public long getDownLength() {
        return downLength;
    }

    private void fullDownload(int retryCount) {
        // Attempts run with retryCount 0 through 5, six in all, before code 1003 is sent and
        // downLength is marked -1.
        if (retryCount > 5) {
            downLength = -1;
            listener.onError(this, 1003);
            return;//retry many times, call it fail.
        }
        HttpConn conn = new HttpConn();
        try {
            HttpConn.Header[] headers;
            if (postData == null) {
                headers = new HttpConn.Header[]{
                        new HttpConn.Header("Connection", "Keep-Alive"),
                        new HttpConn.Header("User-Agent", "Cynovik/Android-Downloader")
                };
            } else {
                headers = new HttpConn.Header[]{
                        new HttpConn.Header("Connection", "Keep-Alive"),
                        new HttpConn.Header("User-Agent", "Cynovik/Android-Downloader"),
                        new HttpConn.Header("Transfer-Encoding", "UTF-8")
                };
            }

            // A POST with the body encoded as UTF-8 is sent when postData is present, otherwise a
            // GET with no body.
            InputStream inputStream = conn.doRequest(downUrl, postData == null ? "GET" : "POST",
                    headers, null, postData == null ? null : postData.getBytes("UTF-8"), null, null);
            if (inputStream != null) {
                byte[] buffer = new byte[1024];
                int offset = 0;
                // The whole body is rewritten from the file start on every attempt.
                saveFile.seek(0);
                while ((offset = inputStream.read(buffer, 0, 1024)) != -1) {
                    if (reqStop) {
                        break;
                    }
                    saveFile.write(buffer, 0, offset);
                    downLength += offset;
                    downloader.append(offset);
                }
                saveFile.close();
                inputStream.close();
                // offset is -1 only when the stream ended; after a stop request, the file is
                // closed and the method returns with neither onFinish nor onError.
                if (offset == -1) {
                    DownloadService.log("full download finish threadId: " + threadId + " thread id: " + this.getId());
                    finish = true;
                    listener.onFinish(this);
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            conn.releaseRes();
        }
        // A null stream or an exception lands here; downLength is reset because the next attempt
        // rewrites from offset 0.
        downLength = 0;
        retryCount++;
        waitRetry(retryCount);
        fullDownload(retryCount);
    }

    private void rangeDownload(int retryCount) {
        if (retryCount > 5) {
            downLength = -1;
            listener.onError(this, 1004);
            return;//retry many times, call it fail.
        }
        HttpConn conn = new HttpConn();
        try {
            InputStream inputStream;
            // Last byte of this block, clamped to the file end, for example threadId 3, block 1000
            // and totalSize 2500 give 2999, then 2499.
            int endPos = threadId * block - 1;
            if (endPos > totalSize - 1 ) endPos = totalSize - 1;
            DownloadService.log("startPos=" + startPos + ",,,endPos=" + endPos
                    + ",,,totalSize=" + totalSize);
            // With nothing left in range, no request is made and control goes straight to the
            // completeness check.
            if (startPos <= endPos) {
                HttpConn.Header[] headers = new HttpConn.Header[]{
                        new HttpConn.Header("Range", "bytes=" + startPos + "-" + endPos),
                        new HttpConn.Header("Connection", "Keep-Alive")
                };

                // start getting inputstream
                inputStream = conn.doRequest(downUrl, postData == null ? "GET" : "POST",
                        headers, null, postData == null ? null : postData.getBytes(), null, null);
                if (inputStream != null) {
                    int offset = 0;
                    // Reads never ask for more than 1024 bytes or more than one block.
                    int bufferSize = block > 1024 ? 1024 : block;
                    byte[] buffer = new byte[bufferSize];
                    saveFile.seek(startPos);
                    // The loop stops once block bytes are held; the shrink below keeps the last
                    // read within the remainder, for example block 2500 and downLength 2000 set
                    // bufferSize to 500.
                    while (downLength < block && (offset = inputStream.read(buffer, 0, bufferSize)) != -1) {
                        if (reqStop) break;
                        // data arrived, so the retry counter starts over
                        retryCount = 0;
                        saveFile.write(buffer, 0, offset);
                        downLength += offset;
                        // startPos moves with each write, so a retry's Range header resumes at the
                        // next unwritten byte.
                        startPos += offset;
                        downloader.append(offset);
                        if (block - downLength < bufferSize) {
                            bufferSize = block - downLength;
                        }
                    }
                    inputStream.close();
                } else {
                    // If a stop was requested, the null stream is not retried and control falls
                    // through to the check below.
                    if (!reqStop) {
                        DownloadService.log("download thread inputstream is null, will retry!");
                        retryCount++;
                        conn.releaseRes();
                        waitRetry(retryCount);
                        rangeDownload(retryCount);
                        return;
                    }
                }
            }
            DownloadService.log("downLength=" + downLength + ",,threadDownloadSize=" + threadDownloadSize);
            // The resume position is saved after every attempt, complete or not.
            downloader.updateLogFile(threadId, startPos);
            // Done when the bytes held equal the expected size, for example 500 of 500 for a short
            // last block; an expected size of 0 also counts as done.
            if (downLength != threadDownloadSize && threadDownloadSize != 0){
                if (!reqStop){
                    DownloadService.log("download thread getDate not complete, will retry!");
                    retryCount++;
                    conn.releaseRes();
                    waitRetry(retryCount);
                    rangeDownload(retryCount);
                }
            }else {
                DownloadService.log("range download finish threadId: " + threadId + " thread id: " + this.getId());
                finish = true;
                listener.onFinish(this);
            }
        } catch (Exception e) {
            // Exceptions are retried unless a stop was requested, in which case the thread ends
            // without any callback.
            if (!reqStop) {
                DownloadService.log("download thread has exception, will retry:" + e.getMessage());
                retryCount++;
                waitRetry(retryCount);
                rangeDownload(retryCount);
            }
        } finally {
            conn.releaseRes();
            // Closed only here, after every retry of this call has returned.
            try {
                saveFile.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The wait grows linearly, so retry 1 sleeps 2 seconds and retry 5 sleeps 10; an interrupt
     * only cuts the sleep short and the retry still runs.
     */
    private void waitRetry(int retryCount) {
        try {
            Thread.sleep(retryCount * 2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        DownloadService.log("download thread " + Thread.currentThread().getId() + " retrying: " + retryCount);
    }

    /**
     * Callbacks run on the download thread, except code 1000 from the constructor; codes are 1000
     * for a file that cannot be opened, 1003 for exhausted full-download retries and 1004 for
     * exhausted range retries.
     */
    public interface IDownloadThreadListener {
        void onError(DownloadThread thread, int errorCode);

        void onFinish(DownloadThread thread);
    }
}
