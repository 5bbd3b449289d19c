/*
 * Contract for a game: its coupons, teams keyed by string, treasure lookup by marker id, treasure
 * count, and flags for offline, timer and indoor mode. Teams can be replaced either from a plist
 * array with a default language or from a ready-made map.
 */
package com.cynovik.sdk.core.model;

import com.cynovik.plist.util.PListArray;
import com.cynovik.sdk.core.model.game.ChallengeStation;
import com.cynovik.sdk.core.model.game.Coupon;
import com.cynovik.sdk.core.model.game.Team;

import java.util.List;
import java.util.Map;

public interface GameInterface {
    List<Coupon> getCoupons();
    boolean isOffline();

    boolean useTimer();

    String getGameOverTitle();

    String getGameOverSubtitle();

    Map<String, Team> getTeams();

    void updateTeams(PListArray teams, String defaultLang);

    void updateTeams(Map<String, Team> teams);

    ChallengeStation getTreasure(String markerId);

    boolean isIndoor();

    String getId();

    String getLocale();

    int getTreasureCount();
}
