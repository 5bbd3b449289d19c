/*
 * On a first start, the downloading-catalogue text must be on screen straight after launch, before
 * any waiting. Once loading ends, a guide and its Games header must be listed.
 */
package com.cynovik.guide.normal;

import com.cynovik.guide.Host;
import com.cynovik.guide.R;
import com.cynovik.guide.ServerTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/** The first start loads the catalogue and the markers from the content server, then lists the guides. */
public class StartTest extends ServerTest {

    @Test
    public void firstStartDownloadsTheCatalogueThenListsTheGuides() throws Exception {
        Host host = new Host();
        host.launch();
        // This is read before any runUntil, while the download is still under way.
        assertTrue(host.screen(), host.screen().contains(RuntimeEnvironment.getApplication().getString(R.string.downloading_catalog)));

        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Treasures of the rift"), 30_000));
        assertTrue(host.screen(), host.screen().contains("Games"));
    }
}
