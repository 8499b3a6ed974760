/*
 * Shows an audio playlist with playback controls and drives a bound AudioService through action
 * intents, then mirrors the service's local broadcasts back into the seek bar, the title, the
 * buttons and the list rows. The playlist is either built at once from resource arrays or, when it
 * must be expanded, obtained from Audio453999_PlaylistManager, which loads, expands or saves it in
 * the background and answers through PlaylistManagerReceiver. onStart binds the service and
 * registers the receivers, and onStop unbinds, unregisters and saves, so service callbacks and
 * broadcasts only arrive between those two calls. Shuffle and repeat modes live in shared
 * preferences and are read back whenever a playlist is built or loaded. Setting a track as a
 * ringtone, notification or alarm sound runs through a chain of permission steps: write settings
 * first, then external storage. The request is carried across dialogs and results in
 * pendingRequestType and pendingItemIndex.
 */
package com.jalvomex.nadadering.pubgoffline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * This activity controls playback of the audio playlist from Audio453999_PlaylistManager.
 *
 * It is also responsible for controlling AudioService, a background service that
 * handles media playback.  Errors that happen in AudioService are received here.
 */
public class Audio453999 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {

    /**
     * Source of the name that is shared when nothing is playing.
     */
    int sourceId = -1;
    /**
     * The ringtone request waiting for a permission step: the request type (1 to 3, as used by the
     * context menu groups) and the playlist position. Either one at -1 means nothing is pending.
     * Every path that completes, declines or cancels the request resets both fields to -1.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * The type of player, read from the preferences when the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Track info instance variables.
     */
    int trackInfoScrollY;
    /**
     * These strings are what onPrepareDialog writes into the track info dialog. A null or empty
     * value hides that section's heading, line and text. Together with the scroll offset above,
     * they are saved in onSaveInstanceState and read back in onCreate, so an open dialog comes
     * back with the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It is set before the progress dialog is shown and
     * cleared when a fetch ends or is cancelled. If it is non-null when state is saved, onCreate
     * treats the activity as showing track info.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task. It is kept so that cancelling the progress dialog, or onDestroy,
     * can stop it. The fetch callbacks set it to null when they finish.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared by isNewBadHtml against a live stream's address. When the two are equal,
     * onPrepareDialog skips the network fetch and shows empty metadata. It is written to and read
     * from saved state under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Background color of the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * The text shown as track title, which gets changed to a status string by AudioService.
     */
    private String statusText;

    /**
     * The audio playlist.
     */
    private Playlist playlist;

    /**
     * True if the playlist can be expanded.
     */
    private boolean playlistExpandable;

    /**
     * The layout inflated for the track info dialog in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads the scroll position from it while the dialog is up.
     */
    private View trackInfoView;

    /**
     * If this is set, this track will automatically be played at startup.
     */
    private int autoPlayTrack = -1;

    /**
     * If this is set, the first track in the playlist will be played at startup.
     */
    private boolean autoPlayPending;

    /**
     * Rotation of the default display, recorded in onCreate. It stays -1 if the display is
     * unavailable.
     */
    private int displayRotation = -1;

    /**
     * Instance of toast for letting the user know the results of button taps.
     */
    private Toast toast = null;

    // Colors of the icons and texts in the music controls.
    private int activeColor = 0xDFFFFFFF;
    /**
     * Color for the shuffle and repeat indicators when they are off. applyThemeColor overwrites
     * both colors with theme-derived values, so these initial values only last until onCreate
     * finishes.
     */
    private int inactiveColor = 0xDFFFFFFF;

    // State variables that determine what can be shown in the context menu.
    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled above, these flags decide which entries buildContextMenu adds
     * and whether onContextItemSelected acts on them. The ringtone entry additionally needs
     * hasPhoneService.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // Whether the share action is shown in the options menu.
    private boolean shareMenuVisible = true;

    // Handle to the audio service.
    private AudioService audioService;

    /**
     * playerBound is true from onServiceConnected until onStop unbinds or the connection drops.
     * playerBinding is true while a bindService call is outstanding, so onStart does not issue a
     * second bind. onStop clears both flags.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;

    /**
     * Each receiver is created and registered in onStart only when its field is null, then
     * unregistered and nulled in onStop. That gives exactly one registration per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in onCreate. onStart and onStop rely on it, which is sound because the lifecycle always
     * runs onCreate first.
     */
    private LocalBroadcastManager localBroadcastManager;

