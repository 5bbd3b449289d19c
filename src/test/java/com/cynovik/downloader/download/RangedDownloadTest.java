/*
 * Runs the downloader against a local HTTP server whose dispatcher answers every Range request
 * with a 206 capped at SHORT bytes, so each block takes several partial answers. One test
 * downloads a new file whose last block is a single byte; the other seeds the database and a
 * half-written file so that a paused download resumes. Both wait for the listener's finish event
 * and then compare the bytes on disk with the generated data.
 */
package com.cynovik.downloader.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.cynovik.downloader.network.HttpConn;
import com.cynovik.downloader.service.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Random;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads in blocks from a server that serves byte ranges, each answer cut at SHORT bytes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RangedDownloadTest {
    private static final int BLOCK = DownloadService.MAX_BLOCK_SIZE;
    private static final int SHORT = 800_000;

    private final MockWebServer server = new MockWebServer();
    /**
     * Written from the server's threads while the test reads it, hence a copy-on-write list.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private byte[] data;
    private Application app;
    private DownloadHelper helper;
    /**
     * Filled by RecordingListener with "finish <uid>" or "error <uid> <code>".
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        HttpConn.checkNetwork2(app);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String range = request.getHeader("Range");
                ranges.add(range);
                // Requests must give both ends, as in "bytes=0-99"; an open end such as "bytes=5-"
                // has no second part and fails here.
                String[] se = range.substring("bytes=".length()).split("-");
                int start = Integer.parseInt(se[0]);
                // The answer ends at the requested end, at start + SHORT - 1, or at the last byte,
                // whichever comes first; a larger request starting at 0 gets bytes 0-799999.
                int end = Math.min(Integer.parseInt(se[1]), Math.min(start + SHORT, data.length) - 1);
                return new MockResponse().setResponseCode(206)
                        .setHeader("Content-Range", "bytes " + start + "-" + end + "/" + data.length)
                        .setBody(new Buffer().write(data, start, end - start + 1));
            }
        });
        server.start();
        helper = new DownloadHelper(app);
        helper.setDownloadHelperListener(new RecordingListener(events));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private byte[] bytes(int size) {
        byte[] b = new byte[size];
        // Seeded with the size, so the same length always yields the same bytes.
        new Random(size).nextBytes(b);
        return b;
    }

    private void awaitEnd(String uid) throws InterruptedException {
        // Up to 600 rounds of 50 ms, about 30 s, idling the main looper each round so that work
        // posted to it can run. It returns without failing; the asserts after it decide the
        // outcome.
        for (int i = 0; i < 600 && !events.contains("finish " + uid) && !events.contains("error " + uid); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void blocksWithShortAnswersAndAOneByteLastBlockGiveTheFile() throws Exception {
        // Two full blocks plus one byte, so the third block is the single-byte range at 2 * BLOCK
        // checked below.
        data = bytes(2 * BLOCK + 1);
        File dir = app.getCacheDir();
        // The file name is empty; the assertion below expects the file on disk to be named after
        // the URL's last segment, f.bin.
        helper.startNewDownload(dir.getPath(), server.url("/f.bin").toString(), null, "", "fresh", null);
        awaitEnd("fresh");

        assertTrue(events.toString(), events.contains("finish fresh"));
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "f.bin").toPath()));
        assertTrue(ranges.toString(), ranges.contains("bytes=" + 2 * BLOCK + "-" + 2 * BLOCK));
        assertEquals(0, helper.getDownloaded("fresh").getStatus());
    }

    @Test
    public void aResumedLastBlockAsksOnlyForTheRestAndGivesTheFile() throws Exception {
        data = bytes(BLOCK + BLOCK / 2);
        File file = new File(app.getCacheDir(), "r.bin");
        int resumeAt = BLOCK + 100_000;
        // Pre-sized to the full length, with the first resumeAt bytes already correct, as a paused
        // download would leave it.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(data.length);
            raf.write(data, 0, resumeAt);
        }
        String url = server.url("/r.bin").toString();
        // A paused record for the same URL, folder and file name, with the full size and two saved
        // blocks, so that the requests expected below come from resuming it rather than starting
        // over.
        DownloaderDatabase db = DownloaderDatabase.getInstance(app);
        ContentValues row = new ContentValues();
        row.put(DownloaderDatabase.COL_UID, "resume");
        row.put(DownloaderDatabase.COL_URL, url);
        row.put(DownloaderDatabase.COL_FILE_DIR, file.getParent());
        row.put(DownloaderDatabase.COL_FILE_NAME, "r.bin");
        row.put(DownloaderDatabase.COL_FILE_SIZE, data.length);
        row.put(DownloaderDatabase.COL_STATUS, FileDownloader.STATUS_PAUSED);
        db.saveDownload(new FileDownloader(helper, db, row));
        db.saveBlock("resume", 1, BLOCK);
        db.saveBlock("resume", 2, resumeAt);

        helper.startNewDownload(file.getParent(), url, null, "r.bin", "resume", null);
        awaitEnd("resume");

        assertTrue(events.toString(), events.contains("finish resume"));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // Exactly two requests: a one-byte probe, then the rest from resumeAt to the last byte;
        // nothing before resumeAt is fetched again.
        assertEquals(List.of("bytes=0-0", "bytes=" + resumeAt + "-" + (data.length - 1)), ranges);
    }

    /**
     * Records only the finish and error callbacks, keyed by download uid; every other callback is
     * ignored.
     */
    static class RecordingListener implements DownloadHelper.IDownloadHelperListener {
        private final List<String> events;

        RecordingListener(List<String> events) {
            this.events = events;
        }

        @Override public void onDownloadTaskAdd(DownloadHelper h, FileDownloader d) { }
        @Override public void onDownloadTaskReadd(DownloadHelper h, FileDownloader d) { }
        @Override public void onDownloadTaskStart(DownloadHelper h, FileDownloader d) { }
        @Override public void onDownloadGetBaseInfo(DownloadHelper h, FileDownloader d) { }
        @Override public void onDownloadTaskPause(DownloadHelper h, FileDownloader d) { }
        @Override public void onDownloadTaskProgress(DownloadHelper h, FileDownloader d) { }
        @Override public void onDownloadTaskFinish(DownloadHelper h, FileDownloader d) { events.add("finish " + d.getDownloadUid()); }
        @Override public void onDownloadTaskError(DownloadHelper h, FileDownloader d, int error) { events.add("error " + d.getDownloadUid() + " " + error); }
        @Override public void onDownloadTaskRemove(DownloadHelper h, FileDownloader d, int reason) { }
    }
}
