package com.cynovik.downloader.network;

import java.util.Hashtable;

/**
 * Callback contract for transfers. HttpConn itself calls only onError, with a CONN_* code as the
 * first argument and -1 for the others.
 */
public interface IListener {
    //Called when download is started.
    public void onStart(int transactionID, int aContentSize, long aTotalSize);
    //Response arrives and start receiving data.
    public boolean onResponse(int transactionID, Hashtable aHtHeader, int nCode, int aContentSize, String aMd5);
    /**
     * Delivers received data, passing its length and the overall percentage complete.
     */
    public void onRecvData(byte[] pData, int nLen, int nPercentage, int transactionID);
    //download is finished.
    public void onFinish(int i, int code);
    //Do cancel operation.
    public void onCancel(int transactionID, int aDetailReason);
    //Error occurs.
    public void onError(int changeHost, int byErrorCode, int byDetailErrorCode);
}
