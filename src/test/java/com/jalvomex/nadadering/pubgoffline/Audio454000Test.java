package com.jalvomex.nadadering.pubgoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/** Audio454000 as the launcher starts it, one test per job. */
@RunWith(RobolectricTestRunner.class)
public class Audio454000Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audio;
    private AudioService service;
    private ActivityController<Audio454000> screen;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent start = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
        audio = Robolectric.buildService(AudioService.class, start).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(start));
        service = audio.get();
    }

    /** Taps the screen's row in the launcher and starts the screen with the intent it sends. */
    private Audio454000 open() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.findViewById(android.R.id.list);
        int row = Arrays.asList(LauncherActivity.SCREENS).indexOf(Audio454000.class);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        screen = Robolectric.buildActivity(Audio454000.class, shadowOf(launcher).getNextStartedActivity()).setup();
        idle();
        return screen.get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service intents the screen started, as the host would. */
    private void runServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            }
            idle();
        }
    }

    private void click(int id) {
        screen.get().findViewById(id).performClick();
        idle();
        runServices();
    }

    private View row(int index) {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        list.measure(480, 800);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(index);
    }

    /** Long-presses a row and picks the context menu entry with the given title. */
    private void contextItem(int index, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().equals(screen.get().getString(title))) {
                screen.get().onContextItemSelected(item);
                idle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + screen.get().getString(title));
    }

    private String playing() {
        return service.getState() + " " + service.getNowPlayingText();
    }

    @Test
    public void showsItsTracksFromTheLauncherAndGoesUpToIt() {
        Audio454000 activity = open();
        assertEquals("Signal Tones", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Soft Pulse", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Falling Sweep", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playsByTapPausesPlaysStepsSeeksKeepsItAcrossRotationAndStops() {
        open();
        row(1).performClick();
        idle();
        runServices();
        assertEquals("Playing Bright Tone", playing());
        click(R.id.pause);
        assertEquals("Paused Bright Tone", playing());
        click(R.id.play);
        assertEquals("Playing Bright Tone", playing());
        click(R.id.next);
        assertEquals("Playing Falling Sweep", playing());
        click(R.id.prev);
        assertEquals("Playing Bright Tone", playing());

        SeekBar seekBar = screen.get().findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        idle();
        assertEquals(500, service.getPosition());

        // Rotated, the screen binds again and shows the track playing
        screen.recreate();
        idle();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.get().findViewById(R.id.play).getVisibility());
        assertEquals("Bright Tone", ((TextView) screen.get().findViewById(R.id.track_title)).getText().toString());

        shadowOf(screen.get()).clickMenuItem(R.id.stop);
        runServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void shuffleAndRepeatShowToastsAndAreKeptAcrossARestart() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();

        Audio454000 again = open();
        shadowOf(again).getOptionsMenu();
        again.invalidateOptionsMenu();
        idle();
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        row(0).performClick();
        idle();
        runServices();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void sharesTheTrack() {
        open();
        contextItem(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Falling Sweep", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTrackInfoWithTheTagsAndKeepsItAcrossRotation() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Workshop");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Signal Tones 454000");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2022");
        open();
        contextItem(0, R.string.audio_context_menu_track_info);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && !screen.get().showingTrackInfo; ) {
            Thread.sleep(10);
            idle();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Soft Pulse", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Workshop", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Signal Tones 454000", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2022", ((TextView) info.findViewById(R.id.year_text)).getText().toString());

        screen.recreate();
        idle();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone Workshop", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() {
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        int[][] jobs = {{R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE},
                {R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION},
                {R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM}};
        for (int[] job : jobs) {
            contextItem(1, job[0]);
            runServices();
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, job[1]));
        }
    }
}
