/*
 * Receives live indoor positions for one tag over a WebSocket to the guide's local server. It
 * subscribes to that tag's feed, reads posX and posY from each message, and passes them to the
 * callback. start and stop switch the mStarted flag; the listener checks it to decide whether to
 * deliver messages and whether to reconnect. After a failure or a server close it reconnects
 * through the handler with a delay that doubles each time, and a successful open resets the delay.
 * The floor, beacon and destroy hooks do nothing here.
 */
package com.cynovik.sdk.location.uwb;

import android.os.Handler;
import android.util.Log;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.BeaconCollection;
import com.cynovik.sdk.core.model.indoor.IndoorGuide;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UWBManager implements LfyMaster.LocationManager {
    private final static String TAG = UWBManager.class.getName();

    public interface LocationCallback {
        void setLocation(double x, double y);
    }

    private IndoorGuide mGuide;
    private String mTag;
    private LocationCallback mCallback;
    private boolean mStarted;
    private WebSocket mWebSocket;
    /**
     * Reconnect delay in milliseconds: 1000, then 2000, 4000 and so on after each failure while
     * started, back to 1000 on every successful open.
     */
    private long mBackOff = 1000;
    /**
     * Built with no Looper argument, so it posts the restart runnable to the looper of the thread
     * that constructs this manager.
     */
    private Handler mHandler = new Handler();

    private WebSocketListener mListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            mBackOff = 1000;
            // With no tag yet nothing is sent here; setTag sends the subscription later on the
            // open socket, and every reconnect sends it again.
            if (mTag != null) {
                webSocket.send(getTagRequest());
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Messages that arrive after stop are dropped.
            if (!mStarted) return;
            try {
                JSONObject json = new JSONObject(text);
                JSONObject body = json.optJSONObject("body");
                if (body != null) {
                    JSONArray datastreams = body.optJSONArray("datastreams");
                    if (datastreams != null) {
                        Double posX = null;
                        Double posY = null;
                        // Every entry is scanned; if posX or posY appears twice, the later value
                        // wins.
                        for (int i = 0; i < datastreams.length(); i++) {
                            if ("posX"
                                    .equals(datastreams.getJSONObject(i).optString("id"))) {
                                // current_value is a string; a non-numeric one throws
                                // NumberFormatException, and that drops the whole message.
                                posX = Double.valueOf(
                                        datastreams.getJSONObject(i).optString("current_value"));
                            } else if ("posY"
                                    .equals(datastreams.getJSONObject(i).optString("id"))) {
                                posY = Double.valueOf(
                                        datastreams.getJSONObject(i).optString("current_value"));
                            }
                        }
                        // A position is delivered only when both coordinates are present in the
                        // same message.
                        if (posX != null && posY != null) {
                            mCallback.setLocation(posX, posY);
                        } else {
                            Log.w(TAG, String.format("missing x or y in datastreams: (%s, %s)", posX, posY));
                        }
                    } else {
                        Log.w(TAG, "missing datastreams in body");
                    }
                } else {
                    Log.w(TAG, "missing body in message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if (mStarted) {
                Log.w(TAG, "Websocket onFailure reconnecting");
                // Clearing the socket stops setTag from sending on a dead connection, and removing
                // the pending runnable first keeps only one restart scheduled.
                mWebSocket = null;
                mHandler.removeCallbacks(mRestartRunnable);
                mHandler.postDelayed(mRestartRunnable, mBackOff);
                mBackOff *= 2;
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // The server ended the feed: close this side too and reconnect as after a failure.
            webSocket.close(1000, null);
            onFailure(webSocket, new IOException("closed by the server: " + code + " " + reason), null);
        }
    };

    public UWBManager(IndoorGuide guide, LocationCallback callback) {
        mGuide = guide;
        mCallback = callback;
    }

    @Override
    public void destroy() {
    }

    @Override
    public void setFloor(BeaconCollection collection) {

    }

    @Override
    public void setAllBeacons(List<? extends BeaconCollection.Beacon> allBeacons) {

    }

    /**
     * Builds the subscribe message: the resource is /feeds/ followed by the tag, and the X-ApiKey
     * header comes from the guide.
     */
    private String getTagRequest() {
        return String.format(Locale.US,
                "{\"headers\":{\"X-ApiKey\":\"%s\"},\"method\":\"subscribe\", \"resource\":\"/feeds/%s\"}",
                mGuide.getLocalServerApiKey(), mTag);
    }

    /**
     * May be called before start; the stored tag is sent each time a socket opens.
     */
    public void setTag(String tag) {
        mTag = tag;
        if (mWebSocket != null) {
            mWebSocket.send(getTagRequest());
        }
    }

    @Override
    public void stop() {
        // Calling it twice does nothing more; it drops the socket at once and cancels any
        // reconnect waiting on the handler.
        if (mStarted) {
            mStarted = false;
            if (mWebSocket != null) {
                mWebSocket.cancel();
                mWebSocket = null;
            }
            mHandler.removeCallbacks(mRestartRunnable);
        }
    }

    @Override
    public void start() {
        if (!mStarted) {
            mStarted = true;
            startInternal();
        }
    }

    private void startInternal() {
        // Cancels any earlier socket before replacing it, so only one connection feeds the
        // listener.
        if (mWebSocket != null) {
            mWebSocket.cancel();
        }
        mWebSocket = LfyMaster.getInstance().getOkHttpClient().newWebSocket(
                new Request.Builder()
                        .url(mGuide.getLocalServerAddress())
                        .build(),
                mListener
        );
    }

    /**
     * Posted by onFailure after the current back-off delay to open a new socket.
     */
    private Runnable mRestartRunnable = new Runnable() {
        @Override
        public void run() {
            startInternal();
        }
    };
}
