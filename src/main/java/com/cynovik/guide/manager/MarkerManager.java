/*
 * Wraps the SDK marker manager as a singleton that answers questions about the loaded markers and
 * turns them into map pins. initManager must run first; until it does, every query answers false,
 * null or an empty overlay. getMarkerOverlay keeps markers whose category is shown on the map, can
 * narrow them to named categories, and gives every pin one shared popup view. getMarkerLogo
 * supplies pin images by decoding a per-marker file, or by falling back to a drawable chosen by
 * marker type, and caches file decodes by path.
 */
package com.cynovik.guide.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.cynovik.guide.MarkerPage;
import com.cynovik.guide.R;
import com.cynovik.guide.map.MapMarkerOverlay;
import com.cynovik.guide.map.MapMarkerPin;
import com.cynovik.guide.map.PopupOverlay;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.MapMarker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MarkerManager {
    private static MarkerManager sInstance = new MarkerManager();
    /**
     * Null until initManager runs; every instance method checks it before use.
     */
    private LfyMaster.LfyMarkerManager mMarkerManager;

    public static MarkerManager getInstance() {
        return sInstance;
    }

    private MarkerManager() {
    }

    public void initManager() {
        if (mMarkerManager == null) {
            // Fetched only once, so later calls keep the first manager.
            mMarkerManager = LfyMaster.getInstance().getMarkerManager();
        }
    }

    /**
     * True as soon as one marker's category is a POI; false with no manager, no list or an empty
     * list.
     */
    public boolean hasPOIs() {
        if (mMarkerManager == null || mMarkerManager.getMapMarkers() == null) return false;
        for (MapMarker mapMarker : mMarkerManager.getMapMarkers()) {
            if (mapMarker.getCategory().isPOI()) return true;
        }
        return false;
    }

    public boolean hasServices() {
        if (mMarkerManager == null || mMarkerManager.getMapMarkers() == null) return false;
        for (MapMarker mapMarker : mMarkerManager.getMapMarkers()) {
            // Markers with a null category are skipped, so only a marker with a non-POI category
            // counts as a service.
            if (mapMarker.getCategory() != null && !mapMarker.getCategory().isPOI()) return true;
        }
        return false;
    }

    public boolean isDownloading() {
        return mMarkerManager != null && mMarkerManager.isDownloading();
    }

    public MapMarker getMarkerAtIndex(int index) {
        List<MapMarker> markers = null;
        if (mMarkerManager != null) {
            markers = mMarkerManager.getMapMarkers();
        }
        // Out-of-range indexes, negatives included, give null rather than an exception.
        if (markers != null && index >= 0 && index < markers.size()) {
            return markers.get(index);
        }
        return null;
    }

    /**
     * Fallback drawables keyed by marker type; a type missing from this map has no fallback.
     */
    private static final Map<String, Integer> sTypeImages;
    /**
     * Decoded pin bitmaps keyed by file path, shared across all calls and never cleared.
     */
    private static final Map<String, Bitmap> sTypeImageBitmaps;

    static {
        sTypeImages = new HashMap<>(5);
        sTypeImages.put("info", R.drawable.pin_info);
        sTypeImages.put("commercial", R.drawable.pin_commercial);
        sTypeImages.put("event", R.drawable.pin_event);
        sTypeImageBitmaps = new HashMap<>(10);
    }

    public static Bitmap getMarkerLogo(final MapMarker marker, Context context) {
        String path = marker.getMarkerPinPath();
        Integer defaultIcon = sTypeImages.get(marker.getType());
        if (path != null) {
            if (sTypeImageBitmaps.containsKey(path)) {
                return sTypeImageBitmaps.get(path);
            }
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding treats the file as 320 dpi and scales it to the screen density, so on a 480
            // dpi device a 64 px image comes out 96 px.
            options.inDensity = 320;
            options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
            Bitmap result = BitmapFactory.decodeFile(path, options);
            if (result == null && defaultIcon != null) {
                result = BitmapFactory.decodeResource(context.getResources(), defaultIcon);
            }
            // The result is stored even when null, and containsKey then hands back that null on
            // later calls without decoding again.
            sTypeImageBitmaps.put(path, result);
            return result;
        } else {
            // Without a path the fallback drawable is decoded anew on each call and not cached.
            return defaultIcon == null ? null : BitmapFactory.decodeResource(context.getResources(), defaultIcon);
        }
    }

    /**
     * Builds the popup shared by all pins; both text lines are capped at three quarters of the
     * screen width, e.g. 810 px on a 1080 px wide display.
     */
    private static View createCommPopup(Context context) {
        View view = View.inflate(context, R.layout.map_marker_popup, null);
        ((TextView) view.findViewById(R.id.comm_title)).setMaxWidth(
                (int) (context.getResources().getDisplayMetrics().widthPixels * 0.75f));
        ((TextView) view.findViewById(R.id.comm_subtitle)).setMaxWidth(
                (int) (context.getResources().getDisplayMetrics().widthPixels * 0.75f));
        return view;
    }

    public MapMarkerOverlay getMarkerOverlay(Context context, GoogleMap map) {
        return getMarkerOverlay(context, map, null);
    }

    public MapMarkerOverlay getMarkerOverlay(Context context, GoogleMap map, String displayCategories) {
        List<MapMarker> markers = null;
        if (mMarkerManager != null) {
            markers = mMarkerManager.getMapMarkers();
        }
        MapMarkerOverlay overlay = new MapMarkerOverlay(context, map);

        if (markers != null) {
            View popupView = createCommPopup(context);
            // Holds the requested unique names; stays empty when no filter string is given.
            Set<String> filteredCategories = new HashSet<>();
            // Categories whose display type shows on the map; markers outside this set never get a
            // pin.
            Set<Object> categories = new HashSet<>();
            for (MapMarker marker : markers) {
                if (marker.getCategory().getDisplayType().showOnMap()) {
                    categories.add(marker.getCategory());
                }
            }
            if (displayCategories != null) {
                // Names are split on commas and matched exactly, with no trimming, so "a,b" admits
                // categories named "a" and "b" but "a, b" needs a name with a leading space.
                filteredCategories.addAll(Arrays.asList(displayCategories.split(",")));
            }
            for (MapMarker marker : markers) {
                // Markers of list-only categories get no pin. An empty filter set means no
                // filtering by name, so every such marker passes when displayCategories is null.
                if (!categories.contains(marker.getCategory()) || !filteredCategories.isEmpty() && !filteredCategories.contains(marker.getCategory().getUniqueName())) {
                    continue;
                }
                // A marker within a millionth of a degree of 0,0 on both axes counts as unplaced
                // and gets no pin.
                if (Math.abs(marker.getPosition().latitude) > 0.000001d || Math.abs(marker.getPosition().longitude) > 0.000001d) {
                    overlay.addOverlay(new MapMarkerPin(marker, popupView));
                }
            }
        }
        return overlay;
    }

    /**
     * Returns true whenever the tapped marker belongs to this overlay, even if no page opens, and
     * false otherwise.
     */
    public static boolean onInfoWindowClicked(Context context, PopupOverlay<MapMarkerPin> overlay, Marker pin) {
        MapMarkerPin markerPin = overlay.getPin(pin);
        if (markerPin != null) {
            MapMarker mapMarker = markerPin.getMapMarker();
            // Only markers with an index page open MarkerPage, which receives the marker as an
            // extra.
            if (mapMarker.getIndexPage() != null) {
                context.startActivity(new Intent(context, MarkerPage.class).
                        putExtra("com.cynovik.guide.extra.marker", mapMarker));
            }
            return true;
        }
        return false;
    }
}
