/*
 * Shows one screen's audio playlist with transport controls, drives playback through a bound
 * AudioService, and tracks downloads through a bound AudioCacheService. The playlist comes either
 * straight from resource arrays in onCreate or from Audio287675_PlaylistManager, which answers
 * load, expand and save requests with broadcasts that PlaylistManagerReceiver turns into a new
 * playlist field. onStart binds both services and registers three receivers, and onStop undoes all
 * of it, so service calls made through audioService only reach a live service between those two
 * points. Setting a ringtone passes through the write-settings screen, then the storage
 * permission, then SetRingtoneService, with pendingRequestCode and pendingTrackIndex carrying the
 * choice across each step. Track details flow from the context menu to a progress dialog, a
 * metadata task started in onPrepareDialog, and finally the info dialog filled from the trackInfo
 * fields.
 */
package com.selroren.dsfchgktjigbf;

import android.Manifest;
import android.annotation.SuppressLint;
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

import com.selroren.dsfchgktjigbf.AudioService.PlaybackState;
import com.selroren.dsfchgktjigbf.Playlist.ExpandMode;
import com.selroren.dsfchgktjigbf.Playlist.RepeatMode;
import com.selroren.dsfchgktjigbf.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The three interfaces let this activity receive button clicks, row clicks and per-row context
 * menu creation; refreshPlaylistAdapter passes this same instance three times to PlaylistAdapter
 * for exactly those roles.
 */
public class Audio287675 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackContextMenuListener {
	/**
	 * -1 means the label resource has not been looked up yet; onCreate fills it once through
	 * AppInfo.getLabelId, and the share actions use it to build fallback text when no track label
	 * is available.
	 */
	int appLabelId = -1;

	// Request codes
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	/**
	 * Request codes 1 to 3 go through ActivityCompat.requestPermissions and return in
	 * onRequestPermissionsResult, where each is mapped back to its RingtoneManager type.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

	/**
	 * Used with startActivityForResult for the system write-settings screen and handled only in
	 * onActivityResult, kept apart from the permission codes 1 to 3 which travel a different
	 * callback.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids for the legacy managed dialogs; showDialog triggers onCreateDialog once per id and
	 * onPrepareDialog on every show, so state needed by a dialog must be in fields before
	 * showDialog is called.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	/**
	 * A context menu item's group id selects the action and its item id carries the list position;
	 * onCreateTrackContextMenu adds only groups 1, 2, 3, 4 and 6, while onContextItemSelected
	 * dispatches every group listed here.
	 */
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_FROM_BEGINNING = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_FROM_CACHE = 19;

	/**
	 * Named preference file holding the shuffle and repeat mode names; this is separate from
	 * getPreferences, which this class uses for list scroll position and player state.
	 */
	private static final String PREFS_NAME = "com.selroren.dsfchgktjigbf.AudioActivity";

	/**
	 * -1 in both fields means no ringtone request is in progress; they are set at the start of a
	 * request, survive the permission dialogs and the settings screen, and are reset to -1 on
	 * every ending path, whether granted, denied or cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private Playlist playlist;

	/**
	 * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private static boolean firstLaunch = true;

	private int toolbarColor;

	/**
	 * At most one status task is kept: updateCacheStates cancels the previous one before starting
	 * another, and onStop cancels it and drops the reference.
	 */
	private CacheStatusTask cacheStatusTask;
	/**
	 * One Toast is reused so that quick repeated mode changes replace the visible text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Both tints are replaced by applyToolbarTheme during onCreate and again when the toolbar
	 * swatch arrives; the indicator methods read them to show on and off states.
	 */
	private int defaultTint = 0xdfffffff;
	private int accentTint = 0xdfffffff;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private SeekBar seekBar;
	/**
	 * Mirrors the text last given to setTrackTitleText, is saved in the instance state, and is
	 * compared with the no_track string to decide whether a stopped player should blank the title.
	 */
	private String statusText;
	/**
	 * Null whenever the options menu has not been built or the refresh item was removed;
	 * startRefreshAnimation then records its request in showRefreshSpinner for onCreateOptionsMenu
	 * to replay.
	 */
	private MenuItem refreshMenuItem;
	private boolean showRefreshSpinner;
	private boolean needRefreshAction;
	/**
	 * Set false in onCreate and consumed by refreshPlaylistAdapter and onServiceConnected, each of
	 * which starts track 0 and clears it when it is true.
	 */
	private boolean refreshPending;
	private boolean playlistExpandable;
	private TextView trackTitleView;

	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	private AudioService audioService;
	/**
	 * serviceBindRequested becomes true as soon as bindService is called, before the connection
	 * arrives, so onStart and playTrackAt do not bind twice; onStop clears both flags after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Set from the binder in cacheConnection; every cache action checks it for null and, where
	 * possible, falls back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheLoader cacheLoader;

	/**
	 * The inflated info dialog content, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * The trackInfo values are written before showDialog(DIALOG_TRACK_INFO), read in
	 * onPrepareDialog and round-tripped through the instance state, so an open info dialog can be
	 * redrawn after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * pendingTrackInfoItem is the track whose details are being fetched and trackInfoTask the
	 * running fetch; both are cleared when a result, an error or a cancel arrives.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile makes a value written by the stream metadata listener visible to later reads in
	 * isDifferentFromLastBadHtml regardless of which thread ran the listener.
	 */
	volatile String lastBadHtml;

