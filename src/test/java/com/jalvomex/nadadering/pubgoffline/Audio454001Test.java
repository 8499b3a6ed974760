/*
 * Drives the Audio454001 screen under Robolectric the way a user reaches it, through the
 * launcher's list row, and checks each action against a real AudioService. setUp creates one
 * service and registers its binder as the answer to bindService, so the screen and the assertions
 * look at the same instance. idle() replays every started-service intent: AudioService intents go
 * to startCommand and SetRingtoneService intents run onHandleIntent at once. It then drains the
 * main looper. Each helper that acts on the screen ends with idle(), so assertions read state only
 * after the service and views have caught up.
 */
package com.jalvomex.nadadering.pubgoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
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

/** Audio454001 as the launcher starts it: one test per job a user does on it. */
@RunWith(RobolectricTestRunner.class)
public class Audio454001Test {

    /**
     * The shadow of this application records started services and activities, and holds the bind
     * table that setUp fills.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One service per test, created in setUp; screen restarts and recreations within a test reuse
     * it, because only the activity controller is rebuilt.
     */
    private ServiceController<AudioService> service;
    /**
     * Reassigned by start() and by the tests that recreate the screen, so screen must be read
     * again after each of those.
     */
    private ActivityController<Audio454001> controller;
    private Audio454001 screen;

    @Before
    public void setUp() {
        // Every data source reports a duration of 1000 ms and no preparation delay, so the 500
        // seek in the playback test lands at the middle of a clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The host answers the screen's bind with the playback service's binder
        service = Robolectric.buildService(AudioService.class).create();
        // bindService for AudioService now returns this binder synchronously, which is what lets
        // the screen reach the service without a real host.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.get().onBind(null));
        // Every test begins with the screen already open from the launcher.
        start();
    }

    /** Stops the screen and the service, so that their receivers leave the shared broadcast manager. */
    @After
    public void tearDown() {
        // The screen goes through pause and stop before destroy, following the activity lifecycle
        // order; the service is destroyed after it.
        controller.pause().stop().destroy();
        service.destroy();
    }

    private void start() {
        // setup() takes the launcher through create, start and resume, so its list exists before
        // the row is clicked.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // indexOf gives -1 if Audio454001 is missing from SCREENS, and the click then fails, so
        // the test also checks the launcher lists this screen.
        int row = Arrays.asList(LauncherActivity.SCREENS).indexOf(Audio454001.class);
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, row, row);
        // The screen is built from the intent the launcher started, so any extras the launcher
        // puts on it reach the screen as they would on a device.
        controller = Robolectric.buildActivity(Audio454001.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
    }

