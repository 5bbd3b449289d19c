/*
 * Keeps an ordered list of pins, each pairing MarkerOptions with the Marker that was created from
 * them on a GoogleMap. addOverlay creates the marker and stores the pin, while removeOverlay and
 * clearOverlays also take the markers off the map. getInfoWindow and getPin find a pin by
 * comparing its marker to a given Marker, and subclasses of PinWithPopup build the popup view.
 */
package com.cynovik.guide.map;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class PopupOverlay<T extends  PopupOverlay.PinWithPopup> {

    protected Context mContext;
    protected GoogleMap mParentMap;
    /**
     * Kept in insertion order, which getOverlay indexes; removeOverlay and clearOverlays lock it
     * while changing it.
     */
    protected final ArrayList<T> mPins = new ArrayList<>();

    public PopupOverlay(Context context, GoogleMap mapView) {
        mContext = context;
        mParentMap = mapView;
    }

    /**
     * Only marker visibility changes; the pins stay in the list.
     */
    public void setVisible(boolean isVisible) {
        for (T pin : mPins) {
            pin.getMarker().setVisible(isVisible);
        }
    }

    public abstract static class PinWithPopup {
        private Marker mMarker;
        private MarkerOptions mMarkerOptions;
        public PinWithPopup(MarkerOptions options) {
            mMarkerOptions = options;
        }

        public MarkerOptions getMarkerOptions() {
            return mMarkerOptions;
        }

        public Marker getMarker() {
            return mMarker;
        }
        public void setMarker(Marker marker) {
            mMarker = marker;
        }

        /**
         * Updating the options means a marker created from them later gets this icon too; a marker
         * that already exists is updated directly.
         */
        public void setIcon(BitmapDescriptor descriptor) {
            mMarkerOptions.icon(descriptor);
            if (mMarker != null) {
                mMarker.setIcon(descriptor);
            }
        }

        public abstract View getPopupView(Context context, GoogleMap mapview);
    }

    public void addOverlay(T overlay) {
        // The marker is created from the options at this point, so later changes to the options
        // reach the map only through setIcon.
        overlay.setMarker(mParentMap.addMarker(overlay.getMarkerOptions()));
        mPins.add(overlay);
    }

    public void removeOverlay(T overlay) {
        if (overlay.getMarker() != null) {
            overlay.getMarker().remove();
        }
        synchronized (mPins) {
            mPins.remove(overlay);
        }
    }

    public T getOverlay(int i) {
        // Out-of-range indexes give null, for example i = 3 when there are 3 pins.
        if (i < 0 || i >= mPins.size()) {
            return null;
        }
        return mPins.get(i);
    }

    public void clearOverlays() {
        synchronized (mPins) {
            for (T overlay : mPins) {
                if (overlay.getMarker() != null) {
                    overlay.getMarker().remove();
                }
            }
            mPins.clear();
        }
    }

    public int size() {
        return mPins.size();
    }

    /**
     * Builds a new popup view for the first pin whose marker equals the given one; returns null
     * when no pin matches.
     */
    public View getInfoWindow(Marker marker) {
        for (T pin : mPins) {
            if (pin != null && pin.getMarker().equals(marker)) {
                return pin.getPopupView(mContext, mParentMap);
            }
        }
        return null;
    }

    /**
     * Hides only the first info window found open.
     */
    public void removePopup() {
        for (T pin : mPins) {
            if (pin != null && pin.getMarker() != null && pin.getMarker().isInfoWindowShown()) {
                pin.getMarker().hideInfoWindow();
                break;
            }
        }
    }

    public T getPin(Marker marker) {
        for (T pin : mPins) {
            if (pin != null && pin.getMarker().equals(marker)) {

                return pin;
            }
        }
        return null;
    }

    /**
     * Uses the positions stored in each pin's options, not the live marker positions. An empty
     * list gives bounds holding only 0,0, so the builder is always given at least one point.
     */
    public LatLngBounds getLatLngBounds() {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        if (mPins.size() > 0) {
            for (T pin : mPins) {
                builder.include(((PinWithPopup) pin).mMarkerOptions.getPosition());
            }
        } else {
            builder.include(new LatLng(0,0));
        }


        return builder.build();
    }
}
