/*
 * Shows one playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and
 * drives a bound playback service by sending it action intents and reading its broadcasts. When
 * the resource arrays describe an expandable playlist, a separate playlist manager service loads,
 * expands and saves it as JSON and reports back by broadcast. Otherwise the list is built at once
 * from the resource arrays. A bound cache service handles downloads, and a background task keeps
 * its entries in line with the files on disk and with the player state. Services and receivers are
 * set up in onStart and released in onStop; shuffle and repeat modes persist in shared
 * preferences.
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

/**
 * Handles the control buttons and the playlist adapter's row-click and context-menu callbacks.
 * Each of those paths ends in an intent or direct call to the playback or cache service, or in a
 * change to the local playlist followed by an adapter redraw.
 */
public class Audio288572 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Returned by getActivityTypeForAnalytics as the activity type reported to analytics.
	 */
	private static final String ANALYTICS_TRACKER = "Audio";

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the parent activity classes, read from a string-array resource and passed to
		// the base activity.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set only by onToolbarSwatchReady, when the swatch colour is not -1, and used as the
	 * background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the bundle and compared with the no_track string to decide whether to blank the title on
	 * stop.
	 */
	private String statusText;

	/**
	 * Intent extra key; this class sends 0 under it when starting or binding the player.
	 */
	private static final String PLAYER_TYPE_KEY = "com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE";
	/**
	 * Intent extra key carrying the playlist position the service should start playing from.
	 */
	private static final String TRACK_INDEX_KEY = "com.selroren.dsfchgktjigbf.extra.TRACK_INDEX";

	// Preferences shared by the audio activities
	private static final String AUDIO_PREFERENCES_NAME = "com.selroren.dsfchgktjigbf.AudioActivity";
	/**
	 * Both keys store an enum constant's name(); getShuffleMode and getRepeatMode read it back
	 * with valueOf, which throws for a stored name that no longer matches a constant.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	// Controls and track info view resources
	private TextView trackTitleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * -1 means not yet looked up; onCreate fills it once with AppInfo.getLabelId. The label is the
	 * last fallback text when sharing.
	 */
	int appLabelId = -1;

	// Information for metadata dialog box
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog. onSaveInstanceState captures it from the live view
	 * and onPrepareDialog scrolls back to it after a rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose metadata is being fetched while the progress dialog shows. It is saved as a
	 * Parcelable so a recreated activity can start the fetch again from onPrepareDialog; it is set
	 * to null once the result or a failure arrives.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Fetch task now running. The progress dialog's cancel listener and onDestroy cancel it;
	 * showTrackInfo and the tag callback set it to null.
	 */
	TrackInfoTask metadataTask;
	/**
	 * URL of the last live stream whose metadata came back empty. isNewBadHtml compares against it
	 * so reopening that stream's info skips the fetch. It is declared volatile, so a write from
	 * any thread is visible to the others.
	 */
	volatile String lastBadHtml;

	// Variables for handling playlists
	private Playlist playlist;
	/**
	 * True when the resource arrays describe a playlist the manager service must expand. It
	 * selects the loading path in onCreate, enables saving in onStop and reloading in onRestart,
	 * and is kept across rotation.
	 */
	private boolean playlistExpandable;

	/**
	 * Passed to the cache service's switchCache on every connection, so the cache state it keeps
	 * belongs to this activity's list.
	 */
	private static final String CACHE_DATA_FILENAME = "Audio288572_cache.dat";

	/** RecyclerView components to show items in the playlist */
	protected RecyclerView recyclerView;

	/** A LayoutManager is responsible for measuring and positioning item views */
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item of the options menu, or null when the menu has not been built or the refresh
	 * action was removed. showRefreshButton falls back to startProgressWhenReady while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is requested before the menu exists. onCreateOptionsMenu then
	 * starts the spinner on the freshly found item. It is saved in the bundle.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the options menu keeps its refresh item. It is set true for expandable playlists and
	 * restored from the bundle.
	 */
	private boolean needRefreshAction;

	/**
	 * When true, the next refreshList call or player connection starts track 0 and clears the
	 * flag. onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	private boolean retainedInstance;

	/** Whether the track info dialog is being shown */
	boolean showingTrackInfo;

	/**
	 * At most one check runs at a time: updateCacheStates cancels the previous task before
	 * starting a new one, and onStop cancels it.
	 */
	private CacheCheckTask cacheCheckTask;
	private CacheLoader cacheHelper;

	// Constant fields for state restoration of the player
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String LAST_BAD7_X_HTML = "LastBad7Html";

	// Variables for handling service broadcasts
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Context menu group (SET_RINGTONE, SET_NOTIFICATION_SOUND or SET_ALARM_SOUND) of a sound
	 * request waiting on a permission, or -1. It survives the trip through the system settings
	 * screen or the permission dialog.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist position that goes with pendingPermissionRequest, or -1. Both are reset together
	 * once the request completes, is refused or is cancelled.
	 */
	private int pendingPermissionRequestCode = -1;

	/**
	 * Taken from the binder in playerConnection. It stays null until the first connection and is
	 * set to null again in onDestroy, so every use is guarded by a null check.
	 */
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Taken from the binder in cacheConnection. Context menu cache actions fall back to intents
	 * while it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	// Convenience method for formatting now playing display /////////////////////////////////////
	private String getTrackDisplayText(AudioItem trackItem) {
		// title (artist, album, year) url
		String headerText = "";
		if (trackItem != null) {
			String title = trackItem.title;
			if (title != null && title.length() > 0) {
				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					headerText = title + " (";
					if (hasArtist) {
						headerText += artist;
						if (hasAlbum) headerText += ", " + album;
						if (hasYear) headerText += ", " + year;
					}
					else if (hasAlbum) {
						headerText += album;
						if (hasYear) headerText += ", " + year;
					}
					else if (hasYear) headerText += year;
					headerText += ")";
				}
				else headerText = title;
				// The URI is appended only to remote items, and only in this branch where a title
				// exists.
				if (trackItem.isRemote()) {
					if (headerText.length() > 0) headerText += " ";
					headerText += trackItem.uri;
				}
			}
			else {
				String url = trackItem.uri;
				if (url != null && url.length() > 0) headerText = trackItem.uri;
			}
		}
		return getString(R.string.listening_to, headerText);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio288572_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_TRACKER;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWriteSettingsPermission uses when opening the system
		// write-settings screen. On return the permission is checked again instead of trusting
		// resultCode. If it is now granted, the saved request goes on to the storage permission
		// step; otherwise it is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionRequestCode != -1) {
						requestRingtonePermission(pendingPermissionRequest, pendingPermissionRequestCode);
					}
				}
				else {
					pendingPermissionRequest = -1;
					pendingPermissionRequestCode = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Hands this screen's playlist to the service and asks it to play from the local
			// current index.
			if (id == R.id.play) {
				if (audioService != null) {
					// Hand the current playlist to the service
					audioService.setPlaylist(playlist);
					// startIndex is reset to 0 whenever a list is handed to the service. The
					// starting track comes from the TRACK_INDEX extra.
					audioService.startIndex = 0;

					// Start the player service
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// getCurrentIndex can be -1 when no track is current, as the share handler's
					// check shows; that value is sent unchanged.
					int index;
					if (playlist != null) index = playlist.getCurrentIndex();
					else index = 0;
					intent.putExtra(TRACK_INDEX_KEY, index);
					intent.putExtra(PLAYER_TYPE_KEY, 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause) { if (audioService != null) {
				// Pause the player service
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// If the service is playing this list, it moves to the previous track itself.
				// Otherwise only the local current index moves, and the redraw shows the new
				// selection without starting playback.
				if (isServiceOnCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) { if (isServiceOnCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}}

			else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so the toggle switches it back to
				// SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}

			else if (id == R.id.indicator_repeat) {
				// Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS, then back
				// to OFF, with a toast naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateTrackContextMenu adds each item with the action constant as its group and the
		// track position as its item id, so index here is a playlist position.
		int groupId = item.getGroupId();
		int index = item.getItemId();

		if (index != -1) {
			switch (groupId) {
				// From API 23 on, the write-settings permission comes first.
				// requestWriteSettingsPermission sends the user to the system screen, and
				// onActivityResult continues with requestRingtonePermission, which then checks
				// storage permission before calling setAsSound.
				case SET_RINGTONE: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) requestRingtonePermission(SET_RINGTONE, index);
						else requestWriteSettingsPermission(SET_RINGTONE, index);
					}
					return true;
				}

				case SET_NOTIFICATION_SOUND: {
					if (notificationSoundEnabled) {
						if (canWriteSettings()) requestRingtonePermission(SET_NOTIFICATION_SOUND, index);
						else requestWriteSettingsPermission(SET_NOTIFICATION_SOUND, index);
					}
					return true;
				}

				case SET_ALARM_SOUND: {
					if (alarmSoundEnabled) {
						if (canWriteSettings()) requestRingtonePermission(SET_ALARM_SOUND, index);
						else requestWriteSettingsPermission(SET_ALARM_SOUND, index);
					}
					return true;
				}

				// Shares the selected row's track, not the playing one. The app label is used when
				// the formatted text is empty.
				case SHARE: {
					if (shareOptionEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(index);
							if (trackItem != null) {
								String headerText = getTrackDisplayText(trackItem);
								if (headerText.length() == 0) {
									headerText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, headerText);
							}
							else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (sendIntent != null) startActivity(sendIntent);
					}
					return true;
				}

				// gettingTrackItem must be set before showDialog, because onPrepareDialog for the
				// progress dialog reads it to start the fetch.
				case TRACK_INFO: {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							gettingTrackItem = trackItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					return true;
				}

				// Downloads the track and plays it when done. Live streams and tracks that are not
				// downloadable are skipped. Without a bound cache service the same request goes as
				// an intent, and the AUTOPLAY extra there mirrors the third argument of the bound
				// call.
				case CACHE_PLAY: {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(trackItem.uri, false, true);
								}
								else {
									Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", trackItem.uri);
									intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
					return true;
				}

				// Same as CACHE_PLAY, but only queues the download without playing it afterwards.
				case CACHE_ENQUEUE: {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(trackItem.uri, false, false);
								}
								else {
									Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", trackItem.uri);
									intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					return true;
				}

				// Cancelling needs the bound cache service; there is no intent fallback for it.
				case CACHE_CANCEL: {
					if (playlist != null && audioCacheService != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
					return true;
				}

				// Both play and enqueue make the selected row current and start playback through
				// playTrack.
				case PLAYER_PLAY: {
					playTrack(index);
					return true;
				}

				case PLAYER_ENQUEUE: {
					playTrack(index);
					return true;
				}

				// Pause and stop act only when the row is the current track of the list the
				// service is playing; for any other row they do nothing.
				case PLAYER_PAUSE: {
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					return true;
				}

				case PLAYER_STOP: {
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					return true;
				}

				// For the current track it seeks the player to 0 and clears the cached progress.
				// For any other row it clears only the cached progress, which needs the cache
				// service. The list is redrawn only if one of these happened.
				case PLAYER_RESTART: {
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						boolean doRefresh = false;
						if (isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							doRefresh = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							doRefresh = true;
						}
						if (doRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					return true;
				}

				// Deletes the cached copy, through the bound service or by intent when not bound.
				case CACHE_DELETE: {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(trackItem.uri);
							}
							else {
								Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", trackItem.uri);
								startService(intent);
							}
						}
					}
					return true;
				}
			}
		}
		// Groups not handled above, and items with id -1, go to the base class.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio288572_activity_title);

		// Set up music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) stub.setVisibility(View.GONE);
		}

		// The button field may already be set, so the lookup runs only when it is null;
		// updatePlayPauseButtons uses the same lazy pattern.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		// Set up RecyclerView hook
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) appLabelId = AppInfo.getLabelId(this);

		// Variables for restoring states
		boolean restoringTrackInfo = false;

		// Restore instance states
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_X_HTML);
			gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (gettingTrackItem != null) restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			// The saved status text is shown again at once, before the player service reconnects.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		// A pending auto-play does not survive recreation.
		pendingRefresh = false;

		// While the manager is already loading or expanding, no new load starts; the receiver
		// registered in onStart picks up its result. The flags are computed only on a fresh start,
		// since a restored bundle already holds them, and the spinner shows only during expansion.
		if (Audio288572_PlaylistManager.isLoadingOrExpanding(this)) {
			// If the PlaylistManager is currently loading or expanding, remember whether the playlist is expandable and
			// watch for its activity using a broadcast receiver.
			if (savedInstanceState == null) needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio288572_track_types, R.array.Audio288572_track_files);
			if (Audio288572_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio288572_track_types, R.array.Audio288572_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the playlist in the PlaylistManager service rather than synchronously
				long maxAge = (showingTrackInfo || restoringTrackInfo) ? 0 : 86400000L;
				loadPlaylist(maxAge);
			}
			else {
				// A list that does not need expanding is built synchronously from the four
				// parallel resource arrays, using the saved shuffle and repeat modes. refreshList
				// then attaches it to the RecyclerView.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio288572/playlist_772388_703316_288572";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
						R.array.Audio288572_track_files,
						R.array.Audio288572_track_titles,
						R.array.Audio288572_track_descriptions,
						R.array.Audio288572_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// Store the current screen orientation to facilitate rotation detection
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the control colour from the toolbar theme attribute,
		// since no swatch colour is known yet.
		applyToolbarTheme(-1);
	}

	/**
	 * Ids for showDialog. DIALOG_GET_TRACK_INFO is the progress dialog that starts the fetch;
	 * DIALOG_TRACK_INFO shows the result.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The dialog is created once, and its text is filled in by onPrepareDialog on every
			// show. trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
			// child views. Both OK and cancel clear showingTrackInfo, so the dialog state is not
			// restored after a later rotation.
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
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
				break;
			}

			// Cancelling stops the fetch and removes the dialog, so the next showDialog creates a
			// new one and runs onPrepareDialog again. Nothing happens if the fetch has already
			// finished and set metadataTask to null.
			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog progressDialog;
				dialog = progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the action bar with its own icon; when sharing is disabled
		// it is removed.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);
		int resId;
		// The refresh item exists only for expandable playlists. If a spinner was requested before
		// the menu existed, it starts now that the item can be found.
		if (needRefreshAction) {
			resId = R.id.refresh;
			refreshMenuItem = menu.findItem(resId);
			if (startProgressWhenReady) showRefreshButton();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the base class's three-argument overload with the inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		gettingTrackItem = null;

		// Clear service variables
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// Shows a toast and does nothing else.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Stores the scroll position first, then asks the manager to rebuild the list. The
			// spinner started by expandPlaylist stays until PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING status arrives.
			case R.id.refresh:
				handled = true;
				savePlaylistState();
				expandPlaylist();
				break;
			case R.id.share:
				// Prefers the service's now-playing text when it has a track, with the URI
				// appended for remote items. Otherwise it uses the local current item, and as a
				// last resort the app label.
				String headerText = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					// The placeholder no_track text is not shared as a title.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						headerText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.isRemote()) {
						if (headerText.length() > 0) headerText += " ";
						headerText += trackItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					headerText = getTrackDisplayText(playlist.getCurrentItem());
				}
				if (headerText.length() == 0) {
					headerText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, headerText);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat items count as handled only when a playlist exists; otherwise the base
				// class gets the item.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the scroll position, player state and current index every time the screen leaves
		// the foreground; refreshList restores the scroll position.
		savePlaylistState();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Only fills the views when the dialog is meant to be showing. Each of the five fields
		// shows its heading, divider line and text together when the value is non-empty, and hides
		// all three otherwise.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) titleText.setText(trackInfoTitle);
					else titleText.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the dialog has laid out its
							// text; an immediate scrollTo would happen before the content has any
							// height.
							scrollView.post(new Runnable() { @Override public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}});
						}
					}
				}
				else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO) {
			final AudioItem trackItem = gettingTrackItem;
			if (trackItem != null) {
				// Live streams get server status metadata from their URL. If the same URL already
				// returned empty info, the empty result is shown at once without a network call.
				if (trackItem.type.isLiveStream()) {
					if (isNewBadHtml(trackItem.uri)) {
						gettingTrackItem = trackItem;
						MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener() {
							@Override
							public void onTrackInfo(final TrackInfo2 trackInfo) {
								// A null result becomes the empty info; an empty result records
								// the URL in lastBadHtml so the next request for it is skipped.
								final TrackInfo2 result = (trackInfo != null) ? trackInfo : TrackInfo2.empty();
								showTrackInfo(trackItem, result);
								if (result == TrackInfo2.empty()) lastBadHtml = trackItem.uri;
							}

							@Override
							public void onError(String html, int errorCode) {
								// The empty info that follows a failure marks the URL as bad.
							}
						};
						MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
						metadataTask = fetchTask;
						fetchTask.execute(trackItem.uri);
					}
					else {
						showTrackInfo(trackItem, TrackInfo2.empty());
					}
				}
				else {
					gettingTrackItem = trackItem;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							// The track's own tags fill artist, album and year; a track that can't
							// be read shows them blank.
							gettingTrackItem = null;
							metadataTask = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
							trackInfoTitle = trackItem.title;
							trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
							trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
							trackInfoYear = trackInfo != null ? trackInfo.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = trackItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (trackItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						metadataTask = assetTask;
						try {
							String assetFile = trackItem.uri;
							// Asset paths are relative to the playlist's folder when it has one;
							// for example folder "music" and file "a.mp3" open "music/a.mp3".
							String assetFolder = (playlist != null ? playlist.folder : null);
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetFile = assetFolder + "/" + assetFile;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetFile);

							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							gettingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
										TrackInfo2 trackInfo = TrackInfo2.empty();
										showTrackInfo(trackItem, trackInfo);
									}
								});
							}
						}
					}
					else {
						FileMetadataTask fileTask = new FileMetadataTask(callback);
						metadataTask = fileTask;
						fileTask.execute(trackItem.uri);
					}
				}
			}
			else if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the submenu entries to match the saved modes; any shuffle mode other than
		// SEQUENTIAL ticks "on", and any repeat mode other than ALL_TRACKS or ONE_TRACK ticks
		// "off".
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				boolean isShuffleOn = shuffleMode != Playlist.ShuffleMode.SEQUENTIAL;
				int menuId = isShuffleOn ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
				MenuItem menuItem = subMenu.findItem(menuId);
				if (menuItem != null) menuItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId;
				switch (repeatMode) {
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				default:
					menuId = R.id.repeat_mode_off;
					break;
				}
				MenuItem menuItem = subMenu.findItem(menuId);
				if (menuItem != null) menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch(requestCode) {
		case SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionRequestCode, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionRequestCode, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionRequestCode, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionRequestCode = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio288572_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Scroll offset is read from the live dialog only while it is showing; otherwise no offset
		// is written and onCreate restores 0.
		super.onSaveInstanceState(outState);
		if (gettingTrackItem != null) outState.putParcelable(GETTING_TRACK_INFO, gettingTrackItem);
		outState.putString(LAST_BAD7_X_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Get the default play mode from preferences
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service unless already bound or binding
		if (!playerBound && !playerBindRequested) {
			playerBindRequested = true;
			Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra(PLAYER_TYPE_KEY, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound alongside; its connection switches to this screen's cache
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up a service receiver
		if (audioServiceReceiver == null) {
			IntentFilter playerServiceFilter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
			playerServiceFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerServiceFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
			playerServiceFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
			playerServiceFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
			playerServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, playerServiceFilter);
			}
		}

		// Set up SetRingtoneService receiver
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneServiceFilter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
			setRingtoneServiceFilter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
			setRingtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, setRingtoneServiceFilter);
			}
		}

		// Set up PlaylistManager listener
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288572.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.selroren.dsfchgktjigbf.Audio288572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.selroren.dsfchgktjigbf.Audio288572.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.selroren.dsfchgktjigbf.Audio288572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.selroren.dsfchgktjigbf.Audio288572.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Update seek bar
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop only when it is expandable and the manager is not already
		// saving or expanding.
		if (playlistExpandable && !Audio288572_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

		// A running cache check is cancelled so it does not redraw the list after the screen is
		// stopped.
		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		// Unbind the audio service
		if (playerBound) {
			unbindService(playerConnection);
			playerBound = false;
			playerBindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister the audio service receiver
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the SetRingtoneService receiver
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister the PlaylistManager receiver
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Stop the paused-time blink; it restarts when the service reconnects in a paused state
		if (blinkHandler != null) blinkHandler.stop();
		if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

		// Release control references
		trackTitleView = null;
		seekBar = null;

		// Hide refresh button
		hideRefreshButton();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null) musicLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(bodyTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Looks the seek bar up again each time. It is enabled only when the service plays this
	 * playlist, and then set from the service's duration and position, with "0:00" shown whenever
	 * either is -1. While playing, progressUpdater starts its one-second ticks. A user drag seeks
	 * the service and updates the time text.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isServiceOnCurrentPlaylist()) seekBar.setEnabled(false);
			else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title view is null after onStop or playTrack, so only then is the title
					// reread from the service.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else setTotalTimeText("0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000); // 1 second
					}
				}
				else seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServiceOnCurrentPlaylist()) audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 the write-settings permission is granted at install time, so no check is
		// needed.
		if (Build.VERSION.SDK_INT >= 23) return Settings.System.canWrite(this);
		else return true;
	}

	/**
	 * Stores the request before anything else because the answer arrives later, in
	 * onRequestPermissionsResult or a dialog listener. Without storage permission it either shows
	 * a rationale first or asks at once, using type as the request code. With the permission it
	 * sets the sound right away and clears the pending request.
	 */
	private void requestRingtonePermission(final int type, final int position) {
		pendingPermissionRequest = type;
		pendingPermissionRequestCode = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String confirmMessage = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio288572.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
							break;
						default:
							pendingPermissionRequest = -1;
							pendingPermissionRequestCode = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionRequestCode = -1;
					}
				};
				showConfirmDialog(confirmMessage, listener, onCancel);
			}
			else ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
		}
		else {
			switch (type) {
				case SET_RINGTONE: setAsSound(position, RingtoneManager.TYPE_RINGTONE); break;
				case SET_NOTIFICATION_SOUND: setAsSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
				case SET_ALARM_SOUND: setAsSound(position, RingtoneManager.TYPE_ALARM); break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionRequestCode = -1;
		}
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50; onActivityResult picks the request up on return. Declining or cancelling clears it.
	 */
	private void requestWriteSettingsPermission(final int type, final int position) {
		pendingPermissionRequest = type;
		pendingPermissionRequestCode = position;
		String confirmMessage = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingPermissionRequest = -1;
					pendingPermissionRequestCode = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionRequestCode = -1;
			}
		};
		showConfirmDialog(confirmMessage, listener, onCancel);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener onCancel) {
		// OK and Cancel share one listener, which tells them apart by the which argument; a
		// back-press cancel goes to onCancel.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

	/**
	 * Bundle keys for the state saved in onSaveInstanceState and read in onCreate.
	 */
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATUS_TEXT = "StatusText";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";

	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

	/**
	 * One toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * Gate used by the controls, the seek bar and the service receiver: true only when both exist
	 * and the service's list matches this screen's list.
	 */
	private boolean isServiceOnCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Asks the manager service to load the saved JSON playlist; the result comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMs) {
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288572.PlaylistManager.action.LOAD", null,
				this, Audio288572_PlaylistManager.class);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288572_playlist.json");
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	/**
	 * playerBound is true from onServiceConnected until unbind or disconnect. playerBindRequested
	 * is true from bindService until onStop.
	 */
	private boolean playerBound = false;
	private boolean playerBindRequested = false;
	/**
	 * Feature switches checked when building and handling the context and options menus.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareOptionEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread,
	 * including those from metadata callbacks.
	 */
	private final Handler uiHandler = new Handler();

	private int lastRotation = -1;

	/** Audio service management */

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder activityBinder = (ServiceBinder) binder;
			audioService = (AudioService) activityBinder.serviceRef.get();
			playerBound = true;

			updateSeekBar();

			// If the player is paused, start blinking the time indicator
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// If the service has no list, hand it this activity's list
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// If the service already has this list, use the service's copy
				else if (playlist.matches(serviceList)) {
					// The service's copy keeps the live current index and state, so the adapter is
					// pointed at it too.
					playlist = serviceList;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(serviceList);
				}
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			playerBound = false;
		}
	};

	/**
	 * Points the cache service at this activity's cache data file, then checks the cache entries
	 * against the files on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder activityBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) activityBinder.serviceRef.get();
			cacheBound = true;

			// Switch cache to this activity
			audioCacheService.switchCache(CACHE_DATA_FILENAME);
			updateCacheStates();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Only the bound flag changes on disconnect; audioCacheService keeps its last
			// reference.
			cacheHelper = null;
		}
	};

	// Toggles the current time display while playback is paused
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio288572.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private void startBlinking() {
		if (blinkHandler != null) blinkHandler.start();
	}

	/**
	 * Makes the time visible again because the blink may have stopped while the view was hidden.
	 */
	private void stopBlinking() {
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Runs inside CacheCheckTask's background work because it touches the file system. It is false
	 * without a bound cache service or with an empty key.
	 */
	private boolean isCachedFilePresent(String audioKey) {
		return audioCacheService != null && audioKey != null && audioKey.length() > 0
				&& new File(audioCacheService.getFilePath(audioKey)).exists();
	}

	/**
	 * The activity is given to the task before execute, since doInBackground reads the playlist
	 * and services from it.
	 */
	private void updateCacheStates() {
		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
		}
		cacheCheckTask = new CacheCheckTask();
		cacheCheckTask.audio = this;
		cacheCheckTask.execute();
	}

	/** Checks the cache entries of the playlist against the files and the player state */
	final class CacheCheckTask extends AsyncTask {
		Audio288572 audio;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean somethingChanged = false;
			final Playlist playlist = audio.playlist;
			final AudioService audioService = audio.audioService;
			final AudioCacheService audioCacheService = audio.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				boolean canDeleteFiles = NetworkUtils.isCacheEnabled();
				boolean canStartDownload = NetworkUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean isMyPlaylist = playlist.matches(audioService.getPlaylist());
					// When the service plays another list, tracks are compared against
					// AudioItem.empty() instead of the service's item.
					AudioItem currentTrack = isMyPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int n = playlist.size();
					// isCancelled is checked before each item, so a cancel stops the loop between
					// items.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null) {
							String audioKey = trackItem.uri;
							boolean isCurrentTrack = trackItem.isSameAs(currentTrack);
							if (audioCacheService.contains(audioKey)) {
								CacheItem item = audioCacheService.getItem(audioKey);
								if (item.complete && !(canDeleteFiles && audio.isCachedFilePresent(audioKey))) {
									audioCacheService.setComplete(audioKey, false);
									somethingChanged = true;
								}
								CacheItem.CacheState status = item.state;
								if (canStartDownload && status == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										audioCacheService.download(trackItem.uri, false, false);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									if (!isMyPlaylist || !isCurrentTrack) {
										audioCacheService.setStatus(audioKey, CacheItem.CacheState.STOPPED);
										somethingChanged = true;
									}
								}
							}

							// The current track's status is written on every pass while it plays
							// or is paused, which also reports a change and triggers a redraw.
							if (isMyPlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(audioKey, CacheItem.CacheState.STREAMING);
										somethingChanged = true;
									}
									else {
										audioCacheService.setStatus(audioKey, CacheItem.CacheState.PLAYING);
										somethingChanged = true;
									}
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(audioKey, CacheItem.CacheState.PAUSED);
									somethingChanged = true;
								}
							}
						}
					}
				}
				else {
					int n = playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null) {
							String audioKey = trackItem.uri;
							if (audioCacheService.contains(audioKey)) {
								CacheItem item = audioCacheService.getItem(audioKey);
								if (item.complete && !(canDeleteFiles && audio.isCachedFilePresent(audioKey))) {
									audioCacheService.setComplete(audioKey, false);
									somethingChanged = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(somethingChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean somethingChanged = (Boolean) result;
			// A cancelled task leaves the list as it is; otherwise the adapter is redrawn only
			// when an entry changed.
			if (!isCancelled() && somethingChanged) {
				if (audio.recyclerView != null) {
					RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Accepts only the three RingtoneManager types the context menu uses; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeString;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeString = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeString = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeString = getString(R.string.alarm_sound); break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeString;
	}

	/** BroadcastReceiver receives messages from the SetRingtoneService **/

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	// ////////////// Broadcast receivers /////////////////////////////////////

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isServiceOnCurrentPlaylist()) {
				if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
					// Paused starts the blink; Playing restarts the seek bar updates; Preparing
					// shows the new title with time 0:00; Stopped resets the seek bar and blanks
					// the title unless it shows the no_track text.
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
					}
					// Refresh the list in case the cache changed
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) adapter.notifyDataSetChanged();
					updateCacheStates();
				}
				else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String trackTitle = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. While stopped, any other text is replaced by
					// an empty title, unless the title shown is already no_track.
					if (trackTitle == null || trackTitle.length() == 0) {
						trackTitle = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
					setTrackTitle(trackTitle);
				} else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {

				}
				else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
					String msg = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
					if (msg != null) setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Applies the manager's results. LOADED and EXPANDED both take the manager's list, keep the
	 * saved modes, reconcile the service's current track and redraw. Only LOADED saves the list
	 * again. NOT_LOADED falls back to expanding from the resource arrays, and ERROR_EXPANDING
	 * hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Receive messages for the playlist loading
			String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.Audio288572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local list is replaced: the service counts as running this
				// screen's list if it has no list or its list matches the old local one.
				boolean serviceRunning = (audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist thePlaylist = Audio288572_PlaylistManager.getCurrentPlaylist();
				if (thePlaylist != null) {
					playlist = thePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (serviceRunning) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// A paused player on this list restarts the blinking time after the reload.
					if (audioService != null && isServiceOnCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.selroren.dsfchgktjigbf.Audio288572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceRunning = (audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist thePlaylist = Audio288572_PlaylistManager.getCurrentPlaylist();
				if (thePlaylist != null) {
					playlist = thePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (serviceRunning) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The expand intent sets SAVE_AFTER_EXPANDING, so this branch does not save again;
				// it only stops the spinner.
				hideRefreshButton();
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288572.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stringStatus = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
				if (stringStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshButton();
						break;
					}
				}
			}
		}
	}

	// Passes a freshly loaded playlist to the service, keeping the service's current track selected
	private void setPlaylist(Playlist newPlaylist) {
		// Both callers assign the field before calling, so playlist and newPlaylist are the same
		// object here. A service playing an unrelated list keeps it, because the method returns
		// before handing anything over. A matching list carries over the service's current track
		// and player state.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.matches(newPlaylist)) return;
					int index = serviceList.getCurrentIndex();
					// The service's own current index is trusted only if it points, in the new
					// list, at the item the service reports as current. Otherwise the item is
					// looked up in the new list, first by identity and then by URL, so a reloaded
					// list with new item objects still finds the playing track.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// For example, if the service was at index 3 on item X and a reload
							// moved X to index 5 as a new object, indexOf finds nothing and
							// indexOfUri returns 5.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else index = -1;
					}
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Seeds the manager with a playlist built without the resource arrays but with the path and
	 * saved modes, then passes the resource array ids for it to expand and asks it to save the
	 * result to the JSON file. The spinner runs until the broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288572.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio288572_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio288572/playlist_772388_703316_288572";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio288572_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio288572_track_files);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio288572_track_titles);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio288572_track_descriptions);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio288572_track_types);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288572_playlist.json");
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshButton();
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist. It then scrolls to
	 * the row stored by savePlaylistState. A pending auto-play starts track 0 if the service is
	 * stopped, or paused on another list.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio288572));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int entryIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(entryIndex);
				}
			}
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean myPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !myPlaylist)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		// valueOf returns a constant or throws, so the fallbacks below run only when
		// getSharedPreferences returns null.
		SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					sharedPreferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) repeatMode = playlist.repeatMode;
			else if (audioService != null) repeatMode = audioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		// Same pattern as getRepeatMode, with SEQUENTIAL as the stored default.
		SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					sharedPreferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, in this activity's own preferences,
	 * separate from AUDIO_PREFERENCES_NAME. For example, with rows 4 to 9 fully visible it stores
	 * 4, and refreshList scrolls back to row 4. Player state and current index are stored when a
	 * playlist exists, and commit writes synchronously.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The track is looked up through the adapter, so nothing plays before refreshList has attached
	 * one. The index goes both into the local list and into the play intent. trackTitleView is
	 * nulled so updateSeekBar reads the new title. If not bound yet, the same intent is used to
	 * bind.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = (adapter != null) ? adapter.getItem(index) : null;
		if (trackItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(TRACK_INDEX_KEY, index);
				startService(intent);
				trackTitleView = null;
				if (!playerBound) {
					playerBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else updateSeekBar();
			}
		}
	}

	/**
	 * The playlist object reaches the manager through its static setter; the intent carries only
	 * the file name. The manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288572.PlaylistManager.action.SAVE", null,
				this, Audio288572_PlaylistManager.class);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288572_playlist.json");
		Audio288572_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * For example, with lastBadHtml "x" a request for "x" returns false, "y" returns true, and
	 * null returns false.
	 */
	private boolean isNewBadHtml(String html) {
		// If an HTML fetch has already returned bad results, only retry if a different page is requested
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Puts a progress view in place of the refresh icon. Without a menu item yet, it records the
	 * request for onCreateOptionsMenu instead.
	 */
	private void showRefreshButton() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
			startProgressWhenReady = false;
		}
		else startProgressWhenReady = true;
	}

	private void hideRefreshButton() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Reorders the local list when shuffling is switched on. The service's list is reshuffled only
	 * when its order differs from the local one, so a shared object is not shuffled twice. The
	 * mode is saved for the next visit, and a toast appears only for non-empty text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist audioList = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioList != null) {
			audioList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioList.hasSameOrder(playlist))) {
				audioList.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) showToast(text);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		// The service, the local list, the indicator and the saved preference are all updated, so
		// every later reader sees the new mode.
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences sharedPreferences = getSharedPreferences(AUDIO_PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) showToast(text);
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when no title view is found, so the text still reaches the
		// saved bundle.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	/**
	 * Returns true when the telephony service is unavailable, and otherwise only for devices with
	 * a phone radio. It hides the ringtone item in the context menu and refuses ringtones in
	 * setAsSound.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Needs mounted external storage and a valid position. Live streams are refused, and so are
	 * ringtones on a device without a phone radio. Otherwise SetRingtoneService gets the item, the
	 * playlist folder and the RingtoneManager type, and reports back through SetRingtoneReceiver's
	 * actions.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem selectedItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else { Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The total and current time views are looked up lazily on first use and cached afterwards.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) currentTimeView.setText(timeText);
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * May run from a fetch callback. It clears the fetch state at once and posts the dialog work
	 * to the UI thread. A non-empty result puts the song title after two line separators, for
	 * example "Radio", a blank line, then "Tune". It also builds a five-line status block: online
	 * state, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
	 * blanked because stream info carries none.
	 */
	private void showTrackInfo(final AudioItem trackItem, final TrackInfo2 trackInfo) {
		// Null out the gettingTrackInfo attributes used to restore state
		gettingTrackItem = null;
		metadataTask = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					// The result is compared with TrackInfo2.empty() by reference, so only that
					// returned instance counts as empty.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = trackItem.title + lineSeparator + lineSeparator +
									trackInfo.getSongTitle();
						}
						else trackInfoTitle = trackItem.title;
						trackInfoShoutcast = trackInfo.online != 0 ? getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline);
						trackInfoShoutcast += lineSeparator;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
								trackInfo.uniqueListeners);
						trackInfoShoutcast += lineSeparator;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						trackInfoShoutcast += lineSeparator;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						trackInfoShoutcast += lineSeparator;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Picks the icon and tint for each mode: the single-track icon for ONE_TRACK, the plain icon
	 * for the others, and the active colour for either repeating mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * SEQUENTIAL restores the plain icon in the inactive colour, while SHUFFLE keeps the current
	 * drawable and only tints it active.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// set the button visibility
		boolean threadIsRunning = isPlaying && isServiceOnCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) playButton.setVisibility(threadIsRunning ? View.GONE : View.VISIBLE);
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setVisibility(threadIsRunning ? View.VISIBLE : View.GONE);
	}

	/**
	 * Both start with the same value; applyToolbarTheme replaces them before the indicators are
	 * drawn.
	 */
	private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;

	/**
	 * A value of -1 takes the control colour from the toolbar theme attribute when one resolves;
	 * any other value is used as given. The inactive colour is the theme's secondary colour for
	 * that base. Shuffle and repeat start inactive here; their update methods change them later.
	 */
	private void applyToolbarTheme(int toolbarTheme) {
		if (toolbarTheme == -1) {
			int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr));
			}
		}
		else activeColor = toolbarTheme;

		inactiveColor = activeColor;
		int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr), activeColor);
		}

		ImageView playIndicator = (ImageView) findViewById(R.id.play);
		if (playIndicator != null) playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
		if (pauseIndicator != null) pauseIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(activeColor);

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) currentTime.setTextColor(activeColor);

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) totalTime.setTextColor(activeColor);
	}

	@Override
	public void onItemClick(int index) {
		// Negative positions from the adapter are ignored.
		if (index >= 0) {
			playTrack(index);
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && hasCellularPhone()) {
				menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareOptionEnabled) menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	// Context menu groups; the first three also serve as permission request codes
	private final static int SET_RINGTONE = 1;
	private final static int SET_NOTIFICATION_SOUND = 2;
	private final static int SET_ALARM_SOUND = 3;
	private final static int SHARE = 4;
	private final static int TRACK_INFO = 6;
	private final static int CACHE_PLAY = 11;
	private final static int CACHE_ENQUEUE = 12;
	private final static int CACHE_CANCEL = 13;
	private final static int PLAYER_PLAY = 14;
	private final static int PLAYER_ENQUEUE = 15;
	private final static int PLAYER_PAUSE = 16;
	private final static int PLAYER_STOP = 17;
	private final static int PLAYER_RESTART = 18;
	private final static int CACHE_DELETE = 19;

}
