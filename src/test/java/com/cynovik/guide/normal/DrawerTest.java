/*
 * Tests the side drawer with content edited once for the whole class. The catalogue is cut before
 * its menus, so the drawer shows the app's own items, and the walk's video is replaced by 3 MB of
 * data. A single test then opens each item in turn and checks the screen, loaded URL or started
 * intent it leads to. The steps depend on each other: the tour downloaded through the News link is
 * the one the delete item then measures and removes.
 */
package com.cynovik.guide.normal;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.cynovik.guide.AboutActivity;
import com.cynovik.guide.Host;
import com.cynovik.guide.R;
import com.cynovik.guide.ServerTest;
import com.cynovik.museum.BlogActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own drawer (a catalogue without server menus): News shows the announcement
 * blog and follows its tour link, Imprint the imprint page, Redeem the redeem form, Rate the store
 * page; after a tour is downloaded, Delete downloaded tours tells its size and removes it.
 */
@Config(qualifiers = "w360dp-h800dp")
public class DrawerTest extends ServerTest {

    @BeforeClass
    public static void editContent() throws Exception {
        Path catalog = Host.content.resolve("thingvellir/catalog.json");
        String json = new String(Files.readAllBytes(catalog), "UTF-8");
        // Keeps the JSON up to the menus key and closes the object. The key must follow a comma
        // and a newline exactly as written here, or indexOf returns -1 and substring throws.
        Files.write(catalog, (json.substring(0, json.indexOf(",\n  \"menus\"")) + "\n}\n").getBytes("UTF-8"));
        // the walk's English content weighs 3 MB
        byte[] video = new byte[3 << 20];
        new Random(1).nextBytes(video);
        Files.write(Host.content.resolve("thingvellir/guides/101/en/video.mp4"), video);
    }

    @Test
    public void drawerItems() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        host.launch();
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Café"), 30_000));

        // News: the announcement, whose tour link opens the tour
        host.openDrawer();
        // The News item uses the menu_about string and opens BlogActivity.
        assertTrue(host.tap(app.getString(R.string.menu_about)));
        assertTrue(host.runUntil(() -> host.current() instanceof BlogActivity, 5_000));
        host.runUntil(() -> host.find(WebView.class) != null, 2_000);
        WebView blog = host.find(WebView.class);
        // The loaded page must be the blog's index.html from the server, byte for byte, read from
        // the local file it was loaded from.
        assertArrayEquals(Files.readAllBytes(Host.content.resolve("thingvellir/blogs/0/index.html")),
                Files.readAllBytes(new File(Uri.parse(shadowOf(blog).getLastLoadedUrl()).getPath()).toPath()));
        // The tour link goes straight to the WebViewClient, as a tap inside the page would.
        shadowOf(blog).getWebViewClient().shouldOverrideUrlLoading(blog, "cynovik://show_tour/101");
        assertTrue(host.runUntil(() -> host.current() instanceof GuideDetailActivity, 5_000));
        assertEquals("Almannagjá walk", host.current().getTitle().toString());

        // the walk downloaded from its detail screen
        host.current().findViewById(R.id.btn_install).performClick();
        // The installed icon showing marks the download as finished.
        assertTrue(host.screen(), host.runUntil(() -> host.current().findViewById(R.id.ic_installed).isShown(), 30_000));
        // Two backs, from the detail screen and then the blog, return to the list, which now has a
        // downloaded-tours section.
        host.leave();
        host.leave();
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains(app.getString(R.string.section_title_downloaded_tours)), 2_000));

        // Delete downloaded tours, with the size
        host.openDrawer();
        assertTrue(host.screen(), host.tap(app.getString(R.string.menu_delete_tours)));
        host.runUntil(() -> !host.dialog().isEmpty(), 2_000);
        // The expected message is formatted with 3.0, matching the 3 MB written in editContent.
        assertTrue(host.dialog(), host.dialog().contains(app.getString(R.string.dialog_message_delete_content, 3.0f)));
        assertTrue(host.tap(app.getString(R.string.ok)));
        assertTrue(host.screen(), host.runUntil(() -> !host.screen().contains(app.getString(R.string.section_title_downloaded_tours)), 5_000));
        // With nothing left to delete, the item is gone from the drawer too.
        assertFalse(host.screen(), host.screen().contains(app.getString(R.string.menu_delete_tours)));

        // Imprint
        host.openDrawer();
        assertTrue(host.tap(app.getString(R.string.menu_imprint)));
        assertTrue(host.runUntil(() -> host.current() instanceof AboutActivity, 5_000));
        host.runUntil(() -> host.find(WebView.class) != null, 2_000);
        assertEquals("file:///android_asset/about_company.html", shadowOf(host.find(WebView.class)).getLastLoadedUrl());
        host.leave();

        // Rate this app: the store's page of the app
        host.openDrawer();
        assertTrue(host.tap(app.getString(R.string.menu_rate_app)));
        host.runUntil(() -> false, 300);
        // The rate item opens no screen of the app, so the last intent Host recorded is checked
        // instead.
        Intent rate = host.startedIntents.get(host.startedIntents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // A market link that carries the app's own package name.
        assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());

        // Redeem a code: the form over the list
        host.openDrawer();
        assertTrue(host.tap(app.getString(R.string.menu_redeem)));
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains(app.getString(R.string.btn_redeem)), 2_000));
    }
}
