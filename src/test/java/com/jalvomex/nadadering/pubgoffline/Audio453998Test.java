/*
 * Drives the Audio453998 screen end to end under Robolectric. Each test opens it through the
 * launcher's list, works its rows, buttons, menus and context menus, and checks both the bound
 * AudioService's state and what the screen shows. setUp binds the screen to one ServiceController,
 * and idle() feeds that same instance every AudioService command the screen starts. Any
 * SetRingtoneService command is left queued for setSound() to run by hand. Track tags come from
 * the media retriever shadow, and the permission steps come from the app-ops and permission
 * shadows.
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
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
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
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/** The jobs of Audio453998, started from the launcher's row as a user starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio453998Test {

    /**
     * Asset folder of this screen's clips. setSound() expects it in every SetRingtoneService
     * command, and the track-info test opens tone_b.mp3 inside it to get its start offset.
     */
    private static final String FOLDER = "Audio453998/playlist_880550_245788_453998";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One service lives for the whole test, so shuffle, repeat and playlist order survive when the
     * screen is destroyed and reopened.
     */
    private ServiceController<AudioService> audio;
    private ActivityController<Audio453998> controller;
    private Audio453998 screen;
    /**
     * Counts the commands passed to the service; each one gets the next id, starting at 1.
     */
    private int startId;

    @Before
    public void setUp() {
        // Every clip lasts five seconds and prepares at once; the bound service is the real AudioService
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Intent start = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
        audio = Robolectric.buildService(AudioService.class, start).create();
        // The binder handed out comes from this very instance, so the screen's bindService reaches
        // the same service that receives the started commands.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(start));
        open();
    }

    /** Taps the screen's row in the launcher and starts the activity it sends. */
    private void open() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        int row = Arrays.asList(LauncherActivity.SCREENS).indexOf(Audio453998.class);
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, row, row);
        // Building the screen from the intent the launcher's row click sent gives it the same
        // extras a real tap would.
        controller = Robolectric.buildActivity(Audio453998.class, shadowOf(launcher).getNextStartedActivityForResult().intent).setup();
        screen = controller.get();
        // Drains the work queued during setup, such as the commands the screen sent to the
        // service.
        idle();
    }

    /** Runs the main looper and hands the AudioService the commands the screen started. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Peeks before taking, so a command for another service, such as SetRingtoneService, stays
        // queued for setSound(). Only AudioService commands are taken and run here.
        for (Intent next; (next = shadowOf(app).peekNextStartedService()) != null
                && next.getComponent().getClassName().equals(AudioService.class.getName()); ) {
            audio.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
            // Idles after each command, since handling one may post UI updates or start further
            // commands that the next loop turn then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A view holder exists only for rows the RecyclerView has laid out. The tests use
        // positions 0 to 2 of the three-row list.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** Long-presses a row and picks the context-menu entry with the given title. */
    private void contextMenu(int position, int title) {
        row(position).performLongClick();
        idle();
        // The long press shows the context menu as a framework AlertDialog whose adapter holds the
        // MenuItems. Entries are matched by their localized title, not by position.
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            if (screen.getString(title).equals(((MenuItem) shadowOf(menu).getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        // Reached only when no entry carries the title, so a renamed or removed entry fails with
        // its name.
        throw new AssertionError("no entry " + screen.getString(title));
    }

    /** Asks for a track's info and waits for the lookup to show the track-info dialog. */
    private Dialog trackInfo(int position) throws InterruptedException {
        contextMenu(position, R.string.audio_context_menu_track_info);
        Dialog dialog = null;
        // The dialog appears only after the tags reach the main thread. The test therefore sleeps
        // 10 ms and drains the looper, up to 500 times or about five seconds, until the latest
        // dialog has a title field.
        for (int i = 0; i < 500 && (dialog == null || dialog.findViewById(R.id.title_text) == null); i++) {
            Thread.sleep(10);
            idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        // The dialog found by the wait must also be on screen, not merely created.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Runs the SetRingtoneService command the screen started, as the host would, and returns its toast. */
    private String setSound() {
        // Takes the command that idle() left queued; it must be for SetRingtoneService and carry
        // this screen's folder.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(FOLDER, intent.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        // Runs the intent service's work on the test thread, so the sound is written and the toast
        // posted before the checks below.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        idle();
        // The sound type travels in the intent, so one helper serves ringtone, notification and
        // alarm; a missing extra reads as 0.
        int type = intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0);
        // A default URI must now exist for that type.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The service's state and track, and what the screen shows for them. */
    private String playing() {
        AudioService service = audio.get();
        // Produces, for example, "Playing 1 Evening Tone [pause]": service state, playlist index,
        // title label, and whether pause or play is visible. One assertion thus covers both
        // service and screen.
        return service.getState() + " " + service.getPlaylist().getCurrentIndex() + " " + text(R.id.track_title)
                + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " [pause]" : " [play]");
    }

    @Test
    public void showsTheTracksOfItsArrays() {
        // On open, the bar shows the screen's title, the list holds three tracks, and the player
        // label shows the no-track text.
        assertEquals(screen.getString(R.string.Audio453998_activity_title), screen.getSupportActionBar().getTitle());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Night Tone", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void playsByTapThenPausePlayNextPreviousSeekAndStop() {
        // Tapping row 1 starts that track: the service reports index 1, and the screen swaps play
        // for pause.
        row(1).performClick();
        idle();
        assertEquals("Playing 1 Evening Tone [pause]", playing());
        click(R.id.pause);
        assertEquals("Paused 1 Evening Tone [play]", playing());
        click(R.id.play);
        assertEquals("Playing 1 Evening Tone [pause]", playing());
        // With shuffle off, next and previous step through the playlist in order, 1 to 2 and back.
        click(R.id.next);
        assertEquals("Playing 2 Night Tone [pause]", playing());
        click(R.id.prev);
        assertEquals("Playing 1 Evening Tone [pause]", playing());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The maximum equals the clip length that the media shadow reports, 5000 ms.
        assertEquals(5000, seekBar.getMax());
        // The listener is called directly with fromUser true, as a drag would call it. 3000 ms is
        // 3 s, shown as 0:03. The service position only has to be at least 3000, since playback
        // may have moved on.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        idle();
        assertEquals("0:03", text(R.id.time_current));
        assertTrue(audio.get().getPosition() >= 3000);

        shadowOf(screen).clickMenuItem(R.id.stop);
        idle();
        // Stop keeps index 1 but empties the title, hence the two spaces before the marker; play
        // is shown again.
        assertEquals("Stopped 1  [play]", playing());
    }

    @Test
    public void shuffleAndRepeatToastAndAreKeptAcrossARestart() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // A shuffle may leave the first track first: it is shuffled again until it moves.
        while ("Morning Tone".equals(((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0).title)) {
            // Two clicks turn shuffle off and on again, which reshuffles. The loop ends once
            // Morning Tone is no longer first.
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
        }
        // The new first title is kept to check the order after the restart.
        String shown = ((TextView) row(0).findViewById(R.id.row_title)).getText().toString();
        row(0).performClick();
        idle();
        assertEquals("Playing 0 " + shown + " [pause]", playing());
        // Repeat cycles from off to the current song, then to all songs, with a toast for each
        // step.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // Only the screen is destroyed. The reopened one must rebuild its list and its menu checks
        // from the service it binds to again.
        controller.pause().stop().destroy();
        open();
        // The options menu is rebuilt and drained so its checked items reflect the service's
        // modes.
        screen.invalidateOptionsMenu();
        idle();
        assertEquals(shown, ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        // One more click each turns shuffle off and moves repeat from all songs back to off.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheMenuAndFromATracksContextMenu() {
        // Row 2's context menu sends ACTION_SEND with that track's title in the text.
        contextMenu(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " Listening to Night Tone",
                share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT));

        // With nothing playing, the menu's share names the app; once row 0 plays, it names that
        // track.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + screen.getString(R.string.app_name),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(0).performClick();
        idle();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Tone",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsOfTheTrack() throws Exception {
        // The retriever reports, for the asset's bytes, the tags written into tone_b.mp3
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The transform turns each descriptor into "asset@" plus its offset. The key built here
        // from tone_b.mp3's start offset therefore matches what the retriever receives when the
        // screen opens that asset.
        DataSource clip = DataSource.toDataSource("asset@" + app.getAssets().openFd(FOLDER + "/tone_b.mp3").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening Tone");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Audio453998 Samples");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_YEAR, "2022");

        // Row 1 plays tone_b.mp3, so its dialog should show the four tags set above.
        Dialog dialog = trackInfo(1);
        // Fields are joined with "|". The description is not among the tags set above.
        assertEquals("Evening Tone|Test Tones|Audio453998 Samples|2022|A short 523 Hz tone.", texts(dialog,
                R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text));
        // The shoutcast field stays hidden for this track.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
        // Storage reads as mounted, and the write-settings op is denied, so the first pick has to
        // begin with the explanation dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);

        // Without the write-settings grant the screen explains why, then opens the system's settings screen
        contextMenu(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts the system's write-settings screen for result, with a package
        // URI for this app as its data.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:" + app.getPackageName(),
                settings.intent.getAction() + " " + settings.intent.getData());
        // The op is allowed before the result arrives, so the screen finds the grant when it
        // continues.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // Then it asks for storage, and sets the sound once it is granted
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // The shadow and the result array both report storage as granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Row 0 becomes the ringtone; setSound() runs the queued command and returns its toast.
        assertEquals("Track set as ringtone.", setSound());

        // With both grants held, the notification and alarm picks queue their commands at once.
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        assertEquals("Track set as notification sound.", setSound());
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("Track set as alarm sound.", setSound());
    }

    @Test
    public void keepsItsStateAcrossARotation() throws Exception {
        row(1).performClick();
        idle();
        // Pausing before the dialog checks that the turn restores a paused state, not only
        // playback.
        click(R.id.pause);
        trackInfo(1);

        // Recreate rebuilds the activity as a rotation would; the field is then pointed at the new
        // instance.
        controller.recreate();
        screen = controller.get();
        idle();
        // Service and screen still agree after the turn: paused on Evening Tone, with play shown.
        assertEquals("Paused 1 Evening Tone [play]", playing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The info dialog is back with the same title and description.
        assertEquals("Evening Tone|A short 523 Hz tone.", texts(dialog, R.id.title_text, R.id.description_text));

        // A screen opened to play a track does not play it again when it turns
        controller.pause().stop().destroy();
        // AutoPlayTrack 0 asks the screen to play track 0; the user then picks track 2.
        controller = Robolectric.buildActivity(Audio453998.class, new Intent(app, Audio453998.class).putExtra("AutoPlayTrack", 0)).setup();
        screen = controller.get();
        idle();
        row(2).performClick();
        idle();
        controller.recreate();
        screen = controller.get();
        idle();
        // The recreated screen gets the same intent again. Index 2 shows the auto-play extra was
        // not applied a second time.
        assertEquals("Playing 2 Night Tone [pause]", playing());
    }

    @Test
    public void upReturnsToTheLauncher() {
        // Up starts the launcher and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /**
     * Joins each id's text with "|" in the order given; each id must name a TextView in the
     * dialog.
     */
    private static String texts(Dialog dialog, int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            texts.append(texts.length() > 0 ? "|" : "").append(((TextView) dialog.findViewById(id)).getText());
        }
        return texts.toString();
    }
}
