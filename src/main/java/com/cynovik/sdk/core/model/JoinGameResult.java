package com.cynovik.sdk.core.model;

public class JoinGameResult {
    public final String teamId;
    public final String playerId;
    public final String teamName;
    public final String statusCode;

    public JoinGameResult(String teamId, String playerId, String teamName, String statusCode) {
        this.teamId = teamId;
        this.playerId = playerId;
        this.teamName = teamName;
        this.statusCode = statusCode;
    }
}
