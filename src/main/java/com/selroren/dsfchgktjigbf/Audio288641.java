/*
 * Shows one fixed playlist of audio tracks in a list with play, pause, previous, next, shuffle,
 * repeat and a seek bar, and drives playback by binding to AudioService and sending it action
 * intents. The playlist is loaded, expanded or saved by Audio288641_PlaylistManager through start
 * intents. Each result comes back as a broadcast to PlaylistManagerReceiver, which adopts the list
 * and hands it to the service. AudioServiceReceiver updates the controls from playback broadcasts,
 * but only while the service holds a playlist that matches this screen's. A second binding to
 * AudioCacheService lets CacheSyncTask reconcile each track's cache state on a background thread.
 * Bindings and receivers are set up in onStart and released in onStop, and shuffle and repeat
 * modes are kept in shared preferences.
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

/**
 * The activity is its own click listener for the transport buttons, its own row-click listener and
 * its own context-menu provider; refreshTrackList passes this activity for all three roles when it
 * builds the PlaylistAdapter.
 */
public class Audio288641 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {

	/**
	 * Holds the last text given to setTrackTitle, even when the title view could not be found. It
	 * is saved across recreation and compared with the no_track string to decide whether a stopped
	 * state blanks the title.
	 */
	private String statusText;

	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable queries it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();

    private boolean retainingInstance;
    /**
     * True when the options menu should keep its refresh item; onCreate sets it from whether the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show the refresh spinner that came before the menu item existed;
     * onCreateOptionsMenu honours it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Result of Playlist.isExpandable for this screen's track arrays; it decides between loading
     * and building the list in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and a bound service exist; onServiceConnected
     * or refreshTrackList consumes it and resets it to false.
     */
    private boolean playFirstPending;
    /**
     * The list shown on screen; when it matches the service's list it may be replaced by the
     * service's own instance, so both sides share index and state.
     */
    private Playlist playlist;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The view fields below are found lazily by their setters, and onStop clears some of them so
     * they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

	/**
	 * Set in onServiceConnected from the binder and cleared in onDestroy; almost every playback
	 * path checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between the cache service connecting and onStop unbinding it; onStart binds again only
	 * while it is false.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private CacheLoader cacheController;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * At most one sync task is tracked; updateCacheStates cancels the previous one before starting
	 * a new one.
	 */
	private CacheSyncTask cacheSyncTask;

    private View trackInfoView;
    /**
     * True while the track info dialog is up; it is saved across recreation so onPrepareDialog
     * refills the dialog afterwards.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate replaces it with the app label's resource id, which the share paths use
     * when no track text is available.
     */
    int fallbackTitleRes = -1;
	private MenuItem refreshMenuItem;
	/**
	 * The storage-permission request code waiting on a user decision, paired with
	 * pendingTrackIndex; -1 in both means nothing is pending, and every cancel path resets both
	 * together.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume a
	 * pending ringtone change.
	 */
	private static final int RINGTONE_WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * Refreshed in onStart from PodcastPreferences before the service is bound.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private static boolean enabledFlag = true;
	private Toast toast = null;
	/**
	 * Initial tint values, used until applyThemeColor runs at the end of onCreate and again when a
	 * toolbar swatch arrives.
	 */
	private int themeColor = -536870913;
	private int accentColor = -536870913;
	private int swatchColor;