    /** Runs the intents the screen started through their services, as the host would. */
    private void idle() {
        // getNextStartedService removes each intent it returns, so the loop ends once the queue is
        // empty; intents for any other service are taken off and dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Flags 0 and start id 1 for every command; the service's state is what the tests
                // check, not the ids.
                service.withIntent(intent).startCommand(0, 1);
            } else if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                // The intent service's work runs on the test thread here, so a ringtone is already
                // written when idle() returns.
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
        }
        // Runs main-thread work posted by the service or the screen, such as view updates after a
        // state change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        // findViewByPosition returns null for a position with no laid-out view, so this only works
        // for rows the list has on screen; the three tracks here fit.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    /**
     * Joins the text of the given views with ", "; row 0 with title and description gives "Morning
     * Tone, A 440 Hz tone.". The separator depends on length so far, so an empty first text adds
     * no separator before the second.
     */
    private static String text(View root, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            text.append(text.length() > 0 ? ", " : "").append(((TextView) root.findViewById(id)).getText());
        }
        return text.toString();
    }

    private void click(View view) {
        view.performClick();
        idle();
    }

    private void click(int id) {
        click(screen.findViewById(id));
    }

    /**
     * Picks an options item, settles, and returns the EXTRA_TEXT of the activity it started, or
     * null when it started none, as with stop.
     */
    private String menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        idle();
        Intent started = shadowOf(screen).getNextStartedActivity();
        return started == null ? null : started.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses a row and picks the entry of its context menu that has this title. */
    private void contextMenu(int position, String title) {
        // The long press shows the row's context menu as an alert dialog; every entry whose title
        // matches is clicked, not only the first.
        row(position).performLongClick();
        idle();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) shadowOf(menu).getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        idle();
    }

    /**
     * Service state name, a space, then the shown title; with no title this gives "Stopped " with
     * the trailing space.
     */
    private String playing() {
        return service.get().getState() + " " + text(screen.getWindow().getDecorView(), R.id.track_title);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void showsItsTracks() {
        assertEquals("Tone Clips", screen.getSupportActionBar().getTitle());
        // Rows 0 and 2 are read; row 1 is the track the playback test taps.
        assertEquals("Morning Tone, A 440 Hz tone.", text(row(0), R.id.row_title, R.id.row_description));
        assertEquals("Night Chime, An 880 Hz chime.", text(row(2), R.id.row_title, R.id.row_description));
        assertEquals("No track selected", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void playsByTapPausesPlaysNextPrevSeeksAndStops() {
        click(row(1));
        assertEquals("Playing Evening Tone", playing());
        click(R.id.pause);
        assertEquals("Paused Evening Tone", playing());
        click(R.id.play);
        assertEquals("Playing Evening Tone", playing());
        // From Evening Tone (row 1), next moves to row 2, and two prevs walk back 2 to 1 to 0.
        click(R.id.next);
        assertEquals("Playing Night Chime", playing());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Playing Morning Tone", playing());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true so the listener treats this as a drag by the user and seeks the
        // service; 500 is half of the 1000 ms clip.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        idle();
        assertEquals(500, service.get().getPosition());
        // Stop starts no activity, so the null that menu returns is ignored.
        menu(R.id.stop);
        assertEquals("Stopped ", playing());
    }

    @Test
    public void shuffleAndRepeatShowToastsAndAreKeptAcrossARestart() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        // A shuffle may leave the first track first: it is shuffled again until it moves.
        while ("Morning Tone".equals(((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0).title)) {
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
        }
        // The title now in row 0 is kept, to check that tapping row 0 plays the shuffled track and
        // that the same order is shown after the restart.
        String shown = text(row(0), R.id.row_title);
        click(row(0));
        assertEquals("Playing " + shown, playing());
        // Repeat steps from off to the current song, then to all songs; after the restart one more
        // tap turns it off, so the step reached survives the restart.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", toast());
        // Only the screen is torn down; the service keeps running, and start() opens a new screen
        // from the launcher.
        controller.pause().stop().destroy();
        start();
        assertEquals(shown, text(row(0), R.id.row_title));
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
    }

    @Test
    public void sharesFromTheMenuAndFromATrack() {
        // No track is playing yet, so the share text names no track.
        assertEquals("Listening to Offline Audio", menu(R.id.share));
        contextMenu(2, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain Listening to Night Chime",
                share.getAction() + " " + share.getType() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        click(row(0));
        assertEquals("Listening to Morning Tone", menu(R.id.share));
    }

    /** Opens the first track's info and waits until the lookup shows it. */
    private String trackInfo() throws Exception {
        // The retriever stand-in knows an opened asset by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The asset is opened only to learn its start offset; with the transform set above, the
        // screen's lookup of the same asset yields the same key, so the tags registered here are
        // the ones it finds.
        AssetFileDescriptor afd = app.getAssets().openFd("Audio454001/playlist_880550_245788_454001/morning_tone.mp3");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The offset and length are already in the DataSource, so the descriptor is not needed
        // after this.
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Generator");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones 454001");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        contextMenu(0, "Track info");
        // The lookup finishes outside the main looper, so this polls for up to 5 seconds, sleeping
        // 10 ms and settling each round; on timeout shown() reads whatever dialog is latest and
        // the assertion fails.
        for (long end = System.currentTimeMillis() + 5000; !screen.showingTrackInfo && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idle();
        }
        return shown();
    }

    private static String shown() {
        // Title, artist, album, year and description joined with ", ", with " + stream info" added
        // unless the stream field is GONE; a plain clip must show no stream info.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        return text(dialog, R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text)
                + (dialog.findViewById(R.id.shoutcast_text).getVisibility() == View.GONE ? "" : " + stream info");
    }

    @Test
    public void showsATracksInfoWithItsTags() throws Exception {
        assertEquals("Morning Tone, Tone Generator, Test Tones 454001, 2019, A 440 Hz tone.", trackInfo());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private void writeSettings(int mode) {
        // Sets this app's write-settings op for its own uid and package; MODE_ERRORED means the
        // screen must ask, MODE_ALLOWED means the user agreed.
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private String sound(int type) {
        // Title of the current default sound of this type, which after SetRingtoneService runs is
        // the track's title.
        return RingtoneManager.getRingtone(app, RingtoneManager.getActualDefaultRingtoneUri(app, type)).getTitle(app);
    }

    @Test
    public void setsTracksAsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        // Storage reports as mounted, so the job does not stop at the storage check.
        ShadowEnvironment.setExternalStorageState("mounted");
        // Not yet allowed to change settings: the user agrees, and comes back allowed
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(1, "Set as ringtone");
        // The positive button of the explanation dialog sends the user to the system settings
        // screen for a result.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:" + app.getPackageName(),
                settings.getAction() + " " + settings.getData());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The result code is RESULT_CANCELED, yet the flow goes on to the storage request, so the
        // screen reads the permission itself rather than the result code.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Then the storage permission, asked with the job's code, and granted
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED; request code 1 matches the code checked above.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        idle();
        // Both permissions are held now, so these picks go through with no dialogs.
        contextMenu(0, "Set as notification sound");
        contextMenu(2, "Set as alarm sound");
        // Ringtone came from row 1, notification from row 0, alarm from row 2.
        assertEquals("Evening Tone, Morning Tone, Night Chime", sound(RingtoneManager.TYPE_RINGTONE) + ", "
                + sound(RingtoneManager.TYPE_NOTIFICATION) + ", " + sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void keepsItsStateAcrossARotation() throws Exception {
        click(row(1));
        click(R.id.pause);
        // The track info dialog is open and the track paused before the rotation, so both must
        // come back.
        trackInfo();
        controller.recreate();
        screen = controller.get();
        idle();
        assertEquals("Paused Evening Tone", playing());
        assertEquals("Morning Tone, Tone Generator, Test Tones 454001, 2019, A 440 Hz tone.", shown());

        // A screen opened to play a track does not play it again when it turns
        controller.pause().stop().destroy();
        // AutoPlayTrack 0 makes the screen play the first track when it opens.
        controller = Robolectric.buildActivity(Audio454001.class, new Intent(app, Audio454001.class).putExtra("AutoPlayTrack", 0)).setup();
        screen = controller.get();
        idle();
        // The user then plays row 2; if the recreated screen replayed its AutoPlayTrack extra,
        // Morning Tone would be playing after the rotation.
        click(row(2));
        controller.recreate();
        screen = controller.get();
        idle();
        assertEquals("Playing Night Chime", playing());
    }

    @Test
    public void upReturnsToTheLauncher() {
        // Up starts the launcher and finishes this screen, so no separate back step is needed.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
