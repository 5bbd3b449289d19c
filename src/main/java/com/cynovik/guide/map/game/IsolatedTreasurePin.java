/*
 * Builds a map marker for one treasure, using the treasure's default-state pin image when that
 * file exists on disk and a bundled drawable otherwise. The title falls back to a localized
 * default when the treasure has none. Pins compare equal by their treasure, and they offer no
 * popup view.
 */
package com.cynovik.guide.map.game;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.map.PopupOverlay;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.model.game.Treasure;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class IsolatedTreasurePin extends PopupOverlay.PinWithPopup {

    /**
     * getPinImage must return a non-null File here, since exists() is called on it directly.
     */
    private static BitmapDescriptor getPinIcon(Treasure treasure) {
        File imageFile = treasure.getPinImage(Treasure.PinState.DEFAULT);
        if (imageFile.exists()) {
            return BitmapDescriptorFactory.fromPath(imageFile.getAbsolutePath());
        } else {
            return BitmapDescriptorFactory.fromResource(R.drawable.pin_find_treasure);
        }
    }

    private Treasure mTreasure;

    public IsolatedTreasurePin(Treasure treasure) {
        // An anchor of (0.5, 1.0) puts the bottom centre of the icon on the treasure's location.
        super(new MarkerOptions()
                .title(StringUtils.isEmpty(treasure.getTitle()) ? GuideApp.sContext.getString(R.string.default_treasure_title) : treasure.getTitle())
                .icon(getPinIcon(treasure)).position(Utils.toLatLng(treasure.getLocation())).anchor(0.5f, 1.0f));
        mTreasure = treasure;
    }

    public Treasure getTreasure() {
        return mTreasure;
    }

    @Override
    public boolean equals(Object other) {
        // Both equals and hashCode delegate to the treasure, so two pins built from equal
        // treasures behave as one in hash-based collections.
        return (other instanceof IsolatedTreasurePin) && mTreasure.equals(((IsolatedTreasurePin) other).getTreasure());
    }

    @Override
    public int hashCode() {
        return mTreasure.hashCode();
    }

    @Override
    public View getPopupView(Context context, GoogleMap googleMap) {
        return null;
    }
}
