/*
 * Shows one fixed audio playlist with play, pause, previous, next, shuffle and repeat controls,
 * while playback runs in a bound AudioService and per-track download state lives in a bound
 * AudioCacheService. The list is either built from resource arrays or, when expandable, loaded,
 * expanded and saved by Audio288601_PlaylistManager, whose broadcasts install a new `playlist` and
 * merge it into the service. onStart binds both services and registers the receivers, and onStop
 * undoes all of it, so service fields and cached views may be null. Playback broadcasts drive the
 * seek bar, buttons and title, and CacheSyncTask recomputes cache states off the main thread.
 */
package com.selroren.dsfchgktjigbf;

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

import com.selroren.dsfchgktjigbf.Playlist.AdvanceReason;
import com.selroren.dsfchgktjigbf.Playlist.PlaylistExpander;
import com.selroren.dsfchgktjigbf.Playlist.ShuffleMode;
import com.selroren.dsfchgktjigbf.Playlist.ExpandMode;
import com.selroren.dsfchgktjigbf.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The same instance is the click listener for the control buttons and, through refreshList, the
 * adapter's item-click and context-menu listener. Button taps, row taps and row context menus
 * therefore all arrive at methods of this class.
 */
public class Audio288601 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Managed dialog ids. DIALOG_GETTING_TRACK_INFO_ID is the indeterminate progress dialog;
	 * showing it makes onPrepareDialog start the metadata fetch. DIALOG_TRACK_INFO_ID is the
	 * result dialog, which onPrepareDialog fills from the trackInfo fields.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings;
	 * onActivityResult matches it to resume the pending sound request.
	 */
	private static final int INTENT_REQUEST_CHECK_SETTINGS = 50;
	/**
	 * Each group id names a context-menu action, and the item id carries the playlist position.
	 * Groups 1 to 3 also serve as permission request codes: requestWriteStorage passes the group
	 * to requestPermissions, and onRequestPermissionsResult switches on the same values to pick
	 * the sound type. onCreateTrackContextMenu adds only groups 1 to 4 and 6, but
	 * onContextItemSelected handles the others as well.
	 */
	private static final int MENU_GROUP_SET_AS_RINGTONE_ID = 1;
	private static final int MENU_GROUP_SET_AS_NOTIFICATION_ID = 2;
	private static final int MENU_GROUP_SET_AS_ALARM_ID = 3;
	private static final int MENU_GROUP_SHARE_ID = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_ID = 11;
	private static final int MENU_GROUP_CACHE_ID = 12;
	private static final int MENU_GROUP_DELETE_CACHE_ID = 13;
	private static final int MENU_GROUP_STREAM_ID = 14;
	private static final int MENU_GROUP_PLAY_ID = 15;
	private static final int MENU_GROUP_PAUSE_ID = 16;
	private static final int MENU_GROUP_STOP_ID = 17;
	private static final int MENU_GROUP_SEEK_ZERO = 18;
	private static final int MENU_GROUP_DELETE_FILE_ID = 19;

	private static boolean sFirstLaunch = true;
	private int lastRotation = -1;
	/**
	 * Last text given to setTrackTitle. It is kept even when the title view isn't found, saved as
	 * StatusText in the instance state, and compared with the no_track string when playback stops.
	 */
	private String statusText;

	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable
	 * delegates to it.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created with the activity on the main thread. Runnables posted here from metadata-task
	 * callbacks therefore run on the UI thread, where dialogs are shown and removed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Only the latest CacheSyncTask is kept: updateCacheStates cancels the previous one before
	 * starting another, and onStop cancels and clears it.
	 */
	private CacheSyncTask infoTask;
	private CacheLoader cacheClient;
	private boolean cacheBound;
	/**
	 * Runs when the cache-service bind from onStart connects. It takes the service object out of
	 * the binder, loads the named cache file into it, and only then starts a CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast requires the binder to be a ServiceBinder whose serviceRef yields an
			// AudioCacheService; any other binder type throws ClassCastException here.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Loaded before updateCacheStates because the sync task's contains and getItem lookups
			// read this cache.
			audioCacheService.loadCache("Audio288601_cache.dat");
			updateCacheStates();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; onStart binds again whenever cacheBound is false.
			cacheBound = false;

			cacheClient = null;
		}
	};

	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private boolean serviceBound;
	private boolean serviceBindingStarted;
	/**
	 * Stores the playback service, then reconciles playlists. A service with no list, or an empty
	 * one, is given this screen's list. A service list that matches the local one is adopted, so
	 * both sides share one object. A service playing some other list is left untouched. Afterwards
	 * the seek bar, blink and mode indicators are brought in line.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			refreshSeekBar();

			// Receivers are unregistered while the screen is stopped, so a pause that happened
			// meanwhile sent no broadcast here. The blink is restarted from the service's current
			// state instead.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist service_playlist = audioService.getPlaylist();

				if (service_playlist == null || service_playlist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {

					// After this, shuffle, repeat and index changes made through `playlist` act on
					// the object the service plays. The adapter is pointed at it too, so rows show
					// the service's current track.
					if (playlist.matches(service_playlist)) {
						playlist = service_playlist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(service_playlist);
						}
					}
				}

				// A start request that waited for the connection plays track 0 once; clearing the
				// flag keeps a later reconnect from restarting playback.
				if (refreshOnConnect) {
					playTrackAt(0);
					refreshOnConnect = false;
				}
			}

			// The indicators come from the persisted preferences. getShuffleMode and getRepeatMode
			// read those before any playlist or service value.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView trackTitleView;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	// Blinks the current time while playback is paused.
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

		// Each tick shows the time label if blinkVisible is set and hides it otherwise, then flips
		// the flag. Starting from false, the first tick hides the label, the second shows it, and
		// so on. stopProgressBlink and onStop force the label visible again.
		@Override
		public final void run() {

			if (currentTimeView != null) {

				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * Polls the service position once a second. Each run updates the bar and label, and reposts
	 * itself only while isPlaying is true, so it stops on its own at pause or stop; refreshSeekBar
	 * restarts it. A position of -1 means the service has none, and the label then reads 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {

			if (audioService != null) {

				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	protected RecyclerView playlistRecycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * When true, the next refreshList or service connection starts track 0. onCreate sets it
	 * false, and both consumers clear it after use.
	 */
	private boolean refreshOnConnect;
	/**
	 * The refresh action item from the options menu. It is null before the menu exists or when
	 * needRefreshAction removed the item. showRefreshIcon and hideRefreshIcon swap its action
	 * view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshIcon runs before the menu exists, so that onCreateOptionsMenu shows the
	 * spinner later; it is kept across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the refresh item stays in the options menu. It is set only for an expandable
	 * playlist and kept across recreation.
	 */
	private boolean needRefreshAction;
	private boolean retainingInstance;
	/**
	 * Result of Playlist.isExpandable for this screen's resource arrays. It decides whether the
	 * list goes through the playlist manager, whether onStop saves it and whether onRestart
	 * reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * The list this screen shows. onCreate builds it, a manager load or expand replaces it, and
	 * onServiceConnected can replace it with the service's own object, so it may be the very
	 * object the service plays.
	 */
	private Playlist playlist;

	/**
	 * State of the track info dialog. showTrackInfo and the file-metadata callback fill it,
	 * onPrepareDialog reads it, and it goes into the instance state so a recreated screen can show
	 * the same dialog again.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Vertical scroll of the info dialog's scroll view. It is read from the view in
	 * onSaveInstanceState, reset to 0 for new info and reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * Item whose info is being fetched; it is non-null while the progress dialog is up. It is
	 * saved as GettingTrackInfo, and finding it on restore makes onCreate load the playlist with
	 * an age limit of 0.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it. All three metadata task types started in onPrepareDialog are stored here.
	 */
	TrackInfoTask pendingTask;

	/**
	 * Argument remembered from a failed stream metadata fetch. hasNewBadHtml compares a stream URI
	 * with it, and an equal URI skips the fetch and shows empty info instead. Because the field is
	 * volatile, a write made on another thread is visible to later reads on the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Resolved once in onCreate. Both share actions use it to put the app's label into the
	 * fallback listening_to text.
	 */
	int appLabelId = -1;
	/**
	 * Context-menu group and playlist position waiting on a permission step; -1 means none. They
	 * survive the round trip through the rationale dialog, the settings screen and the permission
	 * prompt. They are reset to -1 when the request is declined, cancelled or carried out.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created lazily and reused by showToast, so a new message replaces the text of the toast
	 * already showing.
	 */
	private Toast toast = null;
	/**
	 * Starting colors. applyThemeColors overwrites both, from the toolbar theme or the swatch
	 * color, before the controls are tinted.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private int toolbarColor;
	/**
	 * Flags for the context-menu sound and share entries. Nothing in this class reassigns them, so
	 * each entry depends only on its other conditions.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the action bar; otherwise the item is
	 * removed.
	 */
	private boolean showShareMenu = true;

	/**
	 * Builds the share text for one item: the title, then whichever of artist, album and year are
	 * non-empty, comma-separated in parentheses, plus the URI for remote items, all passed into
	 * the listening_to string. Without a title it uses the URI alone. With no item, or with
	 * neither value, an empty string goes into the template. Example: title Song, no artist, album
	 * LP, year 1999 gives Song (LP, 1999).
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text;

		if (item != null) {
			text = item.title;

			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// The parentheses appear only if at least one part exists, so a bare title stays
				// Song with no empty ().
				if (!(hasArtist == false && hasAlbum == false && hasYear == false)) {

					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}

						if (hasYear) {
							text += ", " + year;
						}
					} else {

						if (hasAlbum) {
							text += album;
							if (hasYear) {
								text += ", " + year;
							}
						} else {

							if (hasYear) {
								text += year;
							}
						}
					}
					text += ")";
				}

				// Remote items add a space and their URI after the title part; local items never
				// include it.
				if (item.isRemote()) {

					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {

				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}

		return getString(com.selroren.dsfchgktjigbf.R.string.listening_to, text);
	}

	/**
	 * Stores the group and position, then needs WRITE_EXTERNAL_STORAGE before setAsSound can run.
	 * Without the permission, the request goes either through a rationale dialog, whose OK asks
	 * the system, or straight to the system prompt; onRequestPermissionsResult then finishes the
	 * job with pendingRequestArg. With the permission, the matching sound type is set at once and
	 * the pending pair is cleared. Codes other than the three sound groups do nothing.
	 */
	private void requestWriteStorage(int requestCode, final int arg) {
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;

		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(com.selroren.dsfchgktjigbf.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {

								switch (which) {

								case Dialog.BUTTON_POSITIVE:
									// The request code is the stored group id, so
									// onRequestPermissionsResult can tell which sound type to set.
									ActivityCompat.requestPermissions(Audio288601.this,
											new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											pendingRequestCode);
									break;

								// Cancel falls through to default, which clears the pending pair
								// so no later result acts on a stale position.
								case Dialog.BUTTON_NEGATIVE:

								default:
									pendingRequestCode = -1;
									pendingRequestArg = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
							}
						});
			} else {

				ActivityCompat.requestPermissions(this,
						new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			}
		} else {

			switch (requestCode) {

			case MENU_GROUP_SET_AS_RINGTONE_ID: {
				setAsSound(arg, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case MENU_GROUP_SET_AS_NOTIFICATION_ID: {
				setAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case MENU_GROUP_SET_AS_ALARM_ID: {
				setAsSound(arg, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON copy, passing an age limit in
	 * milliseconds. The manager answers with PLAYLIST_LOADED, which installs its current playlist,
	 * or with PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxPlaylistAge) {
		Intent serviceIntent = new Intent("com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager.action.LOAD",
				null, this, Audio288601_PlaylistManager.class);
		serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
				"Audio288601_playlist.json");
		serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxPlaylistAge);
		startService(serviceIntent);
	}

	/**
	 * Fills the dialog fields. With real stream info, the title gains the stream's song title
	 * after a blank line (Radio, two line separators, Tune). A five-line block then holds online
	 * status, current and unique listeners, peak, maximum and bitrate. A null info, or the value
	 * from TrackInfo2.empty() compared by reference, leaves only the item title. Artist, album and
	 * year are always cleared; the file-metadata callback sets them after calling this.
	 */
	private void showTrackInfo(AudioItem item, TrackInfo2 info) {
		if (info != null && info != TrackInfo2.empty()) {

			String nl = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + nl + nl + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// Each getString call formats its numbers into a resource string. Every part is
			// followed by a line separator except the last, the bitrate.
			trackInfoShoutcast = (info.online != 0 ? getString(com.selroren.dsfchgktjigbf.R.string.metadata_status_online)
					: getString(com.selroren.dsfchgktjigbf.R.string.metadata_status_offline)) + nl
					+ getString(com.selroren.dsfchgktjigbf.R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) + nl
					+ getString(com.selroren.dsfchgktjigbf.R.string.metadata_peak_listeners, info.peakListeners)
					+ nl
					+ getString(com.selroren.dsfchgktjigbf.R.string.metadata_max_listeners, info.maxListeners) + nl
					+ getString(com.selroren.dsfchgktjigbf.R.string.metadata_bitrate, info.bitrate);
		} else {

			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends a fetch. The pending task and item are cleared at once, then the dialog work is posted
	 * to the handler so it runs on the UI thread whichever thread calls this. The posted step
	 * removes the progress dialog, fills the fields, resets the scroll and shows the info dialog.
	 */
	private void showDialogForTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {

					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					showTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);

					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL, and any other value, resets the shuffle icon and tints it with inactiveColor.
	 * SHUFFLE keeps the current drawable and only retints it with activeColor.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {

		ImageButton button = (ImageButton) findViewById(com.selroren.dsfchgktjigbf.R.id.indicator_shuffle);
		if (button != null) {

			switch (shuffleMode) {
			case SEQUENTIAL: {
				button.setImageDrawable(
						getResources().getDrawable(com.selroren.dsfchgktjigbf.R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			case SHUFFLE: {
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			default: {
				button.setImageDrawable(
						getResources().getDrawable(com.selroren.dsfchgktjigbf.R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	/**
	 * Applies the mode to both the local list and the service's list, shuffling when turning
	 * shuffle on. It then redraws the indicator, persists the mode name under PLAYLIST_MODE and
	 * shows the message if one is given. Menu items pass null and so show no toast; the shuffle
	 * button passes a message.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {

		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist service_playlist = null;
		if (audioService != null) {
			service_playlist = audioService.getPlaylist();
		}

		if (service_playlist != null) {
			service_playlist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE) {

				// The service's list is reshuffled only when hasSameOrder says its order differs
				// from the local one; with no local playlist it is always reshuffled.
				if (playlist != null ? !service_playlist.hasSameOrder(playlist) : true) {
					service_playlist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// getShuffleMode parses this name with ShuffleMode.valueOf, which throws for a
				// name that matches no constant. commit writes synchronously before returning.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon in inactiveColor. ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both ending with the activeColor tint. Any other value gets OFF's
	 * look.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView image = (ImageView) findViewById(com.selroren.dsfchgktjigbf.R.id.indicator_repeat);

		if (image != null) {
			switch (repeatMode) {
			case OFF: {
				image.setImageDrawable(
						getResources().getDrawable(com.selroren.dsfchgktjigbf.R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			case ONE_TRACK: {
				image.setImageDrawable(
						getResources().getDrawable(com.selroren.dsfchgktjigbf.R.drawable.ic_repeat_one_black_24dp));
				image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			case ALL_TRACKS: {
				image.setImageDrawable(
						getResources().getDrawable(com.selroren.dsfchgktjigbf.R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(
						ThemeUtils.resolveColor(this, com.selroren.dsfchgktjigbf.R.attr.colorPrimary));
				image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			default: {
				image.setImageDrawable(
						getResources().getDrawable(com.selroren.dsfchgktjigbf.R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	/**
	 * The mode reaches the service through setRepeatMode and the local list through its field,
	 * since the two may be different objects. The indicator is then redrawn, and the name is
	 * persisted under REPEAT_MODE in the same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by which. The cancel listener covers
	 * dismissal by back or by an outside touch, so callers can clear their pending state there
	 * too.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only while the service is playing this
	 * playlist; play shows otherwise, including while another playlist is playing. Missing buttons
	 * are looked up again and skipped if still absent.
	 */
	private void updateControlsVisibility(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.selroren.dsfchgktjigbf.R.id.play);
		}

		if (playButton != null) {

			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.selroren.dsfchgktjigbf.R.id.pause);
		}

		if (pauseButton != null) {

			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks for a file on disk at the path the cache service assigns to the URI, not just for a
	 * cache record. It returns false when the service isn't bound or the URI is null or empty.
	 */
	private boolean hasCachedFile(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * True when the string differs from the last remembered failure; a null string gives false.
	 */
	private boolean hasNewBadHtml(String htmlString) {
		return htmlString != null && !htmlString.equals(lastBadHtml);
	}

	/**
	 * Explains the need first. OK opens the system screen for changing system settings for this
	 * package, and its return lands in onActivityResult under INTENT_REQUEST_CHECK_SETTINGS with
	 * the pending pair still set. Cancel, back or dismissal clears the pair.
	 */
	private void requestWriteSettings(int requestCode, final int arg) {
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;

		showConfirmDialog(getString(com.selroren.dsfchgktjigbf.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case Dialog.BUTTON_POSITIVE: {
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
							startActivityForResult(intent, INTENT_REQUEST_CHECK_SETTINGS);
							break;
						}

						case Dialog.BUTTON_NEGATIVE:

						default: {
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
	}

	// Hands the newly loaded playlist to the service, keeping the track it is currently on.
	private void mergePlaylist(Playlist newPlaylist) {
		// Callers assign `playlist` before calling, so isEqualTo compares the service list with
		// this same new list. A service with no list simply receives newPlaylist. A service
		// playing some other, non-matching list is left alone by the early return.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {

					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only if it points, in the new list, at the item
					// actually playing. Otherwise the item is searched for in the new list, first by
					// item and then by URI. It stays -1 when it is not found.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							index = newPlaylist.indexOf(item);

							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index still at -1 fails isValidIndex, so the new list keeps its own
					// current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before it replaces the
				// service's list.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			// As everywhere else in this class, startIndex is reset to 0 right after a list is
			// handed to the service.
			audioService.startIndex = 0;
		}
	}

	/**
	 * Most controls act on the service only when this is true. It needs a bound service, a local
	 * list, and a match between that list and the service's list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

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
	 * Below Android M the write-settings permission needs no runtime grant, so only M and later
	 * consult Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A customColor of -1 means no swatch: the active color becomes the toolbar theme's text
	 * color, or stays as it was if that theme attribute doesn't resolve. Any other value is used
	 * directly. The inactive color is then derived from the active one through the same theme, and
	 * the controls are tinted. Shuffle and repeat start inactive until their update methods retint
	 * them.
	 */
	private void applyThemeColors(int customColor) {

		if (customColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this,
					com.selroren.dsfchgktjigbf.R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeUtils
						.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
			}
		} else {
			activeColor = customColor;
		}

		inactiveColor = activeColor;

		int themeResId = ThemeUtils.resolveResourceId(this,
				com.selroren.dsfchgktjigbf.R.attr.toolbar_theme);

		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), activeColor);
		}

		ImageView playButton = (ImageView) findViewById(com.selroren.dsfchgktjigbf.R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(com.selroren.dsfchgktjigbf.R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(com.selroren.dsfchgktjigbf.R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView) findViewById(com.selroren.dsfchgktjigbf.R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}

		ImageView imagePrevious = (ImageView) findViewById(com.selroren.dsfchgktjigbf.R.id.prev);
		if (imagePrevious != null) {
			imagePrevious.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageNext = (ImageView) findViewById(com.selroren.dsfchgktjigbf.R.id.next);
		if (imageNext != null) {
			imageNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView imageShuffle = (ImageView) findViewById(com.selroren.dsfchgktjigbf.R.id.indicator_shuffle);
		if (imageShuffle != null) {
			imageShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imageRepeat = (ImageView) findViewById(com.selroren.dsfchgktjigbf.R.id.indicator_repeat);
		if (imageRepeat != null) {
			imageRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(com.selroren.dsfchgktjigbf.R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	/**
	 * Needs mounted external storage, a valid position, and an item that isn't a live stream. A
	 * ringtone also needs telephony, while notification and alarm sounds do not. The item, the
	 * playlist's folder and the type then go to SetRingtoneService. Each failed check shows a long
	 * toast naming the reason.
	 */
	private void setAsSound(int position, int type) {
		String sdCardState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
			AudioItem item = null;
			if (playlist != null) {

				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {

					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(com.selroren.dsfchgktjigbf.R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();

					} else {

						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent service_intent = new Intent(this, SetRingtoneService.class);
							service_intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM",
									item);
							service_intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							service_intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(service_intent);
						} else {
							Toast.makeText(this,
									com.selroren.dsfchgktjigbf.R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
							com.selroren.dsfchgktjigbf.R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, com.selroren.dsfchgktjigbf.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(
					com.selroren.dsfchgktjigbf.R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(com.selroren.dsfchgktjigbf.R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.selroren.dsfchgktjigbf.R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Always returns audio_event; the lowercase call turns Audio into audio.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as no
	 * phone, and that hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts. Any other type throws
	 * IllegalArgumentException; the callers in this class pass only those three.
	 */
	private String getSoundTypeName(int type) {
		String name = null;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: {
			name = getString(com.selroren.dsfchgktjigbf.R.string.ringtone);
			break;
		}

		case RingtoneManager.TYPE_NOTIFICATION: {
			name = getString(com.selroren.dsfchgktjigbf.R.string.notification_sound);
			break;
		}

		case RingtoneManager.TYPE_ALARM: {
			name = getString(com.selroren.dsfchgktjigbf.R.string.alarm_sound);
			break;
		}

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * statusText is set even when the view is missing, so the text still reaches the instance
	 * state and the stop handling.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.selroren.dsfchgktjigbf.R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Does nothing while the time view hasn't been found, since restoring visibility needs the
	 * view.
	 */
	private void stopProgressBlink() {

		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Replaces the refresh item with a progress view. Before the options menu exists, the request
	 * is only remembered in startProgressWhenReady, and onCreateOptionsMenu honours it.
	 */
	private void showRefreshIcon() {

		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the remembered request even when there is no menu, so a later menu creation shows no
	 * spinner.
	 */
	private void hideRefreshIcon() {

		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again if it was cleared, puts it at 0 and sets the label to 0:00; the
	 * Stopped broadcast uses it.
	 */
	private void resetProgressDisplay() {

		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(com.selroren.dsfchgktjigbf.R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Asks the playlist manager service to expand the list from the resource arrays. The expander,
	 * holding path, modes and owning class, is set as the manager's current playlist before the
	 * intent goes out. The intent carries the four array ids, the JSON filename and a request to
	 * save afterwards. The spinner stays until PLAYLIST_EXPANDED, or an ERROR with
	 * ERROR_EXPANDING, arrives.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio288601_PlaylistManager.class);

		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Audio288601/playlist_772388_703316_288601";
		expander.expandMode = ExpandMode.AUTOMATIC;

		expander.shuffleMode = getShuffleMode();

		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio288601_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
				com.selroren.dsfchgktjigbf.R.array.Audio288601_track_files);
		serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
				com.selroren.dsfchgktjigbf.R.array.Audio288601_track_titles);
		serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.selroren.dsfchgktjigbf.R.array.Audio288601_track_descriptions);
		serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.selroren.dsfchgktjigbf.R.array.Audio288601_track_types);
		serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
				"Audio288601_playlist.json");
		serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		showRefreshIcon();
	}

	/**
	 * Creates the adapter once, with this as every listener, and afterwards only swaps its
	 * playlist. It then scrolls to the row saved by saveListPosition, or row 0 if none was saved.
	 * With refreshOnConnect set and a service present, track 0 starts only when the service is
	 * stopped or is paused on another list, so ongoing playback of this list isn't restarted.
	 */
	private void refreshList() {

		if (playlistRecycler != null) {
			if (playlistRecycler.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, com.selroren.dsfchgktjigbf.R.layout.audio_list_row_audio288601);
				playlistRecycler.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// getPreferences is this activity's own file, separate from the shared file that holds
			// the shuffle and repeat modes.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int newIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(newIndex);
				}
			}

			if (refreshOnConnect && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
				refreshOnConnect = false;
			}
		}
	}

	/**
	 * The stored preference wins, with OFF as the default when none is stored. RepeatMode.valueOf
	 * throws for a stored name that matches no constant. The playlist and service fallbacks below
	 * apply only if no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (mode == null) {

			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {

			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Marks the position current in the local list and looks the item up through the adapter. If
	 * both the item and the service exist, the list goes to the service and a play intent carrying
	 * TRACK_INDEX is sent. Without a service nothing is sent. The adapter lookup relies on
	 * playlistRecycler, which onCreate sets.
	 */
	private void playTrackAt(int position) {
		Intent intent;

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = null;
		AudioItem item = null;

		adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}

		if (item != null) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", position);
				startService(intent);

				// Clearing the cached title view makes refreshSeekBar fetch the new now-playing
				// text.
				trackTitleView = null;

				// When no connection exists yet, the play intent doubles as the bind intent;
				// otherwise the seek bar is refreshed at once.
				if (!serviceBound) {
					serviceBindingStarted = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshSeekBar();
				}
			}
		}
	}

	/**
	 * Looks up the seek bar each time and enables it only while the service plays this playlist.
	 * With a track loaded, the maximum is the duration, the time labels fall back to 0:00 on -1,
	 * and the one-second updater starts if playing. The change listener reacts only to user moves.
	 * It seeks the service only when this playlist is playing, but updates the label in either
	 * case.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(com.selroren.dsfchgktjigbf.R.id.seekbar);

		if (seekBar != null) {

			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						if (fromUser && audioService != null) {

							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updateControlsVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Sets the manager's static current playlist before starting the SAVE action with the JSON
	 * filename, the same handoff expandPlaylist uses for its expander.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager.action.SAVE",
				null, this, Audio288601_PlaylistManager.class);
		serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
				"Audio288601_playlist.json");
		Audio288601_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Saves the first fully visible row, with 0 when none is fully visible (the call returns -1).
	 * The list's player state and current index go into this activity's preferences alongside it.
	 * refreshList reads listIndex back.
	 */
	private void saveListPosition() {

		if (layoutManager != null) {
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (currentIndex == -1) {
				currentIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.selroren.dsfchgktjigbf.R.string.Audio288601_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Negative positions are ignored; any other row tap plays that row.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {

			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds a row's menu with the position as each item's id, so onContextItemSelected gets it
	 * back from getItemId. An invalid position gives an empty menu. A null item gets the generic
	 * header and no info entry. The ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0,
						com.selroren.dsfchgktjigbf.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.selroren.dsfchgktjigbf.R.string.audio_context_menu_title);
			}

			if (allowRingtone && hasTelephony()) {
				menu.add(MENU_GROUP_SET_AS_RINGTONE_ID, position, 0,
						com.selroren.dsfchgktjigbf.R.string.audio_context_menu_ringtone);
			}

			if (allowNotificationSound) {
				menu.add(MENU_GROUP_SET_AS_NOTIFICATION_ID, position, 0,
						com.selroren.dsfchgktjigbf.R.string.audio_context_menu_notification_sound);
			}

			if (allowAlarmSound) {
				menu.add(MENU_GROUP_SET_AS_ALARM_ID, position, 0,
						com.selroren.dsfchgktjigbf.R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(MENU_GROUP_SHARE_ID, position, 0,
						com.selroren.dsfchgktjigbf.R.string.audio_context_menu_share);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this screen's playlist. State changes
	 * update buttons, seek bar, blink and title, then refresh the rows and cache states. Position
	 * changes move the bar, text changes update the title, and errors show their message as the
	 * title. TRACK_CHANGED reaches the last test and does nothing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (!isPlayingThisPlaylist()) {
				return;
			}

			String action = intent.getAction();

			if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
				String currentPlaybackState = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
				intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);

				// The STATE extra must be a PlaybackState constant name; valueOf throws for null
				// or an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(currentPlaybackState);

				switch (state) {
				// Playing refreshes the bar, which also restarts the one-second updater, and stops
				// any blink.
				case Playing: {

					refreshSeekBar();
					updateControlsVisibility(true);
					stopProgressBlink();
					break;
				}

				// Paused leaves the bar where it is and blinks the time label.
				case Paused: {
					updateControlsVisibility(false);

					if (progressBlinker != null) {
						progressBlinker.start();
					}
					break;
				}

				// Preparing shows the pause button, shows the new now-playing text, and resets
				// progress to 0:00.
				case Preparing: {

					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updateControlsVisibility(true);
					stopProgressBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					break;
				}

				case Stopped: {
					resetProgressDisplay();
					updateControlsVisibility(false);
					stopProgressBlink();

					// On stop the title is blanked unless it already shows the no_track text, so
					// that placeholder survives a stop while a track name is removed.
					if (statusText != null && !statusText.equals(
							getString(com.selroren.dsfchgktjigbf.R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}

				default:
					break;
				}

				// Rows are redrawn for any state, and the cache states are then recomputed in the
				// background.
				RecyclerView.Adapter adapter = playlistRecycler.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				updateCacheStates();
			} else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
			} else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no_track placeholder. A real text arriving while the
				// service is stopped is blanked, unless the title currently shows that
				// placeholder, matching the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(com.selroren.dsfchgktjigbf.R.string.no_track);
				} else {

					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getPlaybackState();

						if (state == AudioService.PlaybackState.Stopped && statusText != null
								&& !statusText.equals(
										getString(com.selroren.dsfchgktjigbf.R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)
					&& "com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Reacts to the playlist manager. LOADED and EXPANDED both install the manager's current
	 * playlist with the persisted modes, merge it into the service and redraw. LOADED also saves
	 * it back, refreshes the seek bar and restarts the blink when paused. NOT_LOADED starts an
	 * expansion, and an ERROR with ERROR_EXPANDING only hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {

				// Decided before `playlist` is replaced, because it compares the service's list
				// with the previous local list; it is also true when the service has no list.
				boolean startPlaying = false;

				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.matches(playlist)) {
						startPlaying = true;
					}
				}

				final RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio288601_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Whatever modes the loaded list carries are overwritten with the persisted
					// preferences before it reaches the service.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (startPlaying) {
						// audioService is non-null here, because startPlaying can only be true
						// when it was.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// The seek bar and blink checks run after the service received the list, so
					// isPlayingThisPlaylist sees the new one.
					refreshSeekBar();
					boolean isPaused = audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused;

					if (isPaused) {

						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else if ("com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				// When no saved copy was loaded, the list is expanded from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				boolean startPlaying = false;

				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.matches(playlist)) {
						startPlaying = true;
					}
				}

				final RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio288601_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// No save here; expandPlaylist already asked the manager to save after
					// expanding.
					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshIcon();
			} else if (!"com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager.broadcast.ERROR".equals(action)) {

				String status = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");

				if (status != null) {
					// PlaylistStatus.valueOf throws if STATUS names no constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
					case ERROR_EXPANDING: {
						hideRefreshIcon();
						break;
					}

					default:
						break;
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * A cancelled AsyncTask gets onCancelled instead of onPostExecute, and its loop checks
	 * isCancelled for each track, so only the newest task updates the list.
	 */
	private void updateCacheStates() {
		if (infoTask != null) {
			infoTask.cancel(true);
		}
		infoTask = new CacheSyncTask();
		infoTask.activity = this;
		infoTask.execute();
	}

	/**
	 * Reconciles each track's cache record with reality on a background thread. Records are marked
	 * incomplete when caching is off or the file is gone, allowed downloads are queued, and only
	 * the service's current track of this playlist shows PLAYING, STREAMING or PAUSED. It reads
	 * the activity's fields directly and reports whether anything changed, so onPostExecute can
	 * redraw.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio288601 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;

			// The fields are copied into locals once, so a change to them during the loop doesn't
			// affect this run.
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			final AudioCacheService audioCacheService = activity.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				boolean caching = NetworkUtils.isCacheEnabled();
				boolean autoQueue = NetworkUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					AudioItem currentItem;

					if (samePlaylist) {
						currentItem = audioService.getCurrentItem();
					} else {
						// When the service plays another list, every track is compared with
						// AudioItem.empty() instead of the service's item.
						currentItem = AudioItem.empty();
					}
					int trackCount = playlist.size();
					changed = false;

					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem trackItem = playlist.getItem(trackIndex);

						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean currentTrack = trackItem.isSameAs(currentItem);

							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);

								// A complete record is downgraded unless caching is on and the
								// file really exists; disabled caching or a deleted file both set
								// complete to false.
								if (cacheItem.complete && !(caching && activity.hasCachedFile(uri))) {
									audioCacheService.setComplete(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;

								// QUEUED tracks start downloading only when downloads are allowed
								// and the track is downloadable and not a live stream, with the
								// same arguments as the cache menu entry.
								if (autoQueue && state == CacheItem.CacheState.QUEUED) {

									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										audioCacheService.download(trackItem.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !currentTrack)) {
									// A PLAYING or STREAMING mark left on a track that isn't the
									// service's current track of this list is reset to STOPPED.
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's state is set from the service whether or not a
							// record existed. A service that is neither playing nor paused leaves
							// it unchanged.
							if (samePlaylist && currentTrack) {

								if (audioService.isPlaying()) {

									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the completeness check runs, and play states
					// are left as they are.
					int trackCount = playlist.size();
					changed = false;

					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem trackItem = playlist.getItem(trackIndex);

						if (trackItem != null) {
							String uri = trackItem.uri;

							if (audioCacheService.contains(uri)
									&& audioCacheService.getItem(uri).complete
									&& !(caching && activity.hasCachedFile(uri))) {
								audioCacheService.setComplete(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean b = (Boolean) result;

			// Only a task that wasn't cancelled and saw a change redraws the rows.
			if (!isCancelled() && b && activity.playlistRecycler != null) {
				RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Item ids hold the playlist position and group ids the action, so a -1 position or an unknown
	 * group goes to the superclass. Every handled group returns true, even when its checks stop it
	 * from acting.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		boolean result = false;

		final int position = aItem.getItemId();

		if (position != -1) {
			final int groupId = aItem.getGroupId();
			AudioItem item = null;

			switch (groupId) {
			case MENU_GROUP_SET_AS_RINGTONE_ID: {

				// Settings permission comes first when it is missing; requestWriteSettings later
				// leads to requestWriteStorage through onActivityResult.
				if (allowRingtone) {

					if (canWriteSettings()) {
						requestWriteStorage(MENU_GROUP_SET_AS_RINGTONE_ID, position);
					} else {
						requestWriteSettings(MENU_GROUP_SET_AS_RINGTONE_ID, position);
					}
				}
				result = true;
				break;
			}

			case MENU_GROUP_SET_AS_NOTIFICATION_ID: {

				if (allowNotificationSound) {

					if (canWriteSettings()) {
						requestWriteStorage(MENU_GROUP_SET_AS_NOTIFICATION_ID, position);
					} else {
						requestWriteSettings(MENU_GROUP_SET_AS_NOTIFICATION_ID, position);
					}
				}
				result = true;
				break;
			}

			case MENU_GROUP_SET_AS_ALARM_ID: {

				if (allowAlarmSound) {

					if (canWriteSettings()) {
						requestWriteStorage(MENU_GROUP_SET_AS_ALARM_ID, position);
					} else {
						requestWriteSettings(MENU_GROUP_SET_AS_ALARM_ID, position);
					}
				}
				result = true;
				break;
			}

			case MENU_GROUP_SHARE_ID: {

				if (allowShare) {
					Intent shareIntent = null;

					if (playlist != null) {
						item = playlist.getItem(position);

						if (item != null) {
							// An empty result falls back to the listening_to text with the app's
							// label.
							String trackName = buildNowPlayingText(item);

							if (trackName.length() == 0) {

								trackName = getString(
										com.selroren.dsfchgktjigbf.R.string.listening_to,
										AppInfo.getLabel(this, appLabelId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
						} else {
							Toast.makeText(this,
									com.selroren.dsfchgktjigbf.R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, com.selroren.dsfchgktjigbf.R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				result = true;
				break;
			}

			case MENU_GROUP_TRACK_INFO: {
				if (playlist != null) {
					item = playlist.getItem(position);

					if (item != null) {

						boolean isStream = item.type.isLiveStream();

						// Only the item is stored here. Showing the progress dialog calls
						// onPrepareDialog, which starts the fetch for pendingItem.
						pendingItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
				result = true;
				break;
			}

			case MENU_GROUP_DOWNLOAD_ID: {

				if (playlist != null) {
					item = playlist.getItem(position);

					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

						// A bound cache service downloads directly; otherwise a DOWNLOAD intent
						// starts the service with AUTOPLAY true. The direct call's third argument
						// is true here and false for the cache entry below.
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true);
						} else {
							Intent queueIntent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							queueIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
							queueIntent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
							startService(queueIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				result = true;
				break;
			}

			case MENU_GROUP_CACHE_ID: {

				if (playlist != null) {
					item = playlist.getItem(position);

					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

						if (audioCacheService != null) {
							// Same as the download entry but with autoplay off, in both the direct
							// call and the intent.
							audioCacheService.download(item.uri, false, false);
						} else {
							Intent queueIntent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							queueIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
							queueIntent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
							startService(queueIntent);
						}
					}
				}
				result = true;
				break;
			}

			case MENU_GROUP_DELETE_CACHE_ID: {

				if (playlist != null && audioCacheService != null) {
					item = playlist.getItem(position);

					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				result = true;
				break;
			}

			case MENU_GROUP_STREAM_ID: {

				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}

			case MENU_GROUP_PLAY_ID: {

				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}

			case MENU_GROUP_PAUSE_ID: {

				// Pause, stop and seek-to-zero act on the service only for the row that is this
				// playlist's current track, and only while the service plays this list.
				if (audioService != null && playlist != null) {
					boolean isBeingPaused = playlist.matches(audioService.getPlaylist());

					if (isBeingPaused && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(
								new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				result = true;
				break;
			}

			case MENU_GROUP_STOP_ID: {

				if (audioService != null && playlist != null) {
					boolean isBeingStopped = playlist.matches(audioService.getPlaylist());

					if (isBeingStopped && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(
								new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				result = true;
				break;
			}

			case MENU_GROUP_SEEK_ZERO: {

				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean isBeingReset = playlist.matches(audioService.getPlaylist());

					// For the current track the player seeks to 0 and the cached progress resets.
					// For any other row only the cached progress resets, which needs the cache
					// service.
					if (isBeingReset && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else {

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						}
					}

					if (changed) {
						RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				result = true;
				break;
			}

			case MENU_GROUP_DELETE_FILE_ID: {

				if (playlist != null) {
					item = playlist.getItem(position);

					if (item != null) {

						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
						} else {
							Intent deleteIntent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
					}
				}
				result = true;
				break;
			}

			default:
				result = super.onContextItemSelected(aItem);
				break;
			}
		} else {
			result = super.onContextItemSelected(aItem);
		}
		return result;
	}

	/**
	 * Play hands this screen's list to the service and starts its current index, or 0 without a
	 * list. Prev and next go through the service when it plays this list; otherwise they only move
	 * the local current index and redraw the rows, without starting playback. Shuffle toggles
	 * between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v) {

		if (v != null) {
			int viewId = v.getId();

			if (viewId == com.selroren.dsfchgktjigbf.R.id.play) {

				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == com.selroren.dsfchgktjigbf.R.id.pause) {

				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else if (viewId == com.selroren.dsfchgktjigbf.R.id.stop) {

				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			} else if (viewId == com.selroren.dsfchgktjigbf.R.id.prev) {

				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.selroren.dsfchgktjigbf.R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
				}
			} else if (viewId == com.selroren.dsfchgktjigbf.R.id.next) {

				if (isPlayingThisPlaylist()) {
					startService(
							new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.selroren.dsfchgktjigbf.R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
				}
			} else if (viewId == com.selroren.dsfchgktjigbf.R.id.indicator_shuffle) {
				ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(com.selroren.dsfchgktjigbf.R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL,
							getString(com.selroren.dsfchgktjigbf.R.string.audio_shuffle_is_off));
				}
			} else if (viewId == com.selroren.dsfchgktjigbf.R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(com.selroren.dsfchgktjigbf.R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(com.selroren.dsfchgktjigbf.R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(com.selroren.dsfchgktjigbf.R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Inflates the control bar, wires the buttons to onClick, sets up the list, and restores
	 * dialog and title state. It then obtains the playlist. If the manager is idle, an expandable
	 * list is loaded from its saved copy, while a fixed list is built at once from the resource
	 * arrays. If the manager is busy, the screen waits for its broadcast and shows the spinner
	 * during an expansion. Services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean hasSavedState = false;
		super.onCreate(savedInstanceState);
		setToolbarTitle(com.selroren.dsfchgktjigbf.R.string.Audio288601_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(com.selroren.dsfchgktjigbf.R.id.music_controls);

		if (controlsStub != null) {
			controlsStub.setLayoutResource(com.selroren.dsfchgktjigbf.R.layout.music_controls);
			// View.NO_ID keeps the id that the inflated layout's root already has instead of
			// assigning a new one.
			controlsStub.setInflatedId(View.NO_ID);
			View stubView = controlsStub.inflate();

			if (stubView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.selroren.dsfchgktjigbf.R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.selroren.dsfchgktjigbf.R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(com.selroren.dsfchgktjigbf.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(com.selroren.dsfchgktjigbf.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(com.selroren.dsfchgktjigbf.R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(com.selroren.dsfchgktjigbf.R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		playlistRecycler = (RecyclerView) findViewById(com.selroren.dsfchgktjigbf.R.id.recycler);
		// Tells the RecyclerView that adapter changes don't alter its own size.
		playlistRecycler.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		playlistRecycler.setLayoutManager(this.layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppInfo.getLabelId(this);
		}

		// Restores what onSaveInstanceState wrote. A pending item means a metadata fetch was under
		// way when the screen was destroyed.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				hasSavedState = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshOnConnect = false;

		// While the manager is still loading or expanding, no second request is sent.
		if (!Audio288601_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					com.selroren.dsfchgktjigbf.R.array.Audio288601_track_types,
					com.selroren.dsfchgktjigbf.R.array.Audio288601_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in int arithmetic
				// before widening to long. When a track info dialog or fetch is being restored,
				// the limit is 0 instead.
				long maxAge = 24 * 60 * 60 * 1000;

				if (showingTrackInfo || hasSavedState) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// A fixed list is built synchronously from the four resource arrays with the
				// persisted modes and shown straight away; no manager broadcast follows.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Audio288601/playlist_772388_703316_288601";
				expander = expander.fromResources(this,
						com.selroren.dsfchgktjigbf.R.array.Audio288601_track_files,
						com.selroren.dsfchgktjigbf.R.array.Audio288601_track_titles,
						com.selroren.dsfchgktjigbf.R.array.Audio288601_track_descriptions,
						com.selroren.dsfchgktjigbf.R.array.Audio288601_track_types);
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {

			// On a fresh start while the manager is busy, expandability is still computed so the
			// refresh action and onStop saving work; after recreation, the restored flags are
			// used.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						com.selroren.dsfchgktjigbf.R.array.Audio288601_track_types,
						com.selroren.dsfchgktjigbf.R.array.Audio288601_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The spinner appears only for an expansion, not for a load.
			if (Audio288601_PlaylistManager.isExpanding(this)) {
				showRefreshIcon();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.selroren.dsfchgktjigbf.R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColors for the toolbar theme's colors until onToolbarSwatchReady
		// supplies a swatch.
		applyThemeColors(-1);
	}

	/**
	 * Creates each managed dialog once; onPrepareDialog refills it on every show. The info dialog
	 * inflates trackInfoView, which onPrepareDialog and onSaveInstanceState search. OK or cancel
	 * clears showingTrackInfo, so the dialog isn't restored afterwards.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO_ID: {
			trackInfoView = LayoutInflater.from(this)
					.inflate(com.selroren.dsfchgktjigbf.R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(com.selroren.dsfchgktjigbf.R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		}

		case DIALOG_GETTING_TRACK_INFO_ID: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(com.selroren.dsfchgktjigbf.R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialogInterface) {

					// removeDialog discards the managed instance, so the next showDialog creates a
					// fresh progress dialog and onPrepareDialog starts a new fetch.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Keeps the share item pinned when showShareMenu is set, and keeps the refresh item only when
	 * needRefreshAction is set. A spinner requested earlier by showRefreshIcon is shown now that
	 * refreshMenuItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(com.selroren.dsfchgktjigbf.R.menu.audio_list_options_menu, menu);
		if (showShareMenu) {
			MenuItem item = menu.findItem(com.selroren.dsfchgktjigbf.R.id.share);
			if (item != null) {

				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.selroren.dsfchgktjigbf.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.selroren.dsfchgktjigbf.R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.selroren.dsfchgktjigbf.R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshIcon();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.selroren.dsfchgktjigbf.R.id.refresh);
		}
		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	/**
	 * Cancels an unfinished metadata fetch so its callback won't show a dialog on this destroyed
	 * screen. Clearing audioService makes later callers see no service.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Refresh saves the scroll position before expanding, so refreshList can return to it. Repeat
	 * entries count as handled only with a local playlist; stop and share are always handled.
	 * Share prefers the service's now-playing text plus the URI of a remote current item, then the
	 * local current item, then the app label.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;

		switch (itemId) {
		case com.selroren.dsfchgktjigbf.R.id.refresh: {
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}

		case com.selroren.dsfchgktjigbf.R.id.goto_current_track: {
			Toast.makeText(this, com.selroren.dsfchgktjigbf.R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		case com.selroren.dsfchgktjigbf.R.id.shuffle_mode_on: {
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		}

		case com.selroren.dsfchgktjigbf.R.id.shuffle_mode_off: {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		}

		case com.selroren.dsfchgktjigbf.R.id.repeat_mode_single: {

			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}

		case com.selroren.dsfchgktjigbf.R.id.repeat_mode_all: {

			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}

		case com.selroren.dsfchgktjigbf.R.id.repeat_mode_off: {

			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case com.selroren.dsfchgktjigbf.R.id.stop: {

			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		}

		case com.selroren.dsfchgktjigbf.R.id.share: {
			String text = "";

			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();

				// The no_track placeholder is never shared; the app-label fallback below replaces
				// it.
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle
						.equals(getString(com.selroren.dsfchgktjigbf.R.string.no_track))) {
					text = getString(com.selroren.dsfchgktjigbf.R.string.listening_to,
							trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.isRemote()) {

					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				text = buildNowPlayingText(currentItem);
			}

			if (text.length() == 0) {
				text = getString(com.selroren.dsfchgktjigbf.R.string.listening_to,
						AppInfo.getLabel(this, appLabelId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}

		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and player state every time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog, each of artist, album, year, stream info and
	 * description shows its heading, divider and text together, and only when its text is
	 * non-empty; the title falls back to track_has_no_title. For the progress dialog, it starts
	 * the fetch that suits the pending item: stream metadata, asset tags or file tags.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO_ID) {

			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView
						.findViewById(com.selroren.dsfchgktjigbf.R.id.title_text);

				if (titleView != null) {

					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(
								getString(com.selroren.dsfchgktjigbf.R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView
						.findViewById(com.selroren.dsfchgktjigbf.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.selroren.dsfchgktjigbf.R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(com.selroren.dsfchgktjigbf.R.id.artist_text);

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
				} else {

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

				View albumHeading = trackInfoView
						.findViewById(com.selroren.dsfchgktjigbf.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.selroren.dsfchgktjigbf.R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(com.selroren.dsfchgktjigbf.R.id.album_text);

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
				} else {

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

				View yearHeading = trackInfoView
						.findViewById(com.selroren.dsfchgktjigbf.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.selroren.dsfchgktjigbf.R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(com.selroren.dsfchgktjigbf.R.id.year_text);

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
				} else {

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

				View shoutcastHeading = trackInfoView
						.findViewById(com.selroren.dsfchgktjigbf.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(com.selroren.dsfchgktjigbf.R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(com.selroren.dsfchgktjigbf.R.id.shoutcast_text);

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
				} else {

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

				View descriptionHeading = trackInfoView
						.findViewById(com.selroren.dsfchgktjigbf.R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(com.selroren.dsfchgktjigbf.R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(com.selroren.dsfchgktjigbf.R.id.description_text);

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
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(com.selroren.dsfchgktjigbf.R.id.scrollview);

						if (scrollView != null) {
							// Posted so the scroll runs after the view has laid out its new text.
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {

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
		} else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
			final AudioItem item = pendingItem;

			if (item != null) {
				final String uri = item.uri;

				// Live streams fetch metadata unless this URI is the last recorded failure; in
				// that case empty info is shown at once, without starting a fetch.
				if (item.type.isLiveStream()) {

					if (hasNewBadHtml(uri)) {
						pendingItem = item;

						MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {

							@Override
							public final void onTrackInfo(final TrackInfo2 info) {
								showDialogForTrackInfo(item, info);
							}

							@Override
							public final void onError(final String html, final int errorCode) {
								// Only codes -3 and -1 (no status page) are remembered
								if (errorCode == -3 || errorCode == -1) {
									lastBadHtml = html;
								}
							}
						};

						// The task is recorded before it runs, so cancelling the progress dialog
						// can stop it.
						MetadataFetchTask loader = new MetadataFetchTask(listener);
						pendingTask = loader;
						loader.execute(new String[] { uri });
					} else {
						showDialogForTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;

					TrackInfoCallback listener = new TrackInfoCallback() {

						@Override
						public final void onTrackInfo(final TrackInfo info) {
							// A file that can't be read shows the title and description only;
							// otherwise its tags fill artist, album and year.
							if (info == null) {
								showDialogForTrackInfo(item, TrackInfo2.empty());
								return;
							}
							// A readable file clears the pending state here instead of going
							// through showDialogForTrackInfo, because showTrackInfo clears artist,
							// album and year and they must be set after it.
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
							showTrackInfo(item, TrackInfo2.empty());
							trackInfoArtist = info.artist;
							trackInfoAlbum = info.album;
							trackInfoYear = info.year;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO_ID);
						}
					};

					// Assets are opened relative to the playlist folder when one is set; for
					// example, folder music and URI a.mp3 give music/a.mp3.
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						pendingTask = task;

						try {
							String filename = item.uri;
							String assetFolder = (playlist != null ? playlist.folder : null);

							if (assetFolder != null && !"".equals(assetFolder)) {
								filename = assetFolder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// An asset that can't be opened clears the pending state and shows the
							// dialog with null info, which leaves only the title and description.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
										showDialogForTrackInfo(item, null);
									}
								});
							}
						}
					} else {

						// Other items pass their URI to the file metadata task.
						FileMetadataTask task = new FileMetadataTask(listener);
						pendingTask = task;
						task.execute(new String[] { uri });
					}
				}
			} else {

				// Without a pending item, the progress dialog is just removed.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the persisted modes each time the menu is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(com.selroren.dsfchgktjigbf.R.id.shuffle_mode);

		if (shuffleModeItem != null) {
			SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();

			if (shuffleModeSubmenu != null) {
				int subMenuItemId = getShuffleMode() == ShuffleMode.SEQUENTIAL
						? com.selroren.dsfchgktjigbf.R.id.shuffle_mode_off
						: com.selroren.dsfchgktjigbf.R.id.shuffle_mode_on;
				MenuItem selectedSubMenuItem = shuffleModeSubmenu.findItem(subMenuItemId);

				if (selectedSubMenuItem != null) {
					selectedSubMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(com.selroren.dsfchgktjigbf.R.id.repeat_mode);

		if (repeatModeItem != null) {
			SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();

			if (repeatModeSubmenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int subMenuItemId = com.selroren.dsfchgktjigbf.R.id.repeat_mode_off;

				switch (repeatMode) {
				// OFF shares the default branch, so any unlisted mode checks the off entry.
				case OFF:

				default:
					subMenuItemId = com.selroren.dsfchgktjigbf.R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					subMenuItemId = com.selroren.dsfchgktjigbf.R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					subMenuItemId = com.selroren.dsfchgktjigbf.R.id.repeat_mode_all;
					break;
				}
				MenuItem selectedSubMenuItem = repeatModeSubmenu.findItem(subMenuItemId);

				if (selectedSubMenuItem != null) {
					selectedSubMenuItem.setChecked(true);
				}
			}
		}
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * The request code is the menu group stored earlier. A grant runs setAsSound with the saved
	 * position, a denial does nothing, and the pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode) {

		case MENU_GROUP_SET_AS_RINGTONE_ID: {

			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case MENU_GROUP_SET_AS_NOTIFICATION_ID: {

			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case MENU_GROUP_SET_AS_ALARM_ID: {

			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * When the screen comes back with an expandable list, the manager's last status decides what
	 * happens. EXPANDED re-expands, SAVED reloads the copy with a one-day age limit (86,400,000
	 * ms), and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus result = Audio288601_PlaylistManager.readStatus(this);

			if (result == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (result == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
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

	/**
	 * retainingInstance is set here and cleared in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog is showing.
	 * Otherwise the key is absent, and onCreate reads its default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.selroren.dsfchgktjigbf.R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service with a START intent; serviceBindingStarted prevents a second bind
	 * while the first is pending. It also binds the cache service and registers the three
	 * receivers once each, all undone in onStop. refreshSeekBar runs right away with whatever
	 * service object is held, and onServiceConnected refreshes the bar again once bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		Intent intent = null;
		IntentFilter filter = null;

		if (!serviceBound && !serviceBindingStarted) {
			serviceBindingStarted = true;

			intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound alongside; its connection switches to this screen's cache
		if (!cacheBound) {
			// Unlike the playback bind, no in-progress flag guards this one; only cacheBound is
			// checked.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			filter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				this.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			filter = new IntentFilter(
					"com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				this.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshSeekBar();
	}

	/**
	 * Cancels the cache sync, unbinds both services and unregisters the receivers. It stops the
	 * blink and drops the cached title view and seek bar, so onStart and refreshSeekBar look them
	 * up again, and hides the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved when the screen stops, unless the manager is already
		// saving it.
		if (playlistExpandable && !Audio288601_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		if (serviceBound) {
			this.unbindService(serviceConnection);
			serviceBound = false;
			serviceBindingStarted = false;
		}

		if (cacheBound) {
			this.unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			this.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			this.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (progressBlinker != null) {
			progressBlinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// A null title view also makes the next refreshSeekBar set the now-playing text again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshIcon();
	}

	/**
	 * Asks the shared static checker whether the parent screen can be reached, passing the string
	 * material.
	 */
	@Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A headerColor of -1 leaves the control bar's background unchanged. backgroundColor is passed
	 * on to applyThemeColors, where -1 means use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int headerColor, int backgroundColor) {

		if (headerColor != -1) {
			toolbarColor = headerColor;
			LinearLayout musicControls = (LinearLayout) findViewById(com.selroren.dsfchgktjigbf.R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(backgroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The parent class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(com.selroren.dsfchgktjigbf.R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(com.selroren.dsfchgktjigbf.R.layout.audio_main);
	}

	/**
	 * On return from the write-settings screen, a granted permission continues to the storage step
	 * with the stored group and position; a refusal clears them. The superclass sees every result
	 * too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == INTENT_REQUEST_CHECK_SETTINGS) {

			if (canWriteSettings()) {

				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					requestWriteStorage(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

}
