/*
 * Shows a fixed list of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService: play, pause, previous and next buttons, a seek bar, shuffle and repeat toggles,
 * and per-track context actions (set as ringtone, notification or alarm sound, share, track info,
 * and cache download or delete through a bound AudioCacheService). The playlist is either built at
 * once from resource arrays in onCreate, or loaded and expanded by Audio288473_PlaylistManager,
 * which answers by broadcast so that PlaylistManagerReceiver can install the list and sync it with
 * the service. Shuffle and repeat modes are kept in shared preferences and read back on each
 * query. onStart binds both services and registers three receivers, and onStop undoes each of
 * these. Track info uses dialog 3 as a progress dialog while a background task fetches metadata,
 * then dialog 2 to show the result.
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

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter; refreshList passes this activity to the adapter in
 * all three roles.
 */
public class Audio288473 extends AndromoActivity
                                implements View.OnClickListener,
                                PlaylistAdapter.ItemClickListener,
                                PlaylistAdapter.TrackContextMenuListener {
    private static boolean enabled = true;

    /**
     * Created when the activity is constructed, so runnables posted here (showTrackInfo,
     * ShowTrackInfoRunnable, UnableToGetTrackInfoRunnable) run on that thread, where dialogs can
     * be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int lastRotation = -1;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Null until onServiceConnected runs and again after onDestroy; each use in this class checks
     * it first, or runs only after isPlayingCurrent, which checks it.
     */
    private AudioService audioService;
    /**
     * Receives the AudioService binding that both onStart and playTrack request; bindRequested
     * guards against a second bind while the first connection is still pending.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The seek bar is refreshed first, so the controls show the service's track, position
            // and play state before the playlists are reconciled.
            updateSeekBar();

            // A service that is paused on connect makes the current-time label blink, just as a
            // Paused broadcast does in AudioServiceReceiver.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            // Reconciles this screen's list with the service's: an empty or missing service list
            // is replaced with ours, and a matching one is adopted here. In every other case the
            // service keeps playing its own list.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // Auto-play is turned off so that handing over the list at bind time does not
                // start playback; the service gets the list to work with only when the user asks.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // The service has no playlist yet, or it is empty.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(audioPlaylist)) {
                    // Use the service's playlist when it holds the same items.
                    playlist = audioPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // pendingScroll is cleared once track 0 has been started, so a later rebind does
                // not start it again.
                if (pendingScroll) {
                    playTrack(0);
                    pendingScroll = false;
                }
            }

            // Both getters read shared preferences first, so the indicators show the persisted
            // modes rather than those of the adopted playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Points the cache service at this screen's own cache file before updateCacheStates
            // starts a CacheStatusTask that brings the list's cache states into line with the
            // files on disk.
            cacheService.switchCache("Audio288473_cache.dat");
            updateCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the loader with the connection leaves it to be rebuilt after the next bind.
            cacheLoader = null;
        }
    };

    private CacheLoader cacheLoader;
    /**
     * Stays -1 until onCreate calls AppInfo.getLabelId; the share actions pass it to
     * AppInfo.getLabel when they have no track text.
     */
    int labelIndex = -1;

    /**
     * Each tick flips blinkOn, so the current-time label alternates between visible and invisible.
     * The timer starts when playback is paused and stops on Preparing, Playing, Stopped or onStop,
     * and each of those also sets the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service reports isPlaying, so the loop ends by
     * itself once playback pauses or stops; updateSeekBar and the Playing broadcast start it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service returns -1 when it has no position. The seek bar clamps that
                    // value to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The list this screen shows; after onServiceConnected adopts the service's list, or after
     * syncServicePlaylist, it may be the very instance the service plays.
     */
    private Playlist playlist;
    /**
     * The pending ringtone action (1 ringtone, 2 notification, 3 alarm) and its track position,
     * kept across the write-settings and storage permission round trips; -1 means nothing is
     * pending. They are cleared on denial, on cancel and in onRequestPermissionsResult.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Replaced in each onStart with the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Default ARGB colors for the controls until applyToolbarColor derives highlightColor for the
     * main controls and iconColor for the shuffle and repeat indicators from the toolbar theme or
     * swatch.
     */
    private int highlightColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * serviceBound is true only while a connection is live; bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice before onServiceConnected arrives.
     * onStop resets both flags.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheStatusTask cacheStatusTask;
    /**
     * Gate which context-menu entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on; shareVisible decides whether the toolbar share action is
     * kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Set false in onCreate; refreshList and onServiceConnected start track 0 when it is set and
     * then clear it.
     */
    private boolean pendingScroll;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from the resource
     * arrays; saved in instance state and checked in onRestart and onStop.
     */
    private boolean playlistExpandable;
    private boolean retainedInstance;
    private boolean blinkOn = false;
    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefresh;
    /**
     * Records a request to show the refresh spinner made before the options menu existed, so
     * onCreateOptionsMenu can show it once refreshItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Null when the menu has not been created yet or the refresh item was removed; showRefreshItem
     * and hideRefreshItem test it.
     */
    private MenuItem refreshItem;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing, so
     * onSaveInstanceState can store it and onCreate can put it back.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Track-info state: showingTrackInfo is true while dialog 2 is open, trackInfoItem is the item
     * whose metadata is being fetched, and the string fields are what onPrepareDialog puts into
     * dialog 2. All of these survive recreation through the instance-state bundle.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    AudioItem trackInfoItem;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The running metadata task; dialog 3's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URI for which isNewHtml returns false, so onPrepareDialog skips the network fetch
     * for that stream and shows empty stream info at once; it is saved and restored under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Builds share text from an item. With a title it appends the artist, album and year that are
     * present, in brackets and separated by commas; for example, title Intro, artist Band and
     * album Live give "Intro (Band, Live)", and with no artist or year, album Live alone gives
     * "Intro (Live)". Remote items then get their URI appended. An item without a title falls back
     * to its URI alone, and a null item gives an empty name. The result is always wrapped in the
     * listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String itemName = "";
        if (item != null) {
            itemName = item.title;
            if (itemName == null || itemName.length() == 0) {
                if (item.uri != null && item.uri.length() > 0)
                    itemName = item.uri;
                else
                    itemName = "";
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    itemName += " (";
                    if (hasArtist) {
                        itemName += artist;
                        if (hasAlbum)
                            itemName += ", " + album;
                        if (hasYear)
                            itemName += ", " + year;
                    }
                    else if (hasAlbum) {
                        itemName += album;
                        if (hasYear)
                            itemName += ", " + year;
                    }
                    else if (hasYear)
                        itemName += year;
                    itemName += ")";
                }
                if (item.isRemote()) {
                    if (itemName.length() > 0)
                        itemName += " ";
                    itemName += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemName);
    }

    /**
     * Records the pending action, then takes one of three paths: permission missing with a
     * rationale due shows a confirm dialog first; permission missing without one requests it at
     * once; permission held runs setTrackAs right away and clears the pending state. The request
     * code is the action type, 1 to 3, which onRequestPermissionsResult switches on.
     */
    private void checkWriteStoragePermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.
                checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) { // Should we show an explanation?
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user sees it,
                // the permission can be requested again.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and Cancel share this listener, and which tells them apart; only OK
                        // goes on to the system permission request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.
                                        requestPermissions(Audio288473.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                // pendingType and pendingPosition will be reset in onRequestPermissionsResult
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }
                ,       new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog with back or by touching outside counts as a
                        // refusal, so nothing is left pending.
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                }
                );
            }
            else { // No explanation needed; request the permission.
                ActivityCompat.
                        requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                type);
                // pendingType and pendingPosition will be reset in onRequestPermissionsResult
            }
        }
        else { // Permission has already been granted
            // Maps the action type to its RingtoneManager type; any other type does nothing but
            // still clears the pending state.
            switch (type) {
                case 1:
                    setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than maxAge
     * milliseconds. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, which
     * installs the list, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager.action.LOAD", null,
                this, Audio288473_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                "Audio288473_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows stream metadata in dialog 2. The UI work is posted to handler, so the dialog calls run
     * on the handler's thread whichever thread delivers the result.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The task and item are cleared first, so the cancel listener sees the fetch as finished.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses the progress dialog and drops it, so the next showDialog(3) builds
                    // a fresh one and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    // The comparison with TrackInfo2.empty() is by reference, so only that exact
                    // instance, as passed by onPrepareDialog for a known stream, counts as having
                    // no info.
                    if (info != null && info != TrackInfo2.empty()) {
                        String EOL = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + EOL + EOL + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Builds the stream status as separate lines: online or offline, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate,
                        // each line from its own format resource.
                        trackInfoShoutcast = (info.online != 0?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                EOL + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                EOL + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                EOL + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                EOL + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked for streams, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog(2), which copies the fields just set
                    // into the dialog's views.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Steps of showTrackInfo that the track-info helpers call on their own: the task and pending
    // item are cleared, the scroll position is reset; the dialog itself is filled from the fields
    // in onPrepareDialog, so it needs no preparing of its own here.
    static void resetTrackInfo(Audio288473 audio) {
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
    }

    static void refreshTrackInfo(Audio288473 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void prepareTrackInfoDialog(Audio288473 audio) {
    }

    /**
     * SHUFFLE only retints the current drawable with the highlight color; SEQUENTIAL also resets
     * the drawable and tints it with the dimmer icon color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list when the service holds one,
     * updates the indicator, persists the mode under PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode  == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // audioService may have a different playlist than
        // the one used by this class.
        // In that case, it should be set for that as well.
        Playlist audioPlaylist = (audioService != null?
                audioService.getPlaylist() : null);
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            // When the service holds the same instance as ours, the shuffle above has already
            // reordered it and hasSameOrder is true, so the list is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !audioPlaylist.hasSameOrder(playlist)))
                audioPlaylist.shuffle();

        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(
                "com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored, and getShuffleMode reads it back with valueOf; commit
                // writes synchronously, so the next getShuffleMode call already sees the new
                // value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the highlight color with the repeat and repeat-one icons; OFF
     * shows the repeat icon in the icon color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service first so that auto-advance follows it at once, then to the
     * local list, the indicator and the REPEAT_MODE preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(
                "com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * One listener handles both buttons, and callers branch on which; the cancel listener covers
     * back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * The pause button appears only when the service is playing and the list it plays is this
     * screen's. If the service plays another screen's list, the play button is shown even during
     * playback.
     */
    private void updateMusicButtons(boolean playing) {
        playing = playing && isPlayingCurrent();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Needs a bound cache service and a non-empty location, then checks that the file exists at
     * the cache service's path for that location. CacheStatusTask calls this from its background
     * thread.
     */
    private boolean isCachedFilePresent(String location) {
        return cacheService != null && location != null && location.length() > 0
                && new File(cacheService.getFilePath(location)).exists();
    }

    /**
     * Any non-null URI counts as new while lastBadHtml is null; a null URI never counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Needed on Android M and later before a ringtone can be written. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult then
     * resumes the pending action with checkWriteStoragePermission.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }
                ,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    // Hands the loaded playlist to the service, keeping the position of the track it holds.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds a list equal to the current one, the index repair
                // is skipped and only the player state is copied below.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // If the service plays a list that does not match the new one, the method
                    // returns without handing over the list, so the service keeps playing its own.
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    // The service's index is reused only if it points, in the new list, at the
                    // item actually playing. Otherwise it is looked up again in the new list.
                    int position = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 4 but item 4 of the new list is not the
                    // playing item; the playing item is then looked up by identity and, failing
                    // that, by URI. If both lookups return -1, isValidIndex rejects it and the new
                    // list's index is left as it was.
                    if (position == -1 || !AudioItem.areSame(
                            newPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1)
                                position = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            position = -1;
                    }
                    if (newPlaylist.isValidIndex(position))
                        newPlaylist.setCurrentIndex(position);
                }
                // The player state is copied so that the list rows show the service's playing or
                // paused state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // The list is handed over even when the service had none, and startIndex is reset
            // alongside it, as at every other place that sets the service's playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so quick toggles of shuffle or repeat replace the text on screen
     * instead of queueing one toast after another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means the highlight color is taken from the toolbar theme. The icon color
     * starts equal to the highlight and is replaced by the theme's secondary color when the theme
     * attribute resolves. If it resolves to 0, the highlight keeps its previous value and the icon
     * color matches it. The highlight tints play, pause, previous, next, the title and both times;
     * the icon color tints the shuffle and repeat indicators.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                highlightColor = ThemeUtils.getTextColor(
                        ThemeUtils.createThemedContext(this, toolbarTheme)
                );
        }
        else
            highlightColor = textColor;
        iconColor = highlightColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            iconColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme), highlightColor
            );
        ImageView image = null;
        image = (ImageView) findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(highlightColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(highlightColor);
        image = (ImageView) findViewById(R.id.prev);
        if (image != null)
            image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.next);
        if (image != null)
            image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null)
            timeView.setTextColor(highlightColor);
    }

    /**
     * Every failure ends in a long toast: no mounted external storage, no playlist, an invalid
     * position, a live stream, or a ringtone on a device without telephony. Otherwise the item,
     * its folder and the type go to SetRingtoneService, and its broadcasts come back to
     * SetRingtoneReceiver. getTypeName throws for types other than the three RingtoneManager types
     * this class passes.
     */
    private void setTrackAs(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { // external storage is available
            // Set the selected item as ringtone/notification/alarm.

            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.type.isLiveStream())
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        // Use a separate service to set the ringtone.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up once and cached; onStop does not clear this cache.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Marks the position as current, hands this list to the service with auto-play off, then sends
     * the play intent with the track index. Adapter positions are taken to be playlist positions,
     * and recyclerView must already be set by onCreate.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null?
                adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            audioIntent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", position);
            startService(audioIntent);
            // Clearing the cached title view makes the next updateSeekBar re-read the title from
            // the service, because it sets the title only when titleView is null.
            titleView = null;
            // When no connection exists yet, the bind makes onServiceConnected refresh the seek
            // bar; otherwise the refresh happens here at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(audioIntent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text survives even while the title
     * view cannot be found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Builds an expander that describes this screen's playlist (asset path, expand mode, persisted
     * shuffle and repeat modes, and this class's name) and parks the result in the manager's
     * static current playlist before the EXPAND intent starts it. That intent carries the four
     * resource array ids and the file name, and asks for the result to be saved. The refresh
     * spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio288473_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio288473/playlist_772388_703316_288473";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio288473_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio288473_track_files);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio288473_track_titles);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio288473_track_descriptions);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio288473_track_types);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                "Audio288473_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * The first call creates the adapter, with this activity as context and both listeners; later
     * calls only swap the playlist, so the adapter and its listeners are kept. The scroll position
     * is then restored from the listIndex preference that savePosition writes.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio288473));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstVisibleItemIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(firstVisibleItemIndex);
            }
            if (pendingScroll && playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean usingAudioPlaylist = playlist.matches(audioPlaylist);
                // Track 0 is started only when the service is stopped, or paused on a different
                // list; a paused service on this same list is left for the user to resume.
                if (audioService.isStopped() || (audioService.isPaused() && !usingAudioPlaylist))
                    playTrack(0);
                pendingScroll = false;
            }
        }
    }

    /**
     * The persisted REPEAT_MODE wins, with OFF as its default, so the playlist and service
     * fallbacks below run only when getSharedPreferences returns null. valueOf throws if the
     * stored name matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, with PLAYLIST_MODE and a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.
                    getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) saved as 0, and, when a
     * list exists, its player state and current track. Nothing is written before onCreate has
     * created the layout manager.
     */
    private void savePosition() {
        int firstVisibleItemIndex = 0;
        if (layoutManager != null) {
            firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == -1)
                firstVisibleItemIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);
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
     * The central test of whether the service is playing this screen's list; the buttons, seek
     * bar, skip handling and AudioServiceReceiver all depend on it.
     */
    private boolean isPlayingCurrent() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below Android M no runtime grant is needed, so this returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE rules out
     * the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before the menu exists there is no item to animate, so the request is remembered in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action_view);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void hideRefreshItem() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call, because onStop drops the reference. It is
     * enabled only when the service plays this list. Its maximum becomes the track duration,
     * progress and both times are filled in (0:00 when the service reports -1), and the one-second
     * progress loop starts while playing. Otherwise the seek bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser screens out the setProgress calls made by progressUpdater and
                        // the broadcasts, so only drags by the user cause a seek.
                        if (fromUser && audioService != null) {
                            // The time label follows the thumb even when the service plays another
                            // list, but the seek itself is sent only for this list.
                            if (isPlayingCurrent())
                                audioService.seekTo(progress);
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
                updateMusicButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * The playlist must be parked in the manager's static slot before the SAVE intent starts,
     * because that slot is where the manager takes the list to write from.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager.action.SAVE", null,
                this, Audio288473_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                "Audio288473_playlist.json");
        Audio288473_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, as reported for rows no longer bound to the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry encodes its action as the group id and the track position as the item id;
     * onContextItemSelected decodes both. Track info (group 6) is offered only for a non-null
     * item, and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio288473_activity_title);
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
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings. If writing is now allowed and an action
        // is pending, the flow continues to the storage-permission step; otherwise the pending
        // action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // A pending operation was set.
                if (pendingType != -1 && pendingPosition != -1)
                    checkWriteStoragePermission(pendingType, pendingPosition);
            }
            else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id; unknown ids and a null view do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play first hands this screen's list to the service, so play resumes this list at
                // its current index, or at 0 without a list, even if the service had been playing
                // another list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                int position = (playlist != null? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", position);
                startIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this list, the skip goes to the service. Otherwise only the
            // local current index moves and the rows are redrawn, and nothing starts playing.
            if (isPlayingCurrent()) {
                Intent skipPreviousIntent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(skipPreviousIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                Intent skipNextIntent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(skipNextIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, based on the persisted value rather than the
            // playlist's own field.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, announcing each step
            // in a toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called when an item has been selected from the context menu.
     * This code identifies the context menu group as well as the
     * item selected.
     * @param item The selected item.
     * @return Whether the item has been handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position set in onCreateTrackContextMenu; -1 marks entries
        // this class did not add, which go to the superclass.
        final int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1: // ringtone
                // Ringtone, notification and alarm all check write-settings first and then the
                // storage permission, so on Android M and later up to two prompts may come before
                // setTrackAs runs.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        checkWriteStoragePermission(1, position);
                    else
                        requestWriteSettings(1, position);
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings())
                        checkWriteStoragePermission(2, position);
                    else
                        requestWriteSettings(2, position);
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings())
                        checkWriteStoragePermission(3, position);
                    else
                        requestWriteSettings(3, position);
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            // Share text is built from the selected row, not from the track that
                            // is playing; the app label is the fallback for empty text.
                            String text = getNowPlayingText(playlistItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getLabel(this, labelIndex));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            case 6: { // track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // The item is stored first, because showDialog(3) leads to
                        // onPrepareDialog(3), which reads trackInfoItem to choose and start the
                        // metadata task.
                        trackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: // download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    // Download-and-play and plain download accept only downloadable items that are
                    // not live streams. A bound cache service is called directly; otherwise a
                    // DOWNLOAD intent starts AudioCacheService with the AUTOPLAY flag.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.download(trackItem.uri, false, true);
                        else {
                            Intent intent = new Intent(
                                    "com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.download(trackItem.uri, false, false);
                        else {
                            Intent intent = new Intent(
                                    "com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs a bound cache service; there is no intent fallback as for
                // download and delete.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null)
                        cacheService.cancelDownload(trackItem.uri);
                }
                break;
            case 14:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause current track
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service is playing; for any other row they do nothing.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17: // stop current track
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18: // rewind track
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    // Rewinding the playing track seeks the service to 0 and clears its cached
                    // progress; for any other row only the cached progress is cleared, which needs
                    // the cache service. The rows are redrawn only when something was reset.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(position), 0);
                        handled = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19: // delete cached track
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (cacheService != null)
                            cacheService.deleteCachedFile(trackItem.uri);
                        else {
                            Intent intent = new Intent(
                                    "com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every recognised group reports the item as handled, even when its feature flag blocked
        // the action.
        return true;
    }

    /**
     * Builds the controls and list, restores saved state, and then picks the playlist source: when
     * the manager is idle, either a load of the saved file or an immediate build from resources;
     * when it is busy, its pending broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio288473_activity_title);

        ViewStub controller = (ViewStub) findViewById(R.id.music_controls);
        if (controller != null) {
            controller.setLayoutResource(R.layout.music_controls);
            // With an inflated id of -1 (View.NO_ID), the inflated controls keep the ids from
            // their own layout.
            controller.setInflatedId(-1);
            if (controller.inflate() == null)
                controller.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)
                findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, so fixed size spares a full
        // re-layout when the adapter is notified.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (labelIndex == -1)
            labelIndex = AppInfo.getLabelId(this);

        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.
                    getParcelable("GettingTrackInfo");
            // True when a metadata fetch was under way or the info dialog was open before
            // recreation.
            restoringTrackInfo = (trackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingScroll = false;
        // While the manager is loading or expanding, its broadcast will deliver the list, so no
        // new request is started here.
        if (!Audio288473_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio288473_track_types, R.array.Audio288473_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A normal start accepts a saved playlist up to 86,400,000 ms (one day) old; while
                // track info is being restored, 0 is passed as the maximum age instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once, with the persisted modes applied.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio288473/playlist_772388_703316_288473";
                Playlist.PlaylistExpander filledExpander = expander.fromResources(this,
                        R.array.Audio288473_track_files,
                        R.array.Audio288473_track_titles,
                        R.array.Audio288473_track_descriptions,
                        R.array.Audio288473_track_types);
                filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.className = getClass().getName();
                playlist = filledExpander.build();
                refreshList();
            }
        }
        else {
            // After recreation, the saved playlistExpandable and needRefresh values are kept; only
            // a fresh start computes them here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio288473_track_types, R.array.Audio288473_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio288473_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Initial colors come from the toolbar theme; onToolbarSwatchReady may replace them later
        // with a swatch text color.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Both OK and cancel clear showingTrackInfo, so a recreation afterwards does not
            // reopen the dialog.
            case 2: { // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }
            case 3: { // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and clears the task and
                        // item, so onSaveInstanceState stores no pending fetch. removeDialog
                        // forces a fresh dialog the next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
        // The share action is forced into the toolbar with its own icon; with shareVisible false
        // it is removed from the menu.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item is kept only when needRefresh is set, and a spinner request made before
        // the menu existed is shown now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshItem();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any metadata fetch so that its callback finds no pending item, and drops the service
     * reference.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it when PLAYLIST_EXPANDED arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            case R.id.share: {
                String nowPlayingText = "";
                // Get the current track description.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem nowPlayingItem = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(nowPlayingItem);
                }
                String text = nowPlayingText;
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getLabel(this, labelIndex));

                // Share the current track description or name of app.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so the superclass also sees the item after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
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

        // Saving on every pause keeps the listIndex preference current for refreshList.
        savePosition();

        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // This local shadows the field; each section reuses it for its heading view, while
        // this.trackInfoView is the inflated dialog content.
        View trackInfoView = null;

        if (id == 2) {
            // Each section shows its heading, divider line and text when the value is non-empty,
            // and hides all three otherwise; the title alone falls back to the track_has_no_title
            // string.
            if (showingTrackInfo && this.trackInfoView != null) {
                TextView view = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0)
                        view.setText(trackInfoTitle);
                    else
                        view.setText(getString(R.string.track_has_no_title));
                }
                trackInfoView = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if (trackInfoView != null)
                        trackInfoView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoView != null)
                        trackInfoView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                trackInfoView = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                view = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoView != null)
                        trackInfoView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoView != null)
                        trackInfoView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                trackInfoView = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                view = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoView != null)
                        trackInfoView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoView != null)
                        trackInfoView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                trackInfoView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoView != null)
                        trackInfoView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoView != null)
                        trackInfoView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                trackInfoView = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                view = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (trackInfoView != null)
                        trackInfoView.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        final ScrollView scroll =
                                (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so that it runs after the pending layout pass,
                            // when the content height is known, instead of being clamped before
                            // the text is measured.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (trackInfoView != null)
                        trackInfoView.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams get a network metadata fetch whose result reaches showTrackInfo
                // through TrackLoaderListener; a stream equal to lastBadHtml skips the fetch and
                // shows empty info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackLoaderListener listener = new TrackLoaderListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                        showTrackInfo(item, TrackInfo2.empty());
                }
                else {
                    trackInfoItem = item;
                    TrackInfoReceiver listener = new TrackInfoReceiver(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try {
                            String playerFileName = item.uri;
                            String audioFolder = (playlist != null ? playlist.folder : null);
                            // Asset paths get the playlist folder as prefix: folder music and URI
                            // a.mp3 give music/a.mp3; a null or empty folder leaves the URI alone.
                            if (audioFolder != null && !("".equals(audioFolder)))
                                playerFileName = audioFolder + "/" + playerFileName;
                            // openFd throws IOException for an asset it cannot open, which the
                            // catch below turns into a dialog showing only the item's own fields.
                            AssetFileDescriptor afd = getAssets().openFd(playerFileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // If opening the asset fails, the task fields are cleared and
                            // ShowTrackInfoRunnable shows the item's own title and description.
                            if (handler != null)
                                handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                    }
                    else {
                        // Items that are neither streams nor assets are read by FileMetadataTask
                        // from their URI; the result arrives in TrackInfoReceiver.
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null)
                handler.post(new UnableToGetTrackInfoRunnable(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Ticks the submenu entries that match the persisted shuffle and repeat modes each
                // time the menu is about to show.
                int resId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?
                            R.id.shuffle_mode_off :
                            R.id.shuffle_mode_on);
                item = submenu.findItem(resId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = 0;
                switch (repeatMode) {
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
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 come from checkWriteStoragePermission. An empty result array means
        // the request was interrupted, which is treated as a denial.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    switch (requestCode) {
                        case 1:
                            setTrackAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case 2:
                            setTrackAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case 3:
                            setTrackAs(pendingPosition, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared for every request code, including codes passed on to the
        // superclass.
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For a manager-backed list the manager's status file decides the next step: EXPANDED
        // expands again, and SAVED reloads a copy up to a day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio288473_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        // retainedInstance is true between a configuration-change retain and the next onPause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here pair one to one with those read in onCreate; renaming one on
        // either side loses that value.
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo",
                    trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while the dialog is open;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The play mode is read again on each start, so a change in preferences applies when the
        // user returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent binds with BIND_AUTO_CREATE, which creates the service if needed; the
        // flags stop a second bind before the first connects.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null,
                    this, AudioService.class);
            audioIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; its connection switches to this screen's cache
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Register receiver that handles state changes.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Shows whatever state the service already has, when it is bound; otherwise
        // onServiceConnected refreshes the seek bar later.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A manager-backed list is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio288473_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();

        // Cancel the cache status task.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // The connection flags are reset with the unbind, so the next onStart binds afresh.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Blinking stops with the screen, and the time label is left visible for when it returns.
        if (blinkTimer != null)
            blinkTimer.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
        // Cached views are dropped so that updateSeekBar and setTrackTitle look them up again
        // after the next start.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 leaves the controls' background as it is, but the text color is still
        // applied, and -1 there falls back to the theme.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controller = (LinearLayout) findViewById(R.id.music_controls);
            if (controller != null)
                controller.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Callback for file and asset metadata: it dismisses the progress dialog, clears the task
     * state, fills the info fields (blank artist, album and year when info is null, and always no
     * stream status), resets the scroll and opens dialog 2. It is a static class holding an
     * explicit reference to the activity.
     */
    static final class TrackInfoReceiver implements TrackInfoCallback {
        final Audio288473 audio;
        final AudioItem item;

        TrackInfoReceiver(Audio288473 outer,
                                        AudioItem item) {
            audio = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            audio.removeDialog(3);
            Audio288473.resetTrackInfo(audio);
            audio.trackInfoTitle = item.title;
            if (info != null) {
                audio.trackInfoArtist = info.artist;
                audio.trackInfoAlbum = info.album;
                audio.trackInfoYear = info.year;
            }
            else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            Audio288473.refreshTrackInfo(audio);
            audio.showingTrackInfo = true;
            Audio288473.prepareTrackInfoDialog(audio);
            audio.showDialog(2);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts;
            // onReceive only compares the action.
            String action = intent.getAction();
            if (!"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the new list with the
     * persisted modes, sync it to the service, redraw and update the indicators. LOADED also saves
     * the list, refreshes the seek bar and restarts blinking if paused; EXPANDED hides the
     * spinner. NOT_LOADED falls back to expanding, and ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the list is replaced, since it compares against the old list.
                // It is true when there is no service, the service has no list, or the service's
                // list matches the old one; in those cases the service is given the new list
                // below.
                boolean usingServicePlaylist =
                        !(audioService == null ||
                                (audioService.getPlaylist() != null &&
                                        !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio288473_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written straight back, so the saved copy carries the
                    // modes and index just applied.
                    savePlaylistToFile();
                    if (usingServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrent() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean usingServicePlaylist =
                        !(audioService == null ||
                                (audioService.getPlaylist() != null &&
                                        !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio288473_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (usingServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusText = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the status extra names no PlaylistStatus constant.
                    PlaylistStatus stat = PlaylistStatus.valueOf(statusText);
                    switch (stat) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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
     * Every broadcast is ignored unless the service is playing this screen's list, so another
     * screen's playback does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrent()) {
                if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
                    String audioState = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
                    intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    // Preparing and Playing show the pause button and stop blinking; Stopped
                    // resets the position, shows play and clears the title unless it is the
                    // no_track placeholder; Paused starts blinking. Every state change then
                    // redraws the rows and refreshes cache states.
                    switch (AudioService.PlaybackState.valueOf(audioState)) {
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updateMusicButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updateMusicButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        case Playing:
                            // updateSeekBar also restarts the one-second progress loop, which
                            // ended when playback last stopped or paused.
                            updateSeekBar();

                            updateMusicButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updateMusicButtons(false);
                            if (blinkTimer != null)
                                blinkTimer.start();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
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
                    // An empty text becomes the no_track placeholder; a stopped service blanks any
                    // other title rather than leaving a stale track name.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * One status task at a time: any running task is cancelled before a new one starts against the
     * current list and services.
     */
    private void updateCacheStates() {
        if (cacheStatusTask != null)
            cacheStatusTask.cancel(true);
        cacheStatusTask = new CacheStatusTask();
        cacheStatusTask.activity = this;
        cacheStatusTask.execute();
    }

    /**
     * Background pass over the playlist that brings each cache entry's completeness and playback
     * state into line with the files on disk and the audio service. It reads the outer activity's
     * playlist and services once per pass through its activity reference.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Assigned by updateCacheStates before execute, so doInBackground can read the activity's
         * fields.
         */
        Audio288473 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            // The three references are read once, so a swap on the main thread during the pass
            // does not change which list or service the loop uses.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService cacheService = activity.cacheService;
            if (playlist != null && cacheService != null) {
                boolean cacheAvailable = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean usingServicePlaylist =
                            playlist.matches(servicePlaylist);
                    // For another screen's list the current item is AudioItem.empty(), so the
                    // playback-state branch below is skipped for every row.
                    AudioItem currentItem = (usingServicePlaylist?
                            audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = playlist.size();
                    // The loop checks isCancelled on each item, so a newer pass started by
                    // updateCacheStates ends this one early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String location = item.uri;
                        // When the service is playing some other playlist, currentItem is
                        // AudioItem.empty(), so isCurrentItem is false for every item here.
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (cacheService.contains(location)) {
                            CacheItem cacheItem =
                                    cacheService.getItem(location);
                            // A complete item is marked incomplete unless its cache file is present.
                            if (cacheItem.complete &&
                                    !(cacheAvailable && activity.isCachedFilePresent(location))) {
                                cacheService.setComplete(location, false);
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries are restarted only when downloads are allowed, and
                            // only for downloadable items that are not live streams; they are not
                            // counted as changes.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    cacheService.download(item.uri,
                                            false,
                                            false);
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!usingServicePlaylist || !isCurrentItem) {
                                    cacheService.setStatus(location, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current row's state follows the service: STREAMING or PLAYING while
                        // playing, depending on isStreaming, and PAUSED when paused; a stopped
                        // service leaves it unchanged.
                        if (usingServicePlaylist && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(location, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else {
                                    cacheService.setStatus(location, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (audioService.isPaused()) {
                                cacheService.setStatus(location, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only file completeness is checked; playback states are
                    // left untouched.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String location = item.uri;
                        if (cacheService.contains(location) &&
                                cacheService.getItem(location).complete &&
                                !(cacheAvailable && activity.isCachedFilePresent(location))) {
                            cacheService.setComplete(location, false);
                            changed = true;
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            // The Boolean result goes to onPostExecute, which redraws the rows only when something
            // changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // A cancelled pass, or one whose activity has no list view, does not redraw; the pass
            // that replaced it will report its own changes.
            if (isCancelled() == false && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
