/*
 * Queues download requests and passes them to a bound download service over AIDL, then forwards
 * the service's callbacks to one RxJava relay per task. sendRequestWithURL and postRequestWithURL
 * build an entity and post it to a main-looper handler. If the service is unbound, the handler
 * queues the entity and binds the service. Otherwise it starts the head of the queue. Once
 * connected, the listener is registered and the queue is drained. Finish, error and remove
 * callbacks drop the task's relay and post an unbind check, which unbinds when no relays remain.
 * Zip results are extracted on an IO thread before the finish event is sent.
 */
package com.cynovik.sdk.core;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.jakewharton.rxrelay2.BehaviorRelay;
import com.jakewharton.rxrelay2.Relay;
import com.cynovik.downloader.aidl.IDownloadListener;
import com.cynovik.downloader.aidl.IDownloader;
import com.cynovik.downloader.service.DownloadService;
import com.cynovik.sdk.core.LfyMaster.DownloadEvent;
import com.cynovik.sdk.core.LfyMaster.DownloadEventBaseInfo;
import com.cynovik.sdk.core.LfyMaster.DownloadEventError;
import com.cynovik.sdk.core.LfyMaster.DownloadEventFinish;
import com.cynovik.sdk.core.LfyMaster.DownloadEventPause;
import com.cynovik.sdk.core.LfyMaster.DownloadEventProgress;
import com.cynovik.sdk.core.LfyMaster.DownloadEventRemoved;
import com.cynovik.sdk.core.LfyMaster.DownloadEventStart;
import com.cynovik.sdk.core.LfyMaster.DownloadEventUnzipping;
import com.cynovik.sdk.core.util.FileUtils;
import com.cynovik.sdk.core.util.LfyResource;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

class DownloadTaskManager {
    private static final String TAG = "DownloadTaskManager";
    /**
     * What values for mHandler; start requests carry a DownloadEntity in msg.obj, the other two
     * carry nothing.
     */
    private static final int MESSAGE_START_DOWNLOAD = 1001;
    private static final int MESSAGE_SERVICE_CONNECTED = 1002;
    private static final int MESSAGE_UNBIND_SERVICE = 1004;

    /**
     * One queued request; relay is the stream handed back to the caller, and it is registered in
     * mDownloadRelays under uid when the task is given to the service.
     */
    static class DownloadEntity {
        String uid;
        String url;
        String postData;
        String fileDir;
        Relay<DownloadEvent> relay;
    }

    /**
     * Application context taken in the constructor; it is used for both bindService and
     * unbindService.
     */
    private Context mContext;
    /**
     * Requests not yet accepted by the service; read and changed only inside mHandler on the main
     * looper, so it takes no lock.
     */
    private final LinkedList<DownloadEntity> mDownloadTasks = new LinkedList<>();
    /**
     * Relays of tasks handed to the service, keyed by uid; synchronized because listener callbacks
     * can read and remove entries off the main thread while the handler writes them.
     */
    private final Map<String, Relay<DownloadEvent>> mDownloadRelays = Collections.synchronizedMap(new HashMap<String, Relay<DownloadEvent>>());

