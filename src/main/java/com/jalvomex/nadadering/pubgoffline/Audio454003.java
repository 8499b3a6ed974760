/*
 * Shows an audio playlist in a RecyclerView and controls playback by sending action intents to a
 * bound AudioService, while local broadcast receivers feed service state and playlist-manager
 * results back into the UI. The list is built straight from resource arrays, or, when those
 * resources are expandable, loaded or expanded by Audio454003_PlaylistManager, whose broadcasts
 * swap in the new list and sync it with the service. onStart binds the service and registers the
 * receivers; onStop saves, unbinds and unregisters them. Setting a track as a sound checks the
 * write-settings right and then storage permission, with two pending fields carrying the request
 * across callbacks.
 */
package com.jalvomex.nadadering.pubgoffline;

import android.Manifest;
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
 * The class implements the click and playlist-adapter interfaces itself. onCreate passes this to
 * every control button, and refreshList passes this as the first three PlaylistAdapter arguments,
 * so the adapter can call back into onItemClick and onCreateItemContextMenu.
 */
public class Audio454003 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {

    private static boolean enabledFlag = true;
    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether the
     * parent screen can be reached, passing the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Starts at -1 so onCreate knows to look it up through DisplayNames.getAppId; the value only
     * feeds DisplayNames.getDisplayName for the fallback share text.
     */
    int genreId = -1;
    /**
     * Set by onToolbarSwatchReady when a swatch colour arrives, and painted onto the music
     * controls bar.
     */
    private int     toolbarColor;
    /**
     * The list shown on screen and the one the control actions work on. It stays null until
     * onCreate builds the resource list or a playlist-manager broadcast delivers one, and
     * onServiceConnected may swap it for the service's own instance when isSameAs matches, so both
     * then share one current index.
     */
    private Playlist                currentPlaylist;
    /**
     * Filled in onServiceConnected and cleared in onDestroy; before the first connection it is
     * null, which is why almost every use is guarded.
     */
    private AudioService            audioService;
    /**
     * Only assigned by cacheConnection; when it is null, the cache actions send intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService       audioCacheService;
    private boolean                 cacheServiceBound;
    private CacheApi            cacheMonitor;
    private LocalBroadcastManager   broadcastManager;
    private AudioServiceReceiver    audioServiceReceiver;
    private SetRingtoneReceiver     setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop, so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask           cacheSyncTask;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) of a set-sound request that is
     * waiting on a dialog, the write-settings screen or a permission result; -1 means nothing is
     * pending. The dialog, activity-result and permission-result handlers reset it to -1 together
     * with pendingItemIndex when the flow ends.
     */
    private int                     pendingRequestCode = -1;
    /**
     * List position of the track the pending request is for; once permission is in place it is
     * passed to setRingtone as the adapter position.
     */
    private int                     pendingItemIndex = -1;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType              streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick repeated mode toggles replace the visible text
     * instead of queueing a new toast each time.
     */
    private Toast                   toast = null;
    /**
     * Tint for active controls. applyToolbarColors replaces this starting value; onCreate calls it
     * with -1 so the colour is read from the toolbar theme.
     */
    private int                     primaryColor = 0xDFFFFFFF;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from primaryColor in
     * applyToolbarColors.
     */
    private int                     secondaryColor = 0xDFFFFFFF;

    // Trackinfo
    private View                trackInfoView;
    /**
     * True while the track info dialog (id 2) is up. It is saved in the bundle so a recreated
     * screen knows the dialog was open, and that dialog's OK and cancel handlers clear it.
     */
    boolean                     showingTrackInfo;
    /**
     * Vertical scroll of the dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it; showTrackInfo resets it to 0 for a newly shown track.
     */
    int                         trackInfoScrollY;
    /**
     * These six strings are the dialog's content. fillTrackInfo writes them, onPrepareDialog(2)
     * renders them, and they travel through the bundle across recreation.
     */
    String                      trackInfoTitle;
    String                      trackInfoAlbum;
    String                      trackInfoArtist;
    String                      trackInfoYear;
    String                      trackInfoShoutcast;
    String                      trackInfoDescription;
    /**
     * The item whose details are being fetched. showDialog(3) relies on it being set first,
     * because onPrepareDialog(3) reads it to choose and start the metadata task. It is cleared
     * when the task finishes, fails or is cancelled.
     */
    AudioItem                   gettingTrackInfoItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * screen can cancel it.
     */
    MetadataTask                infoTask;
    /**
     * A live-stream URI equal to this value skips the network lookup in onPrepareDialog(3) and
     * shows empty metadata instead. hasNewHtml does the comparison, and the value travels through
     * the saved bundle.
     */
    volatile String             lastBadHtml;

    // Various boolean controls
    protected RecyclerView      recyclerView;
    /**
     * Read in savePlaybackState for the first fully visible row, and used in refreshList to scroll
     * back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand,
     * rather than one built in place. It decides whether onRestart and onStop talk to the manager,
     * and it is kept across recreation.
     */
    private boolean             playlistExpandable;
    /**
     * When true, and both a service and a playlist are present, refreshList or onServiceConnected
     * start track 0; onCreate sets it to false.
     */
    private boolean             autoPlayPending;
    /**
     * Set while the framework asks for a non-configuration instance, and reset in onPause.
     */
    private boolean             retainingInstance;
    /**
     * Remembers that the refresh progress should start although the menu item does not exist yet.
     * onCreateOptionsMenu carries it out once the item is inflated, and the flag is saved across
     * recreation.
     */
    private boolean             startProgressWhenReadyFlag;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and saved
     * across recreation.
     */
    private boolean             needRefreshAction;

    // UI Widgets
    private TextView            currentTimeText;
    /**
     * These widget fields are looked up lazily and may be null, because the controls come from a
     * ViewStub; onStop drops trackTitleText and seekBar so the next use looks them up again.
     */
    private TextView            totalTimeText;
    private TextView            trackTitleText;
    /**
     * Copy of the last text given to setTrackTitle, kept even when the view is missing. The
     * refresh logic compares it with the no_track string, and it is saved across recreation.
     */
    private String				statusText;
    private SeekBar             seekBar;
    /**
     * Captured in onCreateOptionsMenu only when the refresh action is kept; while it is null,
     * showing and hiding progress goes through startProgressWhenReadyFlag.
     */
    private MenuItem            refreshItem;
    private ImageButton         playButton;
    private ImageButton         pauseButton;

    // Service bindings
    private boolean             serviceBound = false;
    /**
     * serviceBound is set by onServiceConnected, while bindRequested is set as soon as bindService
     * is called. Together they stop onStart from binding twice before the connection arrives, and
     * onStop unbinds when either one is set.
     */
    private boolean             bindRequested = false;

    // Context menu behavior
    private boolean             ringtoneEnabled = true;
    /**
     * These flags, with ringtoneEnabled above, decide both which groups onCreateItemContextMenu
     * adds and whether onContextItemSelected acts on them.
     */
    private boolean             notificationEnabled = true;
    private boolean             alarmEnabled = true;
    private boolean             shareEnabled = true;
    /**
     * Decides whether the share item stays in the options menu, shown as a toolbar action.
     */
    private boolean             shareMenuEnabled = true;

    // Title blinker
    private boolean             titleBlinkOn = false;

    // Handler for posting ui updates
    private final Handler       handler = new Handler();
    
    // Display rotation at creation
    private int 				lastRotation = -1;

    // Track to auto-play once the playlist is ready
    private int     autoPlayTrack = -1;
 
