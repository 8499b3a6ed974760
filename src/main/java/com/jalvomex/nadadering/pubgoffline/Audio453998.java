/*
 * Shows an audio playlist in a RecyclerView above a transport bar, and drives playback by sending
 * intents to a bound AudioService while reacting to its local broadcasts. The playlist is either
 * built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio453998_PlaylistManager; its result broadcasts are adopted into both this activity and the
 * service. A bound AudioCacheService tracks download state per URI, and CacheSyncTask reconciles
 * that state with files on disk and with the player. Context-menu actions set ringtones
 * (write-settings first, then storage permission), share, cache, or show track metadata. Services
 * and receivers are attached in onStart and released in onStop.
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
 * The activity is its own click listener for the transport bar and its own track-select and
 * track-context listener, so refreshPlaylistView passes this for all three adapter callbacks.
 */
@SuppressWarnings("synthetic-access")
public class Audio453998 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
	/* Private constants. */
	private static final String PLAYLIST_FILENAME                                        = "Audio453998_playlist.json";

	/**
	 * Ids for the legacy showDialog mechanism. The wait dialog's onPrepareDialog starts a metadata
	 * fetch, and the fetch's completion shows the track-info dialog.
	 */
	static final int TRACK_INFO_DIALOG_ID                                                = 2;
	static final int WAIT_DIALOG_ID                                                      = 3;

	/**
	 * Each of these three codes serves both as the permission request code and as
	 * pendingRequestType, so onRequestPermissionsResult maps the code straight back to a
	 * RingtoneManager type.
	 */
	private static final int SET_RINGTONE_PERMISSIONS_REQUEST_RINGTONE                   = 1;
	private static final int SET_RINGTONE_PERMISSIONS_REQUEST_NOTIFICATION               = 2;
	private static final int SET_RINGTONE_PERMISSIONS_REQUEST_ALARM                      = 3;
	/**
	 * The startActivityForResult code for the system write-settings screen. It is kept apart from
	 * 1 to 3 so onActivityResult cannot mistake it for a storage-permission request.
	 */
	private static final int SET_RINGTONE_PERMISSIONS_REQUEST_WRITE_SETTINGS             = 50;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds. It is passed as the max-age extra when a
	 * saved playlist is reloaded.
	 */
	private static final long DAY_IN_MILLISECS                                           = 86400000L;

	/* Context menu groups. */
	private static final int MENU_GROUP_RINGTONE                                         = 1;
	/**
	 * Group ids carry the action and item ids carry the track index. onContextItemSelected
	 * switches on the group and reads the index from the item id. onCreateItemContextMenu adds
	 * only the track info, ringtone, notification, alarm and share groups, but every group listed
	 * here is dispatched.
	 */
	private static final int MENU_GROUP_NOTIFICATION                                     = 2;
	private static final int MENU_GROUP_ALARM                                            = 3;
	private static final int MENU_GROUP_SHARE                                            = 4;
	private static final int MENU_GROUP_TRACK_INFO                                       = 6;
	private static final int MENU_GROUP_CACHE_AND_PLAY                                   = 11;
	private static final int MENU_GROUP_CACHE                                            = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD                                  = 13;
	private static final int MENU_GROUP_PLAY_NOW                                         = 14;
	private static final int MENU_GROUP_PLAY_SELECTED                                    = 15;
	private static final int MENU_GROUP_PAUSE                                            = 16;
	private static final int MENU_GROUP_STOP                                             = 17;
	private static final int MENU_GROUP_RESTART                                          = 18;
	private static final int MENU_GROUP_DELETE_CACHED                                    = 19;

	/* Preference keys. */
	private static final String PREF_PLAYLIST_MODE                                       = "PLAYLIST_MODE";
	/**
	 * Shuffle and repeat modes are stored as enum names in the named file from getPrefs. The list
	 * scroll index, player state and current track go to the activity-private getPreferences file
	 * in saveListState instead.
	 */
	private static final String PREF_REPEAT_MODE                                         = "REPEAT_MODE";
	private static final String PREF_LIST_INDEX                                          = "listIndex";
	private static final String PREF_PLAYER_STATE                                        = "playerState";
	private static final String PREF_CURRENT_TRACK                                       = "currentTrack";

	/* Intent actions and extras. */
	private static final String EXTRA_TRACK_INDEX                                        = "com.jalvomex.nadadering.pubgoffline.extra.TRACK_INDEX";
	/**
	 * These action and extra strings must match what the audio, cache, ringtone and
	 * playlist-manager services put on their intents and local broadcasts. onStart registers
	 * receivers for the broadcast actions.
	 */
	private static final String EXTRA_PLAYER_TYPE                                        = "com.jalvomex.nadadering.pubgoffline.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI                                           = "com.jalvomex.nadadering.pubgoffline.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY                                           = "com.jalvomex.nadadering.pubgoffline.extra.AUTOPLAY";
	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME                          = "com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILENAME";
	private static final String ACTION_CACHE_DOWNLOAD                                    = "com.jalvomex.nadadering.pubgoffline.AudioCache.action.DOWNLOAD";
	private static final String ACTION_STATE_CHANGED                                     = "com.jalvomex.nadadering.pubgoffline.broadcast.STATE_CHANGED";
	private static final String ACTION_NOW_PLAYING_TEXT_CHANGED                          = "com.jalvomex.nadadering.pubgoffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String ACTION_POSITION_CHANGED                                  = "com.jalvomex.nadadering.pubgoffline.broadcast.POSITION_CHANGED";
	private static final String ACTION_TRACK_CHANGED                                     = "com.jalvomex.nadadering.pubgoffline.broadcast.TRACK_CHANGED";
	private static final String ACTION_ERROR                                             = "com.jalvomex.nadadering.pubgoffline.broadcast.ERROR";
	private static final String ACTION_RINGTONE_SET                                      = "com.jalvomex.nadadering.pubgoffline.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_RINGTONE_ERROR                                    = "com.jalvomex.nadadering.pubgoffline.SetRingtoneService.ERROR";
	private static final String ACTION_PLAYLIST_LOADED                                   = "com.jalvomex.nadadering.pubgoffline.Audio453998.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED                               = "com.jalvomex.nadadering.pubgoffline.Audio453998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED                                    = "com.jalvomex.nadadering.pubgoffline.Audio453998.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED                                 = "com.jalvomex.nadadering.pubgoffline.Audio453998.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR                                    = "com.jalvomex.nadadering.pubgoffline.Audio453998.PlaylistManager.broadcast.ERROR";

	/**
	 * Keys under which onSaveInstanceState stores track-info dialog and status state. onCreate
	 * reads them back.
	 */
	private static final String SAVE_STATE_TRACKINFO_NEEDED                              = "ShowingTrackInfo";
	private static final String SAVE_STATE_TRACKINFO_DATA_NEEDED                         = "GettingTrackInfo";
	private static final String SAVE_STATE_TRACKINFO_LAST_BAD_HTML                       = "LastBad7Html";
	private static final String SAVE_STATE_TRACKINFO_SCROLL_Y                            = "TrackInfoScrollY";
	private static final String SAVE_STATE_TRACKINFO_TITLE                               = "TrackInfoTitle";
	private static final String SAVE_STATE_TRACKINFO_ALBUM                               = "TrackInfoAlbum";
	private static final String SAVE_STATE_TRACKINFO_ARTIST                              = "TrackInfoArtist";
	private static final String SAVE_STATE_TRACKINFO_YEAR                                = "TrackInfoYear";
	private static final String SAVE_STATE_TRACKINFO_SHOUTCAST                           = "TrackInfoShoutcast";
	private static final String SAVE_STATE_TRACKINFO_DESCRIPTION                         = "TrackInfoDescription";
	private static final String SAVE_STATE_TRACKINFO_START_PROGRESS_WHEN_READY           = "StartProgressWhenActionReady";
	private static final String SAVE_STATE_TRACKINFO_NEED_REFRESH_ACTION                 = "NeedRefreshAction";
	private static final String SAVE_STATE_TRACKINFO_PLAYLIST_IS_EXPANDABLE              = "PlaylistIsExpandable";
	private static final String SAVE_STATE_STATUS_TEXT                                   = "StatusText";

	/**
	 * Extras read from the launching intent in onCreate. The auto-play extra gives a track index,
	 * and -1 means none.
	 */
	private static final String INTENT_EXTRA_AUTO_PLAY                                   = "AutoPlayTrack";
	private static final String INTENT_EXTRA_FROM_NOTIFICATION                           = "fromNotification";
	/*
	 * Non-constant private members.
	 */
	/* The app name ID. */
	int                                  appId           = -1;
	/* The current track info item and object. */
	String                               trackTitle;
	/**
	 * These strings, with trackTitle, are the text of the track-info dialog. showTrackInfo sets
	 * them, onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog
	 * hides any section whose string is null or empty.
	 */
	String                               trackAlbum;
	String                               trackArtist;
	String                               trackYear;
	String                               trackShoutcast;
	String                               trackDescription;
	/**
	 * The item whose metadata is being fetched. It is non-null only between the menu request and
	 * showTrackInfo, so its presence in saved state means a fetch was still pending.
	 */
	AudioItem                            trackInfoItem;
	/**
	 * The running metadata task. The wait dialog's cancel listener cancels it, and it is cleared
	 * when a result arrives or the asset cannot be opened.
	 */
	MetadataTask                         infoTask;
	/**
	 * Vertical scroll of the track-info dialog. It is captured in onSaveInstanceState and
	 * reapplied by a post in onPrepareDialog once layout has run.
	 */
	int                                  trackInfoScrollY;
	/* The last known bad HTML. */
	volatile String                      lastBadHtml;
	/* The playlist and object. */
	private Playlist                     playlist;
	/**
	 * The text most recently passed to setTrackTitle, recorded even when the view is missing.
	 * Several state handlers compare it with the no_track string to decide whether a title is on
	 * screen.
	 */
	private String                       statusText;
	/**
	 * Created with the no-argument constructor, so it posts to the thread that builds the
	 * activity, normally the main thread. Metadata callbacks use it to reach the UI.
	 */
	private final Handler                handler                                         = new Handler();
	/**
	 * Obtained through the ServiceBinder's serviceRef in onServiceConnected. Every use checks it
	 * for null, since the connection may not exist yet.
	 */
	private AudioService                 audioService;
	private AudioServiceReceiver         audioServiceReceiver;
	private AudioCacheService            cacheService;
	private SetRingtoneReceiver          ringtoneReceiver;
	private PlaylistManagerReceiver      playlistReceiver;
	/**
	 * onStop cancels this task and sets it to null, which ends the doInBackground loop at its next
	 * isCancelled check.
	 */
	private CacheSyncTask                cacheTask;
	/**
	 * Inflated once in onCreateDialog and kept here so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View                         trackInfoView;
	/* The available item views. */
	protected RecyclerView               recyclerView;
	protected LinearLayoutManager        layoutManager;
	private SeekBar                      seekBar;
	private TextView                     currentTimeView;
	private TextView                     totalTimeView;
	private TextView                     trackTitleView;
	private ImageButton                  playButton;
	private ImageButton                  pauseButton;
	/* The request type and item index for a setting with a pending permissions request. */
	private int                          pendingRequestType                              = -1;
	private int                          pendingItemIndex                                = -1;
	/* Handlers and listeners. */
	private CacheApi                     cacheBinding;
	/* Miscellaneous class and primitive members. */
	private boolean                      retainingInstance;
	/**
	 * The display rotation read at the end of onCreate.
	 */
	private int                          initialRotation                                 = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType                   playerType                                      = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the one on screen rather than
	 * queueing behind it.
	 */
	private Toast                        toast                                           = null;
	/**
	 * applyToolbarColors overwrites both colours during onCreate and again whenever a toolbar
	 * swatch is ready. The shuffle and repeat indicators are tinted from them.
	 */
	private int                          activeColor                                     = -536870913;
	private int                          inactiveColor                                   = -536870913;
	private int                          toolbarColor;
	/**
	 * audioBinding is set when bindService is called and audioBound when the connection arrives.
	 * onStart binds only when both are false, so calling it again before the connection completes
	 * does not bind twice.
	 */
	private boolean                      audioBinding                                    = false;
	private boolean                      audioBound                                      = false;
	private boolean                      cacheBound;
	/**
	 * Gates for the context-menu entries. The same flags are checked again when an entry is
	 * selected.
	 */
	private boolean                      ringtoneMenuEnabled                             = true;
	private boolean                      notificationMenuEnabled                         = true;
	private boolean                      alarmMenuEnabled                                = true;
	private boolean                      shareMenuEnabled                                = true;
	/**
	 * onCreateOptionsMenu reads this to decide whether the share item is pinned to the action bar
	 * or removed from the menu.
	 */
	private boolean                      shareInActionBar                                = true;
	/**
	 * The phase the blink runnable shows next. It flips on every tick.
	 */
	private boolean                      blinkVisible                                    = false;
	/**
	 * True when the playlist comes through the playlist manager rather than being built directly.
	 * It decides whether onStop saves and onRestart reloads or re-expands.
	 */
	private boolean                      playlistExpandable;
	/**
	 * True while the track-info dialog should be up. It is saved with the instance state and
	 * cleared by the dialog's OK and cancel handlers.
	 */
	boolean                              showingTrackInfo;
	/**
	 * The track index to play once both the playlist and the service are available, or -1 for
	 * none. Whichever of onServiceConnected or refreshPlaylistView runs with both present consumes
	 * it and resets it to -1.
	 */
	private int                          autoPlayTrack                                   = -1;
	private boolean                      pendingAutoPlay;
	/**
	 * Set when a refresh spinner was requested before the options menu existed.
	 * onCreateOptionsMenu applies it once refreshItem has been found.
	 */
	private boolean                      startProgressWhenReady;
	/*
	 * Private animation members.
	 */
	private MenuItem                     refreshItem;
	/**
	 * Whether the options menu keeps the refresh item. It is true for expandable playlists and
	 * survives recreation.
	 */
	private boolean                      needRefreshAction;
	
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * consults it.
	 */
	private static AndromoActivity.ParentChecker parentChecker                           = new AndromoActivity.ParentChecker();
	private static boolean               firstRun                                        = true;
	/**
	 * Set in onCreate. It must exist before onStart registers the three receivers on it, so only
	 * broadcasts sent within this process arrive.
	 */
	private LocalBroadcastManager        broadcastManager;

	/**
	 * Reconciles the cache service's per-URI records with the files on disk and with the audio
	 * service's playback state. The activity field must be set before execute, since
	 * doInBackground dereferences it without a check. It runs off the main thread, reading
	 * activity fields directly.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio453998 activity;

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected final Object doInBackground(final Object[] params) {
			// Becomes true when any cache record is altered. onPostExecute redraws the list only
			// in that case.
			boolean changed = false;

			// Both the playlist and the bound cache service are required. Without them nothing is
			// inspected and false is returned.
			if (activity.playlist != null && activity.cacheService != null) {
				// Both flags are read once per run, not once per item, so a state change during
				// the loop is not seen until the next run.
				final boolean cacheReadable = CachePolicy.canUseCache();
				final boolean cacheWritable = CachePolicy.isDownloadAllowed();

				// With an audio service present, the loop also starts queued downloads and syncs
				// play states. Without one, only file validity is checked.
				if (activity.audioService != null) {
					final boolean playlistIsActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is active, items are compared against an empty item
					// instead of that playlist's track, so no item here is taken as now playing.
					final AudioItem nowPlayingItem = playlistIsActive ?
							activity.audioService.getCurrentItem()
							: AudioItem.empty();
					final int playlistSize = activity.playlist.size();

					// Checking isCancelled on each pass lets cancel(true) from onStop end the scan
					// early.
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						final AudioItem playlistItem = activity.playlist.getItem(i);

						if (playlistItem != null) {
							final String playlistItemUri = playlistItem.uri;
							final boolean nowPlaying = playlistItem.isSameAs(nowPlayingItem);

							// Only URIs the cache already tracks are reconciled. The now-playing
							// state update further down runs whether or not the URI is tracked.
							if (activity.cacheService.isTracked(playlistItemUri)) {
								final CacheItem item = activity.cacheService.getCacheItem(playlistItemUri);

								// A record flagged cached must have a readable cache, a non-empty
								// file name and an existing file. If the file was removed, for
								// example, the flag is cleared and changed becomes true.
								if (item.cached) {
									final boolean validCacheInfo = cacheReadable &&
											activity.cacheService != null &&
											item.fileName != null &&
											item.fileName.length() > 0 &&
											new File(activity.cacheService.getCachePath(item.fileName)).exists();

									if (!validCacheInfo) {
										activity.cacheService.setDownloaded(playlistItemUri, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean validCacheInfo = cacheReadable &&
											activity.cacheService != null &&
											item.fileName != null &&
											item.fileName.length() > 0 &&
											new File(activity.cacheService.getCachePath(item.fileName)).exists();

									if (validCacheInfo) {
										activity.cacheService.setDownloaded(playlistItemUri, true);
									} else {
										activity.cacheService.setStatus(playlistItemUri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// The state is read from the record fetched above, after any
								// updates made through the service.
								final CacheItem.CacheState curState = item.state;

								// Queued items start downloading only when downloads are allowed
								// and the item is cacheable and not a live stream. They stay
								// queued otherwise.
								if (cacheWritable && curState == CacheItem.CacheState.QUEUED) {
									// Start downloading a queued item unless it's a live stream.
									if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
										activity.cacheService.startDownload(playlistItem.uri);
									}
								} else if ((curState == CacheItem.CacheState.PLAYING || curState == CacheItem.CacheState.STREAMING)) {
									// An item marked as playing or streaming that isn't the now-playing item is stopped.
									if (!(playlistIsActive && nowPlaying)) {
										activity.cacheService.setStatus(playlistItemUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The now-playing item's record mirrors the service: STREAMING or
							// PLAYING while it plays, PAUSED when paused. Any other service state
							// leaves the record alone.
							if (playlistIsActive && nowPlaying) {
								if (activity.audioService.isPlaying()) {
									activity.cacheService.setStatus(playlistItemUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(playlistItemUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without an audio service, only the same file-validity rules as above apply.
					// No downloads are started and no play states are touched.
					final int playlistSize = activity.playlist.size();

					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						final AudioItem playlistItem = activity.playlist.getItem(i);

						if (playlistItem != null) {
							final String playlistItemUri = playlistItem.uri;

							if (activity.cacheService.isTracked(playlistItemUri)) {
								final CacheItem item = activity.cacheService.getCacheItem(playlistItemUri);

								if (item.cached) {
									final boolean validCacheInfo = cacheReadable &&
											activity.cacheService != null &&
											item.fileName != null &&
											item.fileName.length() > 0 &&
											new File(activity.cacheService.getCachePath(item.fileName)).exists();

									if (!validCacheInfo) {
										activity.cacheService.setDownloaded(playlistItemUri, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean validCacheInfo = cacheReadable &&
											activity.cacheService != null &&
											item.fileName != null &&
											item.fileName.length() > 0 &&
											new File(activity.cacheService.getCachePath(item.fileName)).exists();

									if (validCacheInfo) {
										activity.cacheService.setDownloaded(playlistItemUri, true);
									} else {
										activity.cacheService.setStatus(playlistItemUri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}

			// The flag is boxed because the task is declared with raw Object types; onPostExecute
			// casts it back.
			return changed;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected final void onCancelled() {
			/* Do nothing. */
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			// onPostExecute runs on the main thread, so the adapter can be refreshed here. A
			// cancelled task or an unchanged result leaves the list as it is.
			final Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private ServiceConnection audioConnection = new ServiceConnection() {

		/* (non-Javadoc)
		 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
		 */
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// serviceRef is dereferenced at connect time. The result may be null, which the code
			// below checks before using the service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;

			// The controls are updated first so the seek bar, times and buttons reflect whatever
			// the service is already doing.
			updateControls();

			// If the service is paused on this playlist, the blinking time display resumes, as it
			// does on a Paused broadcast.
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				/*
				 * Set the audio service's playlist if it has none.
				 */
				final Playlist audioPlaylist = audioService.getPlaylist();
			
				// With no playlist in the service, ours is handed over. With an equivalent one,
				// the service's instance is adopted so both sides share the current index. A
				// different playlist in the service is left playing untouched.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					/* First use. */
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoAdvance(false);
				} else if (playlist.isSameAs(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.retryCount = 0;
					audioService.setAutoAdvance(false);
					
					PlaylistAdapter adapter;
					
					// recyclerView is assumed non-null here because onCreate sets it before any
					// binding can complete.
					if ((adapter = (PlaylistAdapter) recyclerView.getAdapter()) != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				
				// An explicit auto-play index takes priority over pendingAutoPlay, which starts
				// from track 0. Both are cleared so the play happens only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					
					pendingAutoPlay = false;
				}
			}
				
			// The icons are refreshed from the stored modes, since they may have changed while the
			// service was unbound.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		/* (non-Javadoc)
		 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
		 */
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared; audioService keeps its last value.
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		/* (non-Javadoc)
		 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
		 */
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// The cache service is taken from the binder the same way as the audio service.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The shared cache file and this activity's playlist cache file are named on every
			// connection, before any cache call is made through this reference.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.startMergeAndDelete("Audio453998_cache.dat");
		}

		/* (non-Javadoc)
		 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
		 */
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Dropping the binding holder leaves cacheService with its last value; callers test
			// that reference, not the flag.
			cacheBound = false;
			cacheBinding = null;
		}
	};
	
	/**
	 * Builds share text for an item. Title "T" with album "A", artist "B" and year "Y" gives "T
	 * (A, B, Y)"; with only year "Y" it gives "T (Y)". A shareable URI is appended after a space.
	 * With no title the URI alone is used, and the result is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		
		if (item != null) {
			String title = item.title;
			
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				
				// The parenthesised part lists whichever of album, artist and year exist, in that
				// order and comma-separated, and is omitted when all three are empty.
				if (haveAlbum || haveArtist || haveYear) {
					description = title + " (";
					
					if (haveAlbum) {
						description += album;
						
						if (haveArtist)
							description += ", " + artist;
						if (haveYear)
							description += ", " + year;
					} else if (haveArtist) {
						description += artist;
						
						if (haveYear)
							description += ", " + year;
					} else if (haveYear) {
						description += year;
					}
					
					description += ")";
				} else {
					description = title;
				}
				
				// Here the description already holds a non-empty title, so the space is always
				// inserted before the URI.
				if (item.hasShareableUri()) {
					description = !(description.length() > 0) ? description : description + " ";
					description = description + item.uri;
				}
			} else {
				String uri;
				
				if ((uri = item.uri) != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}
		
		// The description is substituted into the listening_to format string. An item with neither
		// title nor URI leaves the placeholder empty.
		return getString(R.string.listening_to, description);
	}
	
	/**
	 * The Blinker runs this on each tick while playback is paused, alternating the current-time
	 * view between visible and invisible. stopBlink halts it and forces the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {	
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				
				// The flag flips after it is applied, so consecutive ticks alternate. The view
				// must already be looked up, or the tick does nothing.
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * The second stage of setting a sound: it needs WRITE_EXTERNAL_STORAGE. The request is
	 * recorded as pending before any asynchronous step, so the permission result can resume it. It
	 * shows a rationale dialog, requests directly with requestType as the request code, or starts
	 * at once if the permission is already granted.
	 */
	private void setWithPermission(final int requestType, final int itemIndex) {
		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE :
								// The request uses pendingRequestType, which still equals
								// requestType unless another request replaced it while the dialog
								// was open.
								ActivityCompat.requestPermissions(Audio453998.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
							break;
							// Cancel and any other button abandon the request by clearing both
							// pending values.
							case DialogInterface.BUTTON_NEGATIVE: default :
								pendingRequestType = -1;
								pendingItemIndex = -1;
							break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					/* (non-Javadoc)
					 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
					 */
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(Audio453998.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
		} else {
			// The three request types map to the matching RingtoneManager type. Any other value
			// does nothing, but the pending state is still cleared.
			switch (requestType) {
			case SET_RINGTONE_PERMISSIONS_REQUEST_ALARM:
				startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			case SET_RINGTONE_PERMISSIONS_REQUEST_NOTIFICATION:
				startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_RINGTONE_PERMISSIONS_REQUEST_RINGTONE:
				startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			default:
				break;
			}

			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist file with the given maximum
	 * age. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver. onCreate passes 0 when restoring a track-info state and one day
	 * otherwise.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent playlistIntent = new Intent("com.jalvomex.nadadering.pubgoffline.Audio453998.PlaylistManager.action.LOAD",
				null, this, Audio453998_PlaylistManager.class);
		playlistIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
		playlistIntent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);		
		startService(playlistIntent);
	}
	
	/**
	 * The task and pending item are cleared at once so a later cancel or save does not see them.
	 * Building the text and showing the dialog is posted to the handler so it runs on the main
	 * thread after the wait dialog is removed.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
		infoTask = null;
		trackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(WAIT_DIALOG_ID);
					
					String shoutcast = "";
					
					// A null or empty result gives a dialog with only the item title and
					// description. Any other result adds a block of server lines.
					if (result == null || result == ShoutcastMetadata.empty()) {
						trackTitle = item.title;
					} else {
						final String CRLF = System.getProperty("line.separator");
						final String resultTitle = result.getSongTitle();
						String resultData = "";
						
						// When the server reports a song, the item title and that song are
						// separated by two line separators, for example "Station", blank line,
						// "Song".
						if (resultTitle.length() <= 0) {
							trackTitle = item.title;
						} else {
							trackTitle = item.title + CRLF + CRLF + resultTitle;
						}
						
						// A non-zero serverStatus is reported as online, zero as offline. Listener
						// counts, peak, maximum and bitrate follow, one per line, and the last
						// line has no trailing separator.
						if (result.status != 0) {
							resultData += Audio453998.this.getString(R.string.metadata_status_online) + CRLF;
						} else {
							resultData += Audio453998.this.getString(R.string.metadata_status_offline) + CRLF;
						}
							
						resultData += Audio453998.this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + CRLF;
						resultData += Audio453998.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + CRLF;
						resultData += Audio453998.this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + CRLF;
						resultData += Audio453998.this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
						
						shoutcast = resultData;
					}
					
					// Artist, album and year are blanked so onPrepareDialog hides those sections;
					// this path never fills them.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackShoutcast = shoutcast;
					trackDescription = item.description;
					// The scroll is reset so a new dialog opens at the top rather than at a
					// previous item's position.
					trackInfoScrollY = 0; 
					showingTrackInfo = true;
					// showDialog creates the dialog only on first use. onPrepareDialog fills it
					// from the fields just set, every time it is shown.
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, persists it, and
	 * optionally toasts. Selecting SHUFFLE reorders the lists at once; SEQUENTIAL only changes the
	 * flag.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
		Playlist audioPlaylist;
		
		if (playlist != null) {
			playlist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		} else {
			audioPlaylist = null;
		}
		
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			
			// The service copy is reshuffled only when there is no activity playlist or
			// hasSameOrder reports a different order. A copy already in the freshly shuffled
			// order, such as a shared instance, keeps it.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
				audioPlaylist.shuffle();
			}
		}
		
		if (recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}
		updateShuffleIcon(mode);
		
		final SharedPreferences prefs = getPrefs();
		
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				// commit writes synchronously, so getShuffleMode reads the new value immediately
				// afterwards.
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * The shuffle indicator changes only its tint for SHUFFLE. The other modes reset the drawable
	 * and apply the inactive colour.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (indicator != null) {
			int colorFilter;
			
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorFilter = inactiveColor;
				break;
			case SHUFFLE:
				colorFilter = activeColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorFilter = inactiveColor;
				break;
			}
			
			indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode is sent to the service first, then stored on the activity's playlist and in
	 * preferences.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIcon(mode);
		
		final SharedPreferences prefs = getPrefs();
		
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * ONE_TRACK gets its own drawable. OFF and ALL_TRACKS share a drawable and differ in tint:
	 * inactive for OFF, active for the repeating modes.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (indicator != null) {
			int colorFilter;
			
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				colorFilter = inactiveColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				colorFilter = activeColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeAttributes.getColor(Audio453998.this, R.attr.colorPrimary));
				colorFilter = activeColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				colorFilter = inactiveColor;
				break;
			}
			
			indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Updates the seek bar and current time once, then reposts itself a second later while the
	 * service is playing. The chain ends by itself when playback stops. updateControls starts it.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int currentPosition = audioService.getPosition();
					
					// An unknown position of -1 shows as "0:00". ProgressBar clamps the
					// out-of-range progress to the bar's range.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Posting through the seek bar runs the next update on the UI thread. No
						// post is made once the service stops playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * A null URI always counts as not new, so a live stream with no URI skips the HTML fetch and
	 * shows only its title.
	 */
	private boolean isNewBadHtml(final String html) {
		// Return true if the passed HTML is new (i.e., doesn't match the last
		// known bad HTML).
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * The same listener serves OK and Cancel and tells them apart by the which argument.
	 * Dismissing with back goes to the cancel listener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(Audio453998.this)
   		.setMessage(message)
   		.setPositiveButton(android.R.string.ok, listener)
   		.setNegativeButton(android.R.string.cancel, listener)
   		.setOnCancelListener(cancelListener)
   		.create()
   		.show();
	}
	
	/**
	 * The pause button shows only while playing and the service is on this playlist. If another
	 * playlist is playing, this screen still shows play.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean haveServiceAndPlaylist = playing && isPlaylistActive();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (haveServiceAndPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (haveServiceAndPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The toast is created once with empty text and reused. Null or empty messages are ignored.
	 */
	private void showToast(final String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	/**
	 * The first stage of setting a sound. It records the pending request, explains the need, and
	 * on OK opens the system write-settings screen for this package. The result returns to
	 * onActivityResult under code 50, which continues with setWithPermission.
	 */
	private void requestWriteSettings(final int requestType, final int itemIndex) {
		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;
			
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE :
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.jalvomex.nadadering.pubgoffline"));
					startActivityForResult(intent, SET_RINGTONE_PERMISSIONS_REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE: default:
					pendingRequestType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}
	
	/**
	 * Before API 23 the setting is granted at install time. From API 23 it must be checked with
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}
	
	/**
	 * A missing TelephonyManager is treated as phone-capable, so only a PHONE_TYPE_NONE device
	 * loses the ringtone option.
	 */
	private boolean hasTelephony() {
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/*
	 * 
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		// The item index comes from pendingItemIndex, saved when the request was made. An empty
		// results array, which happens when the request is interrupted, or a denial, does nothing.
		// Pending state is cleared on every path, including the default.
		switch (requestCode) {
		case SET_RINGTONE_PERMISSIONS_REQUEST_ALARM : {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			
			break;			
		}
		case SET_RINGTONE_PERMISSIONS_REQUEST_NOTIFICATION : {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			
			break;			
		}
		case SET_RINGTONE_PERMISSIONS_REQUEST_RINGTONE : {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			
			break;			
		}
		default : {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			
			break;			
		}
		}
		
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}
	
	private void applyToolbarColors(final int mutedColor) {
		// These locals shadow the cached fields of the same names, so recolouring here never
		// changes the lazily cached view references.
		final ImageView playButton;
		final ImageView pauseButton;
		final TextView currentTimeView;
		final TextView trackTitleView;
		final ImageView prevButton;
		final ImageView nextButton;
		final ImageView shuffleModeIndicator;
		final ImageView repeatModeIndicator;
		final TextView totalTimeView;
		int toolbar_theme;
		
		// -1 is taken to mean no swatch colour. The active colour then comes from the toolbar
		// theme's text colour and stays unchanged if the theme attribute is absent.
		if (mutedColor == -1) {
			if ((toolbar_theme = ThemeAttributes.getResourceId(Audio453998.this, R.attr.toolbar_theme)) != 0) {
				activeColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(Audio453998.this, toolbar_theme));
			}
		} else {
			activeColor = mutedColor;
		}
		
		// Without a toolbar theme the inactive colour equals the active one. With a theme, it
		// becomes that theme's secondary text colour derived from the active colour.
		inactiveColor = activeColor;
		
		if ((toolbar_theme = ThemeAttributes.getResourceId(Audio453998.this, R.attr.toolbar_theme)) != 0) {
			inactiveColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(Audio453998.this, toolbar_theme), activeColor);
		}
		
		if ((playButton = (ImageView)Audio453998.this.findViewById(R.id.play)) != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		if ((pauseButton = (ImageView)Audio453998.this.findViewById(R.id.pause)) != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		if ((trackTitleView = (TextView)Audio453998.this.findViewById(R.id.track_title)) != null) {
			trackTitleView.setTextColor(activeColor);
		}
		
		if ((currentTimeView = (TextView)Audio453998.this.findViewById(R.id.time_current)) != null) {
			currentTimeView.setTextColor(activeColor);
		}
		
		if ((prevButton = (ImageView)Audio453998.this.findViewById(R.id.prev)) != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		if ((nextButton = (ImageView)Audio453998.this.findViewById(R.id.next)) != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		if ((shuffleModeIndicator = (ImageView)Audio453998.this.findViewById(R.id.indicator_shuffle)) != null) {
				shuffleModeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		if ((repeatModeIndicator = (ImageView)Audio453998.this.findViewById(R.id.indicator_repeat)) != null) {
				repeatModeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		if ((totalTimeView = (TextView)Audio453998.this.findViewById(R.id.time_total)) != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}    
	
	/**
	 * Each failed check shows a long toast and stops: storage not mounted, no playlist, invalid
	 * index, a live stream, or a ringtone on a device without telephony. Otherwise the item,
	 * playlist folder and type go to SetRingtoneService.
	 */
	private void startSetRingtone(final int itemIndex, final int typeCode) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio453998.this,
							Audio453998.this.getString(R.string.unable_to_set_live_stream, this.getSetTypeLabel(typeCode)),
							Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || typeCode != RingtoneManager.TYPE_RINGTONE) {
						Intent ringtoneIntent = new Intent(Audio453998.this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.jalvomex.nadadering.pubgoffline.SetRingtoneService.RINGTONE_TYPE", typeCode);
						Audio453998.this.startService(ringtoneIntent);
					} else {
						Toast.makeText(Audio453998.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio453998.this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio453998.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio453998.this,
				Audio453998.this.getString(R.string.unable_to_set_no_external_storage, this.getSetTypeLabel(typeCode)),
				Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Finds the view on first use and quietly does nothing if the layout lacks it.
	 */
	private void setTotalTime(final String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}		
	}

	/**
	 * Moves the activity's playlist to the position and reads the item from the adapter. It then
	 * hands the playlist to the service with retries reset and auto-advance off, and starts the
	 * play action for that index. With no adapter, no item or no service, only the index changes.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// recyclerView must be non-null. The adapter is null until refreshPlaylistView first runs,
		// in which case nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		
		if (adapter != null) {
			item = adapter.getItem(position);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoAdvance(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra(EXTRA_TRACK_INDEX, position);

			startService(intent);

			// Clearing the cached title view makes updateControls treat the title as unset, so it
			// takes the service's now-playing text for the new track.
			trackTitleView = null;
			
			// If the connection was lost, the same play intent is used to bind again and
			// onServiceConnected refreshes the controls; otherwise they are refreshed now.
			if (!audioBound) {
				audioBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}
	
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}			
	}

	/**
	 * Produces "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * statusText is stored even when the view is missing, so saved state and the no_track
	 * comparisons stay accurate.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View view) {
		// Dispatches on the clicked view's id. Null views and unknown ids are ignored.
		if (view != null) {
			final int id = view.getId();
			
			// Play always hands the activity's playlist to the service and starts at its current
			// index, or index 0 without a playlist. The service is not rebound here.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					intent.putExtra(EXTRA_TRACK_INDEX, playlist == null ? 0 :
							playlist.getCurrentIndex());
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// If the service plays this playlist, the service is told to change tracks.
				// Otherwise only the local cursor moves and the list redraws, without starting
				// playback.
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio453998.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio453998.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the stored
				// mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = getRepeatMode(); 
			
				// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
				// a toast for each step.
				switch (repeatMode) {
				case OFF:					
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:					
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:					
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:					
					break;	
				}
			}
		}
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int itemIndex) {
		// Each entry's item id is the track index, which is how onContextItemSelected finds the
		// track. An invalid index produces an empty menu. The ringtone entry also requires
		// telephony.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(MENU_GROUP_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	private SharedPreferences getPrefs() {
		// A named file, unlike getPreferences, so every activity using this name shares the same
		// shuffle and repeat settings.
		return getSharedPreferences("com.jalvomex.nadadering.pubgoffline.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		final SharedPreferences prefs = getPrefs();
		
		if (prefs != null) {
			// valueOf throws for a stored name that is not a RepeatMode constant. With preferences
			// present the mode is never null, so the fallbacks below apply only when getPrefs
			// yields null.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		final SharedPreferences prefs = getPrefs();
		
		if (prefs != null) {
			// Same lookup as getRepeatMode: the stored name is required, SEQUENTIAL is the
			// default, and playlist or service values are used only without preferences.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist state
	 * and current index. refreshPlaylistView scrolls back to the stored row.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisibleIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisibleIndex == RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, firstVisibleIndex);

					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE,
								playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK,
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True only when the service's playlist is the same list as the activity's. Controls and
	 * broadcasts are honoured only in that case.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Maps a RingtoneManager type to its user-facing label for error toasts and rejects any other
	 * type.
	 */
	private String getSetTypeLabel(final int typeCode) {
		String typeString = null;
		
		switch (typeCode) {
		case RingtoneManager.TYPE_ALARM:
			typeString = this.getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeString = this.getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeString = this.getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + typeCode);		
		}
		
		return typeString;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemIndex = item.getItemId();

		// An item id of -1 does not come from this activity's menus, which always use a track
		// index, so the parent handles it.
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		// Records the track and shows the wait dialog; its onPrepareDialog picks trackInfoItem up
		// and starts the metadata fetch.
		case MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemIndex);
				
				if (track != null) {
					track.type.isLiveStream();

					trackInfoItem = track;
					
					showDialog(WAIT_DIALOG_ID);
				}
			}
			break;
		// Setting a sound is a two-stage chain: system write-settings first if missing, then
		// storage permission in setWithPermission. The enable flag is rechecked because the menu
		// may be stale.
		case MENU_GROUP_RINGTONE:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					setWithPermission(SET_RINGTONE_PERMISSIONS_REQUEST_RINGTONE, itemIndex);
				} else {
					requestWriteSettings(SET_RINGTONE_PERMISSIONS_REQUEST_RINGTONE, itemIndex);
				}
			}
			break;
		case MENU_GROUP_NOTIFICATION:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setWithPermission(SET_RINGTONE_PERMISSIONS_REQUEST_NOTIFICATION, itemIndex);
				} else {
					requestWriteSettings(SET_RINGTONE_PERMISSIONS_REQUEST_NOTIFICATION, itemIndex);
				}
			}
			break;
		case MENU_GROUP_ALARM:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setWithPermission(SET_RINGTONE_PERMISSIONS_REQUEST_ALARM, itemIndex);
				} else {
					requestWriteSettings(SET_RINGTONE_PERMISSIONS_REQUEST_ALARM, itemIndex);
				}
			}
			break;
		// text stays null if the playlist or item is missing, and then no share intent is sent.
		// The error toast is the only feedback.
		case MENU_GROUP_SHARE:
			if (shareMenuEnabled) {
				String text = null;
				
				if (playlist != null) {
					AudioItem mediaItem = playlist.getItem(itemIndex);
			
					if (mediaItem != null) {
						text = describeItem(mediaItem);
						
						if (text.length() == 0) {
							final String appDisplayName = DisplayNames.getDisplayName(this, appId);
							
							text = getString(R.string.listening_to, appDisplayName);
						}
					} else {
						Toast.makeText(Audio453998.this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio453998.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				final Intent shareIntent = text == null ? null : new Intent(Intent.ACTION_SEND);
				
				if (shareIntent != null) {
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(shareIntent);
				}
			}
			break;
		// Builds a PendingIntent that plays this index through AudioService, carrying the playlist
		// id, the manager prefix, the title and a PendingIntent that reloads the playlist file. It
		// is attached to the download request for this item. Live streams and non-cacheable items
		// are skipped.
		case MENU_GROUP_CACHE_AND_PLAY:
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(itemIndex);

				if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh IdGenerator request code. Intents differing
					// only in extras would otherwise resolve to the same PendingIntent and lose
					// their extras.
					final int autoPlayIntentID = IdGenerator.next();
					final Playlist currentPlaylist = playlist;
					final String title = playlistItem.title;
					final Intent autoPlayIntent = new Intent("com.jalvomex.nadadering.pubgoffline.audio.action.PLAY",
							null, this, AudioService.class);

					autoPlayIntent.putExtra(EXTRA_TRACK_INDEX, itemIndex);
					autoPlayIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

					if (currentPlaylist != null) {
						autoPlayIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.PLAYLIST_ID", currentPlaylist.id);
					}

					autoPlayIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.PLAYLIST_MANAGER_PREFIX",
							Audio453998_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						autoPlayIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.TITLE", title);
					}

					final Intent loadIntent = Audio453998_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

					autoPlayIntent.putExtra("com.jalvomex.nadadering.pubgoffline.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					
					final PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
							autoPlayIntentID, autoPlayIntent, 0);
					
					if (autoPlayPendingIntent != null) {
						// A bound cache service is called directly. Otherwise the same request
						// goes to AudioCacheService as a download intent.
						if (cacheService != null) {
							cacheService.enqueueDownload(playlistItem.uri, false, true, autoPlayPendingIntent);
						} else {
							final Intent download = new Intent(ACTION_CACHE_DOWNLOAD,
									null, getApplicationContext(), AudioCacheService.class);
	
							download.putExtra(EXTRA_FROM_URI, playlistItem.uri);
							download.putExtra(EXTRA_AUTOPLAY, true);
							download.putExtra("com.jalvomex.nadadering.pubgoffline.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
							
							Audio453998.this.startService(download);
						}
						
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();				
					}
				}
			}
			break;
		// Queues a plain download without auto-play, under the same cacheable and not-live-stream
		// rule.
		case MENU_GROUP_CACHE:
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(itemIndex);
				
				if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.startDownload(playlistItem.uri);
					} else {
						final Intent download = new Intent(ACTION_CACHE_DOWNLOAD,
								null, getApplicationContext(), AudioCacheService.class);

						download.putExtra(EXTRA_FROM_URI, playlistItem.uri);
						download.putExtra(EXTRA_AUTOPLAY, false);
						
						Audio453998.this.startService(download);
					}
				}
			}
			break;
		// Cancelling needs a bound cache service. Unlike download and delete, there is no intent
		// fallback.
		case MENU_GROUP_CANCEL_DOWNLOAD:
			if (playlist != null && cacheService != null) {
				AudioItem playlistItem = playlist.getItem(itemIndex);

				if (playlistItem != null) {
					cacheService.cancelDownload(playlistItem.uri);
				}
		    }
			break;
		case MENU_GROUP_PLAY_NOW:
		case MENU_GROUP_PLAY_SELECTED:
			playTrack(itemIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause acts only when the service is on this playlist and at this index; otherwise the
		// selection is ignored but still reported as handled.
		case MENU_GROUP_PAUSE:
			if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist()) ||
					!playlist.isCurrentIndex(itemIndex)) {
				break;
			}
			
			audioService.retryCount = 0;
			audioService.setAutoAdvance(false);

			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(pauseIntent);
			break;
		case MENU_GROUP_STOP:
			if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist()) ||
					!playlist.isCurrentIndex(itemIndex)) {
				break;
			}
			
			audioService.retryCount = 0;
			audioService.setAutoAdvance(false);

			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

			startService(stopIntent);				
			break;
		// For the current track the service seeks to 0 and the stored cache position resets. For
		// any other track only the stored position resets. The list redraws whenever a reset
		// happened.
		case MENU_GROUP_RESTART:
			if (audioService != null && playlist != null) {
				boolean startAtPosition = false;

				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.retryCount = 0;
					audioService.setAutoAdvance(false);
					audioService.seekTo(0);
					
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemIndex), 0);
					}

					startAtPosition = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(itemIndex), 0);
					startAtPosition = true;
			    }

				if (startAtPosition) {
				    RecyclerView.Adapter adapter = recyclerView.getAdapter();

				    if (adapter != null) {
				    	adapter.notifyDataSetChanged();
				    }
				}
			}
			break;
		// Deletes the cached copy directly through the bound service, or by sending a DELETE
		// intent when it is not bound.
		case MENU_GROUP_DELETE_CACHED:
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(itemIndex);

				if (playlistItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(playlistItem.uri);
					} else {
						final Intent delete = new Intent("com.jalvomex.nadadering.pubgoffline.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);

						delete.putExtra(EXTRA_FROM_URI, playlistItem.uri);

						Audio453998.this.startService(delete);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Every group handled above reports true, even when its preconditions failed and nothing
		// was done.
		return true;
	}
	
	/**
	 * trackInfoItem is saved only while a fetch is pending. onCreate then reloads the playlist
	 * with max age 0 and the restored wait dialog fetches again. The scroll position is read from
	 * the live view only while the dialog is shown.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (trackInfoItem != null) {
			outState.putParcelable(SAVE_STATE_TRACKINFO_DATA_NEEDED, trackInfoItem);
		}
		
		outState.putString(SAVE_STATE_TRACKINFO_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SAVE_STATE_TRACKINFO_NEEDED, showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVE_STATE_TRACKINFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		
		outState.putString(SAVE_STATE_TRACKINFO_TITLE, trackTitle);
		outState.putString(SAVE_STATE_TRACKINFO_ALBUM, trackAlbum);
		outState.putString(SAVE_STATE_TRACKINFO_ARTIST, trackArtist);
		outState.putString(SAVE_STATE_TRACKINFO_YEAR, trackYear);
		outState.putString(SAVE_STATE_TRACKINFO_SHOUTCAST, trackShoutcast);
		outState.putString(SAVE_STATE_TRACKINFO_DESCRIPTION, trackDescription);
		outState.putBoolean(SAVE_STATE_TRACKINFO_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(SAVE_STATE_TRACKINFO_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVE_STATE_TRACKINFO_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(SAVE_STATE_STATUS_TEXT, statusText);
	}
	
	/**
	 * All restoration happens in onCreate from the same bundle; this only delegates.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * With no menu yet, the request is deferred by setting startProgressWhenReady, and
	 * onCreateOptionsMenu calls this again once refreshItem exists.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem == null)
		{
			startProgressWhenReady = true;
		}
		else
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
	}
	
	/**
	 * Clears any deferred request as well, so a menu built later does not show a stale progress
	 * state.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		
		startProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar on every call. When this playlist is active, it sets range, position,
	 * times and the title if none is shown, and starts the progress updater while playing.
	 * Otherwise it resets everything to zero, shows no_track, stops blinking and redraws the list.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					
					// The title is taken from the service only if it is unset or still shows
					// no_track, so an error or custom title from a broadcast is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					final String currentTime;
					final int position = audioService.getPosition();
					
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					
					setCurrentTime(currentTime);
					
					final int duration = audioService.getDuration();
					// A duration of -1 means unknown and shows "0:00".
					final String totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					
					setTotalTime(totalTime);
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// The listener is replaced on each call. Only user drags seek, and only while this
				// playlist is still active, because the check runs again at drag time.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				
				// recyclerView is assumed non-null here; onCreate sets it before onStart calls
				// this.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio453998_activity_title);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The player type is re-read each time the activity becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// The service is bound with the START action, so it is created if needed. BIND_AUTO_CREATE
		// keeps it alive while bound.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			
			final Intent service = new Intent("com.jalvomex.nadadering.pubgoffline.audio.action.START", null, this, AudioService.class);
			
			service.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when its field is null. onStop clears the fields, so
		// each start registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
	
			filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(ACTION_POSITION_CHANGED);
			filter.addAction(ACTION_TRACK_CHANGED);
			filter.addAction(ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
	
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
	
			filter.addAction(ACTION_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
	
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
			
			filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			filter.addAction(ACTION_PLAYLIST_SAVED);
			filter.addAction(ACTION_PLAYLIST_EXPANDED);			
			filter.addAction(ACTION_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
	
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Before the connection arrives, this shows the inactive state; onServiceConnected
		// refreshes again.
		updateControls();
	}

	@Override
	protected void onDestroy() {
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist not yet saved by the manager is saved before leaving, so the next
		// start can load it.
		if (playlistExpandable && !Audio453998_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinding resets both flags so the next onStart binds again.
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The cached title view and seek bar are dropped so lookups after restart use fresh views.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// The scroll position is saved on every pause so refreshPlaylistView can restore it.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the mark.
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
		// Supplies the layout for the base class's content setup.
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// On return, an expanded playlist is re-expanded and saved, while a saved one is reloaded
		// with a one-day max age.
		if (playlistExpandable) {
			AdHelper.refresh();
			
			PlaylistStatus status = Audio453998_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DAY_IN_MILLISECS);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be obtained before onStart, which registers receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio453998_activity_title);

		final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated controls' own id, which is why onToolbarSwatchReady can
			// find R.id.music_controls.
			musicControls.setInflatedId(View.NO_ID);
			
			final View inflated = musicControls.inflate();
			
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Every transport button and both mode indicators are wired to onClick; any missing from
		// the layout are skipped.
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
		
		ImageButton prevButton;
		
		if ((prevButton = (ImageButton) findViewById(R.id.prev)) != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton;
		
		if ((nextButton = (ImageButton) findViewById(R.id.next)) != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton modeIndicator;
		
		if ((modeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle)) != null) {
			modeIndicator.setOnClickListener(this);
		}
		
		if ((modeIndicator = (ImageButton) findViewById(R.id.indicator_repeat)) != null) {
			modeIndicator.setOnClickListener(this);
		}
		
		// The recycler view is required: later code dereferences it without checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		/* Get the app name ID. */
		if (appId == -1) {
			appId = DisplayNames.getAppId(this);
		}
		
		boolean needTrackInfo = false;
		boolean getInfo = false;
		
		// Restores the track-info dialog fields, status text, deferred progress request and
		// expandability. A pending fetch (getInfo) or open dialog forces a fresh playlist load
		// below.
		if (savedInstanceState != null) {
			needTrackInfo = savedInstanceState.getBoolean(SAVE_STATE_TRACKINFO_NEEDED);
			showingTrackInfo = needTrackInfo;
			lastBadHtml = savedInstanceState.getString(SAVE_STATE_TRACKINFO_LAST_BAD_HTML);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVE_STATE_TRACKINFO_DATA_NEEDED);
			getInfo = trackInfoItem != null;
			trackTitle = savedInstanceState.getString(SAVE_STATE_TRACKINFO_TITLE);
			trackAlbum = savedInstanceState.getString(SAVE_STATE_TRACKINFO_ALBUM);
			trackArtist = savedInstanceState.getString(SAVE_STATE_TRACKINFO_ARTIST);
			trackYear = savedInstanceState.getString(SAVE_STATE_TRACKINFO_YEAR);
			trackShoutcast = savedInstanceState.getString(SAVE_STATE_TRACKINFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(SAVE_STATE_TRACKINFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVE_STATE_TRACKINFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVE_STATE_STATUS_TEXT);
			
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean(SAVE_STATE_TRACKINFO_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVE_STATE_TRACKINFO_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVE_STATE_TRACKINFO_PLAYLIST_IS_EXPANDABLE);
		}
		
		final Intent intent = getIntent();
		
		if (intent != null && savedInstanceState == null) {
			// The notification flag is read, but only the auto-play index affects later behaviour.
			autoPlayTrack = intent.getIntExtra(INTENT_EXTRA_AUTO_PLAY, -1);
			intent.getBooleanExtra(INTENT_EXTRA_FROM_NOTIFICATION, false);
		}
		
		pendingAutoPlay = false;
		
		// If the manager is idle, an expandable playlist is loaded asynchronously with a refresh
		// action, and any other playlist is built synchronously from resource arrays and shown. If
		// the manager is running, its broadcast will deliver the playlist; progress is shown while
		// it expands.
		if (!Audio453998_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio453998_track_types, R.array.Audio453998_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// Age 0 is passed when restoring track-info state, one day otherwise.
				loadPlaylist(needTrackInfo || getInfo ? 0L : DAY_IN_MILLISECS);
			} else {
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);

				expander.path = "Audio453998" + "/playlist_880550_245788_453998";

				Playlist.PlaylistBuilder resourceExpander = expander.fromResources(this, R.array.Audio453998_track_files,
					R.array.Audio453998_track_titles, R.array.Audio453998_track_descriptions,
					R.array.Audio453998_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// The synchronously built playlist takes its shuffle and repeat modes from
				// preferences, and its owner class name identifies this activity.
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// On recreation, expandability and the refresh flag come from saved state rather than
			// being recomputed.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Audio453998.this,
						R.array.Audio453998_track_types, R.array.Audio453998_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio453998_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		
		if (display != null) {
			initialRotation = display.getRotation();
		}
		
		// -1 means no swatch yet, so theme colours are used until onToolbarSwatchReady supplies
		// one.
		applyToolbarColors(-1);
	}

	/**
	 * The playlist object is passed through the manager's static setPlaylist before the service
	 * starts, since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.jalvomex.nadadering.pubgoffline.Audio453998.PlaylistManager.action.SAVE",
				null, this, Audio453998_PlaylistManager.class);
		playlistIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
		Audio453998_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}
	
	/**
	 * Hands a freshly loaded list to the service while keeping its current track. If the service
	 * plays an unrelated playlist, it is left alone and nothing is set. If the service's index no
	 * longer points at its current item, the item is found in the new list by indexOf, then by
	 * URI. Example: item X at new position 5 becomes index 5.
	 */
	private void adoptPlaylist(Playlist list) {
		if (audioService != null && list != null) {
			final Playlist audioPlaylist = audioService.getPlaylist();

			if (audioPlaylist != null) {

				if (audioPlaylist != playlist) {
					if (!audioPlaylist.isSameAs(list)) {
						return;
					}

					// Carry the current track over to the new playlist.
					int index = audioPlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = list.indexOf(currentItem);

							if (index == -1) {
								index = list.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index not found in the new list (-1) leaves the list's current index
					// unchanged.
					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}

				// The service's playback state is copied onto the new list before it replaces the
				// old one.
				list.playerState = audioService.getState();
			}

			audioService.setPlaylist(list);
			audioService.retryCount = 0;
		}
	}
	
	/**
	 * Does nothing until the current-time view has been looked up. It always leaves the view
	 * visible so a pause does not end invisible.
	 */
	void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The ad is reloaded into the same container used in onCreate.
		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Creates the adapter once, with this activity as both listeners, and rebinds it to the
	 * current playlist afterwards. It then restores the saved scroll row and runs any pending
	 * auto-play.
	 */
	void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio453998));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int initialIndex = 0;

		if (prefs != null) {
			initialIndex = prefs.getInt(PREF_LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(initialIndex);				
			}
		}

	    if (playlist != null && audioService != null) {
	    	if (autoPlayTrack >= 0) {
	    		final boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist());

	    		// Auto-play starts only if the service is stopped or paused on another playlist,
	    		// so it never interrupts playback. autoPlayTrack is cleared even when nothing was
	    		// started.
	    		if (audioService.isStopped() || (audioService.isPaused() && !isCurrentItem)) {
	    			playTrack(autoPlayTrack);
	    		}

	    		autoPlayTrack = -1;
	    	} else if (pendingAutoPlay) {
		    	final boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist());

		    	if (audioService.isStopped() || (audioService.isPaused() && !isCurrentItem)) {
		    		playTrack(0);
		    	}
	    	} else {
	    		// With neither auto-play request present, the method returns before
	    		// pendingAutoPlay is touched.
	    		return;
	    	}

	    	pendingAutoPlay = false;
	    }		 
	}
	
	/**
	 * The manager receives an expander carrying path, modes and owner but no tracks, plus the
	 * resource ids to expand from, and saves afterwards. The refresh action shows progress until
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.jalvomex.nadadering.pubgoffline.Audio453998.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio453998_PlaylistManager.class);
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.path = "Audio453998" + "/playlist_880550_245788_453998";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio453998_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistIntent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio453998_track_files);
		playlistIntent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio453998_track_titles);
		playlistIntent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio453998_track_descriptions);
		playlistIntent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio453998_track_types);
		playlistIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
		playlistIntent.putExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		startRefreshAnimation();
	}

	/**
	 * Receives the playlist manager's results. A loaded or expanded list replaces the activity's
	 * playlist and is passed to the service; a failed load falls back to expansion; errors only
	 * stop the progress display.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if (ACTION_PLAYLIST_LOADED.equals(action)) {
				// Computed before the playlist field is replaced, since isSameAs must compare
				// against the old instance. A service with no playlist counts as active.
				final boolean playlistActive = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio453998_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The stored modes override whatever the manager built.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshPlaylistView();
			        updateShuffleIcon(getShuffleMode());
			        updateRepeatIcon(getRepeatMode());
					// The freshly loaded list is saved again right away.
					savePlaylist();
		        	
					// Setting it here ensures the service holds the new instance even when
					// adoptPlaylist returned early.
					if (playlistActive) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					
					updateControls();

					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				// No saved playlist is usable, so it is rebuilt from resources; PLAYLIST_EXPANDED
				// follows.
				expandPlaylist();
			} else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
				final boolean playlistActive = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio453998_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshPlaylistView();
			        updateShuffleIcon(getShuffleMode());
			        updateRepeatIcon(getRepeatMode());
		        	
					if (playlistActive) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				
				// Progress stops even when the manager delivered no playlist.
				stopRefreshAnimation();				
			} else if (ACTION_PLAYLIST_SAVED.equals(action)) {
				// Nothing to do once the playlist is saved.
			} else if (ACTION_PLAYLIST_ERROR.equals(action)) {
				final String status = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.PlaylistManager.extra.STATUS");
				
				if (status != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant. Only
					// an expansion error changes the UI, by ending the progress display.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					
					switch (playlistStatus) {
					case ERROR_EXPANDING:	
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
						break;					
					case ERROR_SAVING:
						break;
					default:
						break;					
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if (!ACTION_RINGTONE_SET.equals(action)) {
				ACTION_RINGTONE_ERROR.equals(action);
			}
		}
	}
	
	/**
	 * Handles the audio service's broadcasts. All of them are ignored unless the service is on
	 * this playlist, so another playlist's events never touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if (!isPlaylistActive()) {
				return;
			}
			
			if (ACTION_STATE_CHANGED.equals(action)) {
				String stateString = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				switch (AudioService.PlaybackState.valueOf(stateString)) {
				// On stop, position and buttons reset and blinking ends. A real title is blanked,
				// while no_track is left showing.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlink();

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// The pause button appears while preparing, before playback begins.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					stopBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					break;
				case Playing:
					// updateControls sets the range and restarts the one-second progress updater.
					updateControls();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				case Paused:
					// Blinking starts only on pause; every other state calls stopBlink.
					updatePlayPauseButtons(false);

					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				default:
					break;
				}
				
				// Every state change redraws the list so row state indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (ACTION_POSITION_CHANGED.equals(action)) {
				// Position updates are applied only once the seek bar has been found.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.jalvomex.nadadering.pubgoffline.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String newText = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.NOW_PLAYING_TEXT");
				
				// Empty text shows no_track. While the service is stopped and a real title is
				// shown, new text blanks the title instead of replacing it.
				if (newText == null || newText.length() == 0)
					newText = getString(R.string.no_track);
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					newText = "";
				
				setTrackTitle(newText);
			} else if (ACTION_ERROR.equals(action)) {
				// A non-null error message replaces the title; a null one leaves the current
				// title.
				String errorMessage = intent.getStringExtra("com.jalvomex.nadadering.pubgoffline.extra.ERROR_MESSAGE");
				
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog is created once until removeDialog discards it. The track-info layout is
		// kept in trackInfoView so onPrepareDialog can fill it.
		Dialog dialog;
		
		switch (id)
		{
		case TRACK_INFO_DIALOG_ID:
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(final DialogInterface dialog, final int which)
					{
						// Both OK and cancel clear the flag, so a closed dialog is not restored
						// after recreation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			
			break;
		case WAIT_DIALOG_ID:
			ProgressDialog waitDialog = new ProgressDialog(Audio453998.this);
			
			waitDialog.setMessage(Audio453998.this.getString(R.string.getting_track_info));
			waitDialog.setIndeterminate(true);
			// Cancelling stops the running fetch and removes the dialog, so the next request
			// creates a new one. With no task running, the dialog is only dismissed.
			waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						
						infoTask = null;
						trackInfoItem = null;
						
						removeDialog(WAIT_DIALOG_ID);
					}
				}
			});
			
			dialog = waitDialog;
			
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;		
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// Runs on every showDialog, so the dialog always reflects the current fields.
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case TRACK_INFO_DIALOG_ID:
			// Each section's heading, divider and text are shown or hidden together, depending on
			// whether its string is non-empty.
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				
				if (titleText != null) {
					// An empty title falls back to track_has_no_title.
					titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
							: Audio453998.this.getString(R.string.track_has_no_title));
				}
		
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
		
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
		
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
		
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
		
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
		
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
		
						// The saved scroll position is applied in a post, after layout, and only
						// when there is a description, which is what makes the dialog scroll.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		
						if (scrollView != null) {
							final ScrollView scrollViewRef = scrollView;
		
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollViewRef.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		case WAIT_DIALOG_ID:
			// Chooses the fetch by item kind: an HTML task for a live stream whose URI is not the
			// last bad one, an asset task for bundled files, and a stream task otherwise.
			// Completion reaches showTrackInfo through the handler.
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;
			
				if (item.type.isLiveStream()) {
					// A URI equal to the last bad HTML skips the fetch and shows the title only.
					if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;

						final LiveMetadataTask htmlTask = new LiveMetadataTask(new Audio453998_MetadataDownloadListener(this, item));

						infoTask = htmlTask;
						htmlTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
				} else {
					trackInfoItem = item;
			
					if (item.isAsset()) {
						final AssetMetadataTask assetTask = new AssetMetadataTask(new Audio453998_TrackInfoReadyListener(this, item));

						infoTask = assetTask;
			
						try {
							String assetName = item.uri;
							// A restored lookup can run before the screen's playlist is loaded again.
							Playlist folderPlaylist = playlist != null ? playlist : Audio453998_PlaylistManager.getCurrentPlaylist();
							String assetFolderPath = folderPlaylist != null ? folderPlaylist.folder : null;
			
							// Asset names are taken relative to the playlist folder. Folder "a"
							// and URI "b.mp3" open "a/b.mp3".
							if (assetFolderPath != null && !"".equals(assetFolderPath)) {
								assetName = assetFolderPath + "/" + assetName;
							}
			
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
						} catch (IOException e) {
							e.printStackTrace();
			
							infoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(WAIT_DIALOG_ID);
										Toast.makeText(Audio453998.this, R.string.error_metadata_dialog_text,
												Toast.LENGTH_LONG).show();
										new Audio453998_ShowTrackInfoRunnable(Audio453998.this, item).run();
									}
								});
							}
						}
					} else {
						final FileMetadataTask streamTask = new FileMetadataTask(new Audio453998_TrackInfoReadyListener(this, item));

						infoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				// With no pending item, for example a dialog restored after its fetch had
				// finished, the wait dialog is removed and an error shown.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(WAIT_DIALOG_ID);
						Toast.makeText(Audio453998.this, R.string.error_metadata_dialog_text,
								Toast.LENGTH_LONG).show();
					}
				});
			}
			
			break;
		default:
			break;
		}		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareInActionBar, the share item is always shown in the bar with its icon;
		// otherwise it is removed.
		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				final int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;

				shareItem.setShowAsAction(showAsAction);

				{
					if (shareItem != null) {
						shareItem.setShowAsAction(showAsAction);
						shareItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is applied now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// The three-argument overload of the base class finishes menu setup.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the submenu entries matching the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
		
		if (modeMenuItem != null) {
			SubMenu modeMenu = modeMenuItem.getSubMenu();
			
			if (modeMenu != null) {
				final int currentItemID = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem currentItem = modeMenu.findItem(currentItemID);
				
				if (currentItem != null) {
					currentItem.setChecked(true);
				}
			}
		}
		
		modeMenuItem = menu.findItem(R.id.repeat_mode);
		
		if (modeMenuItem != null) {
			SubMenu modeMenu = modeMenuItem.getSubMenu();
			
			if (modeMenu != null) {
				int currentItemID = R.id.repeat_mode_off;
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode) {
				case ALL_TRACKS:
					currentItemID = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					currentItemID = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					// OFF is default.
					break;
				}
				
				final MenuItem currentItem = modeMenu.findItem(currentItemID);
				
				if (currentItem != null) {
					currentItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Items that set handled to false are passed to the base class after local processing.
		boolean handled = true;

		switch (item.getItemId()) {
		// This entry only shows the no_current_track toast.
		case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			
				break;
			}
		case R.id.refresh:
		{
			// The scroll position is saved first, then the playlist is re-expanded from resources.
			saveListState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case R.id.share: {
			String text = null;
			
			// When the service is prepared, its now-playing text (unless empty or no_track) plus a
			// shareable URI is used. Otherwise the activity's current item is described. Empty
			// text falls back to the app name.
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
			
				if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, trackTitle);
				} else {
					text = "";
				}
				
				AudioItem currentTrack = audioService.getCurrentItem();
	
				if (currentTrack != null && currentTrack.hasShareableUri()) {
					text = !(text.length() > 0) ? text : text + " ";
					text = text + currentTrack.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeItem(playlist.getCurrentItem());
			}
			
			if (text == null || text.length() == 0) {
				final String appDisplayName = DisplayNames.getDisplayName(this,
						appId);
				
				text = getString(R.string.listening_to, appDisplayName);
			}
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

			break;
		case R.id.shuffle_mode_off:
			// Shuffle choices report unhandled so the base class also sees the selection.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			// Repeat choices need a playlist; without one they go to the base class.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			
			break;
		default:
			handled = false;
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The empty override means the base class's leave-hint handling never runs here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The class names of possible parent screens come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {		
		// Reachability is decided by the shared static checker under the "material" key.
		return parentChecker.isReachable(
				this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onToolbarSwatchReady(final int selectedColor, final int mutedColor)
	{
		// -1 means no swatch colour, so the controls keep their background. The muted colour is
		// still passed on to recolour the icons.
		if (selectedColor != -1) {
			toolbarColor = selectedColor;
			
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColors(mutedColor);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the write-settings screen, permission is checked again rather than
		// trusting the result code. If granted, the chain resumes at the storage-permission stage
		// with the saved request; if not, the request is dropped.
		if (requestCode == SET_RINGTONE_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingItemIndex != -1) {
					setWithPermission(pendingRequestType, pendingItemIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}
		
		// The base class also receives every result, including the write-settings one handled
		// above.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
