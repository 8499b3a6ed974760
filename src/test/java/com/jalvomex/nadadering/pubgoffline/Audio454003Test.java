/*
 * Checks the Audio454003 screen the way a user reaches it from the launcher, against one real
 * AudioService whose binder setUp registers for bindService. idle() forwards only leading
 * AudioService intents to startCommand and then drains the main looper, so SetRingtoneService
 * intents stay queued and ringtoneStarted can read their extras instead of running them. Clips
 * report a minute's length, so the time labels show minutes and seconds such as "1:00" and "0:30".
 * rows() reads each row's title with its visible playback state, and pick() leaves its result
 * unsettled so the progress dialog of a lookup can be seen. There is no tearDown; each test starts
 * from a fresh setUp.
 */
package com.jalvomex.nadadering.pubgoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/**
 * One test per user job on Audio454003, each reading both the screen's views and the service's
 * state.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio454003Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> service;
    private ActivityController<Audio454003> controller;
    private Audio454003 screen;

    @Before
    public void setUp() {
        // The player stand-in takes every clip as a minute long, prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The service outlives screen restarts within a test, since start() and recreate only
        // rebuild the activity.
        service = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.get().onBind(null));
        start();
    }

    /** Opens the screen from the launcher's row, as a user does. */
    private void start() {
        // setup() takes the launcher through create, start and resume, so its list can be clicked.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // indexOf gives -1 if Audio454003 is missing from SCREENS, and the row click then fails.
        int row = Arrays.asList(LauncherActivity.SCREENS).indexOf(Audio454003.class);
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, row, row);
        // The screen is built from the intent the launcher started, so the launcher's extras reach
        // it.
        controller = Robolectric.buildActivity(Audio454003.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        // The screen may start the service while it opens, so start() settles before any test
        // reads state.
        idle();
    }

    private void idle() {
        // Starts the service the screen started, as the host would
        Intent started;
        // Peek first, take second: the loop stops at the first intent that is not for AudioService
        // and leaves it queued, which is where ringtoneStarted finds the SetRingtoneService
        // intent.
        while ((started = shadowOf(app).peekNextStartedService()) != null
                && started.getComponent().getClassName().equals(AudioService.class.getName())) {
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        }
        // Runs main-thread work the service and screen posted, such as view updates after a state
        // change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not bound, and .itemView
        // then throws; the three tracks are all bound here.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Each row gives its title, then a space and its state text only when the state view is
     * visible, then ';'; with row 1 playing this reads "Test Tone;Chime Playing;Drone;".
     */
    private String rows() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            View row = row(i);
            TextView state = (TextView) row.findViewById(R.id.row_state);
            rows.append(((TextView) row.findViewById(R.id.row_title)).getText())
                    .append(state.getVisibility() == View.VISIBLE ? " " + state.getText() : "").append(';');
        }
        return rows.toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void pick(int position, String entry) {
        // Unlike the click helpers this does not settle after clicking, so the track info test can
        // see the progress dialog before the lookup ends.
        row(position).performLongClick();
        idle();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            if (entry.equals(((MenuItem) shadowOf(menu).getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
    }

    private String shared() {
        // Fails with a NullPointerException if the screen started no activity, and the assertion
        // fails for any action other than ACTION_SEND.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsItsTitleTracksAndControls() {
        assertEquals("Tone Samples", screen.getSupportActionBar().getTitle());
        // Before any tap no row shows a state, so titles alone are listed.
        assertEquals("Test Tone;Chime;Drone;", rows());
        assertEquals("No track selected", text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause) && shown(R.id.prev) && shown(R.id.next));
        assertTrue(shown(R.id.indicator_shuffle) && shown(R.id.indicator_repeat) && shown(R.id.seekbar));
    }

    @Test
    public void aTapPlaysTheTrackThroughTheService() {
        row(1).performClick();
        idle();
        assertEquals(AudioService.PlaybackState.Playing, service.get().getState());
        assertEquals("Chime", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("Test Tone;Chime Playing;Drone;", rows());
        // The 60000 ms clip length shows as "1:00".
        assertEquals("1:00", text(R.id.time_total));
    }

    @Test
    public void pausePlayNextPreviousSeekAndStopFollowTheService() {
        row(0).performClick();
        idle();
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.get().getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("Test Tone Paused;Chime;Drone;", rows());
        click(R.id.play);
        assertEquals("Test Tone Playing;Chime;Drone;", rows());
        click(R.id.next);
        assertEquals("Chime", text(R.id.track_title));
        click(R.id.next);
        // From row 0, two nexts reach row 2 and one prev comes back to row 1, Chime.
        click(R.id.prev);
        assertEquals("Test Tone;Chime Playing;Drone;", rows());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, so the screen seeks the service; 30000 of 60000 ms shows as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, service.get().getPosition());
        assertEquals("0:30", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.get().getState());
        // After a stop the title is empty, not the text shown before any track is chosen.
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatSwitchWithToastsAndLastAcrossARestart() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // A shuffle may leave the first track first: it is shuffled again until it moves.
        while ("Test Tone".equals(((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0).title)) {
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
        }
        String shown = ((TextView) row(0).findViewById(R.id.row_title)).getText().toString();
        row(0).performClick();
        idle();
        // The service's current item must be the track shown first after the shuffle, so the tap
        // followed the shuffled order.
        assertEquals(shown, service.get().getPlaylist().getCurrentItem().title);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // Three taps cycle repeat through the current song, all songs and back to off.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // Then single repeat is set from the menu, so the restart below checks that a menu choice
        // is kept too.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);

        controller.pause().stop().destroy();
        start();
        assertEquals(shown, ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Shuffle was left on and single repeat chosen, and the toolbar menu shows both checked on
        // the new screen.
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // Shuffle is turned off from the menu first, so the indicator's next tap turns it on
        // again.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTextTheScreenBuilds() {
        shadowOf(screen).clickMenuItem(R.id.share);
        // No track is playing, so the share text names no track.
        assertEquals("Listening to Offline Audio", shared());
        row(1).performClick();
        idle();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Chime", shared());

        // Tags are set on the item the adapter holds, so the share text can only include them if
        // it is built from that item; the result lists artist, album and year in brackets.
        AudioItem drone = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        drone.artist = "Tone Bench";
        drone.album = "Samples 454003";
        drone.year = "2023";
        pick(2, "Share");
        assertEquals("Listening to Drone (Tone Bench, Samples 454003, 2023)", shared());
    }

    @Test
    public void trackInfoShowsProgressThenTheClipsTags() throws Exception {
        // The metadata stand-in knows the clip's tags, found by the asset's offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The asset is opened only for its start offset; with the transform above, the screen's
        // lookup of the same asset gives the same key, so it finds the tags registered here.
        AssetFileDescriptor clip = app.getAssets().openFd("Audio454003/playlist_880550_245788_454003/chime.mp3");
        DataSource source = DataSource.toDataSource(clip.getFileDescriptor(), clip.getStartOffset(), clip.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Bench");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Samples 454003");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2022");
        // The key is already built from the offset and length, so the descriptor can be closed
        // before the lookup.
        clip.close();
        try {
            pick(1, "Track info");
            // pick did not settle, so the latest dialog right after it is still the progress
            // dialog.
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            // Polls for up to 5 seconds, settling the main looper every 10 ms, until a newer
            // dialog replaces the progress dialog.
            for (long end = System.currentTimeMillis() + 5000; ShadowDialog.getLatestDialog() == progress
                    && System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Resets the DataSource transform even when an assertion above fails, so it does not
            // carry into other tests.
            DataSource.reset();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing() && !(info instanceof ProgressDialog));
        // The description is not among the registered tags, so it comes from the playlist entry.
        assertEquals("Chime|Tone Bench|Samples 454003|2022|A 1320 Hz tone.", infoText(info));
    }

    /**
     * Joins the dialog's five fields with '|'; as with the separator rule elsewhere, an empty
     * first field adds no separator before the second.
     */
    private static String infoText(Dialog info) {
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text}) {
            text.append(text.length() > 0 ? "|" : "").append(((TextView) info.findViewById(id)).getText());
        }
        return text.toString();
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmWalkThePermissionStepsAndStartTheService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The screen starts without the right to change settings, so it must explain and ask
        // first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        pick(1, "Set as ringtone");
        // Write settings: the screen explains, then opens the system screen where the user allows it
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The user comes back allowed, with RESULT_OK this time.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Storage: the screen asks, the user grants
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The screen is told the grant directly, as the system would after its dialog.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Once both permissions are held, each pick starts the ringtone job at once, so the next
        // queued intent is the job.
        assertEquals("Chime " + RingtoneManager.TYPE_RINGTONE, ringtoneStarted());
        pick(1, "Set as notification sound");
        assertEquals("Chime " + RingtoneManager.TYPE_NOTIFICATION, ringtoneStarted());
        pick(2, "Set as alarm sound");
        assertEquals("Drone " + RingtoneManager.TYPE_ALARM, ringtoneStarted());
    }

    private void writeSettings(int mode) {
        // Uses the numeric op code where the other screen's test uses the op's string name; both
        // name the write-settings op.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Takes the next started service, checks that it is SetRingtoneService with this screen's
     * folder, and returns the track title and ringtone type; the job itself is not run.
     */
    private String ringtoneStarted() {
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("Audio454003/playlist_880550_245788_454003",
                set.getStringExtra("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.AUDIO_FOLDER"));
        AudioItem item = set.getParcelableExtra("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.AUDIO_ITEM");
        // -1 is returned if the type extra is missing, which would not match any RingtoneManager
        // type.
        return item.title + " " + set.getIntExtra("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.RINGTONE_TYPE", -1);
    }

    @Test
    public void aRotationKeepsThePlayingTrack() {
        row(1).performClick();
        idle();
        // Recreation gives a new activity instance, so screen is read again before checking that
        // playback state came back.
        controller.recreate();
        screen = controller.get();
        idle();
        assertEquals("Chime", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("Test Tone;Chime Playing;Drone;", rows());

        // A screen opened to play a track does not play it again when it turns
        controller.pause().stop().destroy();
        // AutoPlayTrack 0 makes the new screen play Test Tone as it opens.
        controller = Robolectric.buildActivity(Audio454003.class, new Intent(app, Audio454003.class).putExtra("AutoPlayTrack", 0)).setup();
        screen = controller.get();
        idle();
        assertEquals("Test Tone", text(R.id.track_title));
        // The user then plays row 2; if the rotation replayed the AutoPlayTrack extra, Test Tone
        // would show as playing instead.
        row(2).performClick();
        idle();
        controller.recreate();
        screen = controller.get();
        idle();
        assertEquals("Test Tone;Chime;Drone Playing;", rows());
    }

    @Test
    public void upReturnsToTheLauncher() {
        // Up starts the launcher and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
