// Stand-in for the Kontakt.io Android SDK (com.kontakt.sdk.android), which no registry here serves and
// whose scanning needs a Bluetooth LE radio: a proximity manager that connects to its (here: in-process)
// scanning service, keeps the app's iBeacon listener and, while scanning, delivers to it the sightings
// handed to onIBeaconsSighted (by a test or the start program, in place of the radio).
package com.kontakt.sdk.android.ble.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.kontakt.sdk.android.ble.configuration.ScanMode;
import com.kontakt.sdk.android.ble.configuration.ScanPeriod;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.common.KontaktSDK;
import com.kontakt.sdk.android.common.log.LogLevel;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProximityManager {

	/** The managers scanning now: each receives every sighting. */
	private static final List<ProximityManager> sScanning = new CopyOnWriteArrayList<>();

	private final Handler mHandler;
	private final Configuration mConfiguration = new Configuration();
	private final Set<String> mDiscovered = new HashSet<>();
	private IBeaconListener mIBeaconListener;
	private boolean mConnected;
	private long mScanStart;

	ProximityManager(Context context) {
		mHandler = new Handler(context.getMainLooper());
	}

	public Configuration configuration() {
		return mConfiguration;
	}

	public void setIBeaconListener(IBeaconListener listener) {
		mIBeaconListener = listener;
	}

	/**
	 * Connects to the scanning service; the listener is told on the main thread once it is ready.
	 */
	public void connect(final OnServiceReadyListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mConnected = true;
				listener.onServiceReady();
			}
		});
	}

	public void disconnect() {
		stopScanning();
		mConnected = false;
	}

	/**
	 * Starts a scan, which forgets the beacons discovered before. Needs a connected service.
	 */
	public void startScanning() {
		if (!mConnected) {
			KontaktSDK.log(LogLevel.ERROR, "startScanning: the scanning service is not connected");
			return;
		}
		if (!sScanning.contains(this)) {
			mScanStart = SystemClock.elapsedRealtime();
			mDiscovered.clear();
			sScanning.add(this);
			KontaktSDK.log(LogLevel.INFO, "scanning started, " + mConfiguration.mScanPeriod + ", mode " + mConfiguration.mScanMode);
		}
	}

	public void stopScanning() {
		if (sScanning.remove(this)) {
			KontaktSDK.log(LogLevel.INFO, "scanning stopped");
		}
	}

	/**
	 * Stand-in for the radio: hands the iBeacons seen in one scan to every manager that is scanning
	 * and in the active part of its scan period, on the main thread. Each beacon a manager had not
	 * discovered yet goes to its listener's onIBeaconDiscovered first, then the whole list to
	 * onIBeaconsUpdated.
	 */
	public static void onIBeaconsSighted(final List<IBeaconDevice> sightings) {
		Runnable deliver = new Runnable() {
			@Override
			public void run() {
				for (ProximityManager manager : sScanning) {
					manager.deliver(sightings);
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliver.run();
		} else {
			new Handler(Looper.getMainLooper()).post(deliver);
		}
	}

	private void deliver(List<IBeaconDevice> sightings) {
		ScanPeriod period = mConfiguration.mScanPeriod;
		if (period != null && !period.isActive(SystemClock.elapsedRealtime() - mScanStart)) {
			KontaktSDK.log(LogLevel.DEBUG, "passive part of the scan period: " + sightings.size() + " sightings dropped");
			return;
		}
		IBeaconListener listener = mIBeaconListener;
		if (listener == null) {
			return;
		}
		for (IBeaconDevice device : sightings) {
			if (mDiscovered.add(device.getAddress() + '/' + device.getMajor() + '/' + device.getMinor())) {
				listener.onIBeaconDiscovered(device, IBeaconRegion.EVERYWHERE);
			}
		}
		listener.onIBeaconsUpdated(new ArrayList<>(sightings), IBeaconRegion.EVERYWHERE);
	}

	/**
	 * How the manager scans: the scan period (default: always active) and the scan mode.
	 */
	public static final class Configuration {
		private ScanPeriod mScanPeriod;
		private ScanMode mScanMode;

		public Configuration scanPeriod(ScanPeriod scanPeriod) {
			mScanPeriod = scanPeriod;
			return this;
		}

		public Configuration scanMode(ScanMode scanMode) {
			mScanMode = scanMode;
			return this;
		}
	}
}
