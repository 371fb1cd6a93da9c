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

import com.selroren.dsfchgktjigbf.AudioService.PlaybackState;
import com.selroren.dsfchgktjigbf.CacheItem.CacheState;
import com.selroren.dsfchgktjigbf.Playlist.ShuffleMode;
import com.selroren.dsfchgktjigbf.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that shows the audio playlist together with the player controls.
 */
public class Audio288476 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackContextMenuListener {
	/** Checks whether the parent activity can be reached. */
	private static ParentChecker parentNavHelper = new ParentChecker();
	private static boolean firstLaunch = true;
	private int toolbarColor;
	/** Label id used for the share text when nothing is playing. */
	int appLabelId = -1;
	/** The text of the current status displayed to the user. */
	private String statusText;
	/** Audio service for playback. */
	private AudioService audioService;
	/** Broadcast receiver to get notified when the Audio service state changes. */
	private AudioServiceReceiver audioServiceReceiver;
	/** Broadcast receiver to get notified when the SetRingtone service state changes. */
	private SetRingtoneReceiver setRingtoneReceiver;
	/** Broadcast receiver to get notified when the Playlist Manager service state changes. */
	private PlaylistManagerReceiver playlistManagerReceiver;
	/** True when the first track should start once the playlist is ready. */
	private boolean pendingPlaylistRefresh;
	/** RecyclerView containing all the tracks. */
	protected RecyclerView recyclerView;
	/** Layout manager for the track list. */
	protected LinearLayoutManager layoutManager;
	/** Last track URL known to return an error page. */
	volatile String lastErrorHtml;
	// Used to track info for the current selection. Need to keep them for
	// dialog recreation on screen rotation.
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/** Context menu groups and permission request codes for setting sounds. */
	private static final int PENDING_REQUEST_RINGTONE = 1;
	private static final int PENDING_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PENDING_REQUEST_ALARM_SOUND = 3;
	/** The request type and track index used in pending requests for external storage permission. */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/** True when this activity is bound to the audio service. */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/** True when this playlist can be dynamically expanded. */
	private boolean playlistExpandable;
	/** True to start an indeterminate progress indicator when the refresh menu button is ready. */
	private boolean startProgressWhenReady;
	/** True if list refresh is needed and the list has not yet been refreshed. */
	private boolean needRefreshAction;
	/** Playlist for the audio files. */
	private Playlist playlist;
	/** True when this activity is bound to the cache service. */
	private boolean cacheBound;
	/** Audio cache service for download/streaming caching. */
	private AudioCacheService audioCacheService;
	/** Cleared when the cache service disconnects. */
	private CacheLoader pendingCacheTask;
	/** AsyncTask to keep the cache in sync with playlist and audio service. */
	private CacheSyncTask cacheTask;
	/** True when the configuration is being retained. */
	private boolean retainingConfig;
	/** Menu item to use as a progress indicator in the action bar. */
	private MenuItem refreshMenuItem;
	/** True when the track info dialog is being displayed. */
	boolean showingTrackInfo;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	/** The item that's having metadata retrieved or that is in the error dialog. */
	AudioItem pendingItem;
	/** Background task for retrieving metadata. */
	TrackInfoTask infoTask;
	private boolean blinkVisible = false;
	/** Handler for posting work to the UI thread. */
	private final Handler uiHandler = new Handler();
	private TextView trackTitleView;
	private SeekBar seekBar;
	private View trackInfoView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/** The screen rotation when the activity was created. */
	private int lastRotation = -1;
	/** Default play mode from the preferences. */
	private PlayerType playerType = PlayerType.STREAM;
	/** Reusable toast for notifications to the user in response to user actions. */
	private Toast toast = null;
	/** Color for the player controls and for active mode indicators. */
	private int selectedIconColor = -536870913;
	/** Color for inactive mode indicators. */
	private int defaultIconColor = -536870913;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio288476_activity_title);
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
		return parentNavHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Permission result callback.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the PENDING_REQUEST_* values used as context menu group ids. Each one
		// maps to a RingtoneManager sound type here.
		switch (requestCode) {
			case PENDING_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PENDING_REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PENDING_REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the result, including for request codes passed
		// to the superclass. A denied or empty result therefore never leaves a stale request
		// behind.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Retries a pending sound request after returning from the write settings screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 matches the write settings screen started in requestWriteSettings. When the user
		// returns with the permission, the saved request goes on to the storage permission step.
		if (50 == requestCode) {
			if (canWriteSettings()) {
				// Both fields must still hold a request. The -1 value means the request was
				// already handled or cancelled.
				if (-1 != pendingRequestType && -1 != pendingTrackIndex) {
					requestStorageThenSet(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles a click on one of the player control buttons.
	 * 
	 * @param view The view that was clicked.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// The list might have been recreated, so we need to make
					// sure the audio service's playlists are up to date.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent
							.putExtra(
									"com.selroren.dsfchgktjigbf.extra.TRACK_INDEX",
									playlist != null ? playlist.getCurrentIndex()
											: 0);
					intent
					.putExtra(
							"com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE",
							0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();

				// The service moves to the previous track only while this playlist is playing.
				// Otherwise only the selection in the list moves.
				if (isPlayingCurrentPlaylist) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						// Moves the playlist back a track.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (id == R.id.next) {
				boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();

				if (isPlayingCurrentPlaylist) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						// Moves the playlist forward a track.
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}

			else if (id == R.id.indicator_shuffle) {
				// Toggle between the off and on state.
				ShuffleMode playerMode = getPlaylistMode();
				if (playerMode == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle off -> one track -> all tracks -> off.
				RepeatMode repeatMode = getRepeatMode();
				// Repeat mode cycles through off, one track, all tracks, then back to off.
				switch (repeatMode) {
				case OFF: // Off
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK: // One track
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS: // All tracks
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Plays the track that was clicked in the list.
	 * 
	 * @param position The position of the clicked track.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the context menu for a track.
	 * 
	 * @param menu The context menu that is being built.
	 * @param position The position of the track the menu is for.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					// Set title to current track
					menu.setHeaderTitle(item.title);
					// Group 6 is the track info action. It is added only when the item exists,
					// because the info dialog needs an AudioItem.
					menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Display the menu options that are enabled.
				if (ringtoneMenuEnabled && hasPhoneRadio()) {
					// The PENDING_REQUEST_* constants double as menu group ids, so
					// onContextItemSelected can pass the group id straight to the permission flow.
					menu.add(PENDING_REQUEST_RINGTONE, position, Menu.NONE,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(PENDING_REQUEST_NOTIFICATION_SOUND, position,
							Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(PENDING_REQUEST_ALARM_SOUND, position, Menu.NONE,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, position, Menu.NONE,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Initializes the activity.
	 * 
	 * @param savedInstanceState If the activity is being re-initialized after
	 *            previously being shut down then this Bundle contains the data
	 *            it most recently supplied in onSaveInstanceState(Bundle).
	 *            Otherwise it is null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio288476_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 keeps the ids in the inflated layout. The music_controls id is
			// looked up again in onToolbarSwatchReady.
			stub.setInflatedId(-1);

			// Inflating the stub view replaces it internally.
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Wire up playback control button listeners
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
		{
			ImageButton button = (ImageButton) findViewById(R.id.prev);
			if (button != null) {
				button.setOnClickListener(this);
			}
		}
		{
			ImageButton button = (ImageButton) findViewById(R.id.next);
			if (button != null) {
				button.setOnClickListener(this);
			}
		}
		{
			ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
			if (button != null) {
				button.setOnClickListener(this);
			}
		}
		{
			ImageButton button = (ImageButton) findViewById(R.id.indicator_repeat);
			if (button != null) {
				button.setOnClickListener(this);
			}
		}

		// Set default operating values
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelId == -1) {
			appLabelId = AppInfo.getLabelId(this);
		}
		boolean restoreTrackInfo = false;
		if (savedInstanceState != null) {
			// These keys must match the ones written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// The track info state needs restoring if a metadata lookup was pending or the dialog
			// was open.
			restoreTrackInfo = (pendingItem != null || showingTrackInfo);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
					0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		pendingPlaylistRefresh = false;

		// Without a playlist in the playlist manager, load or build one;
		// otherwise keep using the manager's playlist.
		if (!Audio288476_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio288476_track_types, R.array.Audio288476_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Accept a saved list up to a day old unless the track info
				// is being shown or restored.
				boolean expireList = !showingTrackInfo
						&& !restoreTrackInfo;

				loadPlaylist(expireList ? 86400000L
						: 0);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays and
				// shown at once. No manager broadcast is awaited.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
						this);
				playlistExpander.path = "Audio288476/playlist_772388_703316_288476";
				Playlist.PlaylistExpander trackExpander = playlistExpander
						.fromResources(this, R.array.Audio288476_track_files,
								R.array.Audio288476_track_titles,
								R.array.Audio288476_track_descriptions,
								R.array.Audio288476_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.className = getClass().getName();
				playlist = trackExpander.build();
				refreshList();
			}
		} else {
			// After a rotation the restored bundle already holds these flags, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio288476_track_types,
						R.array.Audio288476_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio288476_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Update icon colors
		applyThemeColors(-1);
	}

	/**
	 * Creates the track info and progress dialogs.
	 * 
	 * @param id The type of dialog to build and return.
	 * @return The dialog for the given id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// Displays the current track information in a dialog.
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		// Displays a progress indicator while metadata is being retrieved.
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// If the user cancels the progress dialog, cancel the task.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Initializes the contents of the Activity's standard options menu.
	 * 
	 * @param menu The options menu in which items are placed.
	 * @return True to display the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Place share item in the prominent location if so indicated.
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

		// refreshMenuItem stays null when refresh is not offered, so showRefreshAction only
		// records the request.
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
	 * Handles before the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;
	}

	/**
	 * Handles when an item in the options menu is selected.
	 * 
	 * @param item The selected menu item.
	 * @return False to allow normal menu processing to proceed, true to consume it here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;

		switch (item.getItemId()) {

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			isHandled = true;
			break;

		case R.id.refresh:
			// Save the scroll position and player state before the list is refreshed.
			savePlaybackState();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			isHandled = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				isHandled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				isHandled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				isHandled = true;
			}
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.share:
			String shareText = "";
			// The now-playing text is used when the service has a track. Otherwise the playlist's
			// current item is used. If neither gives any text, the app label is used below.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				// The placeholder no-track text is not shared as a title.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildTrackLabel(playlist.getCurrentItem());
			}

			// Fall back to the app label if there is nothing to describe.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						AppInfo.getLabel(this, appLabelId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			isHandled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			isHandled = true;
			break;

		default:
			break;
		}

		// If this click wasn't handled here, let the superclass handle it.
		if (!isHandled) {
			isHandled = super.onOptionsItemSelected(item);
		}

		return isHandled;
	}

	/**
	 * Handles transitioning away from the activity.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Save scroll state and player state so we can return to the same place
		// and state.
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Handles preparing a dialog before it is displayed or re-displayed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		// Displays the current track information in a dialog.
		case 2:
			// Each field row is shown only when its text is non-empty. Otherwise its heading,
			// divider line and text are all set to GONE.
			if (showingTrackInfo && trackInfoView != null) {
				{
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Scroll to the saved description scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after layout. Scrolling before
							// the text is measured would have no effect.
							scrollView.post(new Runnable() {
								public void run() {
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
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}

			break;

		// Starts retrieving the metadata for the pending item in the background.
		case 3:
			AudioItem item = pendingItem;
			if (item != null) {
				// For a live stream, a URL recorded as the last error page is not fetched again.
				// The dialog shows empty info instead.
				if (item.type.isLiveStream()) {
					if (isNewErrorHtml(item.uri)) {
						pendingItem = item;
						AudioCallbackListener callback = new AudioCallbackListener(this, item);
						infoTask = new MetadataFetchTask(callback);

						infoTask.execute(item.uri);
					} else {
						// This URL is known to return an error page, so show the default info.
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					// Configure the metadata task to fill the view and show itself after it extracts the information.
					pendingItem = item;
					TrackInfoLoadedListener callback = new TrackInfoLoadedListener(this, item);

					if (item.isAsset()) {
						infoTask = new AssetMetadataTask(callback);

						try {
							// Build the filename for the item and get a file descriptor for it.
							String filename = item.uri;
							// Asset items are stored relative to the playlist folder, when the
							// playlist has one. For example, folder "a" and uri "b.mp3" open
							// "a/b.mp3".
							if (playlist != null && playlist.folder != null
									&& !"".equals(playlist.folder)) {
								filename = playlist.folder + "/" + filename;
							}

							AssetFileDescriptor assetFileDescriptor = getAssets()
									.openFd(filename);
							infoTask.execute(assetFileDescriptor);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;

							if (uiHandler != null) {
								uiHandler.post(new TrackInfoDefaultsTask(this, item));
							}
						}
					} else {
						infoTask = new FileMetadataTask(callback);

						// Start the URL load in the background.
						infoTask.execute(item.uri);
					}
				}
			} else {
				// With no pending item there is nothing to look up, so an error dialog is posted.
				if (uiHandler != null) {
					uiHandler.post(new TrackInfoErrorTask(this));
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Prepares the options menu for display.
	 * 
	 * @param menu The options menu as last shown or first initialized by
	 *            onCreateOptionsMenu().
	 * @return False to not show the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the state of the shuffle mode menu items.
		{
			MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
			if (modeItem != null) {
				SubMenu submenu = modeItem.getSubMenu();
				if (submenu != null) {
					ShuffleMode playerMode = getPlaylistMode();
					MenuItem item = submenu
							.findItem(playerMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
									: R.id.shuffle_mode_on);
					if (item != null) {
						item.setChecked(true);
					}
				}
			}
		}

		// Set the state of the repeat mode menu items.
		{
			MenuItem modeItem = menu.findItem(R.id.repeat_mode);
			if (modeItem != null) {
				SubMenu submenu = modeItem.getSubMenu();
				if (submenu != null) {
					RepeatMode repeatMode = getRepeatMode();

					int repeatModeId = R.id.repeat_mode_off;
					switch (repeatMode) {
					case OFF:
						repeatModeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					}

					MenuItem item = submenu.findItem(repeatModeId);
					if (item != null) {
						item.setChecked(true);
					}
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles restarting the activity.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload or re-expand an expandable playlist depending on its last status.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio288476_PlaylistManager.readStatus(this);
			// An expanded list is expanded again; a saved list is reloaded if it is less than a
			// day old (86400000 ms).
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load the playlist as long as it hasn't expired.
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Handles restoring an instance state other than onCreate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Handles resuming this activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Handles a configuration change at runtime.
	 * 
	 * @return The non-configuration instance data to let it be restored later.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set here and cleared in onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Handles preserving unique activity exit state.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is stored only while a lookup or error dialog is pending. onCreate
		// treats its absence as no pending lookup.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastErrorHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing. Otherwise
		// the last stored offset is written below.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoArtist",trackInfoArtist);
		savedInstanceState.putString("TrackInfoAlbum",trackInfoAlbum);
		savedInstanceState.putString("TrackInfoYear",trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Handles activity startup.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent(
					"com.selroren.dsfchgktjigbf.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE",
					0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// The cache service is bound alongside; its connection switches to this screen's cache
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Register a broadcast receiver for audio service state, position,
		// now playing text, track and error changes.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
			intentFilter
					.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register a broadcast receiver to handle completion or failure of ringtone setting.
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Register a broadcast receiver to get notified when the playlist manager finishes expanding or loading the playlist.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// If we're in the middle of playing something, we need to restore the
		// seek bar.
		initSeekBar();
	}

	/**
	 * Handle when the user chooses to leave this activity.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save an expandable playlist unless the playlist manager reports otherwise.
		if (playlistExpandable && !Audio288476_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stop the cache sync task.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// If we are bound to the audio service, unbind.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// If we are bound to the cache service, unbind.
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		// Unregister broadcast receivers now that the activity is stopped.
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

		// The views are cleared so the next onStart looks them up again. A null trackTitleView
		// also makes initSeekBar reset the title.
		trackTitleView = null;
		seekBar = null;

		// Remove the progress indicator for refreshing the list.
		hideRefreshAction();
	}

	/**
	 * Applies the toolbar colors to the music controls.
	 * 
	 * @param primaryColor The primary color, or -1 for none.
	 * @param themeColor The color for the player icons, or -1 to use the
	 *            toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int themeColor) {
		// -1 means no primary color, and the control background is left unchanged.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlLayout != null) {
				musicControlLayout.setBackgroundColor(toolbarColor);
			}
		}

		// Set the player icon colors and save the colors to be used elsewhere.
		applyThemeColors(themeColor);
	}

	/**
	 * Does nothing when the user leaves this activity.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Sets the activity main content.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Fills the track info fields from the item and the stream metadata.
	 */
	private void setTrackInfoText(AudioItem item, TrackInfo2 info) {
		// The shared empty instance is compared by identity. It means no stream metadata, so only
		// the item title is shown.
		if (info != null && info != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(info.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Stream metadata has no artist, album or year. Clearing them hides those rows in
		// onPrepareDialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// The track-info callbacks (TrackInfoLoadedListener, TrackInfoDefaultsTask) take the steps
	// showTrackInfo does inline through these three.
	void clearTrackInfoTask() {
		infoTask = null;
	}

	void clearPendingItem() {
		pendingItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Shows the track info dialog for the item.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
		// The task and pending item are cleared before showing. A rotation after this point
		// therefore does not restart the lookup.
		infoTask = null;
		pendingItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					// Dismiss the progress dialog so it can be recreated later.
					removeDialog(3);

					// Update the dialog content before showing it.
					setTrackInfoText(item, result);
					// New results start at the top. Only a restored dialog reuses the saved scroll
					// offset.
					trackInfoScrollY = 0;

					// Display the dialog.
					showingTrackInfo = true;
					showDialog(2);

					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Prepares the controls that display the current shuffle mode of the list.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode playerMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (playerMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Updates the icons of the player, the service, the playlist, and the preferences.
	 */
	private void setPlaylistMode(ShuffleMode playerMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = playerMode;

			// The next/previous track may have changed if shuffle is on.
			if (playerMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Set what is currently playing.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playerMode;

			// The next/previous track may have changed if shuffle is on.
			if (playerMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist
							.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(playerMode);

		// Save the new shuffle mode in the preferences.
		SharedPreferences prefs = getSharedPreferences(
				"com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"PLAYLIST_MODE",
						playerMode.name());
				editor.commit();
			}
		}

		// Display a toast describing the new state.
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Prepares the controls that display the current repeat mode of the list.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (repeatMode) {
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				button.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				button.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Updates the icons of the player, the service, the playlist, and the preferences.
	 */
	private void setRepeatMode(RepeatMode mode, String msg) {
		// Set what is currently playing.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Save the new repeat mode in the preferences.
		SharedPreferences prefs = getSharedPreferences(
				"com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Display a toast describing the new state.
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Displays an alert dialog describing why a permission is needed.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(onCancelListener)
		.create().show();
	}

	/**
	 * Shows the pause button while the current playlist is playing and the play button otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button is shown only when playback is of this activity's playlist.
		final boolean playing = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true if the cached file for the URI exists on disk.
	 */
	private boolean isCachedOnDisk(String uri) {
		boolean result = false;

		if (audioCacheService != null) {
			if (uri != null && uri.length() > 0) {
				String filename = audioCacheService.getFilePath(uri);
				if (new File(filename).exists()) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Returns true if the URL differs from the last one that returned an error page.
	 */
	private boolean isNewErrorHtml(String urlHtml) {
		// A null URL counts as not new, so it is never fetched.
		return (urlHtml != null && !urlHtml.equals(lastErrorHtml));
	}

	/**
	 * Asks the user to grant the write settings permission needed to set sounds.
	 */
	private void requestWriteSettings(int requestType, int trackIndex) {
		// Save the request information so after permission has been granted we can use it.
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
					// The result comes back to onActivityResult under request code 50. The pending
					// fields are kept for that callback, so this branch returns without clearing
					// them.
					startActivityForResult(intent, 50);
					return;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Prepares the audio service to play the given playlist.
	 */
	private void applyPlaylist(Playlist playlist) {
		// The service playlist is replaced only when it is equivalent to this activity's playlist
		// or is the same list. An unrelated playlist in the service is left alone.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}

					// Pick a track: the service's index if it points, in the new list, at the item
					// it plays. If not a current match, find a matching item.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(playlist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = playlist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = playlist.indexOfUri(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					// If the item is valid for the playlist, set it as the current item.
					if (playlist.isValidIndex(trackIndex)) {
						playlist.setCurrentIndex(trackIndex);
					}
				}

				// Set the playlist state as the service playlist state.
				playlist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Updates the toast with the given text, creating it if necessary, and shows the toast for a short duration.
	 * Does nothing if the string is null or empty.
	 *
	 * @param msg The message to be displayed in the toast.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// One toast is reused, so rapid mode changes replace the text instead of queuing
			// several toasts.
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
	 * Updates player controls with the icon colors.
	 */
	private void applyThemeColors(int themeColor) {
		// Use the toolbar theme's color when no color is given.
		if (themeColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				selectedIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			selectedIconColor = themeColor;
		}

		// Derive the color for inactive indicators from the toolbar theme.
		defaultIconColor = selectedIconColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			defaultIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), selectedIconColor);
		}

		// Update player controls.
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(selectedIconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(selectedIconColor);
		}
		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(selectedIconColor);
		}
	}

	/**
	 * Sets the specified playlist item as a ringtone, notification sound or alarm sound.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		// Setting a sound requires external storage in the "mounted" state. Otherwise only a toast
		// naming the sound type is shown, and nothing is sent to the service.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// Let the SetRingtoneService set the sound in the background.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String errorSource = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, errorSource, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Updates the total time display of the current track.
	 */
	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Starts playing the playlist from the specified index.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem currentItem = null;
		// The row's item is taken from the adapter. Playback is started only if that item exists
		// and the service is connected.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			currentItem = adapter.getItem(index);
		}

		if (currentItem != null && audioService != null) {
			// The list might have been recreated, so we need to make sure the
			// audio service's playlists are up to date.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Send the intent with the track index to the service.
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio288476.this, audioService.getClass());
			intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;

			// If the service is not bound yet, the same intent is used to bind to it. The seek bar
			// is then set up in onServiceConnected.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				initSeekBar();
			}
		}
	}

	/**
	 * Updates the current time display of the current track.
	 *
	 * @param timeString The time text for the current position.
	 */
	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Returns the event name derived from the activity type.
	 *
	 * @return The name for analytics tracking.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Returns the display name of the specified ringtone type.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeString = null;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeString = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeString = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			typeString = getString(R.string.alarm_sound);
			break;

		default:
			// Only the three RingtoneManager types are accepted. Any other value throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeString;
	}

	/**
	 * Updates the track title view and the current status text.
	 *
	 * @param text The text to be displayed in the view.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Expands the playlist asynchronously.
	 */
	private void expandPlaylist() {
		// Have the playlist manager start expanding the playlist. It will send a
		// broadcast when it is done so the activity can update its playlist.
		Intent intent = new Intent(
				"com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio288476_PlaylistManager.class);

		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.path = "Audio288476/playlist_772388_703316_288476";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.className = getClass().getName();

		// Hand the playlist to the playlist manager.
		Audio288476_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio288476_track_files);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio288476_track_titles);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio288476_track_descriptions);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio288476_track_types);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
				"Audio288476_playlist.json");
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Display the refresh action in the action bar.
		showRefreshAction();
	}

	/**
	 * Updates the list with the current playlist and scrolls it back to the saved location.
	 */
	private void refreshList() {
		// Ignore refresh requests that arrive before the views are initialized.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio288476));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the scroll position.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// The list position saved by savePlaybackState is restored here; 0 (the top) is
				// used when nothing was saved.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// If a playlist refresh was pending, start the first track.
			if (pendingPlaylistRefresh && playlist != null && audioService != null) {
				// Auto-play starts only when the service is stopped, or is paused on a different
				// playlist. Ongoing playback is never interrupted.
				boolean playingSame = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingSame)) {
					playTrackAt(0);
				}
				pendingPlaylistRefresh = false;
			}
		}
	}

	/**
	 * Returns the stored repeat mode for the current playlist.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// The stored name is parsed with valueOf, which throws IllegalArgumentException for an
			// unknown name. The fallbacks below are reached only when prefs is null.
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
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
	 * Returns the stored shuffle mode for the current playlist.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		ShuffleMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// The stored name is parsed with valueOf, which throws IllegalArgumentException for an
			// unknown name. The fallbacks below are reached only when prefs is null.
			playlistMode = ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name()));
		}

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Stores the scroll position of the list and the player state so the audio list and player can restore where they left off.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Determine the list index to store, defaulting to the top if none could be found.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						PlaybackState state = playlist.playerState;
						editor.putString("playerState", state.name());

						int i = playlist.getCurrentIndex();
						editor.putInt("currentTrack", i);
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns true if the current playlist is also the one being played.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Returns true if system settings can be written. Always true before M.
	 */
	private boolean canWriteSettings() {
		// The write settings permission exists only from Android 6.0 (M) on, so earlier versions
		// always report true.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Stops the current time from blinking and shows it.
	 */
	private void resetBlinkTimer() {
		// After stopping the timer, the time is shown, because the timer may have left it
		// invisible.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true when the device has a phone radio.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// When no TelephonyManager is available, the device is treated as having a radio.
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Starts the progress indicator on the refresh menu item, or remembers to start it once the item exists.
	 */
	private void showRefreshAction() {
		// When the menu is not created yet, the request is remembered. onCreateOptionsMenu starts
		// the progress indicator once the refresh item exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Removes the progress indicator from the refresh menu item.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Resets the seekbar to the start of the track.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		// Reset the current time display.
		setCurrentTimeText("0:00");
	}

	/**
	 * Updates the seekbar state (and total time display) when the current playlist is the one playing.
	 */
	private void initSeekBar() {
		// The view is looked up again on each call, because onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar only applies when the current playlist is playing.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// Make sure the track title is set.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);

						// Update the current time display to reflect the current position.
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);

						// Reset the current time display.
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Start the periodic position updates.
					if (audioService.isPlaying()) {
						// Starts the one-second progressUpdater loop. The loop stops by itself
						// once playback stops.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int newPosition, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(newPosition);
							}

							setCurrentTimeText(TimeFormatter.format(newPosition));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {}
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				// Update music controls to reflect whether the item is playing or paused.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Has the playlist manager save the current playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager.action.SAVE", null,
				this, Audio288476_PlaylistManager.class);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
				"Audio288476_playlist.json");

		// Hand the playlist to the playlist manager.
		Audio288476_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Starts blinking the current time while playback is paused.
	 */
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Loads the playlist asynchronously.
	 * 
	 * @param maxAge The maximum list age in milliseconds.
	 */
	private void loadPlaylist(long maxAge) {
		// Have the playlist manager try to load the current playlist.
		Intent intent = new Intent(
				"com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager.action.LOAD", null,
				this, Audio288476_PlaylistManager.class);

		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
				"Audio288476_playlist.json");
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Builds the share text for the given item from its title, album, artist, year and stream URI.
	 *
	 * @param item The item to describe.
	 * @return The text that describes the item.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Depending on which fields are present, create a label that uses them all.
				trackText = title;
				if (hasAlbum || hasArtist || hasYear) {
					trackText += " (";
					if (hasAlbum) {
						trackText += album;
						if (hasArtist) {
							trackText += ", " + artist;
						}
						if (hasYear) {
							trackText += ", " + year;
						}
					} else if (hasArtist) {
						trackText += artist;
						if (hasYear) {
							trackText += ", " + year;
						}
					} else if (hasYear) {
						trackText += year;
					}
					trackText += ")";
				}

				// If it's a stream, add the stream URI.
				if (item.isRemote()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.uri;
				}
			} else {
				// When the title is empty, the URI alone is used. If both are empty, the label
				// wraps an empty string.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					// Just use the URI since there is no track title.
					trackText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackText);
	}

	private void updateCacheStates() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Keeps the cache service in a proper state depending on the playlist.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio288476 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			final AudioCacheService audioCacheService = activity.audioCacheService;
			// This loop runs on a background thread, and isCancelled is checked before each item
			// so that onStop can end it. A complete entry is marked incomplete unless deleting is
			// allowed and its file exists on disk.
			if (playlist != null && audioCacheService != null) {
				boolean deletingAllowed = NetworkUtils.isCacheEnabled();
				boolean queuingAllowed = NetworkUtils.isDownloadAllowed();

				if (audioService != null) {
					// If the service is playing this playlist, ensure its cache state is current.
					boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					AudioItem pendingItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {

							// Mark complete downloads as incomplete when their files can't be confirmed.
							String uri = item.uri;
							boolean pendingItemIsSame = item.isSameAs(pendingItem);
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.complete && !(deletingAllowed && activity.isCachedOnDisk(uri))) {
									audioCacheService.setComplete(uri, false);
									changed = true;
								}

								// Queue downloads if queuing is allowed.
								CacheState cacheState = cacheItem.state;
								if (queuingAllowed && cacheState == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false, false);
									}
								} else if (
										(cacheState == CacheState.PLAYING
												|| cacheState == CacheState.STREAMING)
												&& !(isCurrentPlaylist && pendingItemIsSame)) {
									audioCacheService.setStatus(uri,
											CacheState.STOPPED);
									changed = true;
								}
							}

							// Set the state of the currently playing item if in this playlist.
							if (isCurrentPlaylist && pendingItemIsSame) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService
												.setStatus(uri,
														CacheState.STREAMING);
										changed = true;
									} else {
										audioCacheService
												.setStatus(uri,
														CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService
											.setStatus(uri,
													CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only check the completed downloads.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService
									.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.complete) {
									if (deletingAllowed && activity.isCachedOnDisk(uri)) {
									} else {
										audioCacheService.setComplete(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object changed) {
			// Refresh the list if the cache states changed.
			if (!this.isCancelled() && ((Boolean) changed) && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Replace the playlist with the loaded list.
				boolean playingSame = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				// The user's repeat and shuffle choices override whatever the loaded file holds.
				RepeatMode oldRepeatMode = getRepeatMode();
				ShuffleMode oldShuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Audio288476_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					applyPlaylist(playlist);
					refreshList();

					// Update the playlist mode icons.
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded list is saved again, which refreshes the file the manager reads
					// on later launches.
					savePlaylist();

					// If the service is playing this playlist, have it use the loaded one.
					if (playingSame) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					initSeekBar();

					// Blink the current time if playback of this playlist is paused.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist since no saved one could be loaded.
				expandPlaylist();
			} else if ("com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Replace the playlist with the expanded list.
				boolean playingSame = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				RepeatMode oldRepeatMode = getRepeatMode();
				ShuffleMode oldShuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Audio288476_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					applyPlaylist(playlist);
					refreshList();

					// Update the playlist mode icons.
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					// If the service is playing this playlist, have it use the expanded one.
					if (playingSame) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			} else if ("com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for an unknown status name. Only
					// ERROR_EXPANDING stops the progress indicator.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						// Turn off progress indicator on error.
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
	 * Broadcast receiver for AudioService state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();


			// Broadcasts are ignored unless this activity's playlist is the one the service is
			// playing.
			if (isPlayingCurrentPlaylist()) {
				if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
					// Update the player state.
					String state = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
					intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);

					PlaybackState playerState = PlaybackState.valueOf(state);
					switch (playerState) {
					case Stopped:
						resetSeekBar();

						// Show the play button.
						updatePlayPauseButtons(false);
						resetBlinkTimer();

						// Update the title display.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// Initialize the seek bar, set the total time, and start the updater.
						initSeekBar();

						updatePlayPauseButtons(true);
						resetBlinkTimer();
						break;

					case Paused:
						updatePlayPauseButtons(false);

						// Blink the current time to show that playback is paused.
						startBlink();
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Show the pause button.
						updatePlayPauseButtons(true);
						resetBlinkTimer();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					default:
						break;
					}

					// Always update the icon for the current track.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					updateCacheStates();
				} else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// Set the seek bar position.
						int position = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);

						// Update the current time display to reflect the current position.
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Update the track title with the given text or use "No track" as a default.
					String title = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
					// An empty title becomes the no-track text. When the service is stopped, any
					// non-empty title is blanked instead.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getPlaybackState() == PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
					setTrackTitle(title);
				} else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR"
						.equals(action)) {
					String errorMessage = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver for SetRingtone service state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/** Sets up a connection to the audio cache service. */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Each activity switches the shared cache service to its own cache file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Switch the service to this activity's cache.
			audioCacheService.switchCache("Audio288476_cache.dat");
			updateCacheStates();
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;

			pendingCacheTask = null;
		}
	};

	/** Sets up a connection to the audio service. */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			initSeekBar();

			// Blink the current time if playback is paused.
			if (audioService.getPlaybackState() == PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced with this one. A matching
				// service playlist is adopted instead, so both refer to the same list object.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Make sure the audio service is ready for action.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

				} else if (playlist.matches(servicePlaylist)) {
					// Use the service's version of the playlist.
					playlist = servicePlaylist;

					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// Tell the adapter about the new list.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}

				// A queued auto-play request waits until the service is connected.
				if (pendingPlaylistRefresh) {
					playTrackAt(0);
					pendingPlaylistRefresh = false;
				}
			}

			// Make sure the indicator icons are correct.
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/** Blinks the current time while playback is paused. */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				// The view alternates between visible and invisible on each tick.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Updates the seek bar and current time every second while playing. */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Set the seek bar to the current seek position.
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);

						// Update the current time display to reflect the current position.
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);

						// Reset the current time display.
						setCurrentTimeText("0:00");
					}

					// Update again in one second if still playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater,
								1000L);
					}
				}
			}
		}
	};

	/** Called when the user selects a context menu option. */
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		boolean handled = false;
		// Context menu items use the track position as their item id and the action as their group
		// id. See onCreateTrackMenu for how they are added.
		final int trackIndex = aItem.getItemId();
		if (trackIndex != -1) {
			switch (aItem.getGroupId()) {
			case PENDING_REQUEST_RINGTONE:
				// Set ringtone only if allowed in the configuration.
				if (ringtoneMenuEnabled) {
					// Write settings permission is needed before the storage permission.
					if (canWriteSettings()) {
						requestStorageThenSet(PENDING_REQUEST_RINGTONE, trackIndex);
					} else {
						requestWriteSettings(PENDING_REQUEST_RINGTONE, trackIndex);
					}
				}
				handled = true;
				break;

			case PENDING_REQUEST_NOTIFICATION_SOUND:
				// Set as notification sound only if allowed in the configuration.
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSet(PENDING_REQUEST_NOTIFICATION_SOUND, trackIndex);
					} else {
						requestWriteSettings(PENDING_REQUEST_NOTIFICATION_SOUND, trackIndex);
					}
				}
				handled = true;
				break;

			case PENDING_REQUEST_ALARM_SOUND:
				// Set as alarm sound only if allowed in the configuration.
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSet(PENDING_REQUEST_ALARM_SOUND, trackIndex);
					} else {
						requestWriteSettings(PENDING_REQUEST_ALARM_SOUND, trackIndex);
					}
				}
				handled = true;
				break;

			case 4: // Share
				// Only allow sharing if enabled in the configuration.
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						// trackIndex comes from the menu item id, so it is the position the menu
						// was built for.
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String shareText = buildTrackLabel(item);

							// Fall back to the app label if there is nothing to describe.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

				handled = true;
				break;

			// Group 6 is added by onCreateTrackMenu only when the item at that position is not
			// null. Showing dialog 3 starts the metadata lookup in onPrepareDialog.
			case 6: // Track information
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						pendingItem = item;
						showDialog(3);
					}
				}
				handled = true;
				break;

			case 11: // Download now
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true);
						} else {
							// Ask the cache service to download through an intent.
							Intent intent = new Intent(
									"com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI",
									item.uri);
							intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				handled = true;
				break;

			case 12: // Download later
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, false);
						} else {
							// Ask the cache service to download through an intent.
							Intent intent = new Intent(
									"com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI",
									item.uri);
							intent
							.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				handled = true;
				break;

			case 13: // Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				handled = true;
				break;

			case 14:
				playTrackAt(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case 15:
				playTrackAt(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case 16: // Pause playback
				if (audioService != null && playlist != null) {
					// Pausing applies only when the selected row is the current track of the
					// playlist the service is playing. Otherwise the menu choice does nothing.
					boolean currentTrackSelected = (playlist.matches(audioService
							.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
					if (currentTrackSelected) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				handled = true;
				break;

			case 17: // Stop playback
				if (audioService != null && playlist != null) {
					boolean currentTrackSelected = (playlist.matches(audioService
							.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
					if (currentTrackSelected) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
				}
				handled = true;
				break;

			case 18: // Reset progress
				if (audioService != null && playlist != null) {
					boolean updateView = false;

					// If this is the current track, also reset the playback position.
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}

						updateView = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							updateView = true;
						}
					}
					if (updateView) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;

			case 19: // Delete file
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
						} else {
							// Ask the cache service to delete through an intent.
							Intent intent = new Intent(
									"com.selroren.dsfchgktjigbf.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI",
									item.uri);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			}
		}

		// Group ids not handled above fall through to the superclass.
		return handled || super.onContextItemSelected(aItem);
	}

	/** Requests the storage permission if needed and then sets the track as the requested sound. */
	private void requestStorageThenSet(int ringtoneType, int trackIndex) {
		// Save the request information so after permission has been granted we can use it.
		pendingRequestType = ringtoneType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why we need write access and get the user's okay.
				String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(message,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat
							.requestPermissions(
									Audio288476.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestType);
							return;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneType);
			}
		} else {
			// The permission is already granted, so set the sound now.
			switch (pendingRequestType) {
			case PENDING_REQUEST_RINGTONE:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PENDING_REQUEST_NOTIFICATION_SOUND:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PENDING_REQUEST_ALARM_SOUND:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}
}
