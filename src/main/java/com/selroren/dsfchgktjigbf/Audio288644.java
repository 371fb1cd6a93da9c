/*
 * Drives one audio playlist screen: it builds or loads the playlist, binds to the playback and
 * cache services, and turns button, list and menu actions into service intents. onCreate either
 * builds the playlist straight from resource arrays or asks the playlist manager service to load
 * or expand it; the manager's broadcasts then replace the playlist field, sync it into the
 * playback service and refresh the list adapter. onStart binds both services and registers three
 * receivers and onStop undoes them, so the service fields may be null or stale between those calls
 * and nearly every path checks them. Playback state flows back through AudioServiceReceiver into
 * the seek bar, buttons and title, while CacheSyncTask reconciles cache entries with the playlist
 * in the background.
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

public class Audio288644 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener
{
	private static boolean flagEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable queries
	 * it with this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Set only in playerConnection.onServiceConnected and cleared in onDestroy; onStop unbinds
	 * without clearing it, so serviceBound, not a null check, tells whether the binding is still
	 * live.
	 */
	private AudioService audioService;
	/**
	 * Set in cacheConnection.onServiceConnected and not cleared on disconnect or unbind;
	 * cacheBound tracks the binding itself. Many actions fall back to sending intents to
	 * AudioCacheService when this is null.
	 */
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * At most one sync task is kept: updateCacheStates cancels the previous one before starting a
	 * new one, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
	/**
	 * Inflated when dialog 2 is first created; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * -1 means the label id has not been looked up yet; onCreate fills it once, and the share
	 * paths pass it to AppInfo.getLabel for the fallback message.
	 */
	int appLabelId = -1;
	/**
	 * The trackInfo fields below hold what dialog 2 shows; they are filled by showTrackInfo or the
	 * metadata callback, written to the saved-state bundle and read back in onCreate so the dialog
	 * can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a metadata lookup is pending for this item; it is saved under
	 * "GettingTrackInfo", and on restore its presence makes onCreate pass a zero max age to the
	 * playlist load.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Remembers the value reported by the live-stream lookup when it failed with code -1 or -3;
	 * isNewTrackHtml compares a stream URI against it so a repeated request skips the lookup. It
	 * is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Both pending fields use -1 for "nothing pending"; they carry the ringtone request (code 1, 2
	 * or 3 and the playlist position) across the settings screen or the runtime-permission prompt
	 * and are reset to -1 once that round trip ends.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created lazily by showToast and reused, so a new message replaces the text of the same
	 * toast.
	 */
	private Toast toast = null;
	/**
	 * toolbarColor comes from onToolbarSwatchReady; themeColor paints the active controls and
	 * tintColor the inactive shuffle and repeat indicators, both set in applyThemeColors.
	 */
	private int toolbarColor;
	private int themeColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;

	/**
	 * serviceStarting is set when a bind is requested and stays true after connection; together
	 * with serviceBound it keeps onStart from binding twice, and onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(
			ComponentName name,
			IBinder service
		) {
			// The binder is the app's ServiceBinder, whose serviceRef yields the service object
			// that is cast to AudioService.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// The seek bar can only be enabled and sized once the service is known, so it is set
			// up again here after the asynchronous bind completes.
			setupSeekBar();
			// A service that is already paused when this screen binds gets the blinking time
			// display, matching what a Paused broadcast would trigger.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}

			// Reconciles the local playlist with the service: an empty or missing service playlist
			// receives ours without autoplay, while a matching one is adopted so this screen and
			// the service share one instance and its current index, and the adapter is pointed at
			// it.
			if ((playlist != null) && (audioService != null)) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.matches(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}

				// Plays the first track once when a refresh was requested on restore, then clears
				// the request so a later reconnect does not replay it.
				if (refreshPendingOnRestore) {
					playTrackAt(0);
					refreshPendingOnRestore = false;
				}
			}

			// The indicators follow the modes stored in shared preferences, not the service's own
			// values.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(
			ComponentName name
		) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(
			ComponentName name,
			IBinder service
		) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// Each audio screen keeps its own cache file; after switching to it, the cache states
			// of this playlist are resynced in the background.
			cacheService.switchCache("Audio288644_cache.dat");
			updateCacheStates();
		}

		@Override
		public void onServiceDisconnected(
			ComponentName name
		) {
			cacheBound = false;
			// The cache service is gone, so any pending notifier tied to it is dropped.
			pendingNotifier = null;
		}
	};

	/**
	 * These flags gate both the creation of the context-menu entries and their handling in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * True when the playlist must be produced by the playlist manager rather than built directly
	 * from resources; it is saved in the bundle and decides whether onStop saves the playlist and
	 * onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set false in onCreate; when true, playback of the first track starts once both the service
	 * and playlist are available.
	 */
	private boolean refreshPendingOnRestore;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared in onPause.
	 */
	private boolean configChangePending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * refreshMenuItem exists only while the options menu keeps the refresh item; progressRequested
	 * records a spinner request made before that, which onCreateOptionsMenu honours;
	 * needRefreshAction decides whether the item is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressRequested;
	private boolean needRefreshAction;

	boolean showingTrackInfo;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader pendingNotifier;

	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private TextView trackTitleView;
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Flipped on each BlinkTimer tick so the current-time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// The flag changes after the visibility is applied, so the next tick shows the
				// opposite state.
				blinkVisible = !blinkVisible;
			}
		}
	});

	private final Handler handler = new Handler();
	/**
	 * Polls the service position roughly once a second and reschedules itself only while the
	 * service reports playing, so the loop ends on its own when playback stops or pauses.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int seekPosition = audioService.getPosition();
					// -1 means the service has no position; the label then shows 0:00 instead of a
					// formatted time.
					if (seekPosition != -1) {
						progressBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						progressBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Display rotation at creation, or -1 if the display could not be obtained.
	 */
	private int lastRotation = -1;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio288644_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The static checker is asked with this activity and a fixed style key.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Get whether this activity supports toolbar.
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int headerColor)
	{
		// -1 means no toolbar swatch colour; the controls then keep their current background.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
			if (mediaControls != null) {
				mediaControls.setBackgroundColor(toolbarColor);
			}
		}

		// headerColor -1 makes applyThemeColors fall back to the theme's text colour.
		applyThemeColors(headerColor);
	}

	/**
	 * Overridden with an empty body, so the superclass version of this hook does not run for this
	 * screen.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(
		int requestCode,
		int resultCode,
		Intent data
	) {
		// 50 is the request code requestWriteSettingsPermission uses when opening the system
		// write-settings screen; the permission is checked again directly rather than trusting
		// resultCode.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1) {
					if (pendingTrackIndex != -1) {
						// Resumes the ringtone request that was deferred for the write-settings
						// grant, using the saved code and position; requestSetRingtone then also
						// checks the storage permission.
						requestSetRingtone(pendingPermissionCode, pendingTrackIndex);
					}
				}
			} else {
				// Permission still missing, so the deferred request is dropped.
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Hands the service this playlist and starts it at the playlist's current
					// index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
					);
					int playlistIndex = 0;
					if (playlist != null) {
						playlistIndex = playlist.getCurrentIndex();
					}
					intent.putExtra(
						"com.selroren.dsfchgktjigbf.extra.TRACK_INDEX",
						playlistIndex
					);
					intent.putExtra(
						"com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE",
						0
					);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				// When the service is playing this playlist the service moves to the previous
				// track; otherwise only the local selection moves and the list is redrawn so the
				// highlight follows.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
				}
			}
			else if (viewId == R.id.next) {
				// Same split as prev: the service advances when it is on this playlist, otherwise
				// only the local selection moves, with MANUAL passed as the reason.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
					).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes, based on the stored mode rather than the
				// playlist field.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on)
					);
				} else {
					applyShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off)
					);
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycles the stored repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each step.
				switch (loadRepeatMode()) {
					case OFF: {
						applyRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song)
						);
						break;
					}

					case ONE_TRACK: {
						applyRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs)
						);
						break;
					}

					case ALL_TRACKS: {
						applyRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off)
						);
						break;
					}

					default: {
						break;
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses the playlist position as its item id and an action code as its group id;
		// onContextItemSelected decodes both. The track-info entry is added only when the item
		// exists, and the ringtone entry only on devices with a phone radio.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		// The item id carries the playlist position set when the menu was built; -1 means no
		// position and is passed to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				// Groups 1 to 3 (ringtone, notification, alarm) need WRITE_SETTINGS; without it
				// the request is parked and the system settings screen is opened first, and the
				// same code later selects the RingtoneManager type.
				case 1: {
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestSetRingtone(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				}

				case 2: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestSetRingtone(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				}

				case 3: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestSetRingtone(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				}

				// Shares a text description of the selected track; an empty description falls back
				// to a message naming the app.
				case 4: {
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String text = describeItem(audioItem);
								if (text.length() == 0) {
									text = Audio288644.this.getString(
										R.string.listening_to,
										AppInfo.getLabel(this, appLabelId)
									);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG
								).show();
							}
						} else {
							Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
							).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}

				// Groups 14 and 15 both start playback of the chosen position.
				case 14: {
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 15: {
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 16: {
					// Pauses only when the service is on this playlist and the chosen position is
					// its current track; any other position is ignored.
					if ((audioService != null) && (playlist != null)) {
						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);

								Intent intent = new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()
								);
								startService(intent);
							}
						}
					}
					break;
				}

				case 17: {
					// Stops under the same rule as pause: same playlist and the chosen position is
					// the current track.
					if ((audioService != null) && (playlist != null)) {
						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);

								Intent intent = new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()
								);
								startService(intent);
							}
						}
					}
					break;
				}

				case 18: {
					// Resets the saved playback progress to zero. For the current track of the
					// running playlist the service also seeks to the start; for any other track
					// only the cache entry is reset, which needs the bound cache service. The list
					// is redrawn whenever something was reset.
					if ((audioService != null) && (playlist != null)) {
						boolean needRefresh = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}

							needRefresh = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							needRefresh = true;
						}

						if (needRefresh) {
							RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case 6: {
					// Remembers the item and shows the progress dialog; onPrepareDialog for id 3
					// starts the actual lookup.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();

							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}

				case 12:
				case 11: {
					// Downloads a downloadable, non-live item. Group 11 passes true for the third
					// argument and for the AUTOPLAY extra, group 12 false. Without a bound cache
					// service the same request is sent as a DOWNLOAD intent to AudioCacheService.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								if (!audioItem.type.isLiveStream()) {
									if (cacheService != null) {
										cacheService.download(
											audioItem.uri,
											false,
											(item.getGroupId() == 11)
										);
									} else {
										Intent intent = new Intent(
											"com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
											null,
											this.getApplicationContext(),
											AudioCacheService.class
										);
										intent.putExtra(
											"com.selroren.dsfchgktjigbf.extra.FROM_URI",
											audioItem.uri
										);
										intent.putExtra(
											"com.selroren.dsfchgktjigbf.extra.AUTOPLAY",
											(item.getGroupId() == 11)
										);
										startService(intent);
									}

									if (item.getGroupId() == 11) {
										getEventName();
										getActivityTitleForAnalytics();
									}
								}
							}
						}
					}
					break;
				}

				case 13: {
					// Cancelling works only through a bound cache service; without one nothing
					// happens.
					if ((playlist != null) && (cacheService != null)) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}

				case 19: {
					// Deletes the cached copy, directly or through a DELETE intent when the cache
					// service is not bound.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent(
									"com.selroren.dsfchgktjigbf.AudioCache.action.DELETE",
									null,
									this.getApplicationContext(),
									AudioCacheService.class
								);
								intent.putExtra(
									"com.selroren.dsfchgktjigbf.extra.FROM_URI",
									audioItem.uri
								);
								startService(intent);
							}
						}
					}
					break;
				}

				default: {
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio288644_activity_title);

		// Inflates the music controls into the stub; an inflated id of -1 leaves the inflated
		// layout's own id in place, and a null result hides the stub.
		ViewStub mediaControls = (ViewStub)findViewById(R.id.music_controls);
		if (mediaControls != null) {
			mediaControls.setLayoutResource(R.layout.music_controls);
			mediaControls.setInflatedId(-1);
			if (mediaControls.inflate() == null) {
				mediaControls.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are kept in fields because updatePlayPauseVisibility toggles
		// them; the other buttons only need their click listener.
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)this.findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppInfo.getLabelId(this);
		}

		// Restore the saved state
		boolean startProgressDialog = false;
		// A pending track-info item in the restored state means a lookup was in progress, which
		// below changes the playlist load's max age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				startProgressDialog = true;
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

			progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the list of playlist items
		refreshPendingOnRestore = false;
		// When the manager is already loading or expanding, no new request is made; a fresh start
		// only recomputes expandability, and an ongoing expansion shows the refresh spinner.
		if ((Audio288644_PlaylistManager.isLoadingOrExpanding(this))) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio288644_track_types,
					R.array.Audio288644_track_files
				);
				needRefreshAction = playlistExpandable;
			}
			if (Audio288644_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio288644_track_types,
				R.array.Audio288644_track_files
			);
			// Expandable playlists are loaded from the saved JSON file with a max age of 24 × 3600
			// × 1000 = 86,400,000 ms, or 0 when track info or its progress dialog is being
			// restored.
			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad(
					(!showingTrackInfo && !startProgressDialog) ? (24 * 3600 * 1000) : 0
				);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays with
				// the stored modes and bound to the list right away, without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio288644/playlist_772388_703316_288644";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(
					this,
					R.array.Audio288644_track_files,
					R.array.Audio288644_track_titles,
					R.array.Audio288644_track_descriptions,
					R.array.Audio288644_track_types
				);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = loadShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();

				setupRecyclerAdapter();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(
			this,
			(LinearLayout)findViewById(R.id.contentAdLayout)
		);

		// Remember current orientation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Starts with the theme's text colour; onToolbarSwatchReady may later repaint with a
		// header colour.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			// Dialog 2 shows track info; both closing paths clear showingTrackInfo so the dialog
			// is not restored after recreation.
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
					)
					.create();
				break;
			}
			// Dialog 3 is the indeterminate wait shown during a metadata lookup.
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancel the running lookup when the dialog is cancelled
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// Cancelling stops the running lookup and removes the dialog, so the
							// next showDialog(3) builds it anew and runs onPrepareDialog again;
							// when no task is set the cancel does nothing here.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								removeDialog(3);
							}
						}
					}
				);
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is shown as an action with its own icon when sharing is on, and removed
		// otherwise.
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for playlists that need refreshing; its reference lets
		// showRefreshAction swap in the spinner, and a spinner requested before the menu existed
		// is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRequested) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancels any lookup and drops the pending item so no callback works on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();

		if (itemId == R.id.goto_current_track) {
			Toast.makeText(
				this,
				R.string.no_current_track,
				Toast.LENGTH_LONG
			).show();
			handled = true;
		}
		else if (itemId == R.id.refresh) {
			// Saves the list position before expanding so the list can return there once the
			// refreshed playlist is bound.
			savePlaylistPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
		}
		else if (itemId == R.id.shuffle_mode_off) {
			applyShuffleMode(
				Playlist.ShuffleMode.SEQUENTIAL,
				null
			);
		}
		else if (itemId == R.id.shuffle_mode_on) {
			applyShuffleMode(
				Playlist.ShuffleMode.SHUFFLE,
				null
			);
		}
		else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				applyRepeatMode(
					Playlist.RepeatMode.OFF,
					null
				);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				applyRepeatMode(
					Playlist.RepeatMode.ALL_TRACKS,
					null
				);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				applyRepeatMode(
					Playlist.RepeatMode.ONE_TRACK,
					null
				);
				handled = true;
			}
		}
		else if (itemId == R.id.share) {
			// Builds the share text from the service's now-playing text, skipping the no-track
			// placeholder and appending the URI of a remote item; without a service track it
			// describes the local current item, and an empty result falls back to a message naming
			// the app.
			String message = "";
			if ((audioService != null) && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && !title.equals(Audio288644.this.getString(R.string.no_track))) {
					message = Audio288644.this.getString(R.string.listening_to, title);
				}

				AudioItem nowPlaying = audioService.getCurrentItem();
				if ((nowPlaying != null) && nowPlaying.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += nowPlaying.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				AudioItem audioItem = playlist.getCurrentItem();
				message = describeItem(audioItem);
			}
			if (message.length() == 0) {
				message = Audio288644.this.getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);

			handled = true;
		}
		else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass()
				);
				startService(intent);
			}

			handled = true;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaylistPosition();
		// Reset here because a configuration change is flagged later, in
		// onRetainCustomNonConfigurationInstance.
		configChangePending = false;
	}

	@Override
	protected void onPrepareDialog(
		int id,
		Dialog dialog
	) {
		// Always call super implementation
		super.onPrepareDialog(id, dialog);

		// Fills dialog 2 from the trackInfo fields; each section hides its heading, line and text
		// when its value is null or empty, so only known fields appear.
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty title shows a fixed "no title" text.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionlineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionlineView != null) {
						descriptionlineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll restore is posted so it runs after the dialog has laid out
						// the new text; trackInfoScrollY was saved in onSaveInstanceState or reset
						// to 0 for new info.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(
								new Runnable() {
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionlineView != null) {
						descriptionlineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the lookup for the pending item: live streams go through
			// MetadataFetchTask, assets through AssetMetadataTask and other tracks through
			// FileMetadataTask, each kept in trackInfoTask so a cancel can stop it.
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				final AudioItem infoItem = item;
				// A live stream whose URI matches the last failed lookup skips the network and
				// shows empty info directly.
				if (item.type.isLiveStream()) {
					// Handle Shoutcast links directly
					if (isNewTrackHtml(item.uri)) {
						pendingTrackInfoItem = item;
						MetadataFetchTask trackLoader = new MetadataFetchTask(
							new MetadataFetchTask.DownloadListener() {
								@Override
								public void onTrackInfo(TrackInfo2 trackInfo)
								{
									showTrackInfo(infoItem, trackInfo);
								}

								@Override
								public void onError(String html, int errorCode)
								{
									// An error is followed by empty info, which onTrackInfo
									// shows. Codes -1 and -3 (no status page) are remembered.
									if ((errorCode == -1) || (errorCode == -3)) {
										lastBadHtml = html;
									}
								}
							}
						);
						// Stored so cancelling dialog 3 or destroying the activity can cancel the
						// fetch.
						trackInfoTask = trackLoader;
						trackLoader.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					// Use internal tasks to get the track metadata
					pendingTrackInfoItem = item;
					TrackInfoCallback metadataCallback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo)
						{
							// The track's own tags fill artist, album and year; a track that
							// can't be read (no info) gets the unavailable dialog.
							if (trackInfo != null) {
								// Clears the pending state before swapping dialogs, so a later
								// save does not restore the wait dialog.
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
								trackInfoTitle = infoItem.title;
								trackInfoArtist = trackInfo.artist;
								trackInfoAlbum = trackInfo.album;
								trackInfoYear = trackInfo.year;
								trackInfoShoutcast = "";
								trackInfoDescription = infoItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
								return;
							}

							// No tags could be read: the pending state is cleared and the
							// unavailable message is posted after the wait dialog is removed.
							pendingTrackInfoItem = null;
							trackInfoTask = null;

							if (handler != null) {
								removeDialog(3);
								handler.post(
									new Runnable() {
										public void run()
										{
											new AlertDialog.Builder(Audio288644.this)
												.setMessage(Audio288644.this.getString(R.string.track_is_not_available))
												.setTitle(R.string.track_metadata_unavailable_dialog_title)
												.setPositiveButton(android.R.string.ok,
													new DialogInterface.OnClickListener() {
														public void onClick(
															DialogInterface dialog,
															int which
														) {
															dialog.dismiss();
														}
													}
												)
												.setOnCancelListener(
													new DialogInterface.OnCancelListener() {
														@Override
														public void onCancel(
															DialogInterface dialog
														) {
															dialog.dismiss();
														}
													}
												)
												.create()
												.show();
										}
									}
								);
							}
						}
					};

					// Assets are opened from the playlist's folder when it has one; for example
					// folder "music" and uri "a.mp3" open "music/a.mp3".
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
						trackInfoTask = assetTask;

						try {
							String audioUri = item.uri;
							String audioPath = (playlist != null ? playlist.folder : null);
							if ((audioPath != null) && !"".equals(audioPath)) {
								audioUri = audioPath + "/" + audioUri;
							}
							assetTask.execute(
								new AssetFileDescriptor[]{getAssets().openFd(audioUri)}
							);
						} catch (IOException e) {
							// The asset could not be opened: the pending state is cleared and the
							// wait dialog is replaced by the unavailable message.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(
									new Runnable() {
										public void run()
										{
											removeDialog(3);

											new AlertDialog.Builder(Audio288644.this)
												.setMessage(Audio288644.this.getString(R.string.track_is_not_available))
												.setTitle(R.string.track_metadata_unavailable_dialog_title)
												.setPositiveButton(android.R.string.ok,
													new DialogInterface.OnClickListener() {
														public void onClick(
															DialogInterface dialog,
															int which
														) {
															dialog.dismiss();
														}
													}
												)
												.setOnCancelListener(
													new DialogInterface.OnCancelListener() {
														@Override
														public void onCancel(
															DialogInterface dialog
														) {
															dialog.dismiss();
														}
													}
												)
												.create()
												.show();
										}
									}
								);
							}
						}
					} else {
						// Non-asset tracks are read by URI.
						FileMetadataTask urlTask = new FileMetadataTask(metadataCallback);
						trackInfoTask = urlTask;
						urlTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// No pending item, for example after the lookup state was already cleared, so the
				// wait dialog is replaced by a "can't be completed" message.
				if (handler != null) {
					handler.post(
						new Runnable() {
							public void run()
							{
								removeDialog(3);
								new AlertDialog.Builder(Audio288644.this)
									.setMessage(Audio288644.this.getString(R.string.action_cant_be_completed))
									.setTitle(R.string.track_metadata_unavailable_dialog_title)
									.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
												DialogInterface dialog,
												int which
											) {
												dialog.dismiss();
											}
										}
									)
									.setOnCancelListener(
										new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(
												DialogInterface dialog
											) {
												dialog.dismiss();
											}
										}
									)
									.create()
									.show();
							}
						}
					);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry matching the stored shuffle mode.
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = loadShuffleMode();
				MenuItem menuItem = submenu.findItem(
					((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on)

				);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		// Checks the entry matching the stored repeat mode; any other value checks the "off"
		// entry.
		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int repeatResId;
				switch (mode) {
					case OFF: {
						repeatResId = R.id.repeat_mode_off;
						break;
					}

					case ALL_TRACKS: {
						repeatResId = R.id.repeat_mode_all;
						break;
					}

					case ONE_TRACK: {
						repeatResId = R.id.repeat_mode_single;
						break;
					}

					default: {
						repeatResId = R.id.repeat_mode_off;
					}
				}
				MenuItem menuItem = submenu.findItem(repeatResId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults
	) {
		// The request code is the pending permission code (1, 2 or 3) passed by
		// requestSetRingtone, so it selects the RingtoneManager type; the position comes from
		// pendingTrackIndex.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// Cleared on every path, granted or not, so a stale request cannot be replayed later.
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to an expandable screen, an EXPANDED status triggers a new expansion and a
		// SAVED status a load with a one-day max age; other statuses leave the list as it is.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio288644_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad((24 * 3600 * 1000));
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		configChangePending = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Key names here must match the reads in onCreate, including "LastBad7Html".
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		// Save whether track info dialog is visible
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the scroll position if the track info dialog is visible
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewView != null) {
				trackInfoScrollY = scrollViewView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressRequested);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Set up and bind to the music playing service
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent playerIntent = new Intent(
				"com.selroren.dsfchgktjigbf.audio.action.START",
				null,
				this,
				AudioService.class
			);

			// Set player type for this start
			playerIntent.putExtra(
				"com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE",
				0
			);

			bindService(
				playerIntent,
				playerConnection,
				Context.BIND_AUTO_CREATE
			);
		}

		// The cache service is bound alongside; its connection switches to this screen's cache
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Start listening for broadcasts from the service
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Remember broadcast receiver so it can be unregistered later
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Start listening for broadcasts from SetRingtoneService
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Remember broadcast receiver so it can be unregistered later
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				this.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Register to receive notifications from the playlist manager
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288644.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288644.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288644.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288644.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Remember broadcast receiver so it can be unregistered later
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				this.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Runs before the service connects on a first start, so it usually disables the bar;
		// onServiceConnected sets it up again.
		setupSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Expandable playlists are written back on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Audio288644_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding here pairs with the bind in onStart; the flags are reset so the next onStart
		// binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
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

		// Stops blinking and leaves the time visible, so the screen does not come back with the
		// label hidden.
		if (blinkHandler != null) {
			blinkHandler.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// The cached title view and seek bar are dropped so the next setTrackTitle or setupSeekBar
		// looks them up again.
		trackTitleView = null;
		progressBar = null;

		hideRefreshAction();
	}

	private static String getEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void applyThemeColors(int headerColor)
	{
		// -1 selects the toolbar theme's text colour; any other value is used as is.
		if (headerColor == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				Context appTheme = ThemeUtils.createThemedContext(this, resId);
				this.themeColor = ThemeUtils.getTextColor(appTheme);
			}
		} else {
			this.themeColor = headerColor;
		}
		tintColor = themeColor;

		// tintColor starts as themeColor and is replaced by the theme's secondary colour derived
		// from it when the toolbar theme attribute resolves.
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			Context appTheme = ThemeUtils.createThemedContext(this, resId);
			tintColor = ThemeUtils.getSecondaryColor(appTheme, themeColor);
		}

		ImageView playControl = (ImageView)this.findViewById(R.id.play);
		if (playControl != null) {
			playControl.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseControl = (ImageView)this.findViewById(R.id.pause);
		if (pauseControl != null) {
			pauseControl.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}
		TextView currentTime = (TextView)this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(themeColor);
		}
		ImageView prevControl = (ImageView)this.findViewById(R.id.prev);
		if (prevControl != null) {
			prevControl.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextControl = (ImageView)this.findViewById(R.id.next);
		if (nextControl != null) {
			nextControl.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		// The indicators get the dimmer tint; updateShuffleIcon and updateRepeatIcon switch an
		// active mode to themeColor.
		ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(themeColor);
		}
	}

	private boolean canWriteSettings()
	{
		boolean canWriteSettings;
		// Before API 23 (M) the WRITE_SETTINGS permission is granted at install, so it is treated
		// as held.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}

		return canWriteSettings;
	}

	private void requestWriteSettingsPermission(
		final int permissionCode,
		final int position
	) {
		this.pendingPermissionCode = permissionCode;
		// pendingTrackIndex holds the playlist position passed in; the RingtoneManager type is
		// chosen later from pendingPermissionCode.
		this.pendingTrackIndex = position;
		// Both buttons share one listener and are told apart by `which`: OK opens the system
		// write-settings page for this package with request code 50, anything else drops the
		// parked request.
		showConfirmDialog(
			Audio288644.this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int which
				) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
							startActivityForResult(intent, 50);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE: {
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							break;
						}

						default: {
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(
					DialogInterface dialog
				) {
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	private void requestSetRingtone(
		final int permissionCode,
		final int position
	) {
		this.pendingPermissionCode = permissionCode;
		this.pendingTrackIndex = position;
		// Writing the ringtone also needs external storage at runtime; the pending code doubles as
		// the request code, so onRequestPermissionsResult maps 1, 2 or 3 back to a type.
		int hasWritePermission = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
		);
		if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the user confirms first and the
			// request is made only on OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
			)) {
				showConfirmDialog(
					Audio288644.this.getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(
							DialogInterface dialog,
							int which
						) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Audio288644.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionCode
									);
									break;
								}

								case DialogInterface.BUTTON_NEGATIVE: {
									pendingPermissionCode = -1;
									pendingTrackIndex = -1;
									break;
								}

								default: {
									pendingPermissionCode = -1;
									pendingTrackIndex = -1;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(
							DialogInterface dialog
						) {
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					permissionCode
				);
			}
		} else {
			// Permission already held: the action runs at once; codes other than 1 to 3 do
			// nothing, and the pending state is cleared either way.
			switch (permissionCode) {
				case 1: {
					setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {
					setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {
					setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private boolean hasTelephony()
	{
		// Without a TelephonyManager the device is assumed to have telephony; only PHONE_TYPE_NONE
		// counts as none.
		boolean telephonyEnabled = true;
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				telephonyEnabled = false;
			}
		}
		return telephonyEnabled;
	}

	private void showToast(
		String message
	) {
		// Null or empty messages show nothing.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener
	) {
		// The same listener serves both buttons, so callers switch on `which`.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		alertDialogBuilder.create().show();
	}

	private void setupRecyclerAdapter()
	{
		if (recyclerView != null) {
			// The first call creates the adapter with this activity as all three listeners; later
			// calls only swap in the new playlist so the list keeps its adapter.
			if (recyclerView.getAdapter() == null) {
				RecyclerView.Adapter<?> adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio288644
				);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				// Restores the scroll position saved by savePlaylistPosition, defaulting to the
				// top.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (refreshPendingOnRestore && (playlist != null) && (audioService != null)) {
				// Restart from the first track if the service is stopped, or paused on another playlist
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				refreshPendingOnRestore = false;
			}
		}
	}

	private void startPlaylistLoad(
		long maxAgeMillis
	) {
		// Asks the manager to load the saved JSON file; the max age in milliseconds goes along
		// with the request.
		Intent intent = new Intent(
			"com.selroren.dsfchgktjigbf.Audio288644.PlaylistManager.action.LOAD",
			null,
			this,
			Audio288644_PlaylistManager.class
		);
		intent.putExtra(
			"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
			"Audio288644_playlist.json"
		);
		intent.putExtra(
			"com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis
		);
		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.selroren.dsfchgktjigbf.Audio288644.PlaylistManager.action.EXPAND",
			null,
			this.getApplicationContext(),
			Audio288644_PlaylistManager.class
		);
		// The manager is seeded through its static setter with a freshly built playlist carrying
		// the path and stored modes before the EXPAND intent is started.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio288644/playlist_772388_703316_288644";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		Audio288644_PlaylistManager.setCurrentPlaylist(
			expander.build()
		);

		intent.putExtra(
			"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio288644_track_files
		);
		intent.putExtra(
			"com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio288644_track_titles
		);
		intent.putExtra(
			"com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio288644_track_descriptions
		);
		intent.putExtra(
			"com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio288644_track_types
		);
		intent.putExtra(
			"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
			"Audio288644_playlist.json"
		);
		// Asks the manager to save after expanding, which is why the EXPANDED handler does not
		// save again; the spinner stays until an EXPANDED or ERROR_EXPANDING broadcast hides it.
		intent.putExtra(
			"com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);
		startService(intent);
		showRefreshAction();
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		// Reads the repeat mode from the preferences file shared by the audio screens, defaulting
		// to OFF. A stored name that is no RepeatMode constant makes valueOf throw
		// IllegalArgumentException.
		SharedPreferences prefs = this.getSharedPreferences(
			"com.selroren.dsfchgktjigbf.AudioActivity",
			Context.MODE_PRIVATE
		);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(
				prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()
				)
			);
		}

		// Reached only when no preferences object was returned; the playlist, then the service,
		// then OFF supply the mode.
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

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		// Same scheme as loadRepeatMode, under the "PLAYLIST_MODE" key with SEQUENTIAL as the
		// default.
		SharedPreferences prefs = this.getSharedPreferences(
			"com.selroren.dsfchgktjigbf.AudioActivity",
			Context.MODE_PRIVATE
		);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(
				prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()
				)
			);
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

	private void savePlaylistPosition()
	{
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is saved as position 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// Also records the playlist's player state and current index next to the list
					// position; commit writes synchronously.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void updateShuffleIcon(
		Playlist.ShuffleMode mode
	) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// SHUFFLE keeps the current drawable and paints it in the active colour; SEQUENTIAL
			// and anything else reset the icon and use the dimmer tint.
			switch (mode) {
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE: {
					shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void applyShuffleMode(
		Playlist.ShuffleMode mode,
		String message
	) {
		if (playlist != null) {
			// The local playlist is reshuffled when shuffle is turned on.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		// The service's playlist gets the mode too, but is reshuffled only when its order differs
		// from the local one, so a list shared with this screen (as after onServiceConnected
		// adopted it) is not shuffled a second time.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = this.getSharedPreferences(
			"com.selroren.dsfchgktjigbf.AudioActivity",
			Context.MODE_PRIVATE
		);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Persisted so loadShuffleMode, the menu checks and later screens see the new
				// mode.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(
		Playlist.RepeatMode mode
	) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain icon, both in the active
			// colour; OFF and anything else use the plain icon in the dimmer tint.
			switch (mode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void applyRepeatMode(
		Playlist.RepeatMode mode,
		String message
	) {
		// The mode goes to the service, the local playlist, the indicator and the shared
		// preferences, in that order.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = this.getSharedPreferences(
			"com.selroren.dsfchgktjigbf.AudioActivity",
			Context.MODE_PRIVATE
		);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void showRefreshAction()
	{
		// With the refresh item present the spinner replaces it now; otherwise the request is
		// remembered and applied in onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
			progressRequested = false;
		} else {
			progressRequested = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressRequested = false;
	}

	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.selroren.dsfchgktjigbf.Audio288644.PlaylistManager.action.SAVE",
			null,
			this,
			Audio288644_PlaylistManager.class
		);
		intent.putExtra(
			"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
			"Audio288644_playlist.json"
		);
		// The manager reads the playlist from its static holder, so it is set before the SAVE
		// intent is sent.
		Audio288644_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	private void syncServicePlaylist(
		Playlist newPlaylist
	) {
		// Callers have already assigned newPlaylist to the playlist field, so the isEqualTo check
		// compares the service's list with the new one.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service on an unrelated playlist is left untouched.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Keep the track the service is on selected in the new playlist
					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
					// The service's index may not point, in the new playlist, at the item it is
					// playing. The item is then looked up in the new playlist, first by item and
					// then by URI; -1 leaves the new playlist's index unchanged.
					if ((servicePlaylistIndex == -1) ||
						!AudioItem.areSame(newPlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())
					) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							servicePlaylistIndex = newPlaylist.indexOf(nowPlaying);
							if (servicePlaylistIndex == -1) {
								servicePlaylistIndex = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						} else {
							servicePlaylistIndex = -1;
						}
					}

					// Example: the service is on index 3 playing item X, and X sits at index 5 in
					// the new list; getItem(3) is not X, indexOf finds 5, and the new playlist's
					// current index becomes 5.
					if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
						newPlaylist.setCurrentIndex(servicePlaylistIndex);
					}
				}
				// The new playlist takes over the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void setupSeekBar()
	{
		// Looked up on every call because onStop drops the reference.
		progressBar = (SeekBar)findViewById(R.id.seekbar);
		if (progressBar != null) {
			// The bar is enabled only while the bound service plays this playlist; otherwise it is
			// disabled and keeps its last value.
			if ((audioService != null) && isPlayingPlaylist()) {
				progressBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// Max is the track duration, so progress and position share units; a duration
					// of -1 shows 0:00 as total.
					progressBar.setMax(audioService.getDuration());
					// The title is refreshed only when the cached view was dropped, as after
					// onStop or playTrackAt.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						progressBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						progressBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}

					// Starts the progress polling loop, which keeps itself going while playback
					// continues.
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					progressBar.setProgress(0);
				}

				progressBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						public void onStartTrackingTouch(SeekBar seekBar) {}

						public void onStopTrackingTouch(SeekBar seekBar) {}

						public void onProgressChanged(SeekBar seekBar, int progress, boolean isUser) {
							// Only user drags seek, and only while this playlist is playing;
							// progress set from code does not loop back into the service.
							if (isUser) {
								if (audioService != null) {
									if (isPlayingPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter.format(progress));
								}
							}
						}
					}
				);

				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				progressBar.setEnabled(false);
			}
		}
	}

	private String getRingtoneTypeName(
		int ringtoneType
	) {
		String ringtoneName = null;

		// Only the three RingtoneManager types have names; any other value throws, and callers
		// pass only these three.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				ringtoneName = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				ringtoneName = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				ringtoneName = getString(R.string.alarm_sound);
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return ringtoneName;
	}

	private void setCurrentTimeText(String currentTime)
	{
		// The view is found lazily and cached for later calls.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTimeText(String totalTime)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private boolean isPlayingPlaylist()
	{
		// True when the service's playlist matches the local one; most UI updates are gated on it,
		// so playback of a non-matching playlist does not drive this screen's controls.
		boolean isPlayingPlaylist = (
			(audioService != null) &&
			(playlist != null) &&
			(playlist.matches(audioService.getPlaylist()))
		);

		return isPlayingPlaylist;
	}

	private void updatePlayPauseVisibility(
		boolean playerRunning
	) {
		// Exactly one of play and pause is visible; pause shows only while running on this
		// playlist.
		boolean showPause = playerRunning && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// Kept in statusText so it is saved in the bundle and restored by onCreate.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void playTrackAt(
		int index
	) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item is read through the adapter; without an adapter, a matching item or a service,
		// nothing is sent.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}

		if ((audioItem != null) && (audioService != null)) {
			// The service receives the playlist without autoplay, and the PLAY intent then names
			// the track index to start.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass()
			);
			intent.putExtra(
				"com.selroren.dsfchgktjigbf.extra.TRACK_INDEX",
				index
			);
			startService(intent);

			// Dropping the cached view makes setupSeekBar reload the now-playing text.
			trackTitleView = null;

			// When not bound yet, the same play intent is used to bind, and setupSeekBar then runs
			// from onServiceConnected.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(
					intent,
					playerConnection,
					Context.BIND_AUTO_CREATE
				);
			} else {
				setupSeekBar();
			}
		}
	}

	private String describeItem(
		AudioItem audioItem
	) {
		String audioTitle = "";

		if (audioItem != null) {
			audioTitle = audioItem.title;
			// Example: title "Song", artist "A", genre "Jazz" and no year give "Song (A, Jazz)"; a
			// remote item gets a space and its URI appended. Without a title the URI is used, and
			// without either the text is empty.
			if ((audioTitle != null) && (audioTitle.length() > 0)) {
				String author = audioItem.artist;
				String genre = audioItem.genre;
				String year = audioItem.year;
				boolean hasAuthor = ((author != null) && (author.length() > 0));
				boolean hasGenre = ((genre != null) && (genre.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasAuthor || hasGenre || hasYear) {
					audioTitle += " (";
					if (hasAuthor) {
						audioTitle += author;
						if (hasGenre) {
							audioTitle += ", " + genre;
						}
						if (hasYear) {
							audioTitle += ", " + year;
						}
					} else if (hasGenre) {
						audioTitle += genre;
						if (hasYear) {
							audioTitle += ", " + year;
						}
					} else if (hasYear) {
						audioTitle += year;
					}

					audioTitle += ")";
				}

				if (audioItem.isRemote()) {
					if (audioTitle.length() > 0) {
						audioTitle += " ";
					}
					audioTitle += audioItem.uri;
				}
			} else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
				audioTitle = audioItem.uri;
			} else {
				audioTitle = "";
			}
		}

		// The result is always wrapped in the listening_to format, even when the description is
		// empty.
		return Audio288644.this.getString(R.string.listening_to, audioTitle);
	}

	private boolean isNewTrackHtml(String htmlUrl)
	{
		// False for null and for the URI whose lookup last failed.
		boolean isNewTrack = ((htmlUrl != null) && !htmlUrl.equals(lastBadHtml));

		return isNewTrack;
	}

	private boolean hasCachedFile(String fromUri)
	{
		// Requires a bound cache service and a non-empty URI; the check is whether a file exists
		// at the cache path for that URI.
		return (cacheService != null) &&
			(fromUri != null) &&
			(fromUri.length() > 0) &&
			new File(cacheService.getFilePath(fromUri)).exists();
	}

	private void setRingtoneForItem(
		int index,
		int ringtoneType
	) {
		// External storage must be mounted; otherwise a toast names the requested ringtone type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					// Live streams cannot be set, and a ringtone (but not a notification or alarm
					// sound) needs a device with telephony.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
							this,
							getString(
								R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)
							),
							Toast.LENGTH_LONG
						).show();
					} else {
						if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
							).show();
						} else {
							// The item, the playlist folder and the type are handed to
							// SetRingtoneService, which reports back through the broadcasts
							// SetRingtoneReceiver listens for.
							Intent intent = new Intent(
								this,
								SetRingtoneService.class
							);
							intent.putExtra(
								"com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM",
								audioItem
							);
							intent.putExtra(
								"com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder
							);
							intent.putExtra(
								"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType
							);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
					).show();
				}
			} else {
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
				).show();
			}
		} else {
			Toast.makeText(
				Audio288644.this,
				Audio288644.this.getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)
				),
				Toast.LENGTH_LONG
			).show();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context,
			Intent receivedIntent
		) {
			String action = receivedIntent.getAction();

			// Every broadcast is ignored unless the service is playing this playlist.
			if (isPlayingPlaylist()) {
				if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = receivedIntent.getStringExtra(
						"com.selroren.dsfchgktjigbf.extra.STATE"
					);
					receivedIntent.getIntExtra(
						"com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE",
						0
					);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
						stateName
					);
					switch (state) {
						// Preparing shows the new track's title and the pause button, stops
						// blinking and resets the time display to zero.
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseVisibility(true);

							if (blinkHandler != null) {
								if (currentTimeView != null) {
									blinkHandler.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}

						// Stopped resets the bar and time, shows play, stops blinking and clears
						// the title unless it already shows the no-track text.
						case Stopped: {
							if (progressBar == null) {
								progressBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseVisibility(false);

							if (blinkHandler != null) {
								if (currentTimeView != null) {
									blinkHandler.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if ((statusText != null) && !statusText.equals(Audio288644.this.getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}

						// Playing re-runs setupSeekBar, which resizes the bar and restarts the
						// progress loop.
						case Playing: {
							setupSeekBar();
							// Show the Pause button and hide the Play button
							updatePlayPauseVisibility(true);

							if (blinkHandler != null) {
								if (currentTimeView != null) {
									blinkHandler.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						}

						// Paused shows play and starts the blinking time label.
						case Paused: {
							updatePlayPauseVisibility(false);

							if (blinkHandler != null) {
								blinkHandler.start();
							}
							break;
						}

						default: {
							break;
						}
					}

					// Every state change redraws the list and resyncs cache states, since row
					// highlighting and cache status follow playback.
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					updateCacheStates();
				} else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
					// The position extra defaults to 0 when absent.
					if (progressBar != null) {
						int seekPosition = receivedIntent.getIntExtra(
							"com.selroren.dsfchgktjigbf.extra.SEEK_POSITION",
							0
						);
						progressBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = receivedIntent.getStringExtra(
						"com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
					// An empty text shows the no-track placeholder; while the service is stopped,
					// a non-empty text is replaced by an empty title unless the title already
					// shows the placeholder.
					if ((text == null) || (text.length() == 0)) {
						text = Audio288644.this.getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
								if ((statusText != null) && !statusText.equals(Audio288644.this.getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					}
					setTrackTitle(text);
				} else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {
					// Can respond to this event to get the current audio item
				} else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
					String message = receivedIntent.getStringExtra(
						"com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE"
					);
					// Service errors are shown in the title slot.
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context,
			Intent receivedIntent
		) {
			String action = receivedIntent.getAction();

			// Neither the success nor the error broadcast changes anything on this screen.
			if (!"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			Context context,
			Intent receivedIntent
		) {
			String action = receivedIntent.getAction();

			boolean audioChanged;
			// audioChanged is computed before the playlist field is replaced, so it compares the
			// service with the old local list.
			if ("com.selroren.dsfchgktjigbf.Audio288644.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Playlist was found on disk
				audioChanged = (
					(audioService != null) &&
					((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)))
				);

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio288644_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// The loaded file's modes are overridden by the stored preferences so the
					// screen and the file agree.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupRecyclerAdapter();

					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					// Save the playlist to disk
					savePlaylist();
					// When the service had no playlist or was on the old one, it receives the
					// loaded list again after the sync.
					if (audioChanged) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// The bar and blinking are refreshed for the new playlist, with blinking
					// restarted if the service is paused on it.
					setupSeekBar();
					if ((audioService != null) && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkHandler != null) {
								blinkHandler.start();
							}
						}
					}
				}
			} else if ("com.selroren.dsfchgktjigbf.Audio288644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist was not found on disk. Need to expand
				expandPlaylist();
			} else if ("com.selroren.dsfchgktjigbf.Audio288644.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Playlist was expanded
				audioChanged = (
					(audioService != null) &&
					((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)))
				);

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio288644_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupRecyclerAdapter();

					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (audioChanged) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Ends the spinner shown by expandPlaylist.
				hideRefreshAction();
			} else if ("com.selroren.dsfchgktjigbf.Audio288644.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist was saved
			} else if ("com.selroren.dsfchgktjigbf.Audio288644.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Playlist manager encountered an error
				String status = receivedIntent.getStringExtra(
					"com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS"
				);
				if (status != null) {
					// An unknown status name makes valueOf throw; only ERROR_EXPANDING changes the
					// UI, by ending the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}

						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Receives nothing on this screen; its onReceive is empty.
		 */
		@Override
		public void onReceive(
			Context context,
			Intent receivedIntent
		) {
		}
	}

	private void updateCacheStates()
	{
		// Only the newest sync matters, so any running one is cancelled first.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Walks the playlist off the main thread and brings cache entries in line with disk and
	 * playback, returning whether any entry changed so the list needs a redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio288644 activity;

		@Override
		protected Boolean doInBackground(
			Void... arg0
		) {
			boolean needsNotify = false;
			// The fields are read once here, so the whole pass works on one playlist and service.
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			final AudioCacheService cacheService = activity.cacheService;
			if ((playlist != null) && (cacheService != null)) {
				// Whether caching is enabled and whether background downloads are allowed are both
				// read once for the whole pass.
				boolean cacheEnabled = NetworkUtils.isCacheEnabled();
				boolean cacheInBackground = NetworkUtils.isDownloadAllowed();

				String fromUri;
				if (audioService != null) {
					// Sync the cache with completed downloads and update the
					// state of whatever the service is playing
					boolean isPlaylistRunning = playlist.matches(audioService.getPlaylist());
					// When the service plays another playlist, an empty item is used for the
					// comparisons.
					AudioItem nowPlaying = (isPlaylistRunning ? audioService.getCurrentItem() : AudioItem.empty());
					int playlistLength = playlist.size();

					for (int itemIndex = 0; itemIndex < playlistLength; itemIndex++) {
						// Checked per item so a cancel from updateCacheStates or onStop ends the
						// walk early.
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							fromUri = audioItem.uri;
							boolean isNowPlaying = audioItem.isSameAs(nowPlaying);
							// Check CacheInfo for the Uri
							if (cacheService.contains(fromUri)) {
								CacheItem cacheItem = cacheService.getItem(fromUri);
								// A complete entry is reset when caching is off or its file is
								// missing; for example with caching off every complete entry
								// becomes incomplete.
								if (cacheItem.complete && !(cacheEnabled && activity.hasCachedFile(fromUri))) {
									// The file doesn't exist — mark as not completed in the cache list
									cacheService.setComplete(fromUri, false);
									needsNotify = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading only when background downloads
								// are allowed and the item is downloadable and not live.
								if (cacheInBackground && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										cacheService.download(
											audioItem.uri,
											false,
											false
										);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) ||
									(cacheState == CacheItem.CacheState.STREAMING)
								) {
									// A playing or streaming mark on any item other than the
									// service's current one is reset to STOPPED.
									if (!isPlaylistRunning || !isNowPlaying) {
										cacheService.setStatus(
											fromUri,
											CacheItem.CacheState.STOPPED
										);
										needsNotify = true;
									}
								}
							}

							// The current item's entry is set to STREAMING, PLAYING or PAUSED from
							// the service's state; a stopped service leaves it unchanged.
							if (isPlaylistRunning && isNowPlaying) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(
											fromUri,
											CacheItem.CacheState.STREAMING
										);
										needsNotify = true;
									} else {
										cacheService.setStatus(
											fromUri,
											CacheItem.CacheState.PLAYING
										);
										needsNotify = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setStatus(
										fromUri,
										CacheItem.CacheState.PAUSED
									);
									needsNotify = true;
								}
							}
						}
					}
				} else {
					// Sync the cache with completed downloads
					int playlistLength = playlist.size();
					for (int itemIndex = 0; itemIndex < playlistLength; itemIndex++) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							fromUri = audioItem.uri;
							// Check CacheInfo for the Uri
							if (cacheService.contains(fromUri) &&
								cacheService.getItem(fromUri).complete &&
								!(cacheEnabled && activity.hasCachedFile(fromUri))
							) {
								// The file doesn't exist — mark as not completed in the cache list
								cacheService.setComplete(fromUri, false);
								needsNotify = true;
							}
						}
					}
				}
			}

			return new Boolean(needsNotify);
		}

		@Override
		protected void onPostExecute(
			Boolean result
		) {
			// Runs on the main thread, where redrawing the adapter is allowed.
			if (!isCancelled()) {
				boolean needsNotify = result.booleanValue();
				if (needsNotify) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		// The pending state is cleared at once, so a save before the posted work runs does not
		// restore the wait dialog.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			// The dialog work is posted to the handler created with the activity, so it runs on
			// the main thread.
			handler.post(
				new Runnable() {
					public void run()
					{
						removeDialog(3);
						// Empty info is detected by identity with TrackInfo2.empty(); only real
						// info adds the song title after two line breaks and the status block of
						// online state, listeners, peak, maximum and bitrate.
						if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
							String line = System.getProperty("line.separator");

							if (trackInfo.getSongTitle().length() > 0) {
								trackInfoTitle = item.title + line + line + trackInfo.getSongTitle();
							} else {
								trackInfoTitle = item.title;
							}

							String status = (trackInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
							trackInfoShoutcast = status +
								line + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
								line + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
								line + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
								line + getString(R.string.metadata_bitrate, trackInfo.bitrate);
						} else {
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						// Stream info carries no tags, so artist, album and year are cleared and
						// the description comes from the playlist item.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						isNewTrackHtml(item.uri);
					}
				}
			);
		}
	}
}
