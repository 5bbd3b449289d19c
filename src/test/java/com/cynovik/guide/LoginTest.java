/*
 * Checks the account flow from the drawer, with the app's own drawer standing in for server menus.
 * editContent trims the served catalog once before the test. The test then plays the user: it
 * opens the drawer, taps Log in and posts the sign-in form to the server itself. It feeds the
 * server's redirect to the page's web view client, checks the stored user id and the scoreboard
 * URL built from it, then logs out through the confirm dialog. Each step waits on Host's runUntil,
 * so the app's looper advances only while the test polls.
 */
package com.cynovik.guide;

import android.app.Application;
import android.webkit.WebView;

import com.cynovik.guide.game.Settings;
import com.cynovik.guide.normal.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account: the drawer's Log in opens the content server's sign-in page; signing in there
 * lands the user back on the guide list, with Log out and the scoreboard page in the drawer; Log out
 * asks, forgets the user and shows the sign-in page again.
 */
@Config(qualifiers = "w360dp-h800dp")
public class LoginTest extends ServerTest {

    @BeforeClass
    public static void editContent() throws Exception {
        // no server menus: the drawer is the app's own
        Path catalog = Host.content.resolve("thingvellir/catalog.json");
        String json = new String(Files.readAllBytes(catalog), "UTF-8");
        Files.write(catalog, (json.substring(0, json.indexOf(",\n  \"menus\"")) + "\n}\n").getBytes("UTF-8"));
    }

    @Test
    public void signInThroughTheServerPageAndOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String server = System.getProperty("guide.server_path");
        Host host = new Host();
        host.launch();
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Café"), 30_000));
        host.current().findViewById(R.id.btn_menu).performClick();
        // The condition is never true, so this simply runs the app for the full 500 ms to let the
        // drawer open.
        host.runUntil(() -> false, 500);
        // Before sign-in the drawer must not offer the scoreboard entry.
        assertFalse(host.screen(), host.screen().contains(app.getString(R.string.menu_scoreboard)));
        assertTrue(host.screen(), host.tap(app.getString(R.string.login)));
        assertTrue(host.runUntil(() -> host.current() instanceof LoginActivity, 5_000));

        // the web view shows the sign-in page; the user signs in with its form
        WebView page = host.find(WebView.class);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith(server + "/index.html#/game/login?"));
        // The test submits the sign-in form as the page would, straight to the server, with
        // redirects off so the 302 and its Location header can be read.
        HttpURLConnection form = (HttpURLConnection) new URL(server + "/game/login?app=thingvellir&email=ranger@example.com&remember_me=true").openConnection();
        form.setInstanceFollowRedirects(false);
        assertEquals(302, form.getResponseCode());
        // Handing the redirect target to the app's WebViewClient must return true: the app handles
        // the URL itself rather than letting the web view load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, form.getHeaderField("Location")));

        assertTrue(host.runUntil(() -> host.current() instanceof MainActivity && host.screen().contains("Café"), 30_000));
        String user = Settings.getInstance().getUserId();
        // The stored id must be all digits, because it is pasted unescaped into the scoreboard URL
        // checked below.
        assertTrue(user, user.matches("\\d+"));
        host.current().findViewById(R.id.btn_menu).performClick();
        host.runUntil(() -> false, 500);
        assertTrue(host.screen(), host.tap(app.getString(R.string.menu_scoreboard)));
        assertTrue(host.runUntil(() -> host.current() instanceof WebViewActivity, 5_000));
        assertEquals(server + "/index.html#/leaderboard/thingvellir/en?user_id=" + user, shadowOf(host.find(WebView.class)).getLastLoadedUrl());

        // Back from the scoreboard to the guide list, whose drawer now shows Log out.
        host.leave();
        host.runUntil(() -> false, 500);
        host.current().findViewById(R.id.btn_menu).performClick();
        host.runUntil(() -> false, 500);
        assertTrue(host.screen(), host.tap(app.getString(R.string.logout)));
        host.runUntil(() -> host.dialog().contains(app.getString(R.string.yes)), 2_000);
        assertTrue(host.dialog(), host.tap(app.getString(R.string.yes)));
        assertTrue(host.runUntil(() -> host.current() instanceof LoginActivity, 5_000));
        // Logging out clears the stored user id, and the sign-in page is loaded again.
        assertNull(Settings.getInstance().getUserId());
        assertTrue(shadowOf(host.find(WebView.class)).getLastLoadedUrl().startsWith(server + "/index.html#/game/login?"));
    }
}
