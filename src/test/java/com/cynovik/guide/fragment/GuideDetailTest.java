/*
 * Opens the Almannagjá walk from the list and checks its detail page against the served content.
 * The same screen is then switched to Icelandic and back through the language dialog, with the map
 * preview's pin following the texts. Last, the intro audio button is tapped twice. The first tap
 * must download the English audio file and start playback. The second tap pauses it, checked
 * through the activity's callback as well as the button's label.
 */
package com.cynovik.guide.fragment;

import android.view.ViewGroup;
import android.widget.TextView;

import com.cynovik.guide.Host;
import com.cynovik.guide.R;
import com.cynovik.guide.ServerTest;
import com.cynovik.guide.normal.GuideDetailActivity;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.util.LfyResource;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A guide's page from the list: image, title, text, location, count, sponsor and map
 * preview; another language switches the texts; the intro audio downloads, plays and pauses.
 */
@Config(qualifiers = "w360dp-h800dp")
public class GuideDetailTest extends ServerTest {

    @Test
    public void detailShowsTheGuideSwitchesLanguageAndPlaysTheIntro() throws Exception {
        Host host = new Host();
        // an intro that plays for a minute (the sample's lasts a fraction of a second)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        host.launch();
        GuideDetailActivity a = Taps.openGuide(host, "Almannagjá walk");
        // A never-true condition just runs the app for 500 ms, letting the images, texts and map
        // preview load before the screen is read.
        host.runUntil(() -> false, 500);
        String screen = host.screen();
        // Passing the whole screen text as the assertion message means a failure shows what was
        // actually displayed.
        for (String text : new String[]{"Almannagjá walk", "Þingvellir", "A short walk down into the rift, with two stops.",
                "Friends of the park", "Supporting the walk", "The walk is kept up by the friends of the park."}) {
            assertTrue(screen, screen.contains(text));
        }
        assertEquals("2", ((TextView) a.findViewById(R.id.location_numbers)).getText().toString());
        String server = LfyMaster.getInstance().getServerPath();
        // The Fresco controller's string form carries the URI it loads, so the request path can be
        // checked against the server address without fetching the image.
        assertTrue(((SimpleDraweeView) a.findViewById(R.id.guide_image)).getController().toString()
                .contains("uri=" + server + "/store/get_tour_image/thingvellir/101/"));
        assertTrue(((SimpleDraweeView) a.findViewById(R.id.sponsor_image)).getController().toString()
                .contains("uri=" + server + "/store/resource/stream/thingvellir/sponsor/1/"));
        // the map preview, once, with the guide's pin
        ViewGroup map = a.findViewById(R.id.guide_map_fragment);
        // Exactly one child: a second map view here would mean the preview was added twice.
        assertEquals(1, map.getChildCount());
        assertNotNull(Host.find(map, "Almannagjá walk"));

        a.findViewById(R.id.btn_select_language).performClick();
        host.runUntil(() -> Taps.dialog() != null, 2_000);
        // Choosing the row only records the choice; the 300 ms run that follows lets the texts and
        // the pin's title be rebuilt.
        Taps.row(Taps.dialog(), "Icelandic");
        host.runUntil(() -> false, 300);
        screen = host.screen();
        assertTrue(screen, screen.contains("Almannagjá ganga") && screen.contains("Stutt ganga niður í gjána."));
        assertFalse(screen, screen.contains("A short walk"));
        assertNotNull(Host.find(map, "Almannagjá ganga"));

        a.findViewById(R.id.btn_select_language).performClick();
        host.runUntil(() -> Taps.dialog() != null, 2_000);
        // Switching back to English keeps the audio checks below on the en locale, whose file is
        // expected on disk.
        Taps.row(Taps.dialog(), "English");
        TextView audio = a.findViewById(R.id.btn_audio);
        audio.performClick();
        GuideDetailFrag frag = a.getCurrentFrag();
        // runUntil returns whether the condition was met; 10 s covers downloading the audio before
        // the label turns to playing.
        assertTrue(host.runUntil(() -> a.getString(R.string.audio_playing).contentEquals(audio.getText()), 10_000));
        assertTrue(LfyResource.getGuideAudio(frag.getGuide(), frag.getGuide().getLocale("en")).isFile());
        assertTrue(a.getCallback().isAudioPlaying(frag, frag.getGuide().getLocale("en")));
        // The pause is checked with no further run time, so the second tap must change the label
        // and the playing state at once.
        audio.performClick();
        assertEquals(a.getString(R.string.audio_play), audio.getText().toString());
        assertFalse(a.getCallback().isAudioPlaying(frag, frag.getGuide().getLocale("en")));
    }
}
