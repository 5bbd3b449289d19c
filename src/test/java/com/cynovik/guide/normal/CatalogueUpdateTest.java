/*
 * Launches the app, rewrites the game's item file on the test content server with a later
 * modification time, then relaunches. The new title must replace the old one. The edit falls
 * between the two launches, so only the second start can show it.
 */
package com.cynovik.guide.normal;

import com.cynovik.guide.Host;
import com.cynovik.guide.ServerTest;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A newer catalogue on the content server shows when the app starts again. */
public class CatalogueUpdateTest extends ServerTest {

    @Test
    public void newerCatalogueShowsOnTheNextStart() throws Exception {
        Host host = new Host();
        host.launch();
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Treasures of the rift"), 30_000));

        // the game is renamed on the server, which raises the catalogue's revision
        Path item = Host.content.resolve("thingvellir/guides/103/item.json");
        Files.write(item, new String(Files.readAllBytes(item), "UTF-8").replace("Treasures of the rift", "Treasures of the gorge").getBytes("UTF-8"));
        // The time is set ten seconds ahead, so the file is later than anything the first launch
        // read.
        Files.setLastModifiedTime(item, FileTime.fromMillis(System.currentTimeMillis() + 10_000));

        host.leave();
        host.launch();
        assertTrue(host.screen(), host.runUntil(() -> host.screen().contains("Treasures of the gorge"), 30_000));
        // The old title must be gone, not merely joined by the new one.
        assertFalse(host.screen(), host.screen().contains("Treasures of the rift"));
    }
}
