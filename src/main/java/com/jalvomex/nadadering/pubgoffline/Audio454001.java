/*
 * Plays a playlist of audio tracks through a bound AudioService and shows its controls, its track
 * list, track details, and actions to share a track or set it as a ringtone, notification or alarm
 * sound. onCreate either builds the playlist straight from resource arrays or asks
 * Audio454001_PlaylistManager to load or expand it, and in that case the result comes back as a
 * local broadcast to PlaylistManagerReceiver. onStart binds the service and registers the
 * receivers; playbackConnection then reconciles this screen's playlist with the service's, and
 * AudioServiceReceiver keeps the seek bar, buttons and title in step with service broadcasts until
 * onStop saves, unbinds and unregisters. The playlist, the audioService reference and the bound
 * flags are shared by all of these paths. pendingType and pendingIndex carry a set-as request
 * through the write-settings screen and then the storage permission prompt, in that order, before
 * setTrackAs runs.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as the click listener for the transport and mode buttons and as the playlist adapter's
 * item-click and context-menu callback, so taps and long presses on rows come back to onItemClick,
 * onCreateItemContextMenu and onContextItemSelected in this class.
 */
public class Audio454001
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuCreator {
    /**
     * Cached view reference: onStop sets it to null and refreshPlayerUi looks it up again on each
     * call, so code that reads it outside those paths must allow for null.
     */
    private SeekBar seekBar;
    /**
     * Holds -1 until onCreate resolves it through DisplayNames.getAppId. Both share paths pass it
     * to DisplayNames.getDisplayName to build the fallback text when a track yields nothing to
     * share.
     */
    int appId = -1;
    /**
     * Inflated by onCreateDialog for dialog 2, filled by onPrepareDialog, and read by
     * onSaveInstanceState to capture the scroll offset of the open details.
     */
    private View trackInfoView;
    /**
     * Set only by onToolbarSwatchReady when it receives a background colour other than -1, and
     * then painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Type of the set-as request waiting on a permission: 1 is ringtone, 2 notification sound and
     * 3 alarm sound. These are the same numbers used as context-menu group ids and as permission
     * request codes; -1 means nothing is pending.
     */
    private int pendingType = -1;
    /**
     * Playlist index paired with pendingType. Every path that finishes or abandons the request
     * resets both fields to -1 together.
     */
    private int pendingIndex = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Obtained in onCreate. onStart registers the three receivers on it and onStop unregisters
     * them, so every broadcast handled here is local to the app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and text. applyThemeColors replaces it before anything is tinted,
     * and updateShuffleIndicator and updateRepeatIndicator use it for modes that are switched on.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive mode indicators. applyThemeColors first copies primaryColor into it and
     * then asks the toolbar theme for a secondary text colour.
     */
    private int secondaryColor = -536870913;
    /**
     * Scroll offset of the details text. onSaveInstanceState reads it from the live view only
     * while the dialog is showing, and showTrackInfo resets it to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track details dialog: written by fillTrackInfo, kept across recreation
     * through the saved bundle, and rendered row by row in onPrepareDialog, where an empty value
     * hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. It is saved as a
     * parcelable so that a recreated screen repeats the lookup, and it is cleared once
     * showTrackInfo or a failure path runs.
     */
    AudioItem pendingItem;
    /**
     * Metadata task now running. The progress dialog's cancel listener and onDestroy cancel it
     * with interruption, and showTrackInfo clears the reference when results arrive.
     */
    MetadataTask currentTask;
    /**
     * Compared with a live stream's URI in isNewHtml; when the two match, onPrepareDialog skips
     * the network lookup and shows the item with empty metadata. Being volatile, a write from any
     * thread is visible to the next read.
     */
    volatile String lastHtml;
    /**
     * True while the details dialog is open; its OK and cancel handlers clear it. onPrepareDialog
     * fills the views only when it is set, and onCreate passes a zero max age to loadPlaylist when
     * it was restored as true.
     */
    boolean showingTrackInfo;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager. It
     * routes onCreate, onRestart and onStop through the load, expand and save services instead of
     * building the list directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once the playlist and the service both exist. The service
     * connection and refreshPlaylistView each clear it after acting on it.
     */
    private boolean autoPlayFirst;
    /**
     * Refresh action in the options menu, or null when the menu has not been built yet or when
     * needRefreshAction caused the item to be removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested while refreshMenuItem was null;
     * onCreateOptionsMenu starts it once the item exists. The flag is saved in the bundle so a
     * recreated screen keeps spinning.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu. It is set only for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Found in onCreate. Many methods call getAdapter on it without a null check, so it must be
     * assigned before any of them run.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever a bind request is made and cleared only in onStop. Together with serviceBound
     * it prevents a second bind in onStart and tells onStop to unbind.
     */
    private boolean serviceBinding = false;
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Context-menu switches: each one hides its menu entry in onCreateItemContextMenu and is
     * checked again when the entry is chosen in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share action is shown in the toolbar; when false it is removed from the
     * options menu.
     */
    private boolean shareOptionEnabled = true;
    /**
     * Flipped by the blinker on each tick so that the elapsed time alternates between visible and
     * invisible.
     */
    private boolean timeHidden = false;
    private static boolean initialized = true;
    /**
     * Created together with the activity, so posted work runs on the thread that constructed it.
     * showTrackInfo and the metadata fallbacks post their dialog changes here.
     */
    private final Handler handler = new Handler();
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra on a fresh start, or -1
     * for none. It takes precedence over autoPlayFirst and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * The list this screen shows. After onServiceConnected adopts the service's copy it can be the
     * very same object the service holds.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy.
     * onServiceDisconnected clears only serviceBound and leaves this reference in place, so a
     * non-null value here does not prove the service is still bound.
     */
    private AudioService audioService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheApi serviceHolder;
    /**
     * Set when cacheConnection connects. The cache menu actions call it directly when it is set,
     * and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheTask;
    private boolean cacheBound;
    /**
     * A single checker shared by every instance and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Receives the playback service binding made in onStart or playTrackAt.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the checks below allow for that
            // reference being null.
            Audio454001.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio454001.this.serviceBound = true;
            // Refreshes the controls first, so they show the service's track and position before
            // the playlists are reconciled.
            Audio454001.this.refreshPlayerUi();
            // A paused track on this screen's playlist makes the elapsed time blink, just as the
            // Paused broadcast would.
            if (Audio454001.this.audioService != null && Audio454001.this.isPlayingCurrentPlaylist()
                    && Audio454001.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio454001.this.startTimeBlink();
            }
            if (Audio454001.this.playlist != null && Audio454001.this.audioService != null) {
                Playlist servicePlaylist = Audio454001.this.audioService.getPlaylist();
                // When the service already has tracks and holds the same playlist, the screen
                // adopts the service's object, so the shown index and shuffle order follow what is
                // actually playing. An empty or absent service playlist is replaced by the
                // screen's own.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio454001.this.playlist.isSameAs(servicePlaylist)) {
                        Audio454001.this.playlist = servicePlaylist;
                        // Each handoff to the service resets its retry counter and turns off
                        // auto-advance, the same pair of steps that playTrackAt performs.
                        Audio454001.this.audioService.retryCount = 0;
                        Audio454001.this.audioService.setAutoAdvance(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio454001.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio454001.this.audioService.setPlaylist(Audio454001.this.playlist);
                    Audio454001.this.audioService.retryCount = 0;
                    Audio454001.this.audioService.setAutoAdvance(false);
                }
                // A requested track wins over autoPlayFirst. Both fields are cleared, so the start
                // happens at most once per request even if the service connects again.
                if (Audio454001.this.autoPlayTrack >= 0) {
                    Audio454001.this.playTrackAt(Audio454001.this.autoPlayTrack);
                    Audio454001.this.autoPlayTrack = -1;
                    Audio454001.this.autoPlayFirst = false;
                } else if (Audio454001.this.autoPlayFirst) {
                    Audio454001.this.playTrackAt(0);
                    Audio454001.this.autoPlayFirst = false;
                }
            }
            // Reads the saved modes, so the indicators match the preferences even when no playlist
            // exists yet.
            Audio454001.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared here; serviceBinding stays set, so onStart does not
            // bind again and onStop still unbinds.
            Audio454001.this.serviceBound = false;
        }
    };
    /**
     * Receives the cache service binding. On connect it selects audio_cache.dat as the current
     * file and then calls startMergeAndDelete with this screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio454001.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio454001.this.cacheBound = true;
            Audio454001.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio454001.this.audioCacheService.startMergeAndDelete("Audio454001_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio454001.this.cacheBound = false;
            // Drops serviceHolder together with the bound flag.
            Audio454001.this.serviceHolder = null;
        }
    };
    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        // Uses INVISIBLE rather than GONE, so the time keeps its space and the controls beside it
        // do not shift during the blink.
        @Override
        public final void run() {
            if (Audio454001.this.currentTimeView != null) {
                if (Audio454001.this.timeHidden) {
                    Audio454001.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio454001.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio454001.this.timeHidden = !Audio454001.this.timeHidden;
            }
        }
    });
    /**
     * Reads the service position about once a second and reposts itself only while the service
     * reports playing, so it stops on its own after a pause or stop. refreshPlayerUi is what
     * starts it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // Does nothing once the service reference or the seek bar is null, for example after
            // onStop has cleared the seek bar.
            if (Audio454001.this.audioService != null && Audio454001.this.seekBar != null) {
                int position = Audio454001.this.audioService.getPosition();
                // A position of -1 means no position is known and is shown as 0:00.
                if (position != -1) {
                    Audio454001.this.seekBar.setProgress(position);
                    Audio454001.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio454001.this.seekBar.setProgress(position);
                    Audio454001.this.setCurrentTimeText("0:00");
                }
                if (Audio454001.this.audioService.isPlaying()) {
                    Audio454001.this.seekBar.postDelayed(Audio454001.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a track. The details in parentheses are artist, album and year, in
     * that order, skipping empty ones. Example: title "Song", no artist, album "Live", year "1999"
     * gives "Song (Live, 1999)". If hasShareableUri() is true, the URL is appended after a space. With no
     * title, only the URL is used. With neither, the argument passed to listening_to is "".
     */
    private String formatTrackTitle(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // A second example: artist "A" and year "1999" with no album give "Song (A,
                    // 1999)"; the separator is added only between details that are present.
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty at this point, so when a shareable URI exists the
                // separating space is always added before it.
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                text = title;
            } else {
                // With no title, the URI is used whether or not hasShareableUri is true.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Records the request first, so onRequestPermissionsResult or the rationale dialog can finish
     * it. When storage writing is already granted it dispatches to setTrackAs at once and clears
     * the pending pair. The permission request code is the type itself, 1 to 3.
     */
    private void requestStorageThenSet(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog explains the request
            // first. OK launches the system request; the other button or a cancel abandons the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // showConfirmDialog gives this listener to both buttons, so the button id
                        // decides what happens. The negative button falls past the switch into the
                        // reset.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Passes the stored type as the request code, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio454001.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio454001.this.pendingType);
                                return;
                            }
                        }
                        Audio454001.this.pendingType = -1;
                        Audio454001.this.pendingIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio454001.this.pendingType = -1;
                        Audio454001.this.pendingIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the request goes straight to the system; the answer arrives in
            // onRequestPermissionsResult with pendingIndex still set.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Types 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types. Any
        // other value sets nothing, but the pending pair is still cleared.
        switch (type) {
            case 1: {
                this.setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setTrackAs(index, RingtoneManager.TYPE_ALARM);
            }
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist JSON; the outcome
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 86,400,000
     * ms, which is 24 hours, or 0 when track details are on screen or being restored. onRestart
     * passes 86,400,000.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.jalvomex.nadadering.pubgoffline.Audio454001.PlaylistManager.action.LOAD", null, this, Audio454001_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILENAME", "Audio454001_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Builds the details dialog text from an item and optional stream metadata. Metadata that is
     * null, or is the very object returned by ShoutcastMetadata.empty(), counts as none. With
     * metadata, the title gets two line separators and the song title appended, so "Radio" and
     * "Tune" give "Radio", a blank line, then "Tune". Artist, album and year are set to empty
     * strings, so onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + separator + separator + metadata.getSongTitle() : audioItem.title;
            // The stream block puts status, current and unique listeners, peak, maximum and
            // bitrate on separate lines. Any nonzero status counts as online.
            shoutcastText = new StringBuilder()
                    .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the task and the pending item right away and posts the dialog swap to the handler, so
     * callers on any thread get the same result. Progress dialog 3 is removed, which also makes
     * the next lookup build it afresh. The fields are then filled, the scroll resets to the top
     * and details dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata shoutcastMetadata) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio454001.this.removeDialog(3);
                    Audio454001.this.fillTrackInfo(audioItem, shoutcastMetadata);
                    Audio454001.this.trackInfoScrollY = 0;
                    Audio454001.this.showingTrackInfo = true;
                    Audio454001.this.showDialog(2);
                    Audio454001.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button for a mode. SHUFFLE keeps the current icon and uses primaryColor.
     * SEQUENTIAL falls out of the switch and gets the same shuffle icon and secondaryColor as the
     * default case.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SEQUENTIAL: 
            }
            imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the screen's playlist and the service's, redraws the rows,
     * updates the indicator and saves the mode under PLAYLIST_MODE. The message is shown only when
     * it is non-empty; the options-menu callers pass null to skip it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Only switching to SHUFFLE reorders anything; switching back to SEQUENTIAL just sets
            // the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's copy is reshuffled only when there is no screen playlist or when
            // hasSameOrder reports a different order. This keeps a playlist object that both
            // fields share from being shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        if (this.playlistView.getAdapter() != null) {
            this.playlistView.getAdapter().notifyDataSetChanged();
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preferences file synchronously on this thread before
                // returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Picks the icon and tint for each repeat mode. ALL_TRACKS shows the repeat icon in
     * primaryColor and ONE_TRACK the repeat-one icon in primaryColor. OFF, or any other mode,
     * shows the repeat icon in secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case OFF: 
            }
            imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the screen's playlist, updates the indicator, saves
     * the mode under REPEAT_MODE, and toasts only a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share onClickListener, so that listener must check for BUTTON_POSITIVE. A back
     * press or an outside touch reports through onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows the pause button only while playback is on and the service holds this screen's
     * playlist, and the play button otherwise; when both buttons exist exactly one is visible. For
     * example, while another screen's playlist plays, this screen still offers play.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton == null) return;
        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
        }
        this.pauseButton.setVisibility(View.GONE);
    }

    /**
     * Returns false when the cache service is not bound or the name is null or empty. Otherwise it
     * reports whether a file exists at the path that getCachePath gives.
     */
    private boolean isCachedFileAvailable(String filename) {
        return this.audioCacheService != null && filename != null && filename.length() > 0 && new File(this.audioCacheService.getCachePath(filename)).exists();
    }

    /**
     * A null URI counts as not new, and so does one equal to lastHtml.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastHtml);
    }

    /**
     * Null or empty messages are dropped. The shared Toast is created on first use with empty text
     * and then given each message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Records the request and asks the user to allow system-settings writing. OK opens the system
     * screen for this app's package with request code 50, which onActivityResult checks before
     * resuming at requestStorageThenSet. Cancel or back abandons the request.
     */
    private void requestWriteSettingsThenSet(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.jalvomex.nadadering.pubgoffline"));
                        Audio454001.this.startActivityForResult(intent, 50);
                        return;
                    }
                }
                Audio454001.this.pendingType = -1;
                Audio454001.this.pendingIndex = -1;
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio454001.this.pendingType = -1;
                Audio454001.this.pendingIndex = -1;
            }
        });
    }

    // Adopts the playback state of the service's playlist and hands the new playlist to the service.
    private void setPlaylistNow(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The early return below leaves the service's playlist as it is.
                // When the service already holds this screen's current instance, its state carries
                // over unchanged and the index mapping is skipped.
                if (servicePlaylist != this.playlist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Starts from the service's index and keeps it only when the item there is
                    // still the service's current item. Otherwise it looks the current item up in
                    // the new playlist, first as an object and then by URI, which gives -1 when
                    // nothing is playing or nothing matches. Example: the service's index is 4 but
                    // it plays a track the new list holds at 6, so 6 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1, leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new playlist, including when the
                // identity check above skipped the index mapping.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached unless the service's different playlist failed isSameAs; from here on the
            // service holds the new object.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Looks the view up once and caches it; if the view is missing the call does nothing.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Sets primaryColor from the given colour. For -1 it uses the toolbar theme's text colour when
     * that theme exists, and keeps the previous value otherwise. secondaryColor starts as
     * primaryColor and is replaced by the theme's secondary text colour when there is one. The
     * transport buttons, the title and both times take primaryColor; the shuffle and repeat
     * indicators take secondaryColor until their update methods choose a tint per mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, theme));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, theme), this.primaryColor);
        }
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists and the index is
     * valid, that the track is not a live stream, and that a ringtone is only set on a device with
     * telephony. Each failure shows a long toast and stops. On success SetRingtoneService receives
     * the item, the playlist folder and the type.
     */
    private void setTrackAs(int index, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // An out-of-range index yields a null item and leads to the could-not-get-item toast
            // below.
            AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs telephony; notification and alarm sounds are still
                // allowed on devices without it.
                if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Moves the screen's playlist to the index first, so the playlist handed to the service
     * already points at the chosen track. Without an adapter item or a service, nothing more
     * happens. Otherwise the play action is started with TRACK_INDEX, and the same intent is used
     * to bind the service if it is not bound yet.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoAdvance(false);
            // The play action and the target class both come from the bound instance, so the
            // intent goes to whichever service class is bound.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes refreshPlayerUi replace the title with the
            // service's now-playing text once the track is prepared.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // The UI refresh is left to onServiceConnected, which calls refreshPlayerUi once
                // the binding completes.
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlayerUi();
        }
    }

    /**
     * Returns "audio_event": the word "Audio" in lower case followed by the suffix.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string. Any other type throws
     * IllegalArgumentException, so callers may pass only the ringtone, notification and alarm
     * types.
     */
    private String getTypeLabel(int ringtoneType) {
        int label;
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                label = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                label = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                label = R.string.alarm_sound;
            }
        }
        return this.getString(label);
    }

    /**
     * statusText is updated even when the view is missing, because the Stopped and now-playing
     * handlers compare it with the no_track text and onSaveInstanceState saves it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Publishes a playlist built from only the asset path, the saved shuffle and repeat modes and
     * this class as owner as the manager's current playlist. It then starts the EXPAND action with
     * the resource array ids for files, titles, descriptions and types, and asks for the result to
     * be saved. The finished list arrives as PLAYLIST_EXPANDED, which stops the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalvomex.nadadering.pubgoffline.Audio454001.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio454001_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio454001/playlist_880550_245788_454001";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio454001_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio454001_track_files);
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio454001_track_titles);
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio454001_track_descriptions);
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio454001_track_types);
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILENAME", "Audio454001_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise hands it the current playlist, then scrolls
     * to the row saved as listIndex. Auto-play is considered only once both the playlist and the
     * service exist.
     */
    void refreshPlaylistView() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio454001));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is this activity's private store for listIndex, playerState and
        // currentTrack, separate from the file that getPrefs opens for the modes.
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Defaults to row 0 when no position was saved yet.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // The check reads as "stopped, or paused on a different playlist", so a track
                // paused on this same list is not restarted; autoPlayTrack is cleared either way.
                // For example, with the service paused on this playlist, nothing plays and the
                // request is dropped.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) return;
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.jalvomex.nadadering.pubgoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; a stored name that is not an enum constant makes
     * valueOf throw. Because the default is non-null, the playlist and service fallbacks are
     * reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode, but for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row as listIndex, using 0 when no row is fully visible. When a
     * playlist exists it also saves the player state name and the current index. Without a layout
     * manager nothing is saved.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is the same playlist as this screen's, whether or not
     * anything is playing; most UI updates in this class are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 apps need no runtime grant to write system settings, so the method
     * reports true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE returns
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * refreshSpinning so that onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
            return;
        }
        this.refreshSpinning = true;
    }

    /**
     * Zeroes the seek bar, finding it first if onStop cleared it, and resets the elapsed time to
     * 0:00.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Collapses the action view and clears the deferred flag, so a menu built afterwards does not
     * start spinning.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Looks up the seek bar again and takes one of two branches. When the service holds this
     * playlist, the bar is enabled; for a prepared track its maximum becomes the duration, the
     * position and total are shown, the title is refreshed if its view is uncached or it shows
     * nothing or no_track, and the one-second updater starts while playing. Otherwise the bar is
     * disabled and zeroed, both times read 0:00, the title shows no_track, blinking stops and the
     * rows are redrawn.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    // A duration of -1 shows as 0:00.
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Posting through the seek bar runs the updater on the UI thread, and it
                        // ends when the view is gone.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags trigger a seek, and only while the service still holds this
                // playlist; the elapsed text follows the drag in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio454001.this.audioService != null) {
                            if (Audio454001.this.isPlayingCurrentPlaylist()) {
                                Audio454001.this.audioService.seekTo(progress);
                            }
                            Audio454001.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTimeBlink();
            // Redraws the rows so no row keeps showing a playing state after the service moved to
            // another playlist.
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist to write is handed over through
     * setCurrentPlaylist, which is called before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalvomex.nadadering.pubgoffline.Audio454001.PlaylistManager.action.SAVE", null, this, Audio454001_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILENAME", "Audio454001_playlist.json");
        Audio454001_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startTimeBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Makes the time visible after stopping, so a blink stopped in its hidden phase does not leave
     * it blank. It does nothing until currentTimeView has been looked up.
     */
    void stopTimeBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators follow the saved preferences rather than the playlist's own fields.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other tap starts that
     * track at once.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        Audio454001.buildEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist index, which
     * onContextItemSelected reads back. The groups are 6 for details (added only for a non-null
     * item), 1 for ringtone (only with telephony), 2 for notification sound, 3 for alarm sound and
     * 4 for share, each behind its switch. An invalid index adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio454001_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
     * Request code 50 is the write-settings screen opened by requestWriteSettingsThenSet. If
     * writing is now allowed and a request is pending, the chain continues to the storage check;
     * otherwise the pending pair is cleared. The superclass is called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    this.requestStorageThenSet(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this screen's playlist to the service and starts the play action at the
     * playlist's current index, or 0 without a playlist. Pause and stop only send their actions.
     * Previous and next go to the service when it holds this playlist; otherwise they only move
     * the local index and redraw the rows, so the highlighted track changes without playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // PLAYER_TYPE 0 is the same value that onStart sends when binding.
                    intent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio454001.buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the saved mode rather
                // than the playlist field.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // at each step.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    /**
     * The item id is the playlist index set in onCreateItemContextMenu. An id of -1 goes to the
     * superclass, and so does any unknown group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Track details: the item becomes pendingItem and showDialog(3) triggers
            // onPrepareDialog, which starts the lookup.
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Set as ringtone. Without the system-settings grant the request first goes through
            // requestWriteSettingsThenSet; with it, the request goes straight to the storage
            // permission step. Groups 2 and 3 follow the same path for notification and alarm
            // sounds.
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSet(1, itemId);
                    } else {
                        this.requestWriteSettingsThenSet(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSet(2, itemId);
                    } else {
                        this.requestWriteSettingsThenSet(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageThenSet(3, itemId);
                    } else {
                        this.requestWriteSettingsThenSet(3, itemId);
                    }
                }
                return true;
            }
            // Share: the formatted title, or the app's display name when formatting yields an
            // empty string, goes into a plain-text SEND intent. A missing playlist or item only
            // shows a toast.
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = this.formatTrackTitle(audioItem);
                            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, DisplayNames.getDisplayName(this, this.appId)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            // Download then play, for cacheable items that are not live streams. The play intent
            // names this index, the playlist id and the manager's action prefix, and carries a
            // PendingIntent for the load action. The play PendingIntent is then handed to the
            // cache service as the autoplay intent.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Request codes come from IdGenerator.next rather than a constant, because
                        // PendingIntent.getService with flags 0 returns an existing PendingIntent,
                        // with its old extras, when both the request code and the intent match.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.jalvomex.nadadering.pubgoffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio454001_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio454001_PlaylistManager.createLoadIntent(this, "Audio454001_playlist.json");
                        playIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent carrying the same URI and autoplay PendingIntent
                            // starts the service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.jalvomex.nadadering.pubgoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            Audio454001.buildEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            // Download only: the same item checks apply, and the intent path sends AUTOPLAY as
            // false.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.jalvomex.nadadering.pubgoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }
            // Both groups start the track, just as a row tap does.
            case 14: 
            case 15: {
                this.playTrackAt(itemId);
                Audio454001.buildEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause, and stop in group 17, act only when the index is the current track of the
            // playlist the service holds; each first resets the retry counter and auto-advance.
            case 16: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoAdvance(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoAdvance(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Restart from the beginning. For the current track the service seeks to 0 and the
            // cached progress resets; for any other track only the saved progress resets, and only
            // with a bound cache service. The rows are redrawn when either of these happened.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoAdvance(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file, either directly through the bound service or through a
            // DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.jalvomex.nadadering.pubgoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.FROM_URI", audioItem.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * Inflates the music controls into their stub, wires every control button to onClick, sets up
     * the list, restores the saved dialog and menu state, and reads auto-play only on a fresh
     * start. It then gets the playlist. If the manager is idle, an expandable list is loaded
     * asynchronously, while a plain one is built from the resource arrays and shown at once. If
     * the manager is busy, the result will arrive by broadcast, and only the refresh state is set
     * up here.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio454001_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id it has in its own layout instead of taking
            // one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
        // The list's own size does not depend on its rows, which lets row changes skip a full
        // relayout of the list.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // -1 means the app name id has not been resolved yet.
        if (this.appId == -1) {
            this.appId = DisplayNames.getAppId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastHtml = bundle.getString("LastBad7Html");
            // A restored pending lookup counts as restoring details, which makes the load below
            // use a zero max age.
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // Restores the deferred refresh spin together with whether the refresh item and the
            // manager path are in use.
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        // The launch intent is read only on a fresh start, so a recreated screen does not replay
        // its auto-play request.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // Starts a load or a build only when the manager is not already loading or expanding for
        // this screen.
        if (!Audio454001_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio454001_track_types, R.array.Audio454001_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms is 24 hours; when details are shown or being restored, 0 is passed
                // instead.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio454001/playlist_880550_245788_454001";
                // The resource arrays supply files, titles, descriptions and types; the playlist
                // is built here and shown at once, with no broadcast round trip.
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio454001_track_files, R.array.Audio454001_track_titles, R.array.Audio454001_track_descriptions, R.array.Audio454001_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // With the manager busy, a fresh start recomputes expandability and the refresh
            // action, while a recreated screen keeps the values restored from the bundle.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio454001_track_types, R.array.Audio454001_track_files);
            }
            // When an expansion is already running, the spinner resumes so it matches the work in
            // progress.
            if (Audio454001_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // Tints from the theme now; onToolbarSwatchReady may tint again later with a colour it
        // receives.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the details view, which is inflated here and filled in onPrepareDialog; its
     * OK and cancel handlers clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog
     * whose cancel stops the running task and removes the dialog, so a later lookup gets a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio454001.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio454001.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio454001.this.currentTask != null) {
                            Audio454001.this.currentTask.cancel(true);
                            Audio454001.this.currentTask = null;
                            Audio454001.this.pendingItem = null;
                            Audio454001.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Shows share as an always-visible action when enabled and removes it otherwise. The refresh
     * item is kept only when needRefreshAction is set, in which case a deferred spin is started;
     * otherwise the item is removed and the reference forgotten.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflater and menu on to the superclass's three-argument variant, which
        // completes the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata lookup, drops the service reference and stops blinking. Clearing
     * pendingItem here does not affect a bundle that was saved earlier.
     */
    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.blinker.stop();
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and then expands again. The repeat items act only when a
     * playlist exists. The shuffle items apply the mode but still leave handled false, so the
     * superclass also receives them. Go to current track only shows a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                Audio454001.buildEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share prefers the prepared service: its now-playing text goes inside listening_to
            // unless it is empty or equals no_track, and the current item's URI is added after a
            // space when it is shareable. Otherwise the screen playlist's current item is
            // formatted. For example, title "Tune" and shareable URI u give listening_to("Tune"),
            // a space and u.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.formatTrackTitle(this.playlist.getCurrentItem());
                }
                // Empty text falls back to listening_to with the app's display name, so a share
                // always has some text.
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, DisplayNames.getDisplayName(this, this.appId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position and playback state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each of the artist, album, year, stream and description rows is shown with its
     * value when that value is non-empty, and hidden with its heading and divider otherwise. For
     * dialog 3 the lookup for pendingItem starts: live streams use LiveMetadataTask unless the URI
     * equals lastHtml, asset tracks use AssetMetadataTask on the opened asset, and other tracks
     * use FileMetadataTask. With no pending item, an error runnable runs and the progress dialog
     * is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled when the dialog is shown without fresh data or before its view
            // exists.
            if (!this.showingTrackInfo || this.trackInfoView == null) return;
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A missing or empty title shows the track_has_no_title text.
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView valueText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (valueText != null) {
                    valueText.setText(this.trackInfoArtist);
                    valueText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            valueText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (valueText != null) {
                    valueText.setText(this.trackInfoAlbum);
                    valueText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            valueText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (valueText != null) {
                    valueText.setText(this.trackInfoYear);
                    valueText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            valueText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (valueText != null) {
                    valueText.setText(this.trackInfoShoutcast);
                    valueText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (valueText != null) {
                    valueText.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            valueText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (valueText == null) return;
                valueText.setText(this.trackInfoDescription);
                valueText.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView == null) return;
                // The scroll is posted so it runs after the restored text is laid out; scrolling
                // before layout would be clamped to the old content height.
                scrollView.post(new Runnable(){

                    @Override
                    public final void run() {
                        scrollView.scrollTo(0, Audio454001.this.trackInfoScrollY);
                    }
                });
                return;
            }
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (valueText != null) {
                valueText.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // The same stream as the one last recorded shows its details at once, with
                    // empty metadata.
                    if (this.isNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        // The listener receives this screen and the item, so the task's result can
                        // be routed to showTrackInfo for the right track.
                        LiveMetadataTask liveMetadataTask = new LiveMetadataTask(new Audio454001_MetadataDownloadListener(this, audioItem));
                        this.currentTask = liveMetadataTask;
                        liveMetadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    return;
                }
                this.pendingItem = audioItem;
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(new Audio454001_TrackInfoReadyListener(this, audioItem));
                    this.currentTask = assetMetadataTask;
                    try {
                        String url = audioItem.uri;
                        // A restored lookup can run before the screen's playlist is loaded again.
                        Playlist folderPlaylist = this.playlist != null ? this.playlist : Audio454001_PlaylistManager.getCurrentPlaylist();
                        String folder = folderPlaylist != null ? folderPlaylist.folder : null;
                        // Asset paths are relative to the playlist folder: folder "tracks" and URI
                        // "a.mp3" open "tracks/a.mp3", and a null or empty folder uses the URI
                        // alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the lookup state is cleared and the
                        // ShowTrackInfo runnable runs for the item on the handler, followed by a
                        // toast that names the URI.
                        e.printStackTrace();
                        this.currentTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    new Audio454001_ShowTrackInfoRunnable(Audio454001.this, audioItem).run();
                                    Toast.makeText(Audio454001.this, Audio454001.this.getString(R.string.could_not_retrieve_track_metadata, "Could not open " + audioItem.uri), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask fileMetadataTask = new FileMetadataTask(new Audio454001_TrackInfoReadyListener(this, audioItem));
                this.currentTask = fileMetadataTask;
                // Tracks that are neither live streams nor assets are read by URI on a background
                // task.
                fileMetadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With nothing pending, for example after a cancel, the error runnable runs and the
            // progress dialog is discarded.
            if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        new Audio454001_TrackInfoErrorRunnable(Audio454001.this).run();
                        Audio454001.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Starts from the off entry, so OFF and any mode the switch does not name check
                // repeat_mode_off.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestStorageThenSet and name the ringtone type. An empty
     * result array, which an interrupted request can give, or a denial does nothing. The pending
     * pair is cleared after every result, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setTrackAs(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setTrackAs(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setTrackAs(this.pendingIndex, RingtoneManager.TYPE_ALARM);
            }
        }
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * On coming back from the stopped state with an expandable playlist, the saved manager status
     * decides what happens: EXPANDED runs the expansion again, SAVED reloads with the 24-hour max
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio454001_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being carried over a configuration change until onPause clears the
        // flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup, the details texts and flags, the refresh flags and the title. The
     * scroll offset is saved only while details are showing and their view exists; onCreate reads
     * 0 when it is absent.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service with the START action unless it is bound or a bind is already
     * pending. Each local receiver is registered once per start, since onStop sets them to null.
     * The controls are then refreshed and show no track until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.jalvomex.nadadering.pubgoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The service receiver listens for state, now-playing text, position, track and error
        // broadcasts.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalvomex.nadadering.pubgoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.pubgoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.pubgoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.pubgoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.pubgoffline.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalvomex.nadadering.pubgoffline.Audio454001.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jalvomex.nadadering.pubgoffline.Audio454001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalvomex.nadadering.pubgoffline.Audio454001.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalvomex.nadadering.pubgoffline.Audio454001.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalvomex.nadadering.pubgoffline.Audio454001.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache reconciliation, unbinds, unregisters the receivers, and drops the cached seek bar and
     * title views so that onStart and refreshPlayerUi find them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio454001_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind still pending at onStop, or one whose connection dropped, is released too.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        // The refresh spin stops here; its deferred flag is cleared too, so a menu rebuilt later
        // does not spin by itself.
        this.stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls' background alone. The text colour goes to
     * applyThemeColors, where -1 falls back to the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service holds a different playlist, so another screen's
     * playback never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio454001.this.isPlayingCurrentPlaylist()) {
                return;
            }
            // State changes: Preparing shows the pause button and zeroes the time; Stopped resets
            // the bar and blanks a real title; Playing runs a full refresh that starts the
            // updater; Paused shows play and starts blinking. The rows are redrawn afterwards so
            // the per-track state follows.
            if ("com.jalvomex.nadadering.pubgoffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.pubgoffline.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio454001.this.audioService != null) {
                            Audio454001.this.setTrackTitle(Audio454001.this.audioService.getNowPlayingText());
                        }
                        Audio454001.this.updatePlayButtons(true);
                        Audio454001.this.stopTimeBlink();
                        if (Audio454001.this.seekBar != null) {
                            Audio454001.this.seekBar.setProgress(0);
                        }
                        Audio454001.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio454001.this.resetSeekBar();
                        Audio454001.this.updatePlayButtons(false);
                        Audio454001.this.stopTimeBlink();
                        // Blanks the title only when it holds track text, and leaves the no_track
                        // text as it is.
                        if (Audio454001.this.statusText != null && !Audio454001.this.statusText.equals(Audio454001.this.getString(R.string.no_track))) {
                            Audio454001.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio454001.this.refreshPlayerUi();
                        Audio454001.this.updatePlayButtons(true);
                        Audio454001.this.stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        Audio454001.this.updatePlayButtons(false);
                        Audio454001.this.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = Audio454001.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.jalvomex.nadadering.pubgoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio454001.this.seekBar != null) {
                    // The position comes from SEEK_POSITION and is 0 if the extra is absent.
                    int position = intent.getIntExtra("com.jalvomex.nadadering.pubgoffline.extra.SEEK_POSITION", 0);
                    Audio454001.this.seekBar.setProgress(position);
                    Audio454001.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.jalvomex.nadadering.pubgoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty one is blanked when the service is
                // stopped and the title holds real text, matching the Stopped handling above.
                if (text != null && text.length() != 0) {
                    if (Audio454001.this.audioService != null && Audio454001.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio454001.this.statusText != null
                            && !Audio454001.this.statusText.equals(Audio454001.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio454001.this.getString(R.string.no_track);
                }
                Audio454001.this.setTrackTitle(text);
                return;
            }
            // Error broadcasts put their message in the title slot; a broadcast without a message
            // changes nothing.
            if (!"com.jalvomex.nadadering.pubgoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jalvomex.nadadering.pubgoffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio454001.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs off the main thread over each playlist item the cache service tracks. It brings the
     * item's cached flag in line with the files on disk and the cache policy and, when a playback
     * service exists, brings its play state in line with that service. The result says whether
     * anything changed, and onPostExecute then redraws the rows. It reads the playlist and
     * services through its activity field, which must be set before execute.
     */
    final class CacheUpdateTask
    extends AsyncTask {
        Audio454001 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // The two policy values are read once per run and applied to every item.
                boolean keepCached = CachePolicy.canUseCache();
                boolean queueDownloads = CachePolicy.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service holds a different playlist, the current item is
                    // AudioItem.empty(), so isCurrent below compares against that.
                    AudioItem playingItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(playingItem);
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A cached flag without an allowed, existing file is cleared.
                                    if (!(keepCached && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the cached flag becomes cached
                                    // when the file is present and caching is allowed, and becomes
                                    // NONE otherwise.
                                    if (keepCached && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when the policy allows it
                                // and the item is cacheable and not live. A PLAYING or STREAMING
                                // state on any item other than the service's current one becomes
                                // STOPPED.
                                if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other state the loop moves on without a change.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    newState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached-flag reconciliation runs.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (keepCached && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task never redraws, and neither does a run that changed nothing.
            if (!this.isCancelled() && changed && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles playlist manager results. For LOADED and EXPANDED, attachment is decided before the
     * playlist changes: no service means no, a service holding a different playlist means no, and
     * a service holding none or the same one means yes. The manager's current playlist then
     * replaces the screen's, the saved modes are reapplied, it is reconciled with setPlaylistNow
     * and shown. LOADED also saves it and refreshes the controls, and NOT_LOADED falls back to
     * expanding.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;
            if ("com.jalvomex.nadadering.pubgoffline.Audio454001.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio454001.this.audioService == null
                        || Audio454001.this.audioService.getPlaylist() != null && !Audio454001.this.audioService.getPlaylist().isSameAs(Audio454001.this.playlist)) {
                    attachToService = false;
                }
                // The saved modes are read before the swap and override whatever modes the loaded
                // playlist carries.
                Playlist.RepeatMode repeatMode = Audio454001.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio454001.this.getShuffleMode();
                Playlist loadedPlaylist = Audio454001_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio454001.this.playlist = loadedPlaylist;
                    Audio454001.this.playlist.repeatMode = repeatMode;
                    Audio454001.this.playlist.shuffleMode = shuffleMode;
                    // this.playlist already holds the new object, so setPlaylistNow's identity
                    // check compares the service's playlist with the loaded one.
                    Audio454001.this.setPlaylistNow(Audio454001.this.playlist);
                    Audio454001.this.refreshPlaylistView();
                    Audio454001.this.updateModeIndicators();
                    // Writes the loaded playlist back through the manager, so the saved copy
                    // matches what is shown.
                    Audio454001.this.savePlaylist();
                    if (attachToService) {
                        Audio454001.this.audioService.setPlaylist(Audio454001.this.playlist);
                        Audio454001.this.audioService.retryCount = 0;
                    }
                    Audio454001.this.refreshPlayerUi();
                    if (Audio454001.this.audioService != null && Audio454001.this.isPlayingCurrentPlaylist()
                            && Audio454001.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio454001.this.startTimeBlink();
                    }
                }
                return;
            }
            if ("com.jalvomex.nadadering.pubgoffline.Audio454001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the list is built by expanding the resource
                // arrays.
                Audio454001.this.expandPlaylist();
                return;
            }
            if ("com.jalvomex.nadadering.pubgoffline.Audio454001.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio454001.this.audioService == null
                        || Audio454001.this.audioService.getPlaylist() != null && !Audio454001.this.audioService.getPlaylist().isSameAs(Audio454001.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio454001.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio454001.this.getShuffleMode();
                Playlist expandedPlaylist = Audio454001_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio454001.this.playlist = expandedPlaylist;
                    Audio454001.this.playlist.repeatMode = repeatMode;
                    Audio454001.this.playlist.shuffleMode = shuffleMode;
                    Audio454001.this.setPlaylistNow(Audio454001.this.playlist);
                    Audio454001.this.refreshPlaylistView();
                    Audio454001.this.updateModeIndicators();
                    if (attachToService) {
                        Audio454001.this.audioService.setPlaylist(Audio454001.this.playlist);
                        Audio454001.this.audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager produced no playlist.
                Audio454001.this.stopRefreshAnimation();
                return;
            }
            // Only an ERROR_EXPANDING status acts, by stopping the refresh animation. valueOf
            // throws on an unknown status name.
            if (!"com.jalvomex.nadadering.pubgoffline.Audio454001.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jalvomex.nadadering.pubgoffline.Audio454001.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING: 
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio454001.this.stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.jalvomex.nadadering.pubgoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalvomex.nadadering.pubgoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
