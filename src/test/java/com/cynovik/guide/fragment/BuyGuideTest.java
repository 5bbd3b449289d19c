/*
 * Opens a paid guide, taps its price button and runs the app for two seconds so the payment
 * provider can answer. Three checks follow: the label is unchanged, the detail screen's callback
 * logged a failed payment, and nothing of guide 104 was stored or requested.
 */
package com.cynovik.guide.fragment;

import android.widget.TextView;

import com.cynovik.guide.Host;
import com.cynovik.guide.R;
import com.cynovik.guide.ServerTest;
import com.cynovik.guide.normal.GuideDetailActivity;
import com.cynovik.sdk.core.util.LfyResource;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A paid guide shows its price on the button; paying goes to the build's payment provider,
 * which has no store and answers unpaid: the button stays the price and nothing is downloaded.
 */
@Config(qualifiers = "w360dp-h800dp")
public class BuyGuideTest extends ServerTest {

    @Test
    public void aPaidGuideShowsItsPriceAndStaysUnpaid() throws Exception {
        Host host = new Host();
        host.launch();
        GuideDetailActivity a = Taps.openGuide(host, "Öxarárfoss walk");
        TextView buy = a.findViewById(R.id.btn_install);
        assertEquals("€2.99", buy.getText().toString());

        buy.performClick();
        // A condition that is never true makes runUntil simply run the app for the full 2 s, time
        // for the provider's answer to arrive.
        host.runUntil(() -> false, 2_000);
        assertEquals("€2.99", buy.getText().toString());
        // the provider's answer came back to the screen's callback
        assertTrue(ShadowLog.getLogsForTag(GuideDetailCallback.class.getName()).stream()
                .anyMatch(log -> log.msg.startsWith("payment failed")));
        assertFalse(new File(LfyResource.getFilesRootPath(), "104_en").exists());
        // The missing folder alone would also fit a download that started and then failed; the
        // server log shows no product request was ever made.
        assertFalse(Files.readString(Paths.get("target/content-server.log")).contains("/downloader/get_product/"));
    }
}
