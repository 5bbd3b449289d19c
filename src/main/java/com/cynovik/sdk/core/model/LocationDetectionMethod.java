package com.cynovik.sdk.core.model;

/**
 * the project locationDetection methods
 */
public enum LocationDetectionMethod {
    /**
     * location service is not available, the project without location service
     */
    NONE,

    /**
     * BLE beacon
     */
    BEACON,

    /**
     * gps
     */
    GPS,

    /**
     * use both BLE beacon and gps
     */
    BOTH,

    /**
     * use UWB to detect the current user position
     */
    UWB,
}
