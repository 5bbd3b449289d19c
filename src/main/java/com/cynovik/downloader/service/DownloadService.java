/*
 * Bound Android service that offers a download manager through the IDownloader AIDL interface. The
 * first bind creates one DownloadBinder. That binder builds a DownloadHelper, attaches
 * mHelperListener to it and initializes DownloaderDatabase. Every bind registers the HttpConn
 * network check and every unbind removes it. Binder calls are handed to the helper, and helper
 * events come back through mHelperListener to the client's single IDownloadListener, with byte
 * counts turned into percentages and directory plus file name joined into one path. A
 * RemoteException from the client is ignored in every callback.
 */
package com.cynovik.downloader.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.cynovik.downloader.aidl.IDownloadListener;
import com.cynovik.downloader.aidl.IDownloader;
import com.cynovik.downloader.download.DownloadHelper;
import com.cynovik.downloader.download.DownloaderDatabase;
import com.cynovik.downloader.download.FileDownloader;
import com.cynovik.downloader.network.HttpConn;
import com.cynovik.downloader.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadService extends Service {
    public static final boolean DEBUG = true;
    public static final boolean BROADCAST = false;

    /**
     * Writes at info level under TAG. DEBUG is a compile-time true, so every call reaches logcat.
     */
    public static void log(String info) {
        if (DEBUG) {
            Log.i(TAG, info);
        }
    }
    public static void logi(String info) {
    }

    public static final String USER_AGENT = "ExampleStore/Android-Downloader";
    public static final int MAX_DOWNLOADS = 1;
    public static final int MAX_THREAD_CNT = 3;
    public static final int MAX_THREAD_RETRY = 5;
    public static final int MAX_BLOCK_SIZE = 1024 * 1024;

    private static final String TAG = "DownloadService";
    private static final float MIN_SEND_PERCENTAGE = 10.0f;
    /**
     * Computed once when the class loads. startDownload uses it only when it receives a null path.
     */
    private static final String DEFAULT_DOWNLOAD_DIR = Util.getSdcardPath() + "/Android/data/.downloader";
    private static final String EXTRA_ICON_URL = "icon";
    /**
     * Key under which item Bundles carry the download's uid.
     */
    private static final String EXTRA_PACKAGE_NAME = "uid";
    private static final String EXTRA_PROGRESS = "progress";
    private static final String EXTRA_STATUS = "status";
    private static final String EXTRA_ERROR_CODE = "errorCode";
    private static final String EXTRA_FILE_PATH = "path";
    private static final String EXTRA_TIMESTAMP = "timestamp";
    
    /**
     * Only one client receives events. A later setDownloadListener replaces the earlier one, and
     * while it is null every helper event is dropped.
     */
    private IDownloadListener mDownloadListener = null;
    
    /**
     * Adapter from DownloadHelper events to the AIDL listener. Each handler checks
     * mDownloadListener first, so events that arrive before a client registers are simply not
     * delivered.
     */
    private DownloadHelper.IDownloadHelperListener mHelperListener = new DownloadHelper.IDownloadHelperListener() {
        private ConcurrentHashMap<String, Float> mLastProgress = new ConcurrentHashMap<String, Float>();
        
        // Returns 0 to 100 from downloaded over total bytes. For example, 2500000 of 10000000
        // gives 25.0. A size of zero or less, meaning not yet known, yields 0 instead of the
        // Infinity or NaN a float division would produce.
        private float getDownloadProgress(FileDownloader fileDownloader)
        {
            float progress = 0.0f;
            
            float maxSize = fileDownloader.getFileSize();
            if (maxSize > 0)
            {
                // Multiplying by 100.0f makes the expression float before the division, so small
                // fractions are not truncated to 0 as integer division would do.
                progress = fileDownloader.getDownloadedSize() * 100.0f / maxSize;
            }
            
            return progress;
        }
        
        @Override
        public void onDownloadTaskAdd(DownloadHelper downloadHelper, FileDownloader fileDownloader) { 
            if (mDownloadListener != null) {
                try {
                    mDownloadListener.onDownloadTaskAdd(fileDownloader.getDownloadUid());
                } catch (RemoteException e) {
                }
            }
        }
        
        @Override
        public void onDownloadTaskReadd(DownloadHelper downloadHelper, FileDownloader fileDownloader) {
            if (mDownloadListener != null) {
                try {
                    mDownloadListener.onDownloadTaskReadd(fileDownloader.getDownloadUid(), getDownloadProgress(fileDownloader));
                } catch (RemoteException e) {
                }
            }
        }
        
        @Override
        public void onDownloadTaskStart(DownloadHelper downloadHelper, FileDownloader fileDownloader) {
            if (mDownloadListener != null) {
                try {
                    // The path is built as directory, separator, name. A directory "/sdcard/dl"
                    // and a name "a.apk" give "/sdcard/dl/a.apk". If the name is still empty here,
                    // the path ends in a separator.
                    mDownloadListener.onDownloadTaskStart(fileDownloader.getDownloadUid(), fileDownloader.getFileDir() + File.separator + fileDownloader.getFileName(), fileDownloader.getFileSize());
                } catch (RemoteException e) {
                }
            }
        }

        @Override
        public void onDownloadGetBaseInfo(DownloadHelper downloadHelper, FileDownloader fileDownloader) {
            if (mDownloadListener != null) {
                try {
                    mDownloadListener.onDownloadTaskBaseInfo(fileDownloader.getDownloadUid(), fileDownloader.getFileDir() + File.separator + fileDownloader.getFileName(), fileDownloader.getFileSize());
                } catch (RemoteException e) {
                }
            }
        }
        
        @Override
        public void onDownloadTaskPause(DownloadHelper downloadHelper, FileDownloader fileDownloader) {
            if (mDownloadListener != null) {
                try {
                    mDownloadListener.onDownloadTaskPause(fileDownloader.getDownloadUid(), getDownloadProgress(fileDownloader));
                } catch (RemoteException e) {
                }
            }
        }

        @Override
        public void onDownloadTaskProgress(DownloadHelper downloadHelper, FileDownloader fileDownloader) {
            if (mDownloadListener != null) {
                try {
                    mDownloadListener.onDownloadTaskProgress(fileDownloader.getDownloadUid(), getDownloadProgress(fileDownloader));
                } catch (RemoteException e) {
                }
            }
        }

        @Override
        public void onDownloadTaskFinish(DownloadHelper downloadHelper, FileDownloader fileDownloader) {
            if (mDownloadListener != null) {
                try {
                    // Finish sends the full path but no size or progress.
                    mDownloadListener.onDownloadTaskFinish(fileDownloader.getDownloadUid(), fileDownloader.getFileDir() + File.separator + fileDownloader.getFileName());
                } catch (RemoteException e) {
                }
            }
        }

        @Override
        public void onDownloadTaskError(DownloadHelper downloadHelper, FileDownloader fileDownloader, int error) {
            if (mDownloadListener != null) {
                try {
                    mDownloadListener.onDownloadTaskError(fileDownloader.getDownloadUid(), error);
                } catch (RemoteException e) {
                }
            }
        }

        @Override
        public void onDownloadTaskRemove(DownloadHelper downloadHelper, FileDownloader fileDownloader, int reason) {
            if (mDownloadListener != null) {
                try {
                    mDownloadListener.onDownloadTaskRemove(fileDownloader.getDownloadUid());
                } catch (RemoteException e) {
                }
            }
        }
    };

    private DownloadBinder mBinder = null;

    /**
     * The binder is created once and reused by later binds, so helper state outlives a single
     * client connection. The network check is registered on every bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (mBinder == null) {
            mBinder = new DownloadBinder(this);
        }
        HttpConn.registerNetworkCheck(this);
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Paired with the registration in onBind, one removal per unbind.
        HttpConn.unRegisterNetworkCheck(this);
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Runs the AIDL calls on binder threads, so the helper may be entered from several threads at
     * once. As an inner class it sets the service's mDownloadListener directly.
     */
    private class DownloadBinder extends IDownloader.Stub {
        private DownloadHelper mHelper = null;

        public DownloadBinder(DownloadService downloadService) {
            mHelper = new DownloadHelper(downloadService); 
            mHelper.setDownloadHelperListener(downloadService.mHelperListener);
            
            // Initializes the database in DownloaderDatabase.
            DownloaderDatabase.getInstance(downloadService);
        }

        /**
         * Returns true once the helper produces a FileDownloader. Otherwise it returns false
         * without throwing, for a bad path, a failed storage check or a helper refusal.
         */
        @Override
        public boolean startDownload(String uid, String url, String icon, String path, String timestamp) throws RemoteException {
            boolean result = false;

            DownloadService.log("startDownload: uid=" + uid + ", url=" + url);
            DownloadService.log("path=" + path + ", iconUri=" + timestamp);

            String fileDirPath = "";
            String fileName = "";
            
            if (path != null) {
                // The path is split at its last slash. "/sdcard/dl/app.apk" gives directory
                // "/sdcard/dl" and name "app.apk". A bare "app.apk" has no slash and is refused.
                int index = path.lastIndexOf("/");
                if (index == -1) {
                    return false;
                }
                    
                // A trailing slash leaves fileName empty, the same as when no path is given.
                fileName = path.substring(index + 1);
                fileDirPath = path.substring(0, index);
            } else {
            	// With no path, fileName stays empty when it is passed to the helper.
            	fileDirPath = DEFAULT_DOWNLOAD_DIR;
                // Both the availability check and checkSdcard must pass. Only the default
                // directory is checked; a caller-supplied path skips these checks.
                if (Util.isSdcardOK()) {
                    if (!Util.checkSdcard()) {
                        return result;
                    }
                } else {
                    return result;
                }
            }

            // A null result means the helper did not create a task, and the call then reports
            // false.
            FileDownloader fileDownloader = mHelper.startNewDownload(fileDirPath, url, icon, fileName, uid, timestamp);
            if (fileDownloader != null) {
                result = true;
            }

            return result;
        }

        @Override
        public boolean pauseDownload(String pkgName) throws RemoteException {
            return mHelper.stopDownloader(pkgName);
        }

        @Override
        public boolean resumeDownload(String pkgName) throws RemoteException {
            return mHelper.continueDownloader(pkgName);
        }

        /**
         * isRemoveFile goes to the helper unchanged, and the helper decides whether any file is
         * deleted.
         */
        @Override
        public boolean removeDownload(String pkgName, boolean isRemoveFile) throws RemoteException {
            return mHelper.delDownloader(pkgName, isRemoveFile);
        }

        /**
         * The downloading map is checked first and its raw status returned. An entry present in
         * both maps therefore reports its active status, not 0.
         */
        @Override
        public int getDownloadItemStatus(String pkgName) throws RemoteException {
            // -1: unknown item, 0: already downloaded
            int status = -1;
            
            FileDownloader fileDownloader = mHelper.getDownloading(pkgName);
            if (fileDownloader != null) {
                status = fileDownloader.getStatus();
            } else {
                fileDownloader = mHelper.getDownloaded(pkgName);
                if (fileDownloader != null) {
                    status = 0;
                }
            }

            return status;
        }
        
        /**
         * Shared by getDownloadItemInfo and getDownloadList. An entry still in the helper's
         * downloading map but in any other state, such as finished or failed, is hidden from
         * clients.
         */
        private boolean isDownloading(final FileDownloader fileDownloader) {
        	boolean result = false;
            
            // Status is read once, so the log line and the range check see the same value even if
            // another thread changes it.
            int status = fileDownloader.getStatus();
            
            if (DEBUG){
                log("LAUNCHER: isDownloading = " + status);
            }
            
            // statuses 1..3 (queued, running, paused) are the active download states
            if (status == 1
                || status == 2
                || status == 3) 
            {
                result = true;
            }

        	return result;
        }
        
        /**
         * Snapshot of one task. Clients must read the constant keys "uid", "icon" and "status"
         * alongside the literal keys "url", "filesize", "filedir", "filename" and
         * "downloadedsize".
         */
        private Bundle getDownloadItemInfo(final FileDownloader fileDownloader) {
        	Bundle itemInfo = new Bundle();
            
            itemInfo.putString(EXTRA_PACKAGE_NAME, fileDownloader.getDownloadUid());
            itemInfo.putString("url", fileDownloader.getDownloadUrl());
            itemInfo.putString(EXTRA_ICON_URL, fileDownloader.getIcon());
            itemInfo.putInt("filesize", fileDownloader.getFileSize());
            itemInfo.putString("filedir", fileDownloader.getFileDir());
            itemInfo.putString("filename", fileDownloader.getFileName());
            itemInfo.putInt("downloadedsize", fileDownloader.getDownloadedSize());
            itemInfo.putInt(EXTRA_STATUS, fileDownloader.getStatus());
            
            return itemInfo;
        }
        
        @Override
        public Bundle getDownloadItemInfo(String pkgName) throws RemoteException {
            Bundle result = null;
            
            FileDownloader fileDownloader = mHelper.getDownloading(pkgName);
            
            if (fileDownloader != null) {
                if (isDownloading(fileDownloader)) {
                    result = getDownloadItemInfo(fileDownloader);
                }
            }
            
            return result;
        }
        
        @Override
        public Bundle[] getDownloadList() throws RemoteException {
            List<Bundle> downloadingList = new ArrayList<Bundle>();
            
            DownloadService.log("LAUNCHER: getDownloadList");
            
            // Walks the helper map's values as they are at this moment. Tasks that are not active
            // are skipped.
            Collection<FileDownloader> values =mHelper.getDownloadingList().values(); 
            for(FileDownloader fileDownloader : values) {
                if (isDownloading(fileDownloader)) {
                    downloadingList.add(getDownloadItemInfo(fileDownloader));
                }
            }

            // An array is always returned, empty rather than null when nothing is active.
            return downloadingList.toArray(new Bundle[downloadingList.size()]);
        }
        
        @Override
        public void setDownloadListener(IDownloadListener downloadListener) throws RemoteException {
            // Replaces any earlier listener. Across processes the object is the client's AIDL
            // proxy, whose calls can throw RemoteException once that client dies.
            mDownloadListener = downloadListener;
        }
    }
}
