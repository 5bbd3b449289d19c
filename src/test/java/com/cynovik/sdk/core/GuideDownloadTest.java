/*
 * Runs a full download against a MockWebServer: the SDK is pointed at the server's /cms path, the
 * DownloadService is bound by hand through Robolectric's shadow, and the events from downloadItem
 * are collected while the main looper is pumped. Once the finish event and the tours file appear,
 * the test checks the unpacked folder, the deleted zip, the downloaded flag and the recorded tours
 * list. It also checks the last progress value and the POST body of the second request. The SDK's
 * singletons outlive the test, so everything it writes is deleted at the end.
 */
package com.cynovik.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.cynovik.downloader.service.DownloadService;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.util.LfyResource;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * A tour download through DownloadManager, DownloadTaskManager and the bound DownloadService: the
 * zip comes from the server, is unpacked to files/<id>_<locale>/ and the guide counts as downloaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GuideDownloadTest {

    /**
     * Arguments alternate between entry name and content; an odd count throws on the last name.
     * Closing the stream writes the zip's directory, which must happen before toByteArray.
     */
    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    @Test
    public void tourDownloadUnpacksRenamesAndRecordsTheGuide() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MockWebServer server = new MockWebServer();
        // The plist is named after original_product_id orig7 and is later expected as 7_en.plist,
        // renamed by item id.
        byte[] body = zip("orig7_en.plist", "<plist version=\"1.0\"><dict/></plist>", "img/a.txt", "a");
        // Two identical responses are queued, one for each request the download makes.
        for (int i = 0; i < 2; i++) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        }
        server.start();
        LfyMaster master = LfyMaster.getInstance();
        master.initWithAppKey(app, "test-app");
        master.setServerPath(server.url("/cms").toString());

        // the host's part: the app's bindService reaches the DownloadService's binder
        Intent intent = new Intent(app, DownloadService.class);
        // setupService creates the service and runs its onCreate, so its binder is ready to be
        // returned.
        DownloadService service = Robolectric.setupService(DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.onBind(intent));

        LfyCatalogItem item = new LfyCatalogItem(new JSONObject("{\"id\":7,\"product_id\":\"p7\","
                + "\"original_product_id\":\"orig7\",\"latitude\":\"64.1\",\"longitude\":\"-21.9\",\"revision\":3,"
                + "\"locale_game\":[{\"language_code\":\"en\",\"title\":\"Walk\"}]}"), null,
                (CatalogManager) master.getCatalogManager());
        LfyCatalogItem.LocaleResource en = item.getLocales().get("en");
        LfyMaster.LfyDownloadManager downloads = master.getDownloadManager();
        List<LfyMaster.DownloadEvent> events = new ArrayList<>();
        downloads.downloadItem(item, en, null, null).subscribe(events::add);
        File tours = LfyResource.getDownloadedToursFile();
        // Polls for at most 400 rounds of about 50 ms each, around 20 s. Each round runs every
        // task queued on the main looper and then sleeps, and the loop stops once the tours file
        // exists and the last event is a finish.
        for (int i = 0; i < 400 && !(tours.exists() && !events.isEmpty()
                && events.get(events.size() - 1) instanceof LfyMaster.DownloadEventFinish); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        File folder = new File(LfyResource.getFilesRootPath(), "7_en");
        // The events go in the failure message, so an error event shows up when unpacking did not
        // happen.
        assertTrue(events.toString(), new File(folder, "7_en.plist").isFile());
        assertTrue(new File(folder, "img/a.txt").isFile());
        // The zip is cached under the same id and locale, and it is removed after unpacking.
        assertFalse(new File(LfyResource.getCacheRootPath(), "7_en.zip").exists());
        assertTrue(downloads.isDownloadedItem(item, en));
        assertTrue(((CatalogManager) master.getCatalogManager()).loadToursFromFile(tours).contains(item));
        // progress is reported as a percentage
        float progress = 0;
        // Only the last progress event counts, and it must read 100.
        for (LfyMaster.DownloadEvent event : events) {
            if (event instanceof LfyMaster.DownloadEventProgress) {
                progress = ((LfyMaster.DownloadEventProgress) event).progress;
            }
        }
        assertEquals(100f, progress, 0f);
        // the tour's parameters go as the POST body (the size check, then the download)
        server.takeRequest();
        RecordedRequest request = server.takeRequest();
        assertEquals("/cms/downloader/get_product/", request.getPath());
        assertEquals("POST", request.getMethod());
        // The body starts with the app key, the item's revision 3, the locale and the item id 7,
        // in that order.
        assertTrue(request.getBody().readUtf8().startsWith("catalog_name=test-app&catalog_revision=3&locale=en&tour_id=7&"));
        server.shutdown();
        // the SDK's singletons outlive the test: the next one must not find this guide
        FileUtils.deleteQuietly(tours);
        FileUtils.deleteQuietly(folder);
    }
}
