/*
 * Runs an audio playlist screen: it lists tracks in a RecyclerView, drives an AudioService with
 * start-service intents and bound calls, and offers per-track context actions for sound settings,
 * sharing, track info, downloads and cache control. onStart binds the player and cache services
 * and registers three broadcast receivers, and onStop releases all of them; the connection
 * callbacks fill audioService and cacheService in between. The playlist is either built in
 * onCreate from resource arrays or loaded and expanded by Audio287608_PlaylistManager, whose
 * broadcasts replace the playlist field and pass it to the service. Shuffle and repeat modes live
 * in a private preferences file and are read back on every query, while scroll position and player
 * state go to the activity's own preferences. A CacheStateTask brings cache entries in line with
 * the player state when the cache service connects and on playback state broadcasts.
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
import android.content.res.Resources;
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
 * Acts as the click listener for the control buttons and implements PlaylistAdapter's two listener
 * interfaces, whose callbacks are onItemClick and onCreateTrackContextMenu; the activity itself is
 * passed to the PlaylistAdapter constructor in refreshList.
 */
public class Audio287608 extends AndromoActivity
                         implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                    PlaylistAdapter.TrackContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it about this
     * activity with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Named preferences file that holds only REPEAT_MODE and PLAYLIST_MODE; scroll and player
     * positions go to getPreferences instead, so the two sets of keys never share a file.
     */
    private static final String PREF_FILE = "com.selroren.dsfchgktjigbf.AudioActivity";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, well inside int range; it is the maximum playlist age
     * passed to startPlaylistLoad on a plain launch and in onRestart.
     */
    private static final int DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Request codes for the storage permission; requestRingtonePermission passes its category
     * straight to requestPermissions, and onRequestPermissionsResult switches on the same three
     * values to pick the ringtone type.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it lies
     * outside 1 to 3, so it cannot be mistaken for a storage permission request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; showing
     * DIALOG_GETTING_TRACK_INFO is what starts a metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids: onContextItemSelected picks the action from getGroupId while the
     * item id carries the track position, so one menu item encodes both.
     */
    private static final int CONTEXT_MENU_CATEGORY_RINGTONE = 1;
    private static final int CONTEXT_MENU_CATEGORY_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_CATEGORY_ALARM = 3;
    private static final int CONTEXT_MENU_CATEGORY_SHARE = 4;
    private static final int CONTEXT_MENU_CATEGORY_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CATEGORY_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_CATEGORY_PRELOAD = 12;
    private static final int CONTEXT_MENU_CATEGORY_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_CATEGORY_PLAY = 14;
    private static final int CONTEXT_MENU_CATEGORY_PLAY_FROM_URI = 15;
    private static final int CONTEXT_MENU_CATEGORY_PAUSE = 16;
    private static final int CONTEXT_MENU_CATEGORY_STOP = 17;
    private static final int CONTEXT_MENU_CATEGORY_RESET = 18;
    private static final int CONTEXT_MENU_CATEGORY_DELETE = 19;
    /**
     * Keys in getPreferences written by savePosition; refreshList reads KEY_LIST_INDEX back to
     * restore the scroll position.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    /**
     * Bundle keys from here down are written in onSaveInstanceState and read back in onCreate when
     * the activity is recreated.
     */
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and searched by id in
     * onPrepareDialog and onSaveInstanceState; null until that dialog has been created.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel; onPrepareDialog fills the
     * views only while it is set, and onCreate uses it to request a zero playlist age.
     */
    boolean showingTrackInfo;
    /**
     * Saved vertical scroll of the description text, reapplied by a posted scrollTo in
     * onPrepareDialog; showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of a live stream for which no metadata fetch should run: isNewHtml returns false for it,
     * and onPrepareDialog then shows the dialog without stream data. Declared volatile, so a write
     * on any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * Item whose track info is being fetched; non-null means a fetch is pending, which is why
     * onSaveInstanceState stores it and onCreate counts it as pending track info.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, cancelled with interruption when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * -1 means the label id is not resolved yet; onCreate looks it up once, and both share actions
     * use it for their fallback text.
     */
    int appLabelId = -1;
    private int toolbarColor;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; onServiceDisconnected leaves it in
     * place, so serviceBound is the flag that tells whether the binding is still live.
     */
    private AudioService audioService;
    /**
     * The three receivers below are created and registered in onStart and unregistered and nulled
     * in onStop; the null checks keep registration to once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cache service from cacheConnection, used directly while bound; the download, preload and
     * delete actions fall back to start-service intents when it is null.
     */
    private AudioCacheService cacheService;
    private CacheStateTask cacheStateTask;
    /**
     * The list this screen shows; after onServiceConnected or a manager broadcast it may be the
     * very object the player service holds.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set when the player binding connects and cleared in onServiceDisconnected and onStop;
     * onStart and playTrack check it before binding.
     */
    private boolean serviceBound = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to a service, cast the IBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A player already paused at connect time gets the blinking time label, just as a
            // Paused broadcast would start it.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkHandler != null) {
                blinkHandler.start();
            }
            // Three cases: the service has no or an empty playlist and gets this one without
            // autoplay; the service holds a matching list and this screen adopts that object, so
            // both sides share one current index and state; or the service plays another list,
            // which is left alone, and isPlayingPlaylist stays false.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Taking the service's instance and pointing the adapter at it keeps the row
                    // highlights in step with what the service changes.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Icons are redrawn from the stored modes now that the service exists.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service, read through serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache file name is set first, so the state task started next queries the cache
            // after the switch.
            cacheService.switchCache("Audio287608_cache.dat");
            updateCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible while playback is paused;
     * starting from blinkOn false, the first tick hides the label and the second shows it. Every
     * place that stops the timer also sets the label VISIBLE, since a stop can land on the hidden
     * phase.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private SeekBar seekBar;
    private TextView titleView;
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so posts from task
     * callbacks and dialog code run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and elapsed time label once, then posts itself again after 1000 ms only
     * while the service reports playing, so the loop ends on its own at the first tick after
     * playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar gets -1, which ProgressBar
                    // clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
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
    /**
     * True when the refresh spinner was requested before refreshMenuItem existed;
     * onCreateOptionsMenu applies it later, and it survives recreation through the saved state.
     */
    private boolean refreshProgress;
    private boolean pendingRefresh;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set true only for an expandable
     * playlist, or restored from saved state.
     */
    private boolean needRefresh;
    /**
     * Refresh item found in onCreateOptionsMenu, or null when the menu is not built yet or refresh
     * was removed; showRefreshButton and hideRefreshButton check it to decide whether to act now
     * or defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the playlist comes through the playlist manager rather than only the resource
     * arrays; it gates loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private int rotation = -1;
    /**
     * Tint for active icons and text; onCreate replaces it through applyToolbarColor(-1) when the
     * theme resolves a toolbar theme, and onToolbarSwatchReady can replace it again.
     */
    private int iconColor = -536870913;
    /**
     * Tint for the inactive shuffle and repeat states, derived from iconColor in
     * applyToolbarColor.
     */
    private int dimColor = -536870913;
    private CacheLoader cacheListener;
    /**
     * Set when onStart or playTrack calls bindService and cleared in onStop, so onStart does not
     * bind a second time while the first connection is still on its way.
     */
    private boolean serviceStarting = false;
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick toggles replace the text of the toast on screen
     * instead of queueing new ones.
     */
    private Toast toast = null;
    /**
     * These flags gate the matching context menu entries twice: when onCreateTrackContextMenu
     * builds the menu and again when onContextItemSelected runs the action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Permission flow state: the ringtone type (1 to 3) and the track position to act on once a
     * permission answer arrives; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Builds the share text as "title (artist, album, year)" with empty parts left out. For
     * example, title "Song" with only year "2000" gives "Song (2000)". With no title, the uri is
     * used and the metadata is skipped. The uri is appended only when the item isRemote.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                    label = title;
                }
            } else {
                label = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    // With all three parts the order is artist, album, year: title "Song", artist
                    // "A", album "B" and year "C" give "Song (A, B, C)".
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum)
                            label += ", " + album;
                        if (hasYear)
                            label += ", " + year;
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear)
                            label += ", " + year;
                    } else if (hasYear)
                        label += year;
                    label += ")";
                }
                // Only the titled branch appends the uri, separated from a non-empty label by one
                // space.
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
        }
        // The finished label is the format argument of the listening_to string, so every path, a
        // null item included, goes through that resource.
        return getString(R.string.listening_to, label);
    }

    /**
     * The category doubles as the permission request code, and the index carries the track
     * position. Both are stored so onRequestPermissionsResult can finish the action. Every exit
     * path that does not wait for a result resets them to -1.
     */
    private void requestRingtonePermission(int category, int index) {
        pendingPermissionType = category;
        pendingTrackIndex = index;
        // Without storage permission the action cannot run yet; the pending pair stored above is
        // what lets the answer finish it later.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and only
            // its OK button issues the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingPermissionType rather than the category parameter,
                                // so the request code matches whatever is pending when OK is
                                // pressed.
                                ActivityCompat.requestPermissions(Audio287608.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            // The negative button lands here because showPermissionDialog wires
                            // both buttons to this listener; declining clears the pending pair so
                            // no stale action runs later.
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
            } else {
                // The answer comes to onRequestPermissionsResult with the category as request
                // code, while the track index waits in pendingTrackIndex.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        category);
            }
        } else {
            // Permission already held: act at once and clear the pending pair, since no callback
            // will follow.
            switch (category) {
                case PERMISSION_SET_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_SET_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_SET_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings before the storage step. OK opens the system
     * screen with REQUEST_WRITE_SETTINGS; onActivityResult then checks canWriteSettings and, with
     * the pending pair still set, continues into requestRingtonePermission. The negative button or
     * dismissing the dialog clears the pair.
     */
    private void requestWriteSettingsPermission(int category, int index) {
        pendingPermissionType = category;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri names this app, so the settings screen opens on its own
                        // entry.
                        intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * an outside tap reaches only the cancel listener, so callers clear their state in both.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Asks Audio287608_PlaylistManager to load the saved JSON playlist file, with the caller's max
     * age as an extra: onCreate passes DAY_IN_MILLISECS on a plain launch and 0 when track info
     * was showing or pending, and onRestart passes DAY_IN_MILLISECS. The answer arrives as a
     * PlaylistManagerReceiver broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio287608.PlaylistManager.action.LOAD", null,
                this, Audio287608_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                "Audio287608_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Takes fetched metadata, from any thread, and shows it. The pending task and item are cleared
     * at once; the dialog work is posted to handler so it runs on the main thread, where it closes
     * the progress dialog, builds the texts and shows DIALOG_TRACK_INFO for onPrepareDialog to
     * fill.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 shoutcast) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String delim = System.getProperty("line.separator");
                    // != is a reference test, so only the exact object returned by
                    // TrackInfo2.empty() counts as no stream data; any other non-null object adds
                    // the song title and a status block.
                    if (shoutcast != null && shoutcast != TrackInfo2.empty()) {
                        if (shoutcast.getSongTitle().length() > 0) {
                            // Example: item title "Radio" with song title "Tune" gives "Radio", a
                            // blank line, then "Tune".
                            trackInfoTitle = item.title + delim + delim + shoutcast.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status block is five lines joined by the platform line separator:
                        // online or offline, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        String status = shoutcast.online != 0?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        status += delim;
                        status += getString(R.string.metadata_current_listeners,
                                shoutcast.currentListeners, shoutcast.uniqueListeners);
                        status += delim;
                        status += getString(R.string.metadata_peak_listeners,
                                shoutcast.peakListeners);
                        status += delim;
                        status += getString(R.string.metadata_max_listeners,
                                shoutcast.maxListeners);
                        status += delim;
                        status += getString(R.string.metadata_bitrate, shoutcast.bitrate);
                        trackInfoShoutcast = status;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty so onPrepareDialog hides those three
                    // sections; the description comes from the item itself and the scroll starts
                    // at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The steps of showTrackInfo that the track-info helpers (Audio287608TrackInfoCallback,
    // Audio287608ShowInfoRunnable) take one by one
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * Clears only trackInfoItem, the same step showTrackInfo takes right after clearing the task.
     */
    void updateTrackInfoViews() {
        trackInfoItem = null;
    }

    /**
     * Resets the saved description scroll to the top, as showTrackInfo does before showing the
     * dialog.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * A null uri is never new; with lastBadHtml null every non-null uri is new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound and a file exists at the path it gives for the
     * uri; the cache state task runs this on its background thread for every cached entry.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Gives "audio_event", the lower-cased type name followed by the suffix.
     */
    private static String getEventCategory() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles the music control bar. Play, pause and stop reach the service only through
     * start-service intents with its own action names and do nothing before it connects. Previous
     * and next go through the service only when it plays this playlist; otherwise they move this
     * list's cursor and redraw the rows, and with no playlist they show an error.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist over first, so pressing it switches the
                    // service to this screen's list even if another was playing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio287608.this, audioService.getClass());
                    // The track index comes from the playlist cursor, or 0 when there is no
                    // playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", trackIndex);
                    // The player type extra is 0 here, the same value onStart binds with.
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventCategory();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio287608.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio287608.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio287608.this, audioService.getClass());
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
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio287608.this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two modes; any mode other than SEQUENTIAL counts as on
                // and switches to off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                switch (savedRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventCategory();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the controls and the list, restores saved track info and refresh state, then gets the
     * playlist in one of three ways: wait for a load or expansion already running in the manager,
     * ask the manager to load the saved file, or build it at once from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio287608_activity_title);

        // The control bar comes from a ViewStub; NO_ID leaves the inflated root with the id set in
        // the music_controls layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when null, and updateControlButtons does the same, so either
        // may run first.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // If view was in the layout file...
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        // If view was in the layout file...
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        // If view was in the layout file...
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        // If view was in the layout file...
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        // If view was in the layout file...
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        // If view was in the layout file...
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler list is looked up without a null check, so the layout must contain it;
        // fixed size and a vertical LinearLayoutManager are set before any adapter arrives in
        // refreshList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Specifying a LinearLayoutManager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        // Records whether a fetch or an open info dialog was saved; together with showingTrackInfo
        // it makes the playlist load below use a zero max age.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            // onSaveInstanceState writes this key only while a fetch is pending, so a missing key
            // gives null here.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            trackInfoPending = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The saved title is shown at once, before any service connection, so the bar keeps
            // its text across rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Spinner, refresh item and expandable flags come back from the bundle; the manager
            // branch below keeps them and computes fresh values only without saved state.
            refreshProgress = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        // pendingRefresh starts false on every create; onServiceConnected and refreshList act on
        // it only when it is true.
        pendingRefresh = false;

        // A load or expansion already running, for example one started before rotation, reports
        // through PlaylistManagerReceiver, so no second request is made; the spinner comes back
        // only for an expansion.
        if (Audio287608_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Fresh start only: needRefresh and playlistExpandable both take the result of
                // isExpandable, so the refresh item is kept exactly for expandable playlists.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio287608_track_types, R.array.Audio287608_track_files);
            }
            if (Audio287608_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        } else {
            // No manager work in flight: expandable playlists are loaded from the saved file,
            // others are built now from resources and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio287608_track_types, R.array.Audio287608_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: a fresh launch has both flags false and accepts a playlist up to
                // 86,400,000 ms old; a recreation with the info dialog open asks with 0.
                long maxAgeMilliseconds = !showingTrackInfo && !trackInfoPending ? DAY_IN_MILLISECS : 0L;
                startPlaylistLoad(maxAgeMilliseconds);
            } else {
                // Resource path: the expander reads files, titles, descriptions and types from the
                // arrays, takes the stored shuffle and repeat modes and this class name, and
                // builds the playlist synchronously.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio287608/playlist_772388_703316_287608";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio287608_track_files,
                        R.array.Audio287608_track_titles,
                        R.array.Audio287608_track_descriptions,
                        R.array.Audio287608_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display an ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The current rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Icons get theme colors now; onToolbarSwatchReady may repaint them once a swatch color is
        // known.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: this runs the first time an id is shown, and the Dialog is reused
     * afterwards until removeDialog drops it, while onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        // The info dialog keeps its view in trackInfoView; OK and cancel both clear
        // showingTrackInfo so onPrepareDialog and the saved state stop treating it as open.
        case DIALOG_TRACK_INFO: // tracking info dialog
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
        case DIALOG_GETTING_TRACK_INFO: // getting track info
            // Indeterminate progress shown while a metadata task runs.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the task with interruption and clears the pending item;
            // removeDialog forces a new dialog next time, so the next show runs onPrepareDialog
            // again and starts a new fetch.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Fills the info dialog, or, for the progress dialog, starts the metadata fetch that ends in
     * showTrackInfo or one of the helper runnables.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Views are filled only while showingTrackInfo is set and the view exists, so a dialog
            // restored without data keeps its old content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headerView;
                View headerLineView;
                TextView textView;

                // Artist, album, year, stream status and description repeat one pattern: a
                // non-empty text shows its heading, divider line and text; a null or empty one
                // hides all three with GONE, so no space is left. Any of these views may be absent
                // from the layout, hence the null checks.
                headerView = trackInfoView.findViewById(R.id.artist_heading);
                headerLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (headerLineView != null) {
                        headerLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (headerLineView != null) {
                        headerLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                headerLineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (headerLineView != null) {
                        headerLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (headerLineView != null) {
                        headerLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                headerLineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (headerLineView != null) {
                        headerLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (headerLineView != null) {
                        headerLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                headerLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (headerLineView != null) {
                        headerLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (headerLineView != null) {
                        headerLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                headerLineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (headerLineView != null) {
                        headerLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted to the ScrollView so it runs after layout, when the
                        // description has a height; a scrollTo before layout could not reach
                        // trackInfoScrollY.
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
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (headerLineView != null) {
                        headerLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Reads the item set by the context menu or restored from the saved state; with none,
            // a toast runnable is posted instead of a fetch.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams: a uri other than lastBadHtml starts MetadataFetchTask on the uri;
                // one equal to it skips the fetch and shows the dialog with empty stream data.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        Audio287608DownloadListener urlCallback = new Audio287608DownloadListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(urlCallback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Files and assets report through the track info callback, which holds this
                    // activity and the item.
                    trackInfoItem = item;
                    Audio287608TrackInfoCallback fileCallback = new Audio287608TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(fileCallback);
                        trackInfoTask = assetTask;
                        try {
                            // The asset path is the uri, placed under the playlist folder when one
                            // is set: folder "music" with uri "a.mp3" opens "music/a.mp3".
                            String name = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            if (folder != null && !"".equals(folder))
                                name = folder + "/" + item.uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio287608ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Other non-stream items are read by FileMetadataTask from their uri.
                        FileMetadataTask fileTask = new FileMetadataTask(fileCallback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio287608ToastRunnable(this));
                }
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with iconColor; SEQUENTIAL and any other
     * value reset the shuffle drawable and tint it with dimColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            Resources resources = getResources();
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(
                            resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(
                            resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS share the repeat drawable and differ only in tint, dimColor against
     * iconColor; ONE_TRACK switches to the repeat-one drawable in iconColor. Any other value is
     * drawn like OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            Resources resources = getResources();
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                            resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(
                            resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, this playlist, the icon and the
     * preferences file. getRepeatMode reads the preferences first, so the commit here is what
     * every later query sees. A null or empty message shows no toast, which is how the menu items
     * call it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences;
        preferences = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor;
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the value is stored before the toast and before
                // any later getRepeatMode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's playlist when present, then
     * stores it. Turning shuffle on reshuffles this list; the service's list is reshuffled only
     * when hasSameOrder says its order differs from this one, or when this screen has no playlist.
     * Turning it off reorders neither list here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences;
        preferences = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor;
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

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
     * Runs each time the menu opens and checks the shuffle and repeat radio items that match the
     * stored modes, so the menu follows changes made through the control bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                // Only SEQUENTIAL maps to the off item; every other mode checks the on item.
                MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    // An unmatched mode checks the off item.
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, then trims it: share is shown as an action when shareMenuVisible
     * and removed otherwise; refresh stays only when needRefresh. A spinner requested earlier
     * through refreshProgress is applied here, the first moment refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true for the items it fully handles; the shuffle items leave result false, so
     * super.onOptionsItemSelected also sees them, and the repeat items count as handled only when
     * a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        switch (item.getItemId()) {
        case R.id.share: {
            // Launch share activity
            String item_title = "";
            // Share text, first choice: the service's now-playing text wrapped in listening_to,
            // unless it is empty or equals no_track, with the uri of a remote current item
            // appended.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
                    item_title = getString(R.string.listening_to, title);
                }
                AudioItem audio = audioService.getCurrentItem();
                if (audio != null && audio.isRemote()) {
                    if (item_title.length() > 0) {
                        item_title += " ";
                    }
                    item_title += audio.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                item_title = buildTrackLabel(playlist.getCurrentItem());
            }
            // Last resort: listening_to with the app's label, so the shared text is never empty.
            if (item_title.length() == 0) {
                item_title = getString(R.string.listening_to,
                        AppInfo.getLabel(this, appLabelId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // Add data to share.
            shareIntent.putExtra(Intent.EXTRA_TEXT, item_title);
            // Launch system share.
            startActivity(shareIntent);
            result = true;
            break;
        }
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
        }
        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;
        }
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        }
        case R.id.goto_current_track: {
            // Shows a toast only; the list is not scrolled.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        }
        case R.id.refresh: {
            // Scroll position and player state are saved before the expansion replaces the list,
            // so refreshList can return to the saved row.
            savePosition();
            expandPlaylist();
            getEventCategory();
            getActivityTitleForAnalytics();
            result = true;
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio287608.this, audioService.getClass());
                startService(intent);
            }
            result = true;
            break;
        }
        default:
            break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the playlist through the manager. The intent carries the resource array ids, the
     * JSON file name and a save-after-expanding flag; the answer comes as PLAYLIST_EXPANDED, or as
     * ERROR with ERROR_EXPANDING status, and both hide the spinner shown at the end here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio287608.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio287608_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio287608/playlist_772388_703316_287608";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The expander, built with the stored modes, is handed over through the manager's static
        // setter, since only ids and names travel in the intent.
        Audio287608_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio287608_track_files);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio287608_track_titles);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio287608_track_descriptions);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio287608_track_types);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                "Audio287608_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Reads the stored repeat mode, OFF when the key is absent. valueOf needs an exact constant
     * name and throws IllegalArgumentException for any other stored text. The fallback chain
     * below, playlist then service then OFF, runs only when no mode came from preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Mirrors getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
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
     * Shows the spinner action view on the refresh item when it exists; before the menu is built,
     * refreshProgress remembers the request and onCreateOptionsMenu applies it.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
            refreshProgress = false;
        }
        else {
            refreshProgress = true;
        }
    }

    /**
     * Removes the spinner and drops any deferred request.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgress = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A color of -1 leaves the control bar background unchanged; bodyTextColor goes to
     * applyToolbarColor, where -1 likewise means the toolbar theme's text color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(bodyTextColor);
    }

    /**
     * Picks iconColor from the given color, or from the toolbar theme's text color when it is -1,
     * and derives dimColor as the theme's secondary color for that iconColor; without a toolbar
     * theme dimColor equals iconColor, and with -1 and no theme iconColor keeps its earlier value.
     * Play, pause, previous, next and the labels get iconColor; shuffle and repeat start dim until
     * their update methods repaint them.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            iconColor = color;
        }
        dimColor = iconColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), iconColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(iconColor);
        }

        TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(iconColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(iconColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(iconColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(dimColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(dimColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(iconColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio287608_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any metadata task so its callback finds nothing pending, and drops the service
     * reference; bindings and receivers were already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Position is saved on every pause so refreshList can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible (NO_POSITION), plus this
     * playlist's player state name and current index, in the activity's own preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences;
            preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor;
                editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Back from the stopped state, an expandable playlist is brought up to date after an ad
     * refresh: EXPANDED status expands it again and SAVED reloads the saved file up to a day old;
     * other statuses start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio287608_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DAY_IN_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track info and refresh state for onCreate. The fetch item is written only when
     * non-null, and the scroll offset only while the info dialog is showing, read live from its
     * ScrollView; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (trackInfoItem != null) {
            state.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }
        state.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        state.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshProgress);
        state.putBoolean(KEY_NEED_REFRESH, needRefresh);
        state.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Connects to the services and broadcasts for the visible lifetime; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode preference is read again on every start.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The START intent names the service and is the bind intent; BIND_AUTO_CREATE creates the
        // service if needed, and playerConnection finishes the setup when it connects.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null,
                                        Audio287608.this, AudioService.class);
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside; its connection switches to this screen's cache
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start because onStop unregisters and nulls it.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter2);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.selroren.dsfchgktjigbf.Audio287608.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter2.addAction("com.selroren.dsfchgktjigbf.Audio287608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter2.addAction("com.selroren.dsfchgktjigbf.Audio287608.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter2.addAction("com.selroren.dsfchgktjigbf.Audio287608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter2.addAction("com.selroren.dsfchgktjigbf.Audio287608.PlaylistManager.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter2);
            }
        }
        // Before the first connection audioService is null and the bar is disabled;
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * Ties the seek bar to the service. The bar is looked up each time, since onStop drops it. It
     * is enabled only while the service plays this playlist; with a current track its maximum is
     * the duration, position and total labels are set, and the progress loop starts if playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    int progress;
                    // The title is rewritten only when titleView is null; playTrack and onStop
                    // null it to force this.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    progress = audioService.getPosition();
                    // -1 from getPosition, and below from getDuration, shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    progress = audioService.getDuration();
                    if (progress != -1) {
                        setTotalTime(TimeFormatter.format(progress));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service still plays this
                        // playlist; the elapsed label follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Play and pause buttons follow the service's playing state.
                updateControlButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True when the service is connected and its playlist matches this one; the receiver, the seek
     * bar, previous and next use it to ignore a service busy with another list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * plays this playlist, play otherwise.
     */
    private void updateControlButtons(boolean playing) {
        boolean isPlaying = (playing && isPlayingPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText keeps the shown text for onSaveInstanceState and for the stopped-state checks in
     * AudioServiceReceiver.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Hands this playlist to the manager through its static setter and asks it to write the JSON
     * file; runs when a load completes and in onStop.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio287608.PlaylistManager.action.SAVE", null,
                this, Audio287608_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                "Audio287608_playlist.json");
        Audio287608_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts one track of this list. The cursor moves even with no service. The item is looked up
     * through the adapter, so index is an adapter position, and nothing is sent when that gives no
     * item or the service is not connected. The whole playlist goes to the service with autoplay
     * off and the index in the PLAY intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio287608.this, audioService.getClass());
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping titleView makes updateSeekBar rewrite the title for the new track.
            titleView = null;
            // Without a live binding the same PLAY intent is used to bind, and onServiceConnected
            // updates the bar; with one, the bar is updated now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    // Hands a newly loaded playlist to the player service, keeping its current track when possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist the new list is set directly. Callers have already stored
            // newPlaylist in the playlist field, so this compares the service's list with the new
            // one.
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing a different list is left untouched.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only while it points, in the new list, at the
                    // item the service reports as current; otherwise the current item is looked up
                    // in the new list, first as an item and then by its uri, and -1 means no match
                    // was found.
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own cursor.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied so the list reflects what the service is doing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts into the controls; every broadcast is ignored unless the service
     * plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
                    intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to name a PlaybackState constant; a missing or
                    // unknown name throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                    // Preparing: new title, the pause button, a steady time label and a bar reset
                    // to 0 while the track loads.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // onStop drops seekBar, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControlButtons(false);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Stopped clears the title unless it already shows no_track.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing: updateSeekBar sets the duration and restarts the progress loop.
                        updateSeekBar();
                        updateControlButtons(true);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        // Paused: the play button returns and the time label starts blinking.
                        updateControlButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    }
                    default:
                        break;
                    }
                    // Every state change redraws the rows and starts a new cache state pass.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    updateCacheStates();
                } else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A non-empty text while the service is stopped
                    // is blanked unless the title shows no_track: stopped with title "Song" and
                    // new text "Other" gives "".
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    setTrackTitle(title);
                } else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
                    // Errors replace the title; a null message leaves it.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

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
     * Applies the results of manager work. LOADED and EXPANDED both replace the playlist with the
     * manager's current one, put the stored modes on it and hand it to the service; LOADED also
     * saves the file and updates the seek bar, while EXPANDED hides the spinner. NOT_LOADED falls
     * back to an expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.Audio287608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field changes, against the old list: true when the service
                // is connected and has no playlist or one matching the old list, so a service
                // playing another list is not taken over.
                boolean applyToService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                // Modes come from preferences, so the user's choice overrides whatever the loaded
                // list holds.
                Playlist.RepeatMode savedMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio287608_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // audioService is non-null here, since applyToService is false whenever it is
                    // null.
                    if (applyToService) {
                        // Let service know
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service on this list gets the blinking time label back.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio287608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.selroren.dsfchgktjigbf.Audio287608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean applyToService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode savedMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio287608_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (applyToService) {
                        // Let service know
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager had no playlist to hand over.
                hideRefreshButton();
            } else if ("com.selroren.dsfchgktjigbf.Audio287608.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING has a reaction; other statuses and a missing extra are
                // ignored, and valueOf throws for a name that is not a PlaylistStatus constant.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    /**
     * Shows the current playlist: the first call creates the adapter with this activity in all
     * three leading arguments, later calls swap the list into it. Then it scrolls to the row saved
     * by savePosition, 0 when none was saved.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio287608));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences;
            preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt(KEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or paused on another
            // list, then clears the flag.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playingPlaylist =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Dispatches a context menu choice: the group id picks the action and the item id is the track
     * position. Handled groups return true even when a flag blocks the action, so the base class
     * is not asked; unknown groups go straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = false;
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case CONTEXT_MENU_CATEGORY_RINGTONE: {
                    if (ringtoneEnabled) {
                        // Ringtone, notification and alarm share a path: when settings may be
                        // written, go straight to the storage permission step; otherwise the
                        // write-settings screen comes first and onActivityResult continues.
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, position);
                        }
                    }
                    result = true;
                    break;
                }
                case CONTEXT_MENU_CATEGORY_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, position);
                        }
                    }
                    result = true;
                    break;
                }
                case CONTEXT_MENU_CATEGORY_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERMISSION_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SET_ALARM, position);
                        }
                    }
                    result = true;
                    break;
                }
                case CONTEXT_MENU_CATEGORY_SHARE: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        String message;
                        AudioItem audio;
                        if (playlist != null) {
                            audio = playlist.getItem(position);
                            if (audio != null) {
                                message = buildTrackLabel(audio);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppInfo.getLabel(this, appLabelId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                // Add data to share.
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            // Launch system share.
                            startActivity(shareIntent);
                        }
                    }
                    result = true;
                    break;
                }
                case CONTEXT_MENU_CATEGORY_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(position);
                        if (audio != null) {
                            audio.type.isLiveStream();
                            // Setting trackInfoItem before showDialog is what gives
                            // onPrepareDialog an item to fetch for.
                            trackInfoItem = audio;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;
                }
                case CONTEXT_MENU_CATEGORY_STOP: {
                    // Stop and pause act only on the service's current track of this playlist; on
                    // any other row they do nothing.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent i2;
                        i2 = new Intent(audioService.getStopAction(), null,
                                Audio287608.this, audioService.getClass());
                        startService(i2);
                    }
                    result = true;
                    break;
                }
                case CONTEXT_MENU_CATEGORY_PAUSE: {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent i2;
                        i2 = new Intent(audioService.getPauseAction(), null,
                                Audio287608.this, audioService.getClass());
                        startService(i2);
                    }
                    result = true;
                    break;
                }
                // Reset puts the current track back to 0 in the player and zeroes its saved
                // progress in the cache; for other rows only the cache progress is zeroed, and
                // with no cache service nothing changes and the rows are not redrawn.
                case CONTEXT_MENU_CATEGORY_RESET: {
                    if (audioService != null && playlist != null) {
                        boolean changedAudio;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changedAudio = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changedAudio = true;
                        } else {
                            changedAudio = false;
                        }
                        if (changedAudio) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                }
                case CONTEXT_MENU_CATEGORY_PLAY: {
                    playTrack(position);
                    getEventCategory();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                }
                case CONTEXT_MENU_CATEGORY_PLAY_FROM_URI: {
                    playTrack(position);
                    getEventCategory();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                }
                case CONTEXT_MENU_CATEGORY_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Download and preload accept only downloadable items that are not live
                        // streams. With the cache bound they call download directly, the last
                        // argument true for download and false for preload; otherwise the same
                        // choice travels as the AUTOPLAY extra of a DOWNLOAD intent.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventCategory();
                            getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;
                }
                case CONTEXT_MENU_CATEGORY_PRELOAD: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                }
                case CONTEXT_MENU_CATEGORY_CANCEL_DOWNLOAD: {
                    // Cancelling needs a bound cache service; without one the choice is ignored.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    result = true;
                    break;
                }
                case CONTEXT_MENU_CATEGORY_DELETE: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Delete goes through the bound service, or else through a DELETE
                            // intent to the cache service.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                }
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        return result || super.onContextItemSelected(menuItem);
    }

    /**
     * Returns from the write-settings screen. If writing is now allowed and both a type and an
     * index are pending, the flow moves on to the storage permission; otherwise the pending pair
     * is cleared. Every result is still passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()){
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the ringtone type stored by requestRingtonePermission; on a grant the
     * action runs for pendingTrackIndex. An interrupted request gives empty arrays and counts as a
     * refusal. The pending pair is cleared afterwards for every code, including codes passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_SET_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_SET_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before API 23 there is no separate write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Names the sound type for error toasts; only the three RingtoneManager types are accepted and
     * any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
     * phone, which hides the ringtone entry and blocks the ringtone type.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) ||
                (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sends one track to SetRingtoneService as the given sound type. It needs mounted external
     * storage, a valid index and a track that is not a live stream; the ringtone type also needs
     * telephony, while notification and alarm do not. Each failed check shows its own toast, and
     * the item, playlist folder and type go as extras.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position)?
                        playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the long-press menu for a row; an invalid position gets no entries. The header is the
     * track title, with track info added only when the item exists, and ringtone also needs
     * telephony. Each entry uses its category as group and the position as item id, which
     * onContextItemSelected decodes.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_CATEGORY_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_CATEGORY_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_CATEGORY_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_CATEGORY_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_CATEGORY_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Releases what onStart acquired. An expandable playlist is saved first unless the manager is
     * already saving or expanding. Then the cache task is cancelled, both services unbound, the
     * three receivers unregistered, blinking stopped with the time label left visible, cached
     * views dropped so they are looked up again, and the refresh spinner removed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save playlist changes
        if (playlistExpandable && !Audio287608_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // serviceStarting is cleared with the binding so the next onStart binds again.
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
        if (blinkHandler != null) {
            blinkHandler.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        titleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Starts a fresh cache state pass; a running one is cancelled first, so only the newest pass
     * can redraw the list. The activity reference is set before execute because the task reads its
     * fields.
     */
    private void updateCacheStates() {
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
        }
        cacheStateTask = new CacheStateTask();
        cacheStateTask.activity = this;
        cacheStateTask.execute();
    }

    // Brings the cache entries of the playlist in line with the current player state.
    final class CacheStateTask extends AsyncTask {
        /**
         * Owning activity, set by updateCacheStates before execute.
         */
        Audio287608 activity;

        /**
         * Runs off the main thread on copies of the three fields taken at the start, so later
         * reassignments do not affect this pass. Both loops stop early once the task is cancelled,
         * and the result says whether any cache entry was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService cacheService = activity.cacheService;
            if (playlist != null && cacheService != null) {
                boolean keepFiles = NetworkUtils.isCacheEnabled();
                boolean preloading = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // isSameAs against it decides isCurrent.
                    boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A complete entry is marked incomplete when files are not kept or
                                // its file is gone; with caching disabled, for example, every
                                // complete entry is reset.
                                if (cacheItem.complete && !(keepFiles && activity.hasCachedFile(uri))) {
                                    cacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With preloading allowed, a QUEUED entry for a downloadable
                                // non-stream item is started as a preload.
                                if (preloading && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track of this list is set STOPPED.
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, depending
                            // on isStreaming, or PAUSED when paused.
                            if (playingPlaylist && isCurrent) {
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
                    // With no service only the completeness check runs.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri) && cacheService.getItem(uri).complete
                                    && !(keepFiles && activity.hasCachedFile(uri))) {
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
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled in the
         * meantime.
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
