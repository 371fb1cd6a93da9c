/*
 * Drives a playlist screen for audio tracks. It shows the list in a RecyclerView, mirrors the
 * bound playback service in a control bar, and offers per-track actions: playing, sharing,
 * caching, showing metadata, and setting a track as ringtone, notification or alarm sound. The
 * playlist is either built directly from resource arrays or loaded and expanded by a separate
 * playlist-manager service, whose broadcasts replace the local playlist and pass it on to the
 * playback service. Playback and cache services are bound in onStart and released in onStop,
 * together with three receivers that keep the controls, seek bar and cache states in step. Shuffle
 * and repeat modes live in shared preferences and are read back whenever the menu, the indicators
 * or a newly arrived playlist need them.
 */
package com.selroren.dsfchgktjigbf;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.graphics.Color;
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
 * Implements the adapter's click and context-menu callbacks so that taps and long presses on a row
 * come back here with the row position. The position then serves as the playlist index throughout.
 */
public class Audio288666 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Created in onCreate; many handlers call getAdapter() on it without a null check, so it must
	 * be set before any service connection or broadcast can arrive.
	 */
	protected
	RecyclerView recyclerView;
	protected
	LinearLayoutManager layoutManager;
	/**
	 * Returned to the base class for analytics tagging.
	 */
	private static final String ACTIVITY_TYPE = "Audio";
	/**
	 * Doubles as the id given to the inflated controls view and as the context-menu item id that
	 * onContextItemSelected rejects outright.
	 */
	private static final int ITEM_ID = -1;
	/**
	 * Managed-dialog id for the finished track-info dialog; the progress dialog shown while
	 * metadata loads uses the literal id 3.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Request code for the system write-settings screen, matched again in onActivityResult.
	 */
	private static final int ACTIVITY_SET_WRITE_SETTINGS = 50;
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * True when the resource arrays describe a playlist that the playlist-manager service must
	 * load or expand; it decides whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable = false;
	/**
	 * Set when the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu replays the request once refreshMenuItem is known.
	 */
	private boolean progressPending = false;
	private MenuItem refreshMenuItem = null;
	/**
	 * Whether the refresh menu item is kept; when false, onCreateOptionsMenu removes the item from
	 * the menu.
	 */
	private boolean needsRefreshAction = false;
	/**
	 * Marked volatile because it is compared from the track-info lookup path; it is saved and
	 * restored across recreation under the key "LastBad7Html".
	 */
	volatile String lastLoadedUrl;
	/**
	 * True while the track-info dialog is open; cleared by that dialog's OK and cancel handlers,
	 * and saved so the dialog's contents can be rebuilt after rotation.
	 */
	boolean showingTrackInfo = false;
	/**
	 * When set, refreshList and the player connection start track 0 once both a playlist and the
	 * service are available, then clear the flag.
	 */
	private boolean pendingRefresh = false;
	private boolean retainingInstance = false;
	private Playlist playlist = null;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index kept across the
	 * permission and settings round trips; -1 in both means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private CacheLoader cacheLoader = null;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Colours for active and inactive control icons; both start at the same constant and are
	 * replaced by applyThemeColors as soon as onCreate runs.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView trackTitleView;
	private String statusText;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * serviceBound turns true only inside onServiceConnected, whereas serviceBindRequested is set
	 * as soon as bindService is called. Checking both keeps onStart and playTrack from binding
	 * twice while a connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Feature switches for the per-track context menu entries and the share action bar item; each
	 * is checked both when the menu is built and when an entry is handled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Phase of the paused-time blink: each blinkHelper tick shows or hides the current-time label
	 * and then flips this flag.
	 */
	private boolean blinkVisible = false;
	/**
	 * The metadata task running for the progress dialog and the track it concerns; both are
	 * cleared when results arrive or the dialog is cancelled, and the item is saved across
	 * recreation.
	 */
	TrackInfoTask pendingTask;
	AudioItem pendingTrackItem;
	/**
	 * The inflated body of the track-info dialog, created once in onCreateDialog and refilled by
	 * onPrepareDialog every time the dialog is shown.
	 */
	private View trackInfoView;
	/**
	 * Track-info texts shown by the info dialog. They are kept as fields, not read from the views,
	 * so onSaveInstanceState can store them and the dialog can be refilled after recreation.
	 */
	String trackInfoDescription;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	private int toolbarColor;
	/**
	 * Starts at Color.WHITE and holds the resolved application label resource id once onCreate has
	 * replaced it; used as the fallback text when sharing.
	 */
	int appLabelId = Color.WHITE;
	/**
	 * Vertical scroll offset of the track-info description, captured on save and reapplied after
	 * the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Main-thread handler used to post dialog and toast work coming from metadata callbacks.
	 */
	private final Handler handler = new Handler();
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private int displayRotation = -1;
	private static boolean initialized = true;
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean cacheServiceBound;
	/**
	 * The binder is unwrapped through its serviceRef to reach the AudioService instance directly,
	 * so this activity calls service methods in-process rather than sending intents for
	 * everything.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// The UI is refreshed first so the seek bar and buttons reflect the service before the
			// playlist is reconciled below.
			updatePlayerUi();
			// A service that is already paused when the screen binds gets the blinking time
			// display straight away, matching what the Paused broadcast does later.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// An empty service is handed this screen's list without auto-play. If the service
				// already holds an equivalent list, that instance is adopted here and in the
				// adapter, so both sides share one current index and player state.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(serviceList)) {
					playlist = serviceList;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				// A refresh requested before the service connected is honoured now by starting the
				// first track.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			// Indicators are redrawn from the persisted modes because the service may have been
			// created with different ones.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Connection to the cache service. On connect it switches the service to this screen's own
	 * cache file and starts a background pass that reconciles cache states with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("Audio288666_cache.dat");
			updateCacheStates();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};
	/**
	 * Blink callback for the paused state; it only toggles visibility, and onStop and the
	 * playing-state handlers stop it and force the label visible again.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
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
	 * Polls the service position once per second. It reschedules itself only while the service
	 * reports playing, so the loop ends on its own after a pause or stop. A position of -1 is
	 * treated as unknown and shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio288666_activity_title);
	}
	
	/**
	 * Composes "title (artist, album, year)" and includes only the non-empty parts. For example,
	 * title "T", artist "A", empty album, year "Y" gives "T (A, Y)". Remote tracks also get their
	 * uri appended after a space. Without a title, the uri alone is used, or "" when that is empty
	 * too. The result is then placed into the listening_to string resource.
	 */
	private String buildTrackLabel(AudioItem track) {
		String url;
		if (track != null) {
			url = track.title;
			if (url != null && url.length() > 0) {
				String author = track.artist;
				String composer = track.album;
				String performer = track.year;
				boolean hasAuthor = (author != null && author.length() > 0);
				boolean hasComposer = (composer != null && composer.length() > 0);
				boolean hasPerformer = (performer != null && performer.length() > 0);
				if (hasAuthor || hasComposer || hasPerformer) {
					url += " (";
					if (hasAuthor) {
						url += author;
						if (hasComposer) {
							url += ", " + composer;
						}
						if (hasPerformer) {
							url += ", " + performer;
						}
					} else if (hasComposer) {
						url += composer;
						if (hasPerformer) {
							url += ", " + performer;
						}
					} else if (hasPerformer) {
						url += performer;
					}
					url += ")";
				}
				if (track.isRemote()) {
					if (url.length() > 0) {
						url += " ";
					}
					url += track.uri;
				}
			} else {
				// No title: the uri is used as is, or an empty string when it is null or empty.
				url = track.uri;
				if (url != null && url.length() > 0) {
					url = track.uri;
				} else {
					url = "";
				}
			}
		} else {
			url = "";
		}
		return this.getString(R.string.listening_to, url);
	}
	
	/**
	 * Stores the request as pending and then makes sure write-external-storage is granted. When
	 * the permission is already held, the sound is applied at once and the pending values are
	 * cleared. Otherwise the ringtone type (1, 2 or 3) itself is used as the permission request
	 * code, and onRequestPermissionsResult maps it back to a RingtoneManager type.
	 */
	private void ensureStoragePermission(final int ringtoneType, final int position) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says an explanation is due, a confirm dialog is shown first. Only OK
			// goes on to the permission request; cancel, back or any other button drops the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio288666.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Maps the internal codes to RingtoneManager types: 1 ringtone, 2 notification, 3
			// alarm. Any other value does nothing but still clears the pending state.
			switch (ringtoneType) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist-manager service to load the saved playlist file, passing the maximum
	 * acceptable age in milliseconds. The outcome arrives later as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long itemMaxAgeMillisecs) {
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288666.PlaylistManager.action.LOAD", null, this, Audio288666_PlaylistManager.class);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288666_playlist.json");
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", itemMaxAgeMillisecs);
		startService(intent);
	}
	
	/**
	 * Called when a metadata lookup finishes. It clears the pending lookup and then, on the main
	 * thread, closes the progress dialog (id 3), fills the track-info fields and opens the info
	 * dialog.
	 */
	void showTrackInfo(final AudioItem track, final TrackInfo2 track_info) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					final String line_breaks = System.getProperty("line.separator");
					// With no stream metadata, only the track title is shown and the stream
					// section is left empty so onPrepareDialog hides it.
					if (track_info == null || track_info == TrackInfo2.empty()) {
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					} else {
						// A non-empty song title from the stream is placed under the track title,
						// separated by a blank line.
						if (track_info.getSongTitle().length() > 0) {
							trackInfoTitle = track.title + line_breaks + line_breaks + track_info.getSongTitle();
						} else {
							trackInfoTitle = track.title;
						}
						// Builds the stream section as separate lines: online or offline status,
						// current and unique listeners, peak listeners, maximum listeners and
						// bitrate.
						trackInfoShoutcast = (track_info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + line_breaks + getString(R.string.metadata_current_listeners, track_info.currentListeners, track_info.uniqueListeners) + line_breaks + getString(R.string.metadata_peak_listeners, track_info.peakListeners) + line_breaks + getString(R.string.metadata_max_listeners, track_info.maxListeners) + line_breaks + getString(R.string.metadata_bitrate, track_info.bitrate);
					}
					// Artist, album and year are blanked so any values left from an earlier track
					// are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					// Each new info display starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isDifferentFromLastUrl(track.uri);
				}
			});
		}
	}
	
	/**
	 * Only the SHUFFLE case keeps the current drawable and merely tints it active; the other cases
	 * reset the icon and tint it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicatorButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies a shuffle mode to both the local and the service playlist, redraws the indicator,
	 * persists the mode under PLAYLIST_MODE and optionally shows a toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String statusMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service list is only reshuffled when its order differs from the local one. A
			// service list that matches the freshly shuffled local order, such as the instance
			// shared after onServiceConnected, keeps that order instead of being shuffled again.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit() writes synchronously, so loadShuffleMode called right afterwards
				// already sees the new value.
				editor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}
	
	/**
	 * Reads the persisted shuffle mode and defaults to SEQUENTIAL when nothing is stored.
	 * Enum.valueOf throws IllegalArgumentException if the stored name matches no constant. The
	 * playlist and service fallbacks below are used only when the preferences object is null.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences preferences = this.getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Picks the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise; ONE_TRACK and
	 * ALL_TRACKS are tinted active, OFF and unknown values inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicatorView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The primary-colour filter is overwritten on the next line, so ALL_TRACKS
					// ends up tinted with activeColor.
					repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Repeat mode goes to the service and the local playlist, then to the indicator and to the
	 * shared preferences under REPEAT_MODE; the toast appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}
	
	/**
	 * Mirrors loadShuffleMode: the stored REPEAT_MODE defaults to OFF, and the playlist and
	 * service fallbacks are used only when preferences are null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = this.getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * The same listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Stores the first fully visible row in the activity's private preferences, using 0 when none
	 * is fully visible. It also stores the playlist's player state name and current index.
	 * refreshList reads listIndex back to restore the scroll position.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == -1) {
				firstVisibleItemPosition = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemPosition);
					String playbackStateName;
					if (playlist != null) {
						playbackStateName = playlist.playerState.name();
						editor.putString("playerState", playbackStateName);
						int currentTrackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrackIndex);
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True only when a service is bound, a local playlist exists and the service's playlist
	 * matches it. This guard decides whether controls and broadcasts act on the service or only on
	 * the local list.
	 */
	private boolean isPlayingOurPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}
	
	/**
	 * Below API 23 writing system settings needs no runtime grant, so this is always true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	// True unless the device has no telephony radio.
	private boolean hasTelephony() {
		// A null TelephonyManager also counts as telephony being present; only an explicit
		// PHONE_TYPE_NONE returns false.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * A null url always counts as not different, so no lookup is started for it.
	 */
	private boolean isDifferentFromLastUrl(final String url) {
		return (url != null && !url.equals(lastLoadedUrl));
	}
	
	/**
	 * Pause is shown only when the service is playing this screen's playlist; otherwise play is
	 * shown, so exactly one of the two is visible whenever both views exist. The views are looked
	 * up lazily because onStop and the inflated stub may leave them unset.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingOurPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * Records the pending request and offers to open the system page that grants this package
	 * permission to modify settings. The answer returns through onActivityResult with
	 * ACTIVITY_SET_WRITE_SETTINGS, which continues into ensureStoragePermission; declining clears
	 * the pending request.
	 */
	private void requestWriteSettings(final int itemIndex, final int ringtoneType) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			@TargetApi(Build.VERSION_CODES.M)
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
						startActivityForResult(intent, ACTIVITY_SET_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	// Hands the freshly loaded playlist to the service, keeping its current track and state.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Does nothing until both a service and a new list exist. If the service holds no
		// playlist, the new list is handed over as it is.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service still holds a list equal to the previous local one, index
				// transfer is skipped and only the player state is copied.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service playing an unrelated playlist is left untouched, and the new list
					// is not handed over.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's stored index is trusted only if it points, in the new list, at
					// the item the service reports as current. Otherwise the index is searched for
					// again.
					if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							// Searches first by item, then by uri. For example, a service on a
							// track whose entry moved from index 4 to index 6 in the reloaded list
							// ends up at index 6; if neither search finds it, the new list keeps
							// its own index.
							trackIndex = newPlaylist.indexOf(serviceTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(serviceTrack.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's playing, paused or stopped state so the
				// adapter can draw it.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * A single Toast is created once and reused, so a quick series of messages replaces the text
	 * instead of queueing toasts. Empty or null messages are ignored.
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
	 * Color.WHITE is passed when no palette text colour is known; in that case the active colour
	 * is taken from the toolbar theme's text colour, if the theme attribute resolves. The inactive
	 * colour starts equal to the active one and becomes the theme's secondary shade when a toolbar
	 * theme exists.
	 */
	private void applyThemeColors(final int swatchTextColor) {
		int toolbarTheme;
		if (swatchTextColor == Color.WHITE) {
			toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = swatchTextColor;
		}
		inactiveColor = activeColor;
		toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView playImage = (ImageView) this.findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}
		ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) this.findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// The shuffle and repeat icons start tinted inactive; their update methods retint them
		// once a mode is known.
		ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}
	
	/**
	 * Validates before handing the track to SetRingtoneService: external storage must be mounted,
	 * a playlist must exist and the index must be valid. The track must not be a live stream, and
	 * a ringtone additionally needs telephony. Each failed check shows its own long toast. The
	 * service reports back through the RINGTONE_SET or ERROR broadcast.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem track = null;

				if (playlist.isValidIndex(position)) {
					track = playlist.getItem(position);
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!(hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", track);
						// The playlist folder is sent with the item, presumably so the service can
						// find the track's file relative to it.
						String directoryName = playlist.folder;
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", directoryName);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Looked up lazily because onStop does not reset this view, but it may not exist before the
	 * controls stub is inflated.
	 */
	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}
	
	/**
	 * Moves the local cursor, then asks the service to play that index. Nothing starts if the
	 * adapter has no item there or the service is not yet connected. The service gets the playlist
	 * with auto-play off before the play intent.
	 */
	private void playTrack(final int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(itemIndex) : null);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", itemIndex);
				startService(intent);
				// Clearing the cached title view makes updatePlayerUi fetch the now-playing text
				// from the service again.
				trackTitleView = null;
				// If the connection is not up yet, the same play intent is used to bind.
				// onServiceConnected then refreshes the UI instead of updatePlayerUi running now.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}
	
	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
	}
	
	/**
	 * Accepts only the three RingtoneManager types used by setAsSound; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int type) {
		String soundTypeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundTypeName;
	}
	
	/**
	 * The text is kept in statusText as well so it survives recreation and can be compared against
	 * the "no track" string by the broadcast handlers.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activity class names come from a string array resource for the base
		// class's up navigation.
		return this.getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Builds a fresh playlist with the persisted shuffle and repeat modes and registers it with
	 * the manager through its static setter. It then starts an EXPAND request that names the
	 * resource arrays and asks the manager to save afterwards. The spinner appears right away, and
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it again.
	 */
	private void expandPlaylist() {
		Intent expandOnlyIntent = new Intent("com.selroren.dsfchgktjigbf.Audio288666.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio288666_PlaylistManager.class);
		final Playlist.PlaylistExpander xpander = new Playlist.PlaylistExpander(this);
		xpander.path = "Audio288666/playlist_772388_703316_288666";
		xpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		xpander.shuffleMode = loadShuffleMode();
		xpander.repeatMode = loadRepeatMode();
		xpander.className = getClass().getName();
		final Playlist expandedPlaylist = xpander.build();
		Audio288666_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
		expandOnlyIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288666_track_files);
		expandOnlyIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288666_track_titles);
		expandOnlyIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288666_track_descriptions);
		expandOnlyIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288666_track_types);
		expandOnlyIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288666_playlist.json");
		expandOnlyIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandOnlyIntent);
		showRefreshAction();
	}
	
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
		}
	}
	
	/**
	 * Creates the adapter on first use, otherwise only swaps in the current playlist, and then
	 * scrolls to the saved first-visible row. A pending refresh starts track 0 only when the
	 * service is stopped, or paused on a different playlist, so a paused session of this list is
	 * not restarted.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio288666));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int index = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (pendingRefresh && playlist != null && audioService != null) {
				final boolean currentListIsOurs = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentListIsOurs)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}
	
	/**
	 * If the menu does not exist yet the request is remembered in progressPending, which is saved
	 * with the instance state and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Clears the deferred request as well, so a later menu creation does not bring the spinner
	 * back.
	 */
	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}
	
	// The steps of showTrackInfo that the track-info helpers take one by one: clearing the
	// finished lookup and opening the info at its top.
	void prepareTrackInfoDialog() {
		pendingTask = null;
		pendingTrackItem = null;
	}
	
	/**
	 * Resets the remembered scroll so the next showing of the info dialog starts at the top.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}
	
	/**
	 * The seek bar is looked up again on every call because onStop clears it. Controls are enabled
	 * only while the service plays this screen's playlist. A position or duration of -1 is shown
	 * as "0:00", and the one-second progress loop is started only while playing.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingOurPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);

					// The title is only read from the service when the cached title view was
					// cleared, which playTrack and onStop do; otherwise the broadcast handlers
					// keep it current.
					if (trackTitleView == null) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						String currentPositionString = TimeFormatter.format(currentPosition);
						setCurrentTime(currentPositionString);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					max = audioService.getDuration();
					if (max != -1) {
						String maxString = TimeFormatter.format(max);
						setTotalTime(maxString);
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener replaces any earlier one on each refresh. User drags seek the
				// service only when it plays this playlist, but the time label always follows the
				// thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingOurPlaylist()) {
								audioService.seekTo(progress);
							}
							String totalTime = TimeFormatter.format(progress);
							setCurrentTime(totalTime);
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * The playlist is passed through the manager's static holder and the intent only names the
	 * target file; completion arrives as a PLAYLIST_SAVED broadcast, which this screen ignores.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288666.PlaylistManager.action.SAVE", null, this, Audio288666_PlaylistManager.class);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288666_playlist.json");
		Audio288666_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Context entries carry the action in their group id and the track index in their item id, as
	 * built by onCreateTrackContextMenu. An id equal to ITEM_ID or an unknown group falls through
	 * to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean found = true;
		int index = item.getItemId();
		if (index != ITEM_ID) {
			switch (item.getGroupId()) {
				// Ringtone, notification and alarm sounds each need the write-settings grant first
				// and then storage permission. The group number (1, 2, 3) is passed as the
				// ringtone type code.
				case 1: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(1, index);
						} else {
							requestWriteSettings(index, 1);
						}
					}
					break;
				}
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(2, index);
						} else {
							requestWriteSettings(index, 2);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(3, index);
						} else {
							this.requestWriteSettings(index, 3);
						}
					}
					break;
				// An empty label falls back to the application label inside the same "listening
				// to" wording.
				case 4: // share
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(index);
							if (track != null) {
								String trackName = buildTrackLabel(track);
								if (trackName.length() == 0) {
									String appLabel = AppInfo.getLabel(this, appLabelId);
									trackName = this.getString(R.string.listening_to, appLabel);
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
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
					break;
				// Pause and stop act only when the service is playing this playlist and the chosen
				// row is its current track; otherwise the entry does nothing.
				case 16: // pause
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17: // stop
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Restarting the current track seeks to 0 and also resets its saved cache
				// progress. For any other track only the cached progress is reset, which requires
				// the cache service. In either case the list is redrawn so row progress updates.
				case 18: { // start over
					if (audioService != null) {
						if (playlist != null) {
							boolean playerOut = false;
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									String trackUrl = playlist.getUri(index);
									audioCacheService.setProgress(trackUrl, 0);
								}
								playerOut = true;
							} else if (audioCacheService != null) {
								String trackUrl = playlist.getUri(index);
								audioCacheService.setProgress(trackUrl, 0);
								playerOut = true;
							}
							if (playerOut) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				}
				case 14: {
					playTrack(index);
					break;
				}
				case 15: {
					playTrack(index);
					break;
				}
				// Remembers the track and opens the progress dialog; onPrepareDialog for id 3 then
				// starts the matching metadata lookup.
				case 6: // track info
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							track.type.isLiveStream();
							pendingTrackItem = track;
							showDialog(3);
						}
					}
					break;
				// Queues a download of a downloadable, non-live track, with auto-play on for
				// "cache and play" and off for "download". Without a bound cache service the same
				// request goes as an intent to AudioCacheService.
				case 11: // cache and play
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false, true);
							} else {
								Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", track.uri);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case 12: // download
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false, false);
							} else {
								Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", track.uri);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it the entry does nothing.
				case 13: {
					if (playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;
				}
				// Deletes the cached copy directly through the bound service, or through a DELETE
				// intent when the cache service is not bound.
				case 19: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(track.uri);
							} else {
								Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
					found = false;
					break;
			}
		} else {
			found = false;
		}
		if (!found) {
			found = super.onContextItemSelected(item);
		}
		return found;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class is expected to have set the content view by now, since views are looked
		// up right below.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio288666_activity_title);
		// Inflates the control bar into its stub; if inflation gives nothing, the stub is hidden
		// so no empty space remains.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(ITEM_ID);
			View controlsView = viewStub.inflate();
			if (controlsView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Each control is wired to onClick, which dispatches on the view id.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null) {
			shuffleIndicatorButton.setOnClickListener(this);
		}
		ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorButton != null) {
			repeatIndicatorButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Color.WHITE marks that appLabelId has not been resolved yet.
		if (appLabelId == Color.WHITE) {
			appLabelId = AppInfo.getLabelId(this);
		}

		boolean gettingTrackInfo = false;
		// Restores the track-info texts, pending lookup, status text and refresh state saved by
		// onSaveInstanceState; a non-null pending track means a metadata lookup was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastLoadedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				this.setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingRefresh = false;
		// No new load is started while the manager is already loading or expanding; that result
		// will still arrive through the playlist receiver.
		if (!Audio288666_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio288666_track_types, R.array.Audio288666_track_files);
			if (playlistExpandable) {
				needsRefreshAction = true;
				// The maximum playlist age is 0 ms when track info was showing or being fetched,
				// otherwise 86400000 ms, which is 24 hours.
				loadPlaylist((showingTrackInfo || gettingTrackInfo ? 0L : 86400000L));
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays, with
				// the persisted modes, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio288666/playlist_772388_703316_288666";
				expander = expander.fromResources(this, R.array.Audio288666_track_files, R.array.Audio288666_track_titles, R.array.Audio288666_track_descriptions, R.array.Audio288666_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = this.loadShuffleMode();
				expander.repeatMode = this.loadRepeatMode();
				expander.className = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// On a fresh start during a running load the expandable flag is recomputed; after
			// recreation the saved value is kept instead.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio288666_track_types, R.array.Audio288666_track_files);
				needsRefreshAction = playlistExpandable;
			}
			if (Audio288666_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
		WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Colours are applied from the theme first; onToolbarSwatchReady may apply palette colours
		// later.
		applyThemeColors(Color.WHITE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the action bar with its icon when sharing is enabled, and
		// removed otherwise.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Keeps a handle on the refresh item so showRefreshAction can attach a progress view to
		// it, and replays a request that came in before the menu existed.
		if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean match;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				match = true;
				break;
			// Saves the scroll position before re-expanding so the list can return to the same row
			// when the new playlist arrives.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				match = true;
				break;
			}
			// The repeat menu entries are handled only when a playlist exists; otherwise the item
			// goes to the base class.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					match = true;
				} else {
					match = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					match = true;
				} else {
					match = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					match = true;
				} else {
					match = false;
				}
				break;
			// Prefers the service's now-playing text, unless it is empty or the "no track"
			// placeholder, and appends the uri for remote items. Without a service track it labels
			// the local current track, and with nothing at all it falls back to the application
			// label.
			case R.id.share: {
				String trackName = "";
				if (audioService != null && audioService.hasTrack()) {
					String serviceTrackTitle = audioService.getNowPlayingText();
					if (serviceTrackTitle != null && serviceTrackTitle.length() > 0 && !serviceTrackTitle.equals(this.getString(R.string.no_track))) {
						trackName = this.getString(R.string.listening_to, serviceTrackTitle);
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.isRemote()) {
						if (trackName.length() > 0) {
							trackName += " ";
						}
						trackName += trackItem.uri;
					}
				} else if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						AudioItem track = playlist.getCurrentItem();
						trackName = buildTrackLabel(track);
					}
				}
				if (trackName.length() == 0) {
					String appLabel = AppInfo.getLabel(this, appLabelId);
					trackName = this.getString(R.string.listening_to, appLabel);
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
				startActivity(shareIntent);
				match = true;
				break;
			}
			// match stays false for the shuffle entries, so the item is also passed to the base
			// class after the mode is applied.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				match = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				match = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				match = true;
				break;
			default:
				match = false;
				break;
		}
		return (match || super.onOptionsItemSelected(item));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title is replaced by the "track has no title" string rather than
					// leaving the field blank.
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						textView.setText(this.trackInfoTitle);
					} else {
						textView.setText(this.getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(this.trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {

						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(this.trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(this.trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(this.trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(this.trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll position is applied in a post so it runs after the dialog's
						// layout, when the ScrollView has its content height.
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
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			if (pendingTrackItem != null) {
				final AudioItem track = pendingTrackItem;
				if (track.type.isLiveStream()) {
					if (isDifferentFromLastUrl(track.uri)) {
						pendingTrackItem = track;
						final AudioActivityDownloadListener listener = new AudioActivityDownloadListener(this, track);
						final MetadataFetchTask task = new MetadataFetchTask(listener);
						pendingTask = task;
						task.execute(new String[]{track.uri});
					} else {
						final TrackInfo2 trackInfo = TrackInfo2.empty();
						showTrackInfo(track, trackInfo);
					}
				} else {
					pendingTrackItem = track;
					AudioActivityTrackInfoCallback callback = new AudioActivityTrackInfoCallback(this, track);
					if (track.isAsset()) {
						AssetMetadataTask metadataTask = new AssetMetadataTask(callback);
						pendingTask = metadataTask;
						try {
							String url = track.uri;
							// Asset paths are resolved under the playlist folder when one is set,
							// so "a.mp3" in folder "f" opens "f/a.mp3".
							String assetFolder = (playlist != null ? playlist.folder : null);
							if (!(assetFolder == null || "".equals(assetFolder))) {
								url = assetFolder + "/" + url;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(url);
							metadataTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
						} catch (IOException exception) {
							exception.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new AudioActivityShowDialogRunnable(this, track));
							}
						}
					} else {
						FileMetadataTask metadataTask = new FileMetadataTask(callback);
						pendingTask = metadataTask;
						metadataTask.execute(new String[]{track.uri});
					}
				}
			} else if (handler != null) {
				handler.post(new AudioActivityToastRunnable(this));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the persisted modes each time the menu opens, so
		// the marks follow changes made with the indicator buttons.
		final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			final SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int shuffleModeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem checkedItem = shuffleModeSubMenu.findItem(shuffleModeId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				int repeatModeId;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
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
					default:
						repeatModeId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = repeatModeSubMenu.findItem(repeatModeId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		// Only expandable playlists are refreshed when coming back from the stopped state. An
		// EXPANDED status triggers a new expansion, and a SAVED status reloads the file if it is
		// at most 24 hours old.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio288666_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
	 * Creates the two managed dialogs. The info dialog's body view is kept in trackInfoView for
	 * onPrepareDialog to fill. The progress dialog's cancel listener stops the running lookup and
	 * removes the dialog, so the next showDialog(3) builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(3);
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
	protected void onStart() {
		super.onStart();
		// Reads the default play mode again on every start in case it was changed elsewhere.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Binds with a START intent carrying player type 0; both flags guard against a second bind
		// while the first connection is still pending.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
			this.bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound alongside; its connection switches to this screen's cache
		if (!cacheServiceBound) {
			this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if it is null; onStop unregisters it and sets it back
		// to null, so registrations stay paired across start and stop cycles.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288666.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288666.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288666.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the controls immediately, even though the service may connect only later and
		// refresh them again.
		updatePlayerUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved when leaving, unless the manager is already saving or
		// expanding it.
		if (playlistExpandable) {
			if (!Audio288666_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// The background cache pass reads the services that are about to be unbound, so it is
		// cancelled first.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Resetting serviceBindRequested together with serviceBound lets the next onStart bind
		// again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Stops the blink and leaves the time label visible so it does not return hidden.
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// Cached views are dropped so updatePlayerUi and setTrackTitle look them up again after
		// restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that this stop is a configuration change that keeps state.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastLoadedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is open;
		// otherwise the last stored value is saved.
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
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int swatchTextColor) {
		// Color.WHITE means no palette colour, so only a real swatch recolours the control bar;
		// the text colour is applied either way.
		if (swatchColor != Color.WHITE) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchTextColor);
	}
	
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		boolean validTrackIndex = false;
		AudioItem _trackItem = null;
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			_trackItem = playlist.getItem(trackIndex);
			validTrackIndex = true;
		}
		if (validTrackIndex) {
			if (_trackItem != null) {
				menu.setHeaderTitle(_trackItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Only one reconciliation pass runs at a time: a running pass is cancelled before a new one is
	 * started.
	 */
	private void updateCacheStates() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	
	/**
	 * Background pass that brings cache records in line with the files on disk and with what the
	 * player is doing. It returns true when any record changed, and onPostExecute then redraws the
	 * list unless the pass was cancelled. It reads the activity's playlist and service fields from
	 * the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio288666 activity;
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updateList = false;

			final Playlist playlist = this.activity.playlist;
			final AudioService audioService = this.activity.audioService;
			final AudioCacheService audioCacheService = this.activity.audioCacheService;
			// Without a playlist or a bound cache service the pass changes nothing and returns
			// false.
			if (playlist != null && audioCacheService != null) {
				boolean cacheEnabled = NetworkUtils.isCacheEnabled();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					// When the service plays another list, an empty item stands in as the current
					// track so no row here matches it.
					boolean playerOut = playlist.matches(serviceList);
					AudioItem currentTrack = null;

					if (playerOut) {
						currentTrack = audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}
					int trackCount = playlist.size();
					// The loop checks isCancelled on every track, so a cancelled pass stops early.
					for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String trackUrl = track.uri;
							boolean thisIsCurrent = track.isSameAs(currentTrack);

							// A record marked complete stays complete only if caching is enabled
							// and its file still exists; otherwise it is reset to incomplete. With
							// caching disabled, every complete record is reset.
							if (audioCacheService.contains(trackUrl)) {
								CacheItem cacheItem = audioCacheService.getItem(trackUrl);
								if (cacheItem.complete) {
									boolean fileExists = false;
									if (cacheEnabled) {
										if (audioCacheService != null) {
											if (trackUrl != null && trackUrl.length() > 0) {
												File cacheFile = new File(audioCacheService.getFilePath(trackUrl));
												fileExists = cacheFile.exists();
											}
										}
									}
									if (!fileExists) {
										audioCacheService.setComplete(trackUrl, false);
										updateList = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are downloaded once downloads are allowed. A record
								// still showing PLAYING or STREAMING for a track that is not the
								// player's current one is reset to STOPPED.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										audioCacheService.download(track.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playerOut || !thisIsCurrent)) {
									audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
									updateList = true;
								}
							}
							// The current track's record mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playerOut && thisIsCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
										updateList = true;
									} else {
										audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
										updateList = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
									updateList = true;
								}
							}
						}
					}
				} else {
					// Without the playback service only file presence is checked; playback states
					// are left alone.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String trackUrl = track.uri;
							if (audioCacheService.contains(trackUrl)) {
								CacheItem cacheItem = audioCacheService.getItem(trackUrl);
								if (cacheItem.complete) {
									boolean fileExists = false;
									if (cacheEnabled) {
										if (audioCacheService != null) {
											if (trackUrl != null && trackUrl.length() > 0) {
												File cacheFile = new File(audioCacheService.getFilePath(trackUrl));
												fileExists = cacheFile.exists();
											}
										}
									}
									if (!fileExists) {
										audioCacheService.setComplete(trackUrl, false);
										updateList = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(updateList);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// The result is the "list changed" flag returned by doInBackground, not a cancellation
			// state.
			final Boolean wasCancelled = (Boolean) result;
			if (!this.isCancelled()) {
				if (wasCancelled) {
					if (activity.recyclerView != null) {
						final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			return;
		}

	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Reacts to broadcasts from the playback service only while it plays this screen's playlist;
	 * broadcasts about other playlists are ignored entirely.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingOurPlaylist()) {
				if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					// Preparing resets the position display and shows the new title; Playing
					// refreshes everything and stops the blink; Paused starts the blink; Stopped
					// resets position and buttons and blanks the title.
					switch (state) {
						case Preparing:
							if (audioService != null) {
								String trackTitle = audioService.getNowPlayingText();
								setTrackTitle(trackTitle);
							}
							updatePlayPauseButtons(true);
							if (blinkHelper != null && currentTimeView != null) {
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Playing:
							updatePlayerUi();
							updatePlayPauseButtons(true);
							if (blinkHelper != null && currentTimeView != null) {
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkHelper != null) {
								blinkHelper.start();
							}
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinkHelper != null && currentTimeView != null) {
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// On stop the title is blanked, unless it already shows the "no track"
							// placeholder.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
					}
					// Every state change redraws the rows and re-syncs cache states, since the
					// current row's cache status follows the player state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					updateCacheStates();
					
				} else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int newPosition = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
						seekBar.setProgress(newPosition);
						String currentTimeString = TimeFormatter.format(newPosition);
						setCurrentTime(currentTimeString);
					}
				} else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the "no track" placeholder. Incoming text is blanked if
					// the player is stopped and the title shows something other than the
					// placeholder.
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				} else if (!"com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {
					if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
						String errorMessage = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
						if (errorMessage != null) {
							setTrackTitle(errorMessage);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Receives the outcome broadcasts of SetRingtoneService; neither outcome changes this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if (!"com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Handles the results of load, expand, save and error requests sent to the playlist-manager
	 * service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean adjustServicePlaylist;
			final String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.Audio288666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced. It is true when a service exists
				// and either has no playlist or holds one matching the old local list, so a
				// service playing something unrelated is not redirected.
				adjustServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// The loaded list is taken from the manager's static holder, and the persisted
				// modes are applied because the saved file may carry older ones.
				final Playlist playlistWasLoaded = Audio288666_PlaylistManager.getCurrentPlaylist();
				if (playlistWasLoaded != null) {
					playlist = playlistWasLoaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// Saving right after a load rewrites the file with the modes just applied.
					savePlaylist();
					if (adjustServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingOurPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}
				}
			} else if ("com.selroren.dsfchgktjigbf.Audio288666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, it is built again by expansion.
				expandPlaylist();
			} else if ("com.selroren.dsfchgktjigbf.Audio288666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				adjustServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				final Playlist playlistWasExpanded = Audio288666_PlaylistManager.getCurrentPlaylist();
				if (playlistWasExpanded != null) {
					playlist = playlistWasExpanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// After expansion the manager has already been asked to save, so no save is
					// requested here; the refresh spinner is hidden.
					if (adjustServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.selroren.dsfchgktjigbf.Audio288666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.selroren.dsfchgktjigbf.Audio288666.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only a failed expansion needs handling, to hide the spinner; other error
					// statuses are ignored.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// After returning from the system settings page, the grant is checked again; if it was
		// given, the pending sound request continues to the storage-permission step, otherwise it
		// is dropped.
		if (requestCode == ACTIVITY_SET_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			// Play sends the service this playlist and the local current index, or index 0 when
			// there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
					startService(intent);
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
				// Previous and next go through the service while it plays this playlist; otherwise
				// they only move the local cursor and redraw the rows.
				if (isPlayingOurPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingOurPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the persisted
				// mode, not on the local playlist.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
				// with a toast for each step.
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
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Request codes 1, 2 and 3 come from ensureStoragePermission and map back to the ringtone,
		// notification and alarm types. Any other code goes to the base class.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome, including a denied or unrelated
		// result.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
}
