/*
 * Shows one playlist of audio tracks in a RecyclerView and drives a bound AudioService for
 * playback, with play, pause, previous, next, shuffle, repeat and a seek bar in a controls strip.
 * When the track resources are not expandable, onCreate builds the playlist from string arrays.
 * Otherwise Audio288539_PlaylistManager loads, expands and saves it, and reports back by
 * broadcast; each playlist received is then synced into the audio service so the service keeps its
 * current track. Both AudioService and AudioCacheService are bound and three receivers registered
 * between onStart and onStop, and a CacheSyncTask pass reconciles cache entries with playback
 * state. Shuffle and repeat modes live in shared preferences and are pushed to both playlists,
 * while the track context menu leads to a track info dialog, sharing, or a permission chain that
 * ends in SetRingtoneService.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter; refreshPlaylistView passes `this` for all three roles
 * when it creates the adapter.
 */
public class Audio288539 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each group id is added with the track index as the menu item id, so onContextItemSelected
     * recovers both the action (from getGroupId) and the track (from getItemId) from a single
     * MenuItem.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_NOW = 14;
    private static final int MENU_GROUP_GO_TO = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_MARK_AS_UNPLAYED = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for managed dialogs built in onCreateDialog and filled in onPrepareDialog; showing the
     * progress dialog is what starts the tag fetch, and the info dialog follows once that fetch
     * reports back.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Shared preference file name
    private static final String PREF_FILENAME = "com.selroren.dsfchgktjigbf.AudioActivity";

    private static boolean sFirstLaunch = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable hands it
     * this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the label id has not been looked up yet; onCreate fills it once per instance, and
     * the share actions use it for their fallback text when there is nothing else to say.
     */
    int appLabelId = -1;

    // Our service connection to the AudioService
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart registers it only when null and onStop
     * unregisters it and sets it back to null, so a second onStart cannot register a duplicate
     * receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Connection to the AudioCacheService
    private AudioCacheService cacheService;
    /**
     * Set by cacheConnection once the binding completes and cleared by its onServiceDisconnected
     * or by onStop, which uses it to decide whether an unbind is due.
     */
    private boolean cacheServiceBound;
    private CacheLoader cacheObserver;

    // Pending ringtone request (request type and track index)
    private int pendingRequestCode = -1;
    /**
     * Together these hold the sound type (1 ringtone, 2 notification, 3 alarm) and the track index
     * across the permission dialogs and the system settings round trip; -1 in both means no
     * request is pending.
     */
    private int pendingRequestArg = -1;

    /**
     * STREAM only until onStart replaces it with the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Holds the toolbar swatch color once onToolbarSwatchReady receives one; it becomes the
     * background of the controls strip.
     */
    private int toolbarColor;

    // Toast notification
    private Toast toast = null;

    // Icon(s) color(s)
    private int toolbarIconColor = 0xdfffffff;
    /**
     * Color for the shuffle and repeat indicators while their mode is off; applyToolbarColors
     * derives it from the toolbar theme's secondary color whenever that theme resolves.
     */
    private int inactiveIconColor = 0xdfffffff;

    // Service binder/connection
    private boolean serviceBound = false;
    /**
     * True from the moment a bind is requested until onStop; with serviceBound it keeps onStart
     * from issuing a second bind while the first connection is still pending.
     */
    private boolean serviceStartRequested = false;
    /**
     * Runs when the AudioService binding completes; it adopts or hands over the playlist and
     * brings the controls in line with whatever the service is already doing.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service is reached through the ServiceBinder's serviceRef; a binder of any other
            // type would fail this cast with a ClassCastException.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;
            // audioService is now set, so this pass can enable the seek bar, but only if the
            // service's playlist matches ours.
            updateSeekBar();
            // A service that is already paused gets the same blinking time display that the Paused
            // broadcast would start.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Three cases: the service holds a non-empty playlist that matches ours, so its
            // instance replaces ours and both share one index and order; it holds no or an empty
            // playlist, so ours is handed to it; or it holds a different non-empty list, which is
            // left untouched.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.matches(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Refresh the display now
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            // The adapter still points at the old instance, so it is given the
                            // service's list now.
                            pa.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (needsInitialSeek) {
                    playTrack(0);
                    needsInitialSeek = false;
                }
            }
            // Icons are refreshed after the playlist work because getShuffleMode and getRepeatMode
            // read the saved preferences, not the list just adopted.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference, which onDestroy sets to
            // null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The cache service is reached the same way as the playback service, through the
            // ServiceBinder's serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache file is switched to this screen's file before updateCacheStates, so the
            // sync pass reads and writes entries for this playlist.
            cacheService.switchCache("Audio288539_cache.dat");
            updateCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Clearing cacheServiceBound keeps onStop from unbinding a connection the system has
            // already dropped.
            cacheObserver = null;
        }
    };

    // Used to blink the 'Current time' display while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks before currentTimeView has been looked up change nothing; after that, each
            // tick sets visibility from the value before the flip, so the view alternates between
            // visible and invisible.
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
     * Starts false, so the first tick hides the time: false gives INVISIBLE and flips to true, and
     * the next tick gives VISIBLE and flips back.
     */
    private boolean blinkVisible = false;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio288539_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from the shared string array resource rather than code, so the list of
        // parent screens can be changed without touching this class.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int statusBarSwatchColor) {
        // -1 means no toolbar swatch arrived; the controls strip then keeps the background from
        // its layout.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        // The status bar swatch is used as the icon color, so with both swatches the strip takes
        // the toolbar color and the icons take the status bar color; -1 falls back to the theme
        // inside applyToolbarColors.
        applyToolbarColors(statusBarSwatchColor);
    }

    // Colors the player controls; -1 takes the icon color from the toolbar theme
    private void applyToolbarColors(int iconColor) {
        // When the toolbar_theme attribute resolves to 0, toolbarIconColor keeps its previous
        // value, which on the first call is the field's initial color.
        if (iconColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
            }
        } else {
            toolbarIconColor = iconColor;
        }
        // The inactive color starts equal to the active one and is replaced by the theme's
        // secondary color only when the toolbar theme resolves.
        inactiveIconColor = toolbarIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), toolbarIconColor);
        }
        // Every control is looked up by id and skipped when the layout lacks it; shuffle and
        // repeat get the inactive color here and are recolored by updateShuffleIcon and
        // updateRepeatIcon once the mode is known.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarIconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(toolbarIconColor);
        }
    }

    /**
     * Sets up the controls and the list, restores the dialog and status state saved in
     * onSaveInstanceState, then builds, loads or waits for the playlist depending on whether it is
     * expandable and on the manager's state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio288539_activity_title);

        View view;
        // The controls strip is a ViewStub; with setInflatedId(View.NO_ID) the inflated root keeps
        // the id from its own layout file instead of taking the stub's id.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            view = vs.inflate();
            if (view == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility; the other controls are only wired to onClick.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; unlike the controls it is not null-checked before
        // use.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        // True when a track info fetch was in progress at save time; the playlist is then
        // requested with a max age of 0 instead of 24 hours.
        boolean needsReloadPlaylist = false;
        if (savedInstanceState != null) {
            // Every key read here is written under the same name in onSaveInstanceState, so a
            // renamed key must change in both places.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                needsReloadPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last status text is put back into the title view so the strip does not go blank
            // after rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These two flags decide whether the refresh item and its spinner appear once
            // onCreateOptionsMenu runs again.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsInitialSeek = false;

        // A manager that is loading or expanding hands the playlist over, so nothing is rebuilt.
        // Only a fresh start recomputes whether the list is expandable.
        if (!Audio288539_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist is expandable is computed from the track type and file arrays;
            // a non-expandable list is built right here with no service round trip, and
            // needRefreshAction keeps its restored or default value.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio288539_track_types, R.array.Audio288539_track_files);
            if (!playlistExpandable) {
                // Build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same path, modes and class name on its own expander.
                expander.path = "Audio288539/playlist_772388_703316_288539";
                // fromResources returns the expander that is used from here on, so the modes are
                // set on the returned object.
                expander = expander.fromResources(this, R.array.Audio288539_track_files, R.array.Audio288539_track_titles, R.array.Audio288539_track_descriptions, R.array.Audio288539_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                // Shows the freshly built list and restores the saved scroll position.
                refreshPlaylistView();
            } else {
                // An expandable list offers the refresh item; the list itself arrives later
                // through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
                // PlaylistManagerReceiver.
                needRefreshAction = true;

                if (showingTrackInfo || needsReloadPlaylist) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(86400000);  // 24 hours
                }
            }
        } else {
            // With no saved state there are no restored flags, so both are computed here; with
            // saved state the bundle values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio288539_track_types, R.array.Audio288539_track_files);
                needRefreshAction = playlistExpandable;
            }
            // showRefreshItem before the menu exists only sets startProgressWhenReady, and
            // onCreateOptionsMenu starts the spinner later.
            if (Audio288539_PlaylistManager.isExpanding(this)) {
                // The manager is still busy, so show the progress indicator
                showRefreshItem();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        Display display = ((WindowManager) (getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme-derived colors apply before any swatch arrives; onToolbarSwatchReady may apply its
        // own colors afterwards.
        applyToolbarColors(-1);
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // UI Elements
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Non-null only while the options menu holds the refresh item and needRefreshAction is true;
     * onCreateOptionsMenu sets or clears it.
     */
    private MenuItem refreshMenuItem;

    // Track info dialog
    private View trackInfoView;
    /**
     * These fields feed onPrepareDialog and are written to the bundle, so the info dialog can be
     * rebuilt with the same text and scroll position after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Shows the pause button while our playlist is playing, the play button otherwise
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing and its playlist matches ours;
        // playback started from another screen leaves the play button showing here.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Playback state is not checked: true whenever the service holds a playlist that matches ours,
     * even if it is paused or stopped; false before the service is bound.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.matches(audioService.getPlaylist());
        } else {
            return false;
        }
    }

    /**
     * The first call creates the adapter and later calls swap its playlist; either way the list
     * then scrolls to the index savePosition stored.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio288539));
            } else {
                PlaylistAdapter ma = (PlaylistAdapter) recyclerView.getAdapter();
                if (ma != null) {
                    ma.setPlaylist(playlist);
                }
            }
            // getPreferences is this activity's own preference file, the same one savePosition
            // writes listIndex to, and is separate from PREF_FILENAME.
            SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
            if (sp != null) {
                int listIndex = sp.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (needsInitialSeek && playlist != null && audioService != null) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                needsInitialSeek = false;
            }
        }
    }

    private int lastRotation = -1;

    /**
     * The single file name handed to the playlist manager for load, save and expand, so all three
     * act on the same stored playlist.
     */
    private static final String SAVE_FILE_NAME = "Audio288539_playlist.json";

    // Playlist serialization
    private boolean playlistExpandable;
    private boolean needsInitialSeek;
    private boolean retainingInstance;

    // Manage track info dialog
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched; non-null from the menu selection until the fetch ends
     * or is cancelled, and saved in the bundle under "GettingTrackInfo".
     */
    AudioItem pendingTrack;
    /**
     * Created while the activity is constructed on the main thread, so task callbacks can post
     * dialog changes back to that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * The running tag fetch, kept so cancelling the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask currentMetadataTask;
    /**
     * Written by the fetch error callback and read on the main thread, hence volatile;
     * isDifferentFromLastError compares a stream's uri against it.
     */
    volatile String lastErrorHtml;

    /**
     * The list this screen shows; it can be replaced by the service's instance on connect or by
     * the manager's instance when a playlist broadcast arrives.
     */
    private Playlist playlist;

    // Status text
    private String statusText;

    // Action bar options
    private static final String MODE_TYPE_REPEAT_PREF = "REPEAT_MODE";
    /**
     * Both keys live in the PREF_FILENAME file and hold enum names, read back with valueOf.
     */
    private static final String MODE_TYPE_SHUFFLE_PREF = "PLAYLIST_MODE";

    /**
     * Each flag gates a context menu entry or toolbar action, and the matching handler checks it
     * again.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; a remote item then gets a space and its uri appended; an item with
     * no title uses its uri alone.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                // Parts are joined with ", " only between parts that exist, so any missing artist,
                // album or year leaves no stray comma inside the parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlaying = title;
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // The result always passes through R.string.listening_to, so even a null item yields that
        // string with an empty argument; whether the caller's empty-text fallback can ever trigger
        // depends on that resource.
        nowPlaying = this.getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * The saved preference wins, with OFF as default; valueOf never returns null, so the playlist
     * and service fallbacks are reached only when getSharedPreferences returns null, and an
     * unknown stored name throws IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sp = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString(MODE_TYPE_REPEAT_PREF, Playlist.RepeatMode.OFF.name()));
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
     * Same order as getRepeatMode: the saved preference, defaulting to SEQUENTIAL, and the
     * playlist or service only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sp = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if (sp != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString(MODE_TYPE_SHUFFLE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * SHUFFLE keeps the current drawable and uses the active color; SEQUENTIAL and any other mode
     * reset the drawable and use the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, recolors the icon, then commits the
     * preference synchronously, so a getRepeatMode call right after returns the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sp = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(MODE_TYPE_REPEAT_PREF, repeatMode.name());
                spe.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat drawable in the inactive color, ONE_TRACK the repeat-one drawable,
     * and ALL_TRACKS the plain drawable; both repeating modes end in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView ll = (ImageView) findViewById(R.id.indicator_repeat);
        if (ll != null) {
            switch (repeatMode) {
                case OFF:
                    ll.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ll.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    ll.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ll.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    ll.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ll.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    ll.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ll.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ll.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Changes the mode on both playlists and reorders only when turning shuffle on; turning it off
     * only sets the mode, and the preference is committed synchronously afterwards.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service shares our playlist instance it was reordered a few lines
                // above, so hasSameOrder is true and it is not shuffled twice; with no local
                // playlist the service list is always shuffled.
                boolean needsShuffle = (playlist != null) ? !svcPlaylist.hasSameOrder(playlist) : true;
                if (needsShuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sp = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(MODE_TYPE_SHUFFLE_PREF, shuffleMode.name());
                spe.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One Toast is created and reused, so repeated taps on shuffle or repeat update a single toast
     * instead of queueing several.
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

    // Save list index
    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, for example with an empty list,
            // is saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putInt("listIndex", listIndex);
                    // The player state and current index are stored alongside the list position
                    // when a playlist exists; commit writes synchronously, since this runs from
                    // onPause.
                    if (playlist != null) {
                        spe.putString("playerState", playlist.playerState.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    spe.commit();
                }
            }
        }
    }

    /**
     * Selects a track and, when the adapter has that item and the service is bound, hands the
     * service our playlist and sends the play action with the index; without a service only the
     * local index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", trackIndex);
            startService(i);
            // Nulling the cached title view makes the next updateSeekBar refresh the title from
            // the service's now-playing text.
            trackTitleView = null;
            // A service that was unbound in the meantime is bound again with the same play intent;
            // otherwise the seek bar is refreshed at once.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(i, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, and only while the dialog
        // is showing; otherwise the last stored value is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View tiScroll = trackInfoView.findViewById(R.id.scrollview);
                if (tiScroll != null) {
                    trackInfoScrollY = tiScroll.getScrollY();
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

    /**
     * Binds both services and registers the playback, ringtone and playlist manager receivers;
     * onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            // bindService with BIND_AUTO_CREATE creates the service but does not start it;
            // startService is sent only when a track is played.
            Intent startIntent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; its connection switches to this screen's cache
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // The receiver is registered only for the onStart to onStop span, so broadcasts sent while
        // the screen is stopped are not seen.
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
            IntentFilter intentFilter2 = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter2);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter3);
            }
        }

        // The service may not be bound yet, in which case the bar stays disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-driven lists are refreshed: an EXPANDED status triggers a new expand, SAVED
        // reloads with a 24-hour max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio288539_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the two managed dialogs; the info dialog's view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its child views.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int button) {
                                // OK and cancel both clear the flag, so a dialog the user has
                                // closed is not reopened after rotation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running fetch and forgets the
                        // track; removeDialog makes the next showDialog build a fresh dialog.
                        if (currentMetadataTask != null) {
                            currentMetadataTask.cancel(true);
                            currentMetadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Runs on every showDialog, refilling the views from the trackInfo fields, or, for the
     * progress dialog, starting the fetch that will fill them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView tv;
                View heading;
                View line;

                // An empty or null title falls back to R.string.track_has_no_title; each optional
                // section below hides its heading, divider and text together when its value is
                // empty.
                tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        tv.setText(this.trackInfoTitle);
                    } else {
                        tv.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is applied in a posted runnable so it runs after layout,
                        // restoring the offset kept from before rotation; it is only set up when a
                        // description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio288539.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A null pendingTrack, for instance after a cancel, means there is nothing to fetch,
            // and the dialog is removed in the else branch.
            final AudioItem item = this.pendingTrack;
            if (item != null) {
                // Live streams go through MetadataFetchTask with their uri; other tracks are read
                // from their tags, from assets or from a file.
                boolean isLiveStream = item.type.isLiveStream();
                if (isLiveStream) {
                    // A uri equal to the last stored error page skips the fetch and shows empty
                    // info at once.
                    if (isDifferentFromLastError(item.uri)) {
                        this.pendingTrack = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // Only codes -3 and -1 (no status page) are remembered
                                if (errorCode == -3 || errorCode == -1) {
                                    lastErrorHtml = html;
                                }
                            }
                        });
                        // The task is stored before execute, so cancelling the progress dialog can
                        // reach it.
                        currentMetadataTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.pendingTrack = item;
                    TrackInfoCallback tagListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A track that can't be read gives no tags
                            String title = info != null ? info.title : null;
                            String artist = info != null ? info.artist : null;
                            String album = info != null ? info.album : null;
                            String year = info != null ? info.year : null;
                            // The callback clears the task, the pending track and the progress
                            // dialog before filling the fields; tag title wins over the playlist
                            // title, and the description always comes from the playlist item.
                            currentMetadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // Showing the info dialog runs onPrepareDialog again, which copies
                            // these fields into its views.
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                        currentMetadataTask = assetTask;
                        try {
                            String source = item.uri;
                            String assetsFolder = (playlist != null ? playlist.folder : null);
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves the uri as the asset path.
                            String path = assetsFolder != null && !"".equals(assetsFolder) ? assetsFolder + "/" + source : source;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, empty info is shown from a posted
                            // runnable, which runs after onPrepareDialog has returned.
                            e.printStackTrace();
                            currentMetadataTask = null;
                            this.pendingTrack = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset tracks are read from their uri by FileMetadataTask, reporting
                        // through the same tagListener.
                        FileMetadataTask fileTask = new FileMetadataTask(tagListener);
                        currentMetadataTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // The removal is posted, so it happens after the dialog currently being prepared
                // has finished preparing.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * May be called from a task callback, so the task references are cleared at once while all
     * dialog and field work is posted to the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.currentMetadataTask = null;
        this.pendingTrack = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio288539.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // info is compared by reference with the TrackInfo2.empty() sentinel; that
                    // sentinel and null both take the plain-title path with no status block.
                    if (info != null && info != TrackInfo2.empty()) {
                        String sep = System.getProperty("line.separator");
                        String title = item.title;
                        // A non-empty song title is placed under the item title after two line
                        // separators, for example "Station", a blank line, then the song.
                        String scTitle = info.getSongTitle();
                        if (scTitle.length() > 0) {
                            Audio288539.this.trackInfoTitle = title + sep + sep + scTitle;
                        } else {
                            Audio288539.this.trackInfoTitle = title;
                        }
                        // The status block joins five lines with the platform line separator:
                        // online or offline, current and unique listeners, peak, maximum and
                        // bitrate.
                        Audio288539.this.trackInfoShoutcast = (info.online != 0 ? Audio288539.this.getString(R.string.metadata_status_online) : Audio288539.this.getString(R.string.metadata_status_offline)) + sep +
                                Audio288539.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                                Audio288539.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                                Audio288539.this.getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                                Audio288539.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio288539.this.trackInfoTitle = item.title;
                        Audio288539.this.trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so those sections are cleared and
                    // hidden by onPrepareDialog.
                    Audio288539.this.trackInfoArtist = "";
                    Audio288539.this.trackInfoAlbum = "";
                    Audio288539.this.trackInfoYear = "";
                    Audio288539.this.trackInfoDescription = item.description;

                    Audio288539.this.trackInfoScrollY = 0;

                    Audio288539.this.showingTrackInfo = true;
                    Audio288539.this.showDialog(DIALOG_TRACK_INFO);

                    Audio288539.this.isDifferentFromLastError(item.uri);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the list position here lets refreshPlaylistView scroll back to it later.
        savePosition();
        retainingInstance = false;
    }

    // True if the given page differs from the last page that failed
    private boolean isDifferentFromLastError(String html) {
        // A null argument counts as not different, so a stream with no uri goes straight to empty
        // info; a non-null uri differs whenever no error page is stored.
        boolean differentFromLastError = (html != null) && (!html.equals(lastErrorHtml));
        return differentFromLastError;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is true from here until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Seek bar update task
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The runnable reposts itself every 1000 ms while the service reports playing and
            // stops rescheduling once playback stops.
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 shows "0:00"; passing -1 to setProgress is clamped by the
                    // progress bar to its minimum.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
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

    // Refresh the seek bar from the current playback position
    private void updateSeekBar() {
        // Looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service holds our playlist; otherwise it is
            // disabled and the previous listener stays in place.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the cached view is null, which
                    // playTrack and onStop arrange deliberately.
                    if (trackTitleView == null) {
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
                    // The updater is scheduled only while playing; a paused or stopped track shows
                    // a still position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call; a user drag seeks only while the service
                // plays our list, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Both fields at -1 mark no pending request, which is what onActivityResult checks before
     * resuming.
     */
    private void clearPendingSetAudioPermissionRequest() {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE reports
        // false.
        boolean hasTelephony = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * Maps one of the three RingtoneManager types to its user-visible label; any other type throws
     * IllegalArgumentException.
     */
    private String getSetTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    // Player control buttons listener
    @Override
    public void onClick(View v) {
        // Handles every control in the strip; no bind happens here, so play, pause and stop do
        // nothing until the service is bound.
        if (v != null) {
            int itemId = v.getId();
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or 0 when there is no
                    // playlist, with player type extra 0.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
                    i.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (itemId == R.id.prev) {
                // Previous and next go through the service only when it holds our playlist;
                // otherwise they move the local index and redraw the list without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // Shuffle toggles between two states: SEQUENTIAL goes to SHUFFLE, and any other
                // mode goes back to SEQUENTIAL.
                Playlist.ShuffleMode sm = getShuffleMode();
                if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                    sm = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(sm, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    sm = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(sm, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode rmode = getRepeatMode();
                switch (rmode) {
                    case OFF:
                        rmode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(rmode, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        rmode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(rmode, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        rmode = Playlist.RepeatMode.OFF;
                        setRepeatMode(rmode, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Loading/Refresh animation
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the menu; it is true for expandable lists and is
     * saved in the bundle.
     */
    private boolean needRefreshAction;

    /**
     * Hands the manager a playlist shell through its static setter and asks it to fill that shell
     * from the resource arrays, with save-after-expanding set; the result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // Ask the playlist manager service to expand the playlist
        Intent i = new Intent("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio288539_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio288539/playlist_772388_703316_288539";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        // The playlist is set on the manager before startService, so it is in place when the
        // EXPAND intent is handled.
        Audio288539_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288539_track_files);
        i.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288539_track_titles);
        i.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288539_track_descriptions);
        i.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288539_track_types);
        i.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", SAVE_FILE_NAME);
        i.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The application context is used as the intent context.
        startService(i);
        showRefreshItem();
    }

    /**
     * Swaps in the progress action view, or defers the request to onCreateOptionsMenu when the
     * menu item does not exist yet.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Clearing the deferred flag keeps a later menu creation from starting a spinner for a
        // task that has already ended.
        startProgressWhenReady = false;
    }

    // Playback state updates from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * As an inner class it reads the activity's fields directly; every broadcast is ignored
         * unless the service's playlist matches ours, so other screens' playback leaves this UI
         * alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String newState;
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
                newState = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
                intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; a null or unknown value makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    // Preparing shows the new title and the pause button, stops the blinking and
                    // resets the time to zero.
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
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and time, shows play, and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(Audio288539.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing calls updateSeekBar, which restarts the one-second updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts blinking the current time, which stays until the next state
                    // change.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn and a new cache sync pass runs.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheStates();
            } else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0 when it is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; while stopped, new text blanks the title instead,
                // unless the title already reads no_track.
                newState = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
                if (newState == null || newState.length() == 0) {
                    newState = Audio288539.this.getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(Audio288539.this.getString(R.string.no_track))) {
                        newState = "";
                    }
                }
                setTrackTitle(newState);
            } else if (!"com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)
                    && "com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED matches no branch and is ignored; only ERROR reaches here, showing
                // its message as the title.
                newState = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
                if (newState != null) {
                    setTrackTitle(newState);
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is what gets saved in the bundle and compared against no_track, so it always
        // mirrors what was last shown.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Both are non-null only while registered, between onStart and onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Context menu handling
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        AudioItem item = null;
        // An invalid index adds no header and no entries; a null item gets the generic header and
        // no info entry, though the sound and share entries are still added.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; notification and alarm entries do not.
            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(MENU_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent i;
        // The item id is the track index set in onCreateTrackContextMenu, and -1 hands the item to
        // the superclass.
        int itemIndex = item.getItemId();
        int groupId = item.getGroupId();
        boolean handled;

        handled = true;

        if (itemIndex != -1) {
            switch (groupId) {
                case MENU_GROUP_INFO:
                    if (playlist != null) {
                        AudioItem si = playlist.getItem(itemIndex);
                        if (si != null) {
                            si.type.isLiveStream();
                            // Setting pendingTrack before showDialog matters, because
                            // onPrepareDialog reads it to start the fetch.
                            pendingTrack = si;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return handled;
                // Play now and go to both play the track and then fall out of the switch,
                // returning handled as true.
                case MENU_GROUP_PLAY_NOW:
                    playTrack(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_GO_TO:
                    playTrack(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Without write-settings access the system settings screen is visited
                        // first; either path ends in requestSetAudioPermission with request type
                        // 1, 2 or 3.
                        if (canWriteSettings()) {
                            requestSetAudioPermission(1, itemIndex);
                        } else {
                            requestWriteSettingsThenSet(1, itemIndex);
                        }
                    }
                    return handled;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetAudioPermission(2, itemIndex);
                        } else {
                            requestWriteSettingsThenSet(2, itemIndex);
                        }
                    }
                    return handled;
                case MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetAudioPermission(3, itemIndex);
                        } else {
                            requestWriteSettingsThenSet(3, itemIndex);
                        }
                    }
                    return handled;
                case MENU_GROUP_MARK_AS_UNPLAYED:
                    if (audioService != null && playlist != null) {
                        boolean needsUpdate;
                        // For the service's current track, playback seeks to 0 and the cache
                        // progress resets; for any other track only the cache progress resets, and
                        // only when the cache service is bound.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            needsUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            needsUpdate = true;
                        } else {
                            needsUpdate = false;
                        }
                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return handled;
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                        // Pause and stop act only on the service's current track in our playlist;
                        // any other track is still reported as handled.
                        if (playlistsMatch) {
                            playlistsMatch &= playlist.isCurrentIndex(itemIndex);
                            if (playlistsMatch) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(i);
                                return handled;
                            }
                        }
                    }
                    return handled;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                        if (playlistsMatch) {
                            playlistsMatch &= playlist.isCurrentIndex(itemIndex);
                            if (playlistsMatch) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(i);
                                return handled;
                            }
                        }
                    }
                    return handled;
                case MENU_GROUP_SHARE:
                    Intent shareIntent = null;
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(itemIndex);
                            if (ai != null) {
                                // An empty share text falls back to listening_to with the app
                                // label.
                                String nowPlaying = formatNowPlaying(ai);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = this.getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                            }
                        } else {
                            android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return handled;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemIndex);
                        if (ai != null && ai.isDownloadable()) {
                            // Live streams are never downloaded; the bound call and the intent
                            // fallback pass the same true or false flag, true here and false for
                            // download only.
                            if (!ai.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(ai.uri, false, true);
                                } else {
                                    Intent dlIntent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", ai.uri);
                                    dlIntent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
                                    startService(dlIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    return handled;
                case MENU_GROUP_DOWNLOAD_ONLY:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemIndex);
                        if (ai != null && ai.isDownloadable()) {
                            if (!ai.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(ai.uri, false, false);
                                } else {
                                    Intent dlIntent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", ai.uri);
                                    dlIntent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
                                    startService(dlIntent);
                                }
                            }
                        }
                    }
                    return handled;
                // Cancelling needs the bound cache service; when it is unbound nothing happens.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem ai = playlist.getItem(itemIndex);
                        if (ai != null) {
                            cacheService.cancelDownload(ai.uri);
                        }
                    }
                    return handled;
                // Deletion uses the bound cache service or, when unbound, a DELETE intent carrying
                // the uri.
                case MENU_GROUP_DELETE_FILE:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(itemIndex);
                        if (ai != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(ai.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", ai.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return handled;
                default:
                    handled = super.onContextItemSelected(item);
                    return handled;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    // Remembers the pending request and asks for storage permission if needed
    private void requestSetAudioPermission(int requestType, int index) {
        // The request is stored first, since both the rationale dialog and the permission result
        // read it later.
        pendingRequestCode = requestType;
        pendingRequestArg = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog comes first and OK requests the permission
            // with pendingRequestCode; otherwise the permission is requested at once with
            // requestType as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User cancelled
                                clearPendingSetAudioPermissionRequest();
                                break;
                            // The stored request code, 1 to 3, is passed as the permission request
                            // code, so onRequestPermissionsResult can tell which sound to set.
                            case DialogInterface.BUTTON_POSITIVE:
                                // User approved
                                ActivityCompat.requestPermissions(Audio288539.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                clearPendingSetAudioPermissionRequest();
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // User cancelled
                        clearPendingSetAudioPermissionRequest();
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Permission is granted
            switch (requestType) {
                // With the permission already held, the sound is set at once and the request is
                // cleared.
                case 1:
                    setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            clearPendingSetAudioPermissionRequest();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1: {
                // The request code itself selects the sound type and the index comes from
                // pendingRequestArg; a denial sets nothing, and the request is cleared in every
                // case.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        clearPendingSetAudioPermissionRequest();
    }

    private void requestWriteSettingsThenSet(int type, int index) {

        // Stored before the dialog, because the settings screen round trip returns to
        // onActivityResult, which reads them.
        pendingRequestCode = type;
        pendingRequestArg = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    // OK opens the system write-settings screen for this package with request code
                    // 50; every other button and cancelling the dialog drop the pending request.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        clearPendingSetAudioPermissionRequest();
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                clearPendingSetAudioPermissionRequest();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when the write-settings screen was opened; access is checked
        // again, and if granted the stored request resumes, which may still ask for storage
        // permission.
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                // Resume the pending request now that settings may be written
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestSetAudioPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                clearPendingSetAudioPermissionRequest();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // Below API 23 there is no runtime write-settings check, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    private void setRingtoneForItem(int index, int ringtoneType) {
        // Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
        // telephony for the ringtone type; each failure shows its own toast.
        boolean externalStorageAvailable = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
        if (externalStorageAvailable) {
            // Make sure we have a playlist
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    boolean isLiveStream = item.type.isLiveStream();
                    if (isLiveStream) {
                        // A live stream can't be set as a sound
                        android.widget.Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSetTypeName(ringtoneType)), android.widget.Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // No telephony, so there is no ringtone to set
                        android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG).show();
                    } else {
                        // The outcome comes back as SetRingtoneService broadcasts, which
                        // SetRingtoneReceiver listens for.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                }
            } else {
                android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
            }
        } else {
            android.widget.Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSetTypeName(ringtoneType)), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the button id; the cancel
        // listener covers back and outside taps.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    // Action bar item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toolbar actions; any item this method does not mark handled is passed to the superclass.
        int itemId = item.getItemId();
        boolean handled = false;

        if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            handled = true;
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before expanding, so the refreshed list opens at the
            // same place.
            savePosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.share) {
            String nowPlaying = "";
            // When the service has a track, its now-playing text is used, whichever playlist it
            // comes from; a remote item adds its uri after a space.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                    nowPlaying = this.getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // With no service track, the playlist's current item is formatted by
                // formatNowPlaying.
                AudioItem item3 = playlist.getCurrentItem();
                nowPlaying = formatNowPlaying(item3);
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = this.getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode sm = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(sm, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(sm, null);
        } else if (itemId == R.id.repeat_mode_off) {
            Playlist.RepeatMode mode;
            // The repeat submenu items act only when a playlist exists.
            if (playlist != null) {
                mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            Playlist.RepeatMode mode;
            if (playlist != null) {
                mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            Playlist.RepeatMode mode;
            if (playlist != null) {
                mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item always shows in the toolbar with its icon;
        // otherwise it is removed from the menu.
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

        // The refresh item is kept only for expandable lists, and a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Asks the manager to load the saved list no older than the given age; the reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Ask the playlist manager service to load the saved playlist
        Intent i = new Intent("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager.action.LOAD", null, this, Audio288539_PlaylistManager.class);
        i.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", SAVE_FILE_NAME);
        i.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(i);
    }

    private void savePlaylist() {
        // Ask the playlist manager service to save the current playlist
        Intent i = new Intent("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager.action.SAVE", null, this, Audio288539_PlaylistManager.class);
        i.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", SAVE_FILE_NAME);
        // The playlist is placed on the manager before startService, so the SAVE intent finds it.
        Audio288539_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    // Hands a new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With a bound service and a new list, the service's current track is carried into the new
        // list; a service with no playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // isEqualTo and matches are distinct checks. The early return below keeps a foreign
                // playlist in the service from being replaced.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    // At both call sites this.playlist already equals newPlaylist, so the checks
                    // above compare the service's list against the new one.
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int originalTrack = svcPlaylist.getCurrentIndex();
                    // The saved index is trusted only if it points, in the new list, at the track
                    // the service is actually playing. Otherwise the track is looked up by
                    // identity, then by source.
                    if (originalTrack == -1 || !AudioItem.areSame(newPlaylist.getItem(originalTrack), audioService.getCurrentItem())) {
                        AudioItem pli = audioService.getCurrentItem();
                        if (pli != null) {
                            originalTrack = newPlaylist.indexOf(pli);
                            if (originalTrack == -1) {
                                originalTrack = newPlaylist.indexOfUri(pli.uri);
                            }
                        } else {
                            originalTrack = -1;
                        }
                    }
                    // When X is found neither by identity nor by uri the index stays -1, and the
                    // new list keeps its own current index.
                    if (newPlaylist.isValidIndex(originalTrack)) {
                        newPlaylist.setCurrentIndex(originalTrack);
                    }
                }
                // The player state is copied from the service whenever it has a playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlayingCurrent;
            final String action = intent.getAction();

            if ("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service is bound and has
                // no playlist or one matching the old local list.
                isPlayingCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio288539_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The saved preferences override whatever modes the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved back through the manager after the preferred modes
                    // are applied.
                    savePlaylist();

                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service paused on this list gets the blinking time, as on connect.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so expand it
                expandPlaylist();
            } else if ("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without the save, since the EXPAND intent already
                // asked the manager to save afterwards.
                isPlayingCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio288539_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshItem();
            } else if ("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING hides the spinner; an unknown status name makes valueOf
                    // throw.
                    PlaylistStatus pms = PlaylistStatus.valueOf(statusName);
                    switch (pms) {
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

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only when it is expandable and the manager is not already saving or
        // expanding it.
        if (playlistExpandable) {
            // Save the playlist unless the manager is already saving it
            if (!Audio288539_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // A running sync pass is cancelled before the services it reads are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            // Resetting the request flag lets the next onStart bind again.
            serviceStartRequested = false;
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

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The time display is left visible, so a stop in mid-blink does not leave it hidden.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Nulled so the next start looks the views up again and refreshes the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // The checked submenu items are set from the saved preferences each time the menu is
        // prepared.
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode sm = getShuffleMode();
                int mi;
                if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                    mi = R.id.shuffle_mode_off;
                } else {
                    mi = R.id.shuffle_mode_on;
                }
                MenuItem currSMItem = subMenu.findItem(mi);
                if (currSMItem != null) {
                    currSMItem.setChecked(true);
                }
            }
        }
        // Repeat
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode rm = getRepeatMode();
                int mi;
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
                switch (rm) {
                    case OFF:
                    default:
                        mi = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        mi = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        mi = R.id.repeat_mode_all;
                        break;
                }
                MenuItem currRMItem = subMenu.findItem(mi);
                if (currRMItem != null) {
                    currRMItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A fetch still running would otherwise call back into this finished activity.
        if (currentMetadataTask != null) {
            currentMetadataTask.cancel(true);
            currentMetadataTask = null;
        }

        pendingTrack = null;
        audioService = null;
    }

    private boolean cachedFileExists(String sourceUri) {
        // Needs a bound cache service and a non-empty uri; it is called from the sync task's
        // background thread.
        return cacheService != null && sourceUri != null && sourceUri.length() > 0 && new File(cacheService.getFilePath(sourceUri)).exists();
    }

    private void updateCacheStates() {
        // The previous pass is cancelled, and AsyncTask then calls onCancelled instead of
        // onPostExecute, so only the newest pass redraws the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Runs off the main thread, reading the activity's playlist and services once per pass.
     * `activity` must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio288539 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Synchronize the track states with our cache service
            boolean changedAnything = false;
            // The fields are read once into locals, so a whole pass works on the same playlist and
            // services.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService cacheService = activity.cacheService;
            if (playlist != null && cacheService != null) {
                boolean hasExternalStorage = NetworkUtils.isCacheEnabled();
                boolean canDownload = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    // With a foreign playlist in the service, AudioItem.empty() is used as the
                    // current item, so isSameAs matches nothing in this list.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem tempItem = playlist.getItem(i);
                        if (tempItem != null) {
                            String sourceUri = tempItem.uri;
                            boolean isCurrentItem = tempItem.isSameAs(currentItem);
                            // Entries marked complete whose file is gone or whose storage is
                            // unavailable are unpinned; queued entries start downloading when
                            // allowed, and PLAYING or STREAMING entries that are no longer current
                            // are set to STOPPED.
                            if (cacheService.contains(sourceUri)) {
                                CacheItem cacheItem = cacheService.getItem(sourceUri);
                                // A complete entry is marked incomplete once its file is gone or
                                // storage is unmounted.
                                if (cacheItem.complete && !(hasExternalStorage && activity.cachedFileExists(sourceUri))) {
                                    // Unpin it
                                    cacheService.setComplete(sourceUri, false);
                                    changedAnything = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                if (canDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (tempItem.isDownloadable() && !tempItem.type.isLiveStream()) {
                                        cacheService.download(tempItem.uri, false, false);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // No longer playing
                                    cacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                    changedAnything = true;
                                }
                            }
                            // Set the state of the item we're playing
                            if (isCurrentPlaylist && isCurrentItem) {
                                // The current track is marked STREAMING or PLAYING while the
                                // service plays, or PAUSED; a stopped service leaves its state
                                // unchanged.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(sourceUri, CacheItem.CacheState.STREAMING);
                                        changedAnything = true;
                                    } else {
                                        cacheService.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
                                        changedAnything = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
                                    changedAnything = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the completeness check runs.
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem tempItem = playlist.getItem(i);
                        if (tempItem != null) {
                            String sourceUri = tempItem.uri;
                            if (cacheService.contains(sourceUri) && cacheService.getItem(sourceUri).complete
                                    && !(hasExternalStorage && activity.cachedFileExists(sourceUri))) {
                                // Unpin it
                                cacheService.setComplete(sourceUri, false);
                                changedAnything = true;
                            }
                        }
                    }
                }
            }
            // The boxed result is unboxed in onPostExecute.
            return new Boolean(changedAnything);
        }

        @Override
        protected final void onCancelled() {
            // Nothing to do
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changedAnything = (Boolean) result;

            // The list is redrawn only when the pass changed an entry and was not cancelled.
            if (!isCancelled()) {
                if (changedAnything && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Non-null while a pass may still run; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
