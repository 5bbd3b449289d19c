/*
 * A station offering an id, title, score, challenges and completion flag.
 */
package com.cynovik.sdk.core.model.game;

public interface ChallengeStation {
    int getScore();

    String getId();

    String getTitle();

    Challenge[] getChallenges();

    void setCompleted(boolean isComplete);
}
