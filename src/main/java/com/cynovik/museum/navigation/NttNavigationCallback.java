/*
 * Turns a route plus live position and heading updates into text commands sent over UDP to the
 * local host, and publishes the route nodes still ahead. startNav loads the nodes and starts the
 * command subscription; each location or heading update trims reached nodes, recomputes the
 * bearing to the next node and queues a bNavi command. Reaching the last node, or calling stopNav,
 * disposes the subscription, which sends the stop commands. Commands queued while no subscription
 * is active are dropped by the publish relay.
 */
package com.cynovik.museum.navigation;

import android.content.Context;

import com.jakewharton.rxrelay2.BehaviorRelay;
import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;
import com.cynovik.sdk.core.model.indoor.WayNode;
import com.sromku.polygon.Point;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class NttNavigationCallback implements NavigationCallback {
    private final static String TAG = NttNavigationCallback.class.getName();
    private static final String STOP_NAV_COMMAND = "bNavi,0,0";
    private static final String STOP_RECORD_COMMAND = "bSave,0";
    /**
     * Read once from NttSettings at construction, so later changes to the setting do not affect
     * this instance.
     */
    private final boolean mAutoDirMode;
    private final DatagramSocket mSocket;
    private final PublishRelay<String> mCommandRelay;
    private final Relay<List<WayNode>> mNavObservable = BehaviorRelay.create();
    private final Context mContext;
    private final LinkedList<WayNode> mRoutes = new LinkedList<>();
    private Float mOrientation;
    private Point mLocation;
    private Disposable mDisposable;

    public NttNavigationCallback(Context context) throws SocketException {
        mSocket = new DatagramSocket();
        mCommandRelay = PublishRelay.create();
        mContext = context;
        mAutoDirMode = NttSettings.isAutoDirMode();
    }

    private void sendCommand(String command) {
        try {
            mSocket.send(new DatagramPacket(command.getBytes(), command.length(), InetAddress.getLocalHost(), NttSettings.getNttPort()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized Observable<List<WayNode>> startNav(WayNode[] routes) {
        mRoutes.clear();
        mRoutes.addAll(Arrays.asList(routes));

        // Commands are sent on an io thread in arrival order; disposing sends the stop commands,
        // so stopNav ends both navigation and recording. A new route keeps the running
        // subscription, so no command goes out twice.
        if (mDisposable == null || mDisposable.isDisposed()) mDisposable = mCommandRelay
                .observeOn(Schedulers.io())
                .doOnDispose(() -> {
                    sendCommand(STOP_NAV_COMMAND);
                    sendCommand(STOP_RECORD_COMMAND);
                })
                .unsubscribeOn(Schedulers.io())
                .subscribe(this::sendCommand);
        // Counterpart of the stop-record command, carrying the binary and sdcard settings, e.g.
        // "bSave,1,1,0" with the defaults.
        mCommandRelay.accept(String.format(Locale.US, "bSave,1,%s,%s", NttSettings.isUseBinary(), NttSettings.isUseSdcard()));
        updateBuruNaviDevice();
        return mNavObservable;
    }

    @Override
    public synchronized void stopNav() {
        mRoutes.clear();
        if (mDisposable != null)
            mDisposable.dispose();
    }

    @Override
    public synchronized void onNewLocation(Point point) {
        if (mLocation == null)
            mLocation = new Point(point.x, point.y);
        else {
            mLocation.x = point.x;
            mLocation.y = point.y;
        }
        mCommandRelay.accept(String.format(Locale.US, "bLoc,%.2f,%.2f,0", point.x, point.y));
        updateBuruNaviDevice();
    }

    @Override
    public synchronized void onNewOrientation(float orientation) {
        mOrientation = orientation;
        updateBuruNaviDevice();
    }

    private void updateBuruNaviDevice() {
        // Nothing is sent until both a location and a route exist; without auto direction mode a
        // heading is also required.
        if (mLocation == null || mRoutes.isEmpty())
            return;
        if (mAutoDirMode || mOrientation != null) {
            float currentOrientation = mAutoDirMode ? 0 : mOrientation;
            boolean removed = false;
            // Walking from the last node back, the first node whose radius contains the location
            // is removed along with every node before it, so with A,B,C,D and the user inside C
            // only D remains.
            Iterator<WayNode> iterator = mRoutes.descendingIterator();
            while (iterator.hasNext()) {
                WayNode route = iterator.next();
                if (removed) {
                    iterator.remove();
                } else if (mLocation.distanceTo(route.point) < route.radius) {
                    iterator.remove();
                    removed = true;
                }
            }
            // Subscribers get a copy: the list is changed by the UDP thread and the UI thread
            // (these calls are synchronized on this object) while the map draws the route.
            mNavObservable.accept(Collections.unmodifiableList(new ArrayList<>(mRoutes)));
            if (mRoutes.isEmpty()) {
                // Route finished: stopNav disposes the subscription, which sends the stop
                // navigation and stop recording commands.
                stopNav();
                return;
            }
            WayNode target = mRoutes.peek();

            // bearing to the next node relative to the current heading and the floor orientation
            float dx = target.point.x - mLocation.x;
            float dy = target.point.y - mLocation.y;
            double alpha;
            // With dy near zero the bearing is 90 degrees for dx > 0 and -90 otherwise, including
            // when the target sits on the location.
            if (Math.abs(dy) <= 1e-6)
                alpha = Math.PI / 2 * (dx > 0 ? 1 : -1);
            else
                alpha = Math.PI / 2 - Math.atan2(-dy, dx);
            alpha = (alpha * 180 / Math.PI - currentOrientation) - target.floor.getOrientation();
            if (Double.isNaN(alpha) || Double.isInfinite(alpha))
                return;
            // Brings the angle into 0..360: -30 becomes 330 and 400 becomes 40, while exactly 0 or
            // 360 stay as they are.
            if (alpha < 0 || alpha > 360) {
                alpha %= 360;
                if (alpha < 0)
                    alpha += 360;
            }

            // The angle is reflected, shifted by 90 and sent in radians: alpha 90 gives
            // 360/180*pi, sent as 6.28, followed by the vibration strength.
            String message = String.format(Locale.US, "bNavi,%.2f,%.1f", (360 - alpha + 90) / 180 * Math.PI, getVibrateStrength());
            mCommandRelay.accept(message);
        }
    }

    private float getVibrateStrength() {
        // Setting 0 maps to 1, setting 2 to 0.5, and any other value, including the default 1, to
        // 0.7.
        return NttSettings.getVibrateStrength() == 0
                ? 1
                : (NttSettings.getVibrateStrength() == 2
                ? 0.5f : 0.7f);
    }
}
