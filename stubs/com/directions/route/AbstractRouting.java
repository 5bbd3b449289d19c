// Stand-in for the Google Directions routing library (com.directions.route), which no registry here
// serves: it asks the Google Directions web service for a route, which no machine here can reach. So
// every request starts and then fails (the listener's onRoutingFailure, on the main thread), as the
// library's request does when the service can't be reached.
package com.directions.route;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractRouting {

	private static final String TAG = "Routing";

	public enum TravelMode {
		DRIVING
	}

	private final TravelMode mTravelMode;
	private final List<RoutingListener> mListeners = new ArrayList<>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	protected AbstractRouting(TravelMode travelMode) {
		mTravelMode = travelMode;
	}

	public void registerListener(RoutingListener listener) {
		mListeners.add(listener);
	}

	/**
	 * Requests a route through the given points: listeners hear onRoutingStart now and
	 * onRoutingFailure once the request has failed, unless it is cancelled first.
	 */
	public void execute(LatLng... points) {
		for (RoutingListener listener : mListeners) {
			listener.onRoutingStart();
		}
		Log.w(TAG, "no directions service reachable: no " + mTravelMode + " route through " + Arrays.toString(points));
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (RoutingListener listener : mListeners) {
					listener.onRoutingFailure();
				}
			}
		});
	}

	/**
	 * Drops a pending request: its listeners hear nothing more.
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Always answers true, even after the failure was delivered, whereas AsyncTask.cancel,
		// which the library's request uses, answers false for a task that has finished.
		mHandler.removeCallbacksAndMessages(null);
		return true;
	}
}
