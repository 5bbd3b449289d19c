/*
 * Wraps a guide's reported position as a map pin. The constructor builds marker options from the
 * position's coordinates, name and subtitle with a fixed human-guide icon, and keeps the position
 * object so callers can read it back. This pin supplies no custom popup view.
 */
package com.cynovik.guide.map;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cynovik.guide.R;
import com.cynovik.sdk.core.model.HumanGuidePosition;

import org.apache.commons.lang3.StringUtils;

public class HumanGuidePin extends PopupOverlay.PinWithPopup {

    private static final String TAG = HumanGuidePin.class.getSimpleName();
    private final HumanGuidePosition mPosition;

    public HumanGuidePin(HumanGuidePosition humanGuidePosition) {
        super(new MarkerOptions()
                .position(new LatLng(humanGuidePosition.getLatitude(), humanGuidePosition.getLongitude()))
                .title(humanGuidePosition.getName())
                .snippet(StringUtils.isBlank(humanGuidePosition.getSubtitle()) ? "" : humanGuidePosition.getSubtitle())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_human_guide)));
        mPosition = humanGuidePosition;
    }

    public HumanGuidePosition getPosition() {
        return mPosition;
    }

    @Override
    public View getPopupView(Context context, GoogleMap map) {
        // Returns null, so this pin has no popup content of its own.
        return null;
    }
}
