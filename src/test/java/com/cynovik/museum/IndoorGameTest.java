/*
 * The content server here also plays the game server and the UWB feed. The test drives it with
 * HTTP calls through get and reads what it did from the log file it writes. The flow is: patch the
 * feed port, seed a tag position, then launch, download, start and join. Next come the nickname
 * and tag dialogs and waiting for the start. The tag is moved into a room, the room's challenge is
 * solved, and the test goes back for the coupon. Finally another team is added, the scoreboard
 * checked, and the game finished by the server. click finds a view by its text and climbs to a
 * clickable parent before pressing it.
 */
package com.cynovik.museum;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cynovik.guide.Host;
import com.cynovik.guide.R;
import com.cynovik.guide.ServerTest;
import com.cynovik.guide.fragment.WaitGameStartFragment;
import com.cynovik.guide.game.challenge.ChallengeBase;
import com.cynovik.museum.view.FloorMapView;
import com.cynovik.sdk.core.LfyMaster;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The downloaded indoor game 105 is joined from its detail screen, waits until the game
 * server starts it, finds a room by UWB, runs its challenge, polls the teams and ends when the
 * server finishes the game.
 */
@Config(qualifiers = "w360dp-h800dp")
public class IndoorGameTest extends ServerTest {

    @Test
    public void joinFindARoomSolveItsChallengeAndEndWithTheServer() throws Exception {
        // the guide's UWB feed on a free port of this machine, opened by the server before the app asks
        Path guide = Host.content.resolve("thingvellir/guides/105/en/guide.json");
        // ServerSocket(0) yields an unused port number, and closing it at the end of try leaves
        // that port free to be taken. Every ":8766/" in guide.json is replaced with it.
        try (ServerSocket free = new ServerSocket(0)) {
            Files.writeString(guide, Files.readString(guide).replace(":8766/", ":" + free.getLocalPort() + "/"));
        }
        get("/uwb/position?tag=7&x=0&y=0");
        Host host = new Host();
        host.launch();
        assertTrue(host.runUntil(() -> host.screen().contains("Visitor centre quiz"), 30_000));
        click(host.current(), "Visitor centre quiz");
        assertTrue(host.runUntil(() -> host.screen().contains("Download"), 5_000));
        click(host.current(), "Download");
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Start game"), 20_000));
        click(host.current(), "Start game");
        // The trailing newline tells the Start button apart from "Start game".
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Start\n"), 10_000));
        click(host.current(), "Start");
        // Running the loop 500 ms lets the nickname dialog show, so the latest dialog is that one.
        host.runUntil(() -> false, 500);
        Dialog nickname = ShadowDialog.getLatestDialog();
        ((TextView) nickname.findViewById(R.id.nickname)).setText("Lava team");
        click(nickname.getWindow().getDecorView(), "OK");
        assertTrue(host.runUntil(() -> host.current() instanceof IndoorGuideActivity, 5_000));
        IndoorGuideActivity game = (IndoorGuideActivity) host.current();
        host.runUntil(() -> false, 500);
        Dialog tag = ShadowDialog.getLatestDialog();
        ((TextView) Host.find(tag.getWindow().getDecorView(), "0")).setText("7");
        click(tag.getWindow().getDecorView(), "Use");

        // joined: the waiting overlay stays until the game server's game starts
        assertTrue(host.runUntil(() -> log().contains("/get_joined_teams/"), 10_000));
        assertTrue(game.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof WaitGameStartFragment));
        assertTrue(host.screen(), !host.screen().contains("Scoreboard"));
        String device = LfyMaster.getInstance().getDeviceId();
        // The game instance id comes from guide 105's game info in the catalogue. The server calls
        // that start and finish the game use it with this device's id.
        int instance = LfyMaster.getInstance().getCatalogManager().findGuideById("105").getGameInfo().gameInstanceId;
        get("/game/phone/start_game_instance/?game_instance_id=" + instance + "&device_serial=" + device);
        assertTrue(host.runUntil(() -> host.screen().contains("Walk into a room"), 15_000));
        // After the start the progress reads 0%.
        assertTrue(host.screen(), host.screen().contains("Scoreboard") && host.screen().contains("0%"));
        assertTrue(game.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof WaitGameStartFragment));

        // in the lava room by UWB: found, its score added; the status row and the timer go on
        String time = ((TextView) game.findViewById(R.id.team_score)).getText().toString();
        get("/uwb/position?tag=7&x=5&y=5");
        // The same position is sent twice with 300 ms between, and the room is expected only after
        // both.
        host.runUntil(() -> false, 300);
        get("/uwb/position?tag=7&x=5&y=5");
        // Finding the lava room moves the progress to 50%.
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("50%") && host.screen().contains("Lava room"), 5_000));
        assertTrue(host.runUntil(() -> !time.equals(((TextView) game.findViewById(R.id.team_score)).getText().toString()), 3_000));

        // its page, then its challenge, answered right
        View map = Host.findAny(game.getWindow().getDecorView(), FloorMapView.class);
        // The tap lands at a quarter of the map's width and half its height, the point where the
        // test expects the found room.
        Host.tap(map, map.getWidth() / 4f, map.getHeight() / 2f);
        assertTrue(host.runUntil(() -> host.current() instanceof IndoorContentActivity, 3_000));
        host.runUntil(() -> false, 500);
        WebView page = Host.findAny(host.current().getWindow().getDecorView(), WebView.class);
        // Calling the WebView client's shouldOverrideUrlLoading with the app's challenge URL has
        // the app handle the page's link without a real click.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "cynovik://challenge_pressed");
        assertTrue(host.runUntil(() -> host.current() instanceof ChallengeBase, 3_000));
        host.runUntil(() -> false, 500);
        WebView challenge = Host.findAny(host.current().getWindow().getDecorView(), WebView.class);
        // The correct flag, score 20 and description Basalt all reappear in the server log line
        // checked below.
        shadowOf(challenge).getWebViewClient().shouldOverrideUrlLoading(challenge, "cynovik://challenge_completed?correct=true&score=20&description=Basalt");
        host.runUntil(() -> false, 300);
        // Continue leads back to the room's page.
        host.current().findViewById(R.id.btn_challenge_continue).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof IndoorContentActivity, 3_000));
        // (the server logs a request's line after what it did)
        assertTrue(host.runUntil(() -> log().contains("found treasure 501 (+10)") && log().contains("player_id=1&"), 10_000));
        assertTrue(log(), log().contains("challenge 601 solved (+20): Basalt") && log().contains("player_id=1&"));
        // the teams poll, started again, leaves the team its score
        host.runUntil(() -> game.getGameProgress().getTeamScore() != 30, 1_000);
        assertEquals(30, game.getGameProgress().getTeamScore());
        host.current().onBackPressed();
        // the score of 30 earns the coupon
        assertTrue(host.runUntil(() -> host.screen().contains("Free coffee"), 3_000));
        // Back from the coupon screen to the game.
        host.current().onBackPressed();
        assertTrue(host.runUntil(() -> host.current() == game, 3_000));

        // another team's score comes with the teams poll; the scoreboard shows it
        get("/game/phone/join_game2/?game_instance_id=" + instance + "&nick_name=Rift&device_serial=other");
        get("/game/phone/treasure_found/?game_instance_id=" + instance + "&team_id=2&score_earned=40&treasure_id=502&device_serial=other");
        // Team 2 and its score of 40 can only arrive through the app's teams poll.
        assertTrue(host.runUntil(() -> game.getGuide().getTeams().containsKey("2") && game.getGuide().getTeams().get("2").getScore() == 40, 8_000));
        click(game, "Scoreboard");
        assertTrue(host.runUntil(() -> host.current() instanceof ScoreboardActivity, 3_000));
        assertTrue(host.screen(), host.screen().contains("Lava team") && host.screen().contains("30"));
        // The board URL's part after '#' is the route the server serves under /page.
        String board = shadowOf(Host.findAny(host.current().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        // as the server's index page does: its hash route is the page
        String shown = get("/page" + board.substring(board.indexOf('#') + 1));
        // The server's page for that route lists the other team and its score.
        assertTrue(shown, shown.contains("<td>Rift</td><td>40</td>"));
        host.current().onBackPressed();
        assertTrue(host.runUntil(() -> host.current() == game, 3_000));

        // the server ends the game: the finished dialog and the game-over texts, whose link opens the scoreboard
        get("/game/phone/finish_game/?game_instance_id=" + instance + "&device_serial=" + device);
        // The finished dialog is told apart from earlier dialogs by its "Well done!" text.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Well done!") != null, 10_000));
        TextView texts = game.findViewById(R.id.game_over_subtitle);
        assertTrue(host.screen(), host.screen().contains("See how the other teams did on the scoreboard."));
        // The dialog is dismissed before the link under it is used.
        ShadowDialog.getLatestDialog().dismiss();
        Spanned link = (Spanned) texts.getText();
        // The first ClickableSpan's onClick is called directly with the text view.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(texts);
        assertTrue(host.runUntil(() -> host.current() instanceof ScoreboardActivity, 3_000));
        // The scoreboard opened from the link names this device's team.
        assertEquals("Lava team", ((TextView) host.current().findViewById(R.id.team_name)).getText().toString());
    }

    /**
     * The whole log file is read on each call. IOException is rethrown unchecked so log() can be
     * used inside runUntil lambdas.
     */
    private static String log() {
        try {
            return Files.readString(Paths.get("target/content-server.log"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * For a status of 400 or more the error stream is read, so every status returns a body and no
     * status makes the call fail.
     */
    private static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("guide.server_path") + path).openConnection();
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /**
     * The text may sit on a non-clickable child such as a label inside a row, so the loop climbs
     * parents until it finds a clickable view. assertNotNull names the missing text when nothing
     * matches.
     */
    private static void click(View root, String text) {
        View v = Host.find(root, text);
        assertNotNull(text, v);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

}
