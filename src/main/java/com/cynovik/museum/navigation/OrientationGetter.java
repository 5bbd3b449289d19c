/*
 * Heading sources implement this so their owner can stop updates with release.
 */
package com.cynovik.museum.navigation;

public interface OrientationGetter {
    void release();
}
