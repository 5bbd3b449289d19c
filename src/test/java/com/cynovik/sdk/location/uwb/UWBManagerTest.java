/*
 * Stands up a MockWebServer with two queued WebSocket upgrades to play a guide's UWB local server.
 * It parses a guide whose local_server_address points at that server and runs UWBManager on tag 7.
 * The first connection answers the subscribe with one position and then closes. The manager must
 * reconnect, which lands on the second upgrade, and subscribe again. The test checks that exactly
 * one position reached the callback and that both subscribe messages carried the key, the method
 * and the feed resource.
 */
package com.cynovik.sdk.location.uwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.indoor.IndoorGuide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The UWB feed of a guide's local server: the tag is subscribed with the guide's key, the
 * positions it sends reach the floor plan, and after the server ends the feed the manager
 * connects and subscribes again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UWBManagerTest {

    @Test
    public void positionsOfTheTagFollowAndTheFeedIsJoinedAgainAfterTheServerEndsIt() throws Exception {
        // MockWebServer's threads write this list while the test thread reads it, hence a
        // thread-safe list.
        List<String> requests = new CopyOnWriteArrayList<>();
        MockWebServer server = new MockWebServer();
        // the first connection sends one position, then the server ends it; the second stays
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                requests.add(text);
                webSocket.send("{\"resource\":\"/feeds/7\",\"body\":{\"datastreams\":["
                        + "{\"id\":\"posX\",\"current_value\":\"4.5\"},{\"id\":\"posY\",\"current_value\":\"6\"}]}}");
                webSocket.close(1001, "restart");
            }
        }));
        // Records the repeated subscribe and sends nothing, so no second position can arrive.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                requests.add(text);
            }

            // Empty: nothing is sent when the second connection opens.
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
            }
        }));
        server.start();
        LfyMaster.getInstance().initWithAppKey(RuntimeEnvironment.getApplication(), "test-app");
        // server.url gives an http URL, and swapping the scheme to ws: gives the WebSocket address
        // of /uwb. The key k1 is what each subscribe must carry.
        String json = "{\"location_detection_method\": \"UWB\", \"local_server_address\": \""
                + server.url("/uwb").toString().replace("http:", "ws:") + "\", \"local_server_api_key\": \"k1\", \"floors\": []}";
        IndoorGuide guide = IndoorGuide.parseConfig(null, "9", "en", new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        List<double[]> positions = new CopyOnWriteArrayList<>();
        // The callback may run off the test thread, so positions also go into a thread-safe list.
        UWBManager manager = new UWBManager(guide, (x, y) -> positions.add(new double[]{x, y}));

        // The tag is set before start, and both subscribes name /feeds/7.
        manager.setTag("7");
        manager.start();
        // the reconnection waits a second on the main looper
        for (int i = 0; i < 100 && requests.size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        manager.stop();
        server.shutdown();

        // Only one position arrives: the first server sent one and the second sent none.
        assertEquals(1, positions.size());
        assertEquals(4.5, positions.get(0)[0], 0);
        assertEquals(6, positions.get(0)[1], 0);
        assertEquals(2, requests.size());
        for (String request : requests) {
            assertTrue(request, request.contains("\"X-ApiKey\":\"k1\"") && request.contains("\"method\":\"subscribe\"")
                    && request.contains("\"resource\":\"/feeds/7\""));
        }
    }
}
