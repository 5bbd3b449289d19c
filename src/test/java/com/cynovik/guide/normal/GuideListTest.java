/*
 * This test runs the app end to end against the content server set up by ServerTest, driving it
 * through Host. Order on screen is checked by comparing indexOf positions in Host.screen()'s text
 * dump. The steps build on each other: the list is first loaded, then re-sectioned by a simulated
 * location, then searched. A guide is opened, the test returns to the list, and it searches again.
 * Each wait uses runUntil with a time limit and then reads the dump again.
 */
package com.cynovik.guide.normal;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.appcompat.widget.SearchView;

import com.cynovik.guide.Host;
import com.cynovik.guide.R;
import com.cynovik.guide.ServerTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The guides list under their categories and the café under its marker category; with a
 * location 5 km off, the guides list under Nearby; search narrows the list to the walks, the unpaid one with its price; a guide row opens
 * the guide's detail screen; back on the list, a new search and its clearing take the whole list.
 */
@Config(qualifiers = "w360dp-h800dp")
public class GuideListTest extends ServerTest {

    @Test
    public void sectionsSearchPriceAndOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting both location permissions before launch means they already hold when the list
        // first looks for a location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Host host = new Host();
        host.launch();
        // Seeing Café means both the catalogue and the markers have arrived. The first download
        // gets 30 seconds.
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Café"), 30_000));
        String screen = host.screen();
        assertTrue(screen, screen.indexOf("Food and drink") < screen.indexOf("Café"));
        assertTrue(screen, screen.indexOf("Café") < screen.indexOf("Games"));
        assertTrue(screen, screen.indexOf("Games") < screen.indexOf("Treasures of the rift"));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(64.21);
        here.setLongitude(-21.13);
        here.setTime(System.currentTimeMillis());
        // The shadow LocationManager delivers this fix as if it came from GPS, after the list is
        // already shown.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // "5 Km" appearing is the sign that distances were computed from the simulated fix.
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("5 Km"), 5_000));
        screen = host.screen();
        assertTrue(screen, screen.indexOf(app.getString(R.string.section_title_nearby)) < screen.indexOf("Treasures of the rift"));
        // Once its guide is listed under Nearby, the Games header must be gone from the screen.
        assertFalse(screen, screen.contains("Games"));

        ((SearchView) host.current().findViewById(R.id.search_view)).setQuery("walk", false);
        // This result isn't asserted; the checks that follow decide the outcome.
        host.runUntil(() -> !host.screen().contains("Treasures of the rift"), 5_000);
        screen = host.screen();
        // The trailing newline requires the Öxarárfoss title to end its line in the dump. The
        // €2.99 shows that the unpaid walk's price is listed.
        assertTrue(screen, screen.contains("Almannagjá walk") && screen.contains("Öxarárfoss walk\n") && screen.contains("€2.99"));
        assertFalse(screen, screen.contains("Treasures of the rift") || screen.contains("Café"));

        assertTrue(host.tap("Öxarárfoss walk"));
        host.runUntil(() -> host.current() instanceof GuideDetailActivity, 5_000);
        // The detail activity's title is the guide's title.
        assertEquals("Öxarárfoss walk", host.current().getTitle().toString());

        // back on the list, a search and its clearing take the whole list
        host.leave();
        // After leave the current activity is the list again, so the SearchView is looked up anew.
        SearchView search = host.current().findViewById(R.id.search_view);
        search.setQuery("treasures", false);
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Treasures of the rift"), 5_000));
        search.setQuery("", false);
        // The quiz matches neither search, so its return shows that clearing the query lists
        // everything.
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Visitor centre quiz"), 5_000));
    }
}
