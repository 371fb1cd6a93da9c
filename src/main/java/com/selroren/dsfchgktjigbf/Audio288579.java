/*
 * Shows one playlist screen and drives a background audio service from it. In onStart it binds the
 * audio and cache services and registers receivers for playback, ringtone and playlist-manager
 * broadcasts; onStop releases them again. The playlist is either built at once from resource
 * arrays, or loaded or expanded by the playlist manager service, whose broadcasts replace the
 * playlist field and pass it to the audio service. Repeat and shuffle modes are kept in shared
 * preferences and copied onto the playlist and the service. Track context-menu actions pass
 * through write-settings and storage permission checks before starting the ringtone service, and
 * background metadata tasks fill a track info dialog.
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

public class Audio288579 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Keeps the music controls in step with broadcasts from the audio service. Every broadcast is
	 * dropped unless the service is playing a playlist that matches this screen's playlist, so
	 * playback started from another list never moves this seek bar or status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isPlayingCurrentPlaylist())
				return;

			String action = intent.getAction();

			if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
				intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant. Enum.valueOf
				// throws on an unknown name and on null, so a broadcast without the extra ends in
				// an exception rather than being skipped.
				switch (AudioService.PlaybackState.valueOf(playerState)) {
				case Paused:
					updatePlayPauseButtons(false);
					// While paused, the blink timer makes the current time flash. Every other
					// state stops the timer and forces the view visible, because the timer may
					// stop while the text is hidden.
					if (blinkTimer != null)
						blinkTimer.start();
					break;
				case Playing:
					// refreshPlaybackUi re-reads the duration and position and posts the progress
					// runnable, so the seek bar starts moving again after a pause.
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					if ((blinkTimer != null) && (currentTimeView != null)) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Preparing:
					// A new track is loading, so the status shows the service's now-playing text
					// and the position is reset to 0:00 before any position broadcast arrives.
					if (audioService != null)
						setStatusText(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if ((blinkTimer != null) && (currentTimeView != null)) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Stopped:
					// onStop sets seekBar to null, so a Stopped broadcast that arrives later looks
					// the view up again before resetting it.
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					if ((blinkTimer != null) && (currentTimeView != null)) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// The status is cleared unless it already shows the no-track text, which is
					// left as it is.
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						setStatusText("");
					break;
				default:
					break;
				}
				// Rows show each track's play and cache state, so after any state change the whole
				// list is redrawn and the cache states are synced again in the background.
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null)
					recyclerAdapter.notifyDataSetChanged();
				updateCacheStates();
			} else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same unit as the seek bar maximum, which
					// refreshPlaybackUi sets from getDuration, and TimeFormatter turns it into the
					// current-time label.
					int pos = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes the no-track string. Non-empty text is replaced by
				// an empty string while the service is stopped and the status is not already the
				// no-track text. For example, a stopped service sending a title blanks the status
				// instead of showing it.
				if ((text != null) && (text.length() != 0)) {
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setStatusText(text);
			} else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the status unchanged.
				if (errorMessage != null)
					setStatusText(errorMessage);
			}
		}
	}

	/**
	 * A receiver for the callback broadcast sent by the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; neither
	 * branch changes any state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * The receiver that receives status messages from the PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED replace the playlist with the manager's current one, NOT_LOADED
		 * starts an expansion, and an ERROR with status ERROR_EXPANDING stops the refresh spinner.
		 */
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.selroren.dsfchgktjigbf.Audio288579.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// This must be computed before the playlist field is replaced, because
				// matches compares against the old playlist. A service with no playlist
				// counts as holding the current one.
				boolean serviceHasCurrentPlaylist = ((audioService != null) &&
						((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))));

				// The modes are read from preferences before the playlist is replaced and copied
				// onto the new one, so the modes stored with a loaded file never override the
				// user's current choice.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				// The manager publishes its result through this static field. When it is null,
				// nothing is applied and the screen keeps its old list.
				Playlist currentPlaylist = Audio288579_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// syncServicePlaylist compares the service's list with the playlist field, so
					// the field must already hold the new list at this point.
					syncServicePlaylist(playlist);

					// Refresh the playlist adapter.
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The freshly loaded list, carrying the current modes, is written back to the
					// playlist file through the manager service.
					savePlaylistFile();
					if (serviceHasCurrentPlaylist) {
						// A service that held no list, or the old version of this list, is given
						// the new one and its start index is reset to 0.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();

					// If we're paused, start blinking the time text.
					if ((audioService != null) && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}

			} else if ("com.selroren.dsfchgktjigbf.Audio288579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved playlist exists, so the tracks are expanded from the resource
				// arrays. expandPlaylist also shows the refresh spinner, which the EXPANDED or
				// ERROR broadcast hides again.
				expandPlaylist();

			} else if ("com.selroren.dsfchgktjigbf.Audio288579.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Handled like PLAYLIST_LOADED, except that nothing is saved here, since the
				// expand intent already asks the manager to save afterwards. The playback UI and
				// blink timer are left alone, and the spinner is stopped even when no playlist was
				// produced.
				boolean serviceHasCurrentPlaylist = ((audioService != null) &&
						((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))));

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio288579_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);

					// Refresh the playlist adapter.
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (serviceHasCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshing();
			} else if ("com.selroren.dsfchgktjigbf.Audio288579.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.selroren.dsfchgktjigbf.Audio288579.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String playlistStatus = intent.getStringExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					// The status extra must name a PlaylistStatus constant, or valueOf throws.
					// Only ERROR_EXPANDING leads to any action.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshing();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * The list shown in the RecyclerView and passed to the audio service. It is replaced as a
	 * whole by manager broadcasts, and by the service connection when the service already holds a
	 * matching list.
	 */
	private Playlist playlist;
	/**
	 * Dialog id of the progress dialog shown while track info is fetched. The value minus one (2)
	 * is the id of the track info dialog itself.
	 */
	private static final int STATE_GETTING_TRACK_INFO = 3;

	private static final String TRACK_INDEX_EXTRA = "com.selroren.dsfchgktjigbf.extra.TRACK_INDEX";

	/**
	 * These three codes serve as permission request codes, as context-menu group ids and as
	 * pendingType values. setSoundWithPermission and onRequestPermissionsResult map them to the
	 * RingtoneManager ringtone, notification and alarm types.
	 */
	private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST = 1;
	private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST = 2;
	private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean initialized = true;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Holds -1 until onCreate resolves the app label resource id. The id supplies the fallback
	 * share text.
	 */
	int appLabelId = -1;

	// The pending type is set if we find we need to do a permission check
	// before performing some action. It is one of the
	// PERMISSIONS_WRITE_EXTERNAL_STORAGE_* request codes.

	private int pendingType = -1;
	/**
	 * Playlist position of the track waiting for a permission result, or -1. Every outcome,
	 * whether granted, refused or cancelled, resets both pending fields to -1.
	 */
	private int pendingIndex = -1;

	/**
	 * Group IDs of the items in the track context menu.
	 */
	private static final int CONTEXT_ITEM_SHARE = 4;
	/**
	 * These group ids start at 4, so they never collide with the permission codes 1 to 3 that are
	 * also used as groups. onContextItemSelected picks the action from the group id alone and
	 * takes the playlist position from the item id.
	 */
	private static final int CONTEXT_ITEM_TRACK_INFO = 6;
	private static final int CONTEXT_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_ITEM_DOWNLOAD = 12;
	private static final int CONTEXT_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_ITEM_PLAY = 14;
	private static final int CONTEXT_ITEM_STREAM = 15;
	private static final int CONTEXT_ITEM_PAUSE = 16;
	private static final int CONTEXT_ITEM_STOP = 17;
	private static final int CONTEXT_ITEM_RESTART = 18;
	private static final int CONTEXT_ITEM_DELETE_DOWNLOAD = 19;

	/**
	 * Lower-cases a fixed word and appends a suffix, which gives "audio_event".
	 */
	private static String getEventName() {
		String result = "Audio";
		result = result.toLowerCase();
		return (result + "_event");
	}

	/**
	 * Only the three RingtoneManager type constants are valid. Any other value throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String getSoundTypeName(int type) {
		String result = "";
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * Replaced in onStart with the default play mode from the podcast preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	private int toolbarColor;
	/**
	 * Translucent white until applyColors replaces these with colors from the toolbar theme or
	 * swatch. The indicators use inactiveColor when off and activeColor when on.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives. Together they keep onStart from binding twice, and onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags decide which context-menu entries are added, and each action checks its flag
	 * again when the entry is picked.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * State of the track info dialog. onSaveInstanceState stores it and onCreate restores it, so
	 * the dialog survives recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	AudioItem gettingTrackInfo;

	TrackInfoTask metadataTask;
	/**
	 * Volatile so that writes made from the fetch listener are visible across threads. It holds
	 * the last stream URI whose status fetch failed with code -1 or -3; isNewHtml returns false
	 * for that URI, and the fetch is then skipped in favour of empty info.
	 */
	volatile String lastBadHtml;

	/**
	 * The last status text set, kept even when the view is missing, so it can be saved, restored
	 * and compared against the no-track string.
	 */
	private String statusText;

	/**
	 * True when the resource track list needs expansion by the playlist manager. It decides
	 * whether the refresh action exists, whether onRestart reloads the list and whether onStop
	 * saves it.
	 */
	private boolean playlistIsExpandable;

	/**
	 * When true, the next service connection or refreshList starts track 0 and clears the flag.
	 * onCreate always sets it to false.
	 */
	private boolean refreshOnConnect;

	/**
	 * Set when the activity hands over a non-configuration instance, and cleared in onPause.
	 */
	private boolean retainingInstance;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the running service, which becomes the handle that
			// every later playback call uses.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;

			refreshPlaybackUi();

			// If we're paused, start blinking the time text.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// If the service has no playlist, or if it has an empty one,
				// then use the activity's playlist. If the service has a
				// non-empty playlist, then take it if it's from the same
				// source as the activity's playlist.

				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					// The service's list object is adopted, so the current index and play state
					// shown come from the live playback. The adapter is pointed at the same
					// object.
					playlist = servicePlaylist;
					audioService.startIndex = 0;

					audioService.setAutoPlay(false);

					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null)
						playlistAdapter.setPlaylist(servicePlaylist);
				}

				// Plays from the first track once the service is known, then clears the flag so a
				// later reconnect does not restart playback.
				if (refreshOnConnect) {
					playTrack(0);
					refreshOnConnect = false;
				}
			}

			// Runs whether or not a playlist exists, so the indicators always reflect the saved
			// modes after binding.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName cn, IBinder service) {
			// switchCache makes the shared cache service use this screen's cache file.
			// updateCacheStates then marks which tracks are cached or playing.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("Audio288579_cache.dat");
			updateCacheStates();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// The loader belongs to the connection, so it is dropped when the service goes away.
			cacheLoader = null;
		}
	};

	private boolean cacheServiceBound;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheLoader cacheLoader;
	/**
	 * At most one sync task runs at a time; updateCacheStates cancels the previous one before
	 * starting the next.
	 */
	private CacheSyncTask cacheSyncTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the options menu existed. onCreateOptionsMenu honours
	 * it once the refresh item can be found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu. It is true only for playlists that the
	 * manager expands.
	 */
	private boolean needRefreshAction;

	/**
	 * The visibility the next blink tick applies; every tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread, as dialog and view calls require.
	 */
	private final Handler handler = new Handler();

	/**
	 * Screen rotation read at creation time, or -1 when no display is returned.
	 */
	private int displayRotation = -1;

	// Toggles the visibility of the current time text while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick shows or hides the time according to blinkVisible and then flips it,
				// so the text alternates between visible and hidden on every tick.
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds the text shared for a track: its title with album, artist and
	 * year, or its location if it has no title.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (null == item) {
			nowPlayingText = "";
		} else {
			String title = item.title;
			if ((null != title) && (title.length() > 0)) {
				nowPlayingText = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				boolean haveAdditionalTagInfo = (haveAlbum || haveArtist || haveYear);
				// Tag parts are joined with ", " inside parentheses. For example, title "Song", no
				// album, artist "Band" and year "1999" give "Song (Band, 1999)". Remote items then
				// get a space and their URI appended.
				if (haveAdditionalTagInfo) {
					nowPlayingText += " (";
					if (haveAlbum) {
						nowPlayingText += album;
						if (haveArtist)
							nowPlayingText += ", " + artist;
						if (haveYear)
							nowPlayingText += ", " + year;
					} else {
						// Don't have album.
						if (haveArtist) {
							nowPlayingText += artist;
							if (haveYear)
								nowPlayingText += ", " + year;
						} else {
							// Don't have artist but have year.
							if (haveYear)
								nowPlayingText += year;
						}
					}
					nowPlayingText += ")";
				}
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item.uri;
				}
			} else {
				// Use the file location if there's no title.
				String fileLocation = item.uri;
				if ((null != fileLocation) && (fileLocation.length() > 0))
					nowPlayingText = item.uri;
			}
		}

		// The assembled text, empty or not, is always wrapped in the listening_to format string.
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * Returns the saved repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// The preference key REPEAT_MODE decides, with OFF when the key is absent, and valueOf
		// throws if the stored name is unknown. The playlist, then the service, then OFF are
		// consulted only when no preferences object is returned.
		Playlist.RepeatMode retval = null;
		SharedPreferences prefs;
		prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String key = "REPEAT_MODE";
			Playlist.RepeatMode defaultValue = Playlist.RepeatMode.OFF;
			String sval = prefs.getString(key, defaultValue.name());
			retval = Playlist.RepeatMode.valueOf(sval);
		}
		if (retval == null) {
			if (playlist != null)
				retval = playlist.repeatMode;
			else if (audioService != null)
				retval = audioService.getRepeatMode();
			else
				retval = Playlist.RepeatMode.OFF;
		}
		return retval;
	}

	/**
	 * Returns the saved shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Mirrors getRepeatMode with the key PLAYLIST_MODE and the default SEQUENTIAL.
		Playlist.ShuffleMode retval = null;
		SharedPreferences prefs;
		prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String key = "PLAYLIST_MODE";
			Playlist.ShuffleMode defaultValue = Playlist.ShuffleMode.SEQUENTIAL;
			String sval = prefs.getString(key, defaultValue.name());
			retval = Playlist.ShuffleMode.valueOf(sval);
		}

		if (retval == null) {
			if (playlist != null)
				retval = playlist.shuffleMode;
			else if (audioService != null)
				retval = audioService.getShuffleMode();
			else
				retval = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return retval;
	}

	/**
	 * Takes care of executing a permission check and executing an action to set
	 * files as ringtones.
	 * 
	 * @param type
	 *            The type of operation as described in the comments of
	 *            onRequestPermissionsResult().
	 * @param itemIndex
	 *            The index of the selected item that is to be set.
	 */

	private void setSoundWithPermission(int type, int itemIndex) {
		// The pending type and index are stored before the check because the rationale dialog and
		// the permission result arrive asynchronously and need to know which track and sound type
		// to set.
		pendingType = type;
		pendingIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			// We need permission to write to external storage.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain why we need the permission and ask again.
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
						// The request code is pendingType, so onRequestPermissionsResult can tell
						// which sound type was asked for.
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Audio288579.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// We don't have permission to write files so we
							// can't set the file as a ringtone, notification
							// sound, or alarm sound.
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};
				String explanation = getString(R.string.file_save_permission_request);
				showPermissionDialog(
						explanation,
						okListener,
						cancelListener);

			} else {
				String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				// The type doubles as the request code, and the result arrives in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, permissions, type);
			}
		} else {
			// We already have permission to write files so we can execute the
			// operation that was originally requested.
			switch (type) {
			case PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST:
				setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST:
				setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM_REQUEST:
				setSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			// The operation has already run, so the pending fields are cleared at once.
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	private void loadPlaylist(long maxLoadAge) {
		// Asks the manager service to load this screen's playlist file. It answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles. Callers
		// pass one day (86,400,000 ms) or 0 as the maximum age.
		Intent intent = new Intent(
				"com.selroren.dsfchgktjigbf.Audio288579.PlaylistManager.action.LOAD",
				null,
				this,
				Audio288579_PlaylistManager.class);

		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
				"Audio288579_playlist.json");

		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxLoadAge);

		startService(intent);
	}

	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		// The fetch has finished, so the task and the pending item are cleared before the dialog
		// work is posted to the main thread.
		metadataTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(STATE_GETTING_TRACK_INFO);
					// Compared by reference with TrackInfo2.empty(); either null or that object
					// shows only the item title and no stream status.
					if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						// A song title from the stream is placed under the item title after two
						// line separators, and the status section lists the online state, listener
						// counts and bitrate, one per line.
						if (trackInfo.getSongTitle().length() > 0)
							trackInfoTitle = (item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle());
						else
							trackInfoTitle = item.title;

						StringBuilder sb = new StringBuilder();
						sb.append(trackInfo.online != 0 ?
								getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline));
						sb.append(lineSeparator).append(getString(R.string.metadata_current_listeners,
								trackInfo.currentListeners, trackInfo.uniqueListeners));
						sb.append(lineSeparator).append(getString(R.string.metadata_peak_listeners,
								trackInfo.peakListeners));
						sb.append(lineSeparator).append(getString(R.string.metadata_max_listeners,
								trackInfo.maxListeners));
						sb.append(lineSeparator).append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
						trackInfoShoutcast = sb.toString();
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Opens the info dialog, id 2; onPrepareDialog fills its sections from the
					// fields set above.
					showDialog(STATE_GETTING_TRACK_INFO - 1);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only changes the tint of the existing drawable, while SEQUENTIAL and unknown modes
	 * reset the drawable and use the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the shuffle mode for the playlist, audio service, and shared
	 * preferences.
	 * 
	 * @param mode
	 *            The mode to use. SHUFFLE or SEQUENTIAL.
	 * @param message
	 *            An optional message to display as a Toast.
	 */

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		Playlist templist = null;
		boolean shouldReselect;

		if (playlist != null) {
			playlist.shuffleMode = mode;
			// The activity's list is reshuffled every time SHUFFLE is chosen, even when it was
			// already shuffling.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// Update the audio service mode, if any.

		if (audioService != null)
			templist = audioService.getPlaylist();

		if (templist != null) {
			templist.shuffleMode = mode;

			// If we're shuffling and the activity's playlist does not match
			// the audio service's list then we need to reshuffle.
			shouldReselect = true;
			// The service's list is reshuffled only if its order differs from the freshly shuffled
			// activity list, so a shared order is kept. With no activity playlist, shouldReselect
			// stays true and the service list is always reshuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null)
					shouldReselect = !templist.hasSameOrder(playlist);
				if (shouldReselect)
					templist.shuffle();
			}
		}

		// Update the user interface.

		updateShuffleIndicator(mode);

		// Update the user preferences.

		SharedPreferences prefs;
		prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				String key = "PLAYLIST_MODE";
				prefsEditor.putString(key, mode.name());
				// commit writes synchronously, so getShuffleMode sees the new value right away.
				prefsEditor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF share the plain repeat icon and
		// differ only in tint, active or inactive.
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the repeat mode for the playlist, audio service, and shared
	 * preferences.
	 * 
	 * @param mode
	 *            The new repeat mode.
	 * @param message
	 *            An optional message to display as a Toast.
	 */

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service gets the mode through its setter and the playlist field directly, so both
		// agree before the preference is written.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);

		// Update the user preferences.

		SharedPreferences prefs;
		prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				String key = "REPEAT_MODE";
				prefsEditor.putString(key, mode.name());
				prefsEditor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Shows an alert dialog explaining why a permission is needed.
	 * 
	 * @param explanation
	 *            A string explaining why the permission is needed.
	 */

	private void showPermissionDialog(String explanation, DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the which value. The
		// cancel listener covers dismissal by back or by touching outside, where neither button
		// fires.
		AlertDialog.Builder builder;
		Dialog alert;

		builder = new AlertDialog.Builder(this);
		builder.setMessage(explanation)
		.setPositiveButton(android.R.string.ok, okListener)
		.setNegativeButton(android.R.string.cancel, okListener)
		.setOnCancelListener(cancelListener);

		alert = builder.create();
		alert.show();
	}

	private void updatePlayPauseButtons(boolean hasValidPlaylist) {
		boolean playing;
		// The argument gates the result: pause shows only when it is true and the service is
		// playing this screen's playlist. Otherwise play shows. Exactly one button is visible when
		// both views exist.
		playing = ((hasValidPlaylist) && (isPlayingCurrentPlaylist()));

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
	}

	private boolean isNewHtml(String html) {
		// False for null and for the URI recorded in lastBadHtml. Any other URI counts as new and
		// is worth fetching.
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	private void requestWriteSettings(int type, int itemIndex) {
		// Same pending bookkeeping as setSoundWithPermission. onActivityResult resumes the
		// operation with these values after the system screen closes.
		pendingType = type;
		pendingIndex = itemIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Opens the system write-settings page for this package; the result comes back
					// under REQUEST_WRITE_SETTINGS.
					intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// User has decided not to attempt to set a ringtone.
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		};

		String explanation = getString(R.string.write_settings_permission_request);
		showPermissionDialog(explanation, listener, cancelListener);
	}

	/**
	 * showToast to the screen if message is non-null and non-empty
	 * 
	 * @param message
	 *            String - message
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// A single Toast is created once and reused, so a new message replaces the text shown
			// instead of queueing another toast.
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
	 * Applies the color to the music controls. If indicatorColor is -1 the
	 * color is taken from the toolbar theme.
	 * 
	 * @param indicatorColor
	 *            The color to use.
	 */

	private void applyColors(int indicatorColor) {
		// -1 means the color comes from the toolbar theme's text color, and if no theme resolves
		// the previous activeColor stays. The inactive color is the theme's secondary variant of
		// the active color, or equal to it without a theme.
		if (indicatorColor == -1) {
			int playerTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (playerTheme != 0)
				activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, playerTheme));
		} else {
			activeColor = indicatorColor;
		}
		inactiveColor = activeColor;
		int playerTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (playerTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, playerTheme), activeColor);
		}

		ImageView ico = (ImageView) findViewById(R.id.play);
		if (ico != null)
			ico.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ico = (ImageView) findViewById(R.id.pause);
		if (ico != null)
			ico.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(activeColor);
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(activeColor);
		ico = (ImageView) findViewById(R.id.prev);
		if (ico != null)
			ico.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ico = (ImageView) findViewById(R.id.next);
		if (ico != null)
			ico.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ico = (ImageView) findViewById(R.id.indicator_shuffle);
		// The indicators start in the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator switch them to the active tint when a mode is on.
		if (ico != null)
			ico.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ico = (ImageView) findViewById(R.id.indicator_repeat);
		if (ico != null)
			ico.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(activeColor);
	}

	/**
	 * Starts the service that sets the selected item as a ringtone,
	 * notification sound or alarm sound.
	 */

	private void setSound(int itemIndex, int ringtoneType) {
		// The checks run in order: storage mounted, a playlist present, a valid index, not a live
		// stream, and, for ringtones only, a phone present. The first failure shows a long toast
		// and starts nothing.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);
				if (item != null) {
					if (item.type.isLiveStream()) {
						String msg = getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType));
						Toast.makeText(
								this,
								msg,
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// The ringtone service receives the item, the playlist folder and the
							// RingtoneManager type, and reports back through SetRingtoneReceiver.
							Intent intent = new Intent(
									this,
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
						}
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType));
			Toast.makeText(
					this,
					msg,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Updates the total time text.
	 * 
	 * @param text
	 *            The text to show.
	 */

	private void setTotalTime(String text) {
		// The view is looked up once and cached.
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void playTrack(int index) {
		// Moves the playlist cursor, then takes the item from the adapter. Nothing is sent when
		// the adapter has no item or no service is connected. The service gets the play action
		// with the track index as an extra.
		Intent intent;
		AudioItem item = null;

		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			item = adapter.getItem(index);

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());

			intent.putExtra(TRACK_INDEX_EXTRA, index);
			startService(intent);

			// Since the selected track has changed, let the status field get
			// updated by the receiver.
			trackTitleView = null;
			if (!serviceBound) {
				// Binding with the play intent connects the service; the connection callback then
				// refreshes the UI. Once bound, the UI is refreshed directly.
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Updates the current time text.
	 * 
	 * @param text
	 *            The text to show.
	 */
	private void setCurrentTime(String text) {
		// Looked up lazily and cached; it stays null after onStop clears nothing here, so only a
		// missing view skips the update.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Changes the status text of the music controls.
	 * 
	 * @param text
	 */
	private void setStatusText(String text) {
		// The text is stored first, so saved state and later no-track comparisons see it even when
		// the view is missing.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Expands all wildcards for the tracks in the playlist. This will start a
	 * service in the background to perform the expansion. When it's finished,
	 * the service will broadcast a PLAYLIST_EXPANDED message.
	 */

	private void expandPlaylist() {

		// Start the service in the background to expand the playlist.
		Intent intent = new Intent(
				"com.selroren.dsfchgktjigbf.Audio288579.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio288579_PlaylistManager.class);

		// A playlist built by the expander without the resource arrays is published as the current
		// one before the service starts. The resource array ids travel in the intent instead, and
		// the manager saves the expanded list afterwards.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio288579/playlist_772388_703316_288579";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();

		expander.className = this.getClass().getName();
		Audio288579_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio288579_track_files);

		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio288579_track_titles);

		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio288579_track_descriptions);

		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio288579_track_types);

		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
				"Audio288579_playlist.json");

		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		// Shows the spinner, or defers it until the options menu exists.
		startRefreshing();
	}

	/**
	 * Hands the new playlist to the audio service. If the service plays a
	 * playlist from the same source, the new playlist's current track and
	 * playback state are taken over from it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				// Called after the playlist field already holds newPlaylist, so this compares the
				// service's list with the new one; an equal list skips the index remapping.
				if (!oldPlaylist.isEqualTo(playlist)) {
					// A service list from a different source is left untouched and the method
					// returns without handing anything over.
					if (!oldPlaylist.matches(newPlaylist))
						return;

					int trackIndex = oldPlaylist.getCurrentIndex();
					// The service's index is reused only if it points, in the new list, at the item
					// being played. Otherwise the item is looked up in the new list, by item and
					// then by URI, and -1 means not found.
					if ((trackIndex == -1) ||
							(!AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
						AudioItem oldServiceItem = audioService.getCurrentItem();
						if (oldServiceItem != null) {
							// Look the service's item up in the new playlist,
							// first by item, then by location.
							trackIndex = newPlaylist.indexOf(oldServiceItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(oldServiceItem.uri);
						} else {
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The service's current playback state is copied onto the new list, so rows show
				// the right play state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// Reached when the service had no list or the lists were the same source; the service
			// always ends up with newPlaylist and start index 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void refreshList() {
		// Does nothing before onCreate sets recyclerView. The adapter is created once, and later
		// calls only swap in the current playlist.
		if (recyclerView != null) {

			// Create the adapter if it doesn't yet exist. Otherwise,
			// refresh the one that already exists.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio288579));
			} else {
				PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (recyclerAdapter != null)
					recyclerAdapter.setPlaylist(playlist);
			}

			// Restore the old first visible track index.
			SharedPreferences prefs;
			// getPreferences is private to this activity; listIndex, stored by saveListState,
			// scrolls the list back to its first visible row.
			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			if ((refreshOnConnect) && (playlist != null) && (audioService != null)) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

				// Track 0 starts when the service is stopped, or paused on a different playlist. A
				// service paused on this same list is left alone.
				if (audioService.isStopped() ||
						(audioService.isPaused() && (!isSamePlaylist)))
					playTrack(0);
				refreshOnConnect = false;
			}
		}
	}

	/**
	 * saves the index of the first visible position in the list
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, and it is stored as 0. The player state and
			// current track are saved with it when a playlist exists.
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Returns true if the audio service is playing a playlist that is the same
	 * as the active playlist.
	 * 
	 * @return true if the current playlist is being played. Otherwise, false.
	 */

	private boolean isPlayingCurrentPlaylist() {
		boolean retval = false;
		// False whenever the service or the playlist is missing.
		if ((audioService != null) && (playlist != null))
			retval = playlist.matches(audioService.getPlaylist());
		return retval;
	}

	/**
	 * Returns true if the app may write system settings, which is always the
	 * case before Android 6.0.
	 */

	private boolean canWriteSettings() {
		boolean retval = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			retval = Settings.System.canWrite(this);
		else
			retval = true;
		return retval;
	}

	/**
	 * Returns true unless the device reports that it has no phone.
	 */

	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void startRefreshing() {
		// Before the menu exists, the request is only recorded in startProgressWhenReady.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshing() {
		// The flag is cleared too, so a menu created later does not start a stale spinner.
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		startProgressWhenReady = false;
	}

	/**
	 * Copies the service position into the seek bar and the time label once a second. It reposts
	 * itself only while the service is playing, so the chain ends on pause or stop. A position of
	 * -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Updates the seek bar, status text, time texts and play and pause buttons
	 * from the state of the audio service.
	 */

	private void refreshPlaybackUi() {
		// The seek bar is looked up again on every call because onStop sets it to null. It stays
		// disabled unless the service is playing this screen's playlist.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {

				int position = 0;
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The maximum is the duration, so positions from the service and from user
					// drags share one unit. A duration of -1 shows a total of 0:00.
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
						setStatusText(audioService.getNowPlayingText());

					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					position = audioService.getDuration();
					if (position != -1) {
						setTotalTime(TimeFormatter.format(position));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);

				} else {
					seekBar.setProgress(0);
				}

				// The listener is installed again on each refresh. A user drag seeks the service
				// only if it is still playing this playlist, though the time label follows the
				// drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The argument is the service's playing state, so the pause button shows only
				// during playback of this playlist.
				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Saves the playlist. The operation takes place on the service in the
	 * background.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent(
				"com.selroren.dsfchgktjigbf.Audio288579.PlaylistManager.action.SAVE",
				null,
				this,
				Audio288579_PlaylistManager.class);

		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
				"Audio288579_playlist.json");

		// The manager reads the playlist through this static field, so it is published before the
		// save request starts.
		Audio288579_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private static boolean hasCachedFile(Audio288579 activity, String uriString) {
		// True only when the cache service is bound, the URI is non-empty and the cached file
		// exists on disk.
		return (activity.audioCacheService != null) && (uriString != null) && (uriString.length() > 0) &&
				new File(activity.audioCacheService.getFilePath(uriString)).exists();
	}

	private void updateCacheStates() {
		// Any running sync is cancelled first, so at most one task is marking cache states at a
		// time.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Brings the cache states of the playlist's items in line with the audio
	 * service.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute. doInBackground reads the playlist and service fields from this
		 * activity when it starts.
		 */
		Audio288579 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			String uriString;
			AudioItem currentItem;
			boolean currentIsInCurrent;
			boolean cacheChanged = false;

			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;
			final AudioCacheService audioCacheService = activity.audioCacheService;
			if ((playlist != null) && (audioCacheService != null)) {
				boolean cacheEnabled = NetworkUtils.isCacheEnabled();
				boolean autoDownload = NetworkUtils.isDownloadAllowed();

				if (audioService != null) {
					// The service's current item counts only if the service plays this playlist.
					// Otherwise an empty item is used, so no row matches it.
					currentIsInCurrent = playlist.matches(audioService.getPlaylist());
					if (currentIsInCurrent)
						currentItem = audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					int end = playlist.size();
					AudioItem item;

					for (int i = 0; (!isCancelled()) && (i < end); ++i) {
						item = playlist.getItem(i);
						if (item != null) {
							uriString = item.uri;

							boolean currentIsThis = item.isSameAs(currentItem);

							if (audioCacheService.contains(uriString)) {
								CacheItem cacheItem = audioCacheService.getItem(uriString);

								// Make sure the item still has a file.

								if (cacheItem.complete) {
									// While the cache storage is not mounted a complete entry is
									// marked incomplete, as its file can't be kept.
									boolean hasFile = cacheEnabled && hasCachedFile(activity, uriString);

									if (!hasFile) {
										audioCacheService.setComplete(uriString, false);
										cacheChanged = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Start missing auto-download items.

								if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable()) {
										if (!(item.type.isLiveStream())) {
											audioCacheService.download(item.uri, false, false);
										}
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING)) &&
										((!currentIsInCurrent) || (!currentIsThis))) {
									audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}

							// The current item's state comes from the service: STREAMING or
							// PLAYING while playing, PAUSED when paused. A stopped service leaves
							// the row as it is.
							if (currentIsInCurrent && currentIsThis) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uriString,
												CacheItem.CacheState.STREAMING);
										cacheChanged = true;
									} else {
										audioCacheService.setStatus(uriString,
												CacheItem.CacheState.PLAYING);
										cacheChanged = true;
									}
								} else {
									if (audioService.isPaused()) {
										audioCacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
										cacheChanged = true;
									}
								}
							}
						}
					}

				} else {
					// Without a connected service, only the file check runs, marking complete
					// entries whose file is missing as incomplete.
					int end = playlist.size();
					AudioItem item;

					// Make sure the item still has a file.

					for (int i = 0; (!isCancelled()) && (i < end); ++i) {
						item = playlist.getItem(i);
						if (item != null) {
							uriString = item.uri;
							if (audioCacheService.contains(uriString)
									&& audioCacheService.getItem(uriString).complete
									&& !(cacheEnabled && hasCachedFile(activity, uriString))) {
								audioCacheService.setComplete(uriString, false);
								cacheChanged = true;
							}
						}
					}
				}
			}

			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheChanged = (Boolean) result;
			// The list is redrawn only if the task was not cancelled and a cache state actually
			// changed.
			if ((!isCancelled()) && (cacheChanged)) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
					if (recyclerAdapter != null)
						recyclerAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a click that no longer maps to a row, are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem item = playlist.getItem(position);
			// Every entry carries the playlist position as its item id and the action as its group
			// id. The ringtone entry also requires a phone.
			int itemMenuIndex = position;
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_ITEM_TRACK_INFO, itemMenuIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService())
				menu.add(PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST, itemMenuIndex, 0,
						R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST, itemMenuIndex, 0,
						R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM_REQUEST, itemMenuIndex, 0,
						R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(CONTEXT_ITEM_SHARE, itemMenuIndex, 0, R.string.audio_context_menu_share);
		}

	}

	@Override
	public void onClick(View v) {
		Intent intent;

		if (v == null)
			return;

		int id = v.getId();
		// Play restarts the service on this playlist at the playlist's current index, or at 0 when
		// there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());

				intent.putExtra(TRACK_INDEX_EXTRA, playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());

				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());

				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this list, prev and next go to the service. Otherwise only
			// the playlist cursor moves and the list is redrawn, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null)
					recyclerAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null)
					recyclerAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {

			// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode currentRepeatMode = getRepeatMode();
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast at
			// each step.
			switch (currentRepeatMode) {
			case OFF:
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retval = false;
		AudioItem audioItem;

		int itemIndex = item.getItemId();
		// An item id of -1 carries no playlist position, so the item goes to the base class.
		if (itemIndex != -1) {
			retval = true;
			switch (item.getGroupId()) {
			case PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST:
				if (ringtoneEnabled) {
					// Setting a sound first needs system write-settings access, and then storage
					// permission. requestWriteSettings returns here through onActivityResult.
					if (canWriteSettings()) {
						setSoundWithPermission(
								PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST,
								itemIndex);
					} else {
						// If the activity can't write settings then we need to
						// ask the user for permission.

						requestWriteSettings(
								PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST,
								itemIndex);
					}

				}
				break;

			case PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(
								PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST,
								itemIndex);
					} else {
						requestWriteSettings(
								PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST,
								itemIndex);
					}
				}
				break;

			case PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM_REQUEST:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(
								PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM_REQUEST,
								itemIndex);
					} else {
						requestWriteSettings(
								PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM_REQUEST,
								itemIndex);
					}
				}
				break;

			case CONTEXT_ITEM_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							String subject = buildNowPlayingText(audioItem);
							// Falls back to a listening_to line built from the app label when the
							// track text is empty.
							if (subject.length() == 0)
								subject = getString(
										R.string.listening_to,
										AppInfo.getLabel(this, appLabelId));
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, subject);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			case CONTEXT_ITEM_TRACK_INFO:
				if (playlist != null) {
					audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Only the item is recorded here. onPrepareDialog for the progress dialog
						// starts the matching metadata fetch.
						gettingTrackInfo = audioItem;
						showDialog(STATE_GETTING_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_ITEM_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(itemIndex);
					if (item1 != null) {
						if (item1.isDownloadable() && (!item1.type.isLiveStream())) {
							// When the cache service is bound it is called directly. Otherwise an
							// intent starts it with the URI and the autoplay flag, which is true
							// here and false for a plain download.
							if (audioCacheService != null) {
								audioCacheService.download(item1.uri, false, true);
							} else {
								Intent intent = new Intent(
										"com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

								intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item1.uri);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case CONTEXT_ITEM_DOWNLOAD:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(itemIndex);
					if (item2 != null) {
						if (item2.isDownloadable() && (!item2.type.isLiveStream())) {
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri, false, false);
							} else {
								Intent intent = new Intent(
										"com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

								intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item2.uri);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case CONTEXT_ITEM_CANCEL_DOWNLOAD:
				if (playlist != null)
					if (audioCacheService != null) {
						AudioItem item4 = playlist.getItem(itemIndex);
						if (item4 != null)
							audioCacheService.cancelDownload(item4.uri);
					}
				break;
			case CONTEXT_ITEM_PLAY:
				playTrack(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_ITEM_STREAM:
				playTrack(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_ITEM_PAUSE:
				if (audioService != null) {
					// Pause, and likewise stop, act only on the track that is current in the
					// playlist the service is playing; other rows are ignored.
					if ((playlist != null) && (playlist.matches(audioService.getPlaylist()))
							&& (playlist.isCurrentIndex(itemIndex))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case CONTEXT_ITEM_STOP:
				if (audioService != null) {
					if ((playlist != null) && (playlist.matches(audioService.getPlaylist()))
							&& (playlist.isCurrentIndex(itemIndex))) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case CONTEXT_ITEM_RESTART:
				if ((audioService != null) && (playlist != null)) {
					boolean changed;
					// For the current track, the service seeks to 0 and the cached progress is
					// reset. For any other track, only the cached progress is reset, and only when
					// the cache service is bound.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if (recyclerAdapter != null)
							recyclerAdapter.notifyDataSetChanged();
					}
				}
				break;
			case CONTEXT_ITEM_DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem item3 = playlist.getItem(itemIndex);
					if (item3 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item3.uri);
						} else {
							Intent intent = new Intent(
									"com.selroren.dsfchgktjigbf.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item3.uri);
							startService(intent);
						}
					}
				}
				break;
			default: {
				retval = super.onContextItemSelected(item);
				break;
			}
			}

		} else {
			retval = super.onContextItemSelected(item);
		}

		return retval;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean trackInfoPending;

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio288579_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// -1 keeps the id given in the inflated layout instead of overriding it.
			controlsStub.setInflatedId(-1);
			View inflated = controlsStub.inflate();
			if (inflated == null)
				controlsStub.setVisibility(View.GONE);
		}

		// Wire up the transport buttons.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton;
		prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton;
		nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton indicatorShuffle;
		indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
			indicatorShuffle.setOnClickListener(this);

		ImageButton indicatorRepeat;
		indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
			indicatorRepeat.setOnClickListener(this);

		// The list uses a fixed size and a vertical linear layout manager, which saveListState and
		// refreshList rely on for scroll positions.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1)
			appLabelId = AppInfo.getLabelId(this);

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info fetch or dialog in progress before recreation marks track info as
			// pending, which changes the load age below.
			trackInfoPending = (gettingTrackInfo != null) || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		refreshOnConnect = false;

		// With the manager idle, an expandable list is loaded from its file, and a plain list is
		// built from the resource arrays and shown at once. With the manager busy, its broadcasts
		// will deliver the list later.
		if (!Audio288579_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio288579_track_types,
					R.array.Audio288579_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// 86,400,000 ms is one day. 0 is passed when the track info dialog was showing or
				// pending.
				long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio288579/playlist_772388_703316_288579";
				Playlist.PlaylistExpander trackExpander = expander.fromResources(
						this,
						R.array.Audio288579_track_files,
						R.array.Audio288579_track_titles,
						R.array.Audio288579_track_descriptions,
						R.array.Audio288579_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

				trackExpander.shuffleMode = this.getShuffleMode();
				trackExpander.repeatMode = this.getRepeatMode();

				trackExpander.className = this.getClass().getName();
				this.playlist = trackExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// Saved state already restored these flags, so they are recomputed only on a fresh
				// start.
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio288579_track_types,
						R.array.Audio288579_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			// A running expansion shows the spinner again after recreation.
			if (Audio288579_PlaylistManager.isExpanding(this))
				startRefreshing();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Theme colors apply first; onToolbarSwatchReady applies them again with the swatch
		// colors.
		applyColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 builds the track info dialog around an inflated view kept in trackInfoView, so
		// onPrepareDialog and onSaveInstanceState can reach its fields. Closing it by OK or cancel
		// clears showingTrackInfo.
		if ((STATE_GETTING_TRACK_INFO - 1) == id) {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this)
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
			});

			Dialog alert = builder.create();
			return alert;

		} else if (STATE_GETTING_TRACK_INFO == id) {
			ProgressDialog dialog;
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch and removes the dialog, so
			// a late result is not shown.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						gettingTrackInfo = null;
						removeDialog(STATE_GETTING_TRACK_INFO);
					}
				}
			});
			return dialog;
		} else {
			return super.onCreateDialog(id);
		}
	}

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
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set. A spinner requested before
		// the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshing();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A running metadata task is cancelled and the service reference is dropped.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		gettingTrackInfo = null;

		audioService = null;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;
		AudioItem currentItem;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			retval = true;
			break;
		// The repeat options apply only when a playlist exists. The shuffle options leave retval
		// false, so the base class is also given the item.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				retval |= true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				retval |= true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				retval |= true;
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshList can restore it when
			// the new list arrives.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			retval = true;
			break;

		case R.id.share:
			String subject = "";
			// Uses the service's now-playing text unless it is the no-track string, and appends
			// the URI of a remote item. Without a service track, the playlist's current item is
			// used. If both give nothing, the app label is shared.
			if ((audioService != null) && (audioService.hasTrack())) {
				String title = audioService.getNowPlayingText();
				if ((null != title) &&
						(title.length() > 0) &&
						(!title.equals(getString(R.string.no_track)))) {
					subject = getString(R.string.listening_to, title);
				}
				currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.isRemote()) {
					if (subject.length() > 0)
						subject += " ";
					subject += currentItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				subject = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (subject.length() == 0)
				subject = getString(
						R.string.listening_to,
						AppInfo.getLabel(this, appLabelId));

			Intent iShare = new Intent(android.content.Intent.ACTION_SEND);
			iShare.setType("text/plain");
			iShare.putExtra(Intent.EXTRA_TEXT, subject);
			startActivity(iShare);
			retval = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
			retval = true;
			break;

		default:
			break;
		}

		if (!retval)
			retval = super.onOptionsItemSelected(item);

		return retval;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and current track each time the screen leaves the foreground.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each optional section, meaning artist, album, year, stream status and description, shows
		// its heading, line and text only when the value is non-empty, and is hidden otherwise.
		if (STATE_GETTING_TRACK_INFO - 1 == id) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							tv.setText(trackInfoTitle);
						else
							tv.setText(getString(R.string.track_has_no_title));

					View separator = trackInfoView.findViewById(R.id.artist_heading);
					View underline = trackInfoView.findViewById(R.id.artist_line);
					TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (separator != null)
							separator.setVisibility(View.VISIBLE);
						if (underline != null)
							underline.setVisibility(View.VISIBLE);
						if (infoText != null)
							infoText.setText(trackInfoArtist);
						if (infoText != null)
							infoText.setVisibility(View.VISIBLE);
					} else {
						if (separator != null)
							separator.setVisibility(View.GONE);
						if (underline != null)
							underline.setVisibility(View.GONE);
						if (infoText != null)
							infoText.setVisibility(View.GONE);
					}

					separator = trackInfoView.findViewById(R.id.album_heading);
					underline = trackInfoView.findViewById(R.id.album_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (separator != null)
							separator.setVisibility(View.VISIBLE);
						if (underline != null)
							underline.setVisibility(View.VISIBLE);
						if (infoText != null)
							infoText.setText(trackInfoAlbum);
						if (infoText != null)
							infoText.setVisibility(View.VISIBLE);
					} else {
						if (separator != null)
							separator.setVisibility(View.GONE);
						if (underline != null)
							underline.setVisibility(View.GONE);
						if (infoText != null)
							infoText.setVisibility(View.GONE);
					}

					separator = trackInfoView.findViewById(R.id.year_heading);
					underline = trackInfoView.findViewById(R.id.year_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (separator != null)
							separator.setVisibility(View.VISIBLE);
						if (underline != null)
							underline.setVisibility(View.VISIBLE);
						if (infoText != null)
							infoText.setText(trackInfoYear);
						if (infoText != null)
							infoText.setVisibility(View.VISIBLE);
					} else {
						if (separator != null)
							separator.setVisibility(View.GONE);
						if (underline != null)
							underline.setVisibility(View.GONE);
						if (infoText != null)
							infoText.setVisibility(View.GONE);
					}

					separator = trackInfoView.findViewById(R.id.shoutcast_heading);
					underline = trackInfoView.findViewById(R.id.shoutcast_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (separator != null)
							separator.setVisibility(View.VISIBLE);
						if (underline != null)
							underline.setVisibility(View.VISIBLE);
						if (infoText != null)
							infoText.setText(trackInfoShoutcast);
						if (infoText != null)
							infoText.setVisibility(View.VISIBLE);
					} else {
						if (separator != null)
							separator.setVisibility(View.GONE);
						if (underline != null)
							underline.setVisibility(View.GONE);
						if (infoText != null)
							infoText.setVisibility(View.GONE);
					}

					separator = trackInfoView.findViewById(R.id.description_heading);
					underline = trackInfoView.findViewById(R.id.description_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (separator != null)
							separator.setVisibility(View.VISIBLE);
						if (underline != null)
							underline.setVisibility(View.VISIBLE);
						if (infoText != null) {
							infoText.setText(trackInfoDescription);
							infoText.setVisibility(View.VISIBLE);

							// Restore the saved scroll position once the
							// layout has been done.

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					} else {
						if (separator != null)
							separator.setVisibility(View.GONE);
						if (underline != null)
							underline.setVisibility(View.GONE);
						if (infoText != null)
							infoText.setVisibility(View.GONE);
					}
				}
			}
		} else if (STATE_GETTING_TRACK_INFO == id) {
			// The progress dialog starts the fetch. A live stream uses MetadataFetchTask unless
			// its URI last failed. An asset uses AssetMetadataTask, and any other track uses
			// FileMetadataTask. Each result reaches the info dialog.
			final AudioItem currentItem = gettingTrackInfo;
			if (currentItem != null) {
				if (currentItem.type.isLiveStream()) {
					if (isNewHtml(currentItem.uri)) {
						gettingTrackInfo = currentItem;
						MetadataFetchTask.DownloadListener trackInfoHandler = new MetadataFetchTask.DownloadListener() {
							@Override
							public final void onTrackInfo(TrackInfo2 trackInfo) {
								showTrackInfo(currentItem, trackInfo);
							}

							@Override
							public final void onError(String html, int errorCode) {
								// Only codes -3 and -1 (no status page) are remembered
								if ((errorCode == -3) || (errorCode == -1))
									lastBadHtml = html;
							}
						};

						MetadataFetchTask fetchTask = new MetadataFetchTask(trackInfoHandler);
						metadataTask = fetchTask;
						fetchTask.execute(new String[] { currentItem.uri });

					} else {
						showTrackInfo(currentItem, TrackInfo2.empty());
					}
				} else {
					gettingTrackInfo = currentItem;
					TrackInfoCallback trackInfoHandler = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(TrackInfo trackInfo) {
							// The track's own tags fill artist, album and year; a track that
							// can't be read shows them blank.
							metadataTask = null;
							gettingTrackInfo = null;
							removeDialog(STATE_GETTING_TRACK_INFO);
							trackInfoTitle = currentItem.title;
							trackInfoArtist = (trackInfo != null) ? trackInfo.artist : "";
							trackInfoAlbum = (trackInfo != null) ? trackInfo.album : "";
							trackInfoYear = (trackInfo != null) ? trackInfo.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = currentItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(STATE_GETTING_TRACK_INFO - 1);
						}
					};
					boolean isAssetFile = currentItem.isAsset();

					if (isAssetFile) {
						AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoHandler);
						metadataTask = assetTask;
						try {
							String assetPath = currentItem.uri;
							// Asset paths are relative to the playlist folder. For example, folder
							// "dir" and URI "a.mp3" open "dir/a.mp3", and an empty or null folder
							// leaves the URI as it is.
							String playlistAssetDir = (playlist != null ? playlist.folder : null);
							if (playlistAssetDir != null && !"".equals(playlistAssetDir)) {
								assetPath = playlistAssetDir + "/" + assetPath;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException e) {
							// If the asset can't be opened, the dialog still opens, posted to the
							// main thread, with empty info.
							e.printStackTrace();
							metadataTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(currentItem, TrackInfo2.empty());
									}
								});
							}
						}
					} else {
						FileMetadataTask fileTask = new FileMetadataTask(trackInfoHandler);
						metadataTask = fileTask;
						fileTask.execute(new String[] { currentItem.uri });
					}
				}
			} else {
				// Without a pending item, for example after the fetch has finished, the progress
				// dialog is removed on the next main-thread turn.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(STATE_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the saved shuffle and repeat modes, with unknown
		// repeat modes shown as off.
		MenuItem parent = menu.findItem(R.id.shuffle_mode);
		if (parent != null) {
			SubMenu sub = parent.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int item = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem subItem = sub.findItem(item);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		parent = menu.findItem(R.id.repeat_mode);
		if (parent != null) {
			SubMenu sub = parent.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeItem;
				switch (repeatMode) {
				case OFF:
					modeItem = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					modeItem = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeItem = R.id.repeat_mode_all;
					break;
				default:
					modeItem = R.id.repeat_mode_off;
					break;
				}
				MenuItem subItem = sub.findItem(modeItem);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {

		// The code here handles three types of operations:

		switch (requestCode) {

		// Each case sets the sound for pendingIndex only when the first result is granted. An
		// empty result array means the request was cancelled and nothing is set.
		case PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST: {

			// The operation is setting the selected item as a ringtone.
			// If the request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST: {

			// The operation is setting the selected item as a notification
			// sound. If the request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM_REQUEST: {

			// The operation is setting the selected item as an alarm sound. If
			// the request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default: {
			super.onRequestPermissionsResult(
					requestCode,
					permissions,
					grantResults);
		}
		}

		// The pending fields are cleared for every request code, whatever the outcome.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on return. An EXPANDED status expands again and
		// SAVED reloads the file with a one-day age (24 × 60 × 60 × 1000 = 86,400,000 ms).
		if (playlistIsExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio288579_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across the configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The keys match those read in onCreate. The scroll position is read from the live dialog
		// view so the description reopens where it was.
		if (gettingTrackInfo != null)
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollview = trackInfoView.findViewById(R.id.scrollview);
				if (scrollview != null) {
					trackInfoScrollY = scrollview.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);

	}

	@Override
	protected void onStart() {
		super.onStart();

		// The play mode is read again on each start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The two flags keep a second bind from starting while the first is still connecting. The
		// connection callback refreshes the UI once the service arrives.
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
			Intent audioIntent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this,
					AudioService.class);
			audioIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound alongside; its connection switches to this screen's cache
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only when null, and onStop unregisters it and
		// sets it back to null, so registrations stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
			filter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.selroren.dsfchgktjigbf.Audio288579.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction(
					"com.selroren.dsfchgktjigbf.Audio288579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.selroren.dsfchgktjigbf.Audio288579.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.selroren.dsfchgktjigbf.Audio288579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selroren.dsfchgktjigbf.Audio288579.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The service may not be connected yet. In that case the seek bar stays disabled until the
		// connection callback repeats this refresh.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding it, so no
		// expansion in progress is overwritten.
		if (playlistIsExpandable && !Audio288579_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistFile();

		// The sync task is cancelled before unbinding, so it stops marking cache states once the
		// services are released.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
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

		// The time text is made visible, since the blink may have stopped while it was hidden.
		if (blinkTimer != null)
			blinkTimer.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);

		// Cached views are dropped, so the next start looks them up again, and refreshPlaybackUi
		// sets the status text once more.
		trackTitleView = null;

		seekBar = null;

		// The spinner is removed, and the menu will not restart it on return.
		stopRefreshing();

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The screen title string doubles as the analytics name.
		return (getString(R.string.Audio288579_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ("Audio");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the activities that may act as this screen's parent.
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent is reachable is decided by the shared static checker for the
		// "material" style.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// When write access was granted, the stored operation resumes with the storage permission
		// check. Otherwise the pending request is dropped.
		if (REQUEST_WRITE_SETTINGS == requestCode) {
			if (canWriteSettings()) { // Test if the permission succeeded.
				if ((pendingType != -1) && (pendingIndex != -1))
					setSoundWithPermission(pendingType, pendingIndex);
			} else {
				// We can't write settings so we are unable to set a ringtone.

				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int light) {
		// A swatch of -1 keeps the current controls background. The light color is passed on,
		// where -1 means the theme colors.
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyColors(light);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Every view that onCreate looks up comes from this layout.
		setContentView(R.layout.audio_main);
	}
}
