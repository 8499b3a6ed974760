/*
 * Robolectric tests that drive the audio cache service through its start commands and then run the
 * services it starts (downloader, loader, saver, updater) by hand, in the order they were started.
 * Robolectric only records started services and does not run them. A local HTTP server serves
 * small known bodies for real downloads. A local broadcast receiver collects every reported action
 * into one list, which tests filter by suffix. setUp clears the class-level cache entries under
 * the file names the tests use, so each test starts with nothing cached.
 */
package com.jalvomex.nadadering.pubgoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Ends with a dot so action and extra names are built by concatenation, e.g. PKG +
     * "AudioCache.action.DOWNLOAD".
     */
    private static final String PKG = "com.jalvomex.nadadering.pubgoffline.";
    private static final String EXTRA = PKG + "extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server thread counts this down once the first 3 bytes of a /slow response are sent, so
     * the cancel test knows the download is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Lets a stalled /slow handler send the rest; tearDown counts it down so no handler stays
     * blocked after a test.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Filled only when the main looper is idled, so tests call idle() or waitFor before reading
     * it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // putCache is called on the class, so these entries outlive a single service instance;
        // clearing them keeps one test's cache out of the next.
        for (String name : new String[] { "audio_cache.dat", "one.dat", "two.dat" }) {
            AudioCacheService.putCache(name, null);
        }
        // External storage is reported as mounted to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Serves "audio:<path>"; /missing* answers 404, /page* is HTML, /slow* stops after 3 bytes until released
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = body(path.substring(1));
            // The HTML type is in mixed case; the error test lowercases the message before looking
            // for text/html.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "Text/HTML; charset=utf-8" : "audio/mpeg");
            // The full length is announced even for /slow, so the client keeps waiting for the
            // remaining bytes.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            OutputStream out = exchange.getResponseBody();
            if (path.startsWith("/slow")) {
                out.write(body, 0, 3);
                out.flush();
                slowStarted.countDown();
                try {
                    // Bounded at 10 seconds so a test that never releases cannot block the handler
                    // forever.
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                out.write(body, 3, body.length - 3);
            } else {
                out.write(body);
            }
            out.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "DOWNLOADED", "ERROR", "DELETED", "SAVED", "ALREADY_IN_CACHE" }) {
            filter.addAction(PKG + "AudioCache.broadcast." + action);
        }
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        filter.addAction(FileDownloader.BROADCAST_ERROR);
        // Intents without categories still match this filter; the category also lets intents that
        // carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test: leave no receiver behind
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Releases any handler still stalled on a /slow response before the server stops.
        slowRelease.countDown();
        server.stop(0);
    }

    private static byte[] body(String name) {
        return ("audio:" + name).getBytes();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void download(String url) {
        // Calls onStartCommand directly with start id 1; the service records a downloader start
        // that runNext picks up.
        service.onStartCommand(new Intent(PKG + "AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 1);
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matching by suffix lets callers pass a short name such as "DELETED" or a longer one
            // that tells two ERROR actions apart.
            if (intent.getAction().endsWith(action)) {
                found.add(intent);
            }
        }
        return found;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the next service the code started as the host would, then delivers its replies
    private void runNext(Class<?> type) {
        // Takes the oldest recorded start, so successive calls follow the order in which the code
        // started services; null when none is left.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Object started = Robolectric.buildIntentService(type.asSubclass(android.app.IntentService.class), intent).create().get();
        // Called by reflection because only a Class value is known here; it runs on the test
        // thread, not on a worker thread.
        ReflectionHelpers.callInstanceMethod(started, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        idle();
    }

    // The delete tasks run on a background thread and report on the main looper
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds, idling the main looper on each pass so results
        // posted from the background thread get delivered; the assertion fails on timeout.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
            idle();
        }
    }

    private CacheItem.CacheState state(String url) {
        return service.getCacheItem(url).state;
    }

    @Test
    public void downloadOfTwoUrlsCachesBothAndAskingAgainForOnePlaysIt() throws Exception {
        download(url("a.mp3"));
        download(url("b.mp3"));
        // Two downloads queued two downloader starts; each runNext runs one of them to completion.
        runNext(FileDownloader.class);
        runNext(FileDownloader.class);
        for (String name : new String[] { "a.mp3", "b.mp3" }) {
            String path = service.getFilePath(url(name));
            // The cached file is named after the URL's last path segment, e.g. "a.mp3".
            assertEquals(service.getCachePath(name), path);
            assertArrayEquals(body(name), Files.readAllBytes(new File(path).toPath()));
            assertTrue(service.isCached(url(name)));
            assertEquals(CacheItem.CacheState.DOWNLOADED, state(url(name)));
        }
        assertEquals(2, received("AudioCache.broadcast.DOWNLOADED").size());
        // Once both downloads are done, the service is out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A cached file is not downloaded again: it is ready, played at once, and the service leaves the foreground
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The pending intent is what the service fires for an already cached file; it shows up
        // below as the test.PLAY broadcast.
        assertTrue(service.enqueueDownload(url("a.mp3"), false, true, play));
        idle();
        assertEquals(1, received("ALREADY_IN_CACHE").size());
        assertEquals(CacheItem.CacheState.READY, state(url("a.mp3")));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // null shows that no downloader was started for the cached URL.
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void a404AndAnHtmlPageEndInErrorWithNoFile() {
        download(url("missing.mp3"));
        download(url("page.mp3"));
        runNext(FileDownloader.class);
        runNext(FileDownloader.class);
        List<Intent> errors = received("AudioCache.broadcast.ERROR");
        assertEquals(2, errors.size());
        // Index i pairs with the i-th download, since runNext handled them in that order.
        String[] messages = { "404", "text/html" };
        for (int i = 0; i < 2; i++) {
            String url = url(i == 0 ? "missing.mp3" : "page.mp3");
            assertEquals(url, errors.get(i).getStringExtra(EXTRA + "FILE"));
            assertTrue(errors.get(i).getStringExtra(EXTRA + "ERROR_MESSAGE").toLowerCase().contains(messages[i]));
            assertEquals(CacheItem.CacheState.ERROR, state(url));
            assertFalse(service.isCached(url));
            assertFalse(new File(service.getFilePath(url)).exists());
            // Neither the target nor its ".part" temporary file remains after a failed download.
            assertFalse(new File(service.getFilePath(url) + ".part").exists());
        }
        // A start with no extras at all is reported as invalid parameters
        broadcasts.clear();
        Intent bare = new Intent(app, FileDownloader.class);
        // onHandleIntent is reachable on FileDownloader here, so no reflection is needed.
        Robolectric.buildIntentService(FileDownloader.class, bare).create().get().onHandleIntent(bare);
        idle();
        assertEquals(app.getString(R.string.error_invalid_parameters), received(FileDownloader.BROADCAST_ERROR).get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void cancelDuringADownloadEndsCancelledWithNoFile() throws Exception {
        String url = url("slow.mp3");
        download(url);
        Intent job = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, job).create().get();
        // Runs on its own thread because the handler blocks while the /slow response is stalled.
        Thread worker = new Thread(() -> downloader.onHandleIntent(job));
        worker.start();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        idle();
        // The first bytes have arrived but the body is incomplete, so the item is still
        // DOWNLOADING.
        assertEquals(CacheItem.CacheState.DOWNLOADING, state(url));

        service.cancelDownload(url);
        // cancelDownload starts the downloader again with a cancel intent; delivering it to
        // onStartCommand while the worker runs mirrors a second start arriving during a download.
        Intent cancel = shadowOf(app).getNextStartedService();
        downloader.onStartCommand(cancel, 0, 2);
        // Released only after the cancel is delivered, so the worker sees the cancel before the
        // body completes.
        slowRelease.countDown();
        worker.join(10000);
        // The host then hands the queued cancel to the worker too
        downloader.onHandleIntent(cancel);
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, state(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(new File(service.getFilePath(url) + ".part").exists());
        assertEquals(1, received(FileDownloader.BROADCAST_CANCELLED).size());
        // A cancel is reported as a cancel alone, not also as an error.
        assertEquals(0, received(FileDownloader.BROADCAST_ERROR).size());
    }

    @Test
    public void deleteRemovesTheFileAndTheMark() throws Exception {
        String url = url("a.mp3");
        download(url);
        runNext(FileDownloader.class);
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        service.onStartCommand(new Intent(PKG + "AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 2);
        // Deletion reports on the main looper from a background thread, so the test polls for the
        // DELETED broadcast.
        waitFor(() -> !received("DELETED").isEmpty());
        assertEquals(1, received("DELETED").size());
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void theSavedCacheLoadsBackInANewServiceInstance() {
        // setCurrentFile starts a loader; it runs before the download so the download is recorded
        // in audio_cache.dat.
        service.setCurrentFile("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        String url = url("a.mp3");
        download(url);
        runNext(FileDownloader.class);
        // The finished download triggers a saver, and its SAVED broadcast shows the file was
        // written.
        runNext(AudioCacheSaver.class);
        assertEquals(1, received("AudioCache.broadcast.SAVED").size());
        String path = service.getFilePath(url);
        controller.destroy();

        // Clearing the class-level entry forces the new instance to read audio_cache.dat from disk
        // rather than from memory.
        AudioCacheService.putCache("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setCurrentFile("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        assertTrue(service.isCached(url));
        assertEquals(path, service.getFilePath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, state(url));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        String url = url("a.mp3");
        service.setCurrentFile("one.dat");
        runNext(AudioCacheLoader.class);
        download(url);
        // The downloader start is held back while the current file switches from one.dat to
        // two.dat (save, then load).
        Intent job = shadowOf(app).getNextStartedService();
        service.setCurrentFile("two.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, job).create().get();
        // The download finishes after the switch, so the service starts an updater to record it in
        // one.dat instead.
        downloader.onHandleIntent(job);
        idle();
        runNext(AudioCacheUpdater.class);
        assertEquals(1, received("AudioCache.broadcast.DOWNLOADED").size());
        // two.dat, now current, does not track the URL; one.dat read straight from disk does.
        assertFalse(service.isTracked(url));
        assertTrue(AudioCacheLoader.read(app.getFileStreamPath("one.dat")).isCached(url));
    }

    @Test
    public void aScreensOldCacheFileIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath("http://old/a.mp3", "/cache/a.mp3");
        old.setDownloaded("http://old/a.mp3", true);
        // Written under the old per-screen file name that the merge reads.
        AudioCacheSaver.save(app, "Audio453999_cache.dat", old);
        service.setCurrentFile("audio_cache.dat");
        service.startMergeAndDelete("Audio453999_cache.dat");
        // Two loader starts follow; runNext checks only their class, so their order is not
        // asserted.
        runNext(AudioCacheLoader.class);
        runNext(AudioCacheLoader.class);
        assertTrue(service.isCached("http://old/a.mp3"));
        // The item's file name is the last segment of the stored path "/cache/a.mp3".
        assertEquals("a.mp3", service.getCacheItem("http://old/a.mp3").fileName);
        // The old file is deleted off the main thread, so the test polls until it is gone.
        waitFor(() -> !app.getFileStreamPath("Audio453999_cache.dat").exists());
    }

    @Test
    public void httpDownloaderWritesATemporaryFileThenReplacesTheTarget() throws Exception {
        File target = new File(app.getCacheDir(), "a.mp3");
        File part = new File(target.getPath() + ".part");
        // The target starts with 3 old bytes, so the progress check below can tell old content
        // from new.
        Files.write(target.toPath(), "old".getBytes());
        // A one-element array lets the callback read a flag that the test changes between
        // downloads.
        boolean[] cancel = { false };
        List<Boolean> seen = new ArrayList<>();
        HttpDownloader.ProgressCallback callback = new HttpDownloader.ProgressCallback() {
            public int getBufferSize() {
                // A one-byte buffer keeps reads small, so onProgress runs while the body is still
                // arriving.
                return 1;
            }

            public boolean onProgress(long downloadedBytes) {
                // Records whether, during the transfer, the ".part" file exists while the target
                // still holds its 3 old bytes.
                seen.add(part.exists() && target.length() == 3);
                // Returning true asks the downloader to stop; the second download below uses this.
                return cancel[0];
            }

            public void setTotalBytes(long totalBytes) {
            }
        };
        HttpDownloader.download(url("a.mp3"), target, "audio/*", null, callback);
        assertTrue(seen.get(0));
        assertArrayEquals(body("a.mp3"), Files.readAllBytes(target.toPath()));
        assertFalse(part.exists());

        // A cancelled download leaves the target as it was and no temporary file
        cancel[0] = true;
        // Cancelled at its first progress call, so b.mp3 never replaces the a.mp3 content.
        HttpDownloader.download(url("b.mp3"), target, "audio/*", null, callback);
        assertArrayEquals(body("a.mp3"), Files.readAllBytes(target.toPath()));
        assertFalse(part.exists());
    }
}
