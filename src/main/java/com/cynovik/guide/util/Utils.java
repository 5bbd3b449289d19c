/*
 * Converts SDK coordinates to map LatLngs, dp to pixels, and text to HTML when it contains markup.
 * It also projects positions onto Web Mercator pixels and tiles. The pixel and tile methods share
 * worldX and worldY, which give fractions of the map from 0 to 1, and scale them by the world's
 * size at the zoom.
 */
package com.cynovik.guide.util;

import android.content.res.Resources;
import android.util.TypedValue;

import androidx.core.text.HtmlCompat;

import com.google.android.gms.maps.model.LatLng;
import com.cynovik.sdk.core.model.Coordinate;

import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens and the maps.
 */
public final class Utils {
    private static final int TILE_SIZE = 256;

    /**
     * A tag such as <b>, </p>, <br/> or an entity such as &amp; marks a text as HTML.
     */
    private static final Pattern HTML_MARKUP = Pattern.compile("</?[a-zA-Z][^>]*>|&#?[a-zA-Z0-9]+;");

    private Utils() {
    }

    public static LatLng toLatLng(Coordinate coordinate) {
        return new LatLng(coordinate.latitude, coordinate.longitude);
    }

    public static int getPixelFromDp(Resources resources, int dp) {
        // For example, 16 dp at density 2 gives 32 px, rounded to the nearest pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    /**
     * Text with markup comes back as styled HTML (links kept as spans); plain text, and null,
     * come back unchanged.
     */
    public static CharSequence getTextOrHtml(String text) {
        // Stray symbols are not markup: "a < b & c" has no tag or entity and stays plain.
        if (text == null || !HTML_MARKUP.matcher(text).find()) {
            return text;
        }
        return HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * The x of the position in world pixels of the Web Mercator map at this zoom, whose world is
     * 256 * 2^zoom pixels wide.
     */
    public static int getPointX(LatLng latLng, float zoom) {
        // Longitude 0 gives a worldX of 0.5; at zoom 1 the world is 512 px wide, so x is 256.
        return (int) Math.floor(worldX(latLng) * worldSize(zoom));
    }

    /**
     * The y of the position in world pixels, growing southwards from the top of the map.
     */
    public static int getPointY(LatLng latLng, float zoom) {
        return (int) Math.floor(worldY(latLng) * worldSize(zoom));
    }

    /**
     * The column of the 256-pixel tile that holds the position at this zoom.
     */
    public static int getTileX(LatLng latLng, int zoom) {
        // Zoom is whole here: at zoom 2 there are 4 columns, and longitude 0 falls in column 2.
        return (int) Math.floor(worldX(latLng) * (1 << zoom));
    }

    /**
     * The row of the 256-pixel tile that holds the position at this zoom.
     */
    public static int getTileY(LatLng latLng, int zoom) {
        return (int) Math.floor(worldY(latLng) * (1 << zoom));
    }

    private static double worldSize(float zoom) {
        // A fractional zoom scales too, so 1.5 gives about 724 px.
        return TILE_SIZE * Math.pow(2, zoom);
    }

    /**
     * 0 at longitude -180, 1 at +180.
     */
    private static double worldX(LatLng latLng) {
        return (latLng.longitude + 180) / 360;
    }

    /**
     * 0 at the top of the Mercator square (about 85.05 N), 1 at its bottom.
     */
    private static double worldY(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        // The equator gives log(1) = 0, so the result is 0.5, the middle of the map.
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
