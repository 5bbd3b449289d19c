/*
 * Runs the app under Robolectric for a set time, as a launcher rather than an assertion test. It
 * steps the host's looper about ten times a second and prints the activity class and screen text
 * whenever the text changes. At the end it saves a PNG of the screen, which needs the native
 * graphics mode set on the class.
 */
package com.cynovik.guide;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app the way Android would, with Robolectric as the host (a program, not a test: the
 * README's start command runs it alone, and the build's test run leaves it out). The content
 * server's stand-in starts on the sample content, then the Application, then the activity of the
 * manifest's LAUNCHER intent; {@link Host} does the host's part and nothing a user would do. What
 * the screen shows is printed whenever it changes, and a PNG of it is saved to target/screen.png.
 *
 * -Dstart.seconds: how long the app runs (default 30).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTest {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.launch();
        // Long.getLong reads the system property or falls back to 30. For example,
        // -Dstart.seconds=5 gives an end 5000 ms from now.
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 30) * 1000;
        String last = "";
        while (System.currentTimeMillis() < end) {
            host.step();
            String screen = host.screen();
            // Comparing with the last printed text keeps an unchanged screen from being printed on
            // every step.
            if (!screen.equals(last)) {
                System.out.println("==== " + host.current().getClass().getName());
                System.out.print(screen);
                last = screen;
            }
            // The sleep paces the loop in real time, so the run lasts the given seconds rather
            // than as long as steps take.
            Thread.sleep(100);
        }
        File png = new File("target/screen.png");
        host.savePng(png);
        System.out.println("==== saved " + png.getAbsolutePath());
    }
}