	private boolean retainingInstance;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * All four start true here; onCreateTrackContextMenu checks them to add entries and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio287675_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Read in onCreateOptionsMenu: true shows the share item as an always-visible action, false
	 * removes it from the menu.
	 */
	private boolean shareActionVisible = true;

	/**
	 * Builds the name by lower-casing the prefix and appending a suffix: "Audio" becomes "audio",
	 * giving "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Three outcomes: if storage permission is already granted, the ringtone is set at once; if
	 * the platform asks for a rationale, a confirm dialog comes first; otherwise the system prompt
	 * is shown and onRequestPermissionsResult finishes the job. Example: code 2 with index 5 and
	 * permission granted calls setRingtone(5, TYPE_NOTIFICATION) and then clears both pending
	 * fields.
	 */
	private void requestStoragePermission(int requestCode,
			final int index) {
		// pendingTrackIndex carries the track position. The ringtone type itself is derived from
		// requestCode when setRingtone is called.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				// The same listener serves both dialog buttons, so it switches on which; the
				// positive case reuses pendingRequestCode so the system result comes back under
				// the code that started the request.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							// Yes button clicked
							ActivityCompat
									.requestPermissions(
											Audio287675.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
							break;

						// default sits above the negative case and falls into it, so any button
						// other than positive, such as a neutral one, also drops the pending
						// request.
						default:
						case Dialog.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				// Dismissing with back or an outside tap does not call the click listener, so this
				// listener clears the pending fields to stop a stale index from being used by a
				// later result.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, clickListener, cancelListener);
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		} else {
			// Only codes 1 to 3 reach a setRingtone call; any other code sets nothing but still
			// clears the pending fields below.
			switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				setRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			// Permission has already been granted
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Maps a RingtoneManager type to the user-facing name placed into error toasts; any other
	 * type, such as TYPE_ALL, throws IllegalArgumentException.
	 */
	private String getRingtypeLabel(int ringtoneType) {
		String ringtypeLabel;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtypeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtypeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtypeLabel = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtypeLabel;
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, and a track
	 * that is not a live stream; only then are the item, the playlist folder and the type handed
	 * to SetRingtoneService. Each failed check ends in a toast, and the outcome of the service is
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setRingtone(int index, int ringtoneType) {
		final String storageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(storageState)) {

			AudioItem item = null;

			if (playlist != null) {
				// An out-of-range index leaves item null, which falls to the
				// could-not-get-selected-item toast below.
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						// Only the ringtone type is refused on a device without a phone radio.
						// Trace: on such a device TYPE_ALARM gives !true || true, so the service
						// starts; TYPE_RINGTONE gives false || false, so the wifi toast is shown.
						if (!isWifiOnly()
								|| ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);

							startService(intent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One click listener is attached to both buttons, so callers must check which; the cancel
	 * listener is separate because dismissing without a button press never reaches the click
	 * listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Asks the playlist manager to read the saved JSON file; the result arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass either 0 or 86400000 ms (24
	 * hours) as the max-age extra.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.selroren.dsfchgktjigbf.Audio287675.PlaylistManager.action.LOAD",
				null, this, Audio287675_PlaylistManager.class);
		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
				"Audio287675_playlist.json");
		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Applies the mode to the activity's playlist, the service's playlist, the indicator and the
	 * saved preference, in that order, then shows the toast. When the service's playlist matches
	 * the activity's, only its mode is set and the shuffle already done on the activity's playlist
	 * stands; otherwise the service's playlist is shuffled on its own.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {

			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}

		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean matches = playlist != null ? audioServicePlaylist.matches(playlist)
						: false;
				if (!matches) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		final SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				// commit writes synchronously, so the next click's getSavedShuffleMode already
				// sees the new mode name.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Null or empty messages show nothing; otherwise the shared Toast gets the new text and is
	 * shown again.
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
	 * Same sequence as setPlaylistMode but for repeat: service first, then the activity's
	 * playlist, indicator and preference; unlike shuffle there is no reordering step.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * valueOf returns a constant or throws IllegalArgumentException for an unknown stored name, so
	 * the fallback chain below runs only when prefs is null. With no stored key the result is OFF.
	 */
	private RepeatMode getSavedRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Mirrors getSavedRepeatMode; with no stored key the result is SEQUENTIAL, and the fallback
	 * chain again runs only when prefs is null.
	 */
	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	/**
	 * True only when the telephony service exists and reports no phone type; if the service is
	 * unavailable the device is treated as having a radio and the method returns false.
	 */
	private boolean isWifiOnly() {
		// A device without a phone radio reports PHONE_TYPE_NONE
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Exactly one of play or pause is visible. Pause shows only when the service is playing and
	 * its playlist matches this one; for example, while the service plays another screen's
	 * playlist, play stays visible here. Both buttons are looked up lazily and skipped if absent
	 * from the layout.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying) {
		boolean currentPlaylist = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (currentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (currentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the row saved by savePlaylistState. With a pending refresh and both playlist and service
	 * known, playback starts from track 0.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this,
						this, playlist,
						R.layout.audio_list_row_audio287675);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// 0 is the default when nothing was saved, which scrolls to the top.
				final int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// The auto-play here needs a loaded playlist and a known service. Playback starts from
			// track 0 only while the service is stopped, or is paused on another playlist.
			if (refreshPending && playlist != null && audioService != null) {
				Playlist svcPl = audioService.getPlaylist();
				boolean isPlaying = playlist.matches(svcPl);
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlaying)) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Turns playlist manager broadcasts into screen state: LOADED and EXPANDED install the
	 * manager's current playlist with the saved modes; NOT_LOADED falls back to expanding from
	 * resources; an ERROR carrying ERROR_EXPANDING stops the spinner. PLAYLIST_SAVED needs no
	 * action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.Audio287675.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares against the old
				// playlist: the service is handed the new one only if it had none or was on this
				// screen's previous list.
				boolean refreshService = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().matches(playlist));
				RepeatMode repeatMode = getSavedRepeatMode();
				ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio287675_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// resetService runs before the adapter refresh so the new playlist already
					// carries the service's current index and player state when rows are drawn.
					resetService();

					refreshPlaylistAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// Only the LOADED path saves here; an expansion requested by expandPlaylist
					// asks the manager to save afterwards through SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (refreshService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshSeekBar();
					// Restarts the blinking time label when the service is paused on this
					// playlist, since the new playlist replaces the one whose state started it.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == PlaybackState.Paused) {
						if (textBlinker != null) {
							textBlinker.start();
						}
					}
				}
			} else if ("com.selroren.dsfchgktjigbf.Audio287675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved copy exists, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.selroren.dsfchgktjigbf.Audio287675.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean refreshService = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().matches(
										playlist));
				RepeatMode repeatMode = getSavedRepeatMode();
				ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio287675_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					resetService();

					refreshPlaylistAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (refreshService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs even when the manager returned no playlist, so the spinner never outlives
				// the expansion.
				stopRefreshAnimation();
			} else if ("com.selroren.dsfchgktjigbf.Audio287675.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.selroren.dsfchgktjigbf.Audio287675.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent
						.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must hold a PlaylistStatus name; valueOf throws
					// IllegalArgumentException for any other string.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * When the refresh item already exists, its action view becomes the progress layout; when it
	 * does not, the request is remembered in showRefreshSpinner for onCreateOptionsMenu, and that
	 * flag is saved across recreation.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
			showRefreshSpinner = false;
		} else {
			showRefreshSpinner = true;
		}
	}

	/**
	 * Clears both the visible spinner and any deferred start request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		showRefreshSpinner = false;
	}

	/**
	 * Stores the first fully visible row, treating NO_POSITION as 0, plus the playlist's player
	 * state and current index. Example: if row 7 is the first complete row, listIndex 7 is saved
	 * and refreshPlaylistAdapter later scrolls back to 7. Nothing is written while layoutManager
	 * is null.
	 */
	private void savePlaylistState() {
		int listIndex = 0;

		if (layoutManager != null) {
			listIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}

	}

	private void refreshSeekBar() {
		// Looked up on every call because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service is on this playlist; positions and
			// durations are whatever the service reports, and -1 from either is shown as 0:00.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// trackTitleView is null after playTrackAt or onStop, which is the signal to
					// rewrite the title from the service here.
					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts the once-a-second progressUpdater; it keeps rescheduling itself
						// only while the service reports playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A fresh listener is attached on each refresh; only user drags move playback, and
				// only while this playlist is the service's, but the time label follows the drag
				// in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Looked up lazily and cached; a layout without the view is tolerated.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Also stores the text in statusText so it survives recreation through the instance state.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Builds the title followed by the non-empty parts of artist, album and year in parentheses,
	 * plus the address for remote items, then formats it into listening_to. Example: title "Song",
	 * artist "A", no album, year "1999", local file gives "Song (A, 1999)". With no title the uri
	 * is used; a null item yields an empty label inside the format.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackTitle = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				trackTitle = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += " (";
					if (hasArtist) {
						trackTitle += artist;
						if (hasAlbum) {
							trackTitle += ", " + album;
						}
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasAlbum) {
						trackTitle += album;
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				if (item.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				trackTitle = item.uri;
			}
		}

		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * The item id carries the list position set in onCreateTrackContextMenu and the group id picks
	 * the action; a NO_POSITION id or an unknown group is passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = true;

		int viewMenuItemIndex = menuItem.getItemId();
		if (viewMenuItemIndex != RecyclerView.NO_POSITION) {
			int groupId = menuItem.getGroupId();
			switch (groupId) {
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (ringtoneMenuEnabled) {
					// On API level M and above, writing system settings is checked first; without
					// it the user is sent to the settings screen, and onActivityResult resumes
					// with the storage permission step, so the order is settings, storage, then
					// setRingtone.
					if (canWriteSettings()) {
						requestStoragePermission(
								REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
								viewMenuItemIndex);
					} else {
						requestWriteSettingsPermission(
								REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
								viewMenuItemIndex);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(
								REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
								viewMenuItemIndex);
					} else {
						requestWriteSettingsPermission(
								REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
								viewMenuItemIndex);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(
								REQUEST_WRITE_EXTERNAL_STORAGE_ALARM,
								viewMenuItemIndex);
					} else {
						requestWriteSettingsPermission(
								REQUEST_WRITE_EXTERNAL_STORAGE_ALARM,
								viewMenuItemIndex);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_SHARE:
				// Shares a plain-text label for the selected row; the app label is used when the
				// label comes back empty, and no chooser starts unless an intent was built.
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(viewMenuItemIndex);
						if (selectedItem != null) {
							String message = buildTrackLabel(selectedItem);

							if (message.length() == 0) {
								final String themeName = AppInfo.getLabel(this,
												appLabelId);
								message = getString(R.string.listening_to,
										themeName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(viewMenuItemIndex);
					if (trackItem != null) {
						// The result of isLiveStream is not used. Live and file tracks are told apart
						// later in onPrepareDialog.
						trackItem.type.isLiveStream();
						// Stored before showDialog because onPrepareDialog reads
						// pendingTrackInfoItem to decide which fetch to start.
						pendingTrackInfoItem = trackItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_PLAY:
				playTrackAt(viewMenuItemIndex);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_GROUP_PLAY_FROM_BEGINNING: {
				playTrackAt(viewMenuItemIndex);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
				break;
			case CONTEXT_MENU_GROUP_PAUSE:
				// Pause and stop act only when the chosen row is the service's current track on
				// this same playlist; other rows are ignored.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(viewMenuItemIndex)) {
					// startIndex is reset and auto-play turned off before the pause intent, the
					// same preparation playTrackAt does before play.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent actionIntent = new Intent(
							audioService.getPauseAction(), null,
							Audio287675.this,
							audioService.getClass());
					startService(actionIntent);
				}
				break;
			case CONTEXT_MENU_GROUP_STOP:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(viewMenuItemIndex)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent actionIntent = new Intent(
							audioService.getStopAction(), null,
							Audio287675.this,
							audioService.getClass());
					startService(actionIntent);
				}
				break;
			// Resets the stored cache progress of the row's uri to 0; for the current track it
			// also seeks playback to 0. Either way the list redraws so the row shows the reset
			// state. Nothing happens for a non-current row while the cache service is unbound.
			case CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE: {
				if (audioService != null && playlist != null) {
					boolean resetPlaylist = false;
					if (playlist.matches(audioService
									.getPlaylist())
							&& playlist.isCurrentIndex(viewMenuItemIndex)) {
						resetPlaylist = true;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService
									.setProgress(
											playlist.getUri(viewMenuItemIndex),
											0);
						}
					} else if (audioCacheService != null) {
						resetPlaylist = true;
						audioCacheService
								.setProgress(
										playlist.getUri(viewMenuItemIndex),
										0);
					}
					if (resetPlaylist) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
				break;
			// Downloads and plays through the bound cache service when connected, otherwise
			// through a DOWNLOAD intent; compared with the plain download case, only the last
			// download argument and the AUTOPLAY extra differ, both true here. Live streams and
			// non-downloadable items are skipped.
			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(viewMenuItemIndex);
					if (item != null && item.isDownloadable()
							&& !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true);
						} else {
							Intent intent = new Intent(
									"com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
							intent.putExtra(
									"com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
							startService(intent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
			}
				break;
			case CONTEXT_MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(viewMenuItemIndex);
					if (item != null && item.isDownloadable()
							&& !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService
									.download(item.uri, false, false);
						} else {
							Intent intent = new Intent(
									"com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
							intent.putExtra(
									"com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
							startService(intent);

						}
					}
				}
			}
				break;
			// Cancelling requires the bound cache service; there is no intent fallback.
			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(viewMenuItemIndex);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
			}
				break;
			// Deletes through the bound service, or with a DELETE intent naming the uri while
			// unbound.
			case CONTEXT_MENU_GROUP_DELETE_FROM_CACHE: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(viewMenuItemIndex);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
						} else {
							Intent intent = new Intent(
									"com.selroren.dsfchgktjigbf.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
			}
				break;
			default:
				handled = false;
				break;
			}
		} else {
			handled = false;
		}

		if (!handled) {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	/**
	 * Below API level M the check is skipped and writing is reported as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Moves the playlist cursor, then looks the item up through the adapter, so nothing is sent
	 * when the adapter or item is missing. recyclerView must already be set by onCreate. The whole
	 * playlist goes to the service with a play action carrying TRACK_INDEX; when unbound, a bind
	 * is started and the seek bar refresh happens in onServiceConnected instead.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem newItem = null;

		if (adapter != null) {
			newItem = adapter.getItem(index);
		}

		if (newItem != null && audioService != null) {
			// Send Intent to AudioService
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent actionIntent = new Intent(audioService.getPlayAction(),
					null, Audio287675.this, audioService.getClass());
			actionIntent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
			startService(actionIntent);
			// Cleared so the next refreshSeekBar rewrites the title from the service's new track.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(actionIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshSeekBar();
			}
		}
	}

	/**
	 * Resets the Audio Service.
	 * 
	 */
	private void resetService() {

		// If the service has no playlist, or one equal to the new list, the new list is simply
		// handed over. If the service holds a different list that still matches, its current track
		// is located in the new list. If it holds an unrelated list, the method returns without
		// touching the service.
		if (audioService != null && playlist != null) {
			Playlist svcPl = audioService.getPlaylist();
			if (svcPl != null) {
				if (!svcPl.isEqualTo(playlist)) {
					if (!svcPl.matches(playlist)) {
						return;
					}
					// Find the service's current track in the new playlist
					int index = svcPl.getCurrentIndex();
					// The service's index is kept when it points, in the new playlist, at the track
					// the service is playing
					if (index == -1 || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// Copied whenever the service has a playlist and did not return above, so the rows
				// reflect playing or paused state.
				playlist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;

		}
	}

	/**
	 * Every broadcast is ignored unless the service's playlist matches this screen's, so playback
	 * started elsewhere does not change this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
					final String state = intent
							.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
					intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlaybackState name; Enum.valueOf throws for null
					// or unknown strings.
					switch (PlaybackState.valueOf(state)) {
					case Playing: {
						refreshSeekBar();
						updatePlayPauseVisibility(true);
						if (textBlinker != null && currentTimeView != null) {
							// Stopping the blinker can leave the time label hidden mid-blink, so
							// it is made visible explicitly.
							textBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						if (textBlinker != null && currentTimeView != null) {
							textBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Clears the title after a stop unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseVisibility(false);
						if (textBlinker != null && currentTimeView != null) {
							textBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					case Paused:
						updatePlayPauseVisibility(false);
						if (textBlinker != null) {
							textBlinker.start();
						}
						break;
					default:
						break;
					}
					// Any state change can move the playing row, so the list redraws and cache
					// states are recomputed.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					updateCacheStates();
				} else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(
								"com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String nowPlayingText = intent
							.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track string. A non-empty text that arrives
					// while the service is stopped is blanked, unless the title already reads
					// no_track.
					if (nowPlayingText != null
							&& nowPlayingText.length() != 0) {
						if (audioService != null
								&& audioService.getPlaybackState() == PlaybackState.Stopped
								&& statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitleText(nowPlayingText);
				} else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
					String message = intent
							.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitleText(message);
					}
				}
			}

		}

	}

	/**
	 * Registered in onStart and unregistered and nulled in onStop.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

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
	 * Builds an initial playlist carrying the saved modes and this class name, publishes it as the
	 * manager's current playlist, and then starts the EXPAND request with the resource array ids.
	 * The manager saves after expanding and answers with PLAYLIST_EXPANDED or ERROR; the spinner
	 * starts here and stops in the receiver.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent(
				"com.selroren.dsfchgktjigbf.Audio287675.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Audio287675_PlaylistManager.class);
		Playlist.PlaylistExpander p = new Playlist.PlaylistExpander(this);
		p.path = "Audio287675/playlist_772388_703316_287675";
		p.expandMode = ExpandMode.AUTOMATIC;
		p.shuffleMode = getSavedShuffleMode();
		p.repeatMode = getSavedRepeatMode();
		p.className = this.getClass().getName();
		Playlist newPlaylist = p.build();
		Audio287675_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio287675_track_files);
		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio287675_track_titles);
		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio287675_track_descriptions);
		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio287675_track_types);
		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio287675_playlist.json");
		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();

	}

	/**
	 * Publishes the current playlist to the manager and asks it to write the same file name that
	 * loadPlaylist reads.
	 */
	private void savePlaylist() {

		Intent intent = new Intent(
				"com.selroren.dsfchgktjigbf.Audio287675.PlaylistManager.action.SAVE", null,
				this, Audio287675_PlaylistManager.class);
		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio287675_playlist.json");
		Audio287675_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);

	}

	/**
	 * Compares only the playlists, not the playback state, so this is also true while the service
	 * is paused or stopped on this list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist
				.matches(audioService.getPlaylist()));
	}

	/**
	 * False when the cache service is unbound or the uri is null or empty; otherwise checks that
	 * the service's path for the uri exists on disk. CacheStatusTask calls this from its
	 * background work.
	 */
	private boolean isCachedFilePresent(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * On connection the service is taken from the binder's serviceRef and the seek bar refreshed.
	 * An empty service receives this screen's playlist; a service already holding a matching
	 * playlist has that instance adopted here and given to the adapter, so rows show the service's
	 * order and cursor.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshSeekBar();
			if (audioService.getPlaybackState() == PlaybackState.Paused) {
				if (textBlinker != null) {
					textBlinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist svcPl = audioService.getPlaylist();
				if (svcPl == null || svcPl.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// Compare playlists
					boolean isSame = playlist.matches(svcPl);

					if (isSame) {
						// The playlists match. Update the current playlist
						playlist = svcPl;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPl);
						}
					}
				}
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	/**
	 * switchCache selects this screen's cache file before updateCacheStates, so the status task
	 * reads this playlist's entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("Audio287675_cache.dat");
			updateCacheStates();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropped when the service goes away.
			cacheLoader = null;
		}

	};

	/**
	 * Runs on the seek bar's message queue every 1000 ms while the service reports playing, and
	 * stops rescheduling once it is not; refreshSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}

	};

	/**
	 * OFF shows the plain repeat icon in the accent tint, ONE_TRACK the repeat-one icon in the
	 * default tint, ALL_TRACKS the plain icon in the default tint; any unknown value falls into
	 * the OFF case.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		int colorFilter;
		if (imageView != null) {
			switch (repeatMode) {
			default:
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				colorFilter = ThemeUtils.resolveColor(this,
						R.attr.colorPrimary);
				imageView.setColorFilter(colorFilter);
				imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and switches to the default tint; SEQUENTIAL, also the
	 * fallback, resets the drawable and uses the accent tint, so tint alone marks the mode.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) this
				.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				imageButton.setColorFilter(defaultTint,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(accentTint,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private Runnable textBlinkTimerTask = new Runnable() {
		// Each run flips the current time label between visible and invisible, and BlinkTimer
		// calls it repeatedly while paused.
		boolean visible = false;

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (visible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				visible = !visible;
			}
		}

	};

	private BlinkTimer textBlinker = new BlinkTimer(textBlinkTimerTask);

	/**
	 * Play hands the whole playlist to the service and starts at the playlist's current index, or
	 * 0 without a playlist. Prev and next go to the service only when it is on this playlist;
	 * otherwise they just move the local cursor and redraw. Shuffle toggles between its two modes
	 * and repeat cycles through three.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent actionIntent = new Intent(
							audioService.getPlayAction(), null,
							Audio287675.this, audioService.getClass());
					actionIntent.putExtra(
							"com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					actionIntent.putExtra(
							"com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE",
							0);
					startService(actionIntent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}

			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent actionIntent = new Intent(
							audioService.getPauseAction(), null,
							Audio287675.this, audioService.getClass());
					startService(actionIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent actionIntent = new Intent(
							audioService.getStopAction(), null,
							Audio287675.this, audioService.getClass());
					startService(actionIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent actionIntent = new Intent(
							audioService.getPreviousAction(), null,
							Audio287675.this, audioService.getClass());
					startService(actionIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent actionIntent = new Intent(
							audioService.getNextAction(), null,
							Audio287675.this, audioService.getClass());
					startService(actionIntent);
				} else if (playlist != null) {
					playlist.next(
							Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				ShuffleMode mode = getSavedShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
				// OFF, each with its own toast.
				RepeatMode mode = getSavedRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Supplies the layout that the base class inflates.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio287675_activity_title);

		// setInflatedId(NO_ID) keeps whatever id the control layout declares on its root, instead
		// of replacing it with one from the stub.
		final ViewStub localControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (localControlsViewStub != null) {
			localControlsViewStub.setLayoutResource(R.layout.music_controls);
			localControlsViewStub
					.setInflatedId(android.view.View.NO_ID);
			View inflated = localControlsViewStub.inflate();
			if (inflated == null) {
				// Inflated view is null; hide the stub
				localControlsViewStub.setVisibility(View.GONE);
			}

		}
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) this
				.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) this
				.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// recyclerView is dereferenced directly, so the layout must provide R.id.recycler;
		// setHasFixedSize tells the list its size does not depend on the adapter contents.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppInfo.getLabelId(this);
		}

		boolean needInitializePlaylist = false;
		// A restored info dialog or a pending fetch sets needInitializePlaylist, which later picks
		// a max-age of 0 rather than 86400000 ms for the load.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo", false);
			lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			needInitializePlaylist = pendingTrackInfoItem != null ? true
					: showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			showRefreshSpinner = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady", false);

			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction", false);

			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable", false);

		}
		refreshPending = false;
		// If the manager is already loading or expanding, no second request is made; the playlist
		// then arrives through the receivers registered in onStart, and on a fresh start only the
		// refresh flags are recomputed.
		if (!Audio287675_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio287675_track_types,
					R.array.Audio287675_track_files);
			// An expandable list is loaded through the manager; a fixed one is built synchronously
			// from the four resource arrays and shown at once.
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = showingTrackInfo || needInitializePlaylist ? 0
						: 86400000L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander p = new Playlist.PlaylistExpander(this);
				p.path = "Audio287675/playlist_772388_703316_287675";
				Playlist.PlaylistExpander expander = p.fromResources(this,
						R.array.Audio287675_track_files,
						R.array.Audio287675_track_titles,
						R.array.Audio287675_track_descriptions,
						R.array.Audio287675_track_types);
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.className = this.getClass().getName();
				playlist = expander.build();

				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio287675_track_types,
						R.array.Audio287675_track_files);
				needRefreshAction = playlistExpandable;

			}

			if (Audio287675_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}

		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 equals 0xffffffff as an int, so this call takes the branch in applyToolbarTheme that
		// reads the tint from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions such as NO_POSITION are ignored.
		if (position >= 0) {
			playTrackAt(position);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Every entry stores the row position as its item id, which onContextItemSelected reads back.
	 * The ringtone entry is hidden on devices without a phone radio, matching setRingtone's
	 * refusal there, and an invalid position produces an empty menu.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO,
						position,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && !isWifiOnly()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE,
						position,
						0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION,
						position,
						0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ALARM,
						position,
						0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE,
						position,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean handled = true;
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// When the refresh item is kept, its reference is stored so a deferred spinner can start
		// now; when removed, the reference is nulled so later starts are deferred instead.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshSpinner) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		handled = super.onCreateOptionsMenu(menuInflater, menu, false);

		return handled;
	}

	/**
	 * Refresh saves the scroll position before re-expanding, so the list returns to the same row.
	 * The shuffle items leave handled false, so the superclass also sees them. Share prefers the
	 * service's now-playing text, then the playlist's current item, then the app label.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();

		if (id == R.id.refresh) {
			savePlaylistState();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent actionIntent = new Intent(audioService.getStopAction(),
						null, Audio287675.this,
						audioService.getClass());
				startService(actionIntent);
			}
			handled = true;
		} else if (id == R.id.share) {
			String intentText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					intentText += getString(R.string.listening_to, title);
				}
				AudioItem nowPlayingItem = audioService.getCurrentItem();
				// For a remote item the address is appended after a space, so listening_to with
				// the title is followed by the uri.
				if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
					if (intentText.length() > 0) {
						intentText += " ";
					}
					intentText += nowPlayingItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem current = playlist.getCurrentItem();
				intentText = buildTrackLabel(current);
			}
			if (intentText.length() == 0) {
				final String themeName = AppInfo.getLabel(this,
						appLabelId);
				intentText += getString(R.string.listening_to, themeName);
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, intentText);
			startActivity(intent);

			handled = true;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Runs each time the menu opens, checking the submenu items that match the saved shuffle and
	 * repeat modes; unknown repeat values check the OFF item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMI = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMI != null) {
			SubMenu shuffleModeSM = shuffleModeMI.getSubMenu();
			if (shuffleModeSM != null) {

				ShuffleMode shuffleMode = getSavedShuffleMode();
				int resourceId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem checkItem = shuffleModeSM.findItem(resourceId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMI = menu.findItem(R.id.repeat_mode);
		if (repeatModeMI != null) {
			SubMenu repeatModeSM = repeatModeMI.getSubMenu();
			if (repeatModeSM != null) {

				RepeatMode repeatMode = getSavedRepeatMode();
				int resourceId;
				switch (repeatMode) {

				default:
				case OFF:
					resourceId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					resourceId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resourceId = R.id.repeat_mode_all;
					break;
				}
				MenuItem checkItem = repeatModeSM.findItem(resourceId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		switch (id) {

		case DIALOG_TRACK_INFO:
			// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			Context context = Audio287675.this;
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

			alertDialogBuilder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							// Clearing the flag on OK or cancel keeps a closed dialog from being
							// restored after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});

			dialog = alertDialogBuilder.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch and discards the dialog,
			// but only when a task is recorded.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});

			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * True only when uri is non-null and differs from lastBadHtml.
	 */
	private boolean isDifferentFromLastBadHtml(String uri) {
		return uri != null && !(uri.equals(lastBadHtml));
	}

	/**
	 * For the info dialog, each section shows its heading, divider and text only when its field is
	 * non-empty. For the progress dialog, the fetch starts here: live streams use
	 * MetadataFetchTask, assets use AssetMetadataTask on an opened descriptor, and other files use
	 * FileMetadataTask on the uri; results come back through mainHandler.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (this.showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null
								&& trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeadingView = trackInfoView
							.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView
							.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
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
					View albumHeadingView = trackInfoView
							.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView
							.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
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
					View yearHeadingView = trackInfoView
							.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView
							.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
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
					View shoutcastHeadingView = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView
							.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView
							.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView
							.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new text has been laid out;
								// scrolling before layout would have no content height to move
								// through.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem trackItem = this.pendingTrackInfoItem;
			if (trackItem != null) {
				final boolean isLiveStream = trackItem.type.isLiveStream();
				if (isLiveStream) {
					boolean differentFromBad = isDifferentFromLastBadHtml(trackItem.uri);
					if (differentFromBad) {
						this.pendingTrackInfoItem = trackItem;
						// onTrackInfo hands the result to showTrackInfo, which posts the dialog
						// change to the UI thread; onError only records the html for the listed
						// codes.
						MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
							@Override
							public void onTrackInfo(final TrackInfo2 info) {
								showTrackInfo(trackItem, info);
							}

							@Override
							public void onError(String html, int errorCode) {
								// Only codes -3 and -1 (no status page) are remembered
								if (errorCode == -3 || errorCode == -1) {
									lastBadHtml = html;
								}
							}
						};

						// Retrieve the Shoutcast metadata for the stream address
						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						this.trackInfoTask = fetchTask;
						fetchTask.execute(new String[] { trackItem.uri });
					} else {
						// This uri previously failed; report it without fetching again
						TrackInfo2 info = TrackInfo2.empty();
						showTrackInfo(trackItem, info);

					}
				} else {
					pendingTrackInfoItem = trackItem;
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {

							// The update is posted to mainHandler, created with the activity on
							// the UI thread, so fields and dialogs change there whichever thread
							// ran the callback.
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										TrackInfo fileInfo = info;
										trackInfoTask = null;
										pendingTrackInfoItem = null;
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackInfoTitle = trackItem.title;
										trackInfoArtist = fileInfo != null ? fileInfo.artist : "";
										trackInfoAlbum = fileInfo != null ? fileInfo.album : "";
										trackInfoYear = fileInfo != null ? fileInfo.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = trackItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}

						}
					};
					if (trackItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						this.trackInfoTask = assetTask;
						try {
							String uri = trackItem.uri;
							String folder = (playlist != null ? playlist.folder : null);
							// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
							// or empty folder leaves the path as "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(
												Audio287675.this,
												getString(R.string.metadata_failed_to_open_asset_exception,
														trackItem.title),
												Toast.LENGTH_LONG)
												.show();
									}
								});
							}
						}
					} else {
						FileMetadataTask fileTask = new FileMetadataTask(listener);
						this.trackInfoTask = fileTask;
						fileTask.execute(new String[] { trackItem.uri });
					}
				}
			} else {
				// No pending item, for example after a restore that saved none, so the progress
				// dialog is removed with an error toast.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio287675.this,
									getString(R.string.no_track_selected_exception),
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Bound to the thread that constructs the activity, so runnables posted here run on the UI
	 * thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Task state is cleared immediately while the dialog work is posted to the UI thread. With
	 * metadata, the title becomes the item title, two line separators and the song title, and the
	 * stream block lists online state, current and unique listeners, peak, maximum and bitrate on
	 * separate lines. Example: item "Radio" with song "Tune" gives "Radio", a blank line, then
	 * "Tune".
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if ((info != null) && (info != TrackInfo2.empty())) {
						String lineSeparator = System
								.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title
									+ lineSeparator
									+ lineSeparator
									+ info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero online value selects the online text, zero the offline text.
						trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ lineSeparator
								+ getString(
										R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate,
										info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Stream metadata carries no artist, album or year, so those sections are
					// emptied and hidden by onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBadHtml(item.uri);
				}
			});
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screens are listed by class name in a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The settings screen's resultCode is not used; canWriteSettings is asked directly, and only a
	 * granted check with both pending fields set continues to the storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private int lastRotation = -1;

	/**
	 * A background of 0xffffffff leaves the controls' background unchanged; the foreground colour
	 * always goes to applyToolbarTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor,
			int foregroundColor) {

		if (backgroundColor != 0xffffffff) {
			this.toolbarColor = backgroundColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(foregroundColor);
	}

	/**
	 * defaultTint is the given colour, or the toolbar theme's text colour when the argument is
	 * 0xffffffff (-1) and the theme attribute resolves; accentTint is the theme's secondary
	 * colour, falling back to defaultTint. Play, pause, prev, next and the time and title texts
	 * get the default tint, while the shuffle and repeat indicators get the accent tint.
	 */
	private void applyToolbarTheme(int toolbarTitleColor) {

		if (toolbarTitleColor == 0xffffffff) {
			int resourceID = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (resourceID != 0) {
				defaultTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this,
						resourceID));
			}
		} else {
			defaultTint = toolbarTitleColor;
		}
		accentTint = defaultTint;
		int resourceID = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (resourceID != 0) {
			accentTint = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this,
					resourceID), defaultTint);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(defaultTint);
		}
		titleView = (TextView) findViewById(R.id.time_current);
		if (titleView != null) {
			titleView.setTextColor(defaultTint);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}
		titleView = (TextView) findViewById(R.id.time_total);
		if (titleView != null) {
			titleView.setTextColor(defaultTint);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Records the request, then asks for confirmation; the positive button opens the system
	 * write-settings screen for this package, and the answer returns through onActivityResult with
	 * REQUEST_WRITE_SETTINGS. Negative, other buttons and cancel drop the request.
	 */
	private void requestWriteSettingsPermission(
			int requestCode, int position) {
		pendingRequestCode = requestCode;
		// pendingTrackIndex holds the list position of the track; setRingtone receives it as its
		// index.
		pendingTrackIndex = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE:
					// Yes button clicked
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;

				default:
				case Dialog.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * A granted first result for codes 1 to 3 sets the ringtone of the pending row; an empty
	 * grantResults array, as after an interrupted prompt, counts as denied. The pending fields are
	 * cleared on every path, unknown codes included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only for expandable lists: an EXPANDED status triggers a new expansion and a SAVED status a
	 * load accepting a copy up to 86400000 ms old; other statuses do nothing.
	 */
	@Override
	protected void onRestart () {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio287675_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Always call the superclass so it can restore the view hierarchy
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the framework asks for retained state across a configuration change.
		retainingInstance = true;
		final Object retainedObject = super
				.onRetainCustomNonConfigurationInstance();
		return retainedObject;
	}

	/**
	 * Each key written here is read back in onCreate under the same name, including
	 * "LastBad7Html", so a key changed in one place must change in the other. The scroll offset is
	 * taken from the live view only while the info dialog is showing; otherwise it is not written
	 * and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy
		// state
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable(
					"GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				showRefreshSpinner);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Refreshed on every start so a changed default play mode takes effect when the screen
		// returns.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The START action binds with BIND_AUTO_CREATE, so the service is created if needed;
		// serviceBindRequested stops a second bind while this one is still connecting.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent actionIntent = new Intent(
					"com.selroren.dsfchgktjigbf.audio.action.START", null, this,
					AudioService.class);
			actionIntent.putExtra(
					"com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE",
					0);
			bindService(actionIntent, playerConnection, Context.BIND_AUTO_CREATE);

		}

		// The cache service is bound alongside; its connection switches to this screen's cache
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so a start and stop cycle never registers twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.selroren.dsfchgktjigbf.Audio287675.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter
					.addAction("com.selroren.dsfchgktjigbf.Audio287675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter
					.addAction("com.selroren.dsfchgktjigbf.Audio287675.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter
					.addAction("com.selroren.dsfchgktjigbf.Audio287675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter
					.addAction("com.selroren.dsfchgktjigbf.Audio287675.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		refreshSeekBar();
	}

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, then cancels the
	 * cache task, unbinds both services and unregisters all three receivers. The blinker stops
	 * with the time label made visible, cached view references are dropped for re-lookup, and the
	 * spinner and its deferred flag are cleared.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio287675_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (textBlinker != null) {
			textBlinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels any running metadata fetch and drops the service reference, so callbacks arriving
	 * later find no service.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * activity is set before execute because doInBackground reads the playlist and both services
	 * through it.
	 */
	private void updateCacheStates() {
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
		}
		cacheStatusTask = new CacheStatusTask();
		cacheStatusTask.activity = this;
		cacheStatusTask.execute();
	}

	/**
	 * Brings the cache state of every playlist item in line with the
	 * files on disk and the player's current track.
	 */
	final class CacheStatusTask extends AsyncTask {
		/**
		 * Back reference read from the background thread; the playlist and service fields are
		 * copied into locals once at the start of doInBackground.
		 */
		Audio287675 activity;

		/**
		 * When isCacheEnabled is false, every complete entry is marked incomplete; when true, only
		 * those whose file is missing. Queued entries are downloaded again when downloads are
		 * allowed, and PLAYING or STREAMING marks on rows that are not the current track become
		 * STOPPED. The current track gets STREAMING, PLAYING or PAUSED from the service, and the
		 * loop ends early on cancel.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			final AudioCacheService audioCacheService = activity.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				boolean verifyFiles = NetworkUtils.isCacheEnabled();
				boolean resumeQueued = NetworkUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() is used as the
					// current item for the isSameAs comparisons.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.complete && !(verifyFiles && activity.isCachedFilePresent(uri))) {
									audioCacheService.setComplete(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isCurrentPlaylist && isCurrentItem) {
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
					// Without a bound player only the file verification runs; no play states are
					// touched.
					int size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.contains(uri)
									&& audioCacheService.getItem(uri).complete
									&& !(verifyFiles && activity.isCachedFilePresent(uri))) {
								audioCacheService.setComplete(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list redraws only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
