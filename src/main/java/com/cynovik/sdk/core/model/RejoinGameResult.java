/*
 * Carries the outcome of rejoining a game: the four join fields go to JoinGameResult through
 * super, and this subclass adds the joined teams, the team score, whether the user is the
 * organizer, the game status, and the start time and duration of both the game and its instance,
 * all fixed at construction.
 */
package com.cynovik.sdk.core.model;

import com.cynovik.plist.util.PListArray;

/**
 * Result of successful rejoin to a game.
 * */
public final class RejoinGameResult extends JoinGameResult {
    public final PListArray     joinedTeams;
    public final int teamScore;
    public final boolean        isOrganizer;
    public final String         gameStatus;
    public final long           startTime;
    public final int            gameDuration;
    public final  long          instanceStartTime;
    public final  int           instanceDuration;

    public RejoinGameResult(String id, String positiveText, String introText, String infoUrl, PListArray joinedTeams,
                            int teamScore, boolean isOrganizer, String gameStatus, long startTime, int gameDuration, long instanceStartTime, int instanceDuration) {
        super(id, positiveText, introText, infoUrl);
        this.joinedTeams = joinedTeams;
        this.teamScore = teamScore;
        this.isOrganizer = isOrganizer;
        this.gameStatus = gameStatus;
        this.startTime = startTime;
        this.gameDuration = gameDuration;
        this.instanceStartTime = instanceStartTime;
        this.instanceDuration = instanceDuration;
    }
}
