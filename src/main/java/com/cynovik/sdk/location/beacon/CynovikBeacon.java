/*
 * Read-only view of one detected beacon, implemented for Kontakt devices and consumed by
 * BeaconFilter's addBeaconData.
 */
package com.cynovik.sdk.location.beacon;

import com.cynovik.sdk.core.model.BeaconCollection;

public interface CynovikBeacon {
	String getUuid();
	int getMajor();
	int getMinor();
	int getRssi();
	double getAverageRssi();
	int getTxPower();
	double getDistance();
	BeaconCollection.Proximity getProximity();
}
