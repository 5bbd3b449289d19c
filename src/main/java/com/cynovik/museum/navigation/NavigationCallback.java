/*
 * Contract for feeding route, location and heading updates to a navigation guide; startNav returns
 * a stream of route node lists.
 */
package com.cynovik.museum.navigation;

import com.cynovik.sdk.core.model.indoor.WayNode;
import com.sromku.polygon.Point;

import io.reactivex.Observable;

import java.util.List;

public interface NavigationCallback {
    Observable<List<WayNode>> startNav(WayNode[] routes);
    void stopNav();
    void onNewLocation(Point point);
    void onNewOrientation(float orientation);
}
