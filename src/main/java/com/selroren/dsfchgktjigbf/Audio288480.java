/*
 * Drives a playlist screen for one bundled audio playlist. It builds or loads the playlist, shows
 * it in a RecyclerView, sends play, pause, seek, skip and mode changes to a bound AudioService,
 * and reflects that service's broadcasts back into the controls. Loading, expanding and saving go
 * through Audio288480_PlaylistManager: intents start the work, the playlist travels through that
 * class's static current playlist, and results come back as broadcasts handled by
 * PlaylistManagerReceiver. A second binding to AudioCacheService lets CacheSyncTask reconcile each
 * row's cache state in the background. Services and receivers are bound and registered in onStart
 * and released in onStop, so code that uses audioService checks it for null first.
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
 * Serves as the click listener for the control buttons and as the row-click and row-context-menu
 * listener for PlaylistAdapter, so every user action on the list and controls arrives through
 * methods of this class.
 */
public class Audio288480 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    /**
     * Saved playlist file name sent with every load, save and expand request to the playlist
     * manager, so all three work on the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio288480_playlist.json";
    /**
     * Cache file that the cache service switches to when its connection comes up, before
     * updateCacheStates reconciles row states against it.
     */
    private static final String CACHE_FILENAME = "Audio288480_cache.dat";
    /**
     * Shared-preferences file holding the repeat and shuffle modes; it is separate from the
     * getPreferences file that savePlaybackState uses for list position and player state.
     */
    private static final String PREF_NAME = "com.selroren.dsfchgktjigbf.AudioActivity";
    /**
     * Key for the repeat mode's enum name, written by setRepeatMode and read by loadRepeatMode.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Key for the shuffle mode's enum name, written by setShuffleMode and read by loadShuffleMode.
     */
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which fits in int arithmetic
     * before widening to long. It is the max age passed to loadPlaylistIfStale on a normal start
     * and on restart.
     */
    private static final long DEFAULT_EXPANSION_MAX_AGE = 24 * 60 * 60 * 1000;
    /**
     * Max age passed instead of a day when onCreate restores a track info dialog or a pending
     * track info request.
     */
    private static final long REENTRY_EXPANSION_MAX_AGE = 0;
    private static final String GOOGLE_ANALYTICS_TYPE = "Audio";
    /**
     * Shown in both time views whenever there is no valid position or duration, and after a reset.
     */
    private static final String DEFAULT_TIME_DISPLAY = "0:00";
    private static boolean autoScrollEnabled = true;
    /**
     * Shared by every instance and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle; it is saved as StatusText and compared against the
     * no_track string to decide whether the title must be cleared when playback stops.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after a disconnect it can still
     * point at the old service until a new connection replaces it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between onServiceConnected of the cache connection and onStop or a disconnect; onStart
     * binds again only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync runs at a time: updateCacheStates cancels the previous task before starting
     * a new one, and onStop cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;
    // view used to show track info dialog
    private View trackInfoView;
    // scroll position that we need to explicitly record for the track info dialog
    int trackInfoScrollY;
    // Strings we need to save and restore for track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is saved as a parcelable
     * so a recreated activity can prepare the dialog again and restart the fetch.
     */
    AudioItem gettingTrackInfo;
    /**
     * Whichever metadata AsyncTask is running for gettingTrackInfo; cancelling the progress dialog
     * or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Value stored from the last MetadataFetchTask error with code -3 or -1; a live stream whose
     * uri equals it skips the fetch and shows empty info. Being volatile, reads see the latest
     * write from any thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe an expandable playlist; it gates the reload in
     * onRestart and the save in onStop, and survives recreation in the saved state.
     */
    private boolean playlistExpandable;
    // flag that list should be refreshed when service is first bound
    private boolean pendingListRefresh;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item; while it is null, showRefreshButton
     * only records startProgressWhenReady so the spinner is applied once the menu exists.
     */
    private MenuItem refreshMenuItem;
    // flag that progress indicator should be started when the refresh action is ready to display it
    private boolean startProgressWhenReady;
    // flag whether or not to show refresh action at all
    private boolean needRefreshAction;
    // used to set flag when user chooses to see track info
    boolean showingTrackInfo;
    /**
     * The screen's own playlist. It can be replaced by the service's matching instance when the
     * service connects, or by the manager's current playlist after a load or an expansion.
     */
    private Playlist playlist;
    private CacheLoader cacheStatusListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet known; onCreate fills it from AppInfo.getLabelId, and share text falls back
     * to that label.
     */
    int appNameRes = -1;
    /**
     * Request code carried across the permission dialogs and the write-settings screen: 1
     * ringtone, 2 notification, 3 alarm, and -1 when nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist row the pending request is for, or -1; it is reset together with
     * pendingPermissionRequest on every cancel, deny or completion path.
     */
    private int pendingTrackPosition = -1;
    /**
     * Overwritten in onStart from PodcastPreferences, so the STREAM default holds only until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and then reused, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting icon color until applyThemeColors sets it from the toolbar theme or the toolbar
     * swatch.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Color for the shuffle and repeat indicators in their inactive state; applyThemeColors
     * derives it from iconColor.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * True while connected to AudioService; playTrackAt binds only when it is false, and onStop
     * unbinds only when it is true.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while a
     * connection is still pending; onStop resets it.
     */
    private boolean serviceBindRequested = false;
    /**
     * Gates both adding the ringtone item in onCreateTrackContextMenu and acting on it in
     * onContextItemSelected; the three flags below do the same for their own items.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; when false, it removes
     * the item.
     */
    private boolean shareActionEnabled = true;
    /**
     * Phase of the blink: the next tick makes the time view visible when this is true and
     * invisible when it is false, and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread during construction, so runnables posted to it run on the UI
     * thread; the metadata callbacks use it to move dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Connection that adopts the service and reconciles the two playlists. Either the service's
     * matching list replaces the local one, or the local one is given to a service that has none.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, which is unwrapped here; later code
            // reaches the service through the audioService field.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshed before the playlist handoff, so the seek bar reflects whatever the service
            // was already doing when the screen reconnects.
            updateSeekBar();
            // A paused service makes the current-time view blink, just as a Paused broadcast does
            // later.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist is treated as having nothing to compare, so the
                // else branch gives the service the local one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays an equivalent playlist, the screen adopts the
                    // service's instance so rows show its current index and state. A non-matching
                    // service playlist is left alone and the local one is kept.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each handoff to the service in this class resets startIndex to 0 and
                        // turns auto-play off next to it; this one does the same.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh that was waiting for the service starts track 0 now that a service
                // exists, and the flag is cleared so it runs only once.
                if (pendingListRefresh) {
                    playTrackAt(0);
                    pendingListRefresh = false;
                }
            }
            // Mode buttons are read from the stored preferences, not from either playlist, so they
            // show the last user choice.
            updateModeButtons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. It selects this screen's cache file and then queues a full
     * cache-state sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Switches before updateCacheStates so the sync checks rows against this screen's
            // cache rather than one left by another screen.
            cacheService.switchCache(CACHE_FILENAME);
            updateCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A lost cache connection also drops the status listener.
            cacheStatusListener = null;
        }
    };
    /**
     * Blinks the current-time view while playback is paused; startBlinking and stopBlinking start
     * and stop it, and each tick runs the body below.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view is looked up lazily and cleared in neither onStop nor elsewhere here, but a
            // tick before the first lookup simply does nothing.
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
     * Polls the service position once per second while it is playing; a tick that finds playback
     * stopped does not reschedule, which ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position: the time resets to 0:00, and the
                    // progress value of -1 is clamped by ProgressBar to its minimum.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(DEFAULT_TIME_DISPLAY);
                    }
                    if (audioService.isPlaying()) {
                        // Scheduled on the seek bar's own queue, so it runs on the UI thread 1000
                        // ms later and reads a fresh position each time.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for one item: the title, then album, artist and year in parentheses,
     * skipping empty parts, then the uri for remote items, all wrapped in the listening_to format.
     * For title "Song", album "Best", no artist and year "2001", the text is "Song (Best, 2001)".
     * An item with no title uses its uri alone, and a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            boolean hasAlbum;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            nowPlayingText = item.title;
            // The parenthesis is added only when at least one part exists, so a title with no
            // metadata gets no "()" on the end.
            if (hasAlbum || hasArtist || hasYear) {
                nowPlayingText += " (";
                if (hasAlbum) {
                    nowPlayingText += album;
                    if (hasArtist) nowPlayingText += ", " + artist;
                    if (hasYear) nowPlayingText += ", " + year;
                }
                else if (hasArtist) {
                    nowPlayingText += artist;
                    if (hasYear) nowPlayingText += ", " + year;
                }
                else if (hasYear) {
                    nowPlayingText += year;
                }
                nowPlayingText += ")";
            }
            // Remote items also get their uri after a space, so the shared text points at the
            // stream or file.
            if (item.isRemote()) {
                if (nowPlayingText.length() > 0) nowPlayingText += " ";
                nowPlayingText += item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            nowPlayingText = item.uri;
        }
        // Wrapped in every case, including a null item, so the returned text is the formatted
        // resource, never the bare fields.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Records the request code and row, then makes sure the storage permission is held before
     * setting the sound. If it is missing, this either shows a rationale dialog or asks the system
     * directly, and the answer arrives in onRequestPermissionsResult. If it is already held, the
     * request code is mapped to a ringtone type and setRingtone runs at once.
     */
    private void checkStoragePermissionForRingtone(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's positive button asks for the permission under the pending
            // code; its negative button, any other button and cancel all clear the pending pair so
            // stale values cannot fire later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio288480.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                    }
                });
            } else {
                // Without a rationale, the request goes straight to the system, using the request
                // code that onRequestPermissionsResult maps back to a type.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // Request codes map to ringtone types as 1 to 1, 2 to 2 and 3 to 4;
            // getRingtoneTypeName names exactly types 1, 2 and 4, and onRequestPermissionsResult
            // repeats the same mapping.
            switch (requestCode) {
                case 1:
                    setRingtone(position, 1);
                    break;
                case 2:
                    setRingtone(position, 2);
                    break;
                case 3:
                    setRingtone(position, 4);
                    break;
                default:
                    break;
            }
            // Cleared only after the synchronous path, because the async paths still need the pair
            // when their callback arrives.
            this.pendingPermissionRequest = -1;
            this.pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the max age in
     * milliseconds. The answer comes back as a broadcast: PLAYLIST_LOADED installs the playlist,
     * and PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent serviceIntent = new Intent("com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager.action.LOAD",
                null,
                this,
                Audio288480_PlaylistManager.class);
        serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Turns stream metadata into dialog fields. The title is the item title, and when the stream
     * reports a song it is followed by two line separators and that song title. The stream section
     * lists the online or offline status, current and unique listeners, peak, max and bitrate, one
     * per line. Info that is null or is the TrackInfo2.empty() instance, compared by reference,
     * yields only the title and an empty stream section.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    + separator + getString(R.string.metadata_current_listeners, info.currentListeners,
                                                                                 info.uniqueListeners) +
                    separator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    separator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                    separator + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream info carries no artist, album or year, so those sections are emptied, which hides
        // them in onPrepareDialog; the description always comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a live-stream info request. The task and item references are cleared at once, and
     * the dialog switch is posted to the handler, so a callback on any thread swaps progress
     * dialog 3 for info dialog 2 on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds it again and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    // A new info dialog starts at the top; only a recreated activity restores a
                    // saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Paints the shuffle indicator: SHUFFLE keeps the current drawable in the full icon color, and
     * every other mode resets the drawable and uses the dimmer tint color.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's playlist, reshuffling
     * each when turned on, then repaints the button, stores the mode and shows the optional toast.
     * A null or empty message shows nothing, which is how the options menu path stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only when it does not already share the local
            // order, or when there is no local playlist; an identical order is left as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? ! servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleButton(shuffleMode);
        SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE, shuffleMode.name());
                // commit writes synchronously, so loadShuffleMode, which the menu and the buttons
                // read, sees the new value at once.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Paints the repeat indicator: OFF uses the plain repeat icon in the tint color, ONE_TRACK
     * switches to the repeat-one icon, and ONE_TRACK and ALL_TRACKS both end in the full icon
     * color.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service and the local playlist, repaints the indicator and
     * stores the mode under KEY_REPEAT_MODE. Either target may be null and is then skipped, but
     * the preference is written in every case.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatButton(repeatMode);
        SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Builds a two-button dialog whose buttons share one click listener; the listener tells them
     * apart by the which argument, and back or outside-touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Shows pause only when playing is true and the service plays this screen's playlist,
     * otherwise play; the two buttons are looked up lazily and swap between VISIBLE and GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
     * True only when the cache service is bound, the path is non-empty, and the file the service
     * maps the path to exists on disk. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * A null path gives false, and a null lastBadHtml gives true for any non-null path, so streams
     * are fetched until an error has been recorded.
     */
    private boolean isDifferentFromLastBadHtml(String trackPath) {
        return trackPath != null && ! trackPath.equals(lastBadHtml);
    }

    /**
     * Stores the pending request code and row, then explains why system-settings write access is
     * needed. OK opens the system screen for this package with request code 50, and
     * onActivityResult resumes from there; cancel or any other button clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: uri makes the system settings screen open directly on this
                        // app's entry.
                        intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Hands the service the given playlist. When the service's list is a different but matching
     * object, the current index is carried over first if it points, in the new list, at the
     * service's current item. Else that item is found by object and then by path, because index
     * and item may disagree after a reload.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                
                // When the service already holds something equal to this.playlist, the index
                // carry-over is skipped and only the playback state is copied before the handoff.
                if (! servicePlaylist.isEqualTo(this.playlist)) {
                    if (! servicePlaylist.matches(playlist)) {
                        // A service list that does not even match belongs to some other screen, so
                        // it is not replaced here.
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the new list holds the service's
                    // current item at that index; otherwise the item is looked up by object first
                    // and by uri second, and a null current item gives -1.
                    if (currentIndex == -1 || ! AudioItem.areSame(playlist.getItem(currentIndex),
                                                               audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index the new list cannot hold, including -1, is not applied, so the
                    // playlist keeps its own current index.
                    if (playlist.isValidIndex(currentIndex)) playlist.setCurrentIndex(currentIndex);
                }
                // The new list takes over the service's playback state, so its rows show playing
                // or paused right away.
                playlist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null and empty messages. The single Toast is created once with empty text and then
     * retargeted, so a new message replaces one that is still showing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the icon and tint colors and paints the music controls with them. -1 means the caller
     * has no color: the icon color then comes from the toolbar theme's text color, or stays
     * unchanged if there is no toolbar theme. The tint is the theme's secondary color derived from
     * the icon color, and it falls back to the icon color itself. Play, pause, prev, next and both
     * time labels get the icon color; shuffle and repeat get the tint.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                this.iconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr));
            }
        }
        else this.iconColor = iconColor;

        tintColor = this.iconColor;
        int tintThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tintThemeAttr != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, tintThemeAttr), this.iconColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(this.iconColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(this.iconColor);

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.next);
        if (button != null) button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(this.iconColor);
    }

    /**
     * Sets a track as a system sound through SetRingtoneService after a series of checks. External
     * storage must be mounted, a playlist must exist, the row must be valid, the item must not be
     * a live stream, and type 1, the ringtone, also needs telephony. Each failed check shows its
     * own long toast instead.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the type go to the service as extras;
                        // its result comes back as a broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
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
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the total-time view up on first use and caches it; onStop does not clear this
     * reference.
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
     * Starts playback of one row. The local current index moves first, then the playlist is handed
     * to the service with a play intent carrying TRACK_INDEX. Nothing is sent unless the adapter
     * has an item at the position and a service is present, though the local index has moved by
     * then. Unbound screens bind, and onServiceConnected then refreshes the seek bar.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());
            serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing the cached title view makes the next updateSeekBar look it up again and
            // rewrite the title with the service's now-playing text.
            trackTitleView = null;
            // the seek bar and status message are set up once the service is bound
            if (! serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Lazy lookup like setTotalTimeText; the progress updater and the blink timer both use the
     * cached view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event"; "Audio" contains no letters whose lowercase form depends on
     * the locale.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException, so callers must use the mapped request-code values.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored with the instance state.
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

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A playlist
     * with the screen's path, stored modes and class name is published as the manager's current
     * playlist, and the resource ids travel as extras. The toolbar spinner starts here and stops
     * on PLAYLIST_EXPANDED or on an ERROR broadcast carrying ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager.action.EXPAND",
                                                         null,
                                                         getApplicationContext(),
                                                         Audio288480_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Same path string as the direct build in onCreate; both must agree for saved and expanded
        // playlists to describe the same list.
        playlistExpander.path = "Audio288480/playlist_772388_703316_288480";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.className = getClass().getName();
        // Published before startService is called, and PlaylistManagerReceiver reads the result
        // back through getCurrentPlaylist.
        Audio288480_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio288480_track_files);
        serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio288480_track_titles);
        serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio288480_track_descriptions);
        serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio288480_track_types);
        serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // always save after expanding
        serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshButton();
    }

    /**
     * Attaches the playlist to the list view, creating the adapter the first time and swapping its
     * playlist on later calls. It then scrolls to the row saved as listIndex, defaulting to 0. A
     * pending refresh with a service plays track 0 when the service is stopped, or when it is
     * paused on a different playlist; because && binds tighter than ||, a paused service on this
     * same playlist keeps playing what it had.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio288480));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
            if (savedValues != null) {
                int index = savedValues.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (pendingListRefresh && playlist != null && audioService != null) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! matches) {
                    playTrackAt(0);
                }
                pendingListRefresh = false;
            }
        }
    }

    /**
     * Returns the stored repeat mode, defaulting to OFF when nothing is stored. valueOf returns a
     * constant or throws on an unknown name, so the fallback chain through the playlist and the
     * service runs only when the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(KEY_REPEAT_MODE,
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
     * Same pattern as loadRepeatMode for shuffle, defaulting to SEQUENTIAL; an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(KEY_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Remembers the first fully visible row, with NO_POSITION stored as 0, together with the
     * playlist's player state and current index, in the activity's own preferences.
     * setupRecyclerAdapter reads listIndex back to restore the scroll. Nothing is written until
     * the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor pref = preferences.edit();
                if (pref != null) {
                    pref.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        pref.putString("playerState", playlist.playerState.name());
                        pref.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    pref.commit();
                }
            }
        }
    }

    /**
     * Uses matches rather than identity, so a service holding an equivalent playlist instance
     * counts; it is true while paused as well as while playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * On API 23 and later, writing system settings needs the user's grant through
     * Settings.System.canWrite; before that, the manifest permission alone is assumed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * The timer may stop on an invisible phase, so the view is forced visible again; if the view
     * was never looked up, nothing happens here.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only a device that reports
     * PHONE_TYPE_NONE hides the ringtone item and rejects type 1.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item with a progress action view. If the menu has not been built yet,
     * it records the wish instead, and onCreateOptionsMenu replays it once refreshMenuItem exists.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and clears any deferred spinner, so a menu built later will
     * not start one.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Zeros the bar and shows 0:00; the bar is looked up only if not already cached.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText(DEFAULT_TIME_DISPLAY);
    }

    /**
     * Re-reads the seek bar view and syncs it with the service. It is enabled only while the
     * service plays this screen's playlist; then max, position and total time come from the
     * service, and the one-second updater starts if audio is playing. A fresh change listener
     * forwards user drags to seekTo, and the play and pause buttons are updated. In any other case
     * the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when the cached view is null, which playTrackAt
                    // and onStop arrange, so broadcast titles are not overwritten on every
                    // refresh.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    // A position of -1 from the service means unknown, and it shows as 0:00 rather
                    // than a negative time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText(DEFAULT_TIME_DISPLAY);
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText(DEFAULT_TIME_DISPLAY);
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when this playlist is the one
                        // playing; the time label still follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot, then asks the manager
     * service to write it to PLAYLIST_FILENAME; completion arrives as PLAYLIST_SAVED, which the
     * receiver ignores.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager.action.SAVE",
                null,
                this,
                Audio288480_PlaylistManager.class);
        serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio288480_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Both indicators follow the stored preferences.
     */
    private void updateModeButtons() {
        updateShuffleButton(loadShuffleMode());
        updateRepeatButton(loadRepeatMode());
    }

    /**
     * Negative positions, such as a row that no longer has an adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu, using the group id for the action and the item id for the row
     * position so onContextItemSelected can recover both. Group 6 is track info and is added only
     * for a real item; 1 ringtone needs telephony; 2 notification, 3 alarm and 4 share follow
     * their flags. A null item gets a generic header title.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else menu.setHeaderTitle(R.string.audio_context_menu_title);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio288480_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return GOOGLE_ANALYTICS_TYPE;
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
        // The "material" argument is passed through to the shared parent checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If access was granted and a row
     * is still pending, the chain continues to the storage check with the same code and row;
     * otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackPosition != -1) {
                    checkStoragePermissionForRingtone(pendingPermissionRequest, pendingTrackPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control-bar buttons. Play hands the playlist to the service and plays the local
     * current index, or 0 without a playlist, with PLAYER_TYPE 0. Pause and stop send service
     * actions. Prev and next go to the service when it plays this playlist, or otherwise just move
     * the local index and repaint the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist's field, so it agrees with
                // the indicator drawn by updateModeButtons.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode
                // each time.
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

    /**
     * Recovers the row from the item id and the action from the group id. An id of -1 goes to
     * super, and so does an unknown group, returning its result directly; every handled group
     * returns true. Groups 1 to 3 need settings-write access first and then storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        boolean handled;
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            // break here leaves the switch, so the write-settings request below
                            // runs only when canWriteSettings is false.
                            checkStoragePermissionForRingtone(1, position);
                            break;
                        }
                        requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionForRingtone(2, position);
                            break;
                        }
                        requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionForRingtone(3, position);
                            break;
                        }
                        requestWriteSettingsPermission(3, position);
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String nowPlayingText = buildNowPlayingText(item);
                                // buildNowPlayingText wraps even an empty title in listening_to,
                                // so the app-label fallback applies only if that formatted text is
                                // empty.
                                String shareText = nowPlayingText.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getLabel(this, appNameRes))
                                        : nowPlayingText;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                                shareIntent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) startActivity(shareIntent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isLiveStream();
                            // The fetch itself starts in onPrepareDialog(3), which reads
                            // gettingTrackInfo; setting it before showDialog is what makes that
                            // work.
                            gettingTrackInfo = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Downloads are offered only for downloadable items that are not live
                        // streams; the bound service is called directly, or else a DOWNLOAD intent
                        // with AUTOPLAY set to true starts the cache service.
                        if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
                                                                null,
                                                                getApplicationContext(),
                                                                AudioCacheService.class);
                                serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Same as group 11, except the intent path sets AUTOPLAY to false.
                        if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                                break;
                            }
                            Intent serviceIntent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                            serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it, the request is
                    // ignored.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) cacheService.cancelDownload(item.uri);
                    }
                    break;
                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pauses only when the row is the current track of the playlist the service
                    // plays, so a menu on another row does nothing.
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // Same guard as group 16, sending stop instead.
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Restarts a row from the beginning. The current track of the playing playlist
                    // also seeks to 0; any row has its cached progress reset to 0 when the cache
                    // service is bound; the list repaints only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean repaint;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) cacheService.setProgress(playlist.getUri(position), 0);
                            repaint = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            repaint = true;
                        }
                        else {
                            repaint = false;
                        }
                        if (repaint) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent to the cache service when unbound.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                                break;
                            }
                            Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Builds the screen. It inflates the control bar, wires the buttons and the list, and restores
     * the track info and refresh state from the bundle. Then it either asks the manager to load an
     * expandable playlist or builds a fixed playlist straight from resources. If the manager is
     * already busy, it only decides whether refresh applies. It finishes with the volume stream,
     * the content ad, the display rotation and the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio288480_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated view keeps the id from its own layout instead
            // of taking one from the stub.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is assumed present from here on; later methods call getAdapter on it
        // without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getLabelId(this);
        }

        boolean getTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key must match the one written in onSaveInstanceState, including its spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A dialog that was open or a fetch that was pending both count as track info to
            // restore.
            getTrackInfo = showingTrackInfo || gettingTrackInfo != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored text is written straight back into the title view, so the title survives
            // rotation before the service reconnects.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            getTrackInfo = false;
        }
        // Reset on every creation; only onServiceConnected and setupRecyclerAdapter act on it.
        pendingListRefresh = false;
        if (! Audio288480_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio288480_track_types,
                    R.array.Audio288480_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Restoring track info uses max age 0; otherwise the saved playlist may be up to a
                // day old, 86,400,000 ms.
                long maxAge = showingTrackInfo || getTrackInfo ? REENTRY_EXPANSION_MAX_AGE : DEFAULT_EXPANSION_MAX_AGE;
                loadPlaylistIfStale(maxAge);
            }
            else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // stored modes and attached to the list immediately, so no manager round trip is
                // needed.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio288480/playlist_772388_703316_288480";
                Playlist.PlaylistExpander withTracks = playlistExpander.fromResources(this,
                        R.array.Audio288480_track_files, R.array.Audio288480_track_titles,
                        R.array.Audio288480_track_descriptions, R.array.Audio288480_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = loadShuffleMode();
                withTracks.repeatMode = loadRepeatMode();
                withTracks.className = getClass().getName();
                playlist = withTracks.build();
                setupRecyclerAdapter();
            }
        }
        else {
            // A restored bundle already holds both flags; only a fresh start recomputes them while
            // the manager is still working.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio288480_track_types, R.array.Audio288480_track_files);
            }
            // An expansion still running from before gets its toolbar spinner back.
            if (Audio288480_PlaylistManager.isExpanding(this)) showRefreshButton();
        }
        // keep volume consistent with hardware control volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes the icon color come from the toolbar theme until onToolbarSwatchReady supplies
        // a swatch color.
        applyThemeColors(-1);
    }

    /**
     * Creates dialog 2, the track info dialog, whose OK button and cancel clear showingTrackInfo,
     * and dialog 3, an indeterminate progress dialog. Cancelling dialog 3 cancels the running
     * metadata task and removes the dialog, so a later request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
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
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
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

    /**
     * Inflates the options menu. Share is pinned to the toolbar when enabled, or removed
     * otherwise. Refresh is kept only for expandable playlists, and a spinner requested before the
     * menu existed is started now; without refresh, the item reference is dropped so the spinner
     * helpers do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshButton();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and a false flag to AndromoActivity's own overload rather than the
        // framework method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A metadata task still running is cancelled so its callback cannot post dialogs for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Refresh records the list position and starts an expansion. Repeat
     * items need a playlist and otherwise fall through to super. Stop sends the service's stop
     * action. The shuffle items change the mode but return false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only ever shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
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
                String statement = "";
                // With a loaded track, the share text is the service's now-playing text unless it
                // equals no_track, plus the uri for remote items; otherwise it comes from the
                // playlist's current row, and finally from the app label.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && ! nowPlayingText.equals(getString(R.string.no_track))) {
                        statement = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (statement.length() > 0) statement += " ";
                        statement += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statement = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = statement.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getLabel(this, appNameRes))
                        : statement;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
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
        // The list position and player state are written each time the screen leaves the
        // foreground, not only on stop.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the saved track info fields. Artist, album, year, stream and description
     * each show their heading, rule and text only when non-empty, and are hidden otherwise.
     * Preparing dialog 3 starts the fetch: a MetadataFetchTask for live streams, or an asset or
     * file metadata task for other tracks. A missing item posts the dialog's removal and an error
     * toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView contentTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (contentTextView != null) {
                        contentTextView.setText(trackInfoArtist);
                        contentTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (contentTextView != null) contentTextView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                contentTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (contentTextView != null) {
                        contentTextView.setText(trackInfoAlbum);
                        contentTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (contentTextView != null) contentTextView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                contentTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (contentTextView != null) {
                        contentTextView.setText(trackInfoYear);
                        contentTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (contentTextView != null) contentTextView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                contentTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (contentTextView != null) {
                        contentTextView.setText(trackInfoShoutcast);
                        contentTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (contentTextView != null) contentTextView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                contentTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (contentTextView != null) {
                        contentTextView.setText(trackInfoDescription);
                        contentTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after the dialog has laid out its text;
                        // scrolling earlier could be clamped to a shorter height.
                        if (scrollView != null) scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (contentTextView != null) contentTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Captured in a final local so the callbacks below keep the item even after the field
            // is cleared.
            final AudioItem currentItem = gettingTrackInfo;
            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    // A stream whose uri equals the last recorded bad value skips the network
                    // fetch and shows empty info at once.
                    if (isDifferentFromLastBadHtml(currentItem.uri)) {
                        gettingTrackInfo = currentItem;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                showTrackInfo(currentItem, trackInfo);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // Only codes -3 and -1 (no status page) are remembered
                                if (errorCode == -3 || errorCode == -1) lastBadHtml = html;
                            }
                        });
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{currentItem.uri});
                    } else {
                        showTrackInfo(currentItem, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackInfo = currentItem;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // A null result still closes the progress dialog through
                            // showTrackInfo, with only the title and description.
                            if (trackInfo == null) {
                                showTrackInfo(currentItem, TrackInfo2.empty());
                                return;
                            }
                            // The track's own tags fill artist, album and year.
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                            trackInfoTitle = currentItem.title;
                            trackInfoArtist = trackInfo.artist;
                            trackInfoAlbum = trackInfo.album;
                            trackInfoYear = trackInfo.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = currentItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (currentItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String path = currentItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder when it is
                            // non-empty: folder "music" and uri "a.mp3" open "music/a.mp3", while
                            // an empty or null folder opens "a.mp3".
                            String assetPath = folder != null && ! "".equals(folder) ? folder + "/" + path : path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    showToast(getString(R.string.error_could_not_get_selected_item));
                                }
                            });
                        }
                    }
                    else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        trackInfoTask = fileTask;
                        // Non-asset tracks pass their uri to the file metadata task, which reports
                        // through the same listener.
                        fileTask.execute(new String[]{currentItem.uri});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        showToast(getString(R.string.error_could_not_get_selected_item));
                    }
                });
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is shown, so the toolbar menu agrees with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Reset the shuffle menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleSubMenu = item.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem checkedItem = shuffleSubMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        // Reset the repeat menu item
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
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
                MenuItem checkedItem = repeatSubMenu.findItem(checkedId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission request started in checkStoragePermissionForRingtone. Codes
     * 1, 2 and 3 map to ringtone types 1, 2 and 4 and set the sound for the pending row only if
     * the first result is a grant. The pending pair is cleared afterwards for every code, denied
     * or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    /**
     * For expandable playlists, refreshes the ad and reacts to the manager's saved status:
     * EXPANDED expands again, SAVED reloads the file if it is older than a day, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio288480_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DEFAULT_EXPANSION_MAX_AGE);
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
        // Marks the instance as retained; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info request, the dialog fields and scroll offset, the refresh flags and the
     * title text. The scroll offset is read only while the info dialog shows, so a closed dialog
     * saves no offset.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only a pending request is saved, so a restore reads null for gettingTrackInfo when none
        // was running.
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // record the scroll position of the track info dialog while it is showing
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START action and PLAYER_TYPE 0 unless bound or already binding,
     * binds the cache service, and registers receivers for audio, ringtone and playlist manager
     * broadcasts. Each registration is skipped when its receiver already exists, and onStop nulls
     * them for the next start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (! serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START",
                                                null,
                                                this,
                                                AudioService.class);
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside; its connection switches to this screen's cache
        if (! cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // register a receiver to get messages from AudioService
            IntentFilter receiverFilter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // register a receiver to get messages from SetRingtoneService
            IntentFilter receiverFilter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // register a receiver to get messages from the playlist manager
            IntentFilter managerFilter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }
        // Runs before the service connection may exist; onServiceConnected calls updateSeekBar
        // again once the service is known.
        updateSeekBar();
    }

    /**
     * Releases what onStart acquired. An expandable playlist is saved unless the manager is
     * already saving or expanding; the cache sync is cancelled; both services are unbound and the
     * three receivers unregistered. Blinking stops with the time view left visible, and cached
     * views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && ! Audio288480_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            // Resetting both flags lets the next onStart bind afresh.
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
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (blinkController != null) {
            blinkController.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // A null title view makes the next updateSeekBar rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * Receives the toolbar swatch: a color other than -1 paints the music control bar's
     * background, and the icon color, which may also be -1, is handed to applyThemeColors to
     * derive the control colors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; its
     * onReceive only compares the action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's current playlist,
     * apply the stored modes, sync it to the service and rebuild the adapter. LOADED also saves
     * the list and refreshes the seek bar and blink, while EXPANDED hides the spinner. NOT_LOADED
     * starts an expansion, and an ERROR carrying ERROR_EXPANDING hides the spinner; SAVED is
     * ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean startPlaying = true;
            String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist is replaced: no service, or a service holding a
                // non-null playlist that differs from the old local one, means the new list is not
                // handed over below. A service with a null playlist still gets it.
                if (audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist)) {
                    startPlaying = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio288480_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateModeButtons();
                    // A freshly loaded playlist is written back at once, through the same manager
                    // save path as onStop.
                    savePlaylist();
                    if (startPlaying) {
                        // startPlaying can stay true only when audioService was non-null, so this
                        // call cannot hit a null service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service paused on this playlist resumes the blinking time, matching the
                    // state shown after a reconnect.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist)) {
                    startPlaying = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio288480_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateModeButtons();
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshButton();
            }
            else if (! "com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name the enum does not define, so the manager
                    // must send enum names.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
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
     * Mirrors service broadcasts onto the controls, but only while the service plays this screen's
     * playlist; broadcasts about another playlist are dropped. STATE_CHANGED updates the buttons,
     * seek bar, blink and title, then repaints the list and resyncs cache states. POSITION_CHANGED
     * moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
                    intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; valueOf rejects anything
                    // else.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText(DEFAULT_TIME_DISPLAY);
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked on stop unless it already shows no_track, which
                            // keeps the no_track text in place.
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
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
                    // Every state change repaints all rows and starts a fresh cache sync, so the
                    // row icons follow the playing state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    updateCacheStates();
                }
                else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        // A stopped service keeps the title blank: incoming non-empty text is
                        // replaced by "" unless the current title is no_track, and empty or
                        // missing text becomes no_track.
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if (! "com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)
                        && "com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
                    if (errorMessage != null) setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Starts a fresh background sync of the cache states, cancelling any one already running so
     * only the newest result repaints the list. Called when the cache service connects and on each
     * playback state change.
     */
    private void updateCacheStates() {
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Reconciles each row's cache entry with disk and with the service. Complete entries whose
     * file is missing, or whose cache is disabled, are marked incomplete. Queued entries start
     * downloading when allowed. PLAYING or STREAMING rows that are not the current track are set
     * to STOPPED, and the current track takes PLAYING, STREAMING or PAUSED from the service.
     * Without a service only the completeness check runs. The result says whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio288480 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Fields are read once into locals, so the whole pass uses the same playlist and
            // services even if the activity replaces them meanwhile.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService cacheService = activity.cacheService;
            if (playlist != null && cacheService != null) {
                boolean storageAvailable = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in as the current
                    // item for the isSameAs test.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    // Cancellation is checked between rows; updates already made to earlier rows
                    // stay in the cache service.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.contains(path)) {
                                CacheItem cacheItem = cacheService.getItem(path);
                                if (cacheItem.complete && !(storageAvailable && activity.isCachedFileAvailable(path))) {
                                    cacheService.setComplete(path, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This runs whether or not the item has a cache entry, so the current
                            // track gets its state set even before it is cached.
                            if (playingThisPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, nothing can be playing, so only the stale-completion
                    // check runs.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (cacheService.contains(path) && cacheService.getItem(path).complete
                                    && !(storageAvailable && activity.isCachedFileAvailable(path))) {
                                cacheService.setComplete(path, false);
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
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and repaints the whole list only when the pass changed something
         * and was not cancelled, since a newer sync may already be running.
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
