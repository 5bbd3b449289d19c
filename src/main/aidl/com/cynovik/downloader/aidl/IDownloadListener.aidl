package com.cynovik.downloader.aidl;

/**
 * Events of the download service's items. progress is a percentage (0 to 100).
 */
interface IDownloadListener {
    void onDownloadTaskAdd(String id);
    void onDownloadTaskReadd(String id, float progress);
    void onDownloadTaskStart(String id, String filePath, int fileSize);
    void onDownloadTaskBaseInfo(String id, String filePath, int fileSize);
    void onDownloadTaskPause(String id, float progress);
    void onDownloadTaskProgress(String id, float progress);
    void onDownloadTaskFinish(String id, String filePath);
    void onDownloadTaskError(String id, int errorCode);
    void onDownloadTaskRemove(String id);
}
