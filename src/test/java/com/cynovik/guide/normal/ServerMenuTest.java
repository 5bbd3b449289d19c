/*
 * Before the test, three URL menus are appended in place to the sample catalogue. The app is then
 * launched and its drawer walked. The drawer is opened again before each tap. Each tap is checked
 * by the activity it opens, the URL its WebView loaded, or the last intent Host recorded, and
 * leave returns to the list. The catalogue edit persists on disk, so every test in the class sees
 * the extra menus.
 */
package com.cynovik.guide.normal;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.cynovik.guide.Host;
import com.cynovik.guide.R;
import com.cynovik.guide.ServerTest;
import com.cynovik.guide.WebViewActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The catalogue's menus: they fill the drawer (but the guides and map entries); a blog entry
 * shows that blog, a web address its page, a feedback link with a phone number dials it, a delete
 * account link is listed, the scoreboard waits for a login, and the redeem entry opens the redeem
 * form.
 */
@Config(qualifiers = "w360dp-h800dp")
public class ServerMenuTest extends ServerTest {

    @BeforeClass
    public static void editContent() throws Exception {
        Path catalog = Host.content.resolve("thingvellir/catalog.json");
        String json = new String(Files.readAllBytes(catalog), "UTF-8");
        // The Website URL is built from guide.server_path so the page comes from the same content
        // server. The "+" of the feedback phone query is percent-encoded as %2B.
        String more = ",\n      {\"id\": 6, \"menu_type\": \"TYPE_URL\", \"title\": {\"en\": \"Website\"}, \"url\": \"" + System.getProperty("guide.server_path") + "/page/visit\"}"
                + ",\n      {\"id\": 7, \"menu_type\": \"TYPE_URL\", \"title\": {\"en\": \"Call us\"}, \"url\": \"cynovik://feedback?phone=%2B3544822660\"}"
                + ",\n      {\"id\": 8, \"menu_type\": \"TYPE_URL\", \"title\": {\"en\": \"Delete my account\"}, \"url\": \"cynovik://delete_account\"}";
        // The index is the last closing brace before the last "]", that is, the end of the final
        // element of the final array. Example: for "...{\"id\": 5}\n]}", the new entries go
        // between "5}" and "\n]".
        int end = json.lastIndexOf("}", json.lastIndexOf("]"));
        Files.write(catalog, (json.substring(0, end + 1) + more + json.substring(end + 1)).getBytes("UTF-8"));
    }

    @Test
    public void serverMenusFillTheDrawer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        host.launch();
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Café"), 30_000));

        host.openDrawer();
        String drawer = host.screen();
        assertTrue(drawer, drawer.contains("News") && drawer.contains("Redeem a code") && drawer.contains("Website")
                && drawer.contains("Call us") && drawer.contains("Delete my account"));
        // no guides or map entries; no scoreboard before logging in
        assertFalse(drawer, drawer.contains("Guides") || drawer.contains("CheckedTextView: Map") || drawer.contains("Scoreboard"));

        assertTrue(host.tap("News"));
        assertTrue(host.runUntil(() -> host.current() instanceof WebViewActivity, 5_000));
        host.runUntil(() -> host.find(WebView.class) != null, 2_000);
        // The WebView loaded a file URI. Uri.parse(...).getPath() turns it into a local path, and
        // the bytes must equal the blog's English HTML.
        assertArrayEquals(Files.readAllBytes(Host.content.resolve("thingvellir/blogs/1/en.html")),
                Files.readAllBytes(new File(Uri.parse(shadowOf(host.find(WebView.class)).getLastLoadedUrl()).getPath()).toPath()));
        host.leave();

        host.openDrawer();
        assertTrue(host.tap("Website"));
        assertTrue(host.runUntil(() -> host.current() instanceof WebViewActivity, 5_000));
        host.runUntil(() -> host.find(WebView.class) != null, 2_000);
        // A plain web menu loads its URL unchanged.
        assertEquals(System.getProperty("guide.server_path") + "/page/visit", shadowOf(host.find(WebView.class)).getLastLoadedUrl());
        host.leave();

        host.openDrawer();
        assertTrue(host.tap("Call us"));
        // With a condition that is never true, runUntil just runs the loop for 300 ms so the tap's
        // intent gets started.
        host.runUntil(() -> false, 300);
        // The dial intent is the last one Host recorded.
        Intent dial = host.startedIntents.get(host.startedIntents.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI holds the decoded "+" from the menu's percent-encoded query.
        assertEquals("tel:+3544822660", dial.getDataString());

        host.openDrawer();
        assertTrue(host.tap("Redeem a code"));
        // The redeem form is recognised by its button's text.
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains(app.getString(R.string.btn_redeem)), 2_000));
    }
}
