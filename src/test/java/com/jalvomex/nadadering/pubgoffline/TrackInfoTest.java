package com.jalvomex.nadadering.pubgoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    static final String FOLDER = "Audio454003/playlist_880550_245788_454003";

    private String page;

    /** Runs the main looper until the task's listener has been called count times. */
    static void await(List<?> results, int count) throws InterruptedException {
        for (int i = 0; i < 500 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, results.size());
    }

    private List<Object> live(String url, int count) throws InterruptedException {
        final List<Object> results = new ArrayList<>();
        new LiveMetadataTask(new LiveMetadataTask.DownloadListener() {
            @Override
            public void onSuccess(ShoutcastMetadata metadata) {
                results.add(metadata);
            }

            @Override
            public void onError(String url, int code) {
                results.add(url + " " + code);
            }
        }).execute(url);
        await(results, count);
        return results;
    }

    @Test
    public void liveMetadataTaskReadsTheStatusPageOrReportsWhyNot() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        try {
            page = "<html><body>3,1,9,100,7,128,Band, The - Song &amp; Dance</body></html>";
            ShoutcastMetadata m = (ShoutcastMetadata) live(url, 1).get(0);
            assertEquals("3 1 9 100 7 128 Band, The - Song & Dance", m.currentListeners + " " + m.status + " "
                    + m.peakListeners + " " + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate + " "
                    + m.getSongTitle());

            page = null;
            List<Object> notFound = live(url, 2);
            assertEquals(url + " -1", notFound.get(0));
            assertSame(ShoutcastMetadata.empty(), notFound.get(1));

            page = "<html><body>3,1,nine</body></html>";
            assertEquals(url + " -3", live(url, 2).get(0));
        } finally {
            server.stop(0);
        }
        assertEquals("http://127.0.0.1:1/ -2", live("http://127.0.0.1:1/", 2).get(0));
    }

    private static TrackInfo tags(MetadataTask<?> task, List<TrackInfo> results, Object source)
            throws InterruptedException {
        if (source instanceof AssetFileDescriptor) {
            ((AssetMetadataTask) task).execute((AssetFileDescriptor) source);
        } else {
            ((FileMetadataTask) task).execute((String) source);
        }
        await(results, 1);
        return results.get(0);
    }

    @Test
    public void assetAndFileTasksReturnTheTagsTheRetrieverReports() throws Exception {
        final List<TrackInfo> results = new ArrayList<>();
        TrackInfoListener listener = new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                results.add(info);
            }
        };
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "/tone.mp3");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Test Tone");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        TrackInfo info = tags(new AssetMetadataTask(listener), results, afd);
        assertEquals("Test Tone Tone Maker Tones 2024", info.title + " " + info.artist + " " + info.album + " " + info.year);

        // A file URI is read by its path; the album artist and the date stand in for missing tags.
        results.clear();
        String path = "/sdcard/Music/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DATE, "19991231T000000.000Z");
        info = tags(new FileMetadataTask(listener), results, "file://" + path);
        assertEquals("null Band null 1999", info.title + " " + info.artist + " " + info.album + " " + info.year);

        results.clear();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        assertNull(tags(new FileMetadataTask(listener), results, path));
    }

    @Test
    public void timeFormatterGivesMinutesAndHours() {
        assertEquals("0:00 0:00 0:05 1:05 59:59 1:00:00 10:02:05",
                TimeFormatter.format(-1) + " " + TimeFormatter.format(999) + " " + TimeFormatter.format(5000) + " "
                        + TimeFormatter.format(65000) + " " + TimeFormatter.format(3599000) + " "
                        + TimeFormatter.format(3600000) + " " + TimeFormatter.format(36125000));
    }

    @Test
    public void blinkTimerTicksOnceAPeriodUntilStopped() {
        final int[] ticks = new int[1];
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        timer.start();
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
        timer.stop();
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
    }
}
