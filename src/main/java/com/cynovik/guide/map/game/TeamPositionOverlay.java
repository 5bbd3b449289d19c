/*
 * Shows a pin for each other team that has a known position. Every refresh rebuilds all pins from
 * a shared team map.
 */
package com.cynovik.guide.map.game;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.cynovik.guide.map.PopupOverlay;
import com.cynovik.sdk.core.model.game.Team;

import java.util.Map;

public class TeamPositionOverlay extends PopupOverlay<TeamPositionPin> {

    /**
     * The caller's map is kept by reference, so any changes to it show up at the next refresh.
     */
    private Map<String, Team> mTeams;
    private String mMyTeamId;

    public TeamPositionOverlay(Context context, GoogleMap googleMap, Map<String, Team> teams, String myTeamId) {
        super(context, googleMap);

        mTeams = teams;
        mMyTeamId = myTeamId;
        refreshTeamPostions();
    }

    public void refreshTeamPostions() {
        clearOverlays();
        for (String teamId : mTeams.keySet()) {
            Team team = mTeams.get(teamId);
            // Skips the caller's own team and any team with no position yet.
            if (team.getPosition() != null && !teamId.equals(mMyTeamId))
                addOverlay(new TeamPositionPin(team));
        }
    }
}
