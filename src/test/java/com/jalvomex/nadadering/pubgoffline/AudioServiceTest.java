/*
 * Robolectric tests for the playback service, driven through start intents as the screens send
 * them. State and error broadcasts are recorded in order in events. The player's state, index and
 * title are checked through one string, e.g. "Playing 1 Two". Time moves only when a test idles
 * the main looper, so finishTrack advances the clock by one clip length to complete a track. The
 * player shadow is captured when the player is created, which lets tests raise player errors by
 * hand.
 */
package com.jalvomex.nadadering.pubgoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is a state name or, for an error broadcast, its message, e.g. "Unable to play
     * Two".
     */
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private ShadowMediaPlayer player;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The player stand-in takes every clip as one second long, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps the shadow of the most recently created player so tests can invoke its error
        // listener.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                events.add(state != null ? state : intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }, filter);

        // Bound as the screens bind it, with the START intent
        Intent start = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The instance is taken through the binder's reference rather than the controller, as a
        // bound screen would get it.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();

        playlist = assetPlaylist("test");
        service.setPlaylist(playlist);
    }

    private static Playlist assetPlaylist(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, id);
        builder.path = "Audio454003/playlist_880550_245788_454003";
        // The owner class is the activity that the notification opens; checked at the
        // notification's content intent.
        builder.ownerClassName = LauncherActivity.class.getName();
        // The same clip is used three times under different titles, so only the titles tell the
        // tracks apart.
        String clip = "chime.mp3";
        return builder.addTracks(new String[] {clip, clip, clip}, new String[] {"One", "Two", "Three"},
                new String[] {"", "", ""}, new String[] {"file", "file", "file"}).build();
    }

    private Intent intent(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // -2 means "send no track index"; -1 is a real value that tests pass explicitly.
        return trackIndex == -2 ? intent : intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
    }

    private void send(String action, int trackIndex) {
        send(intent(action, trackIndex));
    }

    private void send(Intent intent) {
        // Every command uses start id 1; the looper is idled afterwards so the broadcasts arrive.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack() {
        // 1000 ms is the clip length set by the info provider, so the current track completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private String playing() {
        return service.getState() + " " + service.getPlaylist().getCurrentIndex() + " " + service.getNowPlayingText();
    }

    @Test
    public void playsPausesResumesAndStopsAnAssetTrack() {
        // Track indices are zero-based: 1 plays "Two".
        send(service.getPlayAction(), 1);
        assertEquals("[Preparing, Playing]", events.toString());
        assertEquals("Playing 1 Two", playing());
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -2);
        assertEquals("Paused 1 Two", playing());
        // Play with index -1 after a pause resumes the current track.
        send(AudioService.ACTION_PLAY, -1);
        assertEquals("[Preparing, Playing, Paused, Playing]", events.toString());

        send(service.getStopAction(), -2);
        assertEquals("Stopped", events.get(events.size() - 1));
        // Position reads -1 once stopped.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextPreviousAndCompletionFollowTheRepeatMode() {
        send(service.getPlayAction(), 2);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, completing the last track (2) wraps to 0.
        finishTrack();
        assertEquals("Playing 0 One", playing());
        // Previous from 0 wraps back to 2 under ALL_TRACKS.
        send(service.getPreviousAction(), -2);
        assertEquals("Playing 2 Three", playing());
        send(service.getNextAction(), -2);
        assertEquals("Playing 0 One", playing());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, previous at index 0 stays at 0.
        send(service.getPreviousAction(), -2);
        assertEquals("Playing 0 One", playing());
        send(service.getNextAction(), -2);
        // Next moves to 1, and its completion plays 2; completing the last track then stops on 2.
        finishTrack();
        assertEquals("Playing 2 Three", playing());
        finishTrack();
        assertEquals("Stopped 2 Three", playing());
    }

    @Test
    public void aTrackThatFailsToPrepareSendsErrorAndIsSkippedOnlyWhenAdvancing() {
        // The second value is the preparation delay, 100 ms, so the error can be raised before the
        // clip is prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 100));
        send(service.getPlayAction(), 1);
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Preparing, Stopped, Unable to play Two]", events.toString());
        // Without auto advance, the failure is counted once and playback stops on the same track.
        assertEquals(1, service.retryCount);

        service.setAutoAdvance(true);
        send(service.getPlayAction(), 1);
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // Idling for the 100 ms delay lets the skipped-to track prepare and play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Playing 2 Three", playing());
        // Moving to another track clears the failure count.
        assertEquals(0, service.retryCount);
    }

    @Test
    public void autoplayHasTheManagerLoadItsPlaylistAndPlaysTheDownloadedTitle() throws Exception {
        Playlist saved = assetPlaylist("saved");
        // The playlist named "saved" exists only in this file, so the service must load it before
        // it can play.
        new Playlist.PlaylistLoader(saved).save(app, "Audio454003_playlist.json");
        // The PLAY that a finished download sends, as the screens build it
        Intent load = Audio454003_PlaylistManager.createLoadIntent(app, "Audio454003_playlist.json");
        send(intent(AudioService.ACTION_PLAY, 0)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "saved")
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio454003_PlaylistManager.getPrefix())
                .putExtra(AudioService.EXTRA_TITLE, "Three")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        // The playlist is not loaded yet, so nothing plays until the manager runs.
        assertTrue(service.isStopped());

        // Runs the manager start that the load pending intent triggered.
        Robolectric.buildIntentService(Audio454003_PlaylistManager.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("saved", service.getPlaylist().id);
        // The title "Three" picks index 2 even though the track index extra was 0.
        assertEquals("Playing 2 Three", playing());
    }
}
