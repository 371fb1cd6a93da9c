/*
 * Drives an audio player screen that lists a playlist in a RecyclerView and controls a bound
 * AudioService through intents for play, pause, stop, previous, next and seeking. The playlist
 * arrives in one of two ways: for expandable playlists a playlist manager service loads or expands
 * it and reports back by broadcast, and for the rest it is built from bundled resource arrays. A
 * bound AudioCacheService holds per-track download and playback states, which a background task
 * reconciles with files on disk and with the player. A track context menu can share a track, show
 * its metadata in a dialog filled by background tasks, or set it as a ringtone, notification or
 * alarm sound after the write-settings and storage permission steps. The fields playlist,
 * audioService and cacheService are shared by all of these paths. Services and receivers are bound
 * and registered in onStart and released in onStop, so most callbacks run only between those two
 * calls.
 */
package com.selroren.dsfchgktjigbf;

import android.Manifest;
import android.app.Dialog;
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

public class Audio288543 extends AndromoActivity implements View.OnClickListener, 
							PlaylistAdapter.ItemClickListener, 
							PlaylistAdapter.TrackContextMenuListener {

	//-------------------------------------------------------------------
	// Constants
	//-------------------------------------------------------------------
	private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";

	/**
	 * Returned by getHandleCustomWindowColor, so the base activity is told not to handle a custom
	 * window colour for this screen.
	 */
	private static final boolean HANDLE_CUSTOM_WINDOW_COLOR = false;

	/**
	 * PLAYLIST_ID becomes the path of every playlist built here, both in expandPlaylist and in the
	 * resource build in onCreate. PLAYLIST_FILE is the file name sent to the playlist manager for
	 * load, save and expand requests.
	 */
	private static final String PLAYLIST_ID = "Audio288543/playlist_772388_703316_288543";
	private static final String PLAYLIST_FILE = "Audio288543_playlist.json";

	// Shared preference name and keys.
	private static final String PREFERENCES_NAME = "com.selroren.dsfchgktjigbf.AudioActivity";
	/**
	 * The list index, current track and player state keys go into the activity-private preferences
	 * from getPreferences. The shuffle and repeat keys below go into the named PREFERENCES_NAME
	 * file instead, so the two groups are stored in different files.
	 */
	private static final String PREF_PLAYLIST_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYLIST_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYLIST_PLAYER_STATE = "playerState";
	/**
	 * Shuffle and repeat modes are stored as enum names, for example "SHUFFLE" or "ALL_TRACKS",
	 * and read back with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	// Saved instance state keys.
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Keys for the bundle written in onSaveInstanceState and read back in onCreate. The scroll key
	 * is written only while the info dialog is showing and its view holds a scroll view, so
	 * onCreate reads it with a default of 0.
	 */
	private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH_ACTION_ITEM = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";

	// Dialog ids.
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids passed to showDialog and removeDialog. onCreateDialog builds each dialog and
	 * onPrepareDialog fills it; for the progress dialog, onPrepareDialog also starts the metadata
	 * fetch.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups.
	private static final int GROUP_RINGTONE = 1;
	/**
	 * Group ids for the track context menu. onContextItemSelected switches on the group to pick
	 * the action and reads the item id as the playlist position of the track.
	 */
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_INFO = 6;
	private static final int GROUP_DOWNLOAD_PLAY = 11;
	private static final int GROUP_DOWNLOAD_NOW = 12;
	private static final int GROUP_KEEP_OFFLINE = 13;
	private static final int GROUP_PLAY_TRACK = 14;
	private static final int GROUP_START_TRACK = 15;
	private static final int GROUP_PAUSE_TRACK = 16;
	private static final int GROUP_STOP_TRACK = 17;
	private static final int GROUP_REWIND_TRACK = 18;
	private static final int GROUP_DELETE_CACHE = 19;

	private static boolean sTrackingEnabled = true;

	// Hooked up data for save instance state.
	AudioItem pendingTrackItem;
	/**
	 * currentTask is the metadata fetch behind the progress dialog. It is cancelled when that
	 * dialog is cancelled or the activity is destroyed. lastBadHtml is volatile, so a write from
	 * another thread is seen by later reads in isNewBadHtml.
	 */
	TrackInfoTask currentTask;
	volatile String lastBadHtml;

	// The cache status background task.
	private CacheStatusTask cacheTask;

	// Last display rotation.
	private int lastRotation = -1;

	//-------------------------------------------------------------------
	// Static member variables
	//-------------------------------------------------------------------
	private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

	// The app label id used in the share text.
	int appLabelId = -1;
	/**
	 * Holds the toolbar background colour from onToolbarSwatchReady, which also paints the music
	 * controls.
	 */
	private int toolbarColor;

	//-------------------------------------------------------------------
	// Member variables
	//-------------------------------------------------------------------
	// Music player service
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * cacheServiceBound becomes true only in cacheConnection.onServiceConnected, not when
	 * bindService is called. It goes false on disconnect or in onStop, and onStart binds again
	 * only while it is false.
	 */
	private boolean cacheServiceBound;

	// Receivers
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Each receiver is created and registered in onStart and unregistered and set to null in
	 * onStop. A null field therefore means that receiver is not registered.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	// Player type to use
	private PlayerType playerType = PlayerType.STREAM;

	// Request code constants
	private final static int REQUEST_CODE_CHECK_SETTINGS = 50;
	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as the choice of sound type
	 * in requestStoragePermissionAndSet and onRequestPermissionsResult. Code 50 marks the return
	 * from the system write-settings screen in onActivityResult.
	 */
	private final static int REQUEST_RINGTONE_PERMISSION = 1;
	private final static int REQUEST_NOTIFICATION_PERMISSION = 2;
	private final static int REQUEST_ALARM_PERMISSION = 3;

	// Options flags
	private boolean needRefreshAction;
	/**
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
	 * progressWhenReady records a refresh animation asked for before that item existed, so
	 * onCreateOptionsMenu can start it once the item is found. Both survive recreation through the
	 * bundle.
	 */
	private boolean progressWhenReady;
	private boolean shareMenuShown = true;

	// Set while the instance is retained for a configuration change.
	private boolean retainingInstance;

	// Saved request parameters, if any
	private int pendingRequestCode = -1;
	/**
	 * A permission flow in progress records its request code and track position here. The value -1
	 * means nothing is pending, and every outcome (grant, denial, cancel, completion) sets both
	 * back to -1.
	 */
	private int pendingTrackIndex = -1;

	// Playlist data
	private Playlist playlist;
	private boolean playlistExpandable;
	/**
	 * playlistExpandable tells whether the playlist comes from the playlist manager; it gates
	 * onRestart reloads and onStop saves. When pendingRefresh is true, setupAdapter or
	 * onServiceConnected starts track 0 once and then clears it.
	 */
	private boolean pendingRefresh;

	// RecyclerView data
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	
	// UI elements
	private MenuItem refreshMenuItem;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * These views are found lazily with findViewById and kept. onStop clears trackTitleView and
	 * seekBar so they are looked up again, and playTrack clears trackTitleView so updateSeekBar
	 * rewrites the title.
	 */
	private SeekBar seekBar;

	// Track information dialog
	boolean showingTrackInfo;
	/**
	 * Contents of the track info dialog. showTrackInfo or FileMetadataTaskListener sets them,
	 * onPrepareDialog reads them, and they go through the saved-instance bundle so the dialog can
	 * be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Cache view control
	private CacheLoader cacheSession;

	// String containing status
	private String statusText;

	// Tint colors
	private int activeTint = 0xdfffffff;
	/**
	 * Both tints start as the same translucent white and are replaced in applyThemeColors. The
	 * play, pause, prev and next controls and the time texts use activeTint; shuffle and repeat
	 * use inactiveTint when off.
	 */
	private int inactiveTint = 0xdfffffff;

	/**
	 * serviceBound becomes true only once onServiceConnected runs. bindRequested is set as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is still
	 * pending. The four enabled flags gate both the context menu entries and their handlers.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * The handler is created while the activity is constructed and is used to post dialog removal
	 * and display to a later turn of that thread's message queue.
	 */
	private final Handler handler = new Handler();

	// Blinks the current time text view.
	private boolean blinkOn = false;
	/**
	 * Each tick toggles the current time view. blinkOn flips after every run, so runs alternate
	 * between showing and hiding the text, which gives the paused-time blink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					// Ticks that arrive before the time view is found change nothing and leave
					// blinkOn unchanged.
					if (currentTimeView != null) {
		    			if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
		    			else currentTimeView.setVisibility(View.INVISIBLE);
		    			blinkOn = !blinkOn;
		    		}
				}
			}
	);

	// Updates the seekbar and the current time once per second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The updater re-posts itself on the seek bar every 1000 ms only while the service
			// reports playing, so the chain ends on its own after a pause or stop. When the
			// service is null or the seek bar is missing, it ends at once.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 means the service has no usable position. The text then
					// reads "0:00", and the seek bar gets the raw -1.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(formatTime(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	private Toast toast = null;

	//-------------------------------------------------------------------
	// Overridden methods
	//-------------------------------------------------------------------
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio288543_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_ACTIVITY_TYPE;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return HANDLE_CUSTOM_WINDOW_COLOR;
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
		return sActivityHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
     * Returns the analytics event key.
     */
    private static String getEventKey() {
        // For example, "Audio" becomes "audio_event".
        String shortName = ANALYTICS_ACTIVITY_TYPE;
        return shortName.toLowerCase() + "_event";
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the return from the system write-settings screen is handled here. canWriteSettings
		// is checked again rather than trusting resultCode, and a grant moves the pending request
		// on to the storage-permission step with the code and track position saved before.
		if (requestCode == REQUEST_CODE_CHECK_SETTINGS) {
			// Called when a settings check is done.
			if (canWriteSettings()) {
				// Permission granted to write settings. Now run the permissions callback.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// Permission not granted to write settings. Clear the pending request.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		// The base class receives every result, including the one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
    /* ******** CLICK LISTENERS ******** */

	@Override
	public void onClick(View view) {
		// One listener serves all the music control buttons, and the view id selects the action.
		// Every action that sends an intent needs a bound audioService; while it is null those
		// taps do nothing.
		if (view != null ) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets this screen's playlist first, so the play intent's track
					// index refers to that list. The index is the list's current index, or 0 when
					// there is no list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, 
							this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, previous goes to the service. Otherwise
				// only the selection in the local list moves, and the rows are redrawn to show it;
				// nothing starts playing.
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Same split as previous: the service advances its own list, or the local list
				// steps forward with reason MANUAL and the rows are redrawn.
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each
				// step is saved and confirmed with a toast through setRepeatMode.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE; any mode other
				// than SEQUENTIAL switches back to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));					
				}
			}
		}
	}
	
	/* ******** PLAYLIST ITEM CLICK LISTENER ******** */
	
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	/* ******** CONTEXT MENU LISTENER ******** */

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Entries are added only for a valid position. Each entry's item id is that position,
		// which onContextItemSelected reads back to find the track.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Context menu to show the track information.
				menu.add(GROUP_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires telephony. Devices whose TelephonyManager reports
			// PHONE_TYPE_NONE do not get it.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		// The item id carries the playlist position set when the menu was built; -1 means no
		// position, and such items go straight to the base class.
		int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
			case GROUP_RINGTONE:
				if (!ringtoneEnabled) {
					break;
				}

				// Setting a system sound needs the write-settings grant first and the storage
				// permission second. Without the first, the user is asked and onActivityResult
				// resumes the flow with the same code and position.
				if (canWriteSettings()) requestStoragePermissionAndSet(REQUEST_RINGTONE_PERMISSION, position);
				else requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
				break;

			case GROUP_NOTIFICATION:
				if (!notificationEnabled) {
					break;
				}

				if (canWriteSettings()) requestStoragePermissionAndSet(REQUEST_NOTIFICATION_PERMISSION, position);
				else requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, position);
				break;

			case GROUP_ALARM:
				if (!alarmEnabled) {
					break;
				}
				
				if (canWriteSettings()) requestStoragePermissionAndSet(REQUEST_ALARM_PERMISSION, position);
				else requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, position);
				break;

			// Shares a plain-text line describing the track. A missing playlist or item shows an
			// error toast and sends no intent. An empty message is replaced by the listening-to
			// text with the app label.
			case GROUP_SHARE: {
				if (shareEnabled) {
					Intent intent;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String message = buildNowPlayingText(audioItem);
							String text = message.length() == 0
									? getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId))
									: message;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}

			// Storing pendingTrackItem before showDialog matters, because onPrepareDialog for the
			// progress dialog reads it to start the metadata fetch.
			case GROUP_INFO:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						track.type.isLiveStream();
						// Save the item for the dialog to be prepared later.
						pendingTrackItem = track;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Live streams and tracks that cannot be downloaded are skipped. With the cache
			// service bound, the download starts directly with autoplay; without it, the cache
			// service is started with a DOWNLOAD intent carrying the URI and AUTOPLAY true.
			case GROUP_DOWNLOAD_PLAY:
				// Download to cache if the item can be downloaded.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventKey();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case GROUP_DOWNLOAD_NOW:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Download the track to the cache if it can be cached.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// The break leaves the switch once the bound service has taken the
						// request, so the fallback intent is not also sent. AUTOPLAY is false for
						// this case.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, false);
							break;
						}
						Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;

			// Calls cancelDownload for the track's URI, and only when the cache service is bound;
			// otherwise nothing happens.
			case GROUP_KEEP_OFFLINE:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case GROUP_PLAY_TRACK:
				playTrack(position);
				getEventKey();
				getActivityTitleForAnalytics();
				break;

			case GROUP_START_TRACK:
				playTrack(position);
				getEventKey();
				getActivityTitleForAnalytics();
				break;

			// Pause applies only when the position is the current track of the playlist the
			// service is playing. Selecting any other row leaves playback alone.
			case GROUP_PAUSE_TRACK:
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
												audioService.getClass());
					startService(intent);
				}
				break;

			case GROUP_STOP_TRACK:
				if (audioService != null && playlist != null &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this,
												audioService.getClass());
					startService(intent);
				}
				break;

			// For the service's current track this seeks to 0 and resets the saved cache progress.
			// For any other track only the saved progress is reset, and only when the cache
			// service is bound. Rows are redrawn only when one of these ran.
			case GROUP_REWIND_TRACK:
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					if (playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						rewound = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						rewound = true;
					}
					if (rewound) {
						// Force refresh of adapter.
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;

			case GROUP_DELETE_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// As with downloads, the bound service deletes directly and the break
						// skips the DELETE intent used when it is not bound.
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
							break;
						}
						Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
				break;
				
			default:
				// Unknown groups go straight to the base class and skip the result = true below.
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/* ******** DIALOGS ******** */

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
			// sub-views. Both ways of closing the dialog clear showingTrackInfo, so a closed
			// dialog is not restored after recreation.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		// Progress dialog for getting track information.
		case DIALOG_GETTING_TRACK_INFO:
			// The progress dialog spins with no fixed end. Cancelling it stops the running fetch
			// and removes the dialog, so the next showDialog builds a fresh one and its
			// preparation can start a new fetch.
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
			);
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// onPrepareDialog runs on every showDialog call, so the info dialog's sections are shown
		// or hidden again each time with the current field values.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// A null or empty title shows the no-title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
				View artistView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream and description follow one pattern: heading, divider
				// line and text are shown when the string is non-empty and all set to GONE
				// otherwise. For example, trackInfoYear of "" hides the whole year section.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeaderView != null) artistHeaderView.setVisibility(View.VISIBLE);
					if (artistView != null) artistView.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeaderView != null) artistHeaderView.setVisibility(View.GONE);
					if (artistView != null) artistView.setVisibility(View.GONE);
					if (artistTextView != null) artistTextView.setVisibility(View.GONE);
				}
				View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
				View albumView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeaderView != null) albumHeaderView.setVisibility(View.VISIBLE);
					if (albumView != null) albumView.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeaderView != null) albumHeaderView.setVisibility(View.GONE);
					if (albumView != null) albumView.setVisibility(View.GONE);
					if (albumTextView != null) albumTextView.setVisibility(View.GONE);
				}
				View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
				View yearView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeaderView != null) yearHeaderView.setVisibility(View.VISIBLE);
					if (yearView != null) yearView.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeaderView != null) yearHeaderView.setVisibility(View.GONE);
					if (yearView != null) yearView.setVisibility(View.GONE);
					if (yearTextView != null) yearTextView.setVisibility(View.GONE);
				}
				View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeaderView != null) shoutcastHeaderView.setVisibility(View.VISIBLE);
					if (shoutcastView != null) shoutcastView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeaderView != null) shoutcastHeaderView.setVisibility(View.GONE);
					if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
					if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
				}
				final View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionView = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeaderView != null) descriptionHeaderView.setVisibility(View.VISIBLE);
					if (descriptionView != null) descriptionView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// Scroll to the last position of the user.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
					if (descriptionHeaderView != null) descriptionHeaderView.setVisibility(View.GONE);
					if (descriptionView != null) descriptionView.setVisibility(View.GONE);
					if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Retrieve track info on a background task.
			if (pendingTrackItem != null) {
				// The progress dialog is only a trigger: the fetch starts when it is prepared, and
				// the results arrive in a listener that removes it.
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem.type.isLiveStream()) {
					// Live streams fetch stream metadata only when their URL differs from
					// lastBadHtml. Otherwise the info dialog opens at once with empty metadata.
					if (isNewBadHtml(trackItem.uri)) {
						// Create a metadata task.
						pendingTrackItem = trackItem;
						MetadataTaskListener metadataTaskListener = new MetadataTaskListener(trackItem);
						MetadataFetchTask metadataTask = new MetadataFetchTask(metadataTaskListener);
						currentTask = metadataTask;
						// Kick off the task.
						metadataTask.execute(new String[] {trackItem.uri});
					} else {
						// There was a recent bad attempt, so don't hit the site again.
						showTrackInfo(trackItem, TrackInfo2.empty());
					}
				} else {
					pendingTrackItem = trackItem;
					FileMetadataTaskListener metadataTaskListener = new FileMetadataTaskListener(trackItem);
					// Create the metadata task depending on the type of track it is.
					if (trackItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(metadataTaskListener);
						currentTask = assetTask;
						try {
							// Kick off the task.
							String filename = trackItem.uri;
							String audioFolderName = (playlist != null ? playlist.folder : null);
							if (audioFolderName != null && !"".equals(audioFolderName)) {
								filename = audioFolderName + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingTrackItem = null;
							// On failure the task state is cleared, and removal plus the empty
							// info dialog are posted so they run after this preparation returns.
							if (handler != null) {
								handler.post(
									new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											showTrackInfo(trackItem, TrackInfo2.empty());
										}
									}
								);
							}
						}
					} else {
						// Other tracks are read by FileMetadataTask straight from their URI.
						FileMetadataTask fileTask = new FileMetadataTask(metadataTaskListener);
						currentTask = fileTask;
						// Kick off the task.
						fileTask.execute(new String[] {trackItem.uri});
					}
				}
			} else {
				// There was no track location, cancel the dialog.
				if (handler != null) {
					handler.post(
						new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					);
				}
			}
		}
	}

	/* ******** PRIVATE MEMBERS ******** */

	private String buildNowPlayingText(AudioItem item) {
		// Builds the share line from item fields. Title "Song", artist "A", no album and year
		// "1999" give "Song (A, 1999)". A remote item then adds a space and its URI. Without a
		// title, the URI alone is used, or "" when there is none. The result is always wrapped in
		// the listening_to string.
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesised part is built only when at least one of artist, album and year
				// is non-empty; the present fields are joined with ", " in that order.
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) details = details + ", " + album;
						if (hasYear) details = details + ", " + year;
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) details = details + ", " + year;
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) text = text + " ";
					text = text + item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * The manager treats expiration as the maximum age of the saved playlist in milliseconds.
	 * 86400000 ms is 24 hours, and onCreate passes 0 while track info is involved.
	 */
	private void startPlaylistLoad(long expiration) {
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288543.PlaylistManager.action.LOAD",
				null, this, Audio288543_PlaylistManager.class);
		// Set the filename for the playlist.
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// Set the expiration for loading the playlist.
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
		startService(intent);	
	}

	/**
	 * Clears the task state at once, then posts the dialog switch to the handler. Both the
	 * metadata listener and the failure paths in onPrepareDialog call this.
	 */
	private void showTrackInfo(final AudioItem trackItem, final TrackInfo2 trackInfo) {
		currentTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							// empty() is compared by identity, which marks "no metadata". In that
							// case only the title is shown and the stream section is blank.
							if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
								// With song title "Live Set" on track "Station", the title becomes
								// "Station", a blank line, then "Live Set". The stream section has
								// five lines: online or offline (online != 0), current and unique
								// listeners, peak, maximum and bitrate.
								String eol = System.getProperty("line.separator");
								// Display the metadata if it was retrieved.
								if (trackInfo.getSongTitle().length() > 0)
									trackInfoTitle = trackItem.title + eol + eol + trackInfo.getSongTitle();
								else
									trackInfoTitle = trackItem.title;
								trackInfoShoutcast =
									(trackInfo.online != 0 ? getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline)) + eol +
									getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
										trackInfo.uniqueListeners) + eol +
									getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol +
									getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol +
									getString(R.string.metadata_bitrate, trackInfo.bitrate);
							} else {
								trackInfoTitle = trackItem.title;
								trackInfoShoutcast = "";
							}
							// Reset audio metadata from last time.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							// But use description from playlist if available.
							trackInfoDescription = trackItem.description;
							// Reset last scroll position.
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							isNewBadHtml(trackItem.uri);
						}
					}
				);
		}
	}

	/**
	 * OK and Cancel share one listener, so that listener tells them apart by BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE. The cancel listener covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when the service is playing and is playing this playlist; otherwise
		// play is shown. So a playing service on another list still shows play here.
		boolean showPause = (isPlaying && isServicePlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/* ******** IMPLEMENTING PLAYING ******** */

	// Returns true when the URL differs from the last one that gave bad HTML.
	private boolean isNewBadHtml(String url) {
		// A null URL returns false, so a live stream with no URI skips the fetch and shows empty
		// info.
		return url != null && !url.equals(lastBadHtml);
	}

	private static String formatTime(int milliseconds) {
		return TimeFormatter.format(milliseconds);
	}

	/**
	 * Blinking starts only when the time view is known. The view is made visible first, so the
	 * cycle begins from the shown state.
	 */
	private void startBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * After stopping, the time view is always left visible, whatever state the last tick left it
	 * in.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The local current index is set before the adapter lookup. A position the adapter cannot
	 * resolve, or a missing service, stops the method silently after that index change.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem track = (adapter != null) ? adapter.getItem(index) : null;
		if (track == null || audioService == null) return;
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this,
									audioService.getClass());
		// Set the track index.
		intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
		// Start playing the track.
		startService(intent);
		// Clearing the cached title view makes the next updateSeekBar set the now-playing text.
		// When the service is not yet bound, the same play intent is used to bind, and
		// onServiceConnected updates the seek bar.
		trackTitleView = null;
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * The seek bar is enabled only when the service plays this playlist. Its maximum becomes the
	 * track duration, and the progress chain restarts only while playing. A duration of -1 shows
	 * "0:00" as the total.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService != null && isServicePlayingPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				// Set the maximum length of the track.
				seekBar.setMax(audioService.getDuration());
				// The title is written only when trackTitleView is null, that is after playTrack
				// or onStop cleared it, so broadcasts that set a newer title are not overwritten.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				// Update the seekbar at the current position of the track.
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(formatTime(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(formatTime(duration));
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only drags by the user seek. Progress set from code also fires this
						// callback, and without the fromUser check it would feed back into seekTo.
						// Seeking is further limited to a service playing this playlist, while the
						// time text follows the drag in every case.
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				}
			);
			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/* ******** IMPLEMENTING SETTING RINGTONES ******** */
	
	private void requestWriteSettingsPermission(int requestCode, int position) {
		// The code and position are stored before the user leaves for system settings, so
		// onActivityResult can continue the same request. The package URI opens this app's own
		// page on the write-settings screen.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		// User is trying to do a system settings related task.
		String title = getString(R.string.write_settings_permission_request);
		showConfirmDialog(
			title,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					switch(i) {
					case DialogInterface.BUTTON_POSITIVE:
						// Open the system screen for granting the permission; the result
						// arrives in onActivityResult.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
						startActivityForResult(intent, REQUEST_CODE_CHECK_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * With storage already granted, the sound is set immediately and the pending pair is cleared.
	 * When the system asks for a rationale, a confirm dialog comes before the request; otherwise
	 * permission is requested directly. Either way the answer arrives in
	 * onRequestPermissionsResult, which reads pendingTrackIndex.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int position) {
		// Request storage permissions so the code can write to the storage devices.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String title = getString(R.string.file_save_permission_request);
				showConfirmDialog(
					title,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							switch(i) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode is used as the request code, so the result is
								// routed to the matching sound type.
								ActivityCompat.requestPermissions(Audio288543.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch(requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				// pendingTrackIndex equals position here, because both were just stored above.
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_PERMISSION:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_RINGTONE_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_NOTIFICATION_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ALARM_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/* ******** CACHING ******** */

	private void updateCacheStates() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheStatusTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Reconciles cache entries with files and playback on a background thread, reading the
	 * playlist and both services from the activity when it starts. It returns whether any entry
	 * changed, and onPostExecute redraws the rows only for a change that was not cancelled.
	 */
	final class CacheStatusTask extends AsyncTask<Object, Object, Boolean> {
		Audio288543 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean changed = false;
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			final AudioCacheService cacheService = activity.cacheService;
			if (playlist != null && cacheService != null) {

				// Check the cache status of each track.
				boolean cacheEnabled = NetworkUtils.isCacheEnabled();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean sameAsServicePlaylist =
							playlist.matches(audioService.getPlaylist());
					// When the service plays another playlist, tracks are compared with
					// AudioItem.empty() rather than the service's item.
					AudioItem serviceItem = (sameAsServicePlaylist) ?
							audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						// The cancel check runs before each item, so a newer task or onStop ends
						// this loop early.
						if (isCancelled()) break;
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						String url = item.uri;
						boolean sameAsCurrentTrack = item.isSameAs(serviceItem);
						if (cacheService.contains(url)) {
							// Clear the complete flag of a kept file that is missing.
							CacheItem cacheItem = cacheService.getItem(url);
							if (cacheItem.complete) {
								boolean fileExists = cacheEnabled && cacheService != null && 
										url != null && url.length() > 0 &&
										new File(cacheService.getFilePath(url)).exists();
								if (!fileExists) {
									cacheService.setComplete(url, false);
									changed = true;
								}
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued items start downloading when downloads are allowed, except
							// for live streams and items that cannot be cached.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									cacheService.download(item.uri, false, false);
								}
							} else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!sameAsServicePlaylist || !sameAsCurrentTrack)) {
								cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// Show the correct cache status state for the currently selected item.
						if (sameAsServicePlaylist) {
							if (sameAsCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) break;
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						String url = item.uri;
						if (cacheService.contains(url)) {
							// Clear the complete flag of a kept file that is missing.
							CacheItem cacheItem = cacheService.getItem(url);
							if (cacheItem.complete) {
								boolean fileExists = cacheEnabled && cacheService != null && 
										url != null && url.length() > 0 &&
										new File(cacheService.getFilePath(url)).exists();
								if (!fileExists) {
									cacheService.setComplete(url, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// The activity's recycler is checked because the task finishes after its start and
			// only then touches the view.
			if (!isCancelled() && changed && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/* ******** IMPLEMENTING PLAYLIST ******** */

	private void expandPlaylist() {
		// Regenerate the playlist and refresh it.
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288543.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio288543_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = PLAYLIST_ID;
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.className = getClass().getName();
		Audio288543_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		// Expand the playlist resources into stations.
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio288543_track_files);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio288543_track_titles);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio288543_track_descriptions);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio288543_track_types);
		// Set the filename for the playlist.
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// Ensure that the results of the refresh are saved.
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// Sent with SAVE_AFTER_EXPANDING so the expanded list is written to PLAYLIST_FILE for
		// later loads.
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter; later calls only swap in the current playlist. The list
	 * then scrolls to the index saved by savePlaylistState, 0 when nothing is saved.
	 */
	private void setupAdapter() {
		if (recycler != null) {
			if (recycler.getAdapter() == null) {
				recycler.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio288543));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt(PREF_PLAYLIST_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (pendingRefresh && playlist != null && audioService != null) {
				// A pending refresh is consumed only when both the playlist and the service exist;
				// otherwise it stays set for onServiceConnected.
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
				// This reads as isStopped() || (isPaused() && !playlistsMatch) because && binds
				// tighter. A stopped service always starts track 0. A paused service starts track 0
				// only when it is paused on some other playlist.
				if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	// Hands the new playlist to the service, keeping the current track when it is the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service already holds a list equal to the current one, the index recovery is
		// skipped and only the playback state is copied. A service list that does not match the
		// new list is left in place with no handover.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only while it points, in the new list, at
					// the item the service is playing. Otherwise the current item is looked up in
					// the new list, first as an item and then by its URL. For example, a reloaded
					// list whose tracks were re-created still finds the playing track through its
					// URL.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// When every lookup misses and index stays -1, the new list keeps its own
					// current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, so savePlaylistState stores
				// what the service is really doing.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Applies the mode to the service, the local list and the indicator. It is then saved by name
	 * with commit, which writes at once. The options menu passes a null message, so only taps on
	 * the indicator show a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) playlist.repeatMode = repeat;
		// Update the indicator icon for the repeat mode.
		updateRepeatIndicator(repeat);
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeat.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queuing a new toast
	 * for each.
	 */
	private void showToast(String message) {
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
	 * The indicator is found on each call. OFF and unknown modes show the plain repeat icon in the
	 * inactive tint; ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both in
	 * the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (repeat) {
			case OFF:
				repeatImage.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    	repeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatImage.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		    	repeatImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatImage.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				final int rClr = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				repeatImage.setColorFilter(rClr);
		    	repeatImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		    	break;
			default:
				repeatImage.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    	repeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * SHUFFLE changes only the tint and keeps whichever shuffle drawable is already set.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
		ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			switch (shuffle) {
			case SEQUENTIAL:
				shuffleImage.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleImage.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Turning shuffle on reorders the local list. The service's list is shuffled on its own only
	 * when there is no local list or it does not match this one. The mode is then saved by name
	 * and the indicator updated.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
		// Set the playlist shuffle mode.
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ?
			audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.matches(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		// Update the indicator icon for the shuffle mode.
		updateShuffleIndicator(shuffle);
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffle.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The stored name, or OFF by default, always goes through valueOf, which throws
	 * IllegalArgumentException for an unknown name. So the fallbacks below run only when
	 * getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = null;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			String repeatStr = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeat = Playlist.RepeatMode.valueOf(repeatStr);
		}
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}
	
	/**
	 * Works like getRepeatMode with SEQUENTIAL as the default; the stored preference wins over the
	 * playlist's and the service's own modes.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			String modeStr = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeStr);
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
	 * Saves the first fully visible row, or 0 when none is fully visible (-1), together with the
	 * player state name and current index. onPause calls it, and so does the refresh item before
	 * the playlist is rebuilt.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisibleIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == -1) firstVisibleIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_PLAYLIST_LIST_INDEX, firstVisibleIndex);
					if (playlist != null) {
						editor.putString(PREF_PLAYLIST_PLAYER_STATE,
								playlist.playerState.name());
						editor.putInt(PREF_PLAYLIST_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * The playlist is handed over through the manager's static slot before the SAVE intent is
	 * sent, so the service has a list to write when it handles the intent.
	 */
	private void savePlaylist() {
		// Save the playlist to storage.
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288543.PlaylistManager.action.SAVE",
				null, this, Audio288543_PlaylistManager.class);
		// Set the filename to save the playlist to.
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio288543_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/* ******** IS SERVICE PLAYING ******** */

	private boolean isServicePlayingPlaylist() {
		// Most playback commands and broadcast handlers check this first; matches compares this
		// screen's list with the one the service holds.
		return (audioService != null && playlist != null && 
				playlist.matches(audioService.getPlaylist()));
	}
	
	/* ******** Support Functions ******** */
	
	private boolean canWriteSettings() {
		// Before API 23 no special write-settings grant is checked, so the method always returns
		// true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	private boolean hasPhoneService() {
		// Does the device have a phone?
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
		// none.
		return (manager == null ||
				manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * When the refresh item does not exist yet, the request is recorded in progressWhenReady and
	 * onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}
	
	/**
	 * A colour of -1 means none was given: the active tint then comes from the toolbar theme's
	 * text colour, and is left unchanged when the theme attribute does not resolve. The inactive
	 * tint is derived from the active one. For example, onCreate passes -1 and
	 * onToolbarSwatchReady passes the swatch's control colour.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
			}
		} else {
			activeTint = color;
		}
		inactiveTint = activeTint;
		
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), activeTint);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeTint);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeTint);
		}
		
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
	
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the inactive tint; updateRepeatIndicator and
		// updateShuffleIndicator recolour them for active modes.
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeTint);
		}
	}
	
	/**
	 * Needs mounted external storage and a valid position. Live streams are refused with a toast
	 * naming the sound type. A ringtone also needs telephony, while notification and alarm sounds
	 * do not. The item, playlist folder and type go to SetRingtoneService.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Throws IllegalArgumentException for anything but the three RingtoneManager types used in
	 * this class.
	 */
	private String getSoundTypeName(int type) {
		String name = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
	/**
	 * statusText keeps the last title so it can be saved in the bundle and compared against the
	 * no-track text in AudioServiceReceiver.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/* ******** SERVICE CONNECTION ******** */
	
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Takes the service from the binder's reference and marks it bound. Then it refreshes the
		// seek bar, starts blinking when paused, and reconciles playlists: an empty service gets
		// this list, and a matching service list replaces the local one so both share one object.
		// A pending refresh then starts track 0.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// Set the blinker state based on the content.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Set the playlist to be played by the service.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					// The adapter is switched as well, so rows show the service's list, including
					// its current index and state.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if (pendingRefresh) {
					// Start playback with the first track.
					playTrack(0);
					pendingRefresh = false;
				}
			}
			
			// Indicators follow the stored preferences, which getShuffleMode and getRepeatMode
			// read first.
			updateModeIndicators();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
	    public void onServiceConnected(ComponentName name, IBinder service) {
	        // switchCache selects this screen's cache file before the first reconciliation runs,
	        // so states are read from the right cache.
	        cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
	        cacheServiceBound = true;
	        cacheService.switchCache("Audio288543_cache.dat");
	        updateCacheStates();
	    }

		@Override
	    public void onServiceDisconnected(ComponentName name) {
	    	cacheServiceBound = false;
	    	// cacheService keeps its reference after a disconnect; only the bound flag and
	    	// cacheSession are cleared.
	    	cacheSession = null;
	    }
	};
	    
	/* ******** PLAYLIST MANAGER RECEIVER ******** */
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			// LOADED and EXPANDED both adopt the manager's current playlist and hand it to the
			// service. LOADED also saves the list, refreshes the seek bar and restores blinking.
			// EXPANDED ends the refresh animation, and NOT_LOADED falls back to expanding from
			// resources.
			String action = receivedIntent.getAction();
			boolean playTrackAfter = false;

			if ("com.selroren.dsfchgktjigbf.Audio288543.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// This is computed before the playlist field is replaced, because matches must
				// compare the service list against the list the activity showed before this load.
				playTrackAfter = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist)));
				// Pick up the currently loaded playlist.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Audio288543_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					
					syncServicePlaylist(playlist);
					// Display the playlist.
					setupAdapter();
					updateModeIndicators();
					savePlaylist();
					
					// When the service held no list or held the earlier version of this one, it is
					// handed the new list again after syncServicePlaylist.
					if (playTrackAfter) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updateSeekBar();
		    		if (audioService != null && isServicePlayingPlaylist() &&
		    				audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
		    			startBlinking();
		    		}
				}
			} else if ("com.selroren.dsfchgktjigbf.Audio288543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.selroren.dsfchgktjigbf.Audio288543.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Computed before the playlist field changes, for the same reason as in the loaded
				// branch.
				playTrackAfter = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist)));
				// Pick up the currently loaded playlist.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Audio288543_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					
					syncServicePlaylist(playlist);
					// Display the playlist.
					setupAdapter();
					updateModeIndicators();

					if (playTrackAfter) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The animation stops on every expanded broadcast, even when no playlist was
				// available.
				stopRefreshAnimation();
			} else if ("com.selroren.dsfchgktjigbf.Audio288543.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do.
			} else if ("com.selroren.dsfchgktjigbf.Audio288543.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = receivedIntent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not define. Only ERROR_EXPANDING changes anything here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/* ******** AUDIO MANAGER RECEIVER ******** */

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service plays this screen's playlist, so updates from
		 * another list do not touch these controls.
		 */
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			String action = receivedIntent.getAction();

			// Checks for updates only if the service is playing.
			if (!isServicePlayingPlaylist()) return;
			if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
				String stateString =
					receivedIntent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
				receivedIntent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);

				// Preparing shows the title and resets the time. Stopped also clears the title,
				// Playing resumes seek updates, and Paused starts the blink. After any state
				// change the rows are redrawn and the cache states reconciled again.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						// Display the track name to the user when the track is being loaded.
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// Reset the seek position.
					if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is blanked only when it is not already the no-track text, so that
					// text is left in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// Update the seekbar at the current position of the track.
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					// Blink the time while the track is paused.
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				updateCacheStates();
			} else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seekbar at the current position of the track.
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int seekPosition = receivedIntent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(formatTime(seekPosition));
				}
			} else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying =
						receivedIntent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track text. While the service is stopped, a real
				// title is blanked unless the label currently shows the no-track text.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getPlaybackState(); 
					if (state == AudioService.PlaybackState.Stopped && statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				// Set the track title in the label above the time totals.
				setTrackTitle(nowPlaying);
			} else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
				// Handle an error condition from the service.
				String error = receivedIntent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}
	
	/* ******** AUDIO SET RINGTONE RECEIVER ******** */
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent receivedIntent) {
			String action = receivedIntent.getAction();
			
			if ("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			} else if ("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}
	
	/* ******** AUDIO CACHE RECEIVER ******** */
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
		}
	}
	
	/* ******** TASK LISTENERS ******** */

	private class MetadataTaskListener implements MetadataFetchTask.DownloadListener {
		final private AudioItem mTrackItem;
		public MetadataTaskListener(AudioItem trackItem) {
			mTrackItem = trackItem;
		}
		@Override
		public final void onTrackInfo(TrackInfo2 trackInfo) {
			showTrackInfo(mTrackItem, trackInfo);
		}
		@Override
		public final void onError(String html, int errorCode) {
			// Only codes -3 and -1 (no status page) are remembered
			if (errorCode == -3 || errorCode == -1) {
				lastBadHtml = html;
			}
		}
	}

	/**
	 * Fills the dialog fields from file tags and switches dialogs directly in the callback, unlike
	 * showTrackInfo, which posts the switch. A null trackInfo leaves artist, album and year empty.
	 */
	private class FileMetadataTaskListener implements TrackInfoCallback {
		final private AudioItem mTrackItem;
		public FileMetadataTaskListener(AudioItem trackItem) {
			mTrackItem = trackItem;
		}
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// The track's own tags fill artist, album and year; a track that can't be read
			// shows them blank.
			currentTask = null;
			pendingTrackItem = null;
			removeDialog(DIALOG_GETTING_TRACK_INFO);
			trackInfoTitle = mTrackItem.title;
			trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
			trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
			trackInfoYear = trackInfo != null ? trackInfo.year : "";
			trackInfoShoutcast = "";
			trackInfoDescription = mTrackItem.description;
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			showDialog(DIALOG_TRACK_INFO);
		}
	}

	/* ******** ON START ******** */

	@Override
	protected void onStart() {
		// Binds the audio service unless bound or already requested, and binds the cache service
		// while it is not bound. The three receivers are registered only when their fields are
		// null, each filter having the default category. The seek bar is then updated; it stays
		// disabled until the service is connected.
		super.onStart();
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		if (!serviceBound && !bindRequested) {
			// Bind to the music player service.
			bindRequested = true;
			Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null,
										this, AudioService.class);
			intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound alongside; its connection switches to this screen's cache
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter audioIntentFilter =
					new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioIntentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter =
					new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}
		if (playlistReceiver == null) {
			// Bind to the playlist manager receiver.
			IntentFilter playlistIntentFilter =
					new IntentFilter("com.selroren.dsfchgktjigbf.Audio288543.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288543.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288543.PlaylistManager.broadcast.ERROR");
			// Add the default category to the receiver.
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}
		
		// Update the state of the seekbar.
		updateSeekBar();
	}

	//-------------------------------------------------------------------
    // App Overrides
    //-------------------------------------------------------------------
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the instance as being retained for a configuration change; onPause sets the flag
		// back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed. An EXPANDED status runs expansion again, and a
		// SAVED status reloads any saved file up to one day old; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			// Start a reload or expansion task to update the content.
			PlaylistStatus status = Audio288543_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}  else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// The pending track is saved only during a fetch, so onCreate can tell that track info was
		// in progress.
		if (pendingTrackItem != null) {
			bundle.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackItem);
		}

		bundle.putString(BUNDLE_LAST_BAD7_HTML, lastBadHtml);
		bundle.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is read from the live dialog view, so the restored dialog
				// reopens at the same place.
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		bundle.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		bundle.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		bundle.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		bundle.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		bundle.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		bundle.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY, progressWhenReady);
		bundle.putBoolean(BUNDLE_NEED_REFRESH_ACTION_ITEM, needRefreshAction);
		bundle.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		bundle.putString(BUNDLE_STATUS_TEXT, statusText);
	}
	
	//-------------------------------------------------------------------
    // Protected Overrides
    //-------------------------------------------------------------------
	
	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding. Then it
		// cancels reconciliation, unbinds both services, unregisters the receivers, stops blinking
		// and clears cached views. bindRequested is reset with serviceBound so the next onStart
		// binds again.
		super.onStop();

		if (playlistExpandable) {
			if (!Audio288543_PlaylistManager.isSavingOrExpanding(this)) {
				// Save the current playlist for later.
				savePlaylist();
			}
		}
		
		// Cancel the last cache status task.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the service and the receivers.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		stopBlinking();

		// Clear the view variables.
		trackTitleView = null;
		seekBar = null;
		
		// Stop the refresh button
		stopRefreshAnimation();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is shown as an action with its icon when shareMenuShown is set, and
		// removed otherwise. The refresh item is kept only when needRefreshAction is set, and a
		// deferred refresh animation starts once it is found.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Manage the share menu item.
		if (shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// Set the share icon.
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Manage the refresh menu item.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Repeat items need a playlist to report handled. Shuffle items leave result false, so the
		// base class also sees them. Refresh saves the scroll state before rebuilding. Anything
		// not handled here goes to the base class through the final expression.
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
			
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
			
		case R.id.refresh:
			savePlaylistState();
			// Regenerate the playlist and refresh it.
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
	        result = true;
			break;
			
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;
			
		case R.id.share: {
			String message = "";
			// With a service track titled "X" and a remote URI, the message is the listening-to
			// text for "X", a space, then the URI. Without a service track, the playlist's current
			// item is described instead, and the app label is the last fallback.
			if (audioService != null && audioService.hasTrack()) {
				// Format the message for sharing.
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				// Add the track location, if it can be obtained.
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					// Add a space, if there is a message.
					if (message.length() > 0) message = message + " ";
					message = message + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Format the message for sharing.
				message = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to,
						AppInfo.getLabel(this, appLabelId));
			}
			// Share via any app that can receive text.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			result = true;
			break;
		}
			
		default:
			result = false;
		}
		
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and player state are saved each time the screen leaves the
		// foreground.
		savePlaylistState();
		retainingInstance = false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		MenuItem subItem;
		SubMenu subMenu;
		int subItemID;
		
		// Select the current shuffle mode menu item radio.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				subItemID = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
							? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				subItem = subMenu.findItem(subItemID);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		
		// Select the current repeat mode menu item radio.
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:			subItemID = R.id.repeat_mode_off;	break;
					case ONE_TRACK:		subItemID = R.id.repeat_mode_single;break;
					case ALL_TRACKS:	subItemID = R.id.repeat_mode_all;	break;
					default:			subItemID = R.id.repeat_mode_off;	break;
				}
				subItem = subMenu.findItem(subItemID);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}

		// Call super to continue the logic chain.
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running info fetch is cancelled, and the service and pending item references are
		// dropped with the activity.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the control stub and wires every button to onClick. Then it sets up the list,
		// restores the bundle and obtains the playlist. If the manager is idle, expandable lists
		// are loaded from the manager and the others are built from resources at once. If the
		// manager is busy, its broadcast supplies the list.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio288543_activity_title);
		// Inflate the list of media control buttons.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id it declares.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Add listeners for the view buttons.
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
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		
		// Look up the app label id once.
		if (appLabelId == -1) appLabelId = AppInfo.getLabelId(this);

		boolean hasTrackInfo = false;
		// hasTrackInfo is true when the info dialog was showing or a fetch was pending, and it
		// forces a load with no age limit.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			hasTrackInfo = showingTrackInfo;
			if (pendingTrackItem != null) hasTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null) setTrackTitle(statusText);
			// Restore the transient progress state.
			progressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION_ITEM);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}
		pendingRefresh = false;
		if (!Audio288543_PlaylistManager.isLoadingOrExpanding(this)) {
			// Attempt to load the playlist.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio288543_track_types, R.array.Audio288543_track_files);
			if (playlistExpandable) {
				// Load without an age limit while track info is being shown, else allow one day.
				long expiration = (showingTrackInfo || hasTrackInfo) ? 
						0 : 86400000L;
				// Start the playlist loading service. When the playlist is
				// loaded, it will create a new list adapter for displaying the
				// playlist.
				needRefreshAction = true;
				startPlaylistLoad(expiration);
			} else {
				// Build the playlist from the bundled resources.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = PLAYLIST_ID;
				Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
						R.array.Audio288543_track_files, R.array.Audio288543_track_titles,
						R.array.Audio288543_track_descriptions, R.array.Audio288543_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				// Built from resources, the playlist is ready at once, so the adapter is set up
				// here instead of in the receiver.
				playlist = resourceExpander.build();
				setupAdapter();
			}
		} else {
			// The playlist manager is already loading the playlist.
			if (savedInstanceState == null) {
				// Computed only on a fresh start; after recreation both flags already came from
				// the bundle.
				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio288543_track_types, R.array.Audio288543_track_files);
			}
			if (Audio288543_PlaylistManager.isExpanding(this)) {
				// Show an icon in the actionbar for refreshing.
				startRefreshAnimation();
			}
		}

		// Volume control goes to multimedia.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Attach the ad banner.
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Records the display rotation at creation in lastRotation.
		if (display != null) lastRotation = display.getRotation();
		
		applyThemeColors(-1);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onToolbarSwatchReady(int background, int control) {
		// A background of -1 means no swatch colour, and the controls keep their background. The
		// control colour still goes to applyThemeColors, where -1 falls back to the theme.
		if (background != -1) {
			toolbarColor = background;

			// Use the toolbar swatch color as the background of the music controls.
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(control);
	}
	
}
