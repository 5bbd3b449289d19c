/*
 * Walks guide 101's English edition through a full install cycle on a device reporting little free
 * space. A 16 MB file is first added to the served content so that a download can be cancelled
 * midway. The file is then removed for a full install. Changing the served content and restarting
 * the app makes an upgrade available. Deleting the install checks the size shown in the dialog.
 * Deleting the guide on the server makes the last download end in a network error. The whole flow
 * shares one download folder and one cache zip name, both checked for leftovers after each
 * failure.
 */
package com.cynovik.guide.fragment;

import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynovik.guide.Host;
import com.cynovik.guide.R;
import com.cynovik.guide.ServerTest;
import com.cynovik.guide.normal.GuideDetailActivity;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.util.LfyResource;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 6: Download (on a nearly full device, "download anyway") runs with progress and can be
 * cancelled; then it unzips the guide and the button turns to Start; a newer revision on the server
 * offers the upgrade; Delete asks with the size and removes the content; a server error shows the
 * network error dialog.
 */
@Config(qualifiers = "w360dp-h800dp")
public class InstallGuideTest extends ServerTest {

    /**
     * Guide 101's English content on the content server, set before the test and changed by it at
     * several steps.
     */
    private static Path en;

    @BeforeClass
    public static void editContent() throws Exception {
        en = Host.content.resolve("thingvellir/guides/101/en");
        // 16 << 20 is 16 MiB; random bytes from a fixed seed keep the file the same on every run
        // and hard to compress, so the download is large and slow enough to cancel.
        byte[] big = new byte[16 << 20];
        new Random(1).nextBytes(big);
        Files.write(en.resolve("big.bin"), big);
    }

    @Test
    public void downloadCancelInstallUpgradeDeleteAndServerError() throws Exception {
        Host host = new Host();
        // a device with 10 MB free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 2560, 2560);
        host.launch();
        GuideDetailActivity a = Taps.openGuide(host, "Almannagjá walk");
        TextView install = a.findViewById(R.id.btn_install);
        ProgressBar progress = a.findViewById(R.id.progress_install);
        File folder = new File(LfyResource.getFilesRootPath(), "101_en");

        downloadAnyway(host, install);
        // Progress above 0 shows the download is underway before the cancel tap.
        assertTrue(host.runUntil(() -> progress.getProgress() > 0, 20_000));
        install.performClick();
        host.runUntil(() -> Taps.dialog() != null, 2_000);
        assertNotNull(Host.find(Taps.dialog(), a.getString(R.string.dialog_title_cancel_download)));
        Taps.press(a.getString(R.string.ok));
        // Only the start of the label is checked, so the install label counts however it ends.
        assertTrue(host.runUntil(() -> install.getText().toString().startsWith(a.getString(R.string.btn_install)), 10_000));
        // A cancelled download must leave neither the partial zip in the cache nor the guide's
        // folder.
        assertFalse(new File(LfyResource.getCacheRootPath(), "101_en.zip").exists());
        assertFalse(folder.exists());

        Files.delete(en.resolve("big.bin"));
        // The storage dialog appears again for the smaller guide, as downloadAnyway asserts it.
        downloadAnyway(host, install);
        assertTrue(host.runUntil(() -> a.getString(R.string.btn_start).contentEquals(install.getText()), 20_000));
        // The plist named after the folder shows the zip was unpacked, not just downloaded.
        assertTrue(new File(folder, "101_en.plist").isFile());

        // a newer revision on the server, seen when the app starts again
        Files.writeString(en.resolve("wp3.html"), "<p>A third stop.</p>");
        host.leave();
        // Two leaves close the detail and main screens, so the next launch starts fresh and checks
        // the server again.
        host.leave();
        host.launch();
        LfyMaster.LfyDownloadManager downloads = LfyMaster.getInstance().getDownloadManager();
        assertTrue(host.runUntil(() -> {
            // The guide is looked up on each check rather than held, so the check uses whatever
            // catalog is current.
            LfyCatalogItem guide = LfyMaster.getInstance().getCatalogManager().findGuideById("101");
            return downloads.isItemUpgradeAvailable(guide, guide.getLocale("en"));
        }, 20_000));
        GuideDetailActivity b = Taps.openGuide(host, "Almannagjá walk");
        TextView start = b.findViewById(R.id.btn_install);
        start.performClick();
        host.runUntil(() -> Taps.dialog() != null, 2_000);
        assertNotNull(Host.find(Taps.dialog(), b.getString(R.string.dialog_title_upgrade_available)));
        Taps.press(b.getString(R.string.upgrade));
        // wp3.html exists only in the new revision, so its file shows the upgrade was really
        // installed.
        assertTrue(host.runUntil(() -> new File(folder, "wp3.html").isFile()
                && b.getString(R.string.btn_start).contentEquals(start.getText()), 20_000));

        b.findViewById(R.id.btn_delete_content).performClick();
        host.runUntil(() -> Taps.dialog() != null, 2_000);
        // The size is formatted to one decimal and parsed back, as the dialog's float argument;
        // for example 1,258,291 bytes is 1.19999… MB, formatted as "1.2" and passed as 1.2.
        String size = String.format("%.1f", FileUtils.sizeOfDirectory(folder) / 1024f / 1024f);
        assertNotNull(Host.find(Taps.dialog(), b.getString(R.string.dialog_message_delete_content, Float.parseFloat(size))));
        Taps.press(b.getString(R.string.ok));
        assertTrue(host.runUntil(() -> !folder.exists() && start.getText().toString().startsWith(b.getString(R.string.btn_install)), 5_000));

        // the server has the guide no more: after its retries (30 s) the download fails
        FileUtils.deleteDirectory(en.toFile());
        downloadAnyway(host, start);
        assertTrue(host.runUntil(() -> Taps.dialog() != null
                && Host.find(Taps.dialog(), b.getString(R.string.dialog_network_error_title)) != null, 45_000));
        assertTrue(start.getText().toString().startsWith(b.getString(R.string.btn_install)));
        // A failed download must leave no zip behind in the cache.
        assertFalse(new File(LfyResource.getCacheRootPath(), "101_en.zip").exists());
    }

    /** Download, and on the storage dialog, "Download anyway". */
    private static void downloadAnyway(Host host, TextView install) throws Exception {
        // Every call expects the storage dialog, so it only fits while the device still reports
        // low free space.
        install.performClick();
        host.runUntil(() -> Taps.dialog() != null, 2_000);
        assertNotNull(Host.find(Taps.dialog(), install.getContext().getString(R.string.dialog_title_storage_almost_full)));
        Taps.press(install.getContext().getString(R.string.download_anyway));
    }
}