    // RecyclerView for showing the audio track playlist.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Timer for blinking the current time while paused.
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label between visible and hidden; the first tick hides it
     * because blinkVisible starts false. The timer is started when the service reports Paused.
     * stopBlinking stops it and forces the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Elements for displaying playback progress.
    private TextView                totalTimeView;
    private TextView                currentTimeView;
    private SeekBar                 seekBar = null;
    private final Handler           handler = new Handler();
    /**
     * Progress loop: each run copies the service position into the seek bar and the time label,
     * then reposts itself one second later, but only while the service is playing. A pause or stop
     * therefore ends the loop. onStop nulls seekBar, which also ends the loop at its next run.
     */
    private Runnable progressRunnable   = new Runnable() {
        @Override
        public void run() {

            // If the audio service isn't available, don't bother.
            if (audioService == null) {
                return;
            }

            // Progress animation
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                // A position of -1 means the service has no position yet, so the label shows 0:00
                // instead of a formatted time.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner is requested before the options menu exists.
     * onCreateOptionsMenu starts the spinner once refreshItem is available. The flag is saved
     * across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept. It is true only for playlists that must be expanded.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. The dialog's OK and cancel handlers clear it. It is
     * saved so that onCreate can prefer a saved playlist of any age.
     */
    boolean showingTrackInfo;

    // Task that brings the cache states of the playlist items up to date.
    private Audio453999.CacheSyncTask cacheTask;

    // Handle to AudioCacheService for querying status of cached items.
    private AudioCacheService audioCacheService;
    /**
     * Set when cacheConnection connects and cleared when it disconnects.
     */
    private boolean cacheBound;

    /**
     * Shared by all instances of this activity. isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean firstRun = true;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change.
     * onPause clears it again.
     */
    private boolean retainingInstance;
    private CacheApi serviceTask;

    /**
     * Adds the items of the context menu for the selected playlist item.
     *
     * @param menu
     * @param position
     */
    private void buildContextMenu(ContextMenu menu, int position) {

        // If this isn't a playlist item, don't show the context menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // Each entry is added with its group as the action code and the playlist position as its
        // item id. onContextItemSelected switches on the group and reads the position back from
        // the id. Group 6 opens track info, and groups 1 to 4 are ringtone, notification sound,
        // alarm sound and share.
        AudioItem selectedItem = playlist.getItem(position);

        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone only makes sense on a device with a phone, so this entry is hidden on devices
        // whose phone type is none.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the share text for the given item: its title with artist, album and year,
     * or its address if it has no title.
     */
    private String describeTrack (AudioItem item) {

        // The result always goes through the listening_to format, so even a null item yields that
        // sentence with an empty argument.
        String description = "";

        // If the item is empty, just use sentence with no item info.
        if (item == null) {
            return getString(R.string.listening_to, description);
        }

        String title = item.title;
        // Without a title, only the item's uri is used. Artist, album and year are ignored in this
        // case, and the shareable-uri step below is skipped.
        if (title == null || title.length() <= 0) {

            String addr = item.uri;
            if (addr != null && addr.length() > 0) {
                description = item.uri;
            }

            return getString(R.string.listening_to, description);
        }

        // Artist
        String artist = item.artist;
        boolean hasArtist = false;
        if (artist != null && artist.length() > 0) {
            hasArtist = true;
        }

        // Album
        String album = item.album;
        boolean hasAlbum = false;
        if (album != null && album.length() > 0) {
            hasAlbum = true;
        }

        // Year
        String year = item.year;
        boolean hasYear = false;
        if (year != null && year.length() > 0) {
            hasYear = true;
        }

        if (!hasArtist && !hasAlbum && !hasYear) {
            description = title;
        } else {

            // Present fields go inside parentheses, separated by commas, in the order artist,
            // album, year. For example, title "Song" with artist "A", no album and year "2001"
            // gives "Song (A, 2001)", and an album alone gives "Song (B)".
            description = title + " (";

            if (hasArtist) {
                description += artist;
                if (hasAlbum) {
                    description += ", " + album;
                }
                if (hasYear) {
                    description += ", " + year;
                }
            } else if (hasAlbum) {
                description += album;
                if (hasYear) {
                    description += ", " + year;
                }
            } else if (hasYear) {
                description += year;
            }

            description += ")";
        }

        // A shareable uri is appended after a space, so the example above becomes "Song (A, 2001)"
        // followed by a space and the uri.
        if (item.hasShareableUri()) {
            if (description.length() > 0) {
                description += " ";
            }
            description += item.uri;
        }

        return getString(R.string.listening_to, description);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // If we were waiting for permission to write system settings, try again.
        if (requestCode == 50) {

            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    setRingtoneWhenPermitted(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        buildContextMenu(menu, position);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent intent;
        switch (view.getId()) {
            case R.id.play:

                // Play hands this activity's playlist to the service, resets the resume position
                // and sends the service's play action with the current index. Without a playlist
                // the index is 0. With no connected service the tap does nothing.
                if (audioService != null) {

                    // Update the playlist and stuff.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    // Start playback.
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;

            case R.id.pause:
                if (audioService != null) {

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;

            // If the service holds this playlist, the service moves to the previous track.
            // Otherwise only the local playlist's index moves and the list is redrawn, so a later
            // play starts from the new index.
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;

            case R.id.next:
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;

            // The toggle reads the saved preference rather than the playlist field, so it works
            // even before any playlist exists.
            case R.id.indicator_shuffle:

                // If shuffle was off, turn it on and shuffle the playlist.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;

            case R.id.indicator_repeat:

                // Each tap moves to the next repeat mode in the cycle OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF. The chosen mode is saved and shown in a toast.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {

                    // If repeat was off, repeat current song.
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    // If already repeating one song, repeat all songs.
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    // If already repeating all, turn repeat off.
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }

                return;
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position that buildContextMenu stored. A value of -1
        // means the entry does not belong to a playlist row, so the superclass handles it.
        int selectedItemPosition = item.getItemId();

        if (selectedItemPosition == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        AudioItem ai;
        switch (item.getGroupId()) {

            case 16: {
                // Pausing acts only when the service holds this same playlist and the chosen row
                // is its current track. Clearing the resume position and auto-resume keeps the
                // service from picking the track up again on its own.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemPosition)) {
                    audioService.retryCount = 0;
                    audioService.setAutoAdvance(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemPosition)) {
                    audioService.retryCount = 0;
                    audioService.setAutoAdvance(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case 18: {
                // Rewinds the chosen track's saved position to zero. For the service's current
                // track it also seeks playback to 0. For any other track only the cache service's
                // stored position is reset, and that needs a bound cache service. The list is
                // redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemPosition)) {
                        audioService.retryCount = 0;
                        audioService.setAutoAdvance(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(selectedItemPosition), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(selectedItemPosition), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (playlist != null) {
                    ai = playlist.getItem(selectedItemPosition);
                    if (ai != null) {
                        String fileUrl = ai.uri;
                        // With a bound cache service the file is deleted directly. Otherwise a
                        // DELETE intent carrying the same uri is sent to AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(fileUrl);
                        } else {
                            intent = new Intent("com.jalvomex.nadadering.pubgoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.FROM_URI", fileUrl);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            case 11: {
                if (playlist != null) {
                    ai = playlist.getItem(selectedItemPosition);
                    // Download-and-play applies only to remote items that are not live streams.
                    // The play intent is wrapped in a PendingIntent and given to the cache
                    // download, which can start playback later. It carries the track index,
                    // playlist id, manager prefix, title, and a second PendingIntent for the
                    // playlist manager's load intent.
                    if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;

                        // Download the item and play it when done.
                        String trackTitle = ai.title;
                        intent = new Intent("com.jalvomex.nadadering.pubgoffline.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.TRACK_INDEX", selectedItemPosition);
                        intent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio453999_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.TITLE", trackTitle);
                        }
                        Intent playlistLoadIntent = Audio453999_PlaylistManager.createLoadIntent(this, "Audio453999_playlist.json");
                        // Each PendingIntent gets its own request code from IdGenerator. Both wrap
                        // service intents for this package, and distinct request codes keep them
                        // from being matched as one PendingIntent.
                        intent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pi != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(ai.uri, false, true, pi);
                            } else {
                                Intent cacheIntent = new Intent("com.jalvomex.nadadering.pubgoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.FROM_URI", ai.uri);
                                cacheIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.AUTOPLAY_INTENT", pi);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }
            case 12: {
                if (playlist != null) {
                    ai = playlist.getItem(selectedItemPosition);
                    // Queues a download without playback, for remote non-live items only. It goes
                    // through the bound cache service, or through a DOWNLOAD intent with AUTOPLAY
                    // false when that service is not bound.
                    if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {

                        if (audioCacheService != null) {
                            audioCacheService.startDownload(ai.uri);
                        } else {
                            intent = new Intent("com.jalvomex.nadadering.pubgoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.FROM_URI", ai.uri);
                            intent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs the bound cache service. Without it, this entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    ai = playlist.getItem(selectedItemPosition);
                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                return true;
            }
            case 14: {
                // Groups 14 and 15 both start the chosen track through playTrack, which does
                // nothing when the service is not connected.
                playTrack(selectedItemPosition);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 15: {
                playTrack(selectedItemPosition);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 6: {
                // Remembers the item, then shows progress dialog 3. onPrepareDialog sees the item
                // and starts the metadata fetch, whose result replaces the progress dialog with
                // the track info dialog.
                if (playlist != null) {
                    ai = playlist.getItem(selectedItemPosition);
                    if (ai != null) {
                        ai.type.isLiveStream();
                        trackInfoItem = ai;
                        showDialog(3);
                    }
                }
                return true;
            }
            case 1: {
                // The request type (1 ringtone, 2 notification, 3 alarm) is passed on unchanged.
                // It is turned into a RingtoneManager type only when the sound is actually set.
                // Without permission to write settings, the user is first asked to grant it.
                if (ringtoneEnabled) {
                     if (canWriteSettings()) {
                         setRingtoneWhenPermitted(1, selectedItemPosition);
                     } else {
                         requestWriteSettingsPermission(1, selectedItemPosition);
                     }
                }
                return true;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWhenPermitted(2, selectedItemPosition);
                    } else {
                        requestWriteSettingsPermission(2, selectedItemPosition);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWhenPermitted(3, selectedItemPosition);
                    } else {
                        requestWriteSettingsPermission(3, selectedItemPosition);
                    }
                }
                return true;
            }
            case 4: {
                // The intent stays null when there is no playlist or no item at the position. In
                // those cases only a toast appears and no chooser is started.
                if (shareEnabled) {
                    String description;
                    if (playlist != null) {
                        ai = playlist.getItem(selectedItemPosition);
                        if (ai != null) {
                            description = describeTrack(ai);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, DisplayNames.getDisplayName(this, sourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must be set before onStart, which uses it to register the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio453999_activity_title);

        // With NO_ID as the inflated id, the inflated layout keeps its own id.
        // onToolbarSwatchReady later looks the controls up by R.id.music_controls. If inflation
        // returns nothing, the stub is hidden.
        ViewStub inflator = (ViewStub) findViewById(R.id.music_controls);
        if (inflator != null) {
            inflator.setLayoutResource(R.layout.music_controls);
            inflator.setInflatedId(View.NO_ID);
            if (inflator.inflate() == null) {
                inflator.setVisibility(View.GONE);
            }
        }

        // Set up the play/pause buttons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set up the previous/next buttons.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Set up the shuffle/repeat buttons.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the track list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells RecyclerView that adapter changes never change its own size, so
        // notifyDataSetChanged does not trigger a relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Source of the name used when sharing.
        if (sourceId == -1) {
            sourceId = DisplayNames.getAppId(this);
        }

        boolean trackInfo;

        // Get any previously saved state.
        if (savedInstanceState != null) {

            // Was viewing track info?
            trackInfo         = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo  = trackInfo;

            // Bad file info
            lastBadHtml       = savedInstanceState.getString("LastBad7Html");
            trackInfoItem     = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                trackInfo = true;
            }

            // Track info saved from when the dialog was showing.
            trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Scroll position in track info window.
            trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Now Playing text.
            statusText    = savedInstanceState.getString("StatusText");
            // Restores the title or status text that was on screen. setTrackTitle also stores it
            // back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh action state.
            progressPending                    = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction    = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null && savedInstanceState == null) {

            // Play track by index into the playlist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the PlaylistManager service isn't already loading or expanding the playlist,
        // directly load the playlist here.
        if (! Audio453999_PlaylistManager.isLoadingOrExpanding(this)) {

            // If any resource is type "playlist", the playlist has to be expanded.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio453999_track_types,
                    R.array.Audio453999_track_files);

            // An expandable playlist is read from the manager's saved file. The answer arrives as
            // a broadcast, and PLAYLIST_NOT_LOADED leads to a fresh expansion.
            if (playlistExpandable) {

                // The expand playlist item.
                needRefreshAction = true;

                // Allow any saved playlist when resuming with track info,
                // otherwise only one that is at most a day old.
                long maxAgeMilliseconds = 86400000L; // one day
                if (showingTrackInfo || trackInfo) {
                    maxAgeMilliseconds = 0;
                }

                loadPlaylist(maxAgeMilliseconds);
            }
            else {

                // Create playlist from resource array files.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio453999/playlist_880550_245788_453999";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio453999_track_files,
                        R.array.Audio453999_track_titles,
                        R.array.Audio453999_track_descriptions,
                        R.array.Audio453999_track_types);

                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // Initialize the items shown.
                refreshPlaylistView();
            }
        } else {
            // Playlist manager is doing something with the playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio453999_track_types,
                        R.array.Audio453999_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner while the manager expands. The spinner is stopped when
            // PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
            if (Audio453999_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the initial window rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set up the initial colors of the music controls.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            // Managed dialogs are created once and reused, so this only inflates and builds the
            // track info dialog. onPrepareDialog refills it every time it is shown. Both OK and
            // cancel clear showingTrackInfo.
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                AlertDialog dialog = builder.create();
                return dialog;
            }
            case 3: {
                // The progress dialog shown while metadata loads. Cancelling it stops the task,
                // forgets the item and removes the dialog, so the next request creates a fresh
                // one. When no task is running, cancelling only dismisses it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share action in the toolbar if enabled.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts now, through progressPending.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {

        // Don't let the track info task keep going.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // The service was already unbound in onStop. Only the reference is dropped here.
        audioService = null;
        blinker.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Items not handled here, including the shuffle items, go on to the superclass.
        boolean processed = true;

        switch (id) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Saves the list scroll position first, then asks the manager to expand the
                // playlist again. The spinner runs until PLAYLIST_EXPANDED or an expansion error
                // arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:

                // The share text prefers whatever the service has loaded, even from another
                // playlist. Next comes this playlist's current item, through describeTrack. The
                // last fallback is the source name from AppInfo.
                String htmlText = "";
                if (audioService != null && audioService.isPrepared()) {
                    // Use currently playing name unless it's "no track".
                    String playingTitle = audioService.getNowPlayingText();
                    if (playingTitle != null && playingTitle.length() > 0 &&
                            !playingTitle.equals(getString(R.string.no_track))) {
                        htmlText = getString(R.string.listening_to, playingTitle);
                    }
                    AudioItem playlistItem = audioService.getCurrentItem();
                    if (playlistItem != null && playlistItem.hasShareableUri()) {
                        if (htmlText.length() > 0) {
                            htmlText += " ";
                        }
                        htmlText += playlistItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    htmlText = describeTrack(playlistItem);
                }

                // If we don't have a Now Playing name then just give the app name.
                if (htmlText.length() == 0) {
                    htmlText = getString(R.string.listening_to, DisplayNames.getDisplayName(this, sourceId));
                }

                // Launch an activity to let the user share the info.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, htmlText);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // The shuffle items are passed on to the superclass as well.
            case R.id.shuffle_mode_off:
                // Changes the mode and reports the item unprocessed, so the superclass sees it as
                // well. The repeat items below are passed on only when there is no playlist.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;

            default:
                processed = false;
        }

        if (processed) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save current playlist scroll position.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, shoutcast, description) shows its heading, divider
        // and text only when its value is non-empty. The title always shows, and falls back to
        // track_has_no_title.
        if (id == 2) {

            // Show track information.
            if (showingTrackInfo && trackInfoView != null) {

                TextView tv;
                View title;
                View line;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                title = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Album
                title = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Year
                title = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                title = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Description
                title = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Set the scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {

            // Start a task to get information for the selected track; its callback
            // closes this progress dialog and shows the track info dialog.
            final AudioItem ai = trackInfoItem;
            if (ai != null) {

                if (ai.type.isLiveStream()) {

                    String metadataAddr = ai.uri;
                    // A stream whose address equals lastBadHtml is not fetched again. The dialog
                    // is shown at once with empty metadata.
                    if (isNewBadHtml(metadataAddr)) {

                        trackInfoItem = ai;

                        // Start the task.
                        LiveMetadataTask liveTask = new LiveMetadataTask(new Audio453999_MetadataDownloadListener(this, ai));
                        trackInfoTask = liveTask;
                        liveTask.execute(new String[]{metadataAddr});

                    } else {
                        // Empty metadata.
                        showTrackInfo(ai, ShoutcastMetadata.empty());
                    }

                } else {

                    trackInfoItem = ai;

                    if (ai.isAsset()) {

                        // Initialize the task with the callback.
                        AssetMetadataTask assetTask = new AssetMetadataTask(new Audio453999_TrackInfoReadyListener(this, ai));
                        trackInfoTask = assetTask;

                        try {

                            String address = ai.uri;

                            // Add the asset folder to the address, if there is one.
                            // A restored lookup can run before the screen's playlist is loaded again.
                            Playlist folderPlaylist = playlist != null ? playlist : Audio453999_PlaylistManager.getCurrentPlaylist();
                            String folder = folderPlaylist != null ? folderPlaylist.folder : null;
                            // The playlist folder is prefixed when it is set: folder "songs" with
                            // uri "a.mp3" opens "songs/a.mp3". A null or empty folder opens the
                            // uri as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + address : address;

                            // Start the task to load the metadata.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException exception) {

                            exception.printStackTrace();

                            // Bad asset, close the progress dialog and show the
                            // track info dialog without metadata.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Audio453999_ShowTrackInfoRunnable(Audio453999.this, ai).run();
                                    }
                                });
                            }
                        }

                    } else {

                        // Initialize the task with the callback.
                        FileMetadataTask fileTask = new FileMetadataTask(new Audio453999_TrackInfoReadyListener(this, ai));
                        trackInfoTask = fileTask;

                        // Execute the task to load the metadata.
                        fileTask.execute(new String[]{ai.uri});
                    }
                }

            } else {

                // Bad data, close the initial progress dialog immediately.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new Audio453999_TrackInfoErrorRunnable(Audio453999.this).run();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Enable the correct type of shuffling checkbox.
        MenuItem submenu = menu.findItem(R.id.shuffle_mode);

        if (submenu != null) {
            SubMenu ms = submenu.getSubMenu();
            if (ms != null) {
                int shuffleId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_on;
                }
                MenuItem mi = ms.findItem(shuffleId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        // Set the checkbox for the current repeat mode.
        submenu = menu.findItem(R.id.repeat_mode);
        if (submenu != null) {
            SubMenu ms = submenu.getSubMenu();
            if (ms != null) {
                int repeatId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mi = ms.findItem(repeatId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        // The request code is the request type that setRingtoneWhenPermitted passed in. Types 1, 2
        // and 3 become RingtoneManager types 1 (ringtone), 2 (notification) and 4 (alarm). For
        // example, request 3 granted sets the pending item as the alarm sound.
        switch (requestCode) {

            case 1:
                // Only a first result equal to PERMISSION_GRANTED (0) counts. An empty result
                // array, as delivered when the request is interrupted, counts as denied.
                granted = grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED ? false : true;
                if (granted) {
                    setItemAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is done either way.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Re-load a saved playlist or expand it again.
        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus status = Audio453999_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Item whose track info is being loaded.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Was viewing track info.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Update the scroll position if the track info dialog is up.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Track information
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh action state.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Text shown as track title.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Read on every start, so a preference change takes effect the next time the activity
        // becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService.
        if (!playerBound && !playerBinding) {

            playerBinding = true;

            Intent intent = new Intent("com.jalvomex.nadadering.pubgoffline.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Create AudioServiceReceiver
        if (audioServiceReceiver == null) {

            String category = Intent.CATEGORY_DEFAULT;
            IntentFilter intentFilter = new IntentFilter("com.jalvomex.nadadering.pubgoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.pubgoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.pubgoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.pubgoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.pubgoffline.broadcast.ERROR");
            intentFilter.addCategory(category);

            // Register the receiver for state changes.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Create SetRingtoneReceiver
        if (setRingtoneReceiver == null) {
            String category = Intent.CATEGORY_DEFAULT;
            IntentFilter intentFilter = new IntentFilter("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(category);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Create playlist manager receiver.
        if (playlistManagerReceiver == null) {

            String category = Intent.CATEGORY_DEFAULT;
            IntentFilter intentFilter =
                    new IntentFilter("com.jalvomex.nadadering.pubgoffline.Audio453999.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jalvomex.nadadering.pubgoffline.Audio453999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalvomex.nadadering.pubgoffline.Audio453999.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalvomex.nadadering.pubgoffline.Audio453999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalvomex.nadadering.pubgoffline.Audio453999.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(category);

            // Register the receiver for playlist manager changes.
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Update the playback controls.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist file unless the playlist manager is already at work on it.
        if (playlistExpandable && !Audio453999_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from AudioService.
        if (playerBound || playerBinding) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }

        // Unregister AudioServiceReceiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister SetRingtoneReceiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister PlaylistManagerReceiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forget UI elements.
        trackTitleView = null;
        // Dropping the seek bar also ends the progress loop, because progressRunnable stops
        // reposting when seekBar is null. refreshPlaybackUi looks the seek bar up again on the
        // next start.
        seekBar = null;

        // Also clears progressPending, so a later menu does not resume a spinner that was
        // requested before the stop.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int statusBarColor) {

        // A swatch of -1 means there is no swatch, and the controls keep their background. The
        // status bar color is passed on either way, and -1 there makes applyThemeColor use the
        // theme's text color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // Set the music control background to the toolbar color.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(statusBarColor);
    }

    // Start the selected track playing.
    @Override
    public void onItemClick(int index) {

        // Negative positions are ignored.
        if (index < 0) {
            return;
        }

        // Play the track.
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio453999_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Utility method to apply the colors of the music controls.
     *
     * @param statusBarColor the color to use, or -1 to take the text color of the toolbar theme
     */
    private void applyThemeColor(int statusBarColor) {

        // The active color comes from the argument, or else from the toolbar theme's text color.
        // If there is no toolbar theme and the argument is -1, the previous active color is kept.
        if (statusBarColor != -1) {
            activeColor = statusBarColor;
        } else {

            // Use the text color of the toolbar theme.
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeAttributes.getTextColor(
                        ThemeAttributes.getThemedContext(this, toolbarTheme));
            }
        }

        // The inactive color starts equal to the active one and is replaced by the theme's
        // inactive variant when a toolbar theme exists.
        inactiveColor = activeColor;

        // Derive the inactive color from the toolbar theme.
        int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttributes.getSecondaryTextColor(
                    ThemeAttributes.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Tint image resources.
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start in the inactive color. updateShuffleIcon and updateRepeatIcon
        // recolor them to match the current mode.
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks whether the app may write system settings.
     *
     * @return true if writing system settings is allowed.
     */
    private boolean canWriteSettings() {

        // From Marshmallow on, the user has to grant this permission in the system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        // An earlier API, no permission needed.
        return true;
    }

    /**
     * Utility method to create a confirmation dialog that can be used in situations where permission
     * is needed.
     *
     * @param msg
     * @param listener
     * @param cancelListener
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // Show a dialog explaining why the app needs the permission.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok,listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void expandPlaylist() {

        // The playlist registered with the manager is built the same way as onCreate's resource
        // build: same path, saved modes and class name. It is registered before the intent is
        // sent. The intent passes the resource array ids and the file name, and asks for a save
        // after expansion. The manager answers with PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.jalvomex.nadadering.pubgoffline.Audio453999.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio453999_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio453999/playlist_880550_245788_453999";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        Playlist currentPlaylist = playlistBuilder.build();

        Audio453999_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio453999_track_files);
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio453999_track_titles);
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio453999_track_descriptions);
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio453999_track_types);
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILENAME",
                "Audio453999_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list and starts any pending auto-play.
     */
    void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        // Set up the data adapter if not created yet, or update the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio453999));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the saved position in the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {

            // Play the requested track (or the first one) if the service is stopped,
            // or paused on another playlist.
            if (autoPlayTrack >= 0) {
                boolean validPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !validPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean validPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !validPlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private static String getEventName() {
        String str = "Audio";
        return str.toLowerCase() + "_event";
    }

    private String getRingtoneTypeLabel(int ringtoneType) {

        int id;
        // Takes RingtoneManager types 1, 2 and 4, not the request types 1 to 3. Type 3 and any
        // other value fall into the default and throw IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
        }
        return getString(id);
    }

    private void refreshPlaybackUi() {

        // The seek bar is looked up again on every call because onStop clears the field. Without
        // one, nothing else is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Progress, play/pause buttons
        if (audioService == null || !isPlayingPlaylist()) {

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {

            // Total.
            seekBar.setMax(audioService.getDuration());

            // Title.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Current
            String s;
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                s = TimeFormatter.format(seekPosition);
            } else {
                seekBar.setProgress(0);
                s = "0:00";
            }
            setCurrentTimeText(s);

            int totalTime = audioService.getDuration();
            if (totalTime != -1) {
                s = TimeFormatter.format(totalTime);
            } else {
                s = "0:00";
            }
            setTotalTimeText(s);

            // Restart progress animation if needed.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || audioService == null) {
                    return;
                }
                if (isPlayingPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayControls(audioService.isPlaying());
    }

    // Saves the list scroll position and the playback state of the playlist.
    private void savePlaylistState() {

        // Get the index of the item that's at the top of the screen.
        if (layoutManager == null) {
            return;
        }

        // -1 means no row is fully visible, and it is stored as 0 so the restore starts at the
        // top.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        // Save the index.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The scroll index, player state and current track go to this activity's own
                // preferences, separate from the shared mode preferences. commit writes them
                // before returning.
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }


    private boolean isNewBadHtml(String fileHtml) {
        // Returns true for any non-null address other than the last one recorded. A null address
        // returns false.
        return fileHtml != null && !fileHtml.equals(lastBadHtml);
    }

    private void loadPlaylist(long maxAgeMilliseconds) {

        // The result arrives in PlaylistManagerReceiver.
        Intent intent = new Intent("com.jalvomex.nadadering.pubgoffline.Audio453999.PlaylistManager.action.LOAD", null,
                this, Audio453999_PlaylistManager.class);

        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILENAME",
                "Audio453999_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(intent);
    }

    private void playTrack(int trackIndex) {

        // The index is set before the checks, so the list shows the chosen row even when playback
        // cannot start.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        // Make sure the play command makes sense.
        if (item == null || audioService == null) {
            return;
        }

        // Update the playlist and stuff.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoAdvance(false);

        // Start playback.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Dropping the title view makes the next refreshPlaybackUi look it up again and show the
        // service's now-playing text.
        trackTitleView = null;

        // If service isn't already bound, bind it so the controls get updated.
        if (!playerBound) {
            // When the service is not bound, it is bound with the same play intent.
            // onServiceConnected then refreshes the controls, so the refresh only happens here for
            // an already-bound service.
            playerBinding = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Shows the progress indicator on the refresh action, or remembers to do so once the menu exists.
     */
    private void startRefreshAnimation() {
        // Before the menu exists there is no item to animate, so the request is remembered and
        // onCreateOptionsMenu carries it out.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Removes the progress indicator from the refresh action.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Resets the seek bar and the current time.
     */
    private void clearProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stops the blink timer and leaves the current time visible.
     */
    void stopBlinking() {
        // The blinker is only stopped once the time label has been looked up. Afterwards the label
        // is forced visible, whichever phase the blink was in.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayControls(boolean isPlaying) {

        // Show the pause button if this playlist is playing.
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update the total time indicator.
     */
    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Update the current playback progress indicator.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Utility method for updating the track title or playback status message.
     */
    private void setTrackTitle(String status) {

        // Remember the most recent title text.
        statusText = status;

        // Apply it.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {

            trackTitleView.setText(status);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore the service unless it is playing this playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            // The player state has changed.
            if ("com.jalvomex.nadadering.pubgoffline.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.pubgoffline.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState name. Enum.valueOf throws on a null or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        // Playing runs a full refresh, which also restarts the progress loop.
                        // Paused starts the blinking time. Stopped resets progress and blanks the
                        // title unless it already shows no_track. Preparing shows the new title
                        // and the pause button before any audio plays.
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        clearProgressDisplay();
                        updatePlayControls(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                // The list is redrawn after every state change, so the rows' playback indicators
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.jalvomex.nadadering.pubgoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.jalvomex.nadadering.pubgoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.jalvomex.nadadering.pubgoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.NOW_PLAYING_TEXT");
                String statusTitle;
                // An empty text shows no_track. If the service is stopped and the title is not the
                // placeholder, the title is blanked, the same way the Stopped branch does it.
                // Otherwise the new text is shown.
                if (text == null || text.length() == 0) {
                    statusTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    statusTitle = "";
                } else {
                    statusTitle = text;
                }
                setTrackTitle(statusTitle);

            } else if ("com.jalvomex.nadadering.pubgoffline.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.ERROR_MESSAGE");
                // Errors replace the title text and are stored in statusText, so they survive
                // recreation.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.jalvomex.nadadering.pubgoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalvomex.nadadering.pubgoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Take over a playlist loaded or expanded by the playlist manager.
            if ("com.jalvomex.nadadering.pubgoffline.Audio453999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Only hand the new playlist to the service if it isn't playing another one.
                boolean keepPlaying = true;
                if (audioService == null) {
                    keepPlaying = false;
                } else {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist != null && !audioServicePlaylist.isSameAs(playlist)) {
                        keepPlaying = false;
                    }
                }

                // The saved modes override whatever modes the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Select the new playlist.
                Playlist newPlaylist = Audio453999_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Aligns the new playlist's index and state with the service and hands it
                    // over, when the service holds the same playlist. keepPlaying then hands it
                    // over again and resets the resume position.
                    setAdvancedPlaylistState(playlist);

                    // Adjust the display.
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // A loaded playlist is written back at once. The expanded branch below relies
                    // on the manager's save-after-expanding instead.
                    savePlaylistToFile();

                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    // A paused service on this playlist gets the blinking time again, the same as
                    // after connecting.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.jalvomex.nadadering.pubgoffline.Audio453999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Couldn't load a saved playlist, so expand it now.
                expandPlaylist();

            } else if ("com.jalvomex.nadadering.pubgoffline.Audio453999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Only hand the new playlist to the service if it isn't playing another one.
                boolean keepPlaying = true;
                if (audioService == null) {
                    keepPlaying = false;
                } else {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist != null && !audioServicePlaylist.isSameAs(playlist)) {
                        keepPlaying = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Select the new playlist.
                Playlist newPlaylist = Audio453999_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setAdvancedPlaylistState(playlist);

                    // Adjust the display.
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Done updating the UI.
                stopRefreshAnimation();

            } else if ("com.jalvomex.nadadering.pubgoffline.Audio453999.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Get the error extra, which is a playlist status if there was an error.
                String errorExtra = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.STATUS");
                if (errorExtra != null) {
                    // The status must be a PlaylistStatus name, since valueOf throws otherwise.
                    // Only an expansion error changes the UI, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorExtra);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Get the audio service, hand it the playlist if needed, and
        // start playing the media if requested.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The service is reached through the binder's reference. The null checks that follow
            // allow for that reference being empty.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playerBound = true;

            // The controls are refreshed first, so the blink check below sees current state.
            refreshPlaybackUi();

            // Blink if paused.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {

                Playlist playlistService = audioService.getPlaylist();
                // If the service has no playlist or an empty one, it receives this activity's
                // playlist. If it holds the same playlist, this activity adopts the service's
                // object, so index and state are shared. If it holds a different playlist, it
                // keeps playing that one untouched.
                boolean incomingPlaylistExists = playlistService != null && playlistService.size() != 0;
                if (!incomingPlaylistExists) {

                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoAdvance(false);
                } else if (playlist.isSameAs(playlistService)) {

                    // Take over the service's playlist.
                    playlist = playlistService;

                    audioService.retryCount = 0;
                    audioService.setAutoAdvance(false);

                    // Make sure the latest is shown.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlistService);
                    }
                }

                // If a track index was passed into the activity, play it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }

                // Otherwise, if any track is supposed to be played at the
                // very start, do it here.
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the saved preferences rather than the service's modes.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps the last reference until
            // onDestroy.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // cacheBound records the connection. The cache service is told which file to use and
            // which activity cache file to process.
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Audio453999_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceTask = null;
        }
    };

    // Brings the position and state of the given playlist in line with the playlist
    // the service is playing, then hands it to the service.
    private void setAdvancedPlaylistState(Playlist newPlaylist) {

        // Needs both a service and a playlist. Without either, nothing is handed over.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null) {
            // When the service's playlist is the very object held in the playlist field, the index
            // is already shared and only the state is copied. A service playlist that is a
            // different playlist returns without handing anything over.
            if (audioServicePlaylist != playlist) {
                if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }

                // Find the track the service is on in the new playlist.
                int index = audioServicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // Copies the service's playback state so the rows render the correct state.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * Persist the data used to reconstruct the playlist.
     */
    private void savePlaylistToFile() {
        // The intent carries only the file name, so the playlist to write is handed over through
        // setCurrentPlaylist before the service starts.
        Intent mgrIntent = new Intent("com.jalvomex.nadadering.pubgoffline.Audio453999.PlaylistManager.action.SAVE", null,
                this, Audio453999_PlaylistManager.class);
        mgrIntent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILENAME",
                "Audio453999_playlist.json");
        Audio453999_PlaylistManager.setCurrentPlaylist(playlist);

        startService(mgrIntent);
    }


    /**
     * Updates the shuffle indicator for the given mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {

            switch (shuffleMode) {
                // Sequential and any unknown mode show the plain icon in the inactive color.
                // Shuffle keeps the current drawable and only switches to the active color.
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffle mode specifies whether playlist tracks should be in their default order or in
     * random order.  Turning shuffle on shuffles the playlist.
     *
     * @param shuffleMode
     * @param message
     */
    private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String message) {

        // Turning shuffle on reorders the local playlist at once. Turning it off only changes the
        // mode and leaves the current order in place.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the state in the service's playlist.
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            // Shuffle the service's playlist too unless it already has the same order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        updateShuffleIcon(shuffleMode);

        // Save the selection so it'll persist when switching activities.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the saved shuffle mode.
     *
     * @return the saved shuffle mode, SEQUENTIAL if none was saved.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {

        // The preference read defaults to SEQUENTIAL's name, so whenever preferences exist the
        // mode comes from them. The playlist and service fallbacks apply only when they do not. A
        // stored name outside the enum makes valueOf throw.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs
                    .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }


    /**
     * The shared preferences that hold the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        // getSharedPreferences returns the same named file to every caller in the app, so any
        // activity using this name sees the same shuffle and repeat modes.
        return getSharedPreferences("com.jalvomex.nadadering.pubgoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Updates the repeat indicator for the given mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {

            // ONE_TRACK uses the repeat-one drawable in the active color. ALL_TRACKS uses the
            // plain repeat drawable in the active color. OFF and unknown modes use the plain
            // drawable in the inactive color.
            switch (repeatMode) {
                case OFF:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode for a playlist.  Standard options are repeating none of the tracks
     * in the playlist, repeating a single track, or repeating all tracks in the playlist.
     *
     * @param repeatMode
     * @param message
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // Update the state in the service and view.
        if (audioService != null) {
            // The service gets the mode through its setter, and the local playlist field is set
            // directly. The two may be the same object after onServiceConnected.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save the value so it'll be correct when creating new playlist objects from scratch after the
        // activity is re-created.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under REPEAT_MODE, which getSavedRepeatMode reads whenever a playlist is
                // built or loaded.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show a message describing the change.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the saved repeat mode.
     *
     * @return the saved repeat mode, OFF if none was saved.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {

        // The preference read defaults to OFF's name, so the playlist and service fallbacks apply
        // only when preferences are unavailable.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Returns true if the audio service has this activity's playlist.
     */
    private boolean isPlayingPlaylist() {

        // True whenever the service holds this playlist, whether it is playing, paused or stopped.
        // Most of the UI uses it to ignore another playlist's playback.
        boolean isPlaying = false;
        if (audioService != null) {

            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (playlist.isSameAs(audioServicePlaylist)) {
                    isPlaying = true;
                }
            }
        }

        return isPlaying;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {

        // Cleared at once, so a later cancel of the progress dialog finds no task to stop.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);

                    String info;

                    // Add Shoutcast information if available.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {

                        trackInfoTitle = item.title;
                        info = "";

                    } else {

                        String lineBreak = System.getProperty("line.separator");

                        // Add the stream title to the track info title.
                        if (metadata.getSongTitle().length() > 0) {
                            // The stream title is appended after a blank line. Item title "Radio"
                            // with stream title "Song" gives "Radio", an empty line, then "Song".
                            trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status counts as online. The info block has five lines:
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        int statusId = metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline;

                        info = getString(statusId)    + lineBreak +
                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineBreak +
                        getString(R.string.metadata_peak_listeners,   metadata.peakListeners) + lineBreak +
                        getString(R.string.metadata_max_listeners,    metadata.maxListeners) + lineBreak +
                        getString(R.string.metadata_bitrate,          metadata.bitrate);
                    }

                    // Show the info in the dialog.
                    trackInfoShoutcast = info;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Receiver for broadcasts of the audio cache service; it does nothing with them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    private void showToast(String message) {

        // One Toast is reused, so rapid taps replace its text instead of queueing separate toasts.
        // Empty or null messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * If the intended action needs permission to write system settings, display
     * a dialog asking the user to turn the permission on.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {

        // The request is stored before the dialog appears. Confirming opens the system
        // write-settings screen for this package with request 50, and onActivityResult continues
        // from there. Declining, cancelling or any other button clears the request.
        pendingRequestType = requestType;
        pendingItemIndex = trackIndex;

        String warning = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jalvomex.nadadering.pubgoffline"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(warning, okListener, cancelListener);
    }

    /**
     * Sets the item as ringtone, notification or alarm sound once the app may write
     * to external storage, asking for that permission first if needed.
     */
    private void setRingtoneWhenPermitted(int requestType, int itemIndex) {

        // The request is stored first, because the permission dialogs and results continue from
        // these fields. The permission request code is the request type, which
        // onRequestPermissionsResult turns back into a ringtone type.
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the user declined before, an explanation is shown first. Confirming requests
            // the permission with the stored request type as its code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio453999.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }

        // With permission already granted, request types map to RingtoneManager types 1, 2 and 4
        // (request 3 becomes the alarm type 4), and the request is cleared.
        switch (requestType) {
            case 1:
                setItemAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    private void setItemAsRingtone (int itemIndex, int ringtoneType) {

        // Setting a sound needs mounted external storage. Without it, a toast names the kind of
        // sound that could not be set.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {

            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {

                    // Streaming items can't be set as ringtones.
                    if (item.type.isLiveStream()) {

                        String toastMessage = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneType));
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                        return;

                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {

            String toastMessage = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks whether the device has a phone, so ringtones make sense; wifi-only devices
     * (like a tablet) don't.
     */
    private boolean hasPhoneService() {

        // Only a telephony service that reports PHONE_TYPE_NONE counts as no phone. A missing
        // TelephonyManager counts as having one.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null &&
                telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }

    /**
     * Brings the cache states of the playlist items up to date with the cached files
     * and the playback state of the service.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Holds the activity so the background work can read its playlist and services.
         * doInBackground runs syncCacheItems, and onPostExecute redraws the list only when
         * something changed and the task was not cancelled.
         */
        Audio453999 activity;

        public CacheSyncTask(Audio453999 activity) {
            this.activity = activity;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return Boolean.valueOf(syncCacheItems());
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            boolean changed = ((Boolean) obj).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        private boolean syncCacheItems() {
            Audio453999 audio453999 = activity;
            boolean dirty = false;
            CacheItem cacheItem = null;

            // Needs both a playlist and a bound cache service, and reports whether any cache entry
            // changed. isLocked holds CachePolicy.isDownloadAllowed as it stands. Each loop checks
            // for cancellation before every item.
            if (audio453999.playlist != null && audio453999.audioCacheService != null) {
                boolean isPlaying;
                CacheItem.CacheState cacheState;
                boolean cacheExists = CachePolicy.canUseCache();
                boolean isLocked = CachePolicy.isDownloadAllowed();
                if (audio453999.audioService != null) {
                    // isPlaying means the service holds this playlist. The current item is then
                    // the service's item, and otherwise the empty item, which matches no row.
                    isPlaying = audio453999.playlist.isSameAs(audio453999.audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? audio453999.audioService.getCurrentItem() : AudioItem.empty();
                    int size = audio453999.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = audio453999.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean hitItem = item.isSameAs(currentItem);
                            if (audio453999.audioCacheService.isTracked(uri)) {
                                cacheItem = audio453999.audioCacheService.getCacheItem(uri);
                                if (!cacheItem.cached) {
                                    cacheState = cacheItem.state;
                                    // An entry in DOWNLOADED that is not yet marked cached becomes
                                    // cached when storage is available and its file exists.
                                    // Otherwise it drops back to NONE.
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        if (!(!cacheExists || audio453999.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(audio453999.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                            audio453999.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            audio453999.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                } else if (cacheExists && !(audio453999.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(audio453999.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                } else {
                                    audio453999.audioCacheService.setDownloaded(uri, false);
                                    dirty = true;
                                }
                                cacheState = cacheItem.state;
                                // Queued entries are queued again for remote, non-live items. A
                                // PLAYING or STREAMING state left on any row other than the
                                // service's current track is reset to STOPPED.
                                if (isLocked && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audio453999.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (!(cacheState != CacheItem.CacheState.PLAYING && cacheState != CacheItem.CacheState.STREAMING || isPlaying && hitItem)) {
                                    audio453999.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it
                            // unchanged.
                            if (isPlaying && hitItem) {
                                if (audio453999.audioService.isPlaying()) {
                                    if (audio453999.audioService.isStreaming()) {
                                        audio453999.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audio453999.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (audio453999.audioService.isPaused()) {
                                    audio453999.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service, only the file checks run, and no playback
                    // states are changed.
                    int size = audio453999.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = audio453999.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audio453999.audioCacheService.isTracked(uri)) {
                                cacheItem = audio453999.audioCacheService.getCacheItem(uri);
                                if (!cacheItem.cached) {
                                    cacheState = cacheItem.state;
                                    if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        if (!(!cacheExists || audio453999.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(audio453999.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                            audio453999.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            audio453999.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                } else if (cacheExists && !(audio453999.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(audio453999.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
                                } else {
                                    audio453999.audioCacheService.setDownloaded(uri, false);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            return dirty;
        }
    }
}
