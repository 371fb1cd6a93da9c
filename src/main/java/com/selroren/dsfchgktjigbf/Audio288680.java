/*
 * Shows an audio playlist with play, pause, seek, shuffle and repeat controls, and hands the
 * actual playback to a bound AudioService. It also keeps per-track cache entries in step through a
 * bound AudioCacheService, and has Audio288680_PlaylistManager load, expand and save the playlist
 * in the background. onCreate either builds the playlist straight from resource arrays or asks the
 * manager to load it. The manager's answers arrive as broadcasts, and PlaylistManagerReceiver
 * adopts the manager's current playlist and syncs it into the service. onStart binds both services
 * and registers three receivers, and onStop undoes all of it and may save the playlist. Shuffle
 * and repeat modes persist in one shared preferences file and are re-read whenever icons or menus
 * refresh. Setting a track as a sound first passes through write-settings and storage permission
 * steps, with the pending request carried in two fields.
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

import java.io.File;
import java.io.IOException;

public class Audio288680 extends com.selroren.dsfchgktjigbf.AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
	private static boolean initialFlag = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	/**
	 * -1 means the label resource has not been looked up yet; onCreate fills it once, and share
	 * text falls back to the label it names.
	 */
	int appLabelId = -1;
	private int toolbarColor;
	/**
	 * Pending sound request code: 1 ringtone, 2 notification, 3 alarm, matching the context menu
	 * group IDs; -1 means nothing is pending. It survives the asynchronous permission dialogs and
	 * the write-settings screen, and is cleared when the request ends.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, this holds the playlist index of the track to set as a sound (the menu
	 * item ID), which is passed to setAsSound as trackIndex; -1 means none.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Last text shown in the track title view, kept so it can be saved and restored with the
	 * instance state.
	 */
	private String statusText;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Null until onServiceConnected runs and again after onDestroy, so every use checks for null
	 * first.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * One Toast reused by showToast, so a new message replaces the visible one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Tint for the shuffle and repeat indicators when off; applyToolbarColors replaces it with a
	 * secondary colour derived from the toolbar theme.
	 */
	private int accentColor = 0xDFFFFFFF;    // default to white
	private int textColor = 0xDFFFFFFF;        // default to white
	/**
	 * At most one cache reconciliation runs at a time: updateCacheStates cancels this one before
	 * starting another, and onStop cancels it.
	 */
	private CacheStateTask cacheTask;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * serviceBound is set by the connection callback, while serviceStarting is set as soon as a
	 * bind is requested; together they keep onStart and playTrackAt from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Created with the activity, so posted runnables run on the UI thread; metadata task callbacks
	 * use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the contents of track info dialog 2. showTrackInfo or the metadata
	 * callback fills them, onPrepareDialog reads them, and they are saved in the instance state so
	 * the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is being fetched while progress dialog 3 is up; it is saved as
	 * "GettingTrackInfo" so a recreated activity can resume the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * The metadata task in flight; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask currentTask;
	/**
	 * Value reported by the last stream metadata fetch that failed with code -1 or -3; hasNewHtml
	 * compares stream URIs against it, so a stream that failed that way is not fetched again.
	 */
	volatile String lastBadHtml;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True when the track resources need the playlist manager to expand them; it decides whether
	 * the playlist is loaded or saved through the manager and whether a refresh action exists.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or showPlaylist starts track 0 and then clears the
	 * flag.
	 */
	private boolean refreshOnResume;
	private boolean retainingInstance;
	protected RecyclerView mRecyclerView;
	protected LinearLayoutManager mLayoutManager;
	/**
	 * Null until the options menu is built, or when the refresh item was removed;
	 * startRefreshProgress falls back to a flag in that case.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh spinner request made before the menu existed; onCreateOptionsMenu
	 * honours it.
	 */
	private boolean startProgressWhenReady;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set while the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * This screen's playlist. When it matches the service's playlist, it is replaced by the
	 * service's own instance so both share one object.
	 */
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheLoader pendingLoader;
	/**
	 * The view references below are looked up lazily and nulled in onStop, so they are re-found
	 * after the layout may have changed.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// For managing the connection to the audio service
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs once the bind completes: it unwraps the service, refreshes the seek bar, starts the
		// blink if playback is paused, reconciles the playlists and restores the mode icons.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder only carries a reference to the service; the cast assumes the bound
			// service is an AudioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A paused track shows a blinking current-time label until playback resumes or stops.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// The service has nothing to play, so it gets this screen's playlist at index 0
				// with auto-play turned off.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {

					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {

					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if (refreshOnResume) {
					playTrackAt(0);
					refreshOnResume = false;
				}
			}
			// The icons are read from preferences rather than the service so they show the stored
			// choice.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	// For managing the connection to the cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Switches the cache service to this screen's own cache file before anything reads
		// entries, then reconciles entry states with the playlist.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("Audio288680_cache.dat");
			updateCacheStates();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// With the service gone, any pending loader refers to a dead connection, so it is
			// dropped.
			cacheBound = false;
			pendingLoader = null;
		}
	};
	/**
	 * Each tick flips the current-time label between visible and invisible, which gives the
	 * paused-playback blink; stopBlinking and onStop make the label visible again.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Polls the service position once a second while playing. It reposts itself only when the
	 * service reports playing, so after a pause or stop it stops after one more run.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position;
					position = audioService.getPosition();
					// -1 means the service has no position yet; the label then shows 0:00.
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
	private boolean blinkOn = false;

	/**
	 * Builds the share text for an item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)", and a remote item appends a space and its URI. An item without a
	 * title uses its URI alone, with no parentheses. The result is always wrapped in the
	 * listening_to format string, even when the text is empty.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title == null || item.title.length() <= 0) {
				text = item.uri != null && item.uri.length() > 0 ? item.uri : "";
			} else {
				text = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistDefined = artist != null && artist.length() > 0;
				boolean albumDefined = album != null && album.length() > 0;
				boolean yearDefined = year != null && year.length() > 0;
				// Only the fields that are present go inside the parentheses, comma-separated, in
				// artist, album, year order.
				if (artistDefined || albumDefined || yearDefined) {
					text += " (";
					if (artistDefined) {
						text += artist;
						if (albumDefined) {
							text += ", " + album;
						}
						if (yearDefined) {
							text += ", " + year;
						}
					} else if (albumDefined) {
						text += album;
						if (yearDefined) {
							text += ", " + year;
						}
					} else if (yearDefined) {
						text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Second step of setting a sound: it checks the storage write permission and runs setAsSound
	 * right away when granted. Otherwise it asks for the permission, and
	 * onRequestPermissionsResult finishes the job using the pending fields stored first.
	 */
	private void requestPermissionAndSetSound(int requestCode, final int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system wants a rationale, a confirm dialog explains it first; OK requests
			// the permission, and Cancel or dismiss drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface ifc, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio288680.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface ifc) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Request codes 1, 2 and 3 map to the platform ringtone, notification and alarm types.
			switch (requestCode) {
				case 1:
					setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The request is finished here, so the pending fields are reset to the -1 sentinel.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the caller's
	 * maximum age in milliseconds; 86400000 is 24 hours. The result comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxPlaylistAgeMillis) {
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager.action.LOAD",
				null, this, Audio288680_PlaylistManager.class);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
				"Audio288680_playlist.json");
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
		startService(intent);
	}

	/**
	 * Ends a metadata fetch: it clears the task state, then on the UI thread removes progress
	 * dialog 3, fills the dialog fields and shows info dialog 2. Null info or the empty TrackInfo2
	 * gives a title-only dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String lineSeparator = System.getProperty("line.separator");
					if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// A non-empty stream song title goes below the item title, separated by a
						// blank line.
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Stream statistics are one line each: online status, current and unique
						// listeners, peak, maximum and bitrate.
						trackInfoShoutcast = (trackInfo.online == 0
								? getString(R.string.metadata_status_offline)
								: getString(R.string.metadata_status_online)) +
								lineSeparator +
								getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
								lineSeparator +
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
								lineSeparator +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
								lineSeparator +
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					// Stream metadata has no tag fields, so artist, album and year are blanked and
					// their sections stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
	 * icon, persists the mode name and shows msg when it is non-empty. Menu callers pass null to
	 * stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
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
			// Shuffle if necessary
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so loadShuffleMode sees the new value immediately.
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * SHUFFLE tints the indicator with the full text colour, and SEQUENTIAL with the dimmer accent
	 * colour. Only the sequential case resets the drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same pattern as setShuffleMode: the service gets the mode through its setter and this
	 * screen's playlist through its field. The name is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF share one drawable and differ
	 * only by tint, text colour versus accent colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);
		dlgBuilder.create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the argument is true and
	 * this screen's playlist is the one the service holds.
	 */
	private void updatePlayPauseButtons(boolean useCurrentPlaylistState) {
		final boolean playing = useCurrentPlaylistState && isCurrentPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True only when the cache service is bound and the file at its computed path for this URI
	 * exists on disk.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * False for null or for the value of the last failed metadata fetch, so a stream whose status
	 * page failed is shown with empty info instead of being fetched again.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(Audio288680.this.lastBadHtml);
	}

	/**
	 * First step of setting a sound on systems that gate writing system settings. It stores the
	 * request, then on OK opens the system write-settings screen for this package with request
	 * code 50. onActivityResult picks the request up again from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface ifc, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface ifc) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	// Brings the service playlist in line with a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service is playing some other playlist that does not match the new one, it is
		// left alone. If the service already holds this screen's current playlist, the index is
		// not carried over, but the new playlist still takes the service's playback state.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The current track is kept across reloads: the service index is used when it
					// points, in the new playlist, at the playing item, otherwise the playing item is
					// looked up by identity and then by URI, and -1 leaves the index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service index is 3, but item 3 of the new playlist is a
					// different track; the playing item is found at 5 by identity, so the new
					// playlist's index becomes 5.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String msg) {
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
	 * -1 means no explicit colour: the text colour then comes from the toolbar theme, or stays
	 * unchanged if the theme attribute is unresolved. The accent is the theme's secondary colour
	 * for that text colour, or the text colour itself when no theme is found.
	 */
	private void applyToolbarColors(int newTextColor) {
		if (newTextColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
			}
		} else {
			textColor = newTextColor;
		}
		accentColor = textColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), textColor);
		}
		// Transport controls and time labels use the text colour; only the shuffle and repeat
		// indicators get the accent.
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView label = (TextView) findViewById(R.id.track_title);
		if (label != null) {
			label.setTextColor(textColor);
		}
		label = (TextView) findViewById(R.id.time_current);
		if (label != null) {
			label.setTextColor(textColor);
		}
		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		label = (TextView) findViewById(R.id.time_total);
		if (label != null) {
			label.setTextColor(textColor);
		}
	}

	/**
	 * Validates before handing off to SetRingtoneService: external storage must be mounted, the
	 * index must be valid, live streams are refused, and a ringtone needs a device with a phone
	 * radio. The service reports back through the RINGTONE_SET and ERROR broadcasts.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					selItem = playlist.getItem(trackIndex);
				}
				if (selItem != null) {
					if (selItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
					} else if (!hasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", selItem);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)),
					Toast.LENGTH_LONG).show();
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
	 * Our playlist's index moves even if the adapter has no such row. The play request itself is
	 * sent only when the adapter has the item and the service is bound.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			// The whole playlist is handed to the service each time, so the index sent with the
			// play action refers to this list.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updateSeekBar refresh the status text from the
			// service.
			trackTitleView = null;
			// If not yet bound, the service is bound with the same intent, and the seek bar
			// refreshes from onServiceConnected.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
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
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the platform sound types to display labels: RingtoneManager uses 1 for ringtone, 2 for
	 * notification and 4 for alarm. Any other value throws.
	 */
	private String getSoundTypeLabel(int soundType) {
		String label;
		switch (soundType) {
			case 1:
				label = getString(R.string.ringtone);
				break;
			case 2:
				label = getString(R.string.notification_sound);
				break;
			case 4:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return label;
	}

	/**
	 * The text is stored even when the view is not found, so it can still be saved and restored.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Publishes a freshly built playlist description (path, stored modes and this class name) as
	 * the manager's current playlist, then asks the manager to expand it from the resource arrays
	 * and save afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio288680_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio288680/playlist_772388_703316_288680";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		Audio288680_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio288680_track_files);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio288680_track_titles);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio288680_track_descriptions);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio288680_track_types);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
				"Audio288680_playlist.json");
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first call and afterwards only swaps its playlist. It then scrolls
	 * back to the row saved by saveListState.
	 */
	private void showPlaylist() {
		if (mRecyclerView != null) {
			if (mRecyclerView.getAdapter() == null) {
				mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio288680));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (mLayoutManager != null) {
					mLayoutManager.scrollToPosition(listIndex);
				}
			}
			// With refreshOnResume set, track 0 starts when the service is stopped, or when it is
			// paused on a different playlist (&& binds tighter than ||).
			if (refreshOnResume && playlist != null && audioService != null) {
				boolean sameAsService = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrackAt(0);
				}
				refreshOnResume = false;
			}
		}
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF. valueOf throws if the stored name is not a
	 * RepeatMode constant. The fallbacks below are reached only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Same as loadRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Saves the first fully visible row, or 0 when none is fully visible or the list is empty.
	 * When a playlist exists, it also saves the player state and current index. getPreferences is
	 * this activity's own file, separate from the shared mode preferences.
	 */
	private void saveListState() {
		if (mLayoutManager != null) {
			int firstVisible = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
	 * The central test for whether this screen controls playback: the service must be bound and
	 * its playlist must match ours. Controls, broadcasts and the seek bar all depend on it.
	 */
	private boolean isCurrentPlaylistActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there was no runtime write-settings grant, so writing is treated as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * The label is forced visible because the blink may have stopped on its invisible phase.
	 */
	private void stopBlinking() {
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE hides
	 * the ringtone option.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu is not built yet, the request is remembered and onCreateOptionsMenu starts the
	 * spinner later.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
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

	/**
	 * Always looks the seek bar up again because onStop nulls it. The bar is enabled only while
	 * this screen's playlist is active; its max is set to the track duration, and the one-second
	 * poller starts if playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setStatusText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags are acted on. Seeking is forwarded only when our
						// playlist is active, but the time label follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				// Passing isPlaying as the flag means a paused or stopped service shows the play
				// button.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The manager reads the playlist from its static current slot, so it is set before the SAVE
	 * intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager.action.SAVE", null,
				this, Audio288680_PlaylistManager.class);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
				"Audio288680_playlist.json");
		Audio288680_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkHandler != null) {
			blinkHandler.start();
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}

	/**
	 * Negative positions, such as a row with no adapter position, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellularPhone()) {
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio288680_activity_title);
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
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestPermissionAndSetSound(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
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
			if (id == R.id.play) {
				// Play hands the whole playlist to the service and starts at our current index, or
				// at 0 without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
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
				// When the service is playing another playlist, prev and next only move this
				// screen's selection and redraw the list.
				if (isCurrentPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle is based on the stored preference, not on the playlist field.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back
				// to OFF.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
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
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						// When system settings are already writable, the flow goes straight to the
						// storage permission step; otherwise the write-settings grant comes first.
						if (canWriteSettings()) {
							requestPermissionAndSetSound(1, itemId);
							break;
						}
						requestWriteSettingsPermission(1, itemId);
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestPermissionAndSetSound(2, itemId);
							break;
						}
						requestWriteSettingsPermission(2, itemId);
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestPermissionAndSetSound(3, itemId);
							break;
						}
						requestWriteSettingsPermission(3, itemId);
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent intent;
						if (playlist != null) {
							AudioItem selItem = playlist.getItem(itemId);
							if (selItem != null) {
								String text = getNowPlayingText(selItem);
								// Share text for the selected row; the app label fallback applies
								// when the text is empty.
								String shareText = text.length() == 0
										? getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId)) : text;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
				case 6:
					if (playlist != null) {
						AudioItem selItem = playlist.getItem(itemId);
						if (selItem != null) {
							// Group 6 opens progress dialog 3; onPrepareDialog then starts the
							// metadata fetch for pendingItem.
							selItem.type.isLiveStream();
							pendingItem = selItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem selItem = playlist.getItem(itemId);
						// Groups 11 and 12 download with and without auto-play. When the cache
						// service is not bound, an intent carries the request instead.
						if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(selItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", selItem.uri);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem selItem = playlist.getItem(itemId);
						if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(selItem.uri, false, false);
								break;
							}
							Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", selItem.uri);
							intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem selItem = playlist.getItem(itemId);
						if (selItem != null) {
							cacheService.cancelDownload(selItem.uri);
						}
					}
					break;
				case 14:
					playTrackAt(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause (16) and stop (17) act only when the row is the current item of the
					// active playlist.
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed;
						// Rewind: the service seeks to 0 if the row is the current item, and the
						// cache's stored progress for the row is reset either way when the cache
						// is bound.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(itemId), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem selItem = playlist.getItem(itemId);
						if (selItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(selItem.uri);
								break;
							}
							Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", selItem.uri);
							startService(intent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass sets the content view, so the view lookups below work after this call.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio288680_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated ID of -1 lets the inflated layout keep its own ID, which
			// onToolbarSwatchReady looks up as R.id.music_controls.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);
		if (appLabelId == -1) {
			appLabelId = AppInfo.getLabelId(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// Restores the state written in onSaveInstanceState; the keys must match those names
			// exactly.
			boolean wasShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// The track info dialog counts as being restored if a fetch was pending or the dialog
			// was open.
			restoringTrackInfo = pendingItem != null ? true : wasShowing;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		refreshOnResume = false;
		// When the manager is already loading or expanding, its result will arrive as a broadcast,
		// so no new request is sent.
		if (!Audio288680_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio288680_track_types,
					R.array.Audio288680_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A 24-hour maximum age on a normal start; 0 while the track info dialog is shown
				// or being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable playlist comes straight from the resource arrays, with no
				// manager round trip.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio288680/playlist_772388_703316_288680";
				Playlist.PlaylistExpander resBuilder = builder.fromResources(this, R.array.Audio288680_track_files,
						R.array.Audio288680_track_titles,
						R.array.Audio288680_track_descriptions,
						R.array.Audio288680_track_types);
				resBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resBuilder.shuffleMode = loadShuffleMode();
				resBuilder.repeatMode = loadRepeatMode();
				resBuilder.className = getClass().getName();
				playlist = resBuilder.build();
				showPlaylist();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start during a manager run, the expandable flag is computed here;
				// after recreation it comes from the bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio288680_track_types,
						R.array.Audio288680_track_files);
			}
			if (Audio288680_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
		// -1 makes the controls take their colours from the toolbar theme until a swatch arrives.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface ifc, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface ifc) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface ifc) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// This always reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so showPlaylist can restore it.
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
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
				String text = "";
				// Share prefers the service's now-playing text, unless it is the no_track string,
				// and appends a remote item's URI. Without a track it uses our current item. With
				// nothing at all it falls back to "listening to" plus the app label.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId)) : text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			// The shuffle items leave handled false, so the item also reaches the superclass.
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
	protected void onPause() {
		super.onPause();
		// The scroll position is saved on every pause, so showPlaylist can restore it.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2: each optional section (artist, album, year, stream stats, description) has its
		// heading, divider and text hidden when its field is empty.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is restored after layout, so trackInfoScrollY is applied
							// to the measured content.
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
		} else if (id == 3) {
			// Dialog 3 starts the fetch. Live streams use MetadataFetchTask, unless their URI is
			// the last known failure; asset tracks are read through a file descriptor; other
			// tracks by URI.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						pendingItem = item;
						MetadataFetchTask.DownloadListener shoutcastListener = new MetadataFetchTask.DownloadListener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								// showTrackInfo posts to the handler, so this callback does not
								// need the UI thread.
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String html, int errorCode) {
								// Only codes -1 and -3 (no status page) are remembered
								if (errorCode == -1 || errorCode == -3) {
									lastBadHtml = html;
								}
							}
						};
						MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);
						currentTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// A track that can't be read gives no tags
							String title = info != null ? info.title : null;
							String album = info != null ? info.album : null;
							String artist = info != null ? info.artist : null;
							String year = info != null ? info.year : null;
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
							// A missing or empty tag title falls back to the playlist title.
							trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						currentTask = assetTask;
						try {
							String fileName = item.uri;
							String folder = (playlist != null ? playlist.folder : null);
							// Asset paths are relative to the playlist folder when one is set,
							// e.g. folder "x" and file "a.mp3" give "x/a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// If the asset cannot be opened, the dialog still appears
										// with the playlist title only.
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						FileMetadataTask remoteTask = new FileMetadataTask(listener);
						currentTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				// With no item pending, the dialog is removed on the next loop pass rather than
				// during preparation.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int checkedId;
				switch (repeatMode) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When returning to the screen, the manager's saved status decides the next step: EXPANDED
		// runs the expansion again, and SAVED reloads with a 24-hour maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio288680_PlaylistManager.readStatus(this);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog so a recreated dialog opens at the same
		// place.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The service is bound with its START action and player type 0, only when neither bound
		// nor already binding.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound alongside; its connection switches to this screen's cache
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so register and unregister stay paired.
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
			IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Until the service connects, this disables the seek bar, because no playlist is active
		// yet.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio288680_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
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
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (blinkHandler != null) {
			blinkHandler.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means the swatch has no background colour, so the controls keep their current
		// background.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	 * Handles the playlist manager's answers. A loaded or expanded playlist replaces ours, takes
	 * the stored modes, is synced into the service and is shown. NOT_LOADED falls back to
	 * expansion, and an ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean attachToService = true;
			String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// The new playlist is attached to the service unless the service is missing or
				// already playing a playlist different from ours.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					attachToService = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio288680_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					showPlaylist();
					updateModeIcons();
					// A freshly loaded playlist is saved straight back through the manager.
					savePlaylist();
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isCurrentPlaylistActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					attachToService = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist expandedPlaylist = Audio288680_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					showPlaylist();
					updateModeIcons();
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshProgress();
			} else if (!"com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status string is not a PlaylistStatus name.
					PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
					switch (managerStatus) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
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
	 * Reacts to service broadcasts only while our playlist is the service's, so another screen's
	 * playback never drives these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isCurrentPlaylistActive()) {
				if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
					intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
					// valueOf throws on a null or unknown state name.
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Preparing:
							if (audioService != null) {
								setStatusText(audioService.getNowPlayingText());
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
							// After a stop the status line is blanked, unless it already shows the
							// no_track text.
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								setStatusText("");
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
					// Every state change redraws the rows and reconciles the cache states, since
					// the current row's state changed.
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					updateCacheStates();
				} else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track string. While the service is stopped, any
					// other text is blanked unless the status already shows no_track.
					if (nowPlaying != null && nowPlaying.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					} else {
						nowPlaying = getString(R.string.no_track);
					}
					setStatusText(nowPlaying);
				} else if (!"com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)
						&& "com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setStatusText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Restarts the cache reconciliation; it runs from the cache connection callback and on every
	 * playback state broadcast.
	 */
	private void updateCacheStates() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheStateTask();
		cacheTask.execute();
	}

	// Reconciles the cache entries with the playlist and the current playback state
	final class CacheStateTask extends AsyncTask {

		/**
		 * Runs in the background: it snapshots the playlist and services into locals, then walks
		 * every item and stops early when cancelled. It returns whether any cache entry changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			final Playlist playlist = Audio288680.this.playlist;
			final AudioService audioService = Audio288680.this.audioService;
			final AudioCacheService cacheService = Audio288680.this.cacheService;
			if (playlist != null && cacheService != null) {
				boolean storageAvailable = NetworkUtils.isCacheEnabled();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean active = playlist.matches(audioService.getPlaylist());
					// When our playlist is not active, an empty item is compared instead, so no
					// row counts as current.
					AudioItem currentItem = active ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (cacheService.contains(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// An entry marked complete loses that mark when caching is
								// disabled or its file is missing.
								if (cacheItem.complete && !(storageAvailable && isCachedFileAvailable(uri))) {
									cacheService.setComplete(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading once downloads are allowed,
								// except live streams and items that cannot be downloaded.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row's state follows the service: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused.
							if (active && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the service, only the completeness check runs.
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.contains(uri) && cacheService.getItem(uri).complete
									&& !(storageAvailable && isCachedFileAvailable(uri))) {
								cacheService.setComplete(uri, false);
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
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && mRecyclerView != null) {
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
