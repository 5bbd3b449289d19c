/*
 * End-to-end test of the team flow against the test content server, with a second device simulated
 * by HTTP requests through Player.request. The invitation code read from the waiting room is
 * checked in the server log, then used to accept and join as a second team. After the start, the
 * first treasure is found by a GPS fix. Its HTML challenge is answered through the page's script
 * interface and completion link. The coupon's share and save buttons and the scoreboard are
 * checked last.
 */
package com.cynovik.guide.game;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.cynovik.guide.R;
import com.cynovik.guide.ServerTest;
import com.cynovik.guide.manager.SaveToGalleryService;
import com.cynovik.museum.ScoreboardActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the app's start: "create game" gets an invitation code, the team joins, a
 * second device joins through the game server and shows in the waiting room, the organizer
 * starts; the map shows the treasures, a location in a treasure's radius finds it, its HTML
 * challenge is answered and scored, the coupon earned is shared and saved, and the scoreboard
 * shows every team.
 */
@Config(qualifiers = "w360dp-h800dp")
public class HuntTest extends ServerTest {

    @Test
    public void createJoinStartFindATreasureAndScoreItsChallenge() throws Exception {
        Player player = new Player();
        player.createAndJoin("Ravens");
        // The code is the label's last word, because the regex drops everything up to the last
        // space.
        String code = ((TextView) player.current().findViewById(R.id.invitation_code)).getText().toString().replaceAll(".* ", "");
        assertTrue(Player.serverLog(), Player.serverLog().contains("invitation code " + code));

        // a second device accepts the invitation and joins
        Matcher instance = Pattern.compile("\"game_instance_id\": *(\\d+)").matcher(
                Player.request("/game/phone/accept_invitation/?json=true&invitation_code=" + code + "&device_serial=phone-2"));
        // The accept response holds the game_instance_id that the join request needs.
        assertTrue(instance.find());
        Player.request("/game/phone/join_game2/?game_instance_id=" + instance.group(1) + "&nick_name=Owls&device_serial=phone-2");
        player.waitFor("Owls", 15_000);

        player.startGame();
        // A tap on the treasure's pin must open its info, which names the chest.
        player.tapMap(64.2562, -21.1305);
        assertTrue(player.host.screen(), player.seen("The old chest"));

        // 0.00001 degrees of latitude is about 1 m north of the treasure's centre, well inside its
        // radius.
        player.walkTo(64.25621, -21.1305);
        player.waitFor("Score: 10", 5_000);
        player.tap("Start challenge");
        player.waitFor(() -> player.page() != null, 5_000);
        // The page gets its challenge text and config from the app through LfyHtmlChallenge, and
        // the config carries the challenge's score of 20.
        assertTrue((String) player.callApp("getChallenge"), ((String) player.callApp("getChallenge")).contains("Which plates meet"));
        assertTrue((String) player.callApp("getConfig"), ((String) player.callApp("getConfig")).contains("\"score\":20"));
        player.follow("cynovik://challenge_completed?correct=true&score=20&state=%7B%22answer%22%3A0%7D&description=Eurasian");
        player.waitFor("Points: 20", 5_000);
        player.tap(R.id.btn_challenge_continue);
        player.waitFor("Free hot chocolate", 5_000);
        // The treasure's find is logged with its 10 points, and the challenge line then follows
        // with its description.
        player.waitFor(() -> Player.serverLog().contains("(Ravens): found treasure 11 (+10)"), 5_000);
        assertTrue(Player.serverLog().contains("(Ravens): challenge 21 solved (+20): Eurasian"));

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        player.current().findViewById(R.id.btn_share).performClick();
        // The share button starts a chooser, and the intent wrapped inside it carries the coupon
        // image as EXTRA_STREAM.
        Intent share = app.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.toString(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("coupon.png"));
        player.current().findViewById(R.id.btn_save_to_gallery).performClick();
        // Saving starts SaveToGalleryService, so the started service is checked rather than an
        // activity.
        Intent save = app.peekNextStartedService();
        assertEquals(SaveToGalleryService.class.getName(), save.getComponent().getClassName());

        player.waitFor(() -> player.current() instanceof TreasureHuntActivity, 5_000);
        player.tap("Scoreboard");
        player.waitFor(() -> player.current() instanceof ScoreboardActivity, 5_000);
        // 10 for the treasure plus 20 for the challenge.
        assertEquals("30", ((TextView) player.current().findViewById(R.id.team_score)).getText().toString());
        WebView page = player.page();
        // The board's page path is in the URL fragment. Without its query, the path is requested
        // from the server, whose answer must list both teams.
        String board = Player.request("/page" + Uri.parse(shadowOf(page).getLastLoadedUrl()).getFragment().replaceAll("\\?.*", ""));
        assertTrue(board, board.contains("Ravens") && board.contains("Owls"));
    }
}
