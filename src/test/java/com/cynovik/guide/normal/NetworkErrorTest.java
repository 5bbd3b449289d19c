/*
 * The server property is pointed at a local port nobody listens on, the app is launched, and the
 * test expects the network error dialog, whose OK finishes the activity.
 */
package com.cynovik.guide.normal;

import com.cynovik.guide.Host;
import com.cynovik.guide.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import static org.junit.Assert.assertTrue;

/** A first start that can't reach the content server shows the network error dialog, and OK closes the app's screen. */
@RunWith(RobolectricTestRunner.class)
public class NetworkErrorTest {

    @BeforeClass
    public static void noServer() throws Exception {
        // ServerSocket(0) picks an unused port, and try-with-resources closes it at once, so
        // connections to it fail. Doing this in @BeforeClass sets the property before the app
        // starts.
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("guide.server_path", "http://127.0.0.1:" + s.getLocalPort());
        }
    }

    @Test
    public void firstStartWithoutServerShowsTheNetworkError() throws Exception {
        Host host = new Host();
        host.launch();
        String title = RuntimeEnvironment.getApplication().getString(R.string.dialog_network_error_title);
        assertTrue(host.dialog(), host.runUntil(() -> host.dialog().contains(title), 20_000));
        assertTrue(host.tap(RuntimeEnvironment.getApplication().getString(R.string.ok)));
        // runUntil's result is ignored here because the assert below checks the same condition.
        host.runUntil(() -> host.current().isFinishing(), 2_000);
        assertTrue(host.current().isFinishing());
    }
}
