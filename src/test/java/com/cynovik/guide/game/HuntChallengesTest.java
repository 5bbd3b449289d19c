/*
 * End-to-end test against the test content server, with one Player going from game creation to the
 * game's end. Each treasure is reached by walkTo, and its challenge is played through the real
 * screens. Each result is checked both on the screen and in the server log. Steps wait on text or
 * conditions with timeouts because screens and requests finish asynchronously. The score builds up
 * across the treasures, so their order matters.
 */
package com.cynovik.guide.game;

import android.view.View;
import android.view.ViewGroup;

import com.cynovik.guide.R;
import com.cynovik.guide.ServerTest;
import com.cynovik.guide.game.challenge.ChallengeBase;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rest of the game: a challenge left with back is not scored and a wrong answer
 * scores nothing; the colour memory is played; the photo and the video are taken with the
 * capture screens and uploaded; with no treasure left the team finishes, and the organizer's end
 * game ends it with the finished dialog.
 */
@Config(qualifiers = "w360dp-h800dp")
public class HuntChallengesTest extends ServerTest {

    @Test
    public void playEveryChallengeThenEndTheGame() throws Exception {
        Player player = new Player();
        player.createAndJoin("Ravens");
        player.startGame();

        // the HTML challenge: left with back, then answered wrong
        player.walkTo(64.2562, -21.1305);
        player.waitFor("Start challenge", 5_000);
        player.tap("Start challenge");
        player.waitFor(() -> player.page() != null, 5_000);
        // Back closes the challenge page before any answer, so the treasure's count of done
        // challenges stays at 0.
        player.current().onBackPressed();
        player.waitFor("Challenges done: 0 of 1", 5_000);
        player.tap("Start challenge");
        player.waitFor(() -> player.page() != null, 5_000);
        // The completion link carries correct=false. Its description is what the server log prints
        // after the challenge id.
        player.follow("cynovik://challenge_completed?correct=false&score=0&state=%7B%22answer%22%3A1%7D&description=Nazca");
        player.waitFor("Points: 0", 5_000);
        player.tap(R.id.btn_challenge_continue);
        player.waitFor("Free hot chocolate", 5_000);
        // Back from the coupon screen leads to the hunt map.
        player.current().onBackPressed();
        player.waitFor(() -> player.current() instanceof TreasureHuntActivity, 5_000);
        player.waitFor(() -> Player.serverLog().contains("challenge 21 failed (+0): Nazca"), 5_000);
        String log = Player.serverLog();
        // The failed try must not also be reported as solved.
        assertFalse(log, log.contains("challenge 21 solved"));

        // colour memory: the pairs turned up one after the other
        player.walkTo(64.2548, -21.1288);
        player.waitFor("The blue stone", 5_000);
        player.tap("Start challenge");
        player.waitFor(() -> player.current().findViewById(R.id.card_grid) != null, 5_000);
        ViewGroup grid = player.current().findViewById(R.id.card_grid);
        // Cards that share a tag form a pair. Grid children without a tag are left out, and
        // LinkedHashMap keeps the grid's order.
        Map<Object, List<View>> pairs = new LinkedHashMap<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).getTag() != null) {
                pairs.computeIfAbsent(grid.getChildAt(i).getTag(), colour -> new ArrayList<>()).add(grid.getChildAt(i));
            }
        }
        for (List<View> pair : pairs.values()) {
            pair.get(0).performClick();
            player.host.runUntil(() -> false, 100);
            pair.get(1).performClick();
            // The first card of a pair gets 100 ms. The 700 ms after the second card lets the
            // match be handled before the next pair is turned.
            player.host.runUntil(() -> false, 700);
        }
        player.waitFor("Points: 15", 5_000);
        player.tap(R.id.btn_challenge_continue);
        player.waitFor(() -> player.current() instanceof TreasureHuntActivity, 5_000);
        player.waitFor(() -> Player.serverLog().contains("challenge 22 solved (+15)"), 5_000);
        // 35 is the running total at this point. scoreStays also checks that a later poll of the
        // teams does not lower it.
        player.scoreStays(35);

        // the photo, then the video page
        player.walkTo(64.2571, -21.1327);
        player.waitFor("The rift wall", 5_000);
        player.tap("Start challenge");
        player.waitFor("Take a photo", 5_000);
        // Opens the capture screen. takePictureButton and then useButton, once it shows, hand the
        // photo back to the challenge.
        player.tap(R.id.btn_take_picture);
        player.waitFor(() -> player.current().findViewById(R.id.takePictureButton) != null, 5_000);
        player.tap(R.id.takePictureButton);
        player.waitFor(() -> player.current().findViewById(R.id.useButton).getVisibility() == View.VISIBLE, 5_000);
        player.tap(R.id.useButton);
        player.waitFor("No", 5_000);
        // The dialog shown after the photo is answered No before the upload button is tapped.
        player.tap("No");
        player.tap(R.id.btn_upload_picture);
        player.tap(R.id.btn_challenge_continue);
        player.waitFor(() -> player.current() instanceof ChallengeBase && player.page() != null, 5_000);
        // The page's script asks the app to record through its interface. callApp passes every
        // argument as a string.
        player.callApp("recordVideo", "0", "0", "10");
        player.waitFor(() -> player.current().findViewById(R.id.startRecordingButton) != null, 5_000);
        player.tap(R.id.startRecordingButton);
        player.waitFor(() -> player.current().findViewById(R.id.stopRecordingButton).getVisibility() == View.VISIBLE, 5_000);
        player.tap(R.id.stopRecordingButton);
        player.waitFor(() -> player.current().findViewById(R.id.useButton).getVisibility() == View.VISIBLE, 5_000);
        player.tap(R.id.useButton);
        // The app hands the recording to the page by evaluating videoTaken(...). Waiting for that
        // call shows the video arrived before the page reports completion.
        player.waitFor(() -> String.valueOf(shadowOf(player.page()).getLastEvaluatedJavascript()).startsWith("videoTaken("), 5_000);
        player.follow("cynovik://challenge_completed?correct=true&score=10&description=video");
        player.tap(R.id.btn_challenge_continue);
        player.waitFor("Game over", 10_000);
        // The server must record the final total of 65, and the log must name both uploads with
        // their sizes in bytes.
        player.waitFor(() -> Player.serverLog().contains("(Ravens): finished with 65 points"), 10_000);
        player.scoreStays(65);
        log = Player.serverLog();
        assertTrue(log, log.matches("(?s).*challenge 23 solved \\(\\+10\\), image of \\d+ bytes.*")
                && log.matches("(?s).*challenge 24 solved \\(\\+10\\), video of \\d+ bytes.*"));

        // the organizer ends the game
        player.tap("Close");
        // The end-game action sits in the toolbar menu. OK confirms it, and the finished dialog
        // then names the winner.
        player.menu(R.id.action_end_game);
        player.tap("OK");
        player.waitFor("Winner: Ravens", 15_000);
    }
}
