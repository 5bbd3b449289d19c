// Stand-in for WsManager (com.rabtman.wsmanager, not served here): a WebSocket over OkHttp that
// hands text messages to its status listener and, if asked, reconnects after a failure or a close
// by the server, waiting 1 s, 2 s, 4 s ... (at most 60 s) between tries.
package com.rabtman.wsmanager;

import android.content.Context;
import android.os.Handler;

import com.rabtman.wsmanager.listener.WsStatusListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class WsManager {

    private static final long MAX_RECONNECT_DELAY_MS = 60000;

    private final Handler mHandler;
    private final String mWsUrl;
    private final boolean mNeedReconnect;
    private final OkHttpClient mClient;
    private WsStatusListener mListener;
    private WebSocket mWebSocket;
    private boolean mStopped = true;
    private long mReconnectDelayMs = 1000;

    private WsManager(Builder builder) {
        mHandler = new Handler(builder.mContext.getMainLooper());
        mWsUrl = builder.mWsUrl;
        mNeedReconnect = builder.mNeedReconnect;
        mClient = builder.mClient != null ? builder.mClient : new OkHttpClient();
    }

    public void setWsStatusListener(WsStatusListener listener) {
        mListener = listener;
    }

    public synchronized void startConnect() {
        mStopped = false;
        connect();
    }

    public synchronized void stopConnect() {
        mStopped = true;
        mHandler.removeCallbacksAndMessages(null);
        if (mWebSocket != null) {
            mWebSocket.close(1000, null);
            mWebSocket = null;
        }
    }

    private synchronized void connect() {
        if (mStopped) {
            return;
        }
        // None of this listener's open, closing or failure events reach mListener, and binary
        // frames are not handled at all; in the public WsManager the status listener also gets
        // onOpen, onClosing, onFailure and onMessage(ByteString).
        mWebSocket = mClient.newWebSocket(new Request.Builder().url(mWsUrl).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                synchronized (WsManager.this) {
                    mReconnectDelayMs = 1000;
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                WsStatusListener listener = mListener;
                if (listener != null) {
                    listener.onMessage(text);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, null);
                reconnect(webSocket);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                reconnect(webSocket);
            }
        });
    }

    private synchronized void reconnect(WebSocket closed) {
        if (mStopped || !mNeedReconnect || closed != mWebSocket) {
            return;
        }
        mWebSocket = null;
        mHandler.postDelayed(this::connect, mReconnectDelayMs);
        mReconnectDelayMs = Math.min(mReconnectDelayMs * 2, MAX_RECONNECT_DELAY_MS);
    }

    public static class Builder {
        private final Context mContext;
        private String mWsUrl;
        private boolean mNeedReconnect;
        private OkHttpClient mClient;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder wsUrl(String wsUrl) {
            mWsUrl = wsUrl;
            return this;
        }

        public Builder needReconnect(boolean needReconnect) {
            mNeedReconnect = needReconnect;
            return this;
        }

        public Builder client(OkHttpClient client) {
            mClient = client;
            return this;
        }

        public WsManager build() {
            return new WsManager(this);
        }
    }
}
