/*
 * Keeps one filter per beacon in a static map keyed by major and minor, and turns raw distance
 * readings into a steadied distance. A reading near the current distance joins the recent good
 * readings, which are averaged. Far readings are held until more than sMaxBadData arrive in a row;
 * then the group around their middle value replaces the history. isBeaconInRange compares the
 * filtered distance, or the last proximity, with the beacon's limit.
 */
package com.cynovik.sdk.location.beacon;

import android.util.Log;

import androidx.collection.LongSparseArray;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.BeaconCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Smooths the distance readings of a beacon so that its in-range state does not change on single outlying values.
 */
public class BeaconFilter {
	/**
	 * Shared by all callers and kept until clearFilters; getFilter adds an entry on the first
	 * lookup of a beacon.
	 */
	private static LongSparseArray<BeaconFilter> sBeacons = new LongSparseArray<>(30); // <major, minor> -> filter instance

	/**
	 * With the defaults of 1 and 0, only the latest good reading is kept and a single outlier
	 * already resets the history, so the distance follows each new reading.
	 */
	public static final int DEFAULT_RECENT_NUMBER = 1;
	public static final int DEFAULT_MAX_BAD_DATA = 0;
	/**
	 * A reading whose gap from the current distance is this value or more counts as bad.
	 */
	private static final double BAD_DATA_THREHOLD = 5.0;
	public static int sRecentGoodData = DEFAULT_RECENT_NUMBER;
	public static int sMaxBadData = DEFAULT_MAX_BAD_DATA;

	private static final String TAG = "BeaconFilter";

	public static BeaconFilter getFilter(int major, int minor) {
		long key = getKey(major, minor);
		BeaconFilter f = sBeacons.get(key);
		if (f == null) {
			f = new BeaconFilter(major, minor);
			sBeacons.put(key, f);
		}

		return f;
	}

	public static void clearFilters() {
		sBeacons.clear();
	}

	/**
	 * Calls getFilter, so checking a beacon that was never seen creates an empty filter, which
	 * reports 10000 in distance mode. Proximity mode passes when the filter's value comes no later
	 * than the limit in Proximity's declaration order.
	 */
	public static boolean isBeaconInRange(BeaconCollection.Beacon beacon) {
		BeaconFilter filter = getFilter(beacon.getMajor(), beacon.getMinor());
		boolean isOk;

		if (LfyMaster.getInstance().useBeaconProximity()) {
			if (filter.getProximity() == null) {
				return false; // still not get any detection -> that is not in range
			} else {
				isOk = filter.getProximity().ordinal() <= beacon.getProximity().ordinal();
			}
		} else {
			isOk = filter.getDistance() <= beacon.getMaxDistance();
		}

		return isOk;
	}

	// beacon data (real) to compare
	static class BeaconData implements Comparable<BeaconData> {
		double distance;
		int rssi, txPower;
		long time;

		public BeaconData() {
			time = System.currentTimeMillis();
		}

		@Override
		public String toString() {
			return String.format("%.2f", distance);
		}


		@Override
		public int compareTo(BeaconData o) {
			double c = distance - o.distance;
			if (c > -0.000001 && c < 0.000001) {
				return 0;
			} else {
				return c > 0 ? 1 : -1;
			}
		}
	}

	@SuppressWarnings("FieldCanBeLocal")
	private final int mMajor, mMinor;

	/**
	 * Ordered by reading time with the oldest at the head, so poll in addGoodData drops the oldest
	 * reading.
	 */
	private PriorityQueue<BeaconData> mGoodData = new PriorityQueue<>(1, new Comparator<BeaconData>() {
		@Override
		public int compare(BeaconData lhs, BeaconData rhs) {
			// ascending by time
			long c = lhs.time - rhs.time;
			return c > 0 ? 1 : (c == 0 ? 0 : -1);
		}
	});
	private ArrayList<BeaconData> mBadData = new ArrayList<>(10);

	private Double mDistance;
	private BeaconCollection.Proximity mProximity;

	private BeaconFilter(int major, int minor) {
		mMajor = major;
		mMinor = minor;
	}

