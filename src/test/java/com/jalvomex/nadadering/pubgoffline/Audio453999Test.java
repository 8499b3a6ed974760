/*
 * Checks the Audio453999 screen as a user reaches it from the launcher: its list, playback
 * controls, shuffle and repeat across a restart, sharing, track info, rotation, and the two-step
 * permission flow for setting sounds. setUp makes every clip 100 s long and binds the screen to
 * one AudioService controller. open() builds the screen from the launcher's intent, and run()
 * drains the main looper and runs each started command until none is left. Every test calls
 * open(), and tearDown relies on that for its controller.
 */
package com.jalvomex.nadadering.pubgoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The jobs of the Audio453999 screen, started from the launcher as a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio453999Test {

    /**
     * Expected dialog fields joined with "|": the four tags that trackInfo() feeds the retriever,
     * then the track's description.
     */
    private static final String INFO = "Low Hum|Tone Workshop|Bench Tones 453999|2021|A 330 Hz tone.";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audio;
    private ActivityController<Audio453999> controller;
    private Audio453999 screen;
    /**
     * Start ids handed to the service, one per command.
     */
    private int startId;

    @Before
    public void setUp() {
        // Every clip lasts 100 s and prepares at once; the service binds as the host would bind it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        // The binder comes from this same instance, so binding and started commands reach one
        // service.
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent(AudioService.ACTION_START)));
    }

    @After
    public void tearDown() {
        // Receivers stay on the process-wide LocalBroadcastManager until the screen and service stop.
        controller.pause().stop().destroy();
        audio.destroy();
        // Clears the descriptor transform that trackInfo() installs, so it does not carry into
        // later tests.
        DataSource.reset();
    }

    private void open() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        int row = Arrays.asList(LauncherActivity.SCREENS).indexOf(Audio453999.class);
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, row, row);
        // The screen is built from the intent the row click started; run() then delivers the first
        // commands it sends.
        controller = Robolectric.buildActivity(Audio453999.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        run();
    }

    /** Runs the services the screen started, as the host would. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        // Takes every queued service intent in turn. SetRingtoneService runs at once on the test
        // thread, and any other intent goes to AudioService.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, next).create().get().onHandleIntent(next);
            } else {
                audio.withIntent(next).startCommand(0, ++startId);
            }
            // Idles after each command, so follow-on posts and newly started services are caught
            // on the next turn.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(View view) {
        view.performClick();
        run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void select(int position, String title) {
        row(position).performLongClick();
        run();
        // The context menu is a framework AlertDialog. The first entry whose title matches is
        // clicked, and the search stops.
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) shadowOf(menu).getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                run();
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    /**
     * Looks up each id under root and joins the texts with "|".
     */
    private static String text(View root, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            text.append(text.length() > 0 ? "|" : "").append(((TextView) root.findViewById(id)).getText());
        }
        return text.toString();
    }

    private String playing() {
        // For example, "Playing 1 High Beep": service state, playlist index and title label.
        return audio.get().getState() + " " + audio.get().getPlaylist().getCurrentIndex() + " "
                + text(screen.getWindow().getDecorView(), R.id.track_title);
    }

    private String shared() {
        // The next started activity must be a send intent; its text is returned.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Opens Low Hum's track info; the retriever (a stand-in under Robolectric) reports the clip's tags. */
    private Dialog trackInfo() throws InterruptedException {
        // Every descriptor maps to the same key, so the tags below answer for whichever asset the
        // screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        String[] tags = {"Low Hum", "Tone Workshop", "Bench Tones 453999", "2021"};
        int[] keys = {7, 2, 1, 8}; // title, artist, album, year
        for (int i = 0; i < 4; i++) {
            ShadowMediaMetadataRetriever.addMetadata("asset", keys[i], tags[i]);
        }
        select(0, "Track info");
        // The context menu is a framework dialog, so waiting for the support AlertDialog skips
        // past it. The wait sleeps 10 ms and drains the looper at most 500 times.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String info(Dialog dialog) {
        // The dialog must be showing before its fields are read.
        assertTrue(dialog.isShowing());
        return text(dialog.getWindow().getDecorView(), R.id.title_text, R.id.artist_text, R.id.album_text,
                R.id.year_text, R.id.description_text);
    }

    @Test
    public void showsItsTracksAndGoesUpToTheLauncher() {
        open();
        assertEquals("Bench Tones", screen.getSupportActionBar().getTitle());
        // The three rows appear in playlist order.
        assertEquals("Low Hum High Beep Rising Sweep", text(row(0), R.id.row_title) + " "
                + text(row(1), R.id.row_title) + " " + text(row(2), R.id.row_title));
        // Up starts the launcher and finishes the screen.
        menu(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playsATappedTrackAndTheControlsPausePlaySkipSeekAndStop() {
        open();
        click(row(1));
        assertEquals("Playing 1 High Beep", playing());
        // While a track plays, pause is shown and play is gone.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        click(screen.findViewById(R.id.pause));
        assertEquals("Paused 1 High Beep", playing());
        click(screen.findViewById(R.id.play));
        assertEquals("Playing 1 High Beep", playing());
        // With shuffle off, next and previous step from 1 to 2 and back.
        click(screen.findViewById(R.id.next));
        assertEquals("Playing 2 Rising Sweep", playing());
        click(screen.findViewById(R.id.prev));
        assertEquals("Playing 1 High Beep", playing());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // 65000 ms is 65 s, shown as 1:05. The position is compared in whole seconds, since
        // playback may have moved on a few milliseconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        run();
        assertEquals(65, audio.get().getPosition() / 1000);
        assertEquals("1:05", text(screen.getWindow().getDecorView(), R.id.time_current));
        menu(R.id.stop);
        // Stop keeps the index but empties the title, which leaves the trailing space.
        assertEquals("Stopped 1 ", playing());
    }

    @Test
    public void shuffleAndRepeatShowToastsAndAreKeptAcrossARestart() {
        // In each round, toasts[i] is for shuffle and toasts[i + 1] for repeat. Round 0 turns both
        // on; round 2, after a reopen, turns shuffle off and moves repeat on to all songs.
        String[] toasts = {"Shuffle is on", "Repeating the current song", "Shuffle is off", "Repeating all songs"};
        String shown = null;
        // i takes the values 0 and 2; tearDown destroys the second screen.
        for (int i = 0; i < 4; i += 2) {
            open();
            if (shown != null) {
                // Reopened, the screen shows the service's playlist: the first row still names what plays.
                assertEquals(shown, text(row(0), R.id.row_title));
            }
            click(screen.findViewById(R.id.indicator_shuffle));
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            if (i == 0) {
                // A shuffle may leave the first track first: it is shuffled again until it moves.
                while ("Low Hum".equals(((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0).title)) {
                    // Off and on again reshuffles, repeated until Low Hum leaves the first row.
                    click(screen.findViewById(R.id.indicator_shuffle));
                    click(screen.findViewById(R.id.indicator_shuffle));
                }
                shown = text(row(0), R.id.row_title);
                click(row(0));
                assertEquals("Playing 0 " + shown, playing());
            }
            click(screen.findViewById(R.id.indicator_repeat));
            assertEquals(toasts[i + 1], ShadowToast.getTextOfLatestToast());
            if (i == 0) {
                // Only the screen is destroyed; the service keeps its modes and order for the
                // reopened screen.
                controller.pause().stop().destroy();
            }
        }
    }

    @Test
    public void sharesFromTheMenuAndFromATrack() {
        open();
        // With nothing playing, the share text names the app. The context menu's share and the
        // playing track's share name the track.
        menu(R.id.share);
        assertEquals("Listening to Offline Audio", shared());
        select(2, "Share");
        assertEquals("Listening to Rising Sweep", shared());
        click(row(0));
        menu(R.id.share);
        assertEquals("Listening to Low Hum", shared());
    }

    @Test
    public void trackInfoShowsTheTracksTags() throws Exception {
        open();
        assertEquals(INFO, info(trackInfo()));
    }

    @Test
    public void rotationKeepsThePlayingTrackAndTheTrackInfo() throws Exception {
        open();
        click(row(1));
        // The info dialog opens while row 1 plays, so both have to survive the turn.
        trackInfo();
        // The connection to the service drops first: the turning screen still releases its binding
        ServiceConnection dropped = ReflectionHelpers.getField(screen, "playerConnection");
        // Drops the connection by hand. The assertion below then checks that the recreate still
        // unbinds it.
        dropped.onServiceDisconnected(new ComponentName(app, AudioService.class));
        controller.recreate();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(dropped));
        screen = controller.get();
        // The new instance binds again and shows the service's state, and the dialog is shown with
        // the same fields.
        run();
        assertEquals("Playing 1 High Beep", playing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(INFO, info(ShadowDialog.getLatestDialog()));

        // A screen opened to play a track does not play it again when it turns
        controller.pause().stop().destroy();
        // The screen is opened to auto-play track 0, and the user picks track 2. After the
        // recreate, the index must still be 2.
        controller = Robolectric.buildActivity(Audio453999.class, new Intent(app, Audio453999.class).putExtra("AutoPlayTrack", 0)).setup();
        screen = controller.get();
        run();
        click(row(2));
        controller.recreate();
        screen = controller.get();
        run();
        assertEquals("Playing 2 Rising Sweep", playing());
    }

    /**
     * Sets the write-settings op for this app's uid and package: errored denies it, allowed grants
     * it.
     */
    private void allowWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsAlarmNotificationAndRingtoneThroughThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Denying the op before open makes the first pick stop at the explanation dialog.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        open();
        select(2, "Set as alarm sound");
        // Step 1: may the app write system settings? The user confirms and grants it.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        // The settings screen is started for result, and the test pins request code 50.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " 50", settings.intent.getAction() + " " + settings.requestCode);
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the result arrives, so the screen moves on to the storage step.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Step 2: storage, asked with the request type as its code.
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, storage.requestCode);
        // The shadow grants what was asked, and the callback reports 0, which is
        // PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(storage.requestedPermissions);
        screen.onRequestPermissionsResult(3, storage.requestedPermissions, new int[] {0});
        // run() executes the queued SetRingtoneService command, so the toast and the alarm default
        // exist afterwards.
        run();
        assertEquals("Track set as alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // Once both are granted, the other two are set at once.
        select(0, "Set as notification sound");
        // select() already ran the service inline, so the toast is there.
        assertEquals("Track set as notification sound.", ShadowToast.getTextOfLatestToast());
        select(1, "Set as ringtone");
        assertEquals("Track set as ringtone.", ShadowToast.getTextOfLatestToast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
