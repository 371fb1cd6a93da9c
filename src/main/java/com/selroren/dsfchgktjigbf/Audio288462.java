/*
 * Runs one audio playlist screen. The screen binds to a playback service and a download cache
 * service, and reflects their state in a list, a seek bar, time labels and play/pause buttons.
 * onCreate builds the playlist directly from resource arrays, or asks a playlist manager service
 * to load or expand it and waits for that service's broadcasts. onStart binds both services and
 * registers three receivers, and onStop undoes all of it. Service broadcasts drive the controls,
 * and each state change re-runs a background task that reconciles cache entries with what is
 * playing. Context-menu actions chain a write-settings grant, then a storage grant, before a track
 * is handed to the ringtone service.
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
import android.graphics.drawable.Drawable;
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
import com.selroren.dsfchgktjigbf.Playlist.PlaylistExpander;
import com.selroren.dsfchgktjigbf.Playlist.ShuffleMode;
import com.selroren.dsfchgktjigbf.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is also the click listener for its own control buttons, and the row-click and
 * context-menu listener that refreshList passes to PlaylistAdapter. A row tap and a context-menu
 * choice therefore both come back here as a playlist position.
 */
public class Audio288462 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean sessionStarted = true;

    /**
     * One checker is shared by every instance of this screen. isParentReachable asks it whether
     * the parent screen can be reached, passing "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means the label id has not been resolved yet; onCreate fills it once from AppInfo. The
     * share actions use it to fall back to "listening to <app label>" when no track text is
     * available.
     */
    int appLabelId = -1;

    /**
     * Holds the toolbar swatch colour once onToolbarSwatchReady delivers a value other than -1;
     * that colour becomes the music-controls background.
     */
    private int swatchColor;

    /**
     * Set only in onServiceConnected and cleared in onDestroy, so it is null before the first bind
     * completes. Every use outside the connection callback checks it first.
     */
    private AudioService audioService;

    /**
     * Registered in onStart for the playback service's state, position, now-playing text, track
     * and error broadcasts, and unregistered in onStop. Only broadcasts that arrive while the
     * service plays this screen's playlist are acted on.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Dispatches on the broadcast action. STATE_CHANGED updates buttons, the seek bar and
         * blinking, then redraws the list and re-syncs cache states. The other actions update only
         * the position, the title or the error text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Gate for every action: the service is shared, so broadcasts about another screen's
            // playlist must not overwrite this screen's controls.
            if (isPlayingPlaylist()) {
                if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
                    String sState = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
                    intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws NullPointerException if the STATE extra is missing and
                    // IllegalArgumentException if its text is not a PlaybackState constant name.
                    PlaybackState state = PlaybackState.valueOf(sState);
                    switch (state) {
                        case Stopped: {
                            // onStop nulls seekBar, so the view is looked up again before it is
                            // reset to zero.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            // false shows the play button and hides the pause button.
                            updatePlayPauseButtons(false);
                            // The blink may have stopped on its hidden phase, so the time label is
                            // forced visible after stopping it; the same pairing appears in the
                            // Preparing and Playing cases and in onStop.
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clear the title unless it shows the no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;

                        // Preparing shows the pause button before audio starts.
                        // updatePlayPauseButtons(true) shows it only because the isPlayingPlaylist
                        // gate above already holds.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                        }

                        break;

                        case Playing: {
                            // Re-reads duration and position from the service; because the service
                            // is playing, updateSeekBar also schedules progressUpdater to poll
                            // every second.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                        case Paused: {
                            // While paused, the play button is shown and the current-time label
                            // starts blinking until the next state change stops it.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }

                        break;

                        default:
                            break;
                    }
                    // Each state change redraws every row so the row state matches the player,
                    // then starts a fresh cache reconciliation. recyclerView is set in onCreate,
                    // before any receiver is registered.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    updateCacheStates();
                } else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when absent. It is in the same units as
                        // the bar's maximum, which updateSeekBar takes from getDuration.
                        int seekPosition = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no-track string. A non-empty text is
                    // blanked while the service is stopped, unless the title already shows
                    // no-track, matching what the Stopped case does.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
                    // A null error message leaves the current title in place.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }

    }

    /**
     * Views are found lazily and cached. onStop clears titleView and seekBar, and playTrack clears
     * titleView, so the next use looks them up again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * updatePlayPauseButtons keeps exactly one of these two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * The screen's own playlist. It is replaced by the service's instance when they match on
     * connect, and by the playlist manager's result on load or expand.
     */
    private Playlist playlist;

    /**
     * The pair of pending fields carries a sound-setting request across permission prompts. The
     * first holds the action code (1 ringtone, 2 notification, 3 alarm), which also serves as the
     * permission request code. The second holds the playlist position. Both return to -1 once the
     * request finishes or is refused.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionAction = -1;

    /**
     * Overwritten in onStart from PodcastPreferences before any use.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Both tints start at the same constant and are replaced by applyThemeColors in onCreate and
     * again in onToolbarSwatchReady.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;

    /**
     * serviceBound flips true only in the connection callback. serviceStartRequested covers the
     * gap between bindService and that callback, so onStart does not bind twice. onStop resets
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track list comes from the playlist manager (load, expand, save) instead of
     * being built at once from resources; it is kept across recreation.
     */
    private boolean playlistExpandable;

    /**
     * These four flags gate both the context-menu entries and their handlers in
     * onContextItemSelected; all start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Set when showRefreshIndicator runs before the options menu exists. onCreateOptionsMenu then
     * shows the spinner once the refresh item is found. The flag is also saved across recreation.
     */
    private boolean refreshProgressPending;

    private boolean shareActionVisible = true;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Phase of the time-label blink, flipped on every BlinkTimer tick.
     */
    private boolean blinkVisible = false;

    /**
     * When true, the next service connection or refreshList starts track 0 and clears the flag;
     * onCreate sets it false.
     */
    private boolean startPending;

    /**
     * Created with the activity, so the runnables it receives run on the main thread; dialog work
     * from metadata callbacks is posted through it.
     */
    private final Handler handler = new Handler();


    /**
     * Cancels any sync still running, so only the newest reconciliation can redraw the list. A new
     * task is built each time because an AsyncTask instance executes only once. Called when the
     * cache service connects and after each playback state change.
     */
    private void updateCacheStates() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Reconciles cache entries for every playlist item with the playback service's state on a
     * background thread, returning a Boolean that is true when any entry changed. It reads the
     * activity's playlist and service fields directly, through the activity field set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio288462 activity;


        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;

            // The three references are read once at the start, so a service that disconnects
            // mid-run is still used through these locals.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService cacheService = activity.cacheService;
            if (playlist != null && cacheService != null) {
                // The auto-delete and auto-download choices are read once per run and apply to
                // every item in it.
                boolean autoDelete = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                int index;

                // With the playback service bound, a full pass reconciles completion, queued
                // downloads and play states. Without it, the else branch only reconciles
                // completion flags.
                if (audioService != null) {
                    boolean playingPlaylist = activity.isPlayingPlaylist();
                    // When another playlist is playing, a placeholder item is compared instead, so
                    // no item here is treated as the current one.
                    AudioItem currentlyPlayingItem = playingPlaylist
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();

                    // isCancelled is tested on each item, so a newer updateCacheStates call stops
                    // this pass part way.
                    for (index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentlyPlayingItem = item.isSameAs(currentlyPlayingItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A complete entry is marked incomplete unless auto-delete is on
                                // and the cached file still exists. For example, auto-delete on
                                // with the file present keeps it complete, while auto-delete off
                                // resets it.
                                if (cacheItem.complete && (!autoDelete || !activity.cachedFileExists(uri))) {
                                    cacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued downloadable non-live item
                                // starts downloading. The false, false arguments match the plain
                                // Download menu action, which does not autoplay.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist || !isCurrentlyPlayingItem) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item takes its status from the service: STREAMING or
                            // PLAYING when playing, PAUSED when paused. A stopped service leaves
                            // the status set above. This runs whether or not the cache already
                            // held the uri.
                            if (playingPlaylist && isCurrentlyPlayingItem) {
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
                    int size = playlist.size();
                    for (index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.complete && (!autoDelete || !activity.cachedFileExists(uri))) {
                                    cacheService.setComplete(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask passes its result as Object; onPostExecute unboxes
            // it.
            return new Boolean(changed);
        }

        /**
         * Empty on purpose: a cancelled run never redraws the list.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when this run was not cancelled and
         * changed at least one entry.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    // ----- AUDIO CACHE SUPPORT -----

    private boolean cacheBound;
    /**
     * Set when the cache service connects; every use checks it for null.
     */
    private AudioCacheService cacheService;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoader pendingCacheRequest;
    /**
     * The reconciliation currently running, if any; updateCacheStates and onStop cancel it.
     */
    private CacheSyncTask cacheTask;


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Binds the playback service and reconciles its playlist with this screen's playlist, without
     * starting playback unless a start is pending.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName pClassName, IBinder pService) {
            // The binder exposes the service through serviceRef, and the result is cast to
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) pService).serviceRef.get();
            serviceBound = true;
            // Brings the seek bar and time labels up to date with wherever the service already is.
            updateSeekBar();
            // If playback was already paused when the screen connects, the time label starts
            // blinking at once.
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist temp = audioService.getPlaylist();
                // If the service holds a non-empty playlist that matches this one, its instance is
                // adopted so the current index and state come from the service, and the adapter is
                // pointed at it. A null or empty service list is replaced with this screen's list.
                // A different non-empty list is left untouched.
                if (temp != null && temp.size() != 0) {
                    if (playlist.matches(temp)) {
                        playlist = temp;
                        int startIndex = 0;
                        // Start index 0 with autoplay off means binding alone never starts
                        // playback.
                        audioService.startIndex = startIndex;
                        boolean started = false;
                        audioService.setAutoPlay(started);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(temp);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    int startIndex = 0;
                    audioService.startIndex = startIndex;
                    boolean started = false;
                    audioService.setAutoPlay(started);
                }
                // A pending start plays the first track only after the service holds the
                // reconciled playlist.
                if (startPending) {
                    playTrack(0);
                    startPending = false;
                }
            }
            // Indicators are refreshed from the stored preferences once the service is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName pClassName) {
            serviceBound = false;
        }

    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // The cache service is switched to this screen's own cache file before the first
        // reconciliation, so the sync reads this screen's entries.
        @Override
        public final void onServiceConnected(ComponentName pClassName, IBinder pService) {
            cacheService = (AudioCacheService) ((ServiceBinder) pService).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Audio288462_cache.dat");
            updateCacheStates();
        }

        // A pending cache request is dropped with the connection.
        @Override
        public final void onServiceDisconnected(ComponentName pClassName) {
            cacheBound = false;
            pendingCacheRequest = null;
        }

    };


    /**
     * Handles the playback blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        // Each tick flips the label. blinkVisible starts false, so the first tick hides the time
        // and the next one shows it again.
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

    /**
     * Builds share text for a track, wrapped in the listening_to string. For example, title
     * "Song", artist "A" and year "2000" with no album gives "Song (A, 2000)". A remote track then
     * has " " plus its uri appended. A null track formats an empty description.
     */
    private String describeTrack(AudioItem track) {
        String trackDescription = "";
        String title = "";
        if (track != null) {
            String artist;
            String album;
            String year;
            title = track.title;
            // With no title, the description is just the uri (when non-empty); the metadata and
            // the remote-uri suffix are skipped.
            if (title == null || title.length() <= 0) {
                title = track.uri;
                if (title != null && title.length() > 0) {
                    trackDescription = track.uri;
                }
            } else {
                artist = track.artist;
                album = track.album;
                year = track.year;
                boolean hasArtist = (artist == null || artist.length() <= 0) ? false : true;
                boolean hasAlbum = (album == null || album.length() <= 0) ? false : true;
                boolean hasYear = (year == null || year.length() <= 0) ? false : true;
                // Parentheses appear only when at least one of artist, album or year is present,
                // and the parts are comma-separated in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    trackDescription = title + " (";
                    if (hasArtist) {
                        trackDescription += artist;
                        if (hasAlbum) {
                            trackDescription += ", " + album;
                        }
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackDescription += album;
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else if (hasYear) {
                        trackDescription += year;
                    }
                    trackDescription += ")";
                } else {
                    trackDescription = title;
                }
                // Remote tracks have their uri added after a space, so the shared text carries a
                // playable link.
                if (track.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += track.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Negative positions, such as a row no longer bound to an adapter position, are ignored;
     * otherwise the tapped position is played.
     */
    @Override
    public final void onItemClick(int menuIndex) {
        if (menuIndex >= 0) {
            playTrack(menuIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action and the item id encodes the playlist position;
     * onContextItemSelected decodes both. An invalid position adds nothing, and the ringtone entry
     * appears only on devices with a phone radio.
     */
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
            if (ringtoneMenuEnabled && hasCellularService()) {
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


    /**
     * Second step of setting a sound: the action and track are stored first, so the asynchronous
     * paths can finish the job. If storage permission is already held, the sound is set at once
     * and the pending pair cleared. Otherwise a rationale dialog or the system prompt follows, and
     * onRequestPermissionsResult completes it.
     */
    private void requestStoragePermissionThenSet(int pType, int pAction) {
        pendingPermissionRequest = pType;
        pendingPermissionAction = pAction;
        boolean hasPermission;

        hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the action code (1, 2 or 3), which
                                // onRequestPermissionsResult maps back to the ringtone type.
                                ActivityCompat.requestPermissions(Audio288462.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // A refusal or any other button clears the pending request, so a
                                // later result cannot act on it.
                                pendingPermissionRequest = -1;
                                pendingPermissionAction = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionAction = -1;
                    }

                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pType);
            }
        } else {
            // Maps action codes 1, 2 and 3 to the ringtone, notification and alarm types; any
            // other code sets nothing but still clears the pending pair.
            switch (pType) {
                case 1:
                    setItemAsSound(pAction, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(pAction, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(pAction, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionAction = -1;
        }
    }


    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. On return the
     * grant is checked again: if granted and a request is pending, the chain moves on to the
     * storage permission step. If not granted, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50 /*MANAGE WRITE_SETTINGS*/) {

            if (!canWriteSettings()) {
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
            } else {
                if (pendingPermissionRequest != -1 && pendingPermissionAction != -1) {
                    requestStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionAction);
                }
            }
        }

        // Called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View pView) {
        if (pView != null) {
            Intent intent = null;

            int viewId = pView.getId();
            if (viewId == R.id.play) {
                // Hands this playlist to the service and starts it through startService, so
                // playback outlives the binding. The index is the playlist's current one, or 0
                // with no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    int startIndex = 0;
                    audioService.startIndex = startIndex;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop need a bound service; without one the tap does nothing.
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this playlist, it moves the track. Otherwise only the
                // playlist's own cursor moves and the list is redrawn, without starting playback.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Mirrors the previous-track branch; the local advance passes MANUAL as the
                // reason.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a toast.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, confirming each step with a toast.
                switch (mode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;

                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;

                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio288462_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent screen class names come from a string-array resource.
     */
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
        // Asks the shared checker, with the "material" argument, whether the parent screen can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * The item id is the playlist position and the group id the action (see
     * onCreateTrackContextMenu). Groups handled below report true even when a guard skips the
     * action. Unknown groups, and items with id -1, fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem pItem) {
        boolean handled;

        int position = pItem.getItemId();
        if (position != -1) {
            switch (pItem.getGroupId()) {
                // Track info.
                case 6: {
                    // Remembers the track and opens the progress dialog (id 3); onPrepareDialog
                    // for that id starts the metadata fetch.
                    if (playlist != null) {
                        AudioItem trackToInfo = playlist.getItem(position);
                        if (trackToInfo != null) {
                            trackToInfo.type.isLiveStream();
                            gettingTrackInfo = trackToInfo;
                            showDialog(3);
                        }
                    }
                }
                break;

                // Ringtone.
                case 1: {
                    // Groups 1 to 3 share one chain. Without write-settings permission (API 23 and
                    // up) the user is first sent to that screen; with it, the storage permission
                    // step runs. The action code and position travel through the pending fields.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                }
                break;

                // Notification sound.
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                }
                break;

                // Alarm sound.
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                }
                break;

                // Share.
                case 4: {
                    // Shares a plain-text description of the chosen track, falling back to the app
                    // label when the description is empty.
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String trackDescription = describeTrack(item);
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to,
                                            AppInfo.getLabel(this, appLabelId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;

                // Download and play.
                case 11: {
                    // Download and play. A bound cache service is called directly; otherwise a
                    // DOWNLOAD intent with AUTOPLAY true starts the cache service. Live streams
                    // and non-downloadable items are skipped.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

                // Download.
                case 12: {
                    // Same as download-and-play, but with autoplay off.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                // Cancel.
                case 13: {
                    // Cancelling needs a bound cache service; with none, the choice does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;

                // Play.
                case 14:
                // Both play groups start the chosen position through playTrack.
                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                // Pause without resetting the position.
                case 16: {
                    // Pauses only when the service holds this playlist and the chosen row is its
                    // current track; for any other row nothing happens. Start index and autoplay
                    // are reset before the pause is sent.
                    if (audioService != null && playlist != null) {
                        boolean isNeedToPause = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isNeedToPause) {
                            audioService.startIndex = 0;
                            boolean started = false;
                            audioService.setAutoPlay(started);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;

                // Stop.
                case 17: {
                    // Same guard as pause, sending the stop action instead.
                    if (audioService != null && playlist != null) {
                        boolean isNeedToStop = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isNeedToStop) {
                            audioService.startIndex = 0;
                            boolean started = false;
                            audioService.setAutoPlay(started);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;

                // Reset the item to time 0.
                case 18: {
                    // For the current track, the service seeks to 0 and any cached progress is
                    // cleared. For another track only the cached progress is cleared, and only
                    // with the cache service bound. The list is redrawn only when one of these
                    // ran.
                    if (audioService != null && playlist != null) {
                        boolean refreshList;

                        boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refreshList = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            refreshList = true;
                        } else {
                            refreshList = false;
                        }

                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Delete.
                case 19: {
                    // Deletes the cached file for the chosen item, directly through a bound cache
                    // service or else through a DELETE intent that starts it.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(pItem);
            }
            // Every group handled above reports the item as consumed.
            handled = true;
        } else {
            handled = super.onContextItemSelected(pItem);
        }
        return handled;
    }


    /**
     * First step of setting a sound on API 23 and up: the action and track are stored, then a
     * confirm dialog is shown. OK opens the system screen with request code 50, and
     * onActivityResult resumes from there; cancel or back clears the pending pair.
     */
    private void requestWriteSettingsPermission(int action, int track) {
        pendingPermissionRequest = action;
        pendingPermissionAction = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent manageWriteSystemSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A "package:" URI opens this application's own entry in the system
                        // write-settings screen.
                        manageWriteSystemSettings.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
                        startActivityForResult(manageWriteSystemSettings, 50 /* MANAGE WRITE_SETTINGS */);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionAction = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
            }

        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back and outside taps, where neither button fires.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Sets up controls and the list, restores saved dialog and menu state, then obtains the
     * playlist. It either builds the playlist directly or asks the playlist manager, unless an
     * earlier load or expand is still running. It finishes by recording the display rotation and
     * tinting the controls.
     */
    @SuppressLint("ApplySharedPref")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio288462_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // -1 (View.NO_ID) leaves the inflated root's own id in place; a null result hides the
            // stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up Play/Pause.
        if (playButton == null) {
            // Buttons are cached here and reused by updatePlayPauseButtons.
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

        // Set up Prev/Next.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Set up indicators.
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(Audio288462.this);
        // The layout manager is kept so savePlaybackState and refreshList can read and restore the
        // scroll position.
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        boolean needToGetTrackInfo = false;

        if (savedInstanceState != null) {
            // A metadata fetch that was in progress, or a dialog that was showing, means track
            // info must come back; needToGetTrackInfo records that.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needToGetTrackInfo = gettingTrackInfo != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title is restored and shown before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        startPending = false;

        // If the manager is still loading or expanding from an earlier instance, no new request is
        // sent; its broadcast will deliver the playlist.
        boolean waitingForExpanderReply = Audio288462_PlaylistManager.isLoadingOrExpanding(this);
        if (!waitingForExpanderReply) {
            // An expandable list is loaded from the saved JSON, accepting copies up to one day old
            // (24 × 60 × 60 × 1000 = 86,400,000 ms). When track info must come back, 0 is passed
            // instead.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio288462_track_types, R.array.Audio288462_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean showIfNeeded = true;
                if (needToGetTrackInfo || showingTrackInfo) {
                    showIfNeeded = false;
                }
                int maxAge = showIfNeeded ? (24 * 60 * 60 * 1000) : 0;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built at once from the resource arrays, with shuffle
                // and repeat modes from preferences; refreshList then creates the adapter.
                PlaylistExpander pe = new PlaylistExpander(this);
                pe.path = "Audio288462/playlist_772388_703316_288462";
                pe = pe.fromResources(this, R.array.Audio288462_track_files, R.array.Audio288462_track_titles, R.array.Audio288462_track_descriptions, R.array.Audio288462_track_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.className = getClass().getName();
                playlist = pe.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes the flags; a recreated screen keeps the values
            // restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio288462_track_types, R.array.Audio288462_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio288462_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is placed into its container layout.
        AdManager.loadContentAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation at creation is stored in displayRotation; -1 remains if no display is
        // returned.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    private int displayRotation = -1;

    /**
     * A toolbar colour of -1 means the active tint is resolved from the toolbar theme's text
     * colour; any other value is used as is. The inactive tint is derived from the active one.
     * Playback buttons and time labels take the active tint. The shuffle and repeat indicators
     * start inactive until their update methods set them.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
            }
        } else {
            activeTint = toolbarColor;
        }
        inactiveTint = activeTint;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, resId), activeTint);
        }
        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

    }

    /**
     * Managed dialogs: id 2 is the track-info view and id 3 the progress dialog shown while
     * metadata loads. Each is created once here and filled on every show by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int pId) {
        Dialog dialog = null;

        switch (pId) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                View layout = factory.inflate(R.layout.audio_track_info, null);
                // Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's fields
                // and scroll view.
                trackInfoView = layout;
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(layout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Clearing the flag on OK and on cancel stops the dialog from
                                // being shown again after recreation.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }).create();
            }

            break;

            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds and prepares a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }

                });
            }
            break;

            default:
                dialog = super.onCreateDialog(pId);
                break;
        }
        return dialog;
    }

    /**
     * When shown, share becomes an always-visible action with its icon; otherwise it is removed.
     * The refresh item is kept only when needRefreshAction is set, and its reference is stored so
     * a spinner waiting in refreshProgressPending can now appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops any metadata fetch and drops references; a fetch result arriving later finds
     * gettingTrackInfo null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    private View trackInfoView;

    /**
     * Returns true for the cases that set processed. The shuffle cases do not set it, so the
     * superclass handler also runs for them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem pItem) {
        boolean processed = false;

        switch (pItem.getItemId()) {
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.repeat_mode_off: {
                // The repeat options need a playlist; without one they fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    processed = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
            }
            break;

            case R.id.share: {
                // Prefers the service's now-playing text, unless it is the no-track string, and
                // appends a remote item's uri. Otherwise it describes the playlist's current item.
                // If both yield nothing, it shares "listening to" with the app label.
                String trackDescription = "";
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    trackDescription = describeTrack(item);
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to,
                            AppInfo.getLabel(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(intent);
                processed = true;
            }
            break;

            case R.id.goto_current_track: {
                // Always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
            }
            break;

            case R.id.refresh: {
                // The list position and player state are saved before the playlist is rebuilt, so
                // refreshList can restore the scroll afterwards.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
            }
            break;

            default:
                break;
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(pItem);
        }

        return processed;
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Saves the list position, player state and current track each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }


    /**
     * Id 2 fills each optional section of the track-info view from the trackInfo fields. Id 3
     * starts the metadata fetch for gettingTrackInfo, or closes itself when there is no track.
     */
    @Override
    protected void onPrepareDialog(int pId, Dialog pDialog) {
        super.onPrepareDialog(pId, pDialog);
        if (pId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View lv;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the no-title text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section has a heading, a divider line and a text; all three are
                // shown or hidden together, depending on whether the value is non-empty.
                View av = trackInfoView.findViewById(R.id.artist_heading);
                lv = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (av != null) {
                        av.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (av != null) {
                        av.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                av = trackInfoView.findViewById(R.id.album_heading);
                lv = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (av != null) {
                        av.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (av != null) {
                        av.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                av = trackInfoView.findViewById(R.id.year_heading);
                lv = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (av != null) {
                        av.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (av != null) {
                        av.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                av = trackInfoView.findViewById(R.id.shoutcast_heading);
                lv = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (av != null) {
                        av.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (av != null) {
                        av.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                av = trackInfoView.findViewById(R.id.description_heading);
                lv = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (av != null) {
                        av.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the scroll view
                            // has laid out the new text.
                            scrollView.post(new Runnable() {

                               @Override
                               public final void run() {
                                    scrollView.scrollTo(0, Audio288462.this.trackInfoScrollY);
                               }

                            });
                        }
                    }
                } else {
                    if (av != null) {
                        av.setVisibility(View.GONE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (pId == 3) {
            final AudioItem track = gettingTrackInfo;
            if (track != null) {
                // Live streams fetch server status from the stream uri, unless that same uri last
                // failed with a remembered error code; in that case empty info is shown at once.
                boolean isLiveStream = track.type.isLiveStream();
                if (isLiveStream) {
                    String html = track.uri;
                    if (isDifferentFromLast(html)) {
                        gettingTrackInfo = track;
                        MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {

                           @Override
                           public final void onTrackInfo(TrackInfo2 pTrackInfo) {
                                showTrackInfo(track, pTrackInfo);
                           }

                           @Override
                           public final void onError(String pHtml, int pErrorCode) {
                                // Only codes -3 and -1 (no status page) are remembered
                                if (pErrorCode == -3 || pErrorCode == -1) {
                                    lastHtml = pHtml;
                                }
                           }

                        };
                        MetadataFetchTask loader = new MetadataFetchTask(listener);
                        trackInfoTask = loader;
                        loader.execute(new String[]{html});
                    } else {
                        showTrackInfo(track, TrackInfo2.empty());
                    }
                } else {
                    // Other tracks read their own tags: assets through AssetMetadataTask,
                    // everything else through FileMetadataTask on the uri.
                    gettingTrackInfo = track;
                    final TrackInfoCallback listener = new TrackInfoCallback() {

                        @Override
                        public final void onTrackInfo(TrackInfo pTrackInfo) {
                            // No tags found falls back to the title-and-description view with no
                            // status text.
                            if (pTrackInfo == null) {
                                showTrackInfo(track, TrackInfo2.empty());
                                return;
                            }
                            // The track's own tags fill artist, album and year.
                            gettingTrackInfo = null;
                            // The fetch is finished, so its state is cleared and the progress
                            // dialog removed before the info dialog opens.
                            trackInfoTask = null;
                            removeDialog(3);
                            trackInfoTitle = track.title;
                            trackInfoArtist = pTrackInfo.artist;
                            trackInfoAlbum = pTrackInfo.album;
                            trackInfoYear = pTrackInfo.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }

                    };
                    // Asset paths are prefixed with the playlist's folder when one is set; for
                    // example folder "music" and uri "a.mp3" open "music/a.mp3".
                    boolean isBundle = track.isAsset();
                    if (isBundle) {
                        AssetMetadataTask loader = new AssetMetadataTask(listener);
                        trackInfoTask = loader;
                        try {
                            String name = track.uri;
                            String sep = (playlist != null ? playlist.folder : null);
                            if (sep != null && !"".equals(sep)) {
                                name = sep + "/" + name;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(name);
                            AssetFileDescriptor[] params = {afd};
                            loader.execute(params);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // fallback dialog is posted, so it runs after onPrepareDialog has
                            // returned.
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(track, TrackInfo2.empty());
                                    }

                                });
                            }
                        }
                    } else {
                        FileMetadataTask loader = new FileMetadataTask(listener);
                        trackInfoTask = loader;
                        loader.execute(new String[]{track.uri});
                    }
                }
            } else {
                // With no track to fetch (nothing was saved across recreation), the progress
                // dialog is closed on the next main-thread turn.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                            showingTrackInfo = false;
                        }

                    });
                }
            }
        }
    }

    /**
     * Returns true only for a non-null value that differs from lastHtml. For example, with
     * lastHtml null, any non-null uri returns true, and a null argument always returns false.
     */
    private boolean isDifferentFromLast(String pHtml) {
        boolean isDifferentFromLast = false;
        if (pHtml != null) {
            if (!pHtml.equals(lastHtml)) {
                isDifferentFromLast = true;
            }
        }
        return isDifferentFromLast;
    }

    /**
     * Checks the radio items that match the stored shuffle and repeat modes each time the menu
     * opens; repeat defaults to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu pMenu) {
        MenuItem menuItem = pMenu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = pMenu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                    }
                    break;

                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                    }
                    break;

                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                    }
                    break;

                    default:
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(pMenu);
    }


    /**
     * Codes 1 to 3 come from the storage permission request; a grant sets the stored track as the
     * matching sound. The pending pair is cleared in every case, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionAction = -1;
    }


    /**
     * For an expandable list, the manager's saved status decides what happens on return: EXPANDED
     * expands again, SAVED reloads copies up to a day old, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio288462_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate. The scroll offset is read from the live view
     * only while track info is showing; otherwise the stored offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * Refreshes the player type, binds the playback service at most once per start, binds the
     * cache service and registers the three receivers. Each step is undone in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        PlayerType defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
        playerType = defaultPlayMode;

        if (!serviceBound && !serviceStartRequested) {

            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            serviceStartRequested = true;

            Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; its connection switches to this screen's cache
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is null only after onStop unregisters it, so registration happens
        // once per start.
        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
            iFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, iFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288462.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.selroren.dsfchgktjigbf.Audio288462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.selroren.dsfchgktjigbf.Audio288462.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.selroren.dsfchgktjigbf.Audio288462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.selroren.dsfchgktjigbf.Audio288462.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, iFilter);
            }
        }

        // Often runs before the service connects, which leaves the seek bar disabled;
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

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
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's playlist with the
     * current shuffle and repeat modes and sync it with the service. LOADED then saves it,
     * EXPANDED clears the spinner, NOT_LOADED starts an expand, and an expanding error clears the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selroren.dsfchgktjigbf.Audio288462.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, since matches compares against the old
                // list. A service with no playlist counts as playing this one.
                boolean audioServicePlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio288462_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track over to the new list before the adapter
                    // shows it.
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (audioServicePlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from its source.
                expandPlaylist();
            } else if ("com.selroren.dsfchgktjigbf.Audio288462.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioServicePlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio288462_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (audioServicePlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshIndicator();
            } else if ("com.selroren.dsfchgktjigbf.Audio288462.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selroren.dsfchgktjigbf.Audio288462.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the status text is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshIndicator();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }

        }

    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it. It then
     * cancels cache sync, unbinds both services, unregisters receivers, stops the blink with the
     * time left visible, and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio288462_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        // Cleared so the next start looks both views up again.
        titleView = null;
        seekBar = null;
        hideRefreshIndicator();
    }


    /**
     * The text last shown as the track title; it is saved across recreation and compared with the
     * no-track string.
     */
    private String statusText;

    /**
     * Records the text even when the title view cannot be found, so it survives for saving and
     * comparison.
     */
    private void setTrackTitle(String pTrackTitle) {
        statusText = pTrackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(pTrackTitle);
        }
    }

    private void setCurrentTime(String pTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(pTime);
        }
    }

    private void setTotalTime(String pTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(pTime);
        }
    }


    /**
     * A main colour of -1 means no swatch, which leaves the background alone; the text colour goes
     * to applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int textColor) {
        if (mainColor != -1) {
            swatchColor = mainColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Moves the playlist cursor, then plays only if the adapter has an item at that position and
     * the service is bound. The playlist is handed over, autoplay turned off, and the play action
     * sent with the track index. If the connection has dropped, it binds again with the same
     * intent.
     */
    private void playTrack(int pPosition) {

        if (playlist != null) {
            playlist.setCurrentIndex(pPosition);
        }

        int trackPosition = pPosition;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentTrack = adapter != null ? adapter.getItem(trackPosition) : null;
        boolean canPlay = currentTrack != null;
        if (canPlay && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.startIndex = 0;
            boolean started = false;
            audioService.setAutoPlay(started);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", pPosition);
            startService(intent);
            // Cleared so updateSeekBar treats the title as unset and fills it with the service's
            // now-playing text.
            titleView = null;

            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }


    /**
     * Shows the pause button only when playback is active and the service holds this playlist; in
     * every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean needToShowPause = false;
        if (playing && isPlayingPlaylist()) {
            needToShowPause = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (needToShowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (needToShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Volatile so a write from the fetch listener is seen by later reads. It holds the last stream
     * uri whose status fetch failed with a remembered code.
     */
    volatile String lastHtml;
    /**
     * The trackInfo fields feed the track-info dialog and are saved and restored with the
     * instance.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Non-null while a metadata fetch is pending; it is saved as a Parcelable so the fetch can
     * restart after recreation.
     */
    AudioItem gettingTrackInfo;
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;


    /**
     * Clears the fetch state at once, then posts the dialog work to the main thread. The title
     * gains the stream's song title after a blank line. Status lines are built only for a real
     * result, since the empty placeholder is tested by identity.
     */
    private void showTrackInfo(final AudioItem pTrack, final TrackInfo2 pTrackInfo) {
        gettingTrackInfo = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String title = pTrack.title;
                    String shoutcastMsg = "";
                    String nl = System.getProperty("line.separator");
                    if (pTrackInfo != null && pTrackInfo != TrackInfo2.empty()) {
                        if (pTrackInfo.getSongTitle().length() > 0) {
                            title += nl + nl + pTrackInfo.getSongTitle();
                        }
                        shoutcastMsg += pTrackInfo.online != 0
                                    ? getString(R.string.metadata_status_online)
                                    : getString(R.string.metadata_status_offline);
                        shoutcastMsg += nl
                                    + getString(R.string.metadata_current_listeners, pTrackInfo.currentListeners, pTrackInfo.uniqueListeners);
                        shoutcastMsg += nl
                                    + getString(R.string.metadata_peak_listeners, pTrackInfo.peakListeners);
                        shoutcastMsg += nl
                                    + getString(R.string.metadata_max_listeners, pTrackInfo.maxListeners);
                        shoutcastMsg += nl
                                    + getString(R.string.metadata_bitrate, pTrackInfo.bitrate);
                    } else {
                        shoutcastMsg = "";
                    }
                    trackInfoTitle = title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastMsg;
                    trackInfoDescription = pTrack.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLast(pTrack.uri);
                }

            });
        }
    }


    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String pMsg) {
        if (pMsg != null && pMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(pMsg);
                toast.show();
            }
        }
    }


    /**
     * Requires mounted external storage and a valid position. Live streams are refused, and so is
     * a ringtone on a device without a phone radio. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the sound type.
     */
    private void setItemAsSound(int pIndex, int pType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(pIndex)) {
                    selectedItem = playlist.getItem(pIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(pType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularService() && pType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", pType);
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
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(pType)), Toast.LENGTH_LONG)
                    .show();
        }
    }


    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int pType) {
        String typeName = "";
        switch (pType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
            }
            break;

            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
            }
            break;

            default:
                throw new IllegalArgumentException("Invalid type: " + pType);
        }
        return typeName;
    }

    /**
     * The playlist manager reads the saved JSON file when it is no older than maxAge milliseconds,
     * and replies through a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent;
        intent = new Intent("com.selroren.dsfchgktjigbf.Audio288462.PlaylistManager.action.LOAD", null, this, Audio288462_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288462_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }


    /**
     * Builds an expander template and stores it as the manager's current playlist before the
     * EXPAND intent is sent, so the manager finds it when the request arrives. The resource ids
     * and the save-after flag travel in the intent, and the spinner shows until EXPANDED or an
     * expanding error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288462.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio288462_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Audio288462/playlist_772388_703316_288462";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio288462_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288462_track_files);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288462_track_titles);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288462_track_descriptions);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288462_track_types);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288462_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshIndicator();
    }

    /**
     * The manager saves whatever it holds as its current playlist, so this screen's list is stored
     * there before SAVE is sent.
     */
    private void savePlaylist() {
        Intent intent;
        intent = new Intent("com.selroren.dsfchgktjigbf.Audio288462.PlaylistManager.action.SAVE", null, this, Audio288462_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288462_playlist.json");
        Audio288462_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service is bound and its playlist matches this screen's playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads PLAYLIST_MODE from the shared audio preferences, defaulting to SEQUENTIAL. The
     * fallback chain (playlist, service, SEQUENTIAL) runs only if no preferences object is
     * returned. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String key = "PLAYLIST_MODE";
            String defValue = ShuffleMode.SEQUENTIAL.name();
            String sMode = prefs.getString(key, defValue);
            mode = ShuffleMode.valueOf(sMode);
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
     * Same lookup as getShuffleMode, for the REPEAT_MODE key with OFF as the default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String key = "REPEAT_MODE";
            String defValue = RepeatMode.OFF.name();
            String sMode = prefs.getString(key, defValue);
            mode = RepeatMode.valueOf(sMode);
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
     * Shuffles this playlist, then the service's copy unless it already has the same order, so one
     * shared instance is not shuffled twice. The mode is committed synchronously, and a toast is
     * shown only for a non-empty message; menu choices pass null.
     */
    @SuppressLint("ApplySharedPref")
    private void setShuffleMode(ShuffleMode pShuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = pShuffleMode;
            if (pShuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist temp = null;
        if (audioService != null) {
            temp = audioService.getPlaylist();
        }
        if (temp != null) {
            temp.shuffleMode = pShuffleMode;
            if (pShuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!temp.hasSameOrder(playlist)) {
                        temp.shuffle();
                    }
                } else {
                    temp.shuffle();
                }
            }
        }
        updateShuffleIndicator(pShuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", pShuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode directly, then the local playlist, the indicator and the stored
     * preference follow.
     */
    private void setRepeatMode(RepeatMode pRepeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(pRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = pRepeatMode;
        }
        updateRepeatIndicator(pRepeatMode);
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", pRepeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current icon and gives it the active tint; SEQUENTIAL and any other value
     * restore the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode pShuffleMode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (pShuffleMode) {
                case SEQUENTIAL: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SHUFFLE: {
                    image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the active tint with the matching icon, and every other mode
     * uses the inactive tint. In the ALL_TRACKS case the later setColorFilter call replaces the
     * colorPrimary filter.
     */
    private void updateRepeatIndicator(RepeatMode pRepeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (pRepeatMode) {
                case ALL_TRACKS: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    image.setImageDrawable(drawable);
                    int myTint = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    image.setColorFilter(myTint);
                    image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                }
                break;

                case OFF: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1). With a playlist,
     * the player state name and current index are also saved to this activity's own preferences;
     * refreshList reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            SharedPreferences prefs;
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "listIndex";
                    editor.putInt(key, listIndex);
                    if (playlist != null) {
                        key = "playerState";
                        String value = playlist.playerState.name();
                        editor.putString(key, value);
                        key = "currentTrack";
                        int number = playlist.getCurrentIndex();
                        editor.putInt(key, number);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having service; only PHONE_TYPE_NONE, a device without
     * a phone radio, returns false.
     */
    private boolean hasCellularService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs a bound cache service and a non-empty uri; it then checks the cache's path for that
     * uri on disk.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Hands a newly loaded or expanded playlist to the service. If the service's list differs from
     * this one, the service's current track is found again in the new list. For example, an item
     * at index 3 in the service's list now at index 5 moves the cursor to 5. A differing list that
     * does not match the new one makes it return early.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                if (!current.isEqualTo(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // A stale index, or one pointing, in the new list, at another item, is looked up
                    // again in the new list. If that fails the index is -1 and the new list's
                    // cursor is left as it is.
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied from the service whenever the service has a playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The seek bar is enabled only while the service plays this playlist. Its maximum is the
     * duration, and -1 positions or durations show 0 and "0:00". While playing, progressUpdater is
     * scheduled in 1000 ms. User drags seek the service only for this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // set track title if not set.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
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
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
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

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the position once a second and reposts itself while the service is playing; it stops
     * when playback stops or when onStop has nulled seekBar.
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    /**
     * Shows a spinner on the refresh item, or records the request when the menu has not been
     * created yet.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Clears the spinner and any request still waiting for the menu.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgressPending = false;
    }

    /**
     * The first call creates the adapter with this activity as context and as both listeners;
     * later calls swap in the current playlist. The saved scroll row is restored either way. A
     * pending start plays track 0 when the service is stopped, or when it is paused on a different
     * playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                // Specify an adapter
                adapter = new PlaylistAdapter(Audio288462.this, Audio288462.this,
                        Audio288462.this, playlist, R.layout.audio_list_row_audio288462);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter oldAdapter = (PlaylistAdapter) adapter;
                if (oldAdapter != null) {
                    oldAdapter.setPlaylist(playlist);
                }
            }
            // Restore the list position from preferences.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            boolean isPlayingPlaylist = false;
            if (startPending && playlist != null && audioService != null) {
                boolean audioServicePlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    isPlayingPlaylist = true;
                } else if (audioService.isPaused() && !audioServicePlayingCurrentPlaylist) {
                    isPlayingPlaylist = true;
                }

                if (isPlayingPlaylist) {
                    playTrack(0);
                }

                startPending = false;
            }
        }
    }


    /**
     * Non-null only while the options menu contains the refresh item; onCreateOptionsMenu sets or
     * clears it.
     */
    private MenuItem refreshMenuItem;

}
