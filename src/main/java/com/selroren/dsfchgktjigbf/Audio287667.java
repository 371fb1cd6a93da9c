/*
 * Runs a playlist screen that lists audio tracks, drives a bound playback service and a bound
 * download-cache service, and lets the user set a track as ringtone, notification or alarm sound,
 * share it, or view its metadata. The playlist comes straight from resource arrays, or, when
 * expandable, from Audio287667_PlaylistManager, which loads, expands and saves it and reports back
 * through broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers
 * three receivers, and onStop undoes each of those steps, so the service and cached view fields
 * are fully usable only between those calls. The activity keeps its own playlist and hands it to
 * the service on play; many checks compare the two with matches() to decide whether the service is
 * playing this screen's list. Shuffle and repeat modes live in a shared preferences file and are
 * read again on each use rather than held in a field.
 */
package com.selroren.dsfchgktjigbf;

import android.Manifest.permission;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Deprecation warnings are suppressed because the class relies on managed dialogs (showDialog,
 * removeDialog, onCreateDialog), ProgressDialog, AsyncTask and Resources.getDrawable(int).
 */
@SuppressWarnings("deprecation")
public class Audio287667 extends AndromoActivity
		implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a parked sound assignment.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Managed dialog ids: DIALOG_TRACK_INFO shows the collected metadata, and
	 * DIALOG_GETTING_TRACK_INFO is the progress dialog whose onPrepareDialog starts the fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Sound kinds sent to SetRingtoneService and mapped to display names by getSoundTypeName,
	 * which throws for any other value.
	 */
	private static final int SOUND_TYPE_RINGTONE = 1;
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;

	/**
	 * Context menu group ids. Each entry carries its action as the group and the playlist position
	 * as the item id. The three set-sound values double as permission request codes in
	 * onRequestPermissionsResult.
	 */
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_CACHE_AND_STREAM = 11;
	private static final int CONTEXT_MENU_CACHE_ONLY = 12;
	private static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;
	private static final int CONTEXT_MENU_PLAY_LIVE = 15;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;

	/**
	 * Registered in onStart, then unregistered and nulled in onStop, so a non-null value means the
	 * receiver is registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private Playlist playlist;
	/**
	 * Request parked across the permission dialogs. Callers store the context-menu group in
	 * pendingRequestCode and, despite its name, the playlist position in pendingSoundType; -1 in
	 * either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundType = -1;
	/**
	 * Background pass that reconciles cache entries with playback; updateCacheStates cancels the
	 * previous pass before starting a new one.
	 */
	private CacheSyncTask cacheSyncTask;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused, so quick mode changes replace the shown message instead of queuing new
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * Saved and restored with the instance state; isDifferentFromLastError compares a live-stream
	 * URI against it to decide whether a metadata fetch is attempted.
	 */
	volatile String lastErrorHtml;
	/**
	 * Tints for the music controls; applyThemeColors replaces these starting values from the
	 * toolbar theme or from the palette swatch.
	 */
	private int toolbarTextColor = 0xdfffffff;
	private int toolbarColor;
	private int inactiveColor = 0xdfffffff;
	/**
	 * True when the options menu should keep its refresh item; set when the playlist is expandable
	 * and carried across recreation in the bundle.
	 */
	private boolean needRefreshAction;

	private static boolean sInitialized;
	static {
		sInitialized = true;
	}

	/**
	 * Set by playbackConnection when bound and cleared only in onDestroy, so it can still be
	 * non-null after onStop has unbound.
	 */
	private AudioService audioService;
	private String statusText;
	private boolean serviceBound;
	/**
	 * Set while a bind is in flight so onStart won't call bindService a second time; onStop clears
	 * it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * Phase of the paused-state blink: each BlinkTimer tick shows the time view when this is true,
	 * hides it otherwise, then flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the main thread, so runnables posted from fetch callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track-info dialog state is held in fields so onSaveInstanceState can store it and
	 * onPrepareDialog can refill the view after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; the progress dialog's onPrepareDialog reads it, and it
	 * is cleared when a result or a failure arrives.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Views looked up lazily by their setters; trackTitleView and seekBar are dropped in onStop so
	 * later calls find them again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheLoader cacheState;
	/**
	 * True when the playlist is built by Audio287667_PlaylistManager; it decides whether onRestart
	 * reloads and onStop saves.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When true, the next service connection or list refresh may start track 0; onCreate resets it
	 * to false.
	 */
	private boolean needsRefresh;
	/**
	 * -1 until onCreate looks up the app label id, which share texts fall back to.
	 */
	int appLabelId = -1;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu then applies it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Gate both the context-menu entries and their handlers; the ringtone entry also requires
	 * hasTelephony().
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	private int lastRotation = -1;
	private boolean retainingInstance;
	/**
	 * Set by cacheConnection; when it is null, cache actions are sent to AudioCacheService as
	 * intents instead.
	 */
	private AudioCacheService audioCacheService;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio287667_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Lower-cases the type name and appends a suffix, giving "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu for one row; the position becomes every entry's item id so
	 * onContextItemSelected can find the track again. An invalid position leaves the menu empty,
	 * and the track-info entry appears only when the item exists.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtone && hasTelephony()) {
				menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound) {
				menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(CONTEXT_MENU_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, redraws the indicator
	 * and stores the mode name under PLAYLIST_MODE. For SHUFFLE the local list is always
	 * reshuffled; the service list is shuffled again only when its order now differs from the
	 * local one, so when both already share an order (for example, the same object) a second
	 * shuffle is skipped.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p1;
		if (audioService != null) {
			p1 = audioService.getPlaylist();
		} else {
			p1 = null;
		}
		if (p1 != null) {
			p1.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle = true;
				if (playlist != null) {
					shuffle = !p1.hasSameOrder(playlist);
				}
				if (shuffle) {
					p1.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// commit() writes to disk before returning, so the stored mode is in place when the next
		// load call reads it.
		SharedPreferences prefs = getSharedPreferences(
				"com.selroren.dsfchgktjigbf.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Menu callers pass null, so changes made from the options menu are silent while indicator
		// taps show a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with toolbarTextColor; SEQUENTIAL and any
	 * other value reset the drawable and use inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton) findViewById(
				R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageView.setColorFilter(toolbarTextColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable, the other modes use the plain repeat drawable.
	 * OFF ends up tinted inactiveColor and both active modes toolbarTextColor, ALL_TRACKS
	 * included, because its last filter call wins.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(toolbarTextColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				int color = ThemeUtils.resolveColor(Audio287667.this,
						R.attr.colorPrimary);
				imageView.setColorFilter(color);
				imageView.setColorFilter(toolbarTextColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Redraws both indicators from the stored preferences, not from the playlist fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	/**
	 * Pushes the mode to the service and the local playlist, redraws the indicator and stores the
	 * name under REPEAT_MODE in the same file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(
				"com.selroren.dsfchgktjigbf.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing
	 * with back goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Null or empty messages show nothing. The toast is created once with empty text and only its
	 * text changes afterwards.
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
	 * Shows pause and hides play only when the caller reports playing and this screen's list is
	 * the one loaded in the service; in every other case play shows. Despite its name, showingPlay
	 * true means playback is on. Example: the service playing another screen's list leaves play
	 * visible.
	 */
	private void updatePlayPauseButtons(boolean playingLocalPlaylist) {
		boolean showingPlay = false;
		if (playingLocalPlaylist && isPlayingPlaylist()) {
			showingPlay = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showingPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showingPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Throws IllegalArgumentException for anything but the three sound types.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case SOUND_TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case SOUND_TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case SOUND_TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Callers pass the menu group as itemId and the playlist position as soundType, and both are
	 * parked in the pending fields. OK opens the system write-settings screen for this package and
	 * the flow continues in onActivityResult; cancel, back or any other button drops the request.
	 */
	private void requestWriteSettingsPermission(final int itemId, int soundType) {
		pendingRequestCode = itemId;
		pendingSoundType = soundType;
		String message = getString(
				R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse(
							"package:com.selroren.dsfchgktjigbf"));
					// REQUEST_WRITE_SETTINGS lets onActivityResult recognise the return from this
					// screen.
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingSoundType = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		};
		showConfirmDialog(message, onClickListener, cancelListener);
	}

	/**
	 * itemId is a playlist position. Needs mounted external storage, a playlist and a valid item;
	 * live streams are refused, as are ringtones on devices without telephony, each with a long
	 * toast. Otherwise SetRingtoneService gets the item, the playlist folder and the sound type,
	 * and reports back by broadcasts that SetRingtoneReceiver listens for.
	 */
	private void setItemAsSound(int itemId, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemId)
						? playlist.getItem(itemId)
						: null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG)
								.show();
					} else if (!hasTelephony()
							&& type == SOUND_TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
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
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The permission is checked again on return, because the user can leave the settings screen
	 * without granting it; when granted, the parked request moves on to the storage check,
	 * otherwise it is dropped. super runs in every case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingSoundType != -1) {
					ensureStoragePermissionThenSet(
							pendingRequestCode, pendingSoundType);
				}
			} else {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * requestCode is the menu group passed to requestPermissions, and pendingSoundType holds the
	 * playlist position. A denial or an empty result array (an interrupted request) sets nothing,
	 * and other codes go to super. The pending fields are cleared on every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case CONTEXT_MENU_SET_RINGTONE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingSoundType, SOUND_TYPE_RINGTONE);
			}
			break;
		}
		case CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingSoundType, SOUND_TYPE_NOTIFICATION);
			}
			break;
		}
		case CONTEXT_MENU_SET_ALARM_SOUND: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingSoundType, SOUND_TYPE_ALARM);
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
		pendingSoundType = -1;
	}

	/**
	 * Before API 23 the settings permission is granted at install time, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Second gate of the set-sound flow: requestCode is the menu group and soundType the playlist
	 * position. With storage permission already granted, the sound is set at once; otherwise a
	 * rationale dialog or a direct system request follows, and onRequestPermissionsResult
	 * completes the flow under the same code.
	 */
	private void ensureStoragePermissionThenSet(final int requestCode,
			final int soundType) {
		pendingRequestCode = requestCode;
		pendingSoundType = soundType;
		if (ContextCompat.checkSelfPermission(this,
				permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission.WRITE_EXTERNAL_STORAGE)) {
				String rationale = getString(
						R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestCode is read when the button is pressed, so it still
							// carries the group stored at the top of the method unless something
							// cleared it meanwhile.
							ActivityCompat.requestPermissions(Audio287667.this,
									new String[] {
											permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingSoundType = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				};
				showConfirmDialog(rationale, onClickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Maps the group to a sound type: group CONTEXT_MENU_SET_ALARM_SOUND (3) with position
			// 5 becomes setItemAsSound(5, SOUND_TYPE_ALARM).
			switch (requestCode) {
			case CONTEXT_MENU_SET_RINGTONE:
				setItemAsSound(pendingSoundType, SOUND_TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
				setItemAsSound(pendingSoundType, SOUND_TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_SET_ALARM_SOUND:
				setItemAsSound(pendingSoundType, SOUND_TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingSoundType = -1;
		}
	}

	// True when there is no telephony manager or the device has a phone radio.
	private boolean hasTelephony() {
		// Returns true when there is no telephony manager or the device has a phone radio. It only
		// gates the ringtone option.
		TelephonyManager manager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		return manager == null
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True only when the cache service is bound, the URL is non-empty and a file exists at the
	 * path the service gives for that URL.
	 */
	private boolean isCached(String url) {
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getFilePath(url)).exists();
	}

	/**
	 * The group id picks the action and the item id is the playlist position set when the menu was
	 * built. Item id -1 and unknown groups go to super; every handled group returns true even when
	 * its guards skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		// Set-sound entries first make sure system settings can be written, then storage; each
		// step may stop at a dialog or system screen and resume from a callback.
		case CONTEXT_MENU_SET_RINGTONE:
			if (allowRingtone) {
				if (canWriteSettings()) {
					ensureStoragePermissionThenSet(CONTEXT_MENU_SET_RINGTONE, itemId);
				} else {
					requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, itemId);
				}
			}
			break;
		case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
			if (allowNotificationSound) {
				if (canWriteSettings()) {
					ensureStoragePermissionThenSet(CONTEXT_MENU_SET_NOTIFICATION_SOUND, itemId);
				} else {
					requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, itemId);
				}
			}
			break;
		case CONTEXT_MENU_SET_ALARM_SOUND:
			if (allowAlarmSound) {
				if (canWriteSettings()) {
					ensureStoragePermissionThenSet(CONTEXT_MENU_SET_ALARM_SOUND, itemId);
				} else {
					requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, itemId);
				}
			}
			break;
		// The share text is built from the item's metadata; an empty result is replaced by the
		// listening-to line with the app label.
		case CONTEXT_MENU_SHARE:
			if (allowShare) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String text = buildNowPlayingText(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to,
									AppInfo.getLabel(this, appLabelId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		// Stores the item and opens the progress dialog; that dialog's onPrepareDialog starts the
		// fetch for gettingTrackInfoItem.
		case CONTEXT_MENU_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					gettingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		// Only remote, non-live items are downloaded. Without a bound cache service the request is
		// sent as a DOWNLOAD intent with AUTOPLAY true; CACHE_ONLY below sends false there and in
		// its bound call.
		case CONTEXT_MENU_CACHE_AND_STREAM:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isRemote()
						&& !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, true);
					} else {
						Intent intent = new Intent(
								"com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY",
								true);
						startService(intent);
					}
					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		case CONTEXT_MENU_CACHE_ONLY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isRemote()
						&& !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, false);
					} else {
						Intent intent = new Intent(
								"com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY",
								false);
						startService(intent);
					}
				}
			}
			break;
		// Needs a bound cache service; this entry has no intent fallback.
		case CONTEXT_MENU_STOP_DOWNLOAD:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case CONTEXT_MENU_PLAY:
			playTrackAt(itemId);
			buildEventName();
			getActivityTitleForAnalytics();
			break;
		case CONTEXT_MENU_PLAY_LIVE:
			playTrackAt(itemId);
			buildEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop act only when the row is the current track of the list the service is
		// playing; other rows are ignored.
		case CONTEXT_MENU_PAUSE:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
			break;
		case CONTEXT_MENU_STOP:
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(itemId)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			break;
		// If the row is the service's current track, playback also seeks to 0; in both branches
		// the stored cache progress for the row's URI goes back to 0 when the cache service is
		// bound. With no matching track and no cache service, nothing changes and the rows are not
		// redrawn.
		case CONTEXT_MENU_REWIND:
			if (audioService != null && playlist != null) {
				boolean changed;
				if (playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(itemId), 0);
					changed = true;
				} else {
					changed = false;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes through the bound cache service, or sends a DELETE intent naming the URI when it
		// isn't bound.
		case CONTEXT_MENU_DELETE_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent intent = new Intent(
								"com.selroren.dsfchgktjigbf.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI",
								audioItem.uri);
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio287667_activity_title);
		// Inflates the music controls in place of the stub; NO_ID keeps the inflated root's own id
		// instead of giving it the stub's.
		ViewStub musicControlsStub = (ViewStub) findViewById(
				R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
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
		// Every control, including the shuffle and repeat indicators, routes to onClick, which
		// tells them apart by view id.
		ImageButton imageButton;
		imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		// Fixed size tells the recycler that adapter changes don't alter its own size, so it can
		// skip a full re-layout.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelId == -1) {
			appLabelId = AppInfo.getLabelId(this);
		}
		// True when a running fetch or an open info dialog is being restored.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys must match those written in onSaveInstanceState.
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			restoringTrackInfo = gettingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last title back in the controls before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		needsRefresh = false;
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		boolean expanding = Audio287667_PlaylistManager.isLoadingOrExpanding(this);
		if (!expanding) {
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio287667_track_types, R.array.Audio287667_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// One day in milliseconds (24 × 60 × 60 × 1000 = 86400000); while track info is
				// being restored, 0 is passed instead.
				long maxAge = 86400000L;
				if (showingTrackInfo || restoringTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays, with
				// the stored shuffle and repeat modes, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio287667/playlist_772388_703316_287667";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio287667_track_files,
						R.array.Audio287667_track_titles,
						R.array.Audio287667_track_descriptions,
						R.array.Audio287667_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = loadShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshTrackList();
			}
		} else {
			// On a fresh start during a running load the flags are computed here; after recreation
			// they were read from the bundle above.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist
						.isExpandable(this, R.array.Audio287667_track_types,
								R.array.Audio287667_track_files);
			}
			// Shows the spinner for an expansion still in progress; since the menu doesn't exist
			// yet, showRefreshAction defers it.
			if (Audio287667_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout) findViewById(
				R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Asks Audio287667_PlaylistManager to load the saved JSON playlist, passing the max age in
	 * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter
	 * leading to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.selroren.dsfchgktjigbf.Audio287667.PlaylistManager.action.LOAD",
				null, Audio287667.this, Audio287667_PlaylistManager.class);
		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
				"Audio287667_playlist.json");
		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Gives the manager a playlist carrying path, modes and class name, then sends the
	 * resource-array ids it fills the tracks from; SAVE_AFTER_EXPANDING asks it to write the same
	 * file loadPlaylist reads. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
				"com.selroren.dsfchgktjigbf.Audio287667.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio287667_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio287667/playlist_772388_703316_287667";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		// The playlist is stored before the intent is sent, so it is in place when the manager
		// handles EXPAND.
		Audio287667_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio287667_track_files);
		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio287667_track_titles);
		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio287667_track_descriptions);
		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio287667_track_types);
		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
				"Audio287667_playlist.json");
		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * toolbarItemColor -1 means no explicit color, so the text color of the toolbar theme is used
	 * when one is set. inactiveColor starts equal to toolbarTextColor and becomes the theme's
	 * secondary color when a toolbar theme exists. Buttons and time and title texts get
	 * toolbarTextColor; the two mode indicators start inactive until their update methods recolor
	 * them.
	 */
	private void applyThemeColors(int toolbarItemColor) {
		if (toolbarItemColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(Audio287667.this,
					R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils
						.createThemedContext(Audio287667.this, toolbarThemeId));
			}
		} else {
			toolbarTextColor = toolbarItemColor;
		}
		inactiveColor = toolbarTextColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(Audio287667.this,
				R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils
					.createThemedContext(Audio287667.this, toolbarThemeId),
					toolbarTextColor);
		}
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(toolbarTextColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(toolbarTextColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleTextView = (TextView) findViewById(
				R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(toolbarTextColor);
		}
		TextView currentTimeTextView = (TextView) findViewById(
				R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(toolbarTextColor);
		}
		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(toolbarTextColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(toolbarTextColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImageView = (ImageView) findViewById(
				R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = (ImageView) findViewById(
				R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView) findViewById(
				R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(toolbarTextColor);
		}
	}

	/**
	 * Fetch callbacks may call this off the UI thread, so the dialog work is posted to handler;
	 * the task and pending item are cleared at once, before the posted work runs.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// TrackInfo2.empty() is compared by reference and means no stream data.
					// Example: item title "Radio" with song title "Song" gives "Radio", two line
					// separators, then "Song"; an empty song title leaves just "Radio".
					if (info != null && info != TrackInfo2.empty()) {
						String lineSeparator = System
								.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator
									+ lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// online != 0 picks the online text; the following lines hold the listener
						// counts and the bitrate, one per line.
						trackInfoShoutcast = ((info.online != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
								info.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
								info.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate,
								info.bitrate));
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked so onPrepareDialog hides those sections
					// for streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastError(item.uri);
				}
			});
		}
	}

	// Steps of showTrackInfo that the track-info helpers call on their own: the task and pending
	// item are cleared, the scroll position is reset; the dialog itself is filled from the fields
	// in onPrepareDialog, so its state needs no update of its own here.
	void removePendingMessages() {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	void setCoverArtSize() {
		trackInfoScrollY = 0;
	}

	void updateTrackInfoState() {
	}

	/**
	 * Cancels any running metadata task and drops the references to the pending item and the
	 * service.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Each managed dialog is created once per id; its contents are filled in onPrepareDialog,
	 * which runs before every showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO: {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling stops the fetch and removes the dialog, so the next request builds it
			// anew.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return dialog;
		}
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its children.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Clearing the flag on OK or cancel keeps a later recreation from
							// restoring the dialog.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			Dialog dialog = builder.create();
			return dialog;
		}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * For the info dialog, each section (artist, album, year, shoutcast, description) shows its
	 * heading, divider line and text only when its field is non-empty, and hides all three
	 * otherwise. For the progress dialog, it starts the fetch that suits the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// With the flag false the view keeps whatever it showed last.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View headingView, lineView;
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						// A null or empty title shows a placeholder string instead of a blank
						// line.
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(
						R.id.artist_text);
				if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(
						R.id.album_text);
				if (trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(
						R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(
						R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the text height is
						// known; it restores trackInfoScrollY, for example after rotation.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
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
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// A null item, as after recreation without a saved item, ends with the error toast
			// from TrackInfoErrorRunnable.
			final AudioItem item = gettingTrackInfoItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			} else {
				// Live streams are queried with MetadataFetchTask unless the URI is null or equals
				// lastErrorHtml, in which case empty info is shown at once.
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastError(item.uri)) {
						gettingTrackInfoItem = item;
						TrackDownloadListener callback = new TrackDownloadListener(this, item);
						MetadataFetchTask task = new MetadataFetchTask(
								callback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					gettingTrackInfoItem = item;
					TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, item);
					// Assets are opened relative to the playlist folder: folder "music" and uri
					// "a.mp3" give "music/a.mp3", while a null or empty folder leaves the uri as
					// it is.
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(
								callback);
						trackInfoTask = assetTask;
						try {
							String url = item.uri;
							String folder = (playlist != null ? playlist.folder : null);
							if (folder != null && !"".equals(folder)) {
								url = folder + "/" + url;
							}
							AssetFileDescriptor afd = getAssets().openFd(url);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						// Any other local item goes to FileMetadataTask with its URI.
						FileMetadataTask fileTask = new FileMetadataTask(
								callback);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { item.uri });
					}
				}
			}
		}
	}

	/**
	 * The share item is pinned to the toolbar when showShareAction is set and removed otherwise.
	 * The refresh item is kept only when needRefreshAction is set; holding it in refreshMenuItem
	 * lets showRefreshAction swap in the spinner, and a spinner requested earlier is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens, so changes made through the on-screen indicators show up here too.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu subMenu = shuffleModeMenuItem
					.getSubMenu();
			if (subMenu != null) {
				boolean set = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
				int menuItemId = (set) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu subMenu = repeatModeMenuItem
					.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (mode) {
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog shows; otherwise the
	 * key is left out and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Repeat choices need a playlist and fall through to super without one. Shuffle choices call
	 * setShuffleMode but leave handled false, so super also sees those items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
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
		case R.id.share:
			// Prefers the service's now-playing text, unless it is the no-track placeholder,
			// followed by the current item's URI when that item is remote: text "Song" with remote
			// uri u gives the listening-to line for "Song", a space, then u. Without a service
			// track the local current item is formatted instead, and an empty result falls back to
			// the app label.
			String title = "";
			if (audioService != null && audioService.hasTrack()) {
				String serviceTitle = audioService.getNowPlayingText();
				if (serviceTitle != null && serviceTitle.length() > 0
						&& !serviceTitle.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, serviceTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item2 = playlist.getCurrentItem();
				title = buildNowPlayingText(item2);
			}
			if (title.length() == 0) {
				title = getString(R.string.listening_to,
						AppInfo.getLabel(this, appLabelId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// The scroll position is saved first, since refreshTrackList scrolls the rebuilt list back
		// to it.
		case R.id.refresh: {
			savePlaylistPosition();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		// Only shows a toast; the list is not scrolled.
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		}
		return (handled) ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playback state on each pause, so refreshTrackList can restore
	 * the position later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only expandable playlists react: EXPANDED runs the expansion again and SAVED reloads the
	 * file with a one-day max age, while other statuses do nothing. The content ad is refreshed in
	 * the same branch.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio287667_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * Binds the playback service with a START action, binds the cache service and registers the
	 * receivers, each only when not already done, then syncs the seek bar with whatever state is
	 * known so far.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences
				.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.selroren.dsfchgktjigbf.audio.action.START",
					null, Audio287667.this, AudioService.class);
			intent.putExtra(
					"com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE",
					0);
			bindService(intent, playbackConnection,
					Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound alongside; its connection switches to this screen's cache
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		// Each receiver is registered only when its field is null, and onStop nulls the field
		// after unregistering, keeping the two in step.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
			filter.addAction(
					"com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
					"com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
			filter.addAction(
					"com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
			filter.addAction(
					"com.selroren.dsfchgktjigbf.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
			filter.addAction(
					"com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.selroren.dsfchgktjigbf.Audio287667.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.selroren.dsfchgktjigbf.Audio287667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.selroren.dsfchgktjigbf.Audio287667.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.selroren.dsfchgktjigbf.Audio287667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.selroren.dsfchgktjigbf.Audio287667.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. The
	 * unbinds, unregisters and blink stop mirror onStart; the time view is forced visible so it
	 * isn't left hidden mid-blink, and cached views are dropped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistIsExpandable
				&& !Audio287667_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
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
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Stores the first fully visible row, using 0 when the layout manager reports -1 because no
	 * row is fully visible, along with the player state and current track, in this activity's
	 * private preferences.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int firstVisibleIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == -1) {
				firstVisibleIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use or hands the existing one the new playlist, then scrolls to
	 * the saved row. With needsRefresh set and a service present, track 0 starts when the service
	 * is stopped, or paused on a different list; a service paused on this list is left alone.
	 */
	private void refreshTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this,
						Audio287667.this, this, playlist,
						R.layout.audio_list_row_audio287667));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = 0;
				listIndex = prefs.getInt("listIndex", listIndex);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (needsRefresh && playlist != null && audioService != null) {
				Playlist p2 = audioService.getPlaylist();
				boolean sameList = playlist.matches(p2);
				boolean needsPlay = false;
				if (audioService.isStopped()) {
					needsPlay = true;
				} else if (audioService.isPaused() && !sameList) {
					needsPlay = true;
				}
				if (needsPlay) {
					playTrackAt(0);
				}
				needsRefresh = false;
			}
		}
	}

	/**
	 * The stored name wins, with OFF as the default. valueOf throws for a name that isn't a
	 * constant and never returns null, so the fallback chain below runs only when prefs is null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.selroren.dsfchgktjigbf.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern as loadRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.selroren.dsfchgktjigbf.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * True when the service is present and its playlist matches this screen's; whether audio is
	 * actually running is not checked.
	 */
	private boolean isPlayingPlaylist() {
		boolean isSame = false;
		if (audioService != null && playlist != null) {

			Playlist p2 = audioService.getPlaylist();
			isSame = playlist.matches(p2);

		}
		return isSame;
	}

	// Hands the given playlist to the service, keeping the service's current track selected.
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist ap = audioService.getPlaylist();
			if (ap != null) {
				// A service list equal to the local one needs no index fix-up. A service list that
				// doesn't match the new one is left untouched, and the method returns without
				// handing the new list over.
				if (!ap.isEqualTo(playlist)) {
					if (!ap.matches(newPlaylist)) {
						return;
					}
					int index = ap.getCurrentIndex();
					// The service's own index is trusted only while it points, in the new list, at
					// the item the service reports as current; otherwise the item is looked up in
					// the new list, first as an item and then by URL.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
							audioService.getCurrentItem())) {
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
					// Example: the service's index is 3, but the new list holds that item at 6, so
					// 6 becomes current; if neither lookup finds it, the new list keeps its own
					// index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state, so the state saved by savePlaylistPosition
				// matches the service.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reads the seek bar again on every call. It is enabled only while the service holds this
	 * screen's list; max, position and times then come from the service, with -1 shown as 0:00,
	 * and progressUpdater is scheduled while playing. User drags seek only when this list is
	 * loaded, though the time text follows the drag either way.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached, as
					// after onStop or playTrackAt dropped it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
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
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(
										TimeFormatter.format(progress));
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
				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.selroren.dsfchgktjigbf.Audio287667.PlaylistManager.action.SAVE",
				null, Audio287667.this, Audio287667_PlaylistManager.class);
		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
				"Audio287667_playlist.json");
		Audio287667_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Marks the position as current, then sends the service a play action carrying TRACK_INDEX.
	 * The item comes from the adapter, so with no adapter or an invalid position nothing is sent.
	 * The title view is dropped so updateSeekBar rereads the title.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position)
				: null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, Audio287667.this, audioService.getClass());
			intent.putExtra(
					"com.selroren.dsfchgktjigbf.extra.TRACK_INDEX",
					position);
			startService(intent);
			trackTitleView = null;
			// audioService stays set after onStop unbinds, so serviceBound can be false here; the
			// same play intent then binds the service again.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * statusText is recorded even when no view exists, so the title survives recreation through
	 * the bundle.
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

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Joins the title with a parenthesised list of the non-empty artist, album and year, then
	 * appends the URI for remote items; without a title only the URI is used. Example: title
	 * "Song", artist "A", no album, year "1999", remote uri u gives "Song (A, 1999) u". The result
	 * always passes through the listening_to format, even when empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				nowPlaying = title;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				String artist = item.artist;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				String album = item.album;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				String year = item.year;
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying = nowPlaying + ", " + album;
						}
						if (hasYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				// Play hands the local playlist to the service and starts at the playlist's
				// current index, or 0 without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(), null, Audio287667.this,
							audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra(
							"com.selroren.dsfchgktjigbf.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra(
							"com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE",
							0);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null, Audio287667.this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId
					== R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null, Audio287667.this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// While the service holds this list, previous and next go to the service;
				// otherwise only the local current index moves and the rows are redrawn, without
				// starting playback.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null,
							Audio287667.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null, Audio287667.this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes based on the stored value and shows a
				// toast for the new state.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for the new
				// mode.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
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

	/**
	 * arg0 is a background color for the controls and is skipped when -1; arg1 goes to
	 * applyThemeColors, where -1 means resolve from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int arg0, int arg1) {
		if (arg0 != -1) {
			toolbarColor = arg0;
			LinearLayout layout = (LinearLayout) findViewById(
					R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(arg1);
	}

	/**
	 * Null input gives false, so a null URI never starts a fetch; a non-null input with
	 * lastErrorHtml still null gives true.
	 */
	private boolean isDifferentFromLastError(String html) {
		boolean result = false;
		if (html != null) {
			result = !html.equals(lastErrorHtml);
		}
		return result;
	}

	/**
	 * Cancels a running pass before starting a new one, so only the latest pass can redraw the
	 * list.
	 */
	private void updateCacheStates() {
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Runs off the UI thread, reading the activity's playlist and services once at the start. For
	 * each track it clears the complete flag when caching is off or the file is gone, starts
	 * QUEUED downloads of remote non-live tracks when downloading is allowed, stops PLAYING or
	 * STREAMING entries that aren't current, and marks the current track from the service. It
	 * returns whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute(); the task reads the activity's fields directly.
		 */
		Audio287667 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] paramsarray) {
			boolean changed = false;
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			final AudioCacheService audioCacheService = activity.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				boolean canCache = NetworkUtils.isCacheEnabled();
				boolean canDownload = NetworkUtils.isDownloadAllowed();
				if (audioService != null) {
					Playlist ap = audioService.getPlaylist();
					boolean isMyPlaylist = playlist
							.matches(ap);
					// When the service is playing another list, the current item is
					// AudioItem.empty() instead of the service's item.
					AudioItem currentItem = isMyPlaylist
							? audioService.getCurrentItem()
							: AudioItem.empty();
					int length = playlist.size();
					for (int i = 0; i < length && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean playing = item.isSameAs(currentItem);
							if (audioCacheService.contains(url)) {
								CacheItem cacheItem = audioCacheService
										.getItem(url);
								// Example: with caching disabled, every complete entry is marked
								// incomplete even if its file still exists.
								if (cacheItem.complete && !(canCache && activity.isCached(url))) {
									audioCacheService.setComplete(url, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type
											.isLiveStream()) {
										audioCacheService
												.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isMyPlaylist || !playing)) {
									// A track that is not the current one of this list can't be
									// playing, so its stale PLAYING or STREAMING state becomes
									// STOPPED.
									audioCacheService.setStatus(url,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track gets STREAMING or PLAYING from the service while
							// it plays, or PAUSED; a stopped service leaves its state as it is.
							if (isMyPlaylist && playing) {
								if (audioService.isPlaying()) {
									if (audioService
											.isStreaming()) {
										audioCacheService
												.setStatus(url,
														CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										audioCacheService
												.setStatus(url,
														CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService
										.isPaused()) {
									audioCacheService.setStatus(url,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the complete flags are checked.
					int length = playlist.size();
					for (int i = 0; i < length && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (audioCacheService.contains(url)
									&& audioCacheService.getItem(url).complete
									&& !(canCache && activity.isCached(url))) {
								audioCacheService.setComplete(url, false);
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		/**
		 * Runs on the UI thread and redraws only when something changed and the task wasn't
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless this screen's list is the one loaded in the service. For
	 * STATE_CHANGED, Preparing resets the time and shows pause, Stopped resets the seek bar and
	 * clears the title, Playing resyncs the seek bar and Paused starts blinking; the rows are then
	 * redrawn and cache states resynced.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED"
					.equals(action)) {
				String state = intent.getStringExtra(
						"com.selroren.dsfchgktjigbf.extra.STATE");
				intent.getIntExtra(
						"com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE",
						0);
				// valueOf throws if the state extra is null or not a known name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState
						.valueOf(state);
				switch (playbackState) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is cleared only when something other than the no-track placeholder
					// is showing.
					if (statusText != null && !statusText
							.equals(getString(R.string.no_track))) {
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
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				updateCacheStates();
			} else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.selroren.dsfchgktjigbf.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String title = intent.getStringExtra(
						"com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track placeholder. A non-empty text arriving while the
				// service is stopped blanks the title, unless the placeholder is already showing.
				if (title == null
						|| title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR"
					.equals(action)) {
				// Errors from the service are shown in the title line.
				String message = intent.getStringExtra(
						"com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both outcomes are only recognised; no feedback is shown.
			if (!"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR"
						.equals(action);
			}
		}
	}

	/**
	 * Applies results from Audio287667_PlaylistManager. LOADED and EXPANDED both adopt the
	 * manager's current playlist, reapply the stored modes, sync it with the service and redraw;
	 * LOADED also saves it back and refreshes the playback controls, while EXPANDED hides the
	 * spinner. NOT_LOADED falls back to expanding from resources, and ERROR hides the spinner only
	 * for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.Audio287667.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// needsPlay is decided against the old playlist, before it is replaced: true when
				// the service has no list or its list matches the old one.
				boolean needsPlay = false;
				if (audioService != null) {
					Playlist ap = audioService.getPlaylist();
					if (ap == null) {
						needsPlay = true;
					} else {
						needsPlay = ap.matches(playlist);
					}
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist p1 = Audio287667_PlaylistManager
						.getCurrentPlaylist();
				if (p1 != null) {
					playlist = p1;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshTrackList();
					updateModeIndicators();
					savePlaylist();
					// needsPlay stays false without a service, so audioService is non-null here.
					if (needsPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.selroren.dsfchgktjigbf.Audio287667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.selroren.dsfchgktjigbf.Audio287667.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean needsPlay = false;
				if (audioService != null) {
					Playlist ap = audioService.getPlaylist();
					if (ap == null) {
						needsPlay = true;
					} else {
						needsPlay = ap.matches(playlist);
					}
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist p2 = Audio287667_PlaylistManager
						.getCurrentPlaylist();
				if (p2 != null) {
					playlist = p2;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshTrackList();
					updateModeIndicators();
					if (needsPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.selroren.dsfchgktjigbf.Audio287667.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusName = intent.getStringExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a status name that isn't a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reschedules itself every 1000 ms while the service plays and ends once playback stops; it
	 * also ends when onStop has dropped the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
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
	 * Swaps in a progress view when the menu item exists; otherwise sets startProgressWhenReady so
	 * onCreateOptionsMenu applies it later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the plain refresh item and drops any deferred spinner request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Takes the service from the binder's serviceRef, resyncs the seek bar and blinking, then
	 * reconciles playlists: if the service list matches this one, the activity adopts the
	 * service's instance so both share index and state; if the service has no list or an empty
	 * one, it receives this one. Mode indicators are then redrawn from the preferences.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service)
					.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService
					.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist ap = audioService.getPlaylist();
				if (ap != null && ap.size() != 0) {
					boolean isSame = playlist.matches(ap);
					if (isSame) {
						// Adopting the service's instance means later local index changes act on
						// the same object the service plays.
						playlist = ap;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(ap);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				if (needsRefresh) {
					playTrackAt(0);
					needsRefresh = false;
				}
			}
			Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();
			updateShuffleIndicator(currentShuffleMode);
			Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
			updateRepeatIndicator(currentRepeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Switches the cache service to this screen's cache file before the first sync pass, so that
	 * pass reads this screen's entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service)
					.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache(
					"Audio287667_cache.dat");
			updateCacheStates();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheState = null;
		}
	};

	/**
	 * Runs this toggle on each BlinkTimer tick; start and stop come from the playback state
	 * handlers, the connection callbacks and onStop.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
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

	/**
	 * Closes DIALOG_GETTING_TRACK_INFO and shows a long toast when track info can't be fetched. No
	 * info dialog is opened.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {

		final Audio287667 activity;


		TrackInfoErrorRunnable(final Audio287667 activity) {
			this.activity = activity;
		}


		@Override
		public final void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

			Toast toast = Toast.makeText(activity, 
					R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Fills the activity's track-info fields from the result and opens DIALOG_TRACK_INFO.
	 */
	static final class TrackInfoLoadedCallback implements TrackInfoCallback {
		/**
		 * Holds the activity and the item the fetch was started for; the title and description
		 * come from this item rather than from the result.
		 */
		final Audio287667 activity;
		final AudioItem item;

		TrackInfoLoadedCallback(final Audio287667 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			// DIALOG_GETTING_TRACK_INFO is removed and pending messages are cleared first, so a
			// queued fallback or error can't run after real info has arrived.
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

			activity.removePendingMessages();

			// The title always comes from the item; a null result blanks artist, album and year so
			// onPrepareDialog hides those sections.
			activity.trackInfoTitle = item.title;
			if (trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;

			activity.setCoverArtSize();

			activity.showingTrackInfo = true;

			activity.updateTrackInfoState();

			// showingTrackInfo is set before showDialog, so onPrepareDialog fills the view from
			// the fields just written.
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}
}