    /**
     * Each callback forwards to the relay registered for its id and drops the event when none is
     * registered; add and readd only log.
     */
    private IDownloadListener mServiceListener = new IDownloadListener.Stub(){
        @Override
        public void onDownloadTaskAdd(String downloadID) throws RemoteException {
            Log.d(TAG, "onDownloadTaskAdd");
        }

        @Override
        public void onDownloadTaskReadd(String downloadID, float progress) throws RemoteException {
            Log.d(TAG, "onDownloadTaskReadd");
        }

        @Override
        public void onDownloadTaskStart(String downloadID, String filepath, int filesize) throws RemoteException {
            Log.d(TAG, "onDownloadTaskStart callback: filepath: " + filepath + " filesize: " + filesize);
            // Null here means the task was never started by this manager or has already ended.
            Relay<DownloadEvent> relay = mDownloadRelays.get(downloadID);
            if (relay != null) {
                relay.accept(new DownloadEventStart(downloadID, filesize));
            }
        }

        @Override
        public void onDownloadTaskBaseInfo(String downloadID, String filepath, int filesize) throws RemoteException {
            Log.d(TAG, "onDownloadTaskBaseInfo callback: filepath: " + filepath + " filesize: " +filesize);
            Relay<DownloadEvent> relay = mDownloadRelays.get(downloadID);
            if (relay != null) {
                relay.accept(new DownloadEventBaseInfo(downloadID, filesize, filepath));
            }
        }

        @Override
        public void onDownloadTaskPause(String downloadID, float progress) throws RemoteException {
            Log.d(TAG, "onDownloadTaskPause");
            Relay<DownloadEvent> relay = mDownloadRelays.get(downloadID);
            if (relay != null) {
                relay.accept(new DownloadEventPause(downloadID));
            }
        }

        @Override
        public void onDownloadTaskProgress(String downloadID, float progress) throws RemoteException {
            Relay<DownloadEvent> relay = mDownloadRelays.get(downloadID);
            if (relay != null) {
                relay.accept(new DownloadEventProgress(downloadID, progress));
            }
        }

        @SuppressLint("CheckResult")
        @Override
        public void onDownloadTaskFinish(final String downloadID, String filePath) throws RemoteException {
            Log.d(TAG, "onDownloadTaskFinish filePath: " + filePath);
            final Relay<DownloadEvent> relay = mDownloadRelays.get(downloadID);
            if (relay != null) {
                if (filePath.endsWith(".zip")) {
                    relay.accept(new DownloadEventUnzipping(downloadID));
                } else {
                    relay.accept(new DownloadEventFinish(downloadID, filePath));
                }
            }

            // Extraction runs on the io scheduler with results delivered on the main thread; the
            // relay was captured in a final local before taskFinished removes it from the map, so
            // the late events still reach subscribers.
            if (filePath.endsWith(".zip")) {
               FileUtils.unzipArchiveObservable(new File(filePath), LfyResource.getFilesRootPath(), true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                       .subscribe(new Consumer<File>() {
                           @Override
                           public void accept(File file) throws Exception {
                               if (relay != null) {
                                   relay.accept(new DownloadEventFinish(downloadID, file.getAbsolutePath()));
                               }
                           }
                       }, new Consumer<Throwable>() {
                                   @Override
                                   public void accept(Throwable throwable) throws Exception {
                                       if (relay != null) {
                                           relay.accept(new DownloadEventError(downloadID, -2, throwable));
                                       }
                                   }
                               });
            }
            // Runs right away, before extraction ends, so the service may be unbound while files
            // are still being unpacked; the unbind check counts only relays.
            taskFinished(downloadID);
        }

        @Override
        public void onDownloadTaskError(String downloadID, int errorCode) throws RemoteException {
            Log.d(TAG, "onDownloadTaskError");
            Relay<DownloadEvent> relay = mDownloadRelays.get(downloadID);
            if (relay != null) {
                // The service's error code is passed through unchanged; this class itself uses -1
                // for a rejected start and -2 for a failed extraction.
                relay.accept(new DownloadEventError(downloadID, errorCode));
            }
            taskFinished(downloadID);
        }

        @Override
        public void onDownloadTaskRemove(String downloadId) throws RemoteException {
            Log.d(TAG, "onDownloadTaskRemove");
            Relay<DownloadEvent> relay = mDownloadRelays.get(downloadId);
            if (relay != null) {
                relay.accept(new DownloadEventRemoved(downloadId));
            }
            taskFinished(downloadId);
        }

        // removeMessages before sending collapses several pending unbind checks into one; posting
        // instead of unbinding here lets start messages already queued run first, so a task
        // started in between keeps the service bound.
        private void taskFinished(String downloadID) {
            mDownloadRelays.remove(downloadID);
            mHandler.removeMessages(MESSAGE_UNBIND_SERVICE);
            mHandler.sendEmptyMessage(MESSAGE_UNBIND_SERVICE);
        }
    };

    private ServiceConnection onServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The listener is registered before the drain message is posted, so callbacks for
            // tasks started in the drain have a listener to reach.
            mAppService = IDownloader.Stub.asInterface(service);
            bindServiceListener();

            Message msg = mHandler.obtainMessage(MESSAGE_SERVICE_CONNECTED);
            mHandler.sendMessage(msg);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Relays stay in the map; the next start request sees a null service and binds again.
            mAppService = null;
        }
    };

    private Handler mHandler = new Handler(Looper.getMainLooper()){
        // Looks only at the head of the queue. It returns true when the service accepted that
        // entry, or when it rejected it and the entry was dropped, so that the remaining entries
        // are still tried.
        private boolean startNextDownload() {
            if(!mDownloadTasks.isEmpty()) {
                DownloadEntity nextDownload = mDownloadTasks.peek();
                try {
                    // For status 0, 3 or 4 the old entry and its file are removed first; any other
                    // status goes straight to startDownload.
                    int status = mAppService.getDownloadItemStatus(nextDownload.uid);
                    // clear a previous entry with the same id before starting again
                    if(status == 0
                            || status == 3
                            || status == 4) {
                        mAppService.removeDownload(nextDownload.uid, true);
                    }
                    // Registered before startDownload so callbacks fired during that call already
                    // find the relay.
                    mDownloadRelays.put(nextDownload.uid, nextDownload.relay);
                    if(mAppService.startDownload(nextDownload.uid, nextDownload.url, nextDownload.postData, nextDownload.fileDir, null)) {
                        mDownloadTasks.poll();
                        return true;
                    } else {
                        mDownloadRelays.remove(nextDownload.uid);
                        mDownloadTasks.poll();
                        // A rejected start is reported to the caller as error -1 and dropped, so
                        // returning true lets the drain loop move on to the next entry.
                        nextDownload.relay.accept(new DownloadEventError(nextDownload.uid, -1));
                        return true;
                    }
                } catch (RemoteException e) {
                }
            }
            return false;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_START_DOWNLOAD: {
                    DownloadEntity dEntity = (DownloadEntity)msg.obj;
                    // Queued before any service check so the drain after connecting picks it up.
                    mDownloadTasks.offer(dEntity);
                    if(mAppService == null) {
                        //start and bind service
                        Intent intent = new Intent(mContext, DownloadService.class);
                        // mAppService stays null until onServiceConnected, so every start request
                        // posted before then calls bindService again.
                        mContext.bindService(intent, onServiceConn, Context.BIND_AUTO_CREATE);
                    } else {
                        //start next dowload
                        bindServiceListener();
                        // Starts only the head entry, one per message, which is normally the
                        // entity just queued unless an earlier entry is stuck after a remote
                        // failure.
                        startNextDownload();
                    }
                    break;
                }
                case MESSAGE_SERVICE_CONNECTED: {
                    while(startNextDownload());
                    break;
                }
                case MESSAGE_UNBIND_SERVICE: {
                    // Unbinds only once every task handed to the service has finished, failed or
                    // been removed.
                    if (mAppService != null && mDownloadRelays.size() == 0) {
                        destroyInternal();
                    }
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private IDownloader mAppService;

    DownloadTaskManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public void startDownload(DownloadEntity task) {
        // Posting makes all queue work happen on the main looper, so this can be called from any
        // thread.
        Message msg = mHandler.obtainMessage(MESSAGE_START_DOWNLOAD, task);
        msg.sendToTarget();
    }

    /**
     * Returns null when the URL is rejected. fileName is appended only when filePath lacks a
     * trailing separator: "dl" with "a.apk" gives "dl/a.apk", but "dl/" stays "dl/" and fileName
     * is ignored. A BehaviorRelay replays its latest event to late subscribers.
     */
    public Observable<DownloadEvent> sendRequestWithURL(String uId, String urlStr, String filePath, String fileName) {
        String url = smartURLForString(urlStr);
        if(url == null) {
            return null;
        }
        DownloadEntity dEntity = new DownloadEntity();
        dEntity.uid = uId;
        dEntity.url = url;
        dEntity.postData = null;
        if(fileName != null && fileName.length() != 0) {
            dEntity.fileDir = filePath.endsWith(String.valueOf(File.separator))? filePath : (filePath + File.separator + fileName);
        } else {
            dEntity.fileDir = filePath.endsWith(String.valueOf(File.separator))? filePath : (filePath + File.separator);
        }
        dEntity.relay = BehaviorRelay.create();
        startDownload(dEntity);
        return dEntity.relay;
    }

    /**
     * Same as sendRequestWithURL except that postData is passed to the service instead of null.
     */
    public Observable<DownloadEvent> postRequestWithURL(String uId, String urlStr, String postData, String filePath, String fileName) {
        String url = smartURLForString(urlStr);
        if(url == null) {
            return null;
        }
        DownloadEntity dEntity = new DownloadEntity();
        dEntity.uid = uId;
        dEntity.url = url;
        dEntity.postData = postData;
        if(fileName != null && fileName.length() != 0) {
            dEntity.fileDir = filePath.endsWith(String.valueOf(File.separator))? filePath : (filePath + File.separator + fileName);
        } else {
            dEntity.fileDir = filePath.endsWith(String.valueOf(File.separator))? filePath : (filePath + File.separator);
        }
        dEntity.relay = BehaviorRelay.create();
        startDownload(dEntity);
        return dEntity.relay;
    }

    /**
     * Returns null while the request is still queued and after the task has ended, because only
     * tasks handed to the service have a relay here.
     */
    public Observable<DownloadEvent> observeTask(String uId) {
        return mDownloadRelays.get(uId);
    }

    /**
     * status starts at 0, so an unbound service or a failed remote call both yield false; only 1,
     * 2 and 3 count as receiving.
     */
    public boolean isReceiving(String uid) {
        int status = 0;
        if (mAppService == null) {
            return false;
        }

        try {
            status = mAppService.getDownloadItemStatus(uid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // statuses reported by the download service while a task is still active
        switch(status) {
            case 1:
            case 2:
            case 3:
                return true;
            default:
                return false;
        }
    }

    /**
     * Percent from the service's byte counts: filesize 2000 and downloadedsize 500 give
     * 500*100f/2000 = 25. The float multiply keeps downloadedSize*100 from overflowing int, and a
     * zero filesize returns 0 instead of dividing.
     */
    protected int getDownloadProgress(String uid){
        BaseBundle data = null;

        if (!isReceiving(uid)) {
            return 0;
        }

        try {
            data = mAppService.getDownloadItemInfo(uid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (data == null) {
            return 0;
        }

        int fileSize = data.getInt("filesize");
        int downloadedSize = data.getInt("downloadedsize");
        return fileSize!=0 ? (int)(downloadedSize*100f/fileSize): 0;
    }

    /**
     * Returns true only when the service is bound and reports the removal; the resulting remove
     * callback then ends the task's relay.
     */
    public boolean stopDownload(String downLoadID, boolean removefilepath){
        if (mAppService != null) {
            boolean ret = false;
            try {
                ret = mAppService.removeDownload(downLoadID, removefilepath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return ret;
        }
        return false;
    }

    public void destroy() {
        destroyInternal();
    }

    /**
     * Clears the listener before unbinding so the service stops calling back; a second call does
     * nothing because mAppService is null. The queue and relays are left as they are.
     */
    private  void destroyInternal() {
        if (mAppService != null) {
            try {
                mAppService.setDownloadListener(null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mContext.unbindService(onServiceConn);
            mAppService = null;
        }
    }

    private static String smartURLForString(String urlStr) {
        if(urlStr == null) return null;
        if(urlStr.length() == 0) return null;

        String url = urlStr.replace(' ', '+');
        int sep = url.indexOf("://");
        if (sep == -1)
            url = "http://" + url;
        else {
            String scheme = url.substring(0, sep);
            if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))
                return null;
        }
        return url;
    }

    /**
     * A failure is only logged; callers go on to start downloads even if no listener is set.
     */
    private void bindServiceListener() {
        try {
            mAppService.setDownloadListener(mServiceListener);
        } catch (RemoteException e) {
            Log.e(TAG, "set downlaod listener error", e);
        }
    }
}
