/*
 * Runs an audio playlist screen that shows tracks in a RecyclerView and drives a bound
 * AudioService by sending it start-service intents for play, pause, stop, next and previous. A
 * second bound service, AudioCacheService, keeps per-track download and playback state, and
 * CacheRefreshTask reconciles that state with the player in the background. Receivers registered
 * in onStart and unregistered in onStop feed player state, position, now-playing text and
 * playlist-manager results back into the views. Per-track context menus set ringtones, share,
 * download or show track info. Permission steps carry pendingRingtoneType and pendingTrackIndex
 * from one callback to the next. Shuffle and repeat modes are stored in shared preferences and
 * pushed to both the screen's playlist and the service's playlist.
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
 * Serves as the click listener for its own control buttons and as the adapter's item-click and
 * context-menu listener, so refreshAdapter passes this activity to PlaylistAdapter in all three
 * roles.
 */
public class Audio288590 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether a parent screen
     * exists for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when a real title color arrives; it becomes the background
     * color of the music control bar.
     */
    private int toolbarColor;
    /**
     * Holds the last text given to setTrackTitle, even when no view was found. It is saved as
     * "StatusText" and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;

    /**
     * Stays -1 until onCreate resolves it through AppInfo.getLabelId. Share texts use the app
     * label it names when no track label can be built.
     */
    private int appLabelId = -1;

    /**
     * Keeps onStart from issuing a second bindService while a bind is already pending. onStop
     * resets it only when the connection had been established.
     */
    private boolean serviceBindRequested = false;

    /**
     * Null until onServiceConnected runs; nearly every control path checks it before sending
     * intents to the player.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * At most one cache reconciliation runs at a time: updateCacheStates cancels the previous task
     * before it starts a new one, and onStop cancels it too.
     */
    private CacheRefreshTask cacheTask;

    private AudioCacheService audioCacheService;

    /**
     * Receives the player service on bind and reconciles the screen's playlist with whatever the
     * service already holds, so a return to the screen doesn't interrupt playback of another list.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is the app's ServiceBinder, and serviceRef holds the service instance
            // itself, so the activity can call AudioService methods directly.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The seek bar is refreshed first, so the position, duration and play/pause buttons
            // reflect the service's state before the playlist work below.
            updateSeekBar();

            // A paused service means the time display blinks, so the blink stopped for
            // playing or stopped states is started.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Three cases: if the service has no tracks, it takes this screen's list without
            // auto-play. If both lists match, the screen adopts the service's instance, so both
            // share one object with one current index and player state. Otherwise the service
            // keeps its own list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    // From here on, playlist and the service's playlist are the same object, so
                    // later changes such as setCurrentIndex or shuffle affect both.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending refresh starts track 0 once the service exists. Clearing the flag
                // afterwards keeps it from firing again on a later reconnect.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The icons are drawn from the saved preferences, not from the service's modes, so
            // they show the user's stored choice.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Marks the connection as lost; onStop then skips unbindService for it.
            serviceBound = false;
        }
    };

    private boolean cacheBound = false;
    /**
     * Binds the cache service, which tracks download and playback status for each track URI.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The cache is switched to this screen's data file before updateCacheStates, because
            // the reconciliation task reads and writes entries of whichever cache is active.
            audioCacheService.switchCache("Audio288590_cache.dat");
            updateCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The info loader depends on the cache service, so it is dropped with the connection.
            audioInfoTask = null;
        }
    };

    /**
     * The screen's playlist. It may be built from resources, loaded by the playlist manager, or
     * the very instance the service holds after onServiceConnected adopts it.
     */
    private Playlist playlist;
    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onCreate loads a saved file, whether onRestart reloads and whether onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are available;
     * refreshAdapter and onServiceConnected consume it and clear it.
     */
    private boolean refreshPending;
    private CacheLoader audioInfoTask;
    /**
     * Remembers a requested refresh spinner while the options menu item doesn't exist yet;
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; saved across recreation as
     * "NeedRefreshAction".
     */
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * Together with pendingTrackIndex, it holds a ringtone request across dialogs, the settings
     * screen and permission callbacks, where -1 means nothing is pending. The values 1, 2 and 3
     * are menu group ids, which later map to RingtoneManager types 1, 2 and 4.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private MenuItem refreshMenuItem;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * The view references are looked up lazily and cached. onStop clears trackTitleView and
     * seekBar so they are looked up again, and playTrackAt clears trackTitleView to force a fresh
     * now-playing title.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * True while dialog 2, the track info dialog, is meant to be visible. The dialog's OK and
     * cancel handlers clear it, and trackInfoScrollY restores its scroll position after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched behind progress dialog 3. It is saved as
     * "GettingTrackInfo" so a recreated activity can restart the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile; the live-stream metadata listener's onError writes it and isNewSource reads it, so
     * a URI that just failed is not fetched again.
     */
    volatile String lastTrackInfoSource;

    /**
     * These texts feed dialog 2. onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Inflated once in onCreateDialog(2). onPrepareDialog and onSaveInstanceState find the
     * dialog's child views through it.
     */
    View trackInfoView;

    /**
     * Both colors start as white with alpha 0xdf until applyThemeColors replaces them. The shuffle
     * and repeat icons use defaultIconColor when on and activeIconColor when off.
     */
    private int defaultIconColor = 0xdfffffff;
    private int activeIconColor = 0xdfffffff;

    /**
     * Each flag is checked when the context or options menu is built and again when an entry is
     * chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The runnable flips currentTimeView's visibility on every tick, with blinkVisible holding the
     * state to apply next. It runs while playback is paused; the Playing, Preparing and Stopped
     * broadcasts and onStop stop it and force the view visible.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    /**
     * Created with the activity on its thread; dialog work from task callbacks is posted through
     * it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Static, so any value it holds lasts as long as the process and is shared by every instance
     * of this screen.
     */
    private static boolean firstLaunch = true;
    /**
     * The three receivers are non-null only between onStart and onStop; a null field tells onStart
     * to create and register one.
     */
    private AudioServiceReceiver controlReceiver;

    private SetRingtoneReceiver ringtoneServiceReceiver;

    private PlaylistManagerReceiver playlistServiceReceiver;

    /**
     * Builds the share text for an item. The title comes first; artist, album and year follow in
     * parentheses, only those present, joined by ", ". A remote item also gets its URI after a
     * space. With no title the URI stands alone, and the result is wrapped by the listening_to
     * format string.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null
            && item.title != null && item.title.length() > 0) {

            trackLabel = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)".
            // With only a year it is "Song (2001)", and with none of the three there are no
            // parentheses.
            if (hasArtist || hasAlbum || hasYear) {
                trackLabel += " (";
                if (hasArtist) {
                    trackLabel += artist;
                    if (hasAlbum) {
                        trackLabel += ", " + album;
                    }
                    if (hasYear) {
                        trackLabel += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    trackLabel += album;
                    if (hasYear) {
                        trackLabel += ", " + year;
                    }
                }
                else if (hasYear) {
                    trackLabel += year;
                }
                trackLabel += ")";
            }

            // A remote track's URI is appended so the shared text tells the receiver where the
            // stream or file is.
            if (item.isRemote()) {
                if (trackLabel.length() > 0) {
                    trackLabel += " ";
                }
                trackLabel += item.uri;
            }
        }
        else if (item != null
                     && item.uri != null && item.uri.length() > 0) {

            trackLabel = item.uri;
        }

        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Continues a ringtone request once WRITE_SETTINGS is no longer in the way by checking
     * WRITE_EXTERNAL_STORAGE. Without the permission it shows a rationale dialog or asks directly,
     * using the menu type 1, 2 or 3 as the request code so onRequestPermissionsResult can finish
     * the job. With the permission it sets the sound at once.
     */
    private void setRingtoneWithPermissionCheck(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type is the request code, so the result
                                        // callback knows which sound to set for pendingTrackIndex.
                                        ActivityCompat.requestPermissions(Audio288590.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRingtoneType);
                                        break;
                                    // Declining, any other button or dismissing the dialog drops
                                    // the pending request, so a later result can't act on stale
                                    // values.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        ringtoneType);
            }
        }
        else {
            // Maps menu groups to RingtoneManager types. Group 3, the alarm entry, becomes type 4,
            // which is TYPE_ALARM; groups 1 and 2 already equal TYPE_RINGTONE and
            // TYPE_NOTIFICATION.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromItem(trackIndex, 1);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, 2);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, 4);
                    break;
            }

            // No callback is awaited on this branch, so the pending values are cleared at once.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAge in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, which adopts the list or starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288590.PlaylistManager.action.LOAD",
                null,
                Audio288590.this,
                Audio288590_PlaylistManager.class);

        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288590_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Clears the pending fetch state, then does the dialog work in a runnable posted to handler.
     * That runnable removes progress dialog 3, fills the fields for dialog 2 and shows it.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // A null info or the shared empty TrackInfo2 instance, compared by identity,
                    // means no stream data. The dialog then shows only the item's title and
                    // description.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: item title "Radio X" and song "Tune" give "Radio X", a
                            // blank line, then "Tune"; an empty song title leaves just "Radio X".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Puts one stream statistic on each line: the online status, current and
                        // unique listeners, the peak, the maximum and the bitrate, joined by the
                        // platform line separator.
                        trackInfoShoutcast = "" +
                                (trackInfo.online != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream and fallback paths have no tag data, so artist, year and album are
                    // blanked and their sections will be hidden; file tags are filled in by the
                    // TrackInfoCallback in onPrepareDialog instead.
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoAlbum = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewSource(item.uri);
                }
            });
        }
    }

    /**
     * Colors the shuffle button by mode. SHUFFLE keeps the current drawable and uses
     * defaultIconColor. SEQUENTIAL and any other value reset the shuffle drawable and use
     * activeIconColor. A missing view is skipped.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist, reshuffling it when shuffle is turned on,
     * then to the service's playlist. The mode is stored in preferences, the icon is updated and
     * the toast is shown if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from the screen's list.
                // When both are one shared object, or already in the same order, a second shuffle
                // would scramble the order just applied.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Stored by enum name under "PLAYLIST_MODE" in the shared "AudioActivity" file;
        // loadShuffleMode reads it back with valueOf, and commit writes synchronously.
        SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The options menu passes null, so only the shuffle button's toggle shows a toast.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Colors the repeat button by mode. ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the
     * repeat drawable, both in defaultIconColor. OFF and any other value show the repeat drawable
     * in activeIconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter, while the screen's playlist gets it directly
     * on its field. Then the icon is refreshed and the mode is stored under "REPEAT_MODE" for
     * loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button id. Dismissing the
     * dialog with back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {

        (new AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Pause is shown, and play hidden, only when the given state is playing and the service's
     * playlist matches this screen's. If another screen's list is playing, the play button stays
     * visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playThis = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playThis) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playThis) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the file at
     * getFilePath(uri) exists. It is static and takes the activity explicitly so CacheRefreshTask
     * can call it through its own activity field.
     */
    private static boolean isCachedFile(Audio288590 activity, String uri) {
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * A null URI is never new. Otherwise any URI other than the last failed stream source counts
     * as new, so only a URI equal to lastTrackInfoSource skips the network fetch.
     */
    private boolean isNewSource(String uri) {
        return uri != null && !uri.equals(lastTrackInfoSource);
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system WRITE_SETTINGS page for
     * this package with request code 50, and onActivityResult resumes the stored request; any
     * other choice drops it.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the new playlist to the service, keeping the service's current track selected when both lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            // Callers pass the activity's playlist itself, so this compares the service list with
            // the new one. If they differ and don't match, the service is left playing its own
            // list and nothing is replaced.
            if (currentPlaylist != null) {
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The stored index is trusted only if it points, in the new list, at the
                    // service's current item. Otherwise the item is looked up again.
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service plays a track stored at index 4, but the new
                            // list holds it at index 6. The index check fails, and indexOf finds
                            // 6. Failing that, a URI match is tried, so an equal track loaded as a
                            // new object is still found.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the new playlist's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, so rows can render the current
                // track as playing or paused.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // This is reached when the service had no list, when both lists were already equal, or
            // after a successful match. startIndex is reset to 0 in each case.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared Toast is created once with empty
     * text and reused.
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
     * A color of -1 means the text color of the toolbar theme is used, if that theme resolves.
     * activeIconColor is the theme's secondary color, falling back to defaultIconColor. Transport
     * buttons and time texts get defaultIconColor, while shuffle and repeat get activeIconColor
     * until updateShuffleIcon or updateRepeatIcon redraws them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarId != 0) {
                defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarId));
            }
        }
        else {
            defaultIconColor = color;
        }

        activeIconColor = defaultIconColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), defaultIconColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(defaultIconColor);
        }

        // This local variable shadows the field of the same name, so the cached currentTimeView
        // used by the blink timer is left as it was.
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(defaultIconColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(defaultIconColor);
        }
    }

    /**
     * Checks the path step by step before starting SetRingtoneService: external storage must be
     * "mounted", a playlist must exist, the index must be valid, and the track must not be a live
     * stream. A plain ringtone also needs a phone radio. Any failure shows a long toast.
     * ringtoneType must already be a RingtoneManager type, because getTypeLabel throws for others.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        if ("mounted".equals(status)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Marks the track as current and fetches it through the adapter, so nothing plays if the
     * adapter is missing or has no item there. If the service is known, it gets the playlist and a
     * play intent carrying TRACK_INDEX. Clearing trackTitleView makes updateSeekBar set the
     * now-playing title again.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        Audio288590.this,
                        audioService.getClass());

                intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                trackTitleView = null;

                // If the service isn't bound yet, the play intent also binds it; the connection
                // callback then refreshes the seek bar. When already bound, the bar is refreshed
                // at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent,
                            serviceConnection,
                            Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns "audio_event"; the analytics call sites evaluate it together with the activity
     * title.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Replaces any running reconciliation with a fresh one. It is called when the cache service
     * connects and after each player state change, so the newest state wins.
     */
    private void updateCacheStates() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheRefreshTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Reconciles cache entries with the settings and the player off the UI thread, then reports
     * whether anything changed. onPostExecute redraws the list only when the task was not
     * cancelled and reported a change.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio288590 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refresh;
            // The three references are read once at the start, so a later reassignment on the UI
            // thread doesn't swap objects in the middle of the loop.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService audioCacheService = activity.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean cache = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();

                // Force cache contents to match the settings
                if (audioService != null) {
                    // When the service plays another list, currentItem is the empty placeholder.
                    // No track here then counts as current, and any PLAYING or STREAMING entry is
                    // reset below.
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist?
                            audioService.getCurrentItem() :
                            AudioItem.empty();

                    int trackCount = playlist.size();
                    refresh = false;
                    // isCancelled is checked on each pass, so a replacement task stops this one
                    // after the current track.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A zombie entry is marked complete but has no usable file:
                                // caching is off, or the file at its path is gone. Example: cache
                                // on but file deleted, isCachedFile is false, so the entry is
                                // unmarked and the list redraws.
                                boolean zombie = cacheItem.complete && !(cache && Audio288590.isCachedFile(activity, uri));
                                if (zombie) {
                                    audioCacheService.setComplete(uri, false);
                                    refresh = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download allowed, a QUEUED entry starts downloading if
                                // the item is downloadable and not a live stream.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that isn't the
                                    // service's current track on this list is reset to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING from the service, or
                            // PAUSED. These branches report a change on every pass while the
                            // service plays or pauses.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState state = audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;

                                    audioCacheService.setStatus(uri, state);
                                    refresh = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int trackCount = playlist.size();
                    refresh = false;
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;

                            if (audioCacheService.contains(uri)
                                    && audioCacheService.getItem(uri).complete
                                    && !(cache && Audio288590.isCachedFile(activity, uri))) {
                                audioCacheService.setComplete(uri, false);
                                refresh = true;
                            }
                        }
                    }
                }
            }
            else {
                refresh = false;
            }
            return new Boolean(refresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;

            if (!isCancelled() && refresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Accepts RingtoneManager types 1, 2 and 4 only and throws IllegalArgumentException for
     * others. Callers must map menu group 3 to 4 before calling.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeLabel;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * statusText is saved before the view lookup, so the text survives instance-state saving even
     * if the layout has no title view.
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
     * Builds an expanding playlist with the stored modes and publishes it through the manager's
     * static setCurrentPlaylist. It then sends EXPAND with the four track resource arrays, the
     * file name and SAVE_AFTER_EXPANDING, and shows the spinner. The result returns as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288590.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio288590_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio288590/playlist_772388_703316_288590";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        Playlist expandingPlaylist = expander.build();
        Audio288590_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288590_track_files);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288590_track_titles);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288590_track_descriptions);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288590_track_types);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288590_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call, with this activity as context and both listeners;
     * later calls only swap its playlist. The list then scrolls to "listIndex" from this
     * activity's own preferences, as saved by savePlaylistState.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio288590));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int savedIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // Track 0 is started only when the service is stopped, or paused on another list.
                // Example: paused on this same list, nothing restarts, but the flag is still
                // cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF; valueOf throws IllegalArgumentException for an
     * unknown stored name. The fallback chain, playlist then service then OFF, runs only when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Mirrors loadRepeatMode for "PLAYLIST_MODE": SEQUENTIAL is the default, and the playlist,
     * service and SEQUENTIAL fallbacks apply only when preferences are null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the player state and current
     * track. getPreferences is private to this activity class, separate from the shared
     * "AudioActivity" file that holds the modes.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savedIndex == -1) {
                savedIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", savedIndex);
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
     * Decides whether the player's state belongs to this screen; the controls, seek bar and
     * broadcasts act on the service only when it is true.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as having a radio. Only PHONE_TYPE_NONE returns false,
     * which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item's action view for a progress layout. Before the menu exists the
     * request is stored in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Copies the service position into the bar and the time text, then reposts itself after 1000
     * ms while the service plays, so the loop ends on its own once playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means no position; the time text shows "0:00" and the bar
                    // is given -1 as its progress.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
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
     * Looks up the seek bar again on every call. It is enabled only when the service plays this
     * screen's list; then its maximum is the track duration, the position and total time are
     * shown, progress polling starts while playing, and a user-drag listener is set. Otherwise it
     * is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is set here only when the cached title view is null, which
                    // playTrackAt and onStop arrange so that a new track's text appears.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Duration is read again for the label; -1 shows "0:00".
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service plays this list.
                        // The time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String currentPositionText = TimeFormatter.format(progress);
                            setCurrentTimeText(currentPositionText);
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
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is published through the manager's static setCurrentPlaylist before the SAVE
     * intent, since the intent carries only the file name. The PLAYLIST_SAVED broadcast needs no
     * handling.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288590.PlaylistManager.action.SAVE",
                null,
                this,
                Audio288590_PlaylistManager.class);

        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                "Audio288590_playlist.json");

        Audio288590_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative positions from the adapter are ignored; any other index plays through
        // playTrackAt.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // The group id names the action and the item id carries the track index, which
        // onContextItemSelected decodes. The info entry appears only for a real item, and the
        // ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio288590_activity_title);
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
        // Parent screen names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings page. resultCode isn't consulted; canWrite
        // is checked again instead. If writing is now allowed, a valid pending request goes on to
        // the storage check; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermissionCheck(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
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
        // Prev and next go to the service when it plays this list; otherwise they move the local
        // current index and redraw rows, or toast when there is no playlist. Play sends this
        // screen's list and current index. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
        // ALL_TRACKS.
        if (view != null) {
            switch (view.getId()) {
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(),
                                null,
                                Audio288590.this,
                                audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio288590.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.play:
                    if (audioService != null) {
                        // Play replaces the service's playlist with this screen's list, which may
                        // be null, and starts it at the list's current index, or 0 when there is
                        // no list, with PLAYER_TYPE 0.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null,
                                Audio288590.this,
                                audioService.getClass());

                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", trackIndex);

                        intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                                null,
                                Audio288590.this,
                                audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),
                                null,
                                Audio288590.this,
                                audioService.getClass()));
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(),
                                null,
                                Audio288590.this,
                                audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio288590.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // The toggle reads the stored mode, not the playlist's field, so it follows
                    // what the icon shows.
                    if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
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
                    }
                    break;
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The group id selects the action and the item id is the track index. Groups 14 and 15
        // play; 16 and 17 pause or stop only the service's current track; 1 to 3 set sounds; 6
        // shows info; 4 shares; 11 and 12 download; 13 cancels; 19 deletes; 18 resets progress.
        boolean handled = true;

        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 14:
                    playTrackAt(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                        // Pause is sent only when the chosen row is the track the service is on in
                        // this list; startIndex and auto-play are reset first.
                        if (currentPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null,
                                    Audio288590.this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean currentPlaylist = playlist.matches(audioService.getPlaylist());
                        if (currentPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null,
                                    Audio288590.this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                case 1:
                    if (ringtoneMenuEnabled) {
                        // Setting a sound takes two steps: the WRITE_SETTINGS grant, through the
                        // settings page and onActivityResult, then the storage permission check.
                        // The type and track wait in the pending fields in between.
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, itemId);
                        }
                        else {
                            setRingtoneWithPermissionCheck(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, itemId);
                        }
                        else {
                            setRingtoneWithPermissionCheck(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, itemId);
                        }
                        else {
                            setRingtoneWithPermissionCheck(3, itemId);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            // The item is parked in pendingTrackItem and progress dialog 3 is
                            // shown; onPrepareDialog for id 3 starts the matching metadata task.
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String title = buildTrackLabel(item);
                                if (title.length() == 0) {
                                    // The app label fills in when buildTrackLabel yields nothing.
                                    title = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        // Downloads only downloadable, non-live items. With the cache service
                        // bound it is called directly; otherwise a DOWNLOAD intent with FROM_URI
                        // and AUTOPLAY true starts the service.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
                                        null,
                                        Audio288590.this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        // Same as the entry above, but with auto-play off, so the file is cached
                        // without starting playback.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
                                        null,
                                        Audio288590.this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // Deletes the cached copy directly when bound, otherwise through a
                            // DELETE intent to the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                            else {
                                Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE",
                                        null,
                                        Audio288590.this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean byService = false;

                        // For the service's current track, playback seeks to 0 and the cached
                        // progress is reset too. For any other track only the cached progress is
                        // reset, which needs the cache service. Rows redraw whenever either branch
                        // ran.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            byService = true;

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            byService = true;
                        }

                        if (byService) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the control bar and listeners, the list, and restored dialog and menu state,
        // then builds the playlist directly or through the playlist manager.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio288590_activity_title);

        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            // The stub is inflated with music_controls. NO_ID as the inflated id lets the inflated
            // root keep the id from its own layout; if inflation returns nothing, the stub is
            // hidden.
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(View.NO_ID);
            View controlsInflated = controlsView.inflate();
            if (controlsInflated == null) {
                controlsView.setVisibility(View.GONE);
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(Audio288590.this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must supply the recycler view; it is dereferenced right away and relied on by
        // playTrackAt and the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        // These keys mirror onSaveInstanceState, so a recreated screen can reopen the info dialog,
        // restart a pending fetch, restore the title and keep the refresh action state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoSource = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // If the manager is idle, an expandable list is loaded from its saved file, and a fixed
        // list is built at once from the resource arrays with the stored modes. If the manager is
        // busy, its broadcast will deliver the list later.
        if (!Audio288590_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio288590_track_types,
                    R.array.Audio288590_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A maxAge of 0 instead of 86400000 ms, one day, is passed when an info dialog was
                // showing or a fetch was pending before recreation.
                long maxAge = showingTrackInfo || pendingTrackItem != null ? 0 : 86400000;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio288590/playlist_772388_703316_288590";

                expander = expander.fromResources(this,
                        R.array.Audio288590_track_files,
                        R.array.Audio288590_track_titles,
                        R.array.Audio288590_track_descriptions,
                        R.array.Audio288590_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // On a fresh start the flags are computed here; after recreation they were restored
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio288590_track_types,
                        R.array.Audio288590_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio288590_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Icons take the toolbar theme's colors until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs built here are cached by id and reused by showDialog; onPrepareDialog refreshes
        // them on each show, and removeDialog forces a rebuild. Id 2 is the track info dialog, id
        // 3 the fetch progress dialog.
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the running fetch and
                        // forgets the item, so no late result pops up the info dialog.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is forced onto the toolbar with an icon; otherwise
        // it is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists; a deferred spinner request is
        // applied once the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running metadata task is cancelled so its callback doesn't touch a destroyed screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Shuffle entries report unhandled, and repeat entries do so without a playlist, so the
        // superclass also sees those selections.
        boolean handled = true;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before the expansion so the rebuilt list can scroll
                // back to it.
                savePlaylistState();
                startPlaylistExpand();
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                String title = "";

                // The service's now-playing text is preferred unless it equals the no_track
                // string; a remote current item adds its URI. Without a track in the service, the
                // screen's current item is labelled, and the app label is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {

                        title = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item.uri;
                    }
                }
                else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        title = buildTrackLabel(playlist.getCurrentItem());
                    }
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            Audio288590.this,
                            audioService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // List position and player state are saved on every pause, so a later refreshAdapter can
        // scroll back.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For dialog 2, each section (title, artist, album, year, stream data, description) is
        // filled from the trackInfo fields. The heading, divider and text of a section show only
        // when its text is non-empty. An empty title shows track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    }
                    else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling earlier would have no content height to move
                            // through.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // For dialog 3, a live stream fetches stream metadata when its URI is new. A URI
                // equal to the last failed source goes straight to the dialog with empty info.
                // Files and assets read their tags through a metadata task.
                boolean isLiveStream = item.type.isLiveStream();
                if (isLiveStream) {
                    if (isNewSource(item.uri)) {
                        pendingTrackItem = item;

                        // A failed fetch records its URL, so the next request for the same stream
                        // skips the network; a result goes through showTrackInfoDialog.
                        MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onError(String url, int errorCode) {
                                lastTrackInfoSource = url;
                            }

                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                showTrackInfoDialog(item, trackInfo);
                            }
                        };

                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                        pendingTask = metadataFetchTask;
                        metadataFetchTask.execute(item.uri);
                    }
                    else {
                        showTrackInfoDialog(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    // Handles both asset and file results. It shows dialog 2 itself rather than
                    // through showTrackInfoDialog, which would blank the artist, album and year
                    // taken from the tags.
                    TrackInfoCallback fileListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo metadata) {
                            // A file that can't be read shows the title and description only;
                            // otherwise its tags fill artist, album and year.
                            if (metadata == null) {
                                showTrackInfoDialog(item, null);
                                return;
                            }
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            trackInfoArtist = metadata.artist;
                            trackInfoAlbum = metadata.album;
                            trackInfoYear = metadata.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    String uri = item.uri;
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(fileListener);
                        pendingTask = task;

                        try {
                            String folder = (playlist != null ? playlist.folder : null);
                            // The asset path joins the playlist folder and the URI when the folder
                            // is non-empty. Example: folder "music" and URI "a.mp3" give
                            // "music/a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ?
                                    folder + "/" + uri :
                                    uri;

                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException iox) {
                            iox.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(fileListener);
                        pendingTask = fileMetadataTask;

                        fileMetadataTask.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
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
        // Each time the menu is shown, the checked shuffle and repeat entries are set from the
        // stored modes, so they match the toolbar icons.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                int selectedId = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                MenuItem menuItem = subMenu.findItem(selectedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int selectedId;
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(selectedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 come from setRingtoneWithPermissionCheck, and 3 maps to type 4, the
        // alarm. The pending fields are cleared afterwards on every path, whether the permission
        // was granted or denied.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists, a returning screen re-runs the expansion when the manager reports
        // EXPANDED, or reloads the file with a one-day max age when it reports SAVED.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio288590_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The info dialog's scroll offset is read live from its scroll view; the other values are
        // stored as held and read back in onCreate.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastTrackInfoSource);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read on every start.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // The player binds with the START action and PLAYER_TYPE 0 unless already bound or
        // requested. onServiceConnected then refreshes the seek bar once the service arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent bindIntent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            bindIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
            bindService(bindIntent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; its connection switches to this screen's cache
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if its field is null. The filters add
        // CATEGORY_DEFAULT to their actions.
        if (controlReceiver == null) {
            IntentFilter controlFilter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
            controlFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            controlFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
            controlFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
            controlFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
            controlFilter.addCategory(Intent.CATEGORY_DEFAULT);

            controlReceiver = new AudioServiceReceiver();
            if (controlReceiver != null) {
                registerReceiver(controlReceiver, controlFilter);
            }
        }

        if (ringtoneServiceReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneServiceReceiver = new SetRingtoneReceiver();
            if (ringtoneServiceReceiver != null) {
                registerReceiver(ringtoneServiceReceiver, ringtoneFilter);
            }
        }

        if (playlistServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288590.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288590.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288590.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistServiceReceiver = new PlaylistManagerReceiver();
            if (playlistServiceReceiver != null) {
                registerReceiver(playlistServiceReceiver, intentFilter);
            }
        }

        // Until the player connects, audioService may be null, and the bar stays disabled.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved to its file unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio288590_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both services are unbound and the receivers unregistered, mirroring onStart. Resetting
        // serviceBindRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (controlReceiver != null) {
            unregisterReceiver(controlReceiver);
            controlReceiver = null;
        }

        if (ringtoneServiceReceiver != null) {
            unregisterReceiver(ringtoneServiceReceiver);
            ringtoneServiceReceiver = null;
        }

        if (playlistServiceReceiver != null) {
            unregisterReceiver(playlistServiceReceiver);
            playlistServiceReceiver = null;
        }

        // Blinking stops and the time view is left visible, so the screen doesn't come back with
        // the time hidden.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cached views are dropped so onStart and the receivers look them up again; the spinner is
        // removed last.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int buttonColor) {
        // A title color of -1 leaves the control bar's background alone; the button color goes to
        // applyThemeColors, where -1 again means the theme's colors.
        if (titleColor != -1) {
            toolbarColor = titleColor;

            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(buttonColor);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED and EXPANDED both adopt the manager's current playlist, apply the stored
            // modes, sync the service, rebuild the list and icons, and give the service the new
            // list if it had none or matched the old one. LOADED also saves and restarts the
            // blink. NOT_LOADED starts an expansion, and ERROR_EXPANDING hides the spinner.
            if ("com.selroren.dsfchgktjigbf.Audio288590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // This is judged before playlist is replaced, against the old list; the
                    // service then receives the new one below.
                    if (servicePlaylist == null
                            || servicePlaylist.matches(playlist)) {

                        wasPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio288590_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // A freshly loaded list is written back through the manager right away.
                    savePlaylistToFile();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // If the service is paused on this list, the time display starts blinking.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null
                            || servicePlaylist.matches(playlist)) {

                        wasPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio288590_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288590.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusOrdinal = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
                if (statusOrdinal != null) {
                    // The STATUS extra holds an enum name; valueOf throws IllegalArgumentException
                    // for an unknown one.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusOrdinal);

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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this screen's list, so another
            // screen's playback doesn't move these controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
                    String stateChangeValues = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
                    intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateChangeValues);

                    switch (state) {
                        case Stopped:
                            // On stop the bar and time reset to zero, buttons show play, and
                            // blinking ends. The title is blanked unless it already shows the
                            // no_track text.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // While preparing, the title comes from the service and the pause button
                        // shows. Blinking stops and the position resets to "0:00".
                        case Preparing:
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

                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws rows and reruns cache reconciliation, so row
                    // status icons follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    updateCacheStates();
                }
                else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are applied only while a seek bar is cached, which onStop
                    // clears.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);

                        String currentPositionText = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(currentPositionText);
                    }
                }
                else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Example: text "Song" arrives while
                    // the service is stopped and the title isn't no_track, so the title is set to
                    // "".
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
                    // A player error message takes over the title area.
                    String message = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
}
