/*
 * Drives one audio playlist screen: it builds the playlist from resources or asks
 * Audio287620_PlaylistManager to load or expand it, then keeps that playlist in step with the
 * bound AudioService (playback) and AudioCacheService (downloaded copies). Playback commands go
 * out as service intents, and state comes back through broadcasts that update the seek bar, title,
 * buttons and list rows. The track context menu encodes the action in the group id and the list
 * position in the item id, and onContextItemSelected decodes both. Track info is fetched in
 * onPrepareDialog while a progress dialog shows, then shown from fields saved across recreation.
 * Ringtone, notification and alarm sounds go through a settings-write check, then a storage
 * permission, then SetRingtoneService.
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
 * Listens for its own control buttons, list row taps and list row long presses; the adapter
 * created in refreshAdapter gets this activity for all three roles.
 */
public class Audio287620 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackContextMenuListener {

	private static boolean sInitialized = true;
	/**
	 * Static, so the parent-reachable answer is worked out once and shared by every instance of
	 * this screen, including ones recreated after rotation.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * "Audio".toLowerCase() gives "audio", so this always returns "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Shuffle mode name; stored with the repeat mode in the PREFS_NAME file, which outlives this
	 * screen, so both modes persist across launches.
	 */
	public static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	public static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * These three go to getPreferences (this activity's private store), written by
	 * saveScrollPosition; only the list index is read back, by refreshAdapter.
	 */
	public static final String PREF_LIST_INDEX = "listIndex";
	public static final String PREF_PLAYER_STATE = "playerState";
	public static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREFS_NAME = "com.selroren.dsfchgktjigbf.AudioActivity";
	/**
	 * Keys for onSaveInstanceState and onCreate; they carry the track-info dialog, the refresh
	 * spinner and the status line across recreation.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Codes 1 to 3 serve twice: as the storage permission request code and as the switch value in
	 * setSoundWithPermission, so each maps to one sound type.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
	/**
	 * Result code for the system write-settings screen; onActivityResult then resumes whichever
	 * sound request was pending.
	 */
	private static final int REQUEST_WRITE_SETTINGS_FOR_ANY = 50;

	/**
	 * Sent to SetRingtoneService as the RINGTONE_TYPE extra and mapped to a label by
	 * getRingtoneTypeName, which throws for any other value.
	 */
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM = 4;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private int toolbarColor;
	/**
	 * Last text put in the title line by setTrackTitle; saved in the bundle so the title survives
	 * recreation.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every playback
	 * path checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * The inflated track-info layout; onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Filled by showTrackInfo or the listener classes below, read by onPrepareDialog; an empty or
	 * null value hides that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null from the context menu until a result arrives or
	 * the fetch is cancelled. It is saved as a parcelable so a recreated screen can restart the
	 * fetch.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Written by TrackInfoDownloadListener.onError and compared by isNewHtml; volatile so a write
	 * from any thread is seen by the next read.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	// set when the first track should start as soon as the service and playlist are ready
	private boolean scrollPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null before the menu exists or when refresh is hidden;
	 * refreshSpinning remembers a spin requested while it was null.
	 */
	private MenuItem refreshItem;
	private boolean refreshSpinning;
	private boolean refreshAvailable;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoader cacheLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate looks up the app label resource; the share paths use it for their fallback
	 * text.
	 */
	int labelId = -1;
	/**
	 * Both -1 when no sound request is pending; the permission and settings callbacks read them
	 * and always reset them to -1 once done.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Defaults until applyTheme derives real colors from the toolbar theme or from a toolbar image
	 * swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound is set only once the connection is up; serviceBinding blocks a second
	 * bindService while one is in flight, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean titleVisible = false;
	/**
	 * Made while the activity is built on the main thread, so posted runnables touch views and
	 * dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio287620_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Saves enough to rebuild the track-info dialog or its pending fetch after recreation; the
	 * scroll offset is read from the live view only while the dialog is showing, otherwise the
	 * last stored offset is skipped.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshAvailable);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Connection to AudioService; the binder holds a reference to the service, which this screen
	 * then drives directly and through intents.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Casts assume the binder is a ServiceBinder whose reference holds an AudioService; a
			// binder of another type would throw here.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A paused service shows a blinking time so the paused state is visible on connect.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Reconciles the two playlists: an empty service takes ours; a matching service list
			// replaces ours so both share one current index and state; any other list is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// A start requested before the service was connected is carried out here, then
				// cleared so it runs only once.
				if (scrollPending) {
					playTrack(0);
					scrollPending = false;
				}
			}
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; each audio screen keeps its own cache file, selected by
	 * name on connect.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// The cache must be switched before updateCacheStates, since the sync reads entries
			// from the current cache.
			audioCacheService.switchCache("Audio287620_cache.dat");
			updateCacheStates();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible; titleVisible holds the
	 * next state, so ticks alternate show and hide.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Restores the time view to visible so stopping never leaves it hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar lazily because onStop clears it, then shows position 0 and "0:00".
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * theme is a color, or -1 to take the text color of the toolbar theme; the inactive color is
	 * the theme's secondary shade of the active one. For example onToolbarSwatchReady passing -1
	 * falls back to the toolbar theme text color.
	 */
	private void applyTheme(int theme) {
		int toolbarTheme, resId;
		if (theme == -1) {
			resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
			}
		}
		else {
			activeColor = theme;
		}
		inactiveColor = activeColor;

		// Shuffle and repeat start inactive; updateShuffleIndicator and updateRepeatIndicator swap
		// in the active color when a mode is on.
		toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * If the menu item exists the spinner view is set now; otherwise refreshSpinning is set and
	 * onCreateOptionsMenu starts the spin once the menu is built.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action_view);
			refreshSpinning = false;
		}
		else refreshSpinning = true;
	}

	/**
	 * Clearing the flag too stops a spin from starting when the menu is built later.
	 */
	void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshSpinning = false;
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the list
	 * index saved by saveScrollPosition.
	 */
	void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio287620));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int i = prefs.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(i);
			}
			// A pending start fires only when the service is stopped, or paused on a different
			// playlist; && binds tighter than ||, so a paused service on this same list keeps its
			// track.
			if (scrollPending) {
				if (playlist != null && audioService != null) {
					boolean same = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !same) {
						playTrack(0);
					}
					scrollPending = false;
				}
			}
		}
	}

	/**
	 * The playlist goes to the manager through its static holder, not the intent; the intent
	 * carries only the action and the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager.action.SAVE",
				null, this, Audio287620_PlaylistManager.class);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio287620_playlist.json");
		Audio287620_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions, such as a row no longer bound to the adapter, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Moves the cursor, gives the service this playlist and starts it with the tapped index;
	 * binding follows if not yet bound, and onServiceConnected then refreshes the seek bar.
	 */
	private void playTrack(int position) {
		PlaylistAdapter adapter;
		AudioItem item;

		if (playlist != null)
			playlist.setCurrentIndex(position);
		adapter = (PlaylistAdapter)recyclerView.getAdapter();
		item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes the next updateSeekBar call setTrackTitle, so
			// the new track's text appears.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The group id picks the action and the item id carries the row position, which
	 * onContextItemSelected reads back; the track-info entry is added only when the item exists.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Ringtone needs a phone radio; see hasTelephony for the null case.
			if (ringtoneEnabled && hasTelephony()) {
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
	}

	/**
	 * True only when this screen's playlist matches the one the service holds; many controls and
	 * broadcasts act only then.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Decodes the menu item: its id is the row position, its group the action. Groups 1 to 3 set a
	 * sound, 4 shares, 6 opens track info, 11 to 13 download or cancel, 14 and 15 play, 16 to 18
	 * pause, stop or rewind, 19 deletes the cached copy.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1:
				// Writing system settings is checked first; only with that allowed does the
				// storage permission step run, or the request waits for the settings screen
				// result.
				if (ringtoneEnabled) {
					boolean canWrite = canWriteSettings();
					if (canWrite) {
						setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
					}
					else {
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					boolean canWrite = canWriteSettings();
					if (canWrite) {
						setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
					}
					else {
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					boolean canWrite = canWriteSettings();
					if (canWrite) {
						setSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
					}
					else {
						requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String message = buildNowPlayingText(audioItem);
							// An empty share text falls back to "listening to" with the app's
							// label.
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getLabel(this, labelId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// actual fetch.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Live streams and items that cannot be downloaded are skipped. With the
						// cache service bound the download is direct, otherwise an intent starts
						// the service; the last download flag and the AUTOPLAY extra are true
						// here.
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							}
							else {
								Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			// Same as group 11, with autoplay off.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							}
							else {
								Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; with it unbound nothing happens.
			case 13:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			case 14:
				playTrack(position);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(position);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			// Pauses only when the row is the current track of the playlist the service is
			// playing; other rows are ignored.
			case 16:
				if (audioService != null) {
					boolean playingCurrent = isPlayingPlaylist();
					if (playingCurrent) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
				}
				break;
			case 17:
				if (audioService != null) {
					boolean playingCurrent = isPlayingPlaylist();
					if (playingCurrent) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
				}
				break;
			// For the current track playback seeks to 0 as well; for any row the cached progress
			// resets to 0 when the cache service is bound, and the list redraws to show it.
			case 18:
				if (audioService != null && playlist != null) {
					boolean playingCurrent = playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					boolean refreshList = false;
					if (playingCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							String fromUri = playlist.getUri(position);
							audioCacheService.setProgress(fromUri, 0);
						}
						refreshList = true;
					}
					else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							refreshList = true;
						}
					}
					if (refreshList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy directly when bound, otherwise asks the cache service
			// through a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Posted to the handler so dialog work runs on the UI thread after the callback returns. A
	 * non-empty info adds the song title under the item title, separated by a blank line, and
	 * builds the listener and bitrate summary; the empty info gives just the title.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// TrackInfo2.empty() is compared by identity, so only that shared instance
					// counts as no data.
					if (info != null && info != TrackInfo2.empty()) {
						String lineSep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
						}
						else trackInfoTitle = item.title;
						trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) +
							lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
							getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// Steps of showTrackInfo that the track-info helpers call on their own: the task and pending
	// item are cleared, the scroll position is reset; the dialog itself is filled from the fields
	// in onPrepareDialog, so it needs no update of its own here.
	static void resetTrackInfoFields(Audio287620 audio) {
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
	}

	static void refreshTrackInfoViews(Audio287620 audio) {
		audio.trackInfoScrollY = 0;
	}

	static void updateTrackInfoDialog(Audio287620 audio) {
	}

	/**
	 * Builds "title (artist, album, year)" from the parts that are present, and appends the URI
	 * for remote items; an item without title uses its URI or "". For example title "Song", artist
	 * "Artist", no album or year gives "Song (Artist)", and the result is wrapped in the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		if (audioItem != null) {
			String nowPlaying = audioItem.title;
			String nowPlayingText;
			if (nowPlaying == null || nowPlaying.length() <= 0) {
				nowPlaying = audioItem.uri;
				if (nowPlaying != null && nowPlaying.length() > 0) {
					nowPlaying = audioItem.uri;
				}
				else nowPlaying = "";
				nowPlayingText = nowPlaying;
			}
			else {
				nowPlayingText = nowPlaying;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				String artist = audioItem.artist;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				String album = audioItem.album;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				String year = audioItem.year;
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else {
						if (hasAlbum) {
							nowPlayingText += album;
							if (hasYear) {
								nowPlayingText += ", " + year;
							}
						}
						else {
							if (hasYear) {
								nowPlayingText += year;
							}
						}
					}
					nowPlayingText += ")";
				}
				if (audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			}
			return getString(R.string.listening_to, nowPlayingText);
		}
		else return getString(R.string.listening_to,
				"");
	}

	/**
	 * False when the cache service is unbound or the URI is empty; otherwise checks the service's
	 * file path on disk.
	 */
	private boolean cacheFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Hands newPlaylist to the service while keeping the track it plays. The index is recovered
	 * only when the service's list differs from this screen's current one yet matches the new one;
	 * a service list matching neither leaves the service untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceOldPlaylist = audioService.getPlaylist();
			if (serviceOldPlaylist != null) {
				if (!serviceOldPlaylist.isEqualTo(playlist)) {
					if (!serviceOldPlaylist.matches(newPlaylist)) {
						return;
					}
					int oldPosition = serviceOldPlaylist.getCurrentIndex();
					// The old index is trusted only while it points, in the new list, at the item the
					// service is actually playing. Otherwise the active item is looked up in the new
					// list, first by identity and then by URI. -1 means it was not found, and the
					// index is then left as is.
					if (oldPosition == -1 || !AudioItem.areSame(
							newPlaylist.getItem(oldPosition), audioService.getCurrentItem())) {
						AudioItem activeItem = audioService.getCurrentItem();
						if (activeItem != null) {
							oldPosition = newPlaylist.indexOf(activeItem);
							if (oldPosition == -1) {
								oldPosition = newPlaylist.indexOfUri(activeItem.uri);
							}
						}
						else oldPosition = -1;
					}
					if (newPlaylist.isValidIndex(oldPosition)) {
						newPlaylist.setCurrentIndex(oldPosition);
					}
				}
				// The new list takes over the service's playback state, which saveScrollPosition
				// later stores.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Cancels a running sync before starting another, so at most one writes cache states at a
	 * time.
	 */
	private void updateCacheStates() {
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Reconciles cache entries with disk and playback off the UI thread and returns whether any
	 * entry changed. It snapshots the activity's playlist and services into locals first, so later
	 * changes to those fields do not affect a run already started.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio287620 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			final AudioCacheService audioCacheService = activity.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				boolean storageReady = NetworkUtils.isCacheEnabled();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				// With the player bound, each entry is checked for a vanished file, a queued
				// download, stale playing marks and the active track's state; without it only the
				// vanished-file check runs.
				if (audioService != null) {
					boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
					AudioItem activeItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int n = playlist.size();
					changed = false;
					// The loop checks isCancelled on each pass, so updateCacheStates or onStop can
					// stop it early.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean itemIsActive = audioItem.isSameAs(activeItem);
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// An entry marked complete loses that mark when the cache is
								// disabled or its file is missing.
								if (cacheItem.complete && !(storageReady && activity.cacheFileExists(uri))) {
									audioCacheService.setComplete(uri, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries restart only when NetworkUtils allows downloads,
								// and never for live streams.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										audioCacheService.download(audioItem.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingPlaylist || !itemIsActive)) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The active track's entry mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped player leaves it as
							// set above.
							if (playingPlaylist && itemIsActive) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					int n = playlist.size();
					changed = false;
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).complete
									&& !(storageReady && activity.cacheFileExists(uri))) {
								audioCacheService.setComplete(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// A cancelled task never touches the list; otherwise rows redraw only when something
			// changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is; commit writes at once, so the value
	 * is in place before another screen reads it.
	 */
	void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveScrollPosition();
		this.retainingInstance = false;
	}

	/**
	 * False for a null URI or one equal to lastBadHtml; onPrepareDialog then shows empty stream
	 * info instead of fetching again.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	private String getRingtoneTypeName(int type) {
		String name;
		switch(type) {
			case TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		SubMenu submenu;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						item = submenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						item = submenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						item = submenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						item = submenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Managed dialogs are built once per id and reused until removeDialog; the progress dialog is
	 * removed after each fetch so the next showDialog builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case(DIALOG_TRACK_INFO):
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface di, int which) {
								// Clearing the flag on OK or cancel tells onSaveInstanceState not
								// to restore this dialog.
								Audio287620.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface di) {
								Audio287620.this.showingTrackInfo = false;
							}
						})
						.create();
				break;
			case(DIALOG_GETTING_TRACK_INFO):
				dialog = new ProgressDialog(this);
				ProgressDialog pd = (ProgressDialog)dialog;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						// Cancelling the progress dialog cancels the fetch and clears the pending
						// item, so a late result is not awaited.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs before every display. For track info each section's heading, line and text show only
	 * when its field is non-empty. For the progress dialog the fetch starts here, so a recreated
	 * screen restarts it from the restored pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case(DIALOG_TRACK_INFO):
				TextView titleText;
				TextView artistText;
				View artistHeading;
				View artistLine;
				TextView albumText;
				View albumHeading;
				View albumLine;
				TextView yearText;
				View yearHeading;
				View yearLine;
				TextView shoutcastText;
				View shoutcastHeading;
				View shoutcastLine;
				TextView descriptionText;
				View descriptionHeading;
				View descriptionLine;
				if (this.showingTrackInfo && this.trackInfoView != null) {
					titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						}
						else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					artistLine = trackInfoView.findViewById(R.id.artist_line);
					artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					albumHeading = trackInfoView.findViewById(R.id.album_heading);
					albumLine = trackInfoView.findViewById(R.id.album_line);
					albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					yearHeading = trackInfoView.findViewById(R.id.year_heading);
					yearLine = trackInfoView.findViewById(R.id.year_line);
					yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					descriptionLine = trackInfoView.findViewById(R.id.description_line);
					descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog lays out; scrolling
								// earlier would be clamped to the unlaid view.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case(DIALOG_GETTING_TRACK_INFO):
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					// Live streams fetch stream metadata from the URI unless that URI is blocked
					// by isNewHtml.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingTrackItem = item;
							TrackInfoDownloadListener listener = new TrackInfoDownloadListener(this, item);
							MetadataFetchTask task = new MetadataFetchTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
						else showTrackInfo(item, TrackInfo2.empty());
					}
					else {
						pendingTrackItem = item;
						TrackInfoLoadedListener listener = new TrackInfoLoadedListener(this, item);
						// Bundled assets live under the playlist folder when there is one; for
						// example folder "music" and URI "a.mp3" open "music/a.mp3".
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(listener);
							trackInfoTask = task;
							try {
								String s = item.uri;
								String folder = (playlist != null ? playlist.folder : null);
								if (folder != null && !"".equals(folder))
									s = folder + "/" + s;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(s)});
							}
							catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new ShowTrackInfoRunnable(this, item));
								}
							}
						}
						else {
							// Other items are read as files from their URI.
							FileMetadataTask task = new FileMetadataTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// No pending item means nothing to fetch; the posted runnable closes the
					// progress dialog and shows a toast.
					if (handler != null) {
						handler.post(new UnableToGetTrackInfoRunnable(this));
					}
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Maps each storage request code to its sound type when granted; a denial does nothing more.
	 * The pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Back from the settings screen: if writing is now allowed the pending request continues to
	 * the storage step, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_WRITE_SETTINGS_FOR_ANY) {
			boolean accessCriticalSettings;
			accessCriticalSettings = canWriteSettings();
			if (accessCriticalSettings) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// AndromoActivity uses the first entry as the Up target.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Order matters: super sets the layout and toolbar, so the stub, buttons and list can be
	 * found; state is restored before the playlist source is chosen, because that choice reads the
	 * restored flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio287620_activity_title);
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// -1 keeps the id from the layout itself on the inflated controls, so later lookups by
			// that id still work.
			musicControls.setInflatedId(-1);
			View view = musicControls.inflate();
			if (view == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton b = (ImageButton)findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (labelId == -1) {
			labelId = AppInfo.getLabelId(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			// True when a fetch was pending or the dialog was open; both block the normal 24-hour
			// load age below.
			restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			refreshAvailable = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		else {
			restoringTrackInfo = false;
		}
		scrollPending = false;
		// When the manager is already loading or expanding, another load is not started and its
		// broadcast is awaited.
		boolean loadFile = !Audio287620_PlaylistManager.isLoadingOrExpanding(this);
		if (loadFile) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio287620_track_types,
					R.array.Audio287620_track_files);
			if (playlistExpandable) {
				refreshAvailable = true;
				// 86400000 ms is 24 hours (24 × 60 × 60 × 1000); while track info is being
				// restored 0 is passed instead.
				loadPlaylistFromManager(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				// A fixed playlist is built directly from resource arrays with the stored shuffle
				// and repeat modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio287620/playlist_772388_703316_287620";
				expander = expander.fromResources(this, R.array.Audio287620_track_files,
						R.array.Audio287620_track_titles, R.array.Audio287620_track_descriptions,
						R.array.Audio287620_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else {
			// On a fresh start the flags still come from the resources; after recreation they were
			// restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio287620_track_types,
						R.array.Audio287620_track_files);
				refreshAvailable = playlistExpandable;
			}
			if (Audio287620_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
		WindowManager windowManager =
				(WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyTheme(-1);
	}

	/**
	 * maxAgeMillisecs goes to the manager with the file name; the reply arrives as a broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistFromManager(long maxAgeMillisecs) {
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager.action.LOAD",
				null, this, Audio287620_PlaylistManager.class);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
				"Audio287620_playlist.json");
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Shows share as an action or removes it, and keeps refresh only for expandable playlists; a
	 * spin requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshAvailable) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base adds the shared Preferences item last.
		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	/**
	 * Cancels any running track-info fetch so its result does not reach a destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Shuffle items report unhandled after applying the mode, so the call goes on to super. Share
	 * text prefers the service's now-playing text plus any remote URI, then the playlist's current
	 * item, then the app label.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as if it were a track.
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem activeItem = audioService.getCurrentItem();
					if (activeItem != null && activeItem.isRemote()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + activeItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
				String text = message.length() == 0
						? getString(R.string.listening_to, AppInfo.getLabel(this, labelId)) : message;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean isParentReachable() {
		// The answer is cached in the static checker, so it is worked out once.
		return parentChecker.isReachable(this, "material");
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only a phone type of NONE returns
		// false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Dispatches by view id. Play gives the service this playlist and the current index. Prev and
	 * next go to the service only while it plays this playlist; otherwise they move this
	 * playlist's cursor and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		int position;
		if (v == null) {
			return;
		}
		position = v.getId();
		if (position == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int i = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", i);
				intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventKey();
				getActivityTitleForAnalytics();
			}
		}
		else {
			if (position == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			else {
				if (position == R.id.stop) {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				else {
					if (position == R.id.prev) {
						if (isPlayingPlaylist()) {
							Intent intent = new Intent(audioService.getPreviousAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
						else {
							if (playlist != null) {
								playlist.previous();
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) adapter.notifyDataSetChanged();
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						}
					}
					else {
						if (position == R.id.next) {
							if (isPlayingPlaylist()) {
								Intent intent = new Intent(audioService.getNextAction(), null, this,
										audioService.getClass());
								startService(intent);
							}
							else {
								if (playlist != null) {
									playlist.next(Playlist.AdvanceReason.MANUAL);
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) adapter.notifyDataSetChanged();
								}
								else {
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						}
						else {
							if (position == R.id.indicator_shuffle) {
								Playlist.ShuffleMode playlistMode = getShuffleMode();
								if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
									setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
								}
								else {
									setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
								}
							}
							else {
								// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
								// with a toast for the new mode.
								if (position == R.id.indicator_repeat) {
									Playlist.RepeatMode res = getRepeatMode();
									switch(res) {
										case OFF:
											setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
													getString(R.string.repeating_current_song));
											break;
										case ONE_TRACK:
											setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
													getString(R.string.repeating_all_songs));
											break;
										case ALL_TRACKS:
											setRepeatMode(Playlist.RepeatMode.OFF,
													getString(R.string.repeat_is_off));
											break;
										default:
											break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the manager's replies. A loaded or expanded playlist replaces this screen's one,
	 * keeping the user's repeat and shuffle modes. A load miss starts an expand; an expand error
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean playerIsActive;
			Playlist.ShuffleMode backupShuffle;
			Playlist.RepeatMode backupRepeat;
			String activeStatus;
			PlaylistStatus status;
			Playlist newPlaylist;
			final String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced, since matches compares against the
				// old one; a service with no playlist counts as active.
				playerIsActive = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				backupRepeat = getRepeatMode();
				backupShuffle = getShuffleMode();
				newPlaylist = Audio287620_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = backupRepeat;
					playlist.shuffleMode = backupShuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateIndicators();
					// A loaded playlist is saved back through the manager.
					savePlaylist();
					if (playerIsActive) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}

			if ("com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			// No save here: expandPlaylist asks the manager to save after expanding.
			if ("com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				playerIsActive = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().matches(playlist));
				backupRepeat = getRepeatMode();
				backupShuffle = getShuffleMode();
				newPlaylist = Audio287620_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = backupRepeat;
					playlist.shuffleMode = backupShuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateIndicators();
					if (playerIsActive) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}

			if ("com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			if ("com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager.broadcast.ERROR".equals(action)) {
				activeStatus = intent.getStringExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
				if (activeStatus != null) {
					// valueOf throws for a status name that PlaylistStatus lacks.
					status = PlaylistStatus.valueOf(activeStatus);
					switch (status) {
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

	private boolean canWriteSettings() {
		// Before Android M there is no write-settings permission, so the check passes.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
		  Settings.System.canWrite(this) :
		  true;
	}

	/**
	 * Records the request, then asks the user; OK opens the system screen for this package, and
	 * the reply arrives in onActivityResult. Cancel, dismiss or any other button clears the
	 * pending pair.
	 */
	private void requestWriteSettingsPermission(int switchSet, int position) {
		pendingRequestCode = switchSet;
		pendingItemIndex = position;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int i) {
					Intent intent;
					switch (i) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS_FOR_ANY);
							break;
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * Records the request, then needs storage access: with it the sound is set at once; without it
	 * the rationale dialog or the system prompt runs, and onRequestPermissionsResult finishes.
	 */
	private void setSoundWithPermission(int switchSet, int position) {
		pendingRequestCode = switchSet;
		pendingItemIndex = position;
		if (ContextCompat.checkSelfPermission(this,
		  Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int i) {
							switch (i) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestCode, not switchSet, is passed because the
									// listener runs later, when only the stored field holds the
									// code.
									ActivityCompat.requestPermissions(Audio287620.this,
									  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									  pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					});
			}
			else {
				ActivityCompat.requestPermissions(this,
				  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				  switchSet);
			}
		}
		else {
			switch(switchSet) {
				case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
					setRingtone(position, TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
					setRingtone(position, TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
					setRingtone(position, TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	private void showPermissionDialog(String message,
	  DialogInterface.OnClickListener clickListener,
	  DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Needs mounted external storage and a valid row. A live stream or a ringtone on a device
	 * without telephony gets a toast; otherwise SetRingtoneService gets the item, the playlist
	 * folder and the type.
	 */
	private void setRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item;
			if (playlist != null) {
				item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else {
						boolean unableToSet = !hasTelephony() && type == TYPE_RINGTONE;
						if (unableToSet) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							i.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(i);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * On return to the screen an expandable playlist follows the manager's stored status: EXPANDED
	 * expands again, SAVED reloads with a 24-hour age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio287620_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylistFromManager(86400000L);
				}
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause clears it again.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Seeds the manager with a playlist built from the path and current modes, passes the resource
	 * ids of the track arrays, asks it to save afterwards, and starts the refresh spinner.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio287620_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio287620/playlist_772388_703316_287620";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio287620_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio287620_track_files);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio287620_track_titles);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio287620_track_descriptions);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio287620_track_types);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
				"Audio287620_playlist.json");
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds the player with a START intent unless bound or binding, binds the cache, and registers
	 * each receiver only when its field is null; onStop unregisters and nulls them, so each start
	 * registers exactly once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service is bound alongside; its connection switches to this screen's cache
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy with it, then undoes every onStart
	 * step. The cached views are cleared so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio287620_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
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
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		// The time view is made visible in case blinking stopped it mid-hide.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means no swatch color, so the controls keep their background; a -1 foreground goes on
		// to applyTheme, which then uses the toolbar theme's text color.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		// Called from AndromoActivity.onCreate before any view lookup.
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the controls from player broadcasts, ignoring all of them unless the service plays
	 * this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
				intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the new title and the pause button and resets the time to
					// 0:00 before playback starts.
					case Preparing:
						if (audioService != null) {
							String nowPlaying = audioService.getNowPlayingText();
							setTrackTitle(nowPlaying);
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) { seekBar.setProgress(0); }
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked on stop, except when it already shows the no_track
						// placeholder.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// Each state change redraws the rows and resyncs cache marks such as PLAYING or
				// PAUSED.
				updateCacheStates();
			} else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) {
					return;
				}
				// The position goes to the seek bar as is; TimeFormatter renders the time text.
				int seekPosition = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.format(seekPosition));
			} else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; while stopped, real text is blanked
				// unless the title already shows that placeholder.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Stores the text even without a view, so onSaveInstanceState keeps it; the view is looked up
	 * lazily because onStop and playTrack clear it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Pause shows only while playing this screen's playlist; in every other case play shows, so
	 * exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingPlaylist = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies the mode to the service, the playlist, the indicator and the preference file in that
	 * order, then shows message when non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored name wins whenever the preference file is available, with OFF as the default; an
	 * unknown stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			String name = prefs.getString(PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * OFF and unknown modes use the inactive color; ONE_TRACK swaps in the repeat-one icon. Both
	 * ONE_TRACK and ALL_TRACKS end with the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Shuffles this playlist, then the service's playlist only when its order differs from this
	 * one, so a list shared by both is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		Playlist svcPlaylist;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameAsCurrent = playlist != null ? svcPlaylist.hasSameOrder(playlist) : false;
				if (!sameAsCurrent) {
					svcPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			String name = prefs.getString(PREF_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// Shuffle on keeps the current icon and only switches to the active color.
				case SHUFFLE:
					shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so rapid taps replace its text rather than queue new toasts.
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
	 * Refreshes position and time once a second, rescheduling itself only while the service plays;
	 * a -1 position shows 0:00.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public final void run() {
			int currentPosition;
			if (audioService != null) {
				if (seekBar != null) {
					currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Re-finds the seek bar each call, disables it unless the service plays this playlist, and
	 * otherwise sets max, position, times and the play/pause buttons; the once-a-second updater
	 * starts only while playing.
	 */
	private void updateSeekBar() {
		int duration, currentPosition;
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null ||
				!isPlayingPlaylist()) {
			seekBar.setEnabled(false);
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			// A cleared title view is the signal to refresh the title text from the service.
			if (titleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			currentPosition = audioService.getPosition();
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.format(currentPosition));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			duration = audioService.getDuration();
			if (duration != -1) {
				setTotalTime(TimeFormatter.format(duration));
			}
			else {
				setTotalTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(seekUpdater, 1000L);
			}
		}
		else {
			seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags seek, and only while this playlist plays; progress set by code
				// is ignored here.
				if (fromUser) {
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Routes a stream metadata result to showTrackInfo for the item it was created for.
	 */
	static final class TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {

		final Audio287620 audio;
		final AudioItem item;

		TrackInfoDownloadListener(Audio287620 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo2 info) {
			audio.showTrackInfo(item, info);
		}

		@Override
		public final void onError(String s, int code) {
			// For codes -1 and -3 the response text goes into lastBadHtml, which isNewHtml
			// compares against item URIs; other codes store nothing.
			switch (code) {
				case -3: 
				case -1: 
					// keep the response text for these error codes
					audio.lastBadHtml = s;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Fills the track-info fields from loaded data, using empty strings when nothing loaded, then
	 * swaps DIALOG_GETTING_TRACK_INFO for DIALOG_TRACK_INFO.
	 */
	static final class TrackInfoLoadedListener implements TrackInfoCallback {

		final Audio287620 audio;
		final AudioItem item;

		TrackInfoLoadedListener(Audio287620 audio1, AudioItem item) {
			audio = audio1;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			// DIALOG_GETTING_TRACK_INFO is removed before DIALOG_TRACK_INFO is shown so both are
			// never on screen together.
			audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
			// Clears the task and pending item first, so onSaveInstanceState no longer saves a
			// fetch in progress.
			Audio287620.resetTrackInfoFields(audio);
			audio.trackInfoTitle = item.title;
			if (info != null) {
				audio.trackInfoArtist = info.artist;
				audio.trackInfoAlbum = info.album;
				audio.trackInfoYear = info.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			// Resets the scroll so the new dialog opens at the top.
			Audio287620.refreshTrackInfoViews(audio);
			audio.showingTrackInfo = true;
			Audio287620.updateTrackInfoDialog(audio);
			audio.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Shows DIALOG_TRACK_INFO with only the item's own title and description, blanking the artist,
	 * album, year and shoutcast fields.
	 */
	static final class ShowTrackInfoRunnable implements Runnable {

		final Audio287620 audio;
		final AudioItem item;

		ShowTrackInfoRunnable(Audio287620 audio1, AudioItem item) {
			audio = audio1;
			this.item = item;
		}

		@Override
		public final void run() {
			// Closes the progress dialog before showing track info, so onCreateDialog builds a
			// fresh one on the next request.
			audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Audio287620.resetTrackInfoFields(audio);
			Audio287620.updateTrackInfoDialog(audio);
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			Audio287620.refreshTrackInfoViews(audio);
			audio.showingTrackInfo = true;
			audio.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Closes DIALOG_GETTING_TRACK_INFO and reports in a long toast that the track info could not
	 * be fetched.
	 */
	static final class UnableToGetTrackInfoRunnable implements Runnable {

		final Audio287620 audio;

		UnableToGetTrackInfoRunnable(Audio287620 audio1) {
			audio = audio1;
		}

		@Override
		public final void run() {
			// Reached when the progress dialog is prepared with no pending item.
			audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
