package com.jalvomex.nadadering.pubgoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
        new AssetMetadataTask(listener).execute(afd);
        await(results, 1);
        TrackInfo info = results.remove(0);
        assertEquals("Test Tone Tone Maker Tones 2024", info.title + " " + info.artist + " " + info.album + " " + info.year);

        // A file URI is read by its path; the album artist and the date stand in for missing tags.
        String path = "/sdcard/Music/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DATE, "19991231T000000.000Z");
        new FileMetadataTask(listener).execute("file://" + path);
        await(results, 1);
        info = results.remove(0);
        assertEquals("null Band null 1999", info.title + " " + info.artist + " " + info.album + " " + info.year);

        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        new FileMetadataTask(listener).execute(path);
        await(results, 1);
        assertNull(results.get(0));
    }

    /** Starts the service as the screens' setRingtone step does and returns the broadcast actions. */
    private static List<String> setSound(AudioItem item, int type) {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    @Test
    public void setRingtoneServiceCopiesAnAssetAndMakesItTheDefault() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_RINGTONE_SET), setSound(
                new AudioItem("tone.mp3", "Test Tone", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_NOTIFICATION));
        Uri row = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor = app.getContentResolver().query(row, new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null);
        assertTrue(cursor.moveToFirst());
        // The MediaStore places the file in the type's public directory; the service wrote it there.
        File copy = new File(cursor.getString(0));
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS + " 0 1 0", copy.getParentFile().getName() + " "
                + cursor.getInt(1) + " " + cursor.getInt(2) + " " + cursor.getInt(3));
        cursor.close();
        assertEquals(app.getAssets().openFd(FOLDER + "/tone.mp3").getLength(), copy.length());
        assertEquals("Track set as notification sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setRingtoneServiceRefusesALiveStreamAndAMissingFile() {
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_ERROR), setSound(
                new AudioItem("http://127.0.0.1:1/;stream", "Radio", "", AudioItem.TrackType.LIVE_STREAM), RingtoneManager.TYPE_ALARM));
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_ERROR), setSound(
                new AudioItem("file:///sdcard/none.mp3", "None", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_RINGTONE));
        assertEquals("Unable to set the track as ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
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
