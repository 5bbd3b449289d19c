/*
 * Checks that tapping the café row of the guide list opens a MarkerPage. The title bar must show
 * the marker's title and subtitle, and the web view must show the same bytes as the content's
 * marker 303 index page.
 */
package com.cynovik.guide;

import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A marker row of the guide list opens the marker's page: its title, subtitle and its own index page. */
@Config(qualifiers = "w360dp-h800dp")
public class MarkerPageTest extends ServerTest {

    @Test
    public void markerRowOpensItsIndexPage() throws Exception {
        Host host = new Host();
        host.launch();
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Café"), 30_000));

        // the café's type has no bundled pin: the page shows its own
        assertTrue(host.tap("Café"));
        assertTrue(host.screen(), host.runUntil(() -> host.current() instanceof MarkerPage, 5_000));
        // Runs the app half a second more so the title bar and page are filled before they are
        // read.
        host.runUntil(() -> false, 500);
        assertEquals("Café", ((TextView) host.current().findViewById(R.id.title_bar_title)).getText().toString());
        assertEquals("Soup and coffee", ((TextView) host.current().findViewById(R.id.title_bar_subtitle)).getText().toString());
        WebView page = host.find(WebView.class);
        // The loaded URL is a local file URI. Its path is read back so that the shown page can be
        // compared byte for byte with the source file.
        File shown = new File(Uri.parse(shadowOf(page).getLastLoadedUrl()).getPath());
        assertArrayEquals(Files.readAllBytes(Host.content.resolve("thingvellir/markers/303/index.html")), Files.readAllBytes(shown.toPath()));
    }
}