	/**
	 * The first reading is always good because no distance exists yet. For example, with a
	 * distance of 2.0, a reading of 6.5 is good (gap 4.5) and 7.5 is bad.
	 */
	private boolean isGoodData(BeaconData newData) {
		return mDistance == null || Math.abs(newData.distance - mDistance) < BAD_DATA_THREHOLD;
	}

	private double calcDistance(Collection<BeaconData> recentData) {
		double sum = 0;

		for (BeaconData d : mGoodData) {
			sum += d.distance;
		}

		return sum / recentData.size();
	}

	private void addGoodData(BeaconData data) {
		// Grows until it holds sRecentGoodData readings, then swaps the oldest for the new one, so
		// its size stays the same.
		if (mGoodData.size() < sRecentGoodData) {
			mGoodData.add(data);
		} else {
			// remove oldest
			mGoodData.poll();
			mGoodData.add(data);
		}

		// calculate distance
		mDistance = calcDistance(mGoodData);
	}

	public void addBeaconData(CynovikBeacon beacon) {
		BeaconData data = new BeaconData();

		if (beacon != null) {
			data.rssi = beacon.getRssi();
			data.distance = beacon.getDistance();
			data.txPower = beacon.getTxPower();
			if (BaseBeaconManager.sDebugBeacons) {
				Log.i(TAG, String.format("add beacon data, major: %d, minor: %d, rssi: %d, aveRssi: %.2f, txPower: %d, distance: %.2f"
						, beacon.getMajor()
						, beacon.getMinor()
						, beacon.getRssi()
						, beacon.getAverageRssi()
						, beacon.getTxPower()
						, beacon.getDistance()));
			}
		} else {
			// simulate for lost beacon
			data.rssi = -100;
			// Matches the far value that getDistance gives when empty, so a lost beacon fails any
			// max distance below 10000.
			data.distance = 10000;
			data.txPower = -100;
		}

		// filter bad data
		addDataInternal(data);

		// calculate proximity
		mProximity = beacon != null ? beacon.getProximity() : BeaconCollection.Proximity.UNKNOWN;
	}

	private void addDataInternal(BeaconData data) {
		if (isGoodData(data)) {
			addGoodData(data);
			mBadData.clear();

			if (BaseBeaconManager.sDebugBeacons) {
				Log.i(TAG, String.format("add good beacon data %s to %s, data now: %s"
						, data.distance
						, this
						, mGoodData.toString()));
			}
		} else {
			// bad data, better to store them and check if they are still good
			mBadData.add(data);
			if (BaseBeaconManager.sDebugBeacons) {
				Log.i(TAG, String.format("add bad beacon data %s to %s, data now: %s"
						, data.distance
						, this
						, mBadData.toString()));
			}

			// Example with sMaxBadData 2: bad readings 9, 20, 10 sort to 9, 10, 20. Index 1 gives
			// 10, so 9 and 10 are kept, 20 is dropped and the distance becomes 9.5. The middle
			// reading always survives, so mGoodData is never empty here.
			if (mBadData.size() > sMaxBadData) {
				// take the middle, then filter like above
				mGoodData.clear();
				Collections.sort(mBadData);

				double mid = mBadData.get(sMaxBadData / 2).distance;

				for (BeaconData d : mBadData) {
					if (Math.abs(d.distance - mid) < BAD_DATA_THREHOLD) {
						mGoodData.add(d);
					}
				}

				// clear
				mBadData.clear();

				// calculate distance
				mDistance = calcDistance(mGoodData);
			}
		}
	}

	public double getDistance() {
		return mDistance == null ? 10000 : mDistance; // if empty, treat the beacon as far away
	}

	public BeaconCollection.Proximity getProximity() {
		return mProximity;
	}

	@Override
	public String toString() {
		return "BeaconFilter(major=" + mMajor + ", minor=" + mMinor
				+ ", distance=" + mDistance + ", proximity=" + mProximity + ')';
	}

	private static long getKey(int major, int minor) {
		// Example: major 3 and minor 12 give 300012; keys stay distinct while minor is below
		// 100000.
		return ((long) major) * 100000 + minor;
	}
}
