package com.cynovik.guide.normal;

import com.cynovik.guide.Host;
import com.cynovik.guide.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/** Job 1: the first start loads the catalogue and the markers from the content server, then lists the guides. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Host.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Host.stopServer();
    }

    @Test
    public void firstStartDownloadsTheCatalogueThenListsTheGuides() throws Exception {
        Host host = new Host();
        host.launch();
        assertTrue(host.screen(), host.screen().contains(RuntimeEnvironment.getApplication().getString(R.string.downloading_catalog)));

        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Treasures of the rift"), 30_000));
        assertTrue(host.screen(), host.screen().contains("Games"));
    }
}
