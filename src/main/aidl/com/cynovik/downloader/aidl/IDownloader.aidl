package com.cynovik.downloader.aidl;

import android.os.Bundle;
import com.cynovik.downloader.aidl.IDownloadListener;

/**
 * The download service's binder. Items are keyed by uid; icon carries the POST body of the
 * request (null for a GET) and path the full file path.
 */
interface IDownloader {
    boolean startDownload(String uid, String url, String icon, String path, String timestamp);
    boolean pauseDownload(String uid);
    boolean resumeDownload(String uid);
    boolean removeDownload(String uid, boolean isRemoveFile);
    // -1 unknown, 0 downloaded, else FileDownloader's status
    int getDownloadItemStatus(String uid);
    Bundle getDownloadItemInfo(String uid);
    Bundle[] getDownloadList();
    void setDownloadListener(IDownloadListener listener);
}
