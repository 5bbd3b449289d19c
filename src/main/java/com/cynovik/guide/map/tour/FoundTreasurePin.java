/*
 * Builds a bottom-anchored marker for a found treasure. It uses the treasure's found-state pin
 * image when that file exists and a bundled found-treasure drawable otherwise. The title falls
 * back to a localized default when empty, and the pin offers no popup view.
 */
package com.cynovik.guide.map.tour;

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

public class FoundTreasurePin extends PopupOverlay.PinWithPopup {

    private static BitmapDescriptor getIcon(Treasure treasure) {
        // getPinImage must return a non-null File here, since exists() is called on it directly.
        File imageFile = treasure.getPinImage(Treasure.PinState.FOUND);
        if (imageFile.exists()) {
            return BitmapDescriptorFactory.fromPath(imageFile.getAbsolutePath());
        } else {
            return BitmapDescriptorFactory.fromResource(R.drawable.pin_found_treasure);
        }
    }

    private Treasure mTreasure;

    public FoundTreasurePin(Treasure treasure) {
        // Unlike IsolatedTreasurePin, this class does not override equals, so two pins for the
        // same treasure remain distinct.
        super(new MarkerOptions()
                .title(StringUtils.isEmpty(treasure.getTitle()) ? GuideApp.sContext.getString(R.string.default_treasure_title) : treasure.getTitle())
                .icon(getIcon(treasure)).position(Utils.toLatLng(treasure.getLocation())).anchor(0.5f, 1.0f));

        mTreasure = treasure;
    }

    public Treasure getTreasure() {
        return mTreasure;
    }

    @Override
    public View getPopupView(Context context, GoogleMap googleMap) {
        return null;
    }
}
