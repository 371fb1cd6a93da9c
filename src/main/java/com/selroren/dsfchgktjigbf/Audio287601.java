/*
 * Shows a fixed list of audio tracks as a playlist screen, binds to a playback service and a
 * download-cache service, and lets the user play, seek, shuffle, repeat, share, read track
 * metadata and turn a track into a ringtone, notification or alarm sound. onCreate either builds
 * the playlist straight from resource arrays or asks a playlist-manager service to load or expand
 * it; the result comes back as a broadcast to PlaylistManagerReceiver, which adopts it, reconciles
 * it with the playback service's playlist and redraws the list. onStart binds both services and
 * registers three receivers, and onStop undoes each of these and saves the playlist, so they pair
 * per visible session. The fields playlist, audioService and cacheService are shared by every
 * handler, and most paths null-check them because the service connections arrive asynchronously.
 * Shuffle and repeat modes live in a private preferences file and are re-read from it on each use
 * rather than cached.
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
 * The activity is its own click listener for the transport buttons, and refreshList passes it
 * three times to PlaylistAdapter, so the adapter calls back into onItemClick and
 * onCreateTrackContextMenu here.
 */
public class Audio287601 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Named preferences file that holds only the shuffle and repeat modes; the list scroll
     * position and player state go to getPreferences instead, which is a separate per-activity
     * file.
     */
    private static final String PREFS_FILE_NAME = "com.selroren.dsfchgktjigbf.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String PLAYLIST_REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Passed to the playlist manager on load, expand and save, so all three operations work on the
     * same stored playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio287601_playlist.json";
    /**
     * Used as the expander path in both expandPlaylist and the non-expandable branch of onCreate.
     */
    private static final String PLAYLIST_ID = "Audio287601/playlist_772388_703316_287601";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; sent as the maximum age when loading the saved
     * playlist in onCreate and onRestart.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog; the progress dialog is shown first and is replaced by the info dialog once
     * metadata arrives.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending ringtone action.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * These three codes serve twice: as the runtime-permission request code and, in
     * saveWithPermission and onRequestPermissionsResult, as the selector of the RingtoneManager
     * sound type (1 ringtone, 2 notification, 3 alarm).
     */
    private static final int WRITE_EXTERNAL_STORAGE_RINGTONE_CODE = 1;
    private static final int WRITE_EXTERNAL_STORAGE_NOTIFICATION_CODE = 2;
    private static final int WRITE_EXTERNAL_STORAGE_ALARM_CODE = 3;

    /**
     * Context-menu group ids; each menu item's item id carries the playlist position, and
     * onContextItemSelected dispatches on the group id.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE_TRACK = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Further group ids dispatched in onContextItemSelected for playback and cache actions; every
     * case there reads the position from the item id in the same way.
     */
    private static final int GROUP_PLAY_FROM_PHONE = 11;
    private static final int GROUP_DOWNLOAD_TO_PHONE = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REMOVE = 18;
    private static final int GROUP_REMOVE_FROM_PHONE = 19;

    private static boolean sEnabled = true;
    /**
     * Static, so one reachability checker is shared by every instance of this screen;
     * isParentReachable queries it.
     */
    private static AndromoActivity.ParentChecker sParentReachability = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; kept even when the title view is missing so it can be
     * saved in instance state and compared against the no-track string when playback stops.
     */
    private String statusText;
    /**
     * Taken from the binder in playerConnection; null until the connection arrives and again after
     * onDestroy, which is why callers check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection and onStop; onStart binds again only when it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync task is tracked; updateCacheStates cancels the previous one before starting
     * a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for the track-info dialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo* fields are written by showTrackInfo or by the file-metadata callback, read by
     * onPrepareDialog, and saved and restored across recreation so a visible info dialog can be
     * rebuilt.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null means the progress dialog is waiting, and it
     * is parcelled in onSaveInstanceState so onCreate can choose a load age of 0 and the fetch can
     * run again.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the last value reported by a live-stream metadata fetch that failed with code -3 or
     * -1; isNewBadHtml compares a stream URI with it so the same failing stream skips the fetch
     * next time. Saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe a playlist that must be expanded by the manager
     * service; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next playlist reconciliation starts track 0; onCreate resets it, and both
     * consumers clear it after use.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null before the menu exists or when the refresh action is removed; showRefreshIcon and
     * hideRefreshIcon check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved in instance state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be visible; the dialog's OK and cancel clear it, and
     * onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * This screen's own Playlist object; it may be replaced by the service's matching instance or
     * by one the manager loaded, so code compares playlists with matches rather than by reference.
     */
    private Playlist playlist;
    private CacheLoader cacheTracker;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    /**
     * -1 means not yet resolved; onCreate replaces it with the app label resource id, used as the
     * share text when no track text is available.
     */
    int fallbackTitleRes = -1;
    /**
     * The pending pair is -1 when no ringtone action is waiting; it carries the request code and
     * track position across the settings screen or the permission dialog.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the text of the one showing instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Placeholders until applyThemeColors runs at the end of onCreate and again when the toolbar
     * swatch is ready.
     */
    private int accentColor = 0xdfffffff, defaultIconColor = 0xdfffffff;
    /**
     * serviceStarted guards against a second bindService from onStart while a bind is still
     * pending; onStop resets both when unbinding.
     */
    private boolean serviceBound = false, serviceStarted = false;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flipped on each blink tick; the tick shows the time label when it is true and hides it
     * otherwise, so the label alternates.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread; used
     * to move metadata results and dialog removal there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to the playback service; it wires up the controls and reconciles this screen's
     * playlist with whatever the service already plays.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes a reference to the service instance, so the activity calls it
            // directly rather than through messages.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Run after audioService is set so the seek bar, times and buttons show the service's
            // current state at once.
            updateSeekBar();

            // A paused service is shown by blinking the current-time label.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases: if the service has no playlist or an empty one, it is given ours
            // without autoplay; if the service's playlist matches ours, its instance is adopted
            // (keeping its current index and state) and pushed to the adapter; otherwise the
            // service keeps playing its other list untouched.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                // A pending refresh starts the first track once the service is available.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Icons come from the preferences-backed modes, not from the service, so they match
            // what the menu will show.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // audioService is left set; only the bound flag changes, so onStart can bind again.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service loads this screen's cache file and a sync task
            // reconciles each track's cache state.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.loadCache(CACHE_FILE_NAME);
            updateCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The tracker depends on the connection, so it is dropped with it.
            cacheTracker = null;
        }
    };
    /**
     * Timer callback for the paused state; each tick toggles the current-time label between
     * visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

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
    private static final String CACHE_FILE_NAME = "Audio287601_cache.dat";
    /**
     * Ticks the seek bar and time label once a second; it reposts itself only while the service is
     * playing, so it stops by itself after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 from getPosition means no position is known; the label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * Builds share text for an item: title, then a parenthesized list of the non-empty album,
     * artist and year, then the URI for remote items. Example: title "Song", album "A", artist "",
     * year "1999" gives "Song (A, 1999)". Without a title the URI alone is used, and without
     * either an empty string; the result is wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String trackText;

        if (item != null && item.title != null && item.title.length() > 0) {
            String albumText = item.album;
            String artistText = item.artist;
            String yearText = item.year;

            boolean hasAlbum = albumText != null && albumText.length() > 0;
            boolean hasArtist = artistText != null && artistText.length() > 0;
            boolean hasYear = yearText != null && yearText.length() > 0;
            trackText = item.title;

            // Commas go only between present parts, so the parentheses never hold a leading or
            // trailing comma.
            if (hasAlbum || hasArtist || hasYear) {
                trackText += " (";
                if (hasAlbum) {
                    trackText += albumText;
                    if (hasArtist) {
                        trackText += ", " + artistText;
                    }

                    if (hasYear) {
                        trackText += ", " + yearText;
                    }
                } else if (hasArtist) {
                    trackText += artistText;
                    if (hasYear) {
                        trackText += ", " + yearText;
                    }
                } else if (hasYear) {
                    trackText += yearText;
                }

                trackText += ")";
            }

            // Remote items also carry their URI so the recipient can open the stream or file.
            if (item.isRemote()) {
                if (trackText.length() > 0) {
                    trackText += " ";
                }
                trackText += item.uri;
            }
        } else {
            if (item == null || item.uri == null || item.uri.length() <= 0) {
                trackText = "";
            } else {
                trackText = item.uri;
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Asks the playlist-manager service to load the saved playlist no older than maxAge
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadService = new Intent("com.selroren.dsfchgktjigbf.Audio287601.PlaylistManager.action.LOAD", null, this,  Audio287601_PlaylistManager.class);
        loadService.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        loadService.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadService);
    }

    /**
     * Called with stream metadata from the fetch listener or with an empty result; it clears the
     * task and item first so a save after this point does not restart the fetch, then posts the
     * dialog work to the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so only one
                    // of the two is ever up.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    final String lineSeparator = System.getProperty("line.separator");

                    // Reference comparison against the empty sentinel; in that case only the item
                    // title is shown and the stream-statistics row stays hidden because its text
                    // is empty.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The stream's current song title goes below the item title, separated by
                        // a blank line.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds the statistics block line by line: online or offline, current and
                        // unique listeners, peak, maximum and bitrate, with no separator after the
                        // last line.
                        trackInfoShoutcast = ((info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Streams have no tag fields, so these are blanked and onPrepareDialog hides
                    // their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with the accent colour; sequential and
     * any other mode reset the drawable and use the dimmer default icon colour. Missing button
     * means nothing to update.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton modeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (modeButton == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL:
                modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                modeButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                modeButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                modeButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The stored mode name wins and defaults to SEQUENTIAL when absent; valueOf throws
     * IllegalArgumentException for an unknown stored name. The fallbacks to the playlist, the
     * service or SEQUENTIAL run only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Applies the mode to this screen's playlist, then to the service's playlist, then updates the
     * icon, stores the mode and shows the optional message. Turning shuffle on reshuffles
     * immediately.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when it differs from ours, so a shared
                // playlist is not shuffled twice in one call.
                boolean notSamePlaylist = playlist == null || !servicePlaylist.isEqualTo(playlist);
                if (notSamePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit writes synchronously, so a following getShuffleMode already sees the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon with the default colour; ONE_TRACK switches
     * to the repeat-one icon; both active modes are tinted with the accent colour so the user sees
     * repeat is on.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView modeIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (modeIcon == null) {
            return;
        }
        switch (mode) {
            case OFF:
                modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                modeIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                modeIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                modeIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                modeIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                modeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                modeIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The service is told first so playback follows the new mode at once; the playlist copy, icon
     * and preferences follow, and the message is toasted only when non-empty (menu picks pass
     * null).
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as getShuffleMode: stored name first with default OFF; the playlist and service
     * fallbacks run only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PLAYLIST_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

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

    /**
     * One click listener serves both buttons and tells them apart by the which argument; back or
     * outside-touch dismissal goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when playback is running and the service plays this screen's playlist;
     * in every other case play is shown. Buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when html is non-null and differs from the last failed value; a null argument gives
     * false.
     */
    private boolean isNewBadHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * From API 23 writing system settings needs a user grant checked by Settings.System.canWrite;
     * older versions grant it with the app, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else{
            return true;
        }
    }

    /**
     * Stores the pending action, then asks for confirmation; OK opens the system write-settings
     * screen and the answer comes back in onActivityResult, while Cancel or dismissal clears the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * index holds the playlist position chosen from the context menu; the sound type
     * comes from requestCode. Both are kept in the pending fields because the permission result
     * arrives later in onRequestPermissionsResult.
     */
    private void saveWithPermission(final int requestCode, int index) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = index;
        // Storage permission missing: either explain first, when the platform says a rationale
        // should be shown, or request directly; in both cases the result arrives in
        // onRequestPermissionsResult with the pending index still set.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The stored pendingPermissionCode is used as the request
                                        // code, so onRequestPermissionsResult can map it back to
                                        // the sound type.
                                        ActivityCompat.requestPermissions(Audio287601.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted: act now and clear the pending pair. Example: code 3 maps
            // to RingtoneManager.TYPE_ALARM for the stored position.
            switch (requestCode) {
                case WRITE_EXTERNAL_STORAGE_RINGTONE_CODE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_EXTERNAL_STORAGE_NOTIFICATION_CODE:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_EXTERNAL_STORAGE_ALARM_CODE:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Takes over the service's current position when the reloaded playlist matches the one it plays.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist equals ours, no index search is needed; only the
                // playback state is copied and the new list is installed.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service list that is not the same playlist is left alone and the new list
                    // is not installed.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int posInPlaylist = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only when it points, in the new list,
                    // at the item actually playing. Otherwise the item is found in the new list,
                    // first as an object and then by URI.
                    if (posInPlaylist == -1 || !AudioItem.areSame(newPlaylist.getItem(posInPlaylist), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            posInPlaylist = newPlaylist.indexOf(currentItem);
                            if (posInPlaylist == -1) {
                                posInPlaylist = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            posInPlaylist = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // in place. Example: service index 4 points at a different item, the item is
                    // found at 6, so 6 becomes current.
                    if (newPlaylist.isValidIndex(posInPlaylist)) {
                        newPlaylist.setCurrentIndex(posInPlaylist);
                    }
                }
                // The new list takes the service's playback state so the adapter shows the same
                // playing or paused row.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached also when the service has no playlist, in which case the new list is
            // installed without any index work.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored; the single Toast is created on first use.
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
     * A swatch of -1 means none; the accent colour is then the text colour of the toolbar theme,
     * if that attribute resolves. The default icon colour is the theme's secondary colour derived
     * from the accent. Transport controls, title and times get the accent, while shuffle and
     * repeat get the default colour until their mode tints them.
     */
    private void applyThemeColors(int swatchColor) {
        ImageView imageView;
        TextView textView;

        // When the swatch is -1 and the theme attribute resolves to 0, the accent keeps its
        // previous value.
        if (swatchColor == -1) {
            int popupThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (popupThemeAttr != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, popupThemeAttr));
            }
        } else {
            accentColor = swatchColor;
        }

        defaultIconColor = accentColor;

        int popupThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (popupThemeAttr != 0) {
            defaultIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, popupThemeAttr), accentColor);
        }

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, position valid, not a live
     * stream, and telephony present for ringtones. Only then is SetRingtoneService started with
     * the item, folder and type; getRingtoneTypeName throws for any type other than the three used
     * here.
     */
    private void setAsRingtone(int selectedIndex, int ringtoneType) {
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;

        if (playlist != null) {
            if (playlist.isValidIndex(selectedIndex)) {
                selectedItem = playlist.getItem(selectedIndex);
            }
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else {
                    // A phone ringtone makes no sense on a device without telephony, so that case
                    // alone is refused; notification and alarm sounds still proceed.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", selectedItem);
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
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the position as current in this playlist, hands the whole playlist to the service and
     * sends a play action with the index as an extra. The item comes from the adapter, so a
     * position the adapter cannot resolve does nothing beyond the index change.
     */
    private void playTrackAt(int listPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(listPosition);
        }
        PlaylistAdapter adapter =  (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem newItem = adapter != null ? adapter.getItem(listPosition) : null;
        if (newItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", listPosition);
            startService(startIntent);
            // Clearing the cached title view makes the next updateSeekBar refetch the now-playing
            // text, since it sets the title only when this view is null.
            titleView = null;

            // If not bound yet, binding now makes the connection callback run updateSeekBar later;
            // when bound, the bar updates at once.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTime; the view is also the target of blinking.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gives the localized name used in the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Stores the text before touching the view, so it survives when the view is missing and is
     * saved in instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds an initial playlist with the current modes, hands it to the manager through a static
     * setter rather than the intent, and asks for expansion from the four resource arrays with
     * saving afterwards. The spinner is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio287601.PlaylistManager.action.EXPAND", null, getApplicationContext(),  Audio287601_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = PLAYLIST_ID;
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();

        Playlist initialPlaylist = playlistExpander.build();
        Audio287601_PlaylistManager.setCurrentPlaylist(initialPlaylist);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio287601_track_files);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio287601_track_titles);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio287601_track_descriptions);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio287601_track_types);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIcon();
    }

    /**
     * The first call creates the adapter and later calls swap its playlist, then the list scrolls
     * to the stored position. With a refresh pending, track 0 starts when the service is stopped,
     * or paused on a different list; since && binds tighter than ||, a stopped service always
     * restarts.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio287601);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is per-activity, so listIndex is this screen's own saved scroll
            // position, defaulting to 0.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! isSamePlaylist) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 (none fully visible) stored as 0, plus the
     * playlist's player state and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null){
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * True only when both objects exist and the service's playlist matches ours; it gates seeking,
     * prev/next and broadcast handling.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
     * lacking it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The label is made visible after stopping because the timer may stop during a hidden phase;
     * nothing happens when the label was never found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If the menu is not created yet, the request is remembered and onCreateOptionsMenu shows the
     * spinner later.
     */
    private void showRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred request, so a menu created afterwards will not show a stale spinner.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Looks up the seek bar on every call, since onStop clears it. The bar is enabled only when
     * the service plays this playlist; it then shows position and duration, starts the one-second
     * updater while playing and installs a listener that seeks on user drags.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar range is the track duration in the same units as
                    // getPosition, so progress can go straight to seekTo.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getPosition();
                    // -1 from getPosition is shown as 0:00 with the bar at 0.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    // -1 from getDuration is shown as a total of 0:00.
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act; the label follows the thumb, and the service is
                        // asked to seek only if it still plays this playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service or another playlist playing, the bar stays disabled and keeps
                // its last values.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setter and the intent carries only the
     * file name; completion is broadcast as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio287601.PlaylistManager.action.SAVE", null, this,  Audio287601_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio287601_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; RecyclerView uses -1 as NO_POSITION.
        if (position >= 0) {
            playTrackAt(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The item id of every entry is the playlist position so onContextItemSelected can recover it.
     * Track info is offered only for a non-null item, and the ringtone entry only on devices with
     * telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                contextMenu.add(GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                contextMenu.add(GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                contextMenu.add(GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio287601_activity_title);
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
        // Parent class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return sParentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings screen returns, the grant is checked again; if granted and an
     * action is pending, it continues into saveWithPermission, which may still need the storage
     * permission. A refusal clears the pending pair.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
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
     * Routes the transport and mode buttons by view id; null views are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands our playlist to the service and starts from its current index, or 0
            // without a playlist, so a row chosen with prev/next while idle becomes the starting
            // track.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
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
                // When the service plays another list or none, prev and next only move this
                // playlist's cursor and redraw the rows, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle with a confirming toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    default:
                        break;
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

    /**
     * The item id holds the playlist position; -1 and unknown groups go to the superclass. Every
     * handled group returns true even when its action is skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case GROUP_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Setting a sound needs two grants in turn: write-settings first (through
                        // the settings screen if missing), then storage through
                        // saveWithPermission.
                        if (canWriteSettings()) {
                            saveWithPermission(WRITE_EXTERNAL_STORAGE_RINGTONE_CODE, position);
                        } else {
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_RINGTONE_CODE, position);
                        }
                    }
                    break;
                case GROUP_SET_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(WRITE_EXTERNAL_STORAGE_NOTIFICATION_CODE, position);
                        } else {
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_NOTIFICATION_CODE, position);
                        }
                    }
                    break;
                case GROUP_SET_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(WRITE_EXTERNAL_STORAGE_ALARM_CODE, position);
                        } else {
                            requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_ALARM_CODE, position);
                        }
                    }
                    break;
                case GROUP_SHARE_TRACK:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        AudioItem selectedItem = null;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                // If the formatted text is empty, the app label is used instead so
                                // something is always shared.
                                String contentToShare = formatNowPlaying(selectedItem);
                                if (contentToShare.length() == 0) {
                                    contentToShare = getString(R.string.listening_to, AppInfo.getLabel(this, fallbackTitleRes));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, contentToShare);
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
                case GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // Storing the item and showing the progress dialog is all this step
                            // does; the fetch itself starts in onPrepareDialog for that dialog.
                            trackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case GROUP_PLAY: {
                    playTrackAt(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                case GROUP_RESUME: {
                    playTrackAt(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                case GROUP_PAUSE: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service plays this playlist and the
                        // position is its current track.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),  null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case GROUP_STOP: {
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case GROUP_REMOVE: {
                    if (audioService != null && playlist != null) {
                        // Resets the track's saved progress to 0: through seekTo when it is the
                        // service's current track, and in the cache service when bound. Rows are
                        // redrawn only if something changed.
                        boolean clear = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean changed = false;

                        if (clear) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case GROUP_DOWNLOAD_TO_PHONE: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Download is offered only for downloadable, non-live items; without a
                        // bound cache service the request goes through a started-service intent
                        // instead.
                        if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(),  AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case GROUP_PLAY_FROM_PHONE: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && ! selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // The third argument true asks the cache service to play once
                                // downloaded, matching the AUTOPLAY extra of the intent path.
                                cacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(),  AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case GROUP_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                case GROUP_REMOVE_FROM_PHONE: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Deleting uses the bound service when available, otherwise a DELETE
                            // intent.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null, getApplicationContext(),  AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio287601_activity_title);
        // Inflates the player controls into the stub; if inflation gives null the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id declared in its own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The recycler view is assumed present; fixed size lets it skip relayout when only row
        // contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitleRes == -1) {
            fallbackTitleRes = AppInfo.getLabelId(this);
        }

        boolean hasTrackInfo = false;
        // Restores the track-info state and flags; a restored fetch item marks that metadata was
        // pending when the activity was recreated.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                hasTrackInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If the manager is already loading or expanding, this screen waits for its broadcast and
        // only shows the spinner during expansion. Otherwise an expandable playlist is loaded from
        // its saved file, and a plain one is built from resources at once.
        refreshPending = false;
        if (Audio287601_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio287601_track_types, R.array.Audio287601_track_files);
            }
            if (Audio287601_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio287601_track_types, R.array.Audio287601_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is sent when track info was pending or showing, instead of the
                // one-day value.
                loadPlaylist(hasTrackInfo || showingTrackInfo ? 0 : (MILLISECS_PER_DAY)); // One day default cache
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = PLAYLIST_ID;
                // fromResources returns the filled expander that is then configured; the playlist
                // is built with the stored modes and shown immediately.
                Playlist.PlaylistExpander filledExpander = playlistExpander.fromResources(this, R.array.Audio287601_track_files, R.array.Audio287601_track_titles, R.array.Audio287601_track_descriptions, R.array.Audio287601_track_types);
                filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.className = getClass().getName();
                playlist = filledExpander.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Initial colours come from the theme; onToolbarSwatchReady may later replace them.
        applyThemeColors(-1);
    }

    /**
     * The progress dialog's cancel stops the running fetch and forgets the item; the info dialog's
     * OK and cancel both clear showingTrackInfo so a recreation does not show it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Nothing is done when no task is set, so cancelling before the fetch
                        // started leaves the dialog to the framework's own dismissal.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the item is forced into the toolbar with the share icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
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

        // The refresh item stays only for expandable playlists; a spinner requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to a three-argument superclass overload with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled so its callback cannot show dialogs on a destroyed
        // activity.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Repeat choices are handled only with a playlist; the two shuffle choices apply but return
     * false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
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
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshList can scroll back to
                // it when the expanded list arrives.
                savePosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text (unless it is the no-track
                // string) plus the URI of a remote current item; without a service track it uses
                // this playlist's current item, and finally the app label.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle;
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist !=  null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = formatNowPlaying(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getLabel(this, fallbackTitleRes));
                }

                android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so leaving by any route keeps the scroll
        // place.
        savePosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each optional row (artist, album, year, stream statistics, description)
     * shows its heading, divider and text only when the text is non-empty; an empty title shows a
     * placeholder.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView, lineView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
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

                        // Scrolling is posted so it runs after layout, when the restored offset
                        // can actually be applied.
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView scrollView2 = scrollView;
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView2.scrollTo(0, trackInfoScrollY);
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
            // For the progress dialog, the metadata fetch starts here: live streams go through ICY
            // metadata, assets through a file descriptor, other files by path. Every path ends by
            // removing this dialog.
            final AudioItem item = trackInfoItem;
            // A stream whose URI equals the last failed value skips the network fetch and shows
            // empty info at once.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {

                            @Override
                            public final void onError(String html, int errorCode) {
                                // Only codes -3 and -1 (no status page) are remembered
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadHtml = html;
                                }
                            }

                            @Override
                            public final void onTrackInfo(TrackInfo2 metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {

                        @Override
                        public final void onTrackInfo(TrackInfo metadata) {
                            // The track's own tags fill artist, album and year. A track that
                            // can't be read gives no info, which a toast tells.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            if (metadata == null) {
                                Toast.makeText(Audio287601.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                return;
                            }
                            trackInfoTitle = item.title;
                            trackInfoArtist = metadata.artist;
                            trackInfoAlbum = metadata.album;
                            trackInfoYear = metadata.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask metadataTask = new AssetMetadataTask(listener);
                        trackInfoTask = metadataTask;
                        try {
                            String trackUri = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            // Assets are opened relative to the playlist folder when one is set.
                            // Example: folder "audio", uri "a.mp3" opens "audio/a.mp3"; without a
                            // folder the URI is used as is.
                            String trackPath = folder != null && !"".equals(folder) ? folder + "/" + trackUri : trackUri;
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset files are read by URI in a background task that reports
                        // through the same callback.
                        FileMetadataTask metadataTask = new FileMetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; an unknown repeat
     * mode falls into the OFF case.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;
        int id;
        MenuItem subItem;

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_RINGTONE_CODE: {
                // pendingTrackIndex holds the playlist position stored by saveWithPermission. An
                // empty grantResults array means the request was interrupted and is treated as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case WRITE_EXTERNAL_STORAGE_NOTIFICATION_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case WRITE_EXTERNAL_STORAGE_ALARM_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including codes this screen did not
        // request.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the background an expandable playlist is refreshed from the manager's status:
     * EXPANDED triggers a new expansion, SAVED a load with the one-day age; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio287601_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_PER_DAY);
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
        // Set when the framework retains state for a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch item, last failed value, dialog flags and fields, spinner and menu flags and
     * the status text. The scroll offset is read from the live dialog only when it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read each start so a changed preference takes effect.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with BIND_AUTO_CREATE creates the playback service if needed; serviceStarted
        // blocks a second bind until onStop resets it.
        if (! serviceBound && ! serviceStarted) {
            serviceStarted = true;
            Intent startIntent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; its connection loads this screen's cache
        if (! cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so registrations pair with onStart.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio287601.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio287601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio287601.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio287601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio287601.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Shows the current state even before the service connects; with no service the bar is
        // disabled.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && ! Audio287601_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Blinking stops and the label is left visible, so it is not hidden when the screen
        // returns.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    /**
     * A real toolbar swatch colours the controls bar; colours are then reapplied from the status
     * swatch, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int statusSwatchColor) {
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(statusSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Cancels any running sync and starts a new one with a back-reference to this activity.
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
     * Background pass that reconciles each playlist track's cache entry with the files on disk and
     * with the playback service, and reports whether any entry changed so the rows can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio287601 activity;

        @Override
        protected final Object doInBackground(Object[] paramArrayOfObject) {
            // Fields are read once into locals, so the loop works on the objects current when the
            // task started.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService cacheService = activity.cacheService;
            if (playlist != null && cacheService != null) {
                boolean cacheUsable = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    AudioItem serviceItem;
                    boolean isThisList = playlist.matches(audioService.getPlaylist());
                    if (isThisList) {
                        serviceItem = audioService.getCurrentItem();
                    } else {
                        // The empty item never matches a real track, so no track in this list
                        // counts as current when the service plays another list.
                        serviceItem = AudioItem.empty();
                    }

                    int nTracks = playlist.size();
                    boolean changed = false;
                    // The loop checks isCancelled on each track, so a newer sync stops this one
                    // early.
                    for (int i = 0; i < nTracks && ! isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(serviceItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    boolean hasCacheFile;
                                    // A complete entry is kept only when caching is enabled and
                                    // its file exists; otherwise it is marked incomplete, so with
                                    // caching off every complete entry is downgraded.
                                    if (cacheUsable && cacheService != null && uri != null && uri.length() > 0
                                            && new File(cacheService.getFilePath(uri)).exists()) {
                                        hasCacheFile = true;
                                    } else {
                                        hasCacheFile = false;
                                    }
                                    if (! hasCacheFile) {
                                        cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when auto-download is
                                // allowed and the item is a downloadable, non-live track.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on any track other than the
                                    // service's current one in this list is reset to STOPPED.
                                    if (! isThisList || ! isCurrentItem) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; these writes count as changes on every pass, so a
                            // redraw follows.
                            if (isThisList && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    boolean isStreaming = audioService.isStreaming();
                                    if (isStreaming) {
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
                    return changed;
                } else {
                    boolean changed = false;
                    int nTracks = playlist.size();
                    for (int i = 0; i < nTracks && ! isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    boolean hasCacheFile;
                                    if (cacheUsable && cacheService != null && uri != null && uri.length() > 0
                                            && new File(cacheService.getFilePath(uri)).exists()) {
                                        hasCacheFile = true;
                                    } else {
                                        hasCacheFile = false;
                                    }
                                    if (! hasCacheFile) {
                                        cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                    return changed;
                }
            }
            return false;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object paramObject) {
            Boolean changed = (Boolean)paramObject;
            // Rows are redrawn only when the task was not cancelled and reported a change.
            if (! isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Updates the player controls from playback-service broadcasts, ignoring every broadcast while
     * the service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingThisPlaylist()) {
                return;
            }
            if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
                intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                // The state name maps to a PlaybackState; valueOf throws IllegalArgumentException
                // for an unknown name.
                switch (AudioService.PlaybackState.valueOf(value)) {
                    default:
                        break;
                    // Preparing shows the new title and pause button and resets the bar and time
                    // to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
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
                    // Stopped resets bar and time and shows play; the title is blanked unless it
                    // already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws rows and resyncs cache states, so row badges follow
                // playback.
                RecyclerView.Adapter adapter =  recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheStates();
            } else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; real text that arrives while stopped is
                // blanked unless the title already shows no-track.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                }
                setTrackTitle(newText);
            } else if (!"com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)
                    && "com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Adopts playlists that the manager loads or expands, starts an expansion when loading fails,
     * and hides the spinner on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean setItem = true;
            String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.Audio287601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The new list goes to the service only when a service exists and has no playlist
                // or one matching ours; this also keeps the later setPlaylist call from running
                // without a service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    setItem = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio287601_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list replaces ours but keeps the stored modes, since the file may
                    // hold other ones.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saved right after loading; the expansion path skips this step because it
                    // asked the manager to save after expanding.
                    savePlaylist();
                    if (setItem) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // A paused service on this list blinks the time label.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio287601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.selroren.dsfchgktjigbf.Audio287601.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    setItem = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio287601_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (setItem) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Expansion finished, so the spinner is hidden even if no playlist came back.
                hideRefreshIcon();
            } else if (!"com.selroren.dsfchgktjigbf.Audio287601.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.selroren.dsfchgktjigbf.Audio287601.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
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
}
