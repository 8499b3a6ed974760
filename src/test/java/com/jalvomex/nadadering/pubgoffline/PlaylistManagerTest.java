package com.jalvomex.nadadering.pubgoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each job of the five playlist managers, started by the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.";
    private static final String[] SCREENS = {"453998", "453999", "454000", "454001", "454003"};

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    private static Class<? extends IntentService> manager(String screen) throws ClassNotFoundException {
        return Class.forName("com.jalvomex.nadadering.pubgoffline.Audio" + screen + "_PlaylistManager").asSubclass(IntentService.class);
    }

    private static String prefix(String screen) {
        return "com.jalvomex.nadadering.pubgoffline.Audio" + screen + ".PlaylistManager.";
    }

    private static String file(String screen) {
        return "Audio" + screen + "_playlist.json";
    }

    private static Playlist current(String screen) throws Exception {
        return ReflectionHelpers.callStaticMethod(manager(screen), "getCurrentPlaylist");
    }

    private static void setCurrent(String screen, Playlist playlist) throws Exception {
        ReflectionHelpers.callStaticMethod(manager(screen), "setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist));
    }

    private String status(String screen) {
        return context.getSharedPreferences(prefix(screen).substring(0, prefix(screen).length() - 1), 0).getString("STATUS", null);
    }

    private IntentService start(String screen) throws Exception {
        broadcasts.clear();
        // A fresh broadcast manager: screens left open by other test classes must not answer
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix(screen) + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return Robolectric.buildIntentService(manager(screen)).create().get();
    }

    private Intent intent(String screen, String action) throws Exception {
        return new Intent(prefix(screen) + "action." + action, null, context, manager(screen)).putExtra(EXTRA + "FILENAME", file(screen));
    }

    /** Runs the intent through the manager and returns the broadcasts it sent, as "NAME STATUS". */
    private List<String> run(IntentService service, Intent intent) throws Exception {
        ReflectionHelpers.callInstanceMethod(IntentService.class, service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts) {
            String status = b.getStringExtra(EXTRA + "STATUS");
            names.add(b.getAction().substring(b.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        broadcasts.clear();
        return names;
    }

    private Intent load(String screen, long maxAge) throws Exception {
        return intent(screen, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private static Playlist shell(String screen) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.path = "Audio" + screen + "/playlist_880550_245788_" + screen;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        return builder.build();
    }

    @Test
    public void expandBuildsTheArraysAndSavesAfterExpanding() throws Exception {
        for (String screen : SCREENS) {
            IntentService service = start(screen);
            Playlist shell = shell(screen);
            setCurrent(screen, shell);
            Intent expand = intent(screen, "EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            // The screen's own four track arrays, as the screen passes them
            for (String res : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
                String name = "Audio" + screen + "_track_" + (res.equals("TRACK_TYPES") ? "types" : res.toLowerCase());
                expand.putExtra(EXTRA + res + "_RES_ID", context.getResources().getIdentifier(name, "array", context.getPackageName()));
            }
            String[] files = context.getResources().getStringArray(expand.getIntExtra(EXTRA + "FILES_RES_ID", 0));
            String[] titles = context.getResources().getStringArray(expand.getIntExtra(EXTRA + "TITLES_RES_ID", 0));
            assertEquals(screen, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(service, expand));
            assertEquals(screen, "SAVED", status(screen));
            Playlist expanded = current(screen);
            assertEquals(shell.id, expanded.id);
            assertSame(expanded, AudioService.expandedPlaylist);
            assertEquals(titles.length, expanded.size());
            assertEquals(titles[1], expanded.getItem(1).title);
            assertEquals(files[1], expanded.getItem(1).uri);
            assertEquals(shell.folder, expanded.folder);
        }
    }

    @Test
    public void saveWritesThePlaylistAndLoadReadsItBackEqual() throws Exception {
        for (String screen : SCREENS) {
            IntentService service = start(screen);
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id" + screen, "Title");
            builder.author = "Author";
            Playlist saved = builder.addTracks(new String[] {"a.mp3", "https://example.org/b.mp3", "c.mp3"},
                    new String[] {"A", "B", "C"}, new String[] {"", "dB", ""}, new String[] {"file", "file", "live"}).build();
            saved.setCurrentIndex(1);
            setCurrent(screen, saved);
            assertEquals(screen, Arrays.asList("PLAYLIST_SAVED"), run(service, intent(screen, "SAVE")));
            assertEquals(screen, "SAVED", status(screen));
            setCurrent(screen, null);
            assertEquals(screen, Arrays.asList("PLAYLIST_LOADED"), run(service, load(screen, 86400000L)));
            assertEquals(screen, "FRESH", status(screen));
            Playlist loaded = current(screen);
            assertSame(loaded, AudioService.loadedPlaylist);
            assertEquals("id" + screen, loaded.id);
            assertEquals("Title", loaded.title);
            assertEquals("Author", loaded.author);
            assertEquals(1, loaded.getCurrentIndex());
            assertEquals(3, loaded.size());
            for (int i = 0; i < 3; i++) {
                assertEquals(saved.getUri(i), loaded.getUri(i));
                assertEquals(saved.getItem(i).description, loaded.getItem(i).description);
                assertEquals(saved.getItem(i).type, loaded.getItem(i).type);
            }
            assertEquals(true, loaded.getItem(2).type.isLiveStream());
        }
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        for (String screen : SCREENS) {
            IntentService service = start(screen);
            setCurrent(screen, shell(screen));
            service.onStartCommand(intent(screen, "CANCEL"), 0, 1);
            assertEquals(screen, Arrays.asList("ERROR CANCELLED_LOADING"), run(service, load(screen, 0)));
            assertEquals(screen, Arrays.asList("ERROR CANCELLED_EXPANDING"), run(service, intent(screen, "EXPAND")));
        }
    }

    /**
     * Only a saved file within the max age (0 turns the check off) loads; a future saved time is stale;
     * a malformed file fails the loader without an exception and reports ERROR_LOADING.
     */
    @Test
    public void loadReadsOnlyAFreshWellFormedFile() throws Exception {
        for (String screen : SCREENS) {
            IntentService service = start(screen);
            context.deleteFile(file(screen));
            assertEquals(screen, Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(service, load(screen, 20000L)));
            assertEquals(screen, "NOT_FOUND", status(screen));
            write(screen, System.currentTimeMillis() - 10000L + ", \"id\": \"p\", \"currentIndex\": -1, \"items\": []}");
            assertEquals(screen, Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(service, load(screen, 5000L)));
            assertEquals(screen, Arrays.asList("PLAYLIST_LOADED"), run(service, load(screen, 0L)));
            assertEquals(screen, Arrays.asList("PLAYLIST_LOADED"), run(service, load(screen, 20000L)));
            write(screen, System.currentTimeMillis() + 60000L + ", \"id\": \"p\", \"currentIndex\": -1, \"items\": []}");
            assertEquals(screen, Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(service, load(screen, 20000L)));
            setCurrent(screen, null);
            write(screen, "1, \"items\": [");
            assertEquals(screen, Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(service, load(screen, 0L)));
            assertEquals(screen, "ERROR_LOADING", status(screen));
            assertNull(current(screen));
        }
    }

    private void write(String screen, String rest) throws Exception {
        try (FileOutputStream out = context.openFileOutput(file(screen), 0)) {
            out.write(("{\"savedTimeMillis\": " + rest).getBytes("UTF-8"));
        }
    }
}