	/**
	 * serviceBound is true between onServiceConnected and onStop. serviceBindRequested stops
	 * onStart and playTrackAt from issuing a second bindService while a bind is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Flags that decide which context-menu entries and share actions onCreateTrackContextMenu,
	 * onContextItemSelected and onCreateOptionsMenu offer.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
    /**
     * Flipped on every blinkTimer tick, so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the main thread; metadata callbacks
     * use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {}

    }

    /**
     * Runs when AudioService binds. It pulls the service from the binder, syncs the controls, and
     * reconciles the service's playlist with this screen's before handling a pending play-first
     * request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is expected to be a ServiceBinder whose serviceRef yields the
			// AudioService instance; the two casts depend on that.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// The seek bar is refreshed first so the controls show the service's state. A paused
			// service also starts the blinking of the current-time text.
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}

			if (playlist != null && audioService != null) {
				Playlist list = audioService.getPlaylist();
				// A service with no tracks is given this screen's list with auto-play off, so
				// binding alone does not start sound.
				if (list == null || list.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
                    // When the service already holds a matching list, its instance is adopted here
                    // and in the adapter, so the current index and player state it tracks show on
                    // screen. A list that does not match is left alone on both sides.
                    if (playlist.matches(list)) {
                        playlist = list;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) adapter.setPlaylist(list);
                    }
				}
				// Only reached with a non-null playlist, so a play-first request made before the
				// list existed stays pending for refreshTrackList.
				if (playFirstPending) {
					playTrackAt(0);
					playFirstPending = false;
				}
			}

			// The icons follow the stored preferences, not the service, so they reflect the user's
			// last choice right after binding.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}

	};

	/**
	 * Hands argPlaylist to the service while keeping the service's current track. If the service's
	 * list is not equal to this screen's list and does not match argPlaylist, the method returns
	 * without touching the service. A null service playlist skips straight to setPlaylist.
	 */
	private void syncServicePlaylist(Playlist argPlaylist) {
		if (audioService != null && argPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service's list equals the current one, no index is recomputed and only
				// the player state is copied.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(argPlaylist)) {
						return;
					}
					// Example: the service is playing item X at its index 3, but in argPlaylist X
					// sits at index 5. getItem(3) is not X, so indexOf returns 5 and argPlaylist's
					// current index becomes 5.
					int index = servicePlaylist.getCurrentIndex();
					// The service's current index is trusted only if it points, in the incoming list,
					// at the item the service is actually playing; otherwise the playing item is looked
					// up in the incoming list, first by item and then by its uri, and -1 means no match.
					if (index == -1 || !AudioItem.areSame(argPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = argPlaylist.indexOf(item);
							if (index == -1) index = argPlaylist.indexOfUri(item.uri);
						} else {
							index = -1;
						}
					}
					// An index that is not valid in argPlaylist, including -1, leaves
					// argPlaylist's current index unchanged.
					if (argPlaylist.isValidIndex(index)) argPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied even when the index was not recomputed, so the
				// adapter can show the right row state.
				argPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(argPlaylist);
			// startIndex is reset to 0 each time a list is handed to the service, here and on the
			// other paths.
			audioService.startIndex = 0;
		}
	}

	/**
	 * Runs when AudioCacheService binds; it points the service at this screen's cache file and
	 * then recomputes every row's cache state.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			// The switch must come before updateCacheStates; otherwise the sync would read entries
			// from whatever cache file the service had open before.
			audioCacheService.switchCache("Audio288641_cache.dat");
			updateCacheStates();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// Dropping the bound flag lets the next onStart bind again.
			cacheController = null;
		}

	};

	/**
	 * Reacts to playback broadcasts from AudioService. Every action is ignored unless
	 * isPlaylistPlaying holds, so another screen's playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
                    // The extra is read as a PlaybackState constant name; Enum.valueOf throws for
                    // a null or unknown name.
                    String uriString = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
                    intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(uriString);
                    switch (state) {
                        // A track is starting: the title comes from the service, the pause button
                        // shows, blinking stops with the time left visible, and progress goes back
                        // to 0:00.
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        // The seek bar field may have been nulled in onStop, so it is looked up
                        // again before being reset.
                        case Stopped:
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
						    setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no-track
                            // text, which stays in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        // Playing resumes progress polling through updateSeekBar and shows the
                        // time steadily.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) blinkTimer.start();
                            break;
                        default:
                            break;
                    }
                    // Any state change redraws the rows and recomputes cache states, because both
                    // depend on which item is playing.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    updateCacheStates();
                } else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position extra defaults to 0 when it is missing, and the same value
                    // feeds both the bar and the formatted time.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no-track string. A non-empty text is
                    // replaced with "" when the service is stopped and the title is not already
                    // the no-track text, which matches what the Stopped case does.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
                    // An error message, when present, replaces the track title; a null message
                    // leaves the title as it is.
                    String uriString = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
                    if (uriString != null) setTrackTitle(uriString);
                }
            }

		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * Handles results from Audio288641_PlaylistManager. The broadcasts carry no list; each handler
	 * reads the manager's static current playlist instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced. It is true when the service has no list or
				// its list matches the old one, so the service should follow the new list.
				boolean serviceActive = false;
				if (audioService != null) {
					Playlist list = audioService.getPlaylist();
					if (list == null || list.matches(playlist)) serviceActive = true;
				}
				// The stored repeat and shuffle modes override whatever modes the loaded list
				// carries.
				Playlist.RepeatMode repeat = loadRepeatMode();
				Playlist.ShuffleMode shuffle = loadShuffleMode();
				Playlist list = Audio288641_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// syncServicePlaylist runs first so the new list takes the service's current
					// index and state before the adapter redraws.
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// The loaded list is written back through the manager after the modes are
					// applied.
					savePlaylist();
					// When serviceActive is true, the new list is set on the service even if
					// syncServicePlaylist returned early because the lists did not match.
					if (serviceActive) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					// Blinking restarts after a reload if the service is paused on this list,
					// because the reload rebuilt the views it depends on.
					if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			} else if ("com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved list to load, the list is expanded again from the track resources.
				expandPlaylist();
			} else if ("com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as the loaded case, except nothing is saved here (the expand
				// intent asks the manager to save) and the refresh spinner is hidden afterwards.
				boolean serviceActive = false;
				if (audioService != null) {
					Playlist list = audioService.getPlaylist();
					if (list == null || list.matches(playlist)) serviceActive = true;
				}
				Playlist.RepeatMode repeat = loadRepeatMode();
				Playlist.ShuffleMode shuffle = loadShuffleMode();
				Playlist list = Audio288641_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					if (serviceActive) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus name. Only ERROR_EXPANDING changes
				// anything: it hides the spinner so a failed expansion does not leave it spinning.
				String statusName = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
	 * Fills the track info fields from a stream metadata result and shows the info dialog. The
	 * work is posted to the handler because callers may not be on the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The task and pending item are cleared before posting, so a later cancel of the progress
        // dialog finds no task to act on.
        infoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) handler.post(new Runnable() {
            @Override
			public void run() {

                // The progress dialog is removed first so the info dialog replaces it.
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                // The empty marker is compared by reference: the empty object, or null, gives a
                // title-only dialog with no stream section.
                if (info != null && info != TrackInfo2.empty()) {

                    String ls = System.getProperty("line.separator");

                    // Example: item title "Radio" and song title "Song" give "Radio", a blank
                    // line, then "Song"; with an empty song title only "Radio" is used.
                    if (info.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + ls + ls + info.getSongTitle();
                    else
                        trackInfoTitle = item.title;

                    String status;
                    // A non-zero online field selects the online status text, and listener counts
                    // and bitrate are then appended one per line.
                    if (info.online != 0) {
                        status = getString(R.string.metadata_status_online);
                    } else {
                        status = getString(R.string.metadata_status_offline);
                    }
                    status += ls + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                    status += ls + getString(R.string.metadata_peak_listeners, info.peakListeners);
                    status += ls + getString(R.string.metadata_max_listeners, info.maxListeners);
                    status += ls + getString(R.string.metadata_bitrate, info.bitrate);
                    trackInfoShoutcast = status;

                } else {

                	trackInfoTitle = item.title;
					trackInfoShoutcast = "";

                }

				// Stream metadata gives no artist, album or year, so these are blanked and
				// onPrepareDialog hides their sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";

				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				// showingTrackInfo must be set before showDialog, because onPrepareDialog fills
				// the views only when it is true.
				showDialog(DIALOG_TRACK_INFO);

				differsFromLastBad(item.uri);

            }
        });
	}

    /**
     * main of -1 means no swatch colour, which leaves the controls background unchanged; text is
     * passed on, where -1 again means the theme's colour is used.
     */
    @Override
    protected void onToolbarSwatchReady (int main, int text) {
        if (main != -1) {
            swatchColor = main;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) ll.setBackgroundColor(swatchColor);
        }
		applyThemeColor(text);
    }

	/**
	 * Computes themeColor and accentColor and tints the controls. Main buttons, title and times
	 * use themeColor, while the shuffle and repeat indicators use accentColor. The icon updaters
	 * later switch an indicator to themeColor to show that its mode is on.
	 */
	private void applyThemeColor(int text) {

		// With no explicit text colour, the toolbar theme's text colour is used; if the theme
		// attribute does not resolve, the previous themeColor stays.
		if (text == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
			}
		} else {
			themeColor = text;
		}
		// The accent colour falls back to themeColor when there is no toolbar theme; otherwise it
		// is the theme's secondary colour derived from themeColor.
		accentColor = themeColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), themeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(themeColor);

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) currentTime.setTextColor(themeColor);

		ImageView forwardButton = (ImageView) findViewById(R.id.prev);
        if (forwardButton != null) forwardButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView reverseButton = (ImageView) findViewById(R.id.next);
        if (reverseButton != null) reverseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) totalTime.setTextColor(themeColor);
	}

    /**
     * Polls the service position once a second while it plays. It reposts itself on the seek bar
     * only while isPlaying is true, so polling stops by itself when playback ends or the bar is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				int position;
				if (seekBar != null) {
					position = audioService.getPosition();
					// A position of -1 means the service has no position yet; the bar gets -1 and
					// the time shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}

	};

	/**
	 * Builds the share text for a track. Example: title "Song", album "A", no year, genre "Rock"
	 * gives "Song (A, Rock)". A remote item then gets " " and its uri appended, and the whole text
	 * is formatted with listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.title;
			// An item without a title falls back to its uri; with no uri either, an empty string
			// is passed to the format.
			if (title != null && title.length() > 0) {
				String album = item.album, year = item.year, genre = item.genre;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				boolean haveGenre = (genre != null && genre.length() > 0);
				if (haveAlbum || haveYear || haveGenre) {
					// Only the parts present are joined with ", ", and the album, year, genre
					// order is kept.
					String s = title + " (";
					if (haveAlbum) {
						s += album;
						if (haveYear) s += ", " + year;
						if (haveGenre) s += ", " + genre;
					} else if (haveYear) {
						s += year;
						if (haveGenre) s += ", " + genre;
					} else if (haveGenre) {
						s += genre;
					}
					s += ")";
					title = s;
				}
				// Show link
				if (item.isRemote()) {
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
			} else {
				title = item.uri;
				if (title == null || title.length() <= 0) title = "";
			}
		}

		// The format is applied even to an empty title, so a null item still yields the
		// listening_to text with an empty argument.
		title = getString(R.string.listening_to, title);

		return title;

	}

	/**
	 * Second step of setting a sound: WRITE_SETTINGS is already allowed, and storage permission is
	 * needed next. The request and index are stored first because the permission result reports
	 * only the request code.
	 */
	private void setRingtoneAfterPermission(int permissionRequest, int trackIndex) {

		pendingPermissionRequest = permissionRequest;
		pendingTrackIndex = trackIndex;

		// We have already checked if we can WRITE_SETTINGS,
		// so do we have permission to write a file to external storage?
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// No, show an explanation if we need to
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// The rationale dialog's OK sends the stored request code as the permission
				// request code, so onRequestPermissionsResult can map it back to a ringtone type.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio288641.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or dismissing clears both pending values so a later
								// result cannot act on them.
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}

				});

			} else {

				// No explanation needed, we can request the permission immediately.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);

			}

		} else {

			// Permissions OK
			switch (permissionRequest) {
				// The request code selects the RingtoneManager type; an unknown code does nothing
				// but still clears the pending values below.
				case SET_RINGTONE_REQUEST:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_SOUND_REQUEST:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_SOUND_REQUEST:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}

	}

	/**
	 * Asks the manager to load this screen's saved playlist file, accepting it only if it is
	 * younger than maxAge milliseconds. The answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent launchIntent = new Intent("com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager.action.LOAD", null, this, Audio288641_PlaylistManager.class);
		launchIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288641_playlist.json");
		// Example: 86400000 ms is 24 × 60 × 60 × 1000, one day; onCreate passes 0 when restoring a
		// track info dialog.
		launchIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(launchIntent);
	}

	/**
	 * True only for a non-null uri that differs from the last uri whose metadata lookup failed, so
	 * a null uri counts as not different.
	 */
	private boolean differsFromLastBad(String request7) {
		return request7 != null && !request7.equals(lastBadUrl);
	}

	/**
	 * False without a bound cache service or with a null or empty key; otherwise it checks whether
	 * the service's path for that key exists on disk.
	 */
	private boolean cachedFileExists(String key) {
		return audioCacheService != null && key != null && key.length() > 0 && new File(audioCacheService.getFilePath(key)).exists();
	}

	/**
	 * Restarts the sync; cancel(true) may interrupt the old task, and its onPostExecute then skips
	 * the redraw because isCancelled is true.
	 */
	private void updateCacheStates() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The activity must be set before execute, because doInBackground reads the playlist and
		// services through it.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

    /**
     * Raw AsyncTask that reconciles the cache service with the playlist off the main thread. It
     * returns whether any entry changed, so the rows are redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask {

			@Override
			protected final Object doInBackground(Object[] args) {
				boolean modified = false;

				int count;

				// The activity's fields are copied into locals once, so later changes on the main
				// thread do not switch lists halfway through the loop.
				final Playlist playlist = activity.playlist;
				final AudioService audioService = activity.audioService;
				final AudioCacheService audioCacheService = activity.audioCacheService;
				if (playlist != null && audioCacheService != null) {

					// When caching is disabled, keepExistingFiles is false and every complete
					// entry below is marked incomplete.
					boolean keepExistingFiles = NetworkUtils.isCacheEnabled();
					boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

					if (audioService != null) {

						// Only when the service plays this list is its current item compared with
						// each row; otherwise AudioItem.empty() is used as the comparison item.
						boolean servicePlaylist = playlist.matches(audioService.getPlaylist());
						AudioItem iCurrent;

						if(servicePlaylist)
							iCurrent = audioService.getCurrentItem();
						else
							iCurrent = AudioItem.empty();

						count = playlist.size();
						for (int i = 0; i < count; i++) {
							// Cancellation is checked once per item, so a cancelled task stops
							// within one iteration.
							if (isCancelled()) {
								break;
							}
							AudioItem item = playlist.getItem(i);
							if (item != null) {
								String key = item.uri;
								// Used later
								boolean isCurrent = item.isSameAs(iCurrent);
								// Clear expired cached files
								if (audioCacheService.contains(key)) {
									CacheItem cacheItem = audioCacheService.getItem(key);
									// Example: an entry is complete but its file was deleted, so
									// cachedFileExists is false and the entry becomes incomplete,
									// which counts as a change.
									if (cacheItem.complete && !(keepExistingFiles && activity.cachedFileExists(key))) {
										audioCacheService.setComplete(key, false);
										modified = true;
									}
									CacheItem.CacheState cacheState = cacheItem.state;
                                    // Queued items start downloading only when downloads are
                                    // allowed, and live streams or items that cannot be downloaded
                                    // stay queued.
                                    if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
										if (item.isDownloadable() && !item.type.isLiveStream())
                                        	audioCacheService.download(item.uri, false, false);
									} else {
										// A PLAYING or STREAMING mark on any item other than the
										// service's current item is reset to STOPPED.
										if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
											if (!servicePlaylist || !isCurrent) {
												audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
												modified = true;
											}
										}
									}
								}
								// The current item's status is set from the service (streaming,
								// playing or paused) even when the cache had no entry for it; a
								// stopped service leaves it unchanged.
								if (servicePlaylist && isCurrent) {
									if (audioService.isPlaying()) {
										if (audioService.isStreaming()) {
											audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
											modified = true;
										} else {
											audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
											modified = true;
										}
									} else if (audioService.isPaused()) {
										audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
										modified = true;
									}
								}
							}
						}

					} else {

						// Without the audio service only the expiry pass runs, because there is no
						// current item to compare with.
						count = playlist.size();
						for (int i = 0; i < count; i++) {
							if (isCancelled()) {
								break;
							}
							AudioItem item = playlist.getItem(i);
							if (item != null) {
								String key = item.uri;
								// Clear expired cached files if the service is not available
								if (audioCacheService.contains(key)
										&& audioCacheService.getItem(key).complete
										&& !(keepExistingFiles && activity.cachedFileExists(key))) {
									audioCacheService.setComplete(key, false);
									modified = true;
								}
							}
						}

					}

				}

				// The boolean is boxed because this raw AsyncTask passes results as Object to
				// onPostExecute.
				return new Boolean(modified);

			}

			@Override
		    protected final void onCancelled() {}

			@Override
			protected final void onPostExecute(Object o) {
				Boolean modified = (Boolean) o;
				// The rows are redrawn only for a finished, uncancelled run that changed something
				// and while the list view exists.
				if (!isCancelled() && modified && activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}

		    Audio288641 activity;
		}

	/**
	 * Asks the manager to write the list to this screen's file. The list itself is handed over
	 * through the manager's static current playlist, which must be set before the service starts.
	 */
	private void savePlaylist() {
		Intent launchIntent = new Intent("com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager.action.SAVE", null, this, Audio288641_PlaylistManager.class);
		launchIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288641_playlist.json");

		Audio288641_PlaylistManager.setCurrentPlaylist(playlist);

		startService(launchIntent);
	}

	/**
	 * Records the text even when the view is missing; trackTitleView is nulled in playTrackAt and
	 * onStop so the next call finds the view again.
	 */
	private void setTrackTitle(String string) {
		statusText = string;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) trackTitleView.setText(string);
	}

	private void setCurrentTimeText(String string) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) currentTimeView.setText(string);
	}

	private void setTotalTimeText(String string) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) totalTimeView.setText(string);
	}

	/**
	 * Exactly one of play and pause is visible, and pause shows only when playing is true and the
	 * service's list matches this screen's.
	 */
	private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * From API 23 on, changing system sounds needs the user-granted WRITE_SETTINGS access; earlier
	 * versions grant it at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * A missing TelephonyManager is treated as a phone; otherwise PHONE_TYPE_NONE marks a device
	 * without telephony, where the ringtone entry is hidden.
	 */
	private boolean hasPhoneHardware() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) return true;
		return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Builds a row's context menu. Every entry's item id is the row index and its group id is the
	 * action, which is how onContextItemSelected decodes the choice. An invalid index adds no
	 * entries.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The track-info entry is offered only when the row has an item; the other entries
				// are added even for a null item.
				menu.add(MENU_TRACK_ID, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneHardware()) menu.add(MENU_RINGTONE_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled) menu.add(MENU_NOTIFICATION_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled) menu.add(MENU_ALARM_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled) menu.add(MENU_SHARE_ID, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Decodes a context choice: the item id is the track index and the group id is the action. An
	 * index of -1, or an unknown group, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                // This only records the item and shows the progress dialog; the metadata lookup
                // itself starts in onPrepareDialog for that dialog.
                case MENU_TRACK_ID: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingTrackInfoItem = track;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
                // The three sound entries share one flow: get WRITE_SETTINGS first (through the
                // settings screen if needed), then storage permission, then start the service.
                case MENU_RINGTONE_GROUP_ID:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) setRingtoneAfterPermission(SET_RINGTONE_REQUEST, index);
                        else requestWriteSettingsThenRingtone(SET_RINGTONE_REQUEST, index);
                    }
                    break;
                case MENU_NOTIFICATION_GROUP_ID:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            setRingtoneAfterPermission(SET_NOTIFICATION_SOUND_REQUEST, index);
                        else
                            requestWriteSettingsThenRingtone(SET_NOTIFICATION_SOUND_REQUEST, index);
                    }
                    break;
                case MENU_ALARM_GROUP_ID:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            setRingtoneAfterPermission(SET_ALARM_SOUND_REQUEST, index);
                        else
                            requestWriteSettingsThenRingtone(SET_ALARM_SOUND_REQUEST, index);
                    }
                    break;
                // Shares a text description of the selected track; errors show a toast and no
                // share intent is started.
                case MENU_SHARE_ID:
                    if (shareMenuEnabled) {
                        String track = "";
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem newItem = playlist.getItem(index);
                            if (newItem != null) {
                                track = describeTrack(newItem);
                                // If the description is empty, the app label is used in the
                                // listening_to text instead.
                                if (track.length() == 0) {
                                    String title = AppInfo.getLabel(this, fallbackTitleRes);
					                track = getString(R.string.listening_to, title);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");

                                shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) startActivity(shareIntent);
                    }
                    break;
				// Both play entries simply play that row.
				case MENU_PLAY_NOW_ID: {

					playTrackAt(index);
					analyticsEventName();
					getActivityTitleForAnalytics();

                }
                break;
				case MENU_PLAY_ID: {

					playTrackAt(index);
					analyticsEventName();
					getActivityTitleForAnalytics();

                }
                break;
				// Pause, stop and reset act only on the row that is current in the service's list;
				// other rows are ignored.
				case MENU_PAUSE_ID: {
					if (audioService != null) {
						if (playlist != null) {
							boolean servicePlaylist = playlist.matches(audioService.getPlaylist());
							if (servicePlaylist && playlist.isCurrentIndex(index)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
				}
				break;
				case MENU_STOP_ID: {
					if (audioService != null) {
						if (playlist != null) {
							boolean servicePlaylist = playlist.matches(audioService.getPlaylist());
							if (servicePlaylist && playlist.isCurrentIndex(index)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
				}
				break;
				case MENU_RESET_POSITION_ID: {
					if (audioService != null) {
						if (playlist != null) {
							boolean servicePlaylist = playlist.matches(audioService.getPlaylist());
							boolean modified = false;
							// Resetting the current track seeks the service to 0 and clears its
							// cached progress. For any other row only the cached progress is
							// cleared, which needs the cache service.
							if (servicePlaylist && playlist.isCurrentIndex(index)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(index), 0);
								modified = true;
							} else {
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(index), 0);
									modified = true;
								}
							}
							if (modified) {
								RecyclerView.Adapter adapter = trackList.getAdapter();
								if (adapter != null) adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				// With the cache service bound the file is deleted directly; otherwise a DELETE
				// intent with the uri starts the service to do it.
				case MENU_DELETE_CACHE_ID: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (audioCacheService != null) audioCacheService.deleteCachedFile(track.uri);
							else {
								Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
				} break;
				case MENU_CACHE_CANCEL_ID: {
					if (playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
				} break;
				// Downloads a track for offline use without autoplay; live streams and items that
				// cannot be downloaded are skipped.
				case MENU_CACHE_ID: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (track.isDownloadable() && !track.type.isLiveStream()) {
								if (audioCacheService != null)
									audioCacheService.download(track.uri, false, false);
								else {
									Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", track.uri);
									intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				} break;
				// Same as caching, but autoplay is true, both in the direct call's third argument
				// and in the intent extra.
				case MENU_CACHE_AND_PLAY_ID: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (track.isDownloadable() && !track.type.isLiveStream()) {
								if (audioCacheService != null) audioCacheService.download(track.uri, false, true);
								else {
									Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", track.uri);
									intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
									startService(intent);
								}

								analyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
				}
				break;
				default:
					return super.onContextItemSelected(item);
			}
            // Every recognised group reports the event as handled, even when its guards did
            // nothing.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }

	}

	/**
	 * Makes index current in this screen's list, hands the list to the service and sends a play
	 * intent with TRACK_INDEX. Nothing happens while the service is not yet bound or the adapter
	 * has no item at that index.
	 */
	private void playTrackAt(int index) {
		// Set current track
		if (playlist != null) playlist.setCurrentIndex(index);
		// Now play selected track
		PlaylistAdapter adapter =  (PlaylistAdapter) trackList.getAdapter();
		// The item is checked through the adapter, so a row the adapter cannot supply does not
		// start playback.
		AudioItem item = null;
		if (adapter != null) item = adapter.getItem(index);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Clear old track title
				trackTitleView = null;
				// If the bind had dropped, binding with the same play intent reconnects, and
				// onServiceConnected then refreshes the controls; otherwise the seek bar is
				// refreshed here.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Shows the current list by creating the adapter the first time or swapping its list, restores
	 * the scroll row saved by savePlaybackPosition, and then serves any play-first request.
	 */
	private void refreshTrackList() {
		if (trackList != null) {
			if (trackList.getAdapter() == null) {
				trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio288641));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// listIndex defaults to row 0 when nothing was saved.
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(index);
			}
			if (playFirstPending && playlist != null && audioService != null) {
				boolean servicePlaylist = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||: play when the service is stopped, or when it is paused
				// on a different list. A service paused on this list is left paused.
				if (audioService.isStopped() || audioService.isPaused() && !servicePlaylist) {
					playTrackAt(0);
				}
				playFirstPending = false;
			}
		}
	}

	/**
	 * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. It needs
	 * mounted external storage, a valid index, a non-live item and, for ringtones, phone hardware;
	 * each failure shows its own toast.
	 */
	private void startSetRingtone(int index, int ringtoneType) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {
				AudioItem newItem = null;
				if (playlist.isValidIndex(index))
					newItem = playlist.getItem(index);
				if (newItem != null) {
					if (newItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service gets the item, the playlist folder to resolve it, and the
						// RingtoneManager type.
						Intent launchIntent = new Intent(this, SetRingtoneService.class);
						launchIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", newItem);
						launchIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						launchIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(launchIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			// getRingtoneTypeName throws for any type other than the three RingtoneManager types
			// used here.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * The same listener serves both buttons, so callers switch on the which argument; the cancel
	 * listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
	}

	/**
	 * Rebuilds the list from the track resources through the manager. A playlist shell carrying
	 * path, modes and class name is published as the current playlist first, and the manager fills
	 * it, saves it and broadcasts PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent launchIntent = new Intent("com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio288641_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio288641/playlist_772388_703316_288641";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();

		// The shell must be published before startService, because the manager reads the static
		// current playlist rather than an extra.
		Audio288641_PlaylistManager.setCurrentPlaylist(expander.build());
		launchIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288641_track_files);
		launchIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288641_track_titles);
		launchIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288641_track_descriptions);
		launchIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288641_track_types);
		launchIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288641_playlist.json");
		launchIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(launchIntent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshAction();
	}

	/**
	 * Reads the shuffle mode from the shared AudioActivity preferences, defaulting to SEQUENTIAL.
	 * valueOf does not return null, so the playlist and service fallbacks apply only when the
	 * preferences are null.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf" + ".AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// A stored string that is not a ShuffleMode name makes valueOf throw.
			shuffleMode = Playlist.ShuffleMode.valueOf(s);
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
     * Same scheme as loadShuffleMode, using the REPEAT_MODE key with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf" + ".AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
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
	 * Stores the scroll row, player state and current track in this activity's private
	 * preferences; nothing is written when there is no layout manager.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example with an empty list, and that is stored as row 0.
			if (index == -1)
                index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service's list matches this screen's, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Looks the seek bar up again on every call, because onStop nulls it. The bar is enabled only
	 * while the service's list matches this screen's.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				int index, duration;
				// Without a track the bar is enabled but left at 0, with no duration set.
				if (audioService.hasTrack()) {
					duration = audioService.getDuration();
					// The maximum is the duration, so progress values and seekTo arguments use the
					// same units as getPosition.
					seekBar.setMax(duration);
					// A missing title view means the title was cleared by playTrackAt or onStop,
					// so it is filled from the service again.
					if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
					index = audioService.getPosition();
					if (index != -1) {
						seekBar.setProgress(index);
						setCurrentTimeText(TimeFormatter.format(index));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts one polling chain while playing; progressUpdater keeps rescheduling
					// itself from there.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call. Only user drags seek, and only while this
				// list is still the service's list.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}

				});
				// The buttons follow the service's actual playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// A service that is absent or on another list leaves the bar disabled, so it
				// cannot be dragged.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it; empty or null messages are skipped.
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
	 * SHUFFLE keeps the current drawable and tints it with themeColor to show it is on; other
	 * modes reset the drawable and use the muted accentColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			switch (mode) {
				case SEQUENTIAL:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on this screen's list and on the service's list, shuffling each for SHUFFLE,
	 * then updates the icon, stores the mode and optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle = true;
				// The service's list is not shuffled again when it already has this list's order,
				// as when both sides share one instance that was just shuffled; otherwise it gets
				// its own shuffle.
				if (playlist != null) if (servicePlaylist.hasSameOrder(playlist)) shuffle = false;
				if (shuffle) servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);

        // Stored under PLAYLIST_MODE in the shared AudioActivity preferences, which
        // loadShuffleMode and onPrepareOptionsMenu read.
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf" + ".AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);

	}

	/**
	 * OFF is shown muted, ONE_TRACK uses the repeat-one drawable, and ALL_TRACKS uses the plain
	 * repeat drawable; both active modes use themeColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (mode) {
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This second filter replaces the one set on the line above, so the final tint
                    // is themeColor.
                    image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and to this screen's list, updates the icon, stores it under
	 * REPEAT_MODE and optionally shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf" + ".AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Example: "Audio" lowercased plus "_event" gives "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Inflates the options menu, keeps share and refresh only when enabled, and starts a deferred
	 * refresh spinner now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, share is forced into the action bar with its icon; otherwise it is
		// removed.
		if (shareOptionEnabled) {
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

		// The refresh item is remembered so showRefreshAction and hideRefreshAction can set its
		// action view.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			// Nulling the field makes later spinner requests wait in startProgressWhenReady rather
			// than act on a removed item.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Puts a progress view into the refresh item, or records the request for onCreateOptionsMenu
	 * when the item does not exist yet.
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
	 * Clears the pending flag even when there is no item, so a later menu creation does not start
	 * a stale spinner.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Handles the overflow actions. Repeat choices need a playlist, the shuffle choices leave
	 * handled false, and anything left unhandled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean handled = false;
		switch (id) {
			case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Refresh saves the scroll position first, then re-expands the list from resources.
			case R.id.refresh:
			    savePlaybackPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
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
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
			case R.id.share: {
				String s = "";
				// The service's now-playing text is preferred, unless it is empty or the no-track
				// text; a remote current item adds its uri.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) s = getString(R.string.listening_to, title);
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (s.length() > 0) s += " ";
						s += item1.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service track, the list's current item is described instead.
					AudioItem item2 = playlist.getCurrentItem();
					s = describeTrack(item2);
				}
				// With no text from either source, the app label is shared in the listening_to
				// format.
				if (s.length() == 0) {
					String title = AppInfo.getLabel(this, fallbackTitleRes);
					s = getString(R.string.listening_to, title);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");

				intent.putExtra(Intent.EXTRA_TEXT, s);

				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
			}
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
        return handled;
	}

	/**
	 * Routes control clicks. Play and pause go to the service; previous and next go to the service
	 * only when it holds this list, otherwise they just move this list's current row; the
	 * indicators cycle modes.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// The list is handed to the service before playing, so the service plays this
					// screen's tracks at its current index, or 0 without a list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					Intent reverseIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(reverseIntent);
				} else {
					// Moving the index without the service only changes which row is marked
					// current; nothing plays.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent forwardIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(forwardIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.indicator_shuffle) {

                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
                // list's own field.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

			} else if (id == R.id.indicator_repeat) {

				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode) {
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
	public final void onItemClick(int index) {
		// Negative indices, such as a row with no position, are ignored.
		if (index >= 0) {
			playTrackAt(index);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the write-settings screen: the ringtone flow resumes if the permission is now
	 * granted and both pending values are still set; otherwise they are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case RINGTONE_WRITE_SETTINGS_PERMISSION_REQUEST:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						setRingtoneAfterPermission(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * First step when WRITE_SETTINGS is missing: the user confirms, and then the system settings
	 * screen opens. onActivityResult continues the flow.
	 */
	private void requestWriteSettingsThenRingtone(int permissionRequest, int trackIndex) {
		// Save the info so we can set the ringtone after permission is granted
		pendingPermissionRequest = permissionRequest;
		pendingTrackIndex = trackIndex;
		// Ask user if we can change system settings
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open this app's toggle
						// directly.
						settingsIntent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
						startActivityForResult(settingsIntent, RINGTONE_WRITE_SETTINGS_PERMISSION_REQUEST);
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Declining or dismissing drops the pending ringtone request.
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}

		});
	}

	/**
	 * Maps the storage-permission request code back to a ringtone type and uses the stored track
	 * index. Pending values are cleared after every code, including ones passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_REQUEST:
				// An empty results array, as when a request is interrupted, counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_SOUND_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM_SOUND_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Creates the two managed dialogs once; their contents are filled in onPrepareDialog each time
	 * they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_TRACK_INFO: {
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// fields and scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						// Both closing paths clear showingTrackInfo, so the dialog is not restored
						// after recreation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			}
			break;
		case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the lookup and removes the dialog only when a task is
						// running; with no task the dialog just closes.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Fills the info dialog from the trackInfo fields, or starts the metadata lookup for the
	 * progress dialog. It runs on every show, including after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_TRACK_INFO:
			{
				// Each section's heading, divider line and text are hidden together when its field
				// is empty, so the dialog shows only the data it has.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					// An empty title shows the no-title string instead of a blank line.
					if (tv != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							tv.setText(trackInfoTitle);
						else
							tv.setText(getString(R.string.track_has_no_title));
					}

					View view;
					TextView text;

					view = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (view != null) view.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) view.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					view = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (view != null) view.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) view.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					view = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (view != null) view.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) view.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (view != null) view.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) view.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					view = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (view != null) view.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							// The scroll is posted because the view must be laid out before
							// scrollTo can reach the saved offset.
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public final void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (view != null) view.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			{
				// A null pending item, as after cancellation, just removes the progress dialog.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					// Live streams are queried for stream metadata over the network, while local
					// and file items are read for tags.
					if (item.type.isLiveStream()) {
						// Skip the lookup for a stream that already failed
						if (differsFromLastBad(item.uri)) {
                            pendingTrackInfoItem = item;

                            // On success the result goes to showTrackInfo. On failure the uri is
                            // remembered as bad and the progress dialog is removed on the main
                            // thread.
                            MetadataFetchTask tl = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
                                @Override
                                public void onTrackInfo(final TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }
                                @Override
                                public void onError(final String html, final int errorCode) {
                                    lastBadUrl = item.uri;
                                    infoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null) handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            });
                            // Stored so the progress dialog's cancel and onDestroy can cancel the
                            // task.
                            infoTask = tl;
                            tl.execute(new String[] { item.uri });
                        } else {
							// A stream that already failed shows the title-only dialog at once
							// instead of querying again.
							showTrackInfo(item, TrackInfo2.empty());
                        }
					} else {
						pendingTrackInfoItem = item;

						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(final TrackInfo info) {
								// A file that can't be read is an error; otherwise its tags fill
								// artist, album and year.
								if (info == null) {
									onError();
									return;
								}
								// Success clears the task and pending item and replaces the
								// progress dialog with the info dialog filled from the tags.
								infoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								trackInfoTitle = item.title;
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}

							// A failed tag read marks the uri as bad and only removes the progress
							// dialog; no info dialog follows.
							public void onError() {
								lastBadUrl = item.uri;
								infoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}

						};
						if (item.isAsset()) {

							AssetMetadataTask task = new AssetMetadataTask(callback);
							infoTask = task;
							try {
								String pathName = item.uri;
								String parent = (playlist != null ? playlist.folder : null);
								// Example: folder "f" and uri "t.mp3" give "f/t.mp3"; a null or
								// empty folder uses the uri alone.
								String path = parent != null && !"".equals(parent) ? parent + "/" + pathName : pathName;
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							} catch (IOException e) {
								// An asset that cannot be opened shows the title-only info dialog
								// instead of failing silently.
								e.printStackTrace();
								infoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackInfo2.empty());
									}
								});
							}
						} else {
							// Items that are not assets are read by uri through FileMetadataTask.
							FileMetadataTask task = new FileMetadataTask(callback);
							infoTask = task;
							task.execute(new String[] { item.uri });
						}

					}
				} else {
					if (handler != null)
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
				}
			}
			break;
		}
	}

	/**
	 * Cancels any running metadata lookup so its callbacks do not act on this destroyed instance,
	 * and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancel AsyncTasks
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
    }

	/**
	 * The scroll row and playback state are saved on every pause, so refreshTrackList can restore
	 * them.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackPosition();

		retainingInstance = false;

	}

    @Override
	protected void onResume() {
		super.onResume();
    }

	/**
	 * Binds the audio and cache services and registers the three receivers when they are not
	 * already active, then refreshes the seek bar. onStop undoes each of these, so the checks
	 * guard against doing the work twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// The bind-requested flag blocks a second bind while the first connection is still
		// pending.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound alongside; its connection switches to this screen's cache
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
			// The default category is added to each filter, so only broadcasts that match both
			// action and category arrive.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, intentFilter);
		}

		updateSeekBar();

	}

	/**
	 * Saves an expandable list unless the manager is busy with it, then cancels the cache sync,
	 * unbinds both services, unregisters the receivers and resets the blinking time.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop, unless the manager is already saving it.
		if (playlistExpandable) {
			if (!Audio288641_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// A running sync is cancelled before the cache service is unbound, and its onPostExecute
		// then skips the redraw.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // Both audio flags are reset, so the next onStart binds again.
        if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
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

		if (blinkTimer != null) blinkTimer.stop();
		// The time text is made visible so it does not stay hidden on the blink's off phase.
		if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

        // Clear them so they get reloaded next time they become visible
		trackTitleView = null;
		// The seek bar is dropped along with the title view, so both are looked up again after
		// restart.
		seekBar = null;

		hideRefreshAction();

	}

    /**
     * Refreshes ads and, for an expandable list, reacts to the manager's stored status: EXPANDED
     * triggers a new expansion and SAVED a reload of the saved file if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
			AdManager.refresh();
            PlaylistStatus status = Audio288641_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes before the menu
	 * shows.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu submenu;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				// SEQUENTIAL checks the off entry; any other mode checks the on entry.
				item = submenu.findItem(
						(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
							R.id.shuffle_mode_off : R.id.shuffle_mode_on
						);
				if (item != null) item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int resId;
				switch (mode) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				item = submenu.findItem(resId);
				if (item != null) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Content for the track info dialog, filled by the metadata callbacks and saved across
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

    /**
     * The item whose metadata is being fetched; it is saved as a Parcelable so a recreated
     * activity can restart the lookup.
     */
    AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata task, kept so it can be cancelled from the progress dialog or
	 * onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * The uri of the last failed lookup; volatile makes a write on one thread visible to reads on
	 * others.
	 */
	volatile String lastBadUrl;

	/**
	 * Saves the dialog state, spinner flags, expandability and title so onCreate can rebuild the
	 * screen after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the dialog is shown and its scroll view exists;
		// otherwise onCreate reads 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
		        View scroll = trackInfoView.findViewById(R.id.scrollview);
		        if (scroll != null) {
			        trackInfoScrollY = scroll.getScrollY();
			        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		        }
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio288641_activity_title);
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
		// Asks the shared checker whether a parent screen can be reached, passing "material" as
		// its key.
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * Request codes for the storage permission; onRequestPermissionsResult and
	 * setRingtoneAfterPermission map them to RingtoneManager types.
	 */
	public static final int SET_RINGTONE_REQUEST = 1;
	public static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
	public static final int SET_ALARM_SOUND_REQUEST = 3;
	/**
	 * Ids of the managed dialogs used by showDialog, removeDialog, onCreateDialog and
	 * onPrepareDialog.
	 */
	public static final int DIALOG_TRACK_INFO = 2;
	public static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Context-menu group ids naming each action, while each menu item's own id carries the track
	 * index.
	 */
	private static final int MENU_TRACK_ID = 6;
	private static final int MENU_RINGTONE_GROUP_ID = 1;
	private static final int MENU_NOTIFICATION_GROUP_ID = 2;
	private static final int MENU_ALARM_GROUP_ID = 3;
	private static final int MENU_SHARE_ID = 4;
	private static final int MENU_CACHE_AND_PLAY_ID = 11;
	private static final int MENU_CACHE_ID = 12;
	private static final int MENU_CACHE_CANCEL_ID = 13;
	private static final int MENU_PLAY_NOW_ID = 14;
	private static final int MENU_PLAY_ID = 15;
	private static final int MENU_PAUSE_ID = 16;
	private static final int MENU_STOP_ID = 17;
	private static final int MENU_RESET_POSITION_ID = 18;
	private static final int MENU_DELETE_CACHE_ID = 19;

    /**
     * Inflates the controls, wires listeners and the list, restores saved dialog and title state,
     * then chooses where the playlist comes from before applying theme colours.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio288641_activity_title);

		// The controls stub inflates music_controls; setInflatedId(-1) gives the inflated layout
		// no new id, and a failed inflate hides the stub.
		ViewStub musiStub = (ViewStub) findViewById(R.id.music_controls);
		if (musiStub != null) {
        	musiStub.setLayoutResource(R.layout.music_controls);
        	musiStub.setInflatedId(-1);
			View inflated = musiStub.inflate();
            if (inflated == null) musiStub.setVisibility(View.GONE);
		}
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) prev.setOnClickListener(this);
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) next.setOnClickListener(this);
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setOnClickListener(this);

        // The RecyclerView is dereferenced without a null check, so the layout must contain the
        // recycler id.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

		if (fallbackTitleRes == -1) {
			fallbackTitleRes = AppInfo.getLabelId(this);
		}

		boolean retainFromOld = false;
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A dialog being shown or a lookup in progress means the list is needed now, so
			// loadPlaylist below asks for age 0 in that case.
			retainFromOld = (pendingTrackInfoItem != null) ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is shown straight away, before any broadcast arrives.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}
		// A recreated activity does not start playback by itself.
		playFirstPending = false;

		// When the manager is idle, an expandable list is loaded from disk; any other list is
		// built directly from the four resource arrays and shown at once.
		if (!Audio288641_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio288641_track_types, R.array.Audio288641_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: with no dialog to restore, maxAge is one day (86400000 ms); with one,
                // it is 0.
                loadPlaylist(showingTrackInfo || retainFromOld ? 0L : 86400000L);
            } else {
				// Initialize a new playlist manually
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio288641/playlist_772388_703316_288641";
				expander = expander.fromResources(this, R.array.Audio288641_track_files, R.array.Audio288641_track_titles, R.array.Audio288641_track_descriptions, R.array.Audio288641_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}
		} else {
			// While the manager is busy, a fresh start only works out expandability, and the
			// spinner shows if an expansion is underway.
			if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio288641_track_types, R.array.Audio288641_track_files);
                needRefreshAction = playlistExpandable;
            }
			if (Audio288641_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));


		// The display rotation at creation is recorded in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			int rot = display.getRotation();
			lastRotation = rot;
		}

        // -1 makes applyThemeColor take the text colour from the toolbar theme.
        applyThemeColor(-1);

    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Each tick flips the current-time text between visible and invisible. It is started when
     * playback pauses and stopped on other states, which also leave the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
                blinkVisible = !blinkVisible;
            }
        }
    });

}
