/*
 * Runs one audio playlist screen: a RecyclerView of tracks and a control bar that drive a bound
 * AudioService, plus a bound AudioCacheService whose per-track states CacheSyncTask keeps in step.
 * The list comes from resource arrays directly or, when expandable, from a playlist manager
 * service that loads, expands and saves a JSON file and replies by broadcast. The playlist field
 * is the activity's copy; it is compared with the service's list through matches and swapped for
 * it when they agree. Shuffle and repeat modes live in shared preferences. Services and receivers
 * are attached in onStart and released in onStop.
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

public class Audio288493 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean streamingEnabled = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the last toolbar swatch background other than -1; onToolbarSwatchReady paints the
     * music controls bar with it.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing. It is saved
     * as "StatusText", restored in onCreate, and compared with the no_track string by
     * AudioServiceReceiver to decide whether a stop or a text change should blank the title.
     */
    private String statusText;

    /**
     * Set in playerConnection.onServiceConnected from the binder's serviceRef and set to null only
     * in onDestroy. onServiceDisconnected and onStop clear serviceBound but keep this reference,
     * so a non-null value does not by itself mean the service is bound.
     */
    private AudioService audioService;

    /**
     * Registered in onStart only while null, then unregistered and cleared in onStop, so a second
     * onStart never registers it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True between cacheConnection.onServiceConnected and either onServiceDisconnected or the
     * unbind in onStop; onStart binds only while it is false.
     */
    private boolean cacheBound;

    /**
     * Null until cacheConnection connects. While it is null, the download and delete actions fall
     * back to sending intents to AudioCacheService, and the cancel action and the sync pass skip
     * their work.
     */
    private AudioCacheService cacheService;

    /**
     * Set up and torn down in step with audioServiceReceiver in onStart and onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives the playlist manager's load, expand, save and error broadcasts; registered in
     * onStart and removed in onStop, so results sent while this screen is stopped do not reach it.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * At most one sync runs at a time: updateCacheStates cancels the previous task before starting
     * a new one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Fields shown by the track info dialog (id 2). They are written by fillTrackInfo or by the
     * file and asset metadata callback, saved to the bundle in onSaveInstanceState and restored in
     * onCreate, so a recreated activity can show the same dialog without fetching again.
     * trackInfoScrollY is the description scroll offset applied after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched: set by context menu group 6 just before showDialog(3),
     * read by onPrepareDialog(3) to start the fetch, and cleared once results are shown or the
     * progress dialog is cancelled. It is parcelled as "GettingTrackInfo", so after recreation
     * onCreate counts the fetch as pending.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running metadata task, if any; cancelling the progress dialog or onDestroy cancels it
     * with interruption allowed, and each result path sets it back to null.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Holds the string MetadataFetchTask's onError passed for codes -3 and -1; isNewTrackHtml
     * compares a stream's uri with it, and onPrepareDialog(3) then shows empty info instead of
     * fetching again. Being volatile, a write from any thread is seen by later reads. It is saved
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. When true, the list goes
     * through the playlist manager, which onCreate, onRestart and onStop drive; when false,
     * onCreate builds it from the arrays directly.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next playerConnection.onServiceConnected or refreshTrackList starts track 0
     * and clears it; onCreate sets it false.
     */
    private boolean pendingAutoRefresh;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, non-null only if needRefreshAction held when onCreateOptionsMenu ran;
     * showRefreshAction puts a progress view on it and hideRefreshAction removes it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a request to show the refresh progress view made before the options menu existed;
     * onCreateOptionsMenu honours it. Saved across recreation as "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;

    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be up; its OK button and cancel clear it, and
     * it is saved so a recreated activity can reshow the dialog.
     */
    boolean showingTrackInfo;

    /**
     * The activity's copy of the track list. After playerConnection finds a matching service list,
     * this field points at the service's own object, so index and state changes made by either
     * side are then shared.
     */
    private Playlist playlist;

    private CacheLoader cacheHandle;

    /**
     * Views cached on first lookup. onStop clears seekBar and trackTitleView so the next start
     * finds them again, and playTrackAt clears trackTitleView so updateSeekBar rewrites the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet looked up; onCreate fills it with AppInfo.getLabelId, and the share actions
     * fall back to the app label it names.
     */
    int appNameResId = -1;

    /**
     * Sound request carried across the permission dialogs, the system settings screen and the
     * permission result, -1 meaning none. The type uses menu codes 1 to 3, while setAsSound
     * receives 1, 2 or 4, with 3 mapped to 4.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast toast = null;

    /**
     * Tints for highlighted and dimmed controls; applyControlTint replaces both at the end of
     * onCreate and again when the toolbar swatch arrives.
     */
    private int selectedIconTint = -536870913;
    private int idleIconTint = -536870913;

    /**
     * serviceBound follows the player connection; serviceBindRequested marks a bind call still
     * waiting for its callback, so onStart and playTrackAt do not bind twice. onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Feature switches for the context menu entries and their handlers; shareMenuEnabled
     * separately controls the options menu share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility that the next blink tick applies to the current time label.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the default constructor, so it posts to the looper of the thread that builds
     * the activity; task callbacks use it to show and remove dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to the player service. On connect it reconciles playlists: when the service
     * already holds a non-empty list that matches this screen's, the activity adopts the service's
     * object; when the service has none or an empty one, it receives this screen's list. A
     * non-empty service list that does not match is left as it is.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder; its serviceRef yields the service
            // object.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes seek bar, times and title now that position and duration can be read.
            updateSeekBar();
            // A service that is already paused restarts the blinking time label this screen uses
            // for pauses.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each handover resets startIndex to 0 and turns autoplay off, the same
                        // pair of calls that playTrackAt and the pause and stop menu actions make
                        // before sending intents.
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
                // A requested auto start plays the first track once the list is in place, then the
                // flag is cleared so it runs only once.
                if (pendingAutoRefresh) {
                    playTrackAt(0);
                    pendingAutoRefresh = false;
                }
            }
            // Icons follow the stored preferences, not the service's modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Points the cache service at this screen's own data file before any cache state is
            // read.
            cacheService.switchCache("Audio288493_cache.dat");
            // The cache is reachable now, so a sync pass brings per-track states up to date.
            updateCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer indicatorBlinker = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it: starting from false, the first tick
        // hides the label, the second shows it, and so on.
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
     * Polls the service once a second and reposts itself only while isPlaying is true, so the loop
     * ends by itself on pause or stop. A position of -1 means none is known and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio288493.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a track. With a title, any of artist, album and year follow in
     * parentheses, comma separated in that order, and a remote item gets its uri appended after a
     * space. Without a title the uri alone is used, or an empty string. Example: title Song,
     * artist A, no album, year 1999 gives Song (A, 1999), which is then placed into the
     * listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label;
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String s = label + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasAlbum) {
                        s = s + album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasYear) {
                        s = s + year;
                    }
                    label = s + ")";
                }
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    label = item.uri;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Second step of setting a sound, after write-settings access. It stores the request in the
     * pending fields, then asks for storage permission, with an explanation dialog first when the
     * system says a rationale is due; when permission is already granted it calls setAsSound at
     * once. The permission request code is the menu type 1, 2 or 3, which
     * onRequestPermissionsResult maps back.
     */
    private void requestStorageAndSet(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        // Anything other than PERMISSION_GRANTED means storage access must be asked for first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any answer other than the positive button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio288493.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Menu type 3 becomes sound type 4, the value getSoundTypeName and setAsSound use for
            // alarms; any other type does nothing.
            switch (ringtoneType) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // The request was served synchronously, so nothing stays pending.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON list, no older than
     * maxAgeMillis; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288493.PlaylistManager.action.LOAD", null,
                this, Audio288493_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288493_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream from stream metadata. A non-empty song title is
     * appended to the track title after a blank line, e.g. Radio One, two separators, then Some
     * Song. The shoutcast text has five lines: online or offline, current and unique listeners,
     * peak, maximum and bitrate. Artist, album and year are always cleared, so onPrepareDialog
     * hides those sections.
     */
    private void fillTrackInfo(AudioItem track, TrackInfo2 metadata) {
        // TrackInfo2.empty() is compared by identity, so it is treated as "no metadata" only when
        // it is the very instance that method returns.
        if (metadata != null && metadata != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = track.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Called with a fetch result. It clears the task and the pending item at once, then posts the
     * dialog swap to the handler: the progress dialog is removed so the next request builds it
     * afresh, the fields are filled, the scroll resets to the top and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo2 metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackHtml(track.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode set the shuffle drawable with the idle tint; SHUFFLE keeps the
     * current drawable and only switches to the selected tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(idleIconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(selectedIconTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(idleIconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity list and the service list, updates the icon,
     * stores the mode name under PLAYLIST_MODE with a synchronous commit and shows the message
     * when one is given; menu callers pass null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when there is no activity list or it is not
            // already in the activity list's order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat drawable with the idle tint; ONE_TRACK switches
     * to the repeat-one drawable and ALL_TRACKS to the plain one, both ending with the selected
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(idleIconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(selectedIconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(selectedIconTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(idleIconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode: the service gets the mode through setRepeatMode, the
     * activity list through its field, and the name is committed under REPEAT_MODE, which
     * loadRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, so callers tell them apart by the which value; a
     * dismissal by back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * When both buttons exist, exactly one is visible. Pause shows only when the caller reports
     * playing and the service is playing this screen's list, so playback of another list leaves
     * the play button up.
     */
    private void updatePlayPauseVisibility(boolean playing) {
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
     * True only when the cache service is bound, the url is non-empty and the file at the
     * service's path for it exists.
     */
    private boolean isCachedFilePresent(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * False for null and for the value stored in lastBadHtml, true otherwise.
     */
    private boolean isNewTrackHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound when settings writes need a grant: after the explanation, OK
     * opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues with requestStorageAndSet once access is granted. Cancel, other
     * buttons and dismissal clear the pending request.
     */
    private void requestWriteSettingsAndSet(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded list to the service while keeping what it plays. If the service's
     * list equals the activity's, only the player state is copied. Otherwise the loaded list must
     * match the service's, or the method returns without handing anything over; then the current
     * index is carried across. Example: the service's index is 4 but its item sits at 2 in the
     * loaded list; getItem(4) differs, indexOf finds 2, so the loaded list's current index becomes
     * 2.
     */
    private void setPlaylistFromLoad(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only if it points, in the loaded list, at the
                    // item the service is playing; otherwise the item is looked up in the loaded
                    // list, first by item and then by URL.
                    if (index == -1 || !AudioItem.areSame(loaded.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An item found by neither lookup leaves -1, and the loaded list keeps its own
                    // index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the loaded list before the handover.
                loaded.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages show nothing; the first call creates the Toast lazily with empty
     * text.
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
     * A color of -1 means none was given: the selected tint then comes from the toolbar theme's
     * text color, and stays as it was when the toolbar theme id is 0. The idle tint is the theme's
     * secondary color derived from the selected tint, or the selected tint itself without a theme.
     * Transport buttons and time and title text take the selected tint; shuffle and repeat start
     * idle, and their update methods raise them to selected when active.
     */
    private void applyControlTint(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                selectedIconTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            selectedIconTint = color;
        }
        idleIconTint = selectedIconTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            idleIconTint = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), selectedIconTint);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(selectedIconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(selectedIconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(selectedIconTint);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(selectedIconTint);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(selectedIconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(selectedIconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(idleIconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(idleIconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(selectedIconTint);
        }
    }

    /**
     * Final step of setting a sound; ringtoneType is 1, 2 or 4. It refuses, with a toast, when
     * external storage isn't mounted, there is no playlist or item, or the track is a live stream,
     * and refuses a ringtone on devices hasTelephony rejects. Otherwise SetRingtoneService gets
     * the item, the playlist folder and the type, and reports back through the RINGTONE_SET or
     * ERROR broadcasts.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Starts the track at index. The activity list's cursor moves first; then, if the adapter has
     * an item there and the service exists, the list is handed over and a play intent carries the
     * index. Clearing trackTitleView makes updateSeekBar rewrite the title; when not yet bound,
     * the same intent is used to bind and onServiceConnected then refreshes the seek bar.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, 1);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only 1, 2 and 4 are valid and 3 throws, so menu type 3 must be mapped to 4 before it reaches
     * here.
     */
    private String getSoundTypeName(int ringtoneType) {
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
     * statusText is updated even when the view can't be found, so the text survives in the saved
     * state.
     */
    private void setTrackTitleText(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. A playlist built
     * from this screen's path, stored modes and class name is published first through
     * setCurrentPlaylist; the intent passes the array ids, the JSON file name and a request to
     * save once done. The refresh spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288493.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio288493_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio288493/playlist_772388_703316_288493";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio288493_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288493_track_files);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288493_track_titles);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio288493_track_descriptions);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio288493_track_types);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288493_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Puts the current list into the RecyclerView, creating the adapter the first time, then
     * scrolls to the row saved under listIndex by savePlaybackState. A pending auto start plays
     * track 0 when the service is stopped, or when it is paused on another list; && binds before
     * ||, so a stopped service always qualifies.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio288493));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingAutoRefresh && playlist != null && audioService != null) {
                boolean playingThis = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrackAt(0);
                }
                pendingAutoRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when absent. The fallbacks to the playlist, the service
     * and OFF apply only when the preferences object is null; an unknown stored name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", 0);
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
     * Same as loadRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", 0);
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
     * Saves, in this activity's private preferences, the first fully visible row plus the
     * playlist's player state and current index. A -1 row, which the layout manager returns when
     * no row is fully visible, is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * True when the service's list matches this screen's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; below that this returns true without asking.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Makes the time label visible again after stopping, because the blinker may have left it
     * hidden.
     */
    private void stopBlinking() {
        if (indicatorBlinker != null && currentTimeView != null) {
            indicatorBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // Returns true when there is no TelephonyManager or the phone type is not PHONE_TYPE_NONE.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu isn't built yet, the request is remembered and onCreateOptionsMenu applies it.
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
     * Also clears any deferred request, so a later menu build doesn't show the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Sets the seek bar to 0 and the time label to 0:00, as used when playback stops.
     */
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
     * Always looks the seek bar up again. It is enabled only while the service plays this screen's
     * list; then the maximum becomes the duration, the current and total labels are set with -1
     * shown as 0:00, the one-second updater starts if playing, and a listener is attached. Without
     * a track the bar just goes to 0.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null trackTitleView, as left by playTrackAt or onStop, forces the title to
                    // be rewritten from the service.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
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
                        // Only drags by the user seek, and only when this screen's list is the one
                        // playing; the label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the current list through setCurrentPlaylist before starting the save, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288493.PlaylistManager.action.SAVE", null,
                this, Audio288493_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288493_playlist.json");
        Audio288493_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (indicatorBlinker != null) {
            indicatorBlinker.start();
        }
    }

    /**
     * Icons reflect the stored preferences rather than either list.
     */
    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one track. The group id encodes the action and the item id
     * carries the track index, which onContextItemSelected reads back. The info entry needs a
     * non-null item; the ringtone, notification, alarm and share entries depend on their feature
     * switches.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is shown only when hasTelephony returns true, the same test
            // setAsSound applies to type 1.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio288493_activity_title);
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
     * Class names are read from a string array resource.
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsAndSet. If access
     * is now granted and a request is pending, the storage step runs; if not, the request is
     * dropped. Every result still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSet(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands this screen's list to the service and starts at its
     * current index, or 0 without a list. Previous and next go to the service only while it plays
     * this list; otherwise only the activity list's cursor moves and the rows are redrawn. Shuffle
     * toggles from the stored mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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

    /**
     * Runs a long-press action: the item id is the track index and the group id the action. Groups
     * 1 to 3 set a sound, 4 shares, 6 shows info, 11 and 12 download with and without autoplay, 13
     * cancels a download, 14 and 15 play, 16 and 17 pause or stop the current track, 18 rewinds it
     * or clears saved progress, and 19 deletes the cached file. Handled groups return true;
     * unknown groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // With write access already available, the storage step runs and break
                        // leaves the switch; otherwise the write-settings request comes first and
                        // chains into the storage step from onActivityResult.
                        if (canWriteSettings()) {
                            requestStorageAndSet(1, itemId);
                            break;
                        }
                        requestWriteSettingsAndSet(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(2, itemId);
                            break;
                        }
                        requestWriteSettingsAndSet(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(3, itemId);
                            break;
                        }
                        requestWriteSettingsAndSet(3, itemId);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                // buildTrackLabel already wraps the label in listening_to; the app
                                // name fallback applies only when that yields an empty string.
                                String label = buildTrackLabel(track);
                                String text = label.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getLabel(this, appNameResId))
                                        : label;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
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
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            track.type.isLiveStream();
                            // onPrepareDialog(3) reads this item to start the fetch, so it must be
                            // set before showDialog.
                            pendingTrackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent starts the service with AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", track.uri);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Same as group 11, but without autoplay.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", track.uri);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause here and stop in group 17 act only when this list is playing and
                    // itemId is its current track, so a long-press on another row does nothing.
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
                    // For the playing track the service seeks to 0 and any saved progress is
                    // reset; for other rows only the cache's saved progress resets. Rows are
                    // redrawn only if something was reset.
                    if (audioService != null && playlist != null) {
                        boolean changed;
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
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (cacheService != null) {
                                // A bound service deletes directly; otherwise a DELETE intent
                                // starts it.
                                cacheService.deleteCachedFile(track.uri);
                                break;
                            }
                            Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", track.uri);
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

    /**
     * Sets up the screen in this order: toolbar title, music controls from the view stub, click
     * listeners, list view, app label, saved state, then the track list source, volume stream,
     * content ad, rotation and control tint. A list not already in the playlist manager's hands is
     * either loaded through it, when expandable, or built here from the resource arrays.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio288493_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getLabelId(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            // Restores the state written by onSaveInstanceState; a fetch in progress or a dialog
            // that was showing both count as pending track info.
            boolean wasShowing = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackInfoItem != null ? true : wasShowing;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title text back into the control bar.
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        pendingAutoRefresh = false;
        // While the manager is busy, its broadcast will deliver the list, so only flags and the
        // spinner are restored here.
        if (!Audio288493_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio288493_track_types, R.array.Audio288493_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the age limit for the saved JSON; when track info was
                // showing or being fetched, 0 is passed instead.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A list that is not expandable is built straight from the four resource arrays
                // with the stored modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio288493/playlist_772388_703316_288493";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio288493_track_files,
                        R.array.Audio288493_track_titles, R.array.Audio288493_track_descriptions,
                        R.array.Audio288493_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = loadShuffleMode();
                loaded.repeatMode = loadRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshTrackList();
            }
        } else {
            if (bundle == null) {
                // A fresh start while the manager works still needs the expandable flag, which
                // otherwise comes from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio288493_track_types,
                        R.array.Audio288493_track_files);
            }
            if (Audio288493_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyControlTint to derive the tint from the toolbar theme until the swatch
        // arrives.
        applyControlTint(-1);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo when closed by OK or cancel; dialog 3
     * is an indeterminate progress dialog whose cancel stops the running fetch. Both get their
     * content in onPrepareDialog.
     */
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Removing it drops the managed instance, so the next showDialog(3)
                            // creates it again through onCreateDialog.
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
     * The share item is forced into the toolbar with an icon when enabled and removed otherwise.
     * The refresh item is kept and remembered only when needRefreshAction is set, and a spinner
     * requested earlier is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running metadata fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Options menu actions. Refresh saves the scroll position and state, then expands the list
     * again. Repeat items act only with a list. The shuffle items return false after acting, so
     * the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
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
            // The share text prefers the service's now-playing text, unless it is empty or the
            // no_track string, with a remote item's uri appended; without a service track it uses
            // buildTrackLabel on the list's current item, and otherwise the app name.
            case R.id.share: {
                String label = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (label.length() > 0) {
                            label = label + " ";
                        }
                        label = label + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    label = buildTrackLabel(playlist.getCurrentItem());
                }
                String text = label.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getLabel(this, appNameResId))
                        : label;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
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

    /**
     * Saves scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 gets its text here: artist, album, year, shoutcast and description each have a
     * heading, a line and a text that are shown together when the field is non-empty and hidden
     * together otherwise. Dialog 3 starts the fetch for pendingTrackInfoItem, choosing
     * MetadataFetchTask for live streams, AssetMetadataTask for assets and FileMetadataTask for
     * other tracks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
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
                            // Posted, so the scroll runs after the new text is laid out.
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
            // Read once into a final local, so the callbacks below keep this track even if the
            // field changes.
            final AudioItem track = this.pendingTrackInfoItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A stream whose last failure is remembered in lastBadHtml skips the network
                    // and shows empty info at once.
                    if (isNewTrackHtml(track.uri)) {
                        this.pendingTrackInfoItem = track;
                        MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 metadata) {
                                // showTrackInfo moves the dialog work onto the handler.
                                showTrackInfo(track, metadata);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // Only codes -3 and -1 (no status page) are remembered
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, TrackInfo2.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = track;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A track that can't be read gives no tags
                            String title = info != null ? info.title : null;
                            String album = info != null ? info.album : null;
                            String artist = info != null ? info.artist : null;
                            String year = info != null ? info.year : null;
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                            // A missing or empty tag title falls back to the playlist title.
                            trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (track.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = track.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            // Example: folder music and uri a.mp3 open music/a.mp3; a null or
                            // empty folder opens a.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        fillTrackInfo(track, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, with unknown
     * repeat modes checking Off.
     */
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

    /**
     * Request codes 1 to 3 are the menu types used in requestStorageAndSet; a grant sets sound
     * type 1, 2 or 4 for the pending track. The pending request is cleared whatever the outcome,
     * including for codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For manager-driven lists, returning to this screen looks at the manager's last status:
     * EXPANDED triggers a fresh expansion, and SAVED a reload of the JSON with the one-day age
     * limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio288493_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the refresh flags and the title text. The dialog's scroll offset
     * is read from the live view only while the dialog shows; otherwise the key is left out and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player service unless it is bound or a bind is already requested, binds the cache
     * service, registers the three receivers and refreshes the seek bar. The player is bound
     * through a START action intent with player type 0.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, 1);
        }
        // The cache service is bound alongside; its connection switches to this screen's cache
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
        }
        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors.
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selroren.dsfchgktjigbf.Audio288493.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288493.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288493.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart: saves a manager-driven list unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, stops
     * the blink with the label left visible, drops cached views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio288493_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (indicatorBlinker != null) {
            indicatorBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the bar's color unchanged; the foreground color always goes to
     * applyControlTint, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlTint(foregroundColor);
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
     * Applies playlist manager results. LOADED and EXPANDED replace the activity list with the
     * manager's current one, overwrite its modes with the stored ones, hand it to the service
     * through setPlaylistFromLoad and redraw; LOADED also saves the list and refreshes the
     * playback controls, while EXPANDED hides the spinner. NOT_LOADED starts an expansion from the
     * resources, and an ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.Audio288493.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, by comparing the service's list with the
                // old activity list: a null service, or a service holding a different list, is not
                // given the new list directly.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // Stored modes win over whatever the loaded file holds.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio288493_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromLoad(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // Saving right after a load writes the list back with the stored modes
                    // applied.
                    savePlaylist();
                    if (updateService && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.selroren.dsfchgktjigbf.Audio288493.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio288493_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromLoad(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (updateService && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.selroren.dsfchgktjigbf.Audio288493.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.selroren.dsfchgktjigbf.Audio288493.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this screen's list. STATE_CHANGED
     * updates buttons, seek bar, blink and title by state, then redraws the rows and resyncs the
     * cache; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
     * shows the message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
                    intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra gives null, and valueOf then throws
                    // NullPointerException.
                    switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                        // Preparing shows pause and resets the time display to zero before
                        // playback begins.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseVisibility(false);
                            stopBlinking();
                            // A stop blanks the title unless it already shows no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
                    // Empty text becomes no_track; non-empty text arriving while stopped becomes
                    // empty, unless the title already shows no_track.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitleText(nowPlaying);
                } else if (!"com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)
                        && "com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Replaces any running sync with a new pass; cancel asks the old task to stop, and its loop
     * checks isCancelled on each track.
     */
    private void updateCacheStates() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    // Brings the cache state of every playlist track in line with the player and the files on disk
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads the activity's playlist and services once per pass, so the main thread
         * nulling or replacing them mid-pass is not seen.
         */
        final Audio288493 owner;

        private CacheSyncTask() {
            owner = Audio288493.this;
        }

        /**
         * Runs off the main thread over each track. A complete cache entry is marked incomplete
         * when caching is disabled or its file is missing. With a service, a QUEUED entry starts
         * downloading when downloads are allowed and the track is downloadable and not live, and a
         * PLAYING or STREAMING entry that isn't this list's current track becomes STOPPED; then
         * the current track's entry is set to STREAMING, PLAYING or PAUSED from the service.
         * Returns whether anything was set.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            final Playlist playlist = owner.playlist;
            final AudioService audioService = owner.audioService;
            final AudioCacheService cacheService = owner.cacheService;
            if (playlist != null && cacheService != null) {
                boolean cachingEnabled = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingThis = playlist.matches(audioService.getPlaylist());
                    // When another list plays, isCurrent does not matter, as every later use also
                    // tests playingThis.
                    AudioItem current = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // Checking isCancelled on each iteration lets updateCacheStates and onStop end
                    // a pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.complete && !(cachingEnabled && owner.isCachedFilePresent(url))) {
                                    cacheService.setComplete(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cacheService.download(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry is set on every pass while this list is
                            // playing or paused, so changed is then always true.
                            if (playingThis && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the completeness check runs.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (cacheService.contains(url) && cacheService.getItem(url).complete
                                    && !(cachingEnabled && owner.isCachedFilePresent(url))) {
                                cacheService.setComplete(url, false);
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

        /**
         * Redraws the rows only for an uncancelled pass that changed something, and only while the
         * list view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
