/*
 * Drives beacon scanning through the Kontakt SDK for BaseBeaconManager's start, stop and destroy
 * steps. The constructor configures the proximity manager and attaches a listener. Starting
 * connects to the SDK service and begins scanning only once the service is ready; stopping ends
 * the scan, and destroying disconnects. Each update batch is wrapped as KontaktBeacon objects and
 * handed to didRangeBeaconsInRegion.
 */
package com.cynovik.sdk.location.beacon.kontakt;

import android.content.Context;
import android.util.Log;

import com.kontakt.sdk.android.ble.configuration.ScanMode;
import com.kontakt.sdk.android.ble.configuration.ScanPeriod;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.ble.manager.ProximityManagerFactory;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleIBeaconListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.location.beacon.BaseBeaconManager;
import com.cynovik.sdk.location.beacon.CynovikBeacon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class KontaktManager extends BaseBeaconManager {

	private static final String TAG = "KontaktManager";

	private final ProximityManager proximityManager;

	public KontaktManager(Context context, LocationCallback callback) {
		super(callback);
		proximityManager = ProximityManagerFactory.create(context);
		// Scan timing is given in milliseconds, 600000 and 2000; LOW_LATENCY asks for the most
		// frequent scans.
		proximityManager.configuration()
				.scanPeriod(ScanPeriod.create(600000l, 2000l))
				.scanMode(ScanMode.LOW_LATENCY);
		// The listener is attached before any connect, so the first updates after onStart already
		// reach it.
		proximityManager.setIBeaconListener(createIBeaconListener());
	}

	@Override
	protected void onStart() {
		// Failures while connecting are reported to the shared error handler instead of escaping
		// the start call.
		try {
			startScanning();
		} catch (Exception e) {
			LfyMaster.getInstance().getErrorHandler().onError("start kontakt location error", e);
		}
	}

	@Override
	protected void onStop() {
		proximityManager.stopScanning();
	}

	@Override
	protected void onDestroy() {
		// Base cleanup runs first, then the SDK service connection is released.
		super.onDestroy();
		proximityManager.disconnect();
	}

	private void startScanning() {
		// connect is asynchronous, so startScanning is called from onServiceReady rather than
		// right after connect.
		proximityManager.connect(new OnServiceReadyListener() {
			@Override
			public void onServiceReady() {
				proximityManager.startScanning();
			}
		});
	}

	private IBeaconListener createIBeaconListener() {
		return new SimpleIBeaconListener() {
			@Override
			public void onIBeaconDiscovered(IBeaconDevice iBeacon, IBeaconRegion region) {
				Log.i(TAG, String.format(Locale.US, "IBeacon discovered, mac: %s, major: %s, minor: %s, rssi: %s, distance: %.2f",
						iBeacon.getAddress(), iBeacon.getMajor(), iBeacon.getMinor(), iBeacon.getRssi(), iBeacon.getDistance()));
				// Only logged: a ranging pass needs every beacon in sight, which onIBeaconsUpdated
				// brings, or the others would read as lost.
			}

			@Override
			public void onIBeaconsUpdated(List<IBeaconDevice> iBeacons, IBeaconRegion region) {
				// A fresh list is built for each batch, with one wrapper per reported device.
				List<CynovikBeacon> list = new ArrayList<>();
				for (IBeaconDevice iBeacon : iBeacons) {
					Log.i(TAG, String.format(Locale.US, "IBeacon updated, mac: %s, major: %s, minor: %s, rssi: %s, distance: %.2f",
							iBeacon.getAddress(), iBeacon.getMajor(), iBeacon.getMinor(), iBeacon.getRssi(), iBeacon.getDistance()));
					list.add(new KontaktBeacon(iBeacon));
				}
				didRangeBeaconsInRegion(list);
			}
		};
	}
}