    ///////////////////////////////////////////////////////////////////////////
    // Overrides
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        // Back navigation is left entirely to the base class.
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The music_controls stub and the recycler that onCreate looks up come from this layout;
        // the recycler is used without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    /**
     * The empty body means leaving the screen through the home button runs none of the inherited
     * hint handling.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A swatchColor of -1 means no colour was found, so the controls bar keeps its background.
     * textColor is still passed on, and applyToolbarColors treats -1 there as a request to read
     * the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Looks the view up only when none is cached, and does nothing if the controls were never
     * inflated.
     */
    private void setCurrentTimeText(String timeText) {

        // Lookup for new widget instance
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        // Update text
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {

        // Lookup for new widget instance
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        // Update text
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    private void setTrackTitle(String trackTitle) {
    	// Stored before the view lookup, so the saved state and the no_track checks stay correct
    	// even without a title view.
    	statusText = trackTitle;
        // Lookup for new widget instance
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }

        // Update text
        if (trackTitleText != null) {
            trackTitleText.setText(trackTitle);
        }
    }
    
    /**
     * The pause button shows only when the service is playing this screen's playlist. If the
     * service is playing a list from elsewhere, this screen shows play, and pressing it hands this
     * list to the service.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        
        // Only shows if playing current playlist
        if (isPlaying && isPlayingCurrentPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Lifecycle Events
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the broadcast manager must exist before onStart registers receivers,
        // the music controls must be inflated before the buttons are wired, and recyclerView and
        // layoutManager must be set up before refreshList builds the adapter at the end.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio454003_activity_title);

        // Add the music controls view
        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
        	placeholder.setLayoutResource(R.layout.music_controls);
        	// With NO_ID the inflated view keeps the root id its own layout declares, instead of
        	// taking one from the stub; onToolbarSwatchReady finds the bar through that id.
        	placeholder.setInflatedId(View.NO_ID);
        	View musicControlsView = placeholder.inflate(); 
    	    if (musicControlsView == null) {
          	  // Something went wrong
    	        placeholder.setVisibility(View.GONE);
    	    }
        }
        
    	// Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
    	
        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        // Prev button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        
        // Next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
               
        // Shuffle mode indicator
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        
        // Repeat mode indicator
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Setup RecyclerView and LayoutManager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not resize the recycler itself, so
        // it can skip a layout pass.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get genre id if returning
        if (genreId == -1) {
            // -1 is the unset marker, so the id is looked up only once per instance.
            genreId = DisplayNames.getAppId(this);
        }

        // Check for previous instance state
        boolean hadTrackInfo = false;
        // A bundle means the screen is being recreated. Track info and action flags are restored
        // here, and hadTrackInfo records whether a dialog was open or a lookup was running, so
        // that the playlist is then requested with a max age of 0.
        if (savedInstanceState != null) {
            
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hadTrackInfo = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                hadTrackInfo = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            // Restored text is shown again so the title does not go blank after rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            startProgressWhenReadyFlag = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Check start intent
        Intent startingActivity = getIntent();
        // Extras are read only on first creation, so a rotation does not replay the auto-play
        // request. autoPlayTrack (-1 for none) is then used by whichever of refreshList and
        // onServiceConnected first sees both a playlist and a service.
        if (startingActivity != null && savedInstanceState == null) {
            autoPlayTrack = startingActivity.getIntExtra("AutoPlayTrack", -1);
            startingActivity.getBooleanExtra("fromNotification", false);
        }

        // Each creation starts with no pending play of track 0.
        autoPlayPending = false;
    	
        // Check for existing playlist manager state
        if (Audio454003_PlaylistManager.isLoadingOrExpanding(this)) {
            
	        // This branch runs when the manager is already loading or expanding. No second request
	        // is sent: the list arrives through PlaylistManagerReceiver, and currentPlaylist stays
	        // null until then. On recreation, playlistExpandable and needRefreshAction came from
	        // the bundle; only a fresh start has to infer them from resources.
	        if (savedInstanceState == null) {
	            // Infer original playlist type (expandable vs. static) from resources
	            playlistExpandable = Playlist.isExpandable(this, 
	                    R.array.Audio454003_track_types,
	                    R.array.Audio454003_track_files);
	            
	            needRefreshAction = playlistExpandable;
	        }
            
            // Brings back the progress indicator for an expansion that is still running.
            if (Audio454003_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
            
        } else {
            
            // Determine playlist mode based on resources
            playlistExpandable = Playlist.isExpandable(
                    this, 
                    R.array.Audio454003_track_types,
                    R.array.Audio454003_track_files);
            
            if (playlistExpandable) {
                
                // Make sure the options menu refresh action is flagged
                needRefreshAction = true;
                
                // Check to load old or expand current
                long maxAgeMillisecs = 24 * 60 * 60 * 1000; 
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. When a track info
                // dialog was open or loading before recreation, a max age of 0 is sent instead.
                if (showingTrackInfo || hadTrackInfo) {
                    maxAgeMillisecs = 0;
                }
                
                // The load is asynchronous. The result comes back as PLAYLIST_LOADED, or as
                // PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
                loadPlaylist(maxAgeMillisecs);
                
            } else {
                
                // Set up playlist and list adapter
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist sets the same path, expand mode, modes and owner class on its
                // builder, so both routes configure playlists the same way.
                builder.path = "Audio454003/playlist_880550_245788_454003";
                // Reads the files, titles, descriptions and types arrays, and returns the builder
                // that is configured and built below.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, 
                        R.array.Audio454003_track_files,
                        R.array.Audio454003_track_titles,
                        R.array.Audio454003_track_descriptions,
                        R.array.Audio454003_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat come from the shared preferences written by setShuffleMode
                // and setRepeatMode, so the choice survives across launches.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = 
                        getClass().getName();
                currentPlaylist = resourceBuilder.build();
                // The adapter is created now because this list is complete at once; expandable
                // lists reach refreshList later, from the manager broadcasts.
                refreshList();
            }
        }

        // Try to keep system from changing volume to anything other than the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Load ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

		// Remember current rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is read once here and kept in lastRotation.
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Initial color query
        applyToolbarColors(-1);
    }
    
    /**
     * Runs after onCreate has set needRefreshAction and possibly startProgressWhenReadyFlag, so
     * here the refresh item is kept or removed and a deferred progress start is carried out.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Create the options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        // Only expandable playlists keep the refresh item. refreshItem is captured so
        // showRefreshAction and hideRefreshAction can expand and collapse its action view later.
        if (needRefreshAction) {

            // Capture the refresh menu item
            refreshItem = menu.findItem(R.id.refresh);

            // An expansion started before the menu existed set this flag; starting the progress
            // now also clears it, through showRefreshAction.
            if (startProgressWhenReadyFlag) {
                showRefreshAction();
            }
        } else {

            // Don't show the refresh button unless it is needed
            refreshItem = null;
            // With the item removed and refreshItem null, later show calls only set the flag and
            // touch no view.
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. Its resultCode is ignored; the right is checked again
     * instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            // If the user granted it, the saved request moves on to the storage step with the same
            // code and position; otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1 to 3 are the ones requestStoragePermission passes, and they map to ringtone,
     * notification and alarm. An empty grantResults array, as when the request is interrupted,
     * sets nothing. Unknown codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingItemIndex holds the list position passed as the second argument of
                    // requestStoragePermission, and setRingtone takes it as the adapter position.
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, because the request has ended either way.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * @param menu The options menu as last shown or first initialized by
     * onCreateOptionsMenu().
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Get shuffle mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // Each time the menu is shown, the submenu entry matching the stored mode is checked:
        // SEQUENTIAL checks the off entry, any other mode checks the on entry.
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                
                Playlist.ShuffleMode shuffleMode = 
                        getShuffleMode();
                
                MenuItem selected = shuffleMenu.findItem(
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ?R.id.shuffle_mode_off
                        :R.id.shuffle_mode_on);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }            
        }
        
        // Get repeat mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                
                Playlist.RepeatMode repeatMode = 
                        getRepeatMode();
                
                // Repeat OFF, and any mode not listed below, checks the off entry.
                int repeatItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                
                MenuItem selected = repeatMenu.findItem(repeatItem);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }    
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items marked handled return true without reaching the base class. The rest go to
     * super.onOptionsItemSelected, including both shuffle items and the repeat items when no
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            // Only shows a message, whatever the playback state.
            case R.id.goto_current_track: {
                handled = true;
                
                // No current playlist! shouldn't ever really happen
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            
            case R.id.refresh: {
                handled = true;
                // The scroll position and playback state are written first, so refreshList can
                // scroll back after the expanded playlist replaces the current one.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            
            case R.id.repeat_mode_all: {
                // Without a playlist, handled stays false and the base class gets the item.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;                
            }
            
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;                
            }
            
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;                
            }
            
            case R.id.share: {
                handled = true;
                // The text is chosen in order: the service's now-playing text plus a shareable URI
                // when the service is prepared; otherwise a description of this playlist's current
                // item; otherwise a generic line with the display name. For example, now-playing
                // text "Song A" on a remote item gives listening_to("Song A"), a space, then the
                // item URI.
                String playerText = "";
                if (audioService != null && audioService.isPrepared()) {

                    // Add status text
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared; it is skipped like empty text.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        playerText = getString(R.string.listening_to, nowPlaying);
                    }

                    // Append the url for remote items
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (playerText.length() > 0) {
                            playerText += " ";
                        }
                        playerText += currentItem.uri;
                    }

                } else 
                if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    // A current index of -1 means no track was chosen, so this branch is skipped.
                    playerText = describeItem(currentPlaylist.getCurrentItem());
                }
                // Reached when the service was prepared but offered neither text nor a shareable
                // URI, or when there was nothing to describe.
                if (playerText.length() == 0) {
                    playerText = getString(R.string.listening_to, DisplayNames.getDisplayName(this, genreId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, playerText);
                startActivity(intent);
                break;
            }
            
            // handled stays false, so after the mode is set the item is also passed to the base
            // class and its result is returned.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = 
                        Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = 
                        Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            
            case R.id.stop: {
                handled = true;
                // The stop action goes through startService, like the service's other command
                // intents; nothing happens while the service is unbound.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Binds the player, registers the three receivers and redraws the player bar each time the
     * screen becomes visible; onStop undoes each step. If audioService is still null at the final
     * redraw, the idle state is drawn, and onServiceConnected redraws once connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        // Get player type preference
        streamType = PodcastPreferences.getPlayerType(this);
    	
        // Bind to player service
        if (!serviceBound && !bindRequested) {

            // Set before bindService because the connection arrives later; without it, another
            // onStart before the callback would bind again.
            bindRequested = true;

            Intent startIntent = new Intent(
                    "com.jalvomex.nadadering.pubgoffline.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent with the start request, as in the other play intents in this
            // class.
            startIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Create broadcast receiver to get audio service status broadcasts
        if (audioServiceReceiver == null) {
            // Each filter lists the actions its receiver checks for; an action left out here never
            // reaches the receiver.
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.pubgoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.jalvomex.nadadering.pubgoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalvomex.nadadering.pubgoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalvomex.nadadering.pubgoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalvomex.nadadering.pubgoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create broadcast receiver to get ringtone request status broadcasts
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create broadcast receiver to get playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

		// Refresh player ui
        refreshPlaybackUi();
    }

    /**
     * Only expandable playlists are refreshed on return. A manager status of EXPANDED starts a new
     * expansion, SAVED reloads the saved file with a one-day max age, and any other status leaves
     * the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Check for expired or missing playlist manager state
        if (playlistExpandable) {
            
            // Update ads
            AdHelper.refresh();

            // Check if should start expanding
            PlaylistStatus status = Audio454003_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                
                // Start expanding
                expandPlaylist();
                
            } else
            if (status == PlaylistStatus.SAVED) {
                
                // Reload existing saved playlist file
                long maxAgeMillisecs = 24 * 60 * 60 * 1000; // 1 day
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the scroll position is conditional: it is saved only while the dialog is showing
        // and its view exists. Every other track info field is written, even when null.
        super.onSaveInstanceState(outState);

        // Save state of track info dialog

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View nestedScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (nestedScrollView != null) {
                trackInfoScrollY = nestedScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save state of action items and status
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReadyFlag);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is retaining an instance; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        // Saved here rather than in onStop, so the scroll index and current track are written
        // whenever the screen loses the foreground.
        super.onPause();

        // Save playback state
        savePlaybackState();

        retainingInstance = false;
    }
    
    @Override
    protected void onStop() {
        // Saving is skipped while the manager reports that it is already saving or expanding, so a
        // second save is not started alongside it.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio454003_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel any cache sync task
        if (cacheSyncTask != null) {
            // Cancelling makes the task's loop stop at its next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from player service
        if (serviceBound || bindRequested) {
            // Unbinds even when only bindRequested is set, because bindService has already been
            // called and that binding must be released before onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Destroy broadcast receiver that gets audio service status broadcasts
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Destroy broadcast receiver that gets ringtone request status broadcasts
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Destroy broadcast receiver that gets playlist manager broadcasts
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Destroy items previously used for status
        trackTitleText = null;
        // Cleared so the next refresh looks up the views again instead of keeping these across the
        // stopped period.
        seekBar = null;

        // Don't show refresh action when stopped
        hideRefreshAction();
    }
    
    @Override
    protected void onDestroy() {

        // Interrupt any metadata
        if (infoTask != null) {
            // Any metadata lookup is cancelled and its item dropped, so nothing is left pending
            // for this instance.
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfoItem = null;
        
        // Clean up service reference
        audioService = null;
        // audioService is cleared only here, not in onServiceDisconnected. Stopping the blinker
        // ends the ticks that change currentTimeText.
        titleBlinker.stop();
        
        super.onDestroy();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Internal Methods
    ///////////////////////////////////////////////////////////////////////////
    
    private void expandPlaylist() {
        // Start expanding
        Intent intent = new Intent(
                "com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio454003_PlaylistManager.class);

        // Expansion starts from a playlist configured like the one built in onCreate: same path,
        // automatic expand mode, stored modes and owner class. It is put into the manager's static
        // slot before the EXPAND intent is sent with the resource ids, the file name and a
        // save-after-expanding flag. The result returns as PLAYLIST_EXPANDED.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio454003/playlist_880550_245788_454003";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName =
                getClass().getName();

        Audio454003_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio454003_track_files);
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio454003_track_titles);
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio454003_track_descriptions);
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio454003_track_types);
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILENAME",
                "Audio454003_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Progress shows from now on; PlaylistManagerReceiver hides it on PLAYLIST_EXPANDED or on
        // an ERROR_EXPANDING status.
        startService(intent);

        // Show progress while the playlist is being expanded
        showRefreshAction();
    }

    /**
     * Sends only the file name and age limit. The manager answers through PlaylistManagerReceiver,
     * which reads the loaded list back from Audio454003_PlaylistManager.getCurrentPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Start loading
        Intent intent = new Intent(
                "com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.action.LOAD", null,
                this, Audio454003_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILENAME",
                "Audio454003_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * The list is put into the manager's static slot before the SAVE intent is sent; a null
     * currentPlaylist is passed along as is.
     */
    private void savePlaylist() {
        // Start saving
        Intent intent = new Intent(
                "com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.action.SAVE", null,
                this, Audio454003_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILENAME",
                "Audio454003_playlist.json");
        Audio454003_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    /**
     * Writes to this activity's own preferences file, separate from getPrefs: the first fully
     * visible row, with NO_POSITION (an empty or unlaid list) stored as 0, plus the player state
     * name and current index when a playlist exists. commit writes synchronously, so the values
     * are stored before the method returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {

            // Save last scroll position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Save it before stop
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Always returns "audio_event": the lowercase of "Audio" plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their label strings and throws for any other value;
     * the callers in this class pass only those three.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }
    
    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL. valueOf throws
     * IllegalArgumentException for a name that is not a constant and never returns null, so the
     * fallback below runs only if getPrefs returns null; it then prefers the playlist's mode, then
     * the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeString =
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        
        // Just in case
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
                
            } else
            if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The same lookup for repeat mode, under REPEAT_MODE, defaulting to OFF, with the same
     * fallback order.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeString =
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        // Just in case
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;

            } else
            if (audioService != null) {
                repeatMode = audioService.getRepeatMode();

            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * A named file, unlike getPreferences, which belongs to this activity alone; the modes stored
     * here apply to every list this screen shows.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.jalvomex.nadadering.pubgoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * When the menu item exists, its action view is expanded at once; otherwise the request is
     * remembered and onCreateOptionsMenu carries it out.
     */
    private void showRefreshAction() {
        
        // Just set the status flag in case action is not created
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            
            // Progress bar is already started
            startProgressWhenReadyFlag = false;

        } else {
            
            // Starts progress once the action is made
            startProgressWhenReadyFlag = true;
        }
    }

    /**
     * Always clears the deferred flag, so a hide that comes before the menu is built cancels an
     * earlier deferred show.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Don't indicate action progress if hidden
        startProgressWhenReadyFlag = false;
    }

    /**
     * The request is stored first, because both the rationale dialog and the permission result are
     * asynchronous. Without the permission it asks for it, showing the rationale dialog first when
     * the platform suggests one; the answer arrives in onRequestPermissionsResult. With the
     * permission it sets the sound at once, for example code 2 and position 5 call setRingtone(5,
     * TYPE_NOTIFICATION), and then clears the request.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {

        // Save parameters for later
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Already granted?
        if (ContextCompat.checkSelfPermission
                (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

            // Prompt for rationale?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Prompt the user for consent and call submit request
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the stored code, which was saved from the same
                                        // argument just above.
                                        ActivityCompat.requestPermissions(Audio454003.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // The negative button and any other value drop the
                                        // request.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });

            } else {

                // Just request it
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {

            // Already granted
            switch (requestCode) {
                case 1:  setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2:  setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3:  setRingtone(itemIndex, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }

            // Cleared even for an unknown code, since nothing is waiting on it.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }
    
    /**
     * Called when a playlist becomes available. It installs or updates the adapter, scrolls to the
     * row saved by savePlaybackState, and then handles a pending auto-play, which needs both a
     * playlist and a service; if either is missing, autoPlayTrack is kept for onServiceConnected.
     */
    void refreshList() {

        // Check for detached after asynchronous callback
        if (recyclerView == null) return;

        // Refresh list
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this class as listener and menu creator;
            // later calls only swap in the playlist, so the adapter and its listeners stay in
            // place.
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            currentPlaylist,
                            R.layout.audio_list_row_audio454003));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(currentPlaylist);
            }
        }

        // Scroll to restored position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int listIndex = 0;
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play now if pending updating of playlist
        if (currentPlaylist != null && audioService != null) {
            // A requested track plays only if the service is stopped, or paused on a different
            // playlist; a service paused on this same list is left alone. Either way the request
            // is used up. Example: autoPlayTrack 3 with the service paused on this list leaves
            // playback paused and sets autoPlayTrack to -1.
            if (autoPlayTrack >= 0) {
                boolean trackChanged = !currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && trackChanged)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else
            if (autoPlayPending) {
                // Checking previous track
                boolean trackChanged = !currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && trackChanged)) {
                    playTrack(0);
                }
            } else {
                // No auto-play of either kind is pending, so there is nothing to reset.
                return;
            }
            autoPlayPending = false;
        }
    }
    
    /**
     * The playlist's current index is set first so the adapter and the service see the new track.
     * The item is then taken from the adapter, and only if it and the service both exist does the
     * service get the playlist and a play intent. Without a service the index still changes, but
     * nothing plays.
     */
    private void playTrack(int trackIndex) {

        // Set current track on current playlist
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        // Get item
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null) ?
                playlistAdapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {

            // Play service directly
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoAdvance(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, 
                    this, audioService.getClass());

            intent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            
            // Just in case
            trackTitleText = null;

            // If the binding is gone, the same play intent is used to bind again, and
            // onServiceConnected refreshes the UI once connected; otherwise the UI is refreshed
            // straight away.
            if (!serviceBound) {
                
                bindRequested = true;
                
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                
            } else {
                
                // Refresh ui
                refreshPlaybackUi();
            }
        }
    }
    
    /**
     * Redraws the player bar from the service, which is live only when the service holds this
     * playlist. Then the seek bar is enabled, the duration becomes its maximum, a position or
     * duration of -1 shows as 0:00, and while playing progressUpdater is scheduled a second later.
     * In every other case the bar is disabled, the times reset, the title shows no_track and the
     * list is redrawn.
     */
    private void refreshPlaybackUi() {

        // Find seekbar, timers, status text
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Check if fully initialized
                if (audioService.isPrepared()) {

                    // Set seekbar progress parameters
                    seekBar.setMax(audioService.getDuration());

                    // Check if status is initialized
                    if (trackTitleText == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is taken from the service only when none is shown yet or the
                        // placeholder is showing, so text set by a broadcast is not overwritten.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set seekbar progress indicator
                    String currentTimeValue = "0:00";
                    int seekPosition = audioService.getPosition();
                    // -1 means the service has no position, so the bar starts at 0.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTimeValue = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeValue);

                    // Set total time
                    String totalTimeValue = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTimeValue = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTimeValue);

                    // Start updating if playing, otherwise paused
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {

                    // Service not initialized!
                    seekBar.setProgress(0);
                }

                // Setup seekbar position change listener
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek, and only while this playlist is the one
                                // being played; the time label follows the drag whenever a service
                                // exists.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // Update play/pause buttons based on state
                updatePlayPauseButtons(audioService.isPlaying());

            } else {

                // Disable seeking
                seekBar.setEnabled(false);
                
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                // Clear other status
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Stop any title track blinking
                stopTitleBlink();

                // Refresh list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are redrawn so they reflect the idle state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The seek bar is looked up again when missing, because onStop clears the field.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }
    
    /**
     * The blinker may have left the label INVISIBLE mid-cycle, so after stopping it the label is
     * forced visible. Nothing is done while the label has not been found.
     */
    void stopTitleBlink() {
        
        // If blinking set back to visible
        if (titleBlinker != null && currentTimeText != null) {
            titleBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons are drawn from the stored modes, not from the service.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Needs a bound cache service and a non-empty name; the file path comes from the cache service
     * for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands a new playlist to the service without disturbing playback. If the service holds a
     * different object that is not isSameAs the new list, that list belongs to another screen and
     * nothing is changed. For an equal list, the playing track is carried over, the service's
     * state is copied and the new list replaces the old one.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (serviceList != currentPlaylist) {
                    if (!serviceList.isSameAs(playlist)) {
                        return;
                    }

                    // Carry the playing track over to the new playlist
                    int trackIndex = serviceList.getCurrentIndex();
                    // The service list's own index is kept when it points at the item the service
                    // is playing; otherwise the playing item is looked up in the new list by item,
                    // then by URI. Example: if the service's getItem(4) is the playing item X,
                    // index 4 is set on the new list; if not, indexOf(X) is used, and failing that
                    // indexOfUri(X.uri).
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            trackIndex = playlist.indexOf(playingItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new list's current index as
                    // it is.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // playerState is copied from the service so the list matches the running player.
                playlist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist yet; the new list is then simply
            // handed over.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }
    
    /**
     * The guards run in order, and each failure shows its own message: storage not mounted, no
     * playlist, an invalid position, a live stream, and a ringtone on a device without a phone
     * radio. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int adapterPosition, int ringtoneType) {

        // Check for external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(adapterPosition) ?
                        currentPlaylist.getItem(adapterPosition) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    } else
                    if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {

                        Intent intent =
                                new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        intent.putExtra("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(intent);
                    }

                } else {

                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {

                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A phone radio is assumed when the telephony service is unavailable; only PHONE_TYPE_NONE
     * counts as no phone, which hides the ringtone context item and blocks setting a ringtone.
     */
    private boolean hasCellularPhone() {
        boolean hasCellularPhone = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasCellularPhone = false;
            }
        }
        return hasCellularPhone;
    }
        
    /**
     * The service may be playing a playlist from another screen, and isSameAs decides whether it
     * is this one; a null service or playlist gives false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return
            (audioService != null) && 
                    (currentPlaylist != null) && currentPlaylist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * Applies the mode to the service, the playlist and the icon, then stores its name under
     * REPEAT_MODE for getRepeatMode. The options menu passes a null status, so no toast appears
     * there; the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
    	
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        
        updateRepeatIcon(mode);
        
        // Save for next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        // Show status if desired
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }
    
    /**
     * OFF uses the plain repeat icon in the secondary colour. ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the plain icon, both in the primary colour, so colour alone tells off
     * apart from all.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color = secondaryColor;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = primaryColor;
                    view.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Turning shuffle on reorders this playlist. The service's list is reshuffled only if its
     * order differs from this list's, so a shared instance is not shuffled twice. Turning shuffle
     * off only changes the mode; nothing is reordered here. The list is then redrawn, the icon
     * updated and the mode name stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist serviceList =
                (audioService != null) ? audioService.getPlaylist() : null;

        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (currentPlaylist == null || !serviceList.hasSameOrder(currentPlaylist))) {

                serviceList.shuffle();
            }
        }
        
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        updateShuffleIcon(mode);
        
        // Save for next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        // Show status if desired
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }
    
    /**
     * SHUFFLE keeps whatever drawable is set and only changes the tint to the primary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    // Currently the same icon as off
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    view.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * A textColor of -1 reads the text colour of the toolbar theme, keeping the current primary
     * colour when no theme is set; any other value is used directly. The secondary colour starts
     * equal to the primary and is derived from it when a theme is set. Buttons, title and times
     * take the primary tint, and the indicators take the secondary one until updateModeIcons
     * recolours an active mode.
     */
    private void applyToolbarColors(int textColor) {

        // Set icon tint
        if (textColor == -1) {
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeAttributes.getTextColor(
                        ThemeAttributes.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = textColor;
        }
        
        // Set secondary color
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeAttributes.getSecondaryTextColor(
                    ThemeAttributes.getThemedContext(this, toolbarTheme), 
                    primaryColor);
        }
        
        // Set playback control buttons
        ImageView playPauseButton = (ImageView) findViewById(R.id.play);
        if (playPauseButton != null) {
            playPauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        playPauseButton = (ImageView) findViewById(R.id.pause);
        if (playPauseButton != null) {
            playPauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        // Set title and time
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
    
        // Set back and forward buttons
        ImageView backButton = (ImageView) findViewById(R.id.prev);
        if (backButton != null) {
            backButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView forwardButton = (ImageView) findViewById(R.id.next);
        if (forwardButton != null) {
            forwardButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        // Set shuffle and repeat indicators
        ImageView indicatorButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        // Set total time
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }
    
    /**
     * Builds "title (artist, album, year)", leaving out empty parts, and appends the url for
     * remote items. Without a title, only the url is used. The result is always wrapped in the
     * listening_to string, so it is never empty.
     */
    private String describeItem(AudioItem item) {

        // Example: title "Song" with no artist, album "Best" and year "Y" gives "Song (Best, Y)";
        // with artist "A" as well it becomes "Song (A, Best, Y)".
        String playerText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String artistName = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtistName = artistName != null && artistName.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtistName || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtistName) {
                        title += artistName;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else
                    if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                playerText = title;
                // Append the url for remote items
                if (item.hasShareableUri()) {
                    if (playerText.length() > 0) {
                        playerText += " ";
                    }
                    playerText += item.uri;
                }

            } else {
                // Without a title the URI stands alone, whether or not it is shareable.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    playerText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, playerText);
    }
    
    /**
     * Both buttons share one listener, which tells them apart by its which argument; cancelling
     * the dialog, for example with back, goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        
        AlertDialog.Builder builder = 
                new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    
    /**
     * Below API level M apps need no runtime grant to write system settings, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean allowed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed =  Settings.System.canWrite(this);
        } else {
            allowed = true;
        }
        return allowed;
    }
    
    /**
     * The request is saved first. OK opens the system screen that grants this package the
     * write-settings right, with request code 50 so onActivityResult can resume the flow; Cancel
     * or cancelling the dialog drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {

        // Save for later
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        
        // Prompt the user for consent and call submit request
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {                        
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jalvomex.nadadering.pubgoffline"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: 
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    ///////////////////////////////////////////////////////////////////////////
    // Dialog
    ///////////////////////////////////////////////////////////////////////////
     
    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs. Id 2 shows track info in a freshly inflated view kept in
        // trackInfoView, and id 3 is the indeterminate progress shown while metadata loads; other
        // ids go to the base class.
        switch (id) {
            case 2: {
                // Layout for track info dialog
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
    
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag means a later recreation no longer treats the
                                // dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case 3: {
                // Custom progress dialog for track info
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface unused) {
                        
                        // Acts only when a task is running; removeDialog makes the next
                        // showDialog(3) build a new progress dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;    
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }
    
    /**
     * Runs before each display of a managed dialog. For id 2 it fills every section from the
     * trackInfo fields, but only while showingTrackInfo is true and the view exists. For id 3 it
     * starts the lookup for gettingTrackInfoItem, so showing the progress dialog is what begins
     * the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            
            // Update track info if track info dialog is being shown
            if (showingTrackInfo && trackInfoView != null) {

                // Title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? 
                            trackInfoTitle :
                                getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                // Artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                // A section's heading, divider line and text are shown together when its value is
                // non-empty and hidden together otherwise; the same rule repeats for album, year,
                // shoutcast and description.
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                
                // Album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                
                // Year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                
                // Shoutcast
                View scHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (scHeadingView != null) {
                        scHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (scLineView != null) {
                        scLineView.setVisibility(View.VISIBLE);
                    }
                    if (scTextView != null) {
                        scTextView.setText(trackInfoShoutcast);
                        scTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeadingView != null) {
                        scHeadingView.setVisibility(View.GONE);
                    }
                    if (scLineView != null) {
                        scLineView.setVisibility(View.GONE);
                    }
                    if (scTextView != null) {
                        scTextView.setVisibility(View.GONE);
                    }
                }
                
                // Description
                View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeadingView != null) {
                        descHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descLineView != null) {
                        descLineView.setVisibility(View.VISIBLE);
                    }
                    if (descTextView != null) {
                        descTextView.setText(trackInfoDescription);
                        descTextView.setVisibility(View.VISIBLE);
                        
                        // Restore scroll position
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout has measured the new
                            // description text.
                            scrollView.post(new Runnable() { 
                                @Override
                                public void run() { 
                                    scrollView.scrollTo(0, trackInfoScrollY); 
                                } 
                            });                          
                        }
                    }
                } else {
                    if (descHeadingView != null) {
                        descHeadingView.setVisibility(View.GONE);
                    }
                    if (descLineView != null) {
                        descLineView.setVisibility(View.GONE);
                    }
                    if (descTextView != null) {
                        descTextView.setVisibility(View.GONE);
                    }
                }
            }
            
        } else
        if (id == 3) {
            
            // Start fetching track info when progress dialog is created
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live streams use LiveMetadataTask, unless the URI matches lastBadHtml;
                // showTrackInfo then runs at once with empty metadata and no download.
                if (item.type.isLiveStream()) {

                    if (hasNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        LiveMetadataTask task = new LiveMetadataTask(new MetadataDownloadListener(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                    
                } else {
                    gettingTrackInfoItem = item;
                    
                    // Check for local asset
                    if (item.isAsset()) {

                        // Assets are opened from the app's assets, under the playlist folder when
                        // there is one; for example, folder "tracks" and URI "a.mp3" open
                        // "tracks/a.mp3".
                        AssetMetadataTask task = new AssetMetadataTask(new TrackInfoReadyListener(this, item));
                        infoTask = task;
                        try {

                            // Handle asset in a sub-folder
                            String localPath = item.uri;
                            // A restored lookup can run before the screen's playlist is loaded again.
                            Playlist folderPlaylist = currentPlaylist != null ? currentPlaylist : Audio454003_PlaylistManager.getCurrentPlaylist();
                            String folderPath = folderPlaylist != null ? folderPlaylist.folder : null;
                            if (folderPath != null && !"".equals(folderPath)) {
                                localPath = folderPath + "/" + localPath;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(localPath);
                            task.execute(new AssetFileDescriptor[]{fd});

                        } catch (IOException e) {
                            // Not a local asset
                            e.printStackTrace();

                            // The lookup state is cleared, and ShowTrackInfoRunnable is posted
                            // rather than run here, so it runs after onPrepareDialog has returned.
                            infoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new ShowTrackInfoRunnable(Audio454003.this, item).run();
                                    }
                                });
                            }
                        }

                    } else {

                        // Try to trigger a download of the metadata
                        FileMetadataTask fileTask = new FileMetadataTask(new TrackInfoReadyListener(this, item));
                        infoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }

            } else {
                // Without an item there is nothing to fetch, so TrackInfoErrorRunnable is posted
                // to the handler.
                if (handler != null) {
                    final Audio454003 parent = this;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new TrackInfoErrorRunnable(parent).run();
                        }
                    });
                }
            }

        }
    }
    
    /**
     * A null URI never counts as new, so such a live item gets the empty-metadata view.
     */
    private boolean hasNewHtml(String url) {
        boolean isNew = false;
        if (url != null) {
            isNew = !url.equals(lastBadHtml);
        }
        return isNew;
    }

    /**
     * Builds the dialog text. metadata is compared by reference with ShoutcastMetadata.empty(), so
     * only that shared instance or null gives the plain case: the item title and no station text.
     * Otherwise the song title is appended after a blank line when present, and the status line
     * reads online for any non-zero status. Artist, album and year are always emptied, and the
     * description always comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String sctext;
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {

            String CRLF = System.getProperty("line.separator");

            // Append song title
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + CRLF + CRLF + metadata.getSongTitle()
                    : item.title;

            int status = R.string.metadata_status_offline;
            if (metadata.status != 0) {
                status = R.string.metadata_status_online;
            }

            // Add a dump of the current shoutcast metadata
            sctext = new StringBuilder()
                    .append(getString(status)).append(CRLF)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(CRLF)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(CRLF)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(CRLF)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            sctext = "";
        }
        trackInfoShoutcast = sctext;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    /**
     * The task fields are cleared at once, but the dialog work is posted to handler so it runs on
     * the thread that created the activity. There the progress dialog is removed, the fields are
     * filled, the scroll is reset and showingTrackInfo is set before showDialog(2), so
     * onPrepareDialog renders the new content.
     */
    void showTrackInfo(final AudioItem item,
            final ShoutcastMetadata metadata) {
        
        infoTask = null;

        gettingTrackInfoItem = null;
        
        // Remove progress dialog and show track info
        if (handler != null) {

            final Audio454003 activity = this;
            handler.post(new Runnable() {
                @Override
                public void run() {

                    activity.removeDialog(3);

                    activity.fillTrackInfo(item, metadata);

                    // Show track info dialog
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(2);
                    
                    activity.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String status) {
        if (status != null && status.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Overrides for PlaylistAdapter.ItemClickListener/ContextMenuCreator
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6,
                        position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add menu items
            if (ringtoneEnabled && hasCellularPhone()) {
                contextMenu.add(1,
                        position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2,
                        position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3,
                        position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4,
                        position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the list position and the group selects the action. Cases that break
     * reach the final return true, so the event counts as handled even when nothing was done; only
     * NO_POSITION and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Check for no menu selection
        int position = menuItem.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 6: {
                // Track info
                if (currentPlaylist != null) {
                    // showDialog(3) leads to onPrepareDialog(3), which starts the lookup for the
                    // item stored just before.
                    AudioItem selItem = currentPlaylist.getItem(position);
                    if (selItem != null) {
                        selItem.type.isLiveStream();
                        gettingTrackInfoItem = selItem;

                        showDialog(3);
                    }
                }
                break;
            }
            // Groups 1 to 3 first make sure system settings can be written, then that storage can
            // be written, before the sound is set. The position travels as the item-index
            // argument.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                // Share
                if (shareEnabled) {

                    // The share intent is built only when an item is found; otherwise a message is
                    // shown, and the event still counts as handled.
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(position);
                        if (selectedItem != null) {

                            String description = describeItem(selectedItem);
                            if (description.length() == 0) {
                                description =
                                        getString(R.string.listening_to, DisplayNames.getDisplayName(this, genreId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, description);

                        } else {

                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }

                    } else {

                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Group 11 wraps a play request for this position in a PendingIntent that is handed to
            // the cache download. The play intent carries the playlist id, the manager prefix, the
            // title when present, and a second PendingIntent that reloads the saved playlist file.
            case 11: {
                // Download to cache and play when done
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable()
                            && !selectedItem.type.isLiveStream()) {

                        // Create pending intent to auto-start cached file when done
                        int requestId = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = selectedItem.title;

                        Intent startIntent = new Intent(
                                "com.jalvomex.nadadering.pubgoffline.audio.action.PLAY", null,
                                this, AudioService.class);
                        startIntent.putExtra(
                                "com.jalvomex.nadadering.pubgoffline.extra.TRACK_INDEX",
                                position);
                        startIntent.putExtra(
                                "com.jalvomex.nadadering.pubgoffline.extra.PLAYER_TYPE",
                                0);
                        if (playlist != null) {
                            startIntent.putExtra(
                                    "com.jalvomex.nadadering.pubgoffline.extra.PLAYLIST_ID", playlist.id);
                        }
                        startIntent.putExtra(
                                "com.jalvomex.nadadering.pubgoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio454003_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra(
                                    "com.jalvomex.nadadering.pubgoffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio454003_PlaylistManager.createLoadIntent(
                                this, "Audio454003_playlist.json");
                        // Request codes come from IdGenerator so each PendingIntent is distinct;
                        // equal request codes with equivalent intents would return the same
                        // PendingIntent.
                        startIntent.putExtra(
                                "com.jalvomex.nadadering.pubgoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        final PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestId, startIntent, 0);
                        if (pendingIntent != null) {

                            // Send download intent
                            if (audioCacheService != null) {
                                // With a bound cache service the download is queued directly;
                                // otherwise a DOWNLOAD intent is sent with AUTOPLAY true and the
                                // same PendingIntent.
                                audioCacheService.enqueueDownload(
                                        selectedItem.uri, false, true, pendingIntent);

                            } else {
                                Intent intent = new Intent(
                                        "com.jalvomex.nadadering.pubgoffline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.jalvomex.nadadering.pubgoffline.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra(
                                        "com.jalvomex.nadadering.pubgoffline.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "com.jalvomex.nadadering.pubgoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // This error should never occur
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Same as group 11 without auto-play: a direct start through the bound cache service,
            // or a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                // Download to cache
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable()
                            && !selectedItem.type.isLiveStream()) {

                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.uri);
                            return true;
                        }

                        Intent intent = new Intent(
                                "com.jalvomex.nadadering.pubgoffline.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one the case just breaks.
            case 13: {
                // Cancel download
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Both groups play the chosen row through playTrack.
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause (and stop below) act only when the row is the current track of the playlist
            // the service holds; any other row is ignored.
            case 16: {
                // Pause the current track
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoAdvance(false);

                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            }
            case 17: {
                // Stop the current track
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoAdvance(false);

                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            }
            // For the row the service is playing, the stream seeks to 0 and any stored progress
            // for its URI is reset; for other rows only the stored progress is reset, which needs
            // the cache service. The list is redrawn when something changed.
            case 18: {
                // Reset saved position
                if (audioService != null && currentPlaylist != null) {
                    boolean updated = false;
                    if (currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoAdvance(false);

                        // reset stream immediately
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                        updated = true;
                    }

                    // Refresh list
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes through the bound cache service when present, otherwise through a DELETE
            // intent.
            case 19: {
                // Delete from cache
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null) {

                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                            return true;
                        }

                        Intent intent = new Intent(
                                "com.jalvomex.nadadering.pubgoffline.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            default: {

                // Allow common activity handlers to process event
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return 
                getString(R.string.Audio454003_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    ///////////////////////////////////////////////////////////////////////////
    // Overrides for View.OnClickListener
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // Handles clicks in the control bar. Play, pause and stop go to the service; prev and next
        // either drive the service or only move this list's selection; the two indicators cycle
        // the modes.
        if (view == null) return;
        int viewId = view.getId();
        
        if (viewId == R.id.play) {
            
            // Play hands this list to the service and starts its current index; a null list sends
            // 0, and a list with no chosen track sends -1.
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.retryCount = 0;
                
                Intent startIntent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int currentTrackIndex = currentPlaylist != null ?
                        currentPlaylist.getCurrentIndex() : 0;
                startIntent.putExtra(
                        "com.jalvomex.nadadering.pubgoffline.extra.TRACK_INDEX", 
                        currentTrackIndex);

                startIntent.putExtra(
                        "com.jalvomex.nadadering.pubgoffline.extra.PLAYER_TYPE", 
                        0);

                startService(startIntent);
                
                getEventName();
                getActivityTitleForAnalytics();
            }
            
        } else if (viewId == R.id.pause) {
            
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
            
        } else if (viewId == R.id.stop) {
            
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
            
        } else if (viewId == R.id.prev) {
            
            // Check for current playlist
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(
                        audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            } else
            if (currentPlaylist != null) {
                
                // The service is on another list or absent, so prev and next only move this list's
                // selection and redraw it; nothing starts playing.
                currentPlaylist.previous();

                // Update ui
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();   
            }
        } else if (viewId == R.id.next) {

            // Check for current playlist
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else
            if (currentPlaylist != null) {
                
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                // Update ui
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();   
            }

        } else if (viewId == R.id.indicator_shuffle) {
            
            // Toggle shuffle mode
            String status;
            
            // Toggles between SEQUENTIAL and SHUFFLE from the stored mode, with a toast naming the
            // new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                
                Playlist.ShuffleMode shuffleMode =
                        Playlist.ShuffleMode.SHUFFLE;
                status = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, status);
            } else {
                
                Playlist.ShuffleMode shuffleMode = 
                        Playlist.ShuffleMode.SEQUENTIAL;
                status = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, status);
            }
            
        } else if (viewId == R.id.indicator_repeat) {
            
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String repeatString;
            
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    repeatString = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, repeatString);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    repeatString = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, repeatString);
                    break;
                case ALL_TRACKS:    
                    repeatMode = Playlist.RepeatMode.OFF;
                    repeatString = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, repeatString);
                    break;
                default:
                    break;
            }
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Runnables
    ///////////////////////////////////////////////////////////////////////////

    // Toggles the current time text while paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips currentTimeText between visible and invisible. The first tick hides it
        // because titleBlinkOn starts false, and stopTitleBlink makes it visible again.
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (titleBlinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Reschedules itself on the seek bar every 1000 ms only while the service reports playing, so
     * a pause ends the loop. A position of -1 goes to setProgress, which clamps it to the bar's
     * minimum, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String text = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(text);

                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Service Connectors
    ///////////////////////////////////////////////////////////////////////////
    
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // On connection the UI is redrawn, and blinking starts if this list is paused. If the
        // service already holds a non-empty list equal to this one, that instance replaces
        // currentPlaylist and the adapter's list, so both share one index; a non-empty list that
        // differs is left with the service. A missing or empty service list receives this one. Any
        // pending auto-play then runs, since the service is now present.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            
            // The binder must be a ServiceBinder; its serviceRef supplies the AudioService
            // instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            
            serviceBound = true;
            
            // Refresh ui
            refreshPlaybackUi();

            // Blink the time if the current playlist is paused
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Set initial player state from activity
            if (currentPlaylist != null) {
                if (audioService != null) {
                    // Use the service's current playlist if it matches,
                    // otherwise hand the current playlist to the service
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() != 0) {

                        if (currentPlaylist.isSameAs(serviceList)) {

                            currentPlaylist = serviceList;

                            audioService.retryCount = 0;
                            audioService.setAutoAdvance(false);

                            // Refresh ui
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(serviceList);
                            }
                        }
                    } else {

                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                        audioService.setAutoAdvance(false);
                    }

                    // Check for auto-play state
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Refresh button state
            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection it keeps the cache service, marks it bound, sets the current cache file and
     * starts merging from this screen's cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Audio454003_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Implementation Classes
    ///////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is playing this screen's list, so playback
         * started from another screen does not change this UI.
         */
        @Override
        public void onReceive(Context context, Intent broadcast) {

            // Get the response action
            String action = broadcast.getAction();

            // Ignore if not for current player
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.jalvomex.nadadering.pubgoffline.broadcast.STATE_CHANGED".equals(action)) {

                // Get the play state
                String stateName = broadcast.getStringExtra(
                        "com.jalvomex.nadadering.pubgoffline.extra.STATE");

                broadcast.getIntExtra(
                        "com.jalvomex.nadadering.pubgoffline.extra.PLAYER_TYPE",
                        0);

                // Update ui to reflect play state
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                // The STATE extra must hold a PlaybackState constant name, as valueOf accepts
                // nothing else. Preparing and Playing show pause and stop the blink; Paused shows
                // play and starts the blink; Stopped resets progress, shows play and blanks the
                // title unless the placeholder is showing. Every state change redraws the list.
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);

                        stopTitleBlink();

                        // Reset title if playback stopped
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Refresh list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else
            if ("com.jalvomex.nadadering.pubgoffline.broadcast.POSITION_CHANGED".equals(action)) {

                // Update the seek state
                if (seekBar != null) {
                    // The SEEK_POSITION extra moves the bar and the label; a missing extra reads
                    // as 0.
                    int seekPosition = broadcast.getIntExtra(
                            "com.jalvomex.nadadering.pubgoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else
            if ("com.jalvomex.nadadering.pubgoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Update the track name text view
                String nowPlayingText = broadcast.getStringExtra(
                        "com.jalvomex.nadadering.pubgoffline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text is replaced by a
                // blank when the service is stopped and a real title is showing.
                if (nowPlayingText == null ||
                        nowPlayingText.length() == 0) {

                    nowPlayingText = getString(R.string.no_track);

                } else {

                    if (audioService != null) {

                        // Show the not playing status if not currently playing
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {

                            nowPlayingText = "";
                        }
                    }
                }

                // Update ui
                setTrackTitle(nowPlayingText);

            } else
            if ("com.jalvomex.nadadering.pubgoffline.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to update

            } else
            if ("com.jalvomex.nadadering.pubgoffline.broadcast.ERROR".equals(action)) {

                // Try to get the error message
                String message = broadcast.getStringExtra(
                        "com.jalvomex.nadadering.pubgoffline.extra.ERROR_MESSAGE");

                // Show the message if non-null
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcast) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcast) {
        
            // Get the response action
            String action = broadcast.getAction();
            if ("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else

            if ("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.ERROR".equals(action)) {
                
            }
        }
    }  
    
    /**
     * LOADED and EXPANDED both swap in the manager's list, restore the modes from preferences,
     * sync it with the service and redraw; LOADED also saves it again, and EXPANDED hides the
     * progress. NOT_LOADED starts an expansion, and an ERROR_EXPANDING status only hides the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcast) {

            // Get the response action
            String action = broadcast.getAction();
            // The local isPlayingCurrentPlaylist is evaluated before currentPlaylist is replaced:
            // it is true when the service has no list or holds one equal to the old list. Example:
            // a service holding null gives true, so the new list is handed to it below.
            if ("com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Handle differences between playlists when rotating
                boolean isPlayingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(currentPlaylist));

                // Get values from previous playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Just add saved playlist to current service
                Playlist playlist = Audio454003_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {

                    currentPlaylist = playlist;

                    // Update repeat mode and shuffle mode because these aren't saved
                    // in the json
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Sync service playlist
                    syncServicePlaylist(currentPlaylist);

                    // Update list ui
                    refreshList();

                    // Update shuffle and repeat buttons
                    updateModeIcons();

                    // Save playlist
                    savePlaylist();

                    // savePlaylist above writes under the same file name that LOAD read; the
                    // service then receives the new list only if it was on the old one.
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }

                    // Refresh playback buttons
                    refreshPlaybackUi();

                    // Blink the time if the current playlist is paused
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }

            } else
            if ("com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // Expand new playlist
                expandPlaylist();

            } else
            if ("com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Handle differences between playlists when rotating
                boolean isPlayingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(currentPlaylist));

                // Get values from previous playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Playlist is already saved, just add it to the service
                Playlist playlist = Audio454003_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {

                    currentPlaylist = playlist;

                    // Update repeat mode and shuffle mode because these aren't saved
                    // in the json
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Sync service playlist
                    syncServicePlaylist(currentPlaylist);

                    // Update list ui
                    refreshList();

                    // Update shuffle and repeat buttons
                    updateModeIcons();

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }

                // Hide updating indicator
                hideRefreshAction();

            } else
            if ("com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else
            if ("com.jalvomex.nadadering.pubgoffline.Audio454003.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {

                // Try to get status
                String statusName = 
                        broadcast.getStringExtra(
                                "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    
                    // valueOf needs the STATUS extra to name a PlaylistStatus constant; a null
                    // extra skips the switch.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING: {
                        break;
                    }
                    case ERROR_EXPANDING: {
                        
                        // Just hide the progress bar when expanding fails
                        hideRefreshAction();
                        break;
                    }
                    default:
                        break;
                    }
                }
            }
        }
    } 

    // Syncs the cache state of the playlist items with the cache and player services
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground reads every field through activity, so it must be set before execute;
         * onStop cancels the task.
         */
        Audio454003 activity;

        @Override
        protected void onCancelled() {}

        /**
         * Runs off the main thread and returns a Boolean saying whether any cache entry changed.
         * For each tracked playlist item, it reconciles the cached flag with the cache policy and
         * the file on disk: a cached entry whose file is gone or disallowed is marked not
         * downloaded, and a DOWNLOADED entry is marked downloaded or reset to NONE. Example: a
         * cached entry whose file was deleted gets setDownloaded(key, false), and updated becomes
         * true.
         */
        @Override
        protected Object doInBackground(Object... v) {

            Playlist playlist = activity.currentPlaylist;
            if (playlist == null ||
                    activity.audioCacheService == null) {
                return false;
            }

            boolean updated = false;

            boolean cachingAllowed = CachePolicy.canUseCache();
            // When true, QUEUED entries start downloading during this pass.
            boolean resumeAll = CachePolicy.isDownloadAllowed();

            if (activity.audioService != null) {

                boolean isPlayingCurrentPlaylist =
                        activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                // When the service plays another list, AudioItem.empty() is compared instead, so
                // no item is taken as current.
                AudioItem currentPlayerItem = isPlayingCurrentPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                int total = activity.currentPlaylist.size();
                // isCancelled is checked on every pass, so the cancel in onStop ends the loop
                // early.
                for (int i = 0; i < total && !isCancelled(); i++) {

                    AudioItem playlistItem = activity.currentPlaylist.getItem(i);
                    if (playlistItem != null) {
                        String key = playlistItem.uri;
                        boolean isCurrent = playlistItem.isSameAs(currentPlayerItem);

                        if (activity.audioCacheService.isTracked(key)) {

                            CacheItem item = activity.audioCacheService.getCacheItem(key);
                            if (item.cached) {

                                boolean cacheEnabled = cachingAllowed
                                        && activity.isCachedFilePresent(item.fileName);

                                if (!cacheEnabled) {

                                    // Cached file is no longer usable
                                    activity.audioCacheService.setDownloaded(key, false);

                                    updated = true;
                                }
                            } else {

                                // Make sure cache is enabled for downloaded file
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean cacheEnabled = cachingAllowed
                                            && activity.isCachedFilePresent(item.fileName);

                                    if (cacheEnabled) {
                                        activity.audioCacheService.setDownloaded(key, true);

                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }

                            CacheItem.CacheState cacheState = item.state;
                            if (resumeAll && cacheState == CacheItem.CacheState.QUEUED) {

                                if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(playlistItem.uri);
                                }

                            } else
                            if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {

                                // Entries still marked PLAYING or STREAMING are set to STOPPED,
                                // unless they are the service's current item on this list.
                                boolean shouldStop = true;
                                if (isPlayingCurrentPlaylist && isCurrent) {
                                    shouldStop = false;
                                }

                                if (shouldStop) {

                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // Catch up with current state
                        if (isPlayingCurrentPlaylist && isCurrent) {

                            // The current item then takes the service's live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {

                                    activity.audioCacheService.setStatus(
                                            key, CacheItem.CacheState.STREAMING);

                                } else {

                                    activity.audioCacheService.setStatus(
                                            key, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;

                            } else
                            if (activity.audioService.isPaused()) {

                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }

            } else {

                // Set nothing to playing when no player service present
                int total = activity.currentPlaylist.size();
                // Without a service only the cached-file reconciliation runs; continue skips
                // entries that need no change, so updated is set only when an entry was rewritten.
                for (int i = 0; i < total && !isCancelled(); i++) {

                    AudioItem playlistItem = activity.currentPlaylist.getItem(i);
                    if (playlistItem != null) {
                        String key = playlistItem.uri;
                        if (activity.audioCacheService.isTracked(key)) {

                            CacheItem item = activity.audioCacheService.getCacheItem(key);
                            if (item.cached) {

                                boolean cacheEnabled = cachingAllowed
                                        && activity.isCachedFilePresent(item.fileName);

                                if (cacheEnabled) {
                                    continue;

                                } else {

                                    // Cached file is no longer usable
                                    activity.audioCacheService.setDownloaded(key, false);
                                }
                            } else {

                                // Make sure cache is enabled for downloaded file
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                boolean cacheEnabled = cachingAllowed
                                        && activity.isCachedFilePresent(item.fileName);

                                if (cacheEnabled) {
                                    activity.audioCacheService.setDownloaded(key, true);

                                } else {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                            }

                            updated = true;
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws only when something changed and the recycler still exists.
            Boolean updated = (Boolean) result;
            if (!isCancelled()) {
                if (updated && activity.recyclerView != null) {

                    // Update ui
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
