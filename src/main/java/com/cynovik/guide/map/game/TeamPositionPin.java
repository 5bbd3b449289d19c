/*
 * Creates a marker with a fixed icon, titled with a team's name and placed at the team's current
 * position, with no popup view.
 */
package com.cynovik.guide.map.game;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cynovik.guide.R;
import com.cynovik.guide.map.PopupOverlay;
import com.cynovik.guide.util.Utils;
import com.cynovik.sdk.core.model.game.Team;

public class TeamPositionPin extends PopupOverlay.PinWithPopup {

    public TeamPositionPin(Team team) {
        // An anchor of (0.5, 0.5) centres the icon on the position, unlike the bottom-anchored
        // treasure pins. The overlay only builds this pin for teams that have a position.
        super(new MarkerOptions().title(team.getName())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_other_teams))
                .position(Utils.toLatLng(team.getPosition())).anchor(0.5f, 0.5f));
    }

    @Override
    public View getPopupView(Context context, GoogleMap googleMap) {
        return null;
    }
}
