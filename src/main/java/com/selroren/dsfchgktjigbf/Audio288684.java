/*
 * Shows one audio playlist in a RecyclerView with transport and seek controls, and drives playback
 * by binding to AudioService and sending it intents. The playlist is built at once from the
 * Audio288684 resource arrays or, when expandable, loaded, expanded and saved by
 * Audio288684_PlaylistManager, which passes it through its static current playlist and announces
 * results by broadcast. onStart binds the player and cache services and registers three receivers;
 * onStop unbinds and unregisters them. Shuffle and repeat modes are kept in shared preferences and
 * copied onto each new playlist. A per-track context menu opens track-info dialogs, shares text,
 * manages cached downloads and, after permission steps, sets ringtone, notification or alarm
 * sounds.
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

public class Audio288684 extends AndromoActivity implements

        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackContextMenuListener
{
    //region Data Members

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Created in onCreate; playTrackAt, refreshList, the receivers and CacheSyncTask read its
     * adapter, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Also the source of the saved scroll position: savePlaylistState reads the first fully
     * visible row and refreshList scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Only set when onToolbarSwatchReady gets a color other than -1; it then paints the background
     * of the music controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists so onSaveInstanceState
     * can carry it and the Stopped handling can compare it with the no_track string.
     */
    private String statusText;
    private static boolean sFirstRun = true;

    private static final String ACTIVITY = "Audio"; // activity type reported to analytics
    /**
     * Evaluates to "Audio288684_cache.dat"; cacheConnection passes it to switchCache so the cache
     * service works on this screen's file.
     */
    private static final String CACHE_FILE = ACTIVITY + "288684_cache.dat";

    // request codes for setting sounds and for the write settings screen
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * REQUEST_WRITE_SETTINGS is only the startActivityForResult code for the system settings
     * screen; the three sound codes are also the permission request codes and the values kept in
     * pendingRequestCode, so onRequestPermissionsResult can map a code back to a ringtone type.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item; while it is null,
     * startRefreshAnimation records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh animation asked for before the menu existed; onCreateOptionsMenu starts it, and
     * both animation methods clear it once handled. Carried across recreation in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable; decides whether onCreateOptionsMenu keeps or removes
     * the refresh item. Saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;

    /**
     * True while the track info dialog (id 2) should be shown; its OK button and cancelling it
     * clear the flag. Restored in onCreate, where it also makes the playlist load ignore the cache
     * age.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's scroll view: captured in onSaveInstanceState, applied by
     * onPrepareDialog, and reset to 0 whenever showTrackInfo fills in fresh info.
     */
    int trackInfoScrollY;
    /**
     * These six strings fill dialog 2; for artist, album, year, shoutcast and description a null
     * or empty value hides that section's heading, divider and text, while an empty title shows
     * the no-title string instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated by onCreateDialog(2); onPrepareDialog and onSaveInstanceState look up the dialog's
     * child views through it, and it stays null until dialog 2 is first created.
     */
    View trackInfoView;
    /**
     * Track whose info is being fetched for dialog 3; set before showDialog(3) and cleared once
     * info is shown or the fetch is cancelled or fails. Saved as a parcelable so recreation knows
     * a fetch was running.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so cancelling the progress dialog can cancel it too.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isDifferentFromLastHtml: a live stream with this uri is shown from its own
     * data without a remote query. volatile makes a write from another thread visible to the UI
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * -1 means not looked up yet; the id names the app label used as share text when nothing
     * better is known.
     */
    int appLabelId = -1;

    /**
     * Whether the resource arrays describe an expandable playlist; when true the playlist comes
     * from the manager service, is saved in onStop and is reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected may start playback at track 0 once both the
     * playlist and the service exist, and then clear it; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Pending sound request: the code is one of the three REQUEST_SET_ values and
     * pendingRequestType actually holds the playlist index of the track; -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Playlist shown by the adapter; onServiceConnected may replace it with the service's own
     * matching instance, and PlaylistManagerReceiver replaces it with the manager's result.
     */
    private Playlist playlist;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set by cacheConnection; onStop unbinds only while it is true. A null cacheService makes the
     * download and delete actions fall back to starting the cache service with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    // broadcast receivers that listen for state changes from the services that do the actual work
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set back to null in onStop, so each start and stop pair registers it once.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Looked up again by updateSeekBar and set to null in onStop; progressUpdater stops
     * rescheduling itself once it is null.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Set to null in onStop and playTrackAt so the next updateSeekBar re-reads the now-playing
     * text; updateSeekBar only sets the title while this is null.
     */
    private TextView trackTitleView;
    /**
     * Kept in fields because updatePlayPauseButtons shows one and hides the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast reused by showToast, so a new message replaces the text of one still on screen.
     */
    private Toast toast = null;
    /**
     * Defaults until applyThemeColors sets them: activeColor tints play, pause, previous, next and
     * the time texts and marks enabled modes; inactiveColor marks shuffle and repeat when off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * The bound service, or null before the first connection; serviceBindRequested stops onStart
     * from binding again while a connection is pending, and onStop clears both flags after
     * unbinding.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheLoader downloadTask;
    /**
     * At most one cache sync is kept: updateCacheStates cancels the previous task before starting
     * a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Switches for the context menu items and the toolbar share action; all of them start true.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareOption = true;

    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Runs on each BlinkTimer tick while paused, alternating the current time between visible and
     * invisible; blinkOn is the state applied on this tick and is flipped after use.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {currentTimeView.setVisibility(View.INVISIBLE);}
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * -1 until onCreate reads the display rotation, which stays fixed for the life of this
     * instance.
     */
    private int rotation = -1;

    //endregion Data Members

    //region Activity Implementation


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio288684_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return ACTIVITY; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when the restored state shows the info dialog or a pending fetch; it makes
        // the playlist load below use a max age of 0.
        boolean gettingInfo = false;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio288684_activity_title);

        // The controls are inflated into the stub; setting the inflated id to NO_ID keeps whatever
        // id the layout gives its root instead of overriding it. If inflation yields nothing, the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields for updatePlayPauseButtons; previous, next, shuffle
        // and repeat only need this activity as click listener, and onClick tells them apart by
        // view id.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio288684.this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio288684.this);
        }

        ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio288684.this);
        }

        imageButton = (ImageButton) this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio288684.this);
        }

        imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio288684.this);
        }
        imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(Audio288684.this);
        }

        // Prepare the RecyclerView with a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not change with the adapter contents, so item changes
        // need not relayout the whole list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first onCreate looks up the app label id; -1 means not yet set.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        // Load the saved state
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState exactly, including the
            // "LastBad7Html" spelling.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a track info fetch was running, so it also counts as
            // getting info.
            AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackItem = item;
            if (item != null) {
                gettingInfo = true;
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
                // setTrackTitle stores the text in statusText again and shows it if the title view
                // exists.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Kept only when the manager is already busy; otherwise the code below recomputes it
            // from the resource arrays.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        boolean useLocalPlaylist = false;

        // If the manager service is idle, the choice is made here: an expandable playlist is
        // loaded from its saved JSON, anything else is built locally from the resource arrays. If
        // it is busy, its pending broadcast will deliver the playlist, and only the refresh state
        // is set up.
        if (!Audio288684_PlaylistManager.isLoadingOrExpanding(Audio288684.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio288684_track_types, R.array.Audio288684_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age in milliseconds of the saved playlist: 0 when the info dialog was
                // showing or a fetch was pending, else 86400000, which is 24 × 60 × 60 × 1000, one
                // day.
                long maxAge = showingTrackInfo || gettingInfo ? 0 : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
                useLocalPlaylist = true;
            }
        }
        else {
            // a load or expansion is already running; without saved state, work out
            // whether a refresh action is needed
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio288684_track_types, R.array.Audio288684_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the menu does not exist yet, startRefreshAnimation only sets
            // startProgressWhenReady and onCreateOptionsMenu starts the animation later.
            if (Audio288684_PlaylistManager.isExpanding(Audio288684.this)) {
                startRefreshAnimation();
            }
        }

        if (useLocalPlaylist) {
            // Non-expandable case: the playlist is built in place from the files, titles,
            // descriptions and types arrays with the saved shuffle and repeat modes, and
            // refreshList shows it without involving the manager service.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio288684/playlist_772388_703316_288684";

            Playlist.PlaylistExpander tracks = expander.fromResources(this,
                    R.array.Audio288684_track_files,
                    R.array.Audio288684_track_titles,
                    R.array.Audio288684_track_descriptions,
                    R.array.Audio288684_track_types);
            tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
            tracks.shuffleMode = getShuffleModePref();
            tracks.repeatMode = getRepeatModePref();
            tracks.className = getClass().getName();
            playlist = tracks.build();

            refreshList();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the rotation state, it doesn't change until a new onCreate
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings("deprecation") Display display = wm.getDefaultDisplay();
        // Read once here; the rotation cannot change without a new onCreate.
        if (display != null) rotation = display.getRotation();

        // -1 asks applyThemeColors to resolve the active color from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Attaches the playlist to the list: the first call creates the PlaylistAdapter with this
     * activity as its three listeners, later calls swap the playlist in. It then scrolls to the
     * row saved by savePlaylistState and may start pending playback. Nothing happens before
     * onCreate has set recyclerView.
     */
    private void refreshList() {
        // If the RecyclerView was already created, then we can swap the adapter's playlist
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio288684);
                recyclerView.setAdapter(playlistAdapter);
            }
            else {
                // use the playlist we have
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list index.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // getPreferences is private to this activity; without a saved value the list
                // starts at row 0.
                int selectedIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(selectedIndex);
                }
            }

            // if a refresh was pending, start playing from the first track when the
            // service is stopped or paused on another playlist
            if (pendingRefresh && playlist != null && audioService != null) {
                // Playback starts at track 0 when the service is stopped, or paused on a different
                // playlist; when paused on this playlist or playing, nothing starts. Either way
                // the flag is cleared.
                boolean matches = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Order matters: the playlist is placed in the manager's static slot before the SAVE intent
     * starts the service, because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        // Save the playlist to its JSON file.

        Intent saveIntent = new Intent(
                "com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.action.SAVE", null,
                Audio288684.this, Audio288684_PlaylistManager.class);
        saveIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288684_playlist.json");
        Audio288684_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void savePlaylistState() {
        // save the row index currently at the top of the list
        if (this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible, for example with an empty list; 0 is saved then.
            int selectedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (selectedIndex == RecyclerView.NO_POSITION) {
                selectedIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", selectedIndex);

                    // when we know the list contents, save the player state

                    if (playlist != null) {
                        // Stored as the enum name and the current index, next to listIndex in this
                        // activity's preferences.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the pause
                    // continues.
                    editor.commit();
                }
            }
        }

    }

    @Override
    protected void onToolbarSwatchReady(int color, int theme) {
        // -1 means no swatch color; the theme value still reaches applyThemeColors, where -1 means
        // resolve the color from the theme.
        if (color != -1) {
            this.toolbarColor = color;

            // set color of the control background
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }


        applyThemeColors(theme);
    }

    /**
     * Sets activeColor from the given value or, when it is -1, from the text color of the
     * toolbar_theme attribute's theme; inactiveColor starts equal and becomes that theme's
     * secondary color when the attribute resolves. Worked case: theme -1 and no toolbar_theme
     * attribute leave activeColor at its previous value and inactiveColor equal to it. Buttons and
     * time texts are then tinted, shuffle and repeat with the inactive color until their
     * indicators are updated.
     */
    private void applyThemeColors(int theme) {
        if (theme == -1) {
            // detect the theme in use by id
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                Context themeContext = ThemeUtils.createThemedContext(this, id);
                int color = ThemeUtils.getTextColor(themeContext);
                this.activeColor = color;
            }
        }
        else {
            this.activeColor = theme;
        }

        this.inactiveColor = this.activeColor;

        // see if this theme has a tab swatch defined-- if so, use that color for the inactive color
        int tabTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tabTheme != 0) {
            Context themeContext = ThemeUtils.createThemedContext(this, tabTheme);
            int tabColor = ThemeUtils.getSecondaryColor(themeContext, this.activeColor);
            this.inactiveColor = tabColor;
        }

        // set button colors
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            // SRC_IN keeps the icon's shape and replaces its color with the tint.
            imageButton.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }


        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // set textview colors
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // cache the current player type
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bind to the service so we can talk to it
        if (!serviceBound && !serviceBindRequested) {
            // Marked before binding so a second onStart does not bind again while the connection
            // is pending; playerConnection receives the service and sets serviceBound.
            serviceBindRequested = true;
            Intent unbindServiceIntent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null,
                    this, AudioService.class);
            // The START action and player type 0 travel with the binding intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            unbindServiceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
            bindService(unbindServiceIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // the cache service is bound alongside; its connection switches to this screen's cache
        if (!cacheBound) {
            // Once connected, cacheConnection points the service at CACHE_FILE and reconciles the
            // cache states of the playlist.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Only the five service actions below reach AudioServiceReceiver, which further drops them
        // unless the service holds this playlist.
        if (audioReceiver == null) {
            // register a receiver for broadcasts from the service so we know when to update the UI
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Carries the outcome of SetRingtoneService, which setRingtone starts.
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Manager results for load, save and expand, plus errors; PlaylistManagerReceiver
            // reacts to each.
            IntentFilter filter = new IntentFilter(
                    "com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Without a connected service this only disables the seek bar; onServiceConnected calls it
        // again once the service arrives.
        updateSeekBar();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // the playlist manager service loads the saved playlist and reports the result
        // through a broadcast handled by PlaylistManagerReceiver.

        Intent loadIntent = new Intent("com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.action.LOAD",
                null, Audio288684.this, Audio288684_PlaylistManager.class);
        loadIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288684_playlist.json");
        // maxAgeMillis bounds how old the saved JSON may be; when nothing is loaded, the
        // receiver's PLAYLIST_NOT_LOADED branch expands the playlist from resources.
        loadIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row, player state and current index on every pause, so refreshList can
        // restore the row later.
        savePlaylistState();

        this.retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status runs the
        // expansion again, SAVED reloads with a one-day max age, and any other status leaves the
        // playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            // re-expand or reload the playlist depending on the manager's status
            PlaylistStatus status = Audio288684_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio288684_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The background sync reads this activity's fields, so it is cancelled before the services
        // are released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Unbind to free service for garbage collection
            this.unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            this.unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            this.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blinker is stopped and the time left visible, so a screen stopped while paused does
        // not come back with the time hidden.
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cleared so the next updateSeekBar re-reads the title, and so progressUpdater stops
        // rescheduling while stopped.
        trackTitleView = null;
        seekBar = null;

        // stop the progress animation in case it is still running as we're leaving the activity
        stopRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending; onCreate reads a missing key as null.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is re-read from the live dialog only while it is shown; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                // get y-offset of the scrollview inside the dialog and save it
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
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
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Building the dialog for the first time.
        final Dialog dialog;
        AlertDialog.Builder builder;

        switch(id) {
            case 2:     // TRACK INFO DIALOG

                LayoutInflater vi = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog hosts it; kept so
                // onPrepareDialog can fill it each time the dialog is shown.
                trackInfoView = vi.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both ways of closing clear the flag, so the next saved state
                                // records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case 3:     // GETTING TRACK INFO DIALOG

                // Indeterminate because no progress figure is available while metadata is fetched.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // removeDialog discards the managed dialog, so the next showDialog(3)
                        // builds and prepares a fresh one and starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;
                            Audio288684.this.removeDialog(3);   // getting track info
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
     * Allow dynamic setting of dialog properties
     * @param id        id of the dialog
     * @param dialog    the dialog to modify
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Managed dialogs run this before every showing, so dialog 2 is refilled from the
        // trackInfo fields and dialog 3 starts a new fetch each time it opens.
        if (id == 2) {
            if (this.showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;
                    View headingView, lineView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title falls back to the no-title string instead of
                        // hiding the row.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // This and the next four sections follow the same rule: with text, heading,
                    // divider and text are shown; with a null or empty value all three are gone.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // scroll back to the saved location
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posting defers the scroll until after the pending layout pass, when
                            // the scroll view holds the new description text.
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // A fetch needs pendingTrackItem, which the track info menu action sets before
            // showDialog(3).
            AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // A live stream whose uri differs from lastBadHtml gets a remote query through
                // MetadataFetchTask, whose listener reports back; the same uri goes straight to
                // showTrackInfo with empty info.
                if (item.type.isLiveStream()) {
                    // only query the stream if it isn't the one that failed last time
                    if (this.isDifferentFromLastHtml(item.uri)) {
                        this.pendingTrackItem = item;

                        // launch an async task to read the stream's status from the remote server
                        AudioDetailsListener detailsListener = new AudioDetailsListener(this, item);
                        MetadataFetchTask loader = new MetadataFetchTask(detailsListener);
                        trackInfoTask = loader;
                        loader.execute(item.uri);
                    }
                    else {
                        // show the dialog with the item's own information only
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    // remember we are trying
                    this.pendingTrackItem = item;

                    // set up the callback that receives the track metadata
                    TrackInfoCallback callback = new Audio288684TrackInfoCallback(this, item);

                    // Other tracks read their tags through the callback: assets by file
                    // descriptor, anything else by its uri.
                    if (item.isAsset()) {
                        AssetMetadataTask asset = new AssetMetadataTask(callback);
                        trackInfoTask = asset;
                        try {
                            // get the uri, adding in this playlist's folder if it's not null
                            String assetName = item.uri;
                            // Worked case: folder "music" and uri "a.mp3" open the asset
                            // "music/a.mp3"; a null or empty folder opens "a.mp3" as is.
                            String folder = (playlist != null ? playlist.folder : null);
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            asset.execute(getAssets().openFd(assetName));
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackTask(this, item));
                            }
                        }
                    }
                    else {
                        // remote URL
                        FileMetadataTask url = new FileMetadataTask(callback);
                        trackInfoTask = url;
                        url.execute(item.uri);
                    }
                }
            }
            else {
                // there is no item to get the information for
                if (handler != null) {
                    // No pending item: a failure task is posted instead of querying anything.
                    handler.post(new TrackInfoFailureTask(this));
                }
            }
        }
    }

    /**
     * Builds the listening_to text for an item: without a title the uri, or an empty name, is used
     * as is; with a title, artist, album and year follow in parentheses, joined by commas in that
     * order, and a remote item's uri is added after a space. Example: title "Song", artist "A", no
     * album, year "1999" and remote uri U give "Song (A, 1999) U". A null item wraps an empty
     * name.
     */
    private String getTrackDescription(AudioItem item) {
        String name = "";
        if (item != null) {
            name = item.title;
            if (name == null || name.length() <= 0) {
                // title is missing or empty, so use the URI
                name = item.uri;
                if (name != null && name.length() > 0) {
                    name = item.uri;
                }
                else {
                    name = "";
                }
            }
            else {
                // we have a title, so try to add meta-data
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    name = name + " ("; // open parenthesis
                    if (hasArtist) {
                        name = name + artist;
                        if (hasAlbum) {
                            name = name + ", " + album;
                        }
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        name = name + album;
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        name = name + year;
                    }
                    name = name + ")"; // close parenthesis
                }

                if (item.isRemote()) {
                    if (name.length() > 0) name = name + " ";
                    name = name + item.uri;
                }
            }
        }

        return getString(R.string.listening_to, name);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem, subMenuItem;
        SubMenu subMenu;

        // Load the shuffle and loop states.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks the shuffle-off entry; any other mode checks shuffle on.
                int menuId = (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                subMenuItem = subMenu.findItem(menuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuId;
                Playlist.RepeatMode repeatMode = getRepeatModePref();

                // Repeat modes outside the three cases fall back to checking the off entry.
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                subMenuItem = subMenu.findItem(menuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // create the inflated menu from the XML definition
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is pinned to the toolbar with its icon; otherwise it is
        // removed from the inflated menu.
        if (showShareOption) {
            // always show the share action in the toolbar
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

        // an expandable playlist offers a refresh action

        if (needRefreshAction) {
            // Keeping the item lets startRefreshAnimation swap in the progress view; a refresh
            // requested before the menu existed is started now.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            // Without a refresh action the field is cleared, so later animation requests are only
            // recorded in startProgressWhenReady.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        // Action Buttons
        switch (item.getItemId()) {
            // Refresh saves the scroll row first, then asks the manager to rebuild the playlist
            // from resources; the receiver stops the animation when it is done.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                // analytics
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio288684.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(),
                            null, Audio288684.this, audioService.getClass());
                    startService(svcIntent);
                }

                processed = true;
                break;

            // Shuffle entries leave processed false, so the item is also passed to super.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat entries count as handled only when a playlist exists; otherwise super gets
            // the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            // Share text priority: the service's now-playing text unless it is the no_track
            // string, plus a remote item's uri; else this playlist's current item described by
            // getTrackDescription; else the app label. Example: now playing "Song" from a remote
            // item with uri U shares listening_to("Song") followed by a space and U.
            case R.id.share:
                String trackInfo = "";
                if (audioService != null && audioService.hasTrack()) {
                    // if there is a track loaded, share that information
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)) ) {
                        trackInfo = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    // if remote, append the URI so the shared text contains a link
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackInfo.length() > 0) trackInfo = trackInfo + " ";
                        trackInfo = trackInfo + currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    // if I'm not playing, but I'm ON an item, provide that

                    int selected = this.playlist.getCurrentIndex();
                    if (selected != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        trackInfo = getTrackDescription(currentItem);
                    }
                }

                if (trackInfo.length() == 0) {
                    // no information available, so provide the name of the source instead
                    trackInfo = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(sendIntent);
                processed = true;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrackAt(index);

            // analytics: track selection
            getEventName();
            getActivityTitleForAnalytics();
        }
    }



    /**
     * Convenience method to play a track based on its position.
     * @param selectedIndex Index of the track in the current list.
     */
    private void playTrackAt(int selectedIndex) {
        // The selection moves even without a bound service; playback itself starts only when both
        // the item and the service exist.
        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(selectedIndex) : null;

        if (selectedItem != null && this.audioService != null) {
            // The service takes this playlist with start index 0 and autoplay off, then the PLAY
            // intent picks the track by TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio288684.this, audioService.getClass());
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", selectedIndex);
            startService(intent);

            // Cleared so the next updateSeekBar loads the title of the new track.
            trackTitleView = null;
            // If the connection has dropped, binding again with the play intent lets
            // onServiceConnected refresh the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;

                this.bindService(intent, playerConnection,
                       Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();

        // Play hands the service this playlist and resumes at its current index, or 0 when there
        // is no playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                AudioService service = audioService;
                service.setPlaylist(this.playlist);
                service.startIndex = 0;

                Intent intent = new Intent(service.getPlayAction(), null, Audio288684.this,
                        service.getClass());

                intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                startService(intent);

                // analytics: track play event
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, Audio288684.this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, Audio288684.this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service only when it holds this playlist; otherwise they
            // move the local selection and redraw the list, or report that no playlist exists.
            if (isPlayingThisPlaylist()) {
                Intent stopIntent = new Intent(audioService.getPreviousAction(),
                        null, Audio288684.this, audioService.getClass());
                startService(stopIntent);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent stopIntent = new Intent(audioService.getNextAction(),
                        null, Audio288684.this, audioService.getClass());
                startService(stopIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // toggle shuffle mode
            Playlist.ShuffleMode mode = getShuffleModePref();

            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on,
            // and each toggle shows a toast.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // cycle repeat mode: off -> one track -> all tracks -> off
            Playlist.RepeatMode repeatMode = getRepeatModePref();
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
        }
    }

    /** The response listener for the player service binding. This offers more direct control
     * of the service than the intent broadcasts. */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder rawBinder) {
            // Receive the actual service object from the binder.

            ServiceBinder serviceBinder = (ServiceBinder) rawBinder;

            // The binder carries a reference to the service; the cast expects AudioService to
            // return a ServiceBinder.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            // A service that is already paused makes the current time blink straight away.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            // Reconciles playlists: an empty service playlist receives ours; a matching one
            // replaces ours so the activity, the adapter and the service share one instance; a
            // different one is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // the service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // if they match, use the service's playlist instance
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // a refresh that waited for the service can now start playback
                if (pendingRefresh) {
                    // Playback waited for the service and starts now at track 0.
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // update the playlist mode indicators to the stored 'last-used' modes
            Playlist.ShuffleMode shuffleMode = getShuffleModePref();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatModePref();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until the next
            // connection.
            serviceBound = false;
        }
    };

    /** The response listener for the cache service binding. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) rawBinder;

            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            // switchCache selects this screen's cache file before the item states are reconciled
            // against the playlist.
            cacheService.switchCache(CACHE_FILE);
            updateCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            downloadTask = null;
        }
    };

    private void updateSeekBar() {
        // synchronize the scrubber with the current track, and the play button with the state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only when the service holds this playlist; otherwise the bar is just
            // disabled and the buttons are left as they are.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // there is a track loaded
                    int position;

                    // Max and progress use the units of getDuration and getPosition, which
                    // formatTime treats as milliseconds.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    // set the scrubber's current position
                    position = audioService.getPosition();
                    // -1 stands for an unknown position and is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // update the length of the audio
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(formatTime(position));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The updater is scheduled only while playing; it then reschedules itself
                    // every 1000 ms.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // set the scrubber position
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call; only user drags seek, and
                // only on this playlist, while the time label follows the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {

                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // display the current time
                            setCurrentTime(formatTime(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown and play hidden only when playing is true and the service holds this
        // playlist; in every other case play is shown. Example: the service plays another
        // playlist, so play is shown here even though audio is playing.
        boolean visible = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            // show or hide?
            if (visible) {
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
            // show or hide?
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // Stored first so the text survives in saved state even when the title view is missing.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // updates the scrubber every second while the track is playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Ends the cycle once onStop has cleared seekBar or no service is bound.
            if (audioService == null || seekBar == null) return;

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(formatTime(position));
            }
            else {
                // An unknown position of -1 goes to the bar as is, while the label shows 0:00.
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // Rescheduling stops as soon as playback stops; updateSeekBar starts a new cycle
            // later.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // stops the blinking of the current time and leaves it visible
    private void stopBlinking() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the inactive color; SHUFFLE keeps the
     * current image and only takes the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton == null) return;

        switch (mode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                imageButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies a shuffle mode to this playlist, then to the service's playlist, updates the
     * indicator, saves it under PLAYLIST_MODE and toasts a non-empty message; menu calls pass null
     * and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // regenerate so repeated calls to this will re-shuffle
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // only shuffle the service playlist if it doesn't have the same tracks
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only if its order differs from ours; when it
                // already has our order, a second shuffle is skipped.
                boolean needShuffle = true;
                if (this.playlist != null && playlist != null) {
                    boolean sameTracks = servicePlaylist.hasSameOrder(this.playlist);
                    if (sameTracks) {
                        needShuffle = false;
                    }
                }

                if (needShuffle) servicePlaylist.shuffle();
            }
        }

        // set the indicator
        updateShuffleIndicator(mode);

        // write the setting for next time
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // show a toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; valueOf throws IllegalArgumentException for a
     * stored name that is not a ShuffleMode. The playlist, service and SEQUENTIAL fallbacks apply
     * only if the preferences cannot be opened.
     */
    private Playlist.ShuffleMode getShuffleModePref() {
        Playlist.ShuffleMode mode = null;

        // read the saved setting
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (audioService != null) {
                // mimic the service
                mode = audioService.getShuffleMode();
            }
            else {
                // nothing ready yet
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton == null) return;

        // OFF and unknown modes show the plain repeat icon in the inactive color; ONE_TRACK shows
        // the repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
        switch (mode) {
            case OFF:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                int primaryColor = ThemeUtils.resolveColor(Audio288684.this, R.attr.colorPrimary);
                imageButton.setColorFilter(primaryColor);
                imageButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The service gets the mode through its setter while the local playlist field is written
     * directly; the mode is then saved under REPEAT_MODE for getRepeatModePref and for new
     * playlists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        // set the indicator
        updateRepeatIndicator(mode);

        // write the setting for next time
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // show a toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    /**
     * Same pattern as getShuffleModePref, with REPEAT_MODE and the default OFF; an unknown stored
     * name throws from valueOf.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        Playlist.RepeatMode mode = null;

        // read the saved setting
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                // mimic service
                mode = audioService.getRepeatMode();
            }
            else {
                // nothing available yet
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Launch a Toast
            if (toast == null) {
                // Created lazily with empty text; setText and show then reuse it for every
                // message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Replaces the refresh item with a progress view when the menu exists; otherwise the request
     * is deferred through startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // A null action view restores the plain refresh item; the deferred flag is cleared
            // either way.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    // The steps of showTrackInfo that the track-info helpers take one by one: clearing the
    // finished lookup and opening the info at its top.
    void cancelTrackInfoFallback() {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
    }

    void generateTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    private void expandPlaylist() {
        // force a re-generation of the playlist from the original resources
        // by the playlist manager service.
        Intent expandIntent = new Intent("com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.action.EXPAND", null,
                Audio288684.this.getApplicationContext(), Audio288684_PlaylistManager.class);

        // build
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The expander holds this screen's path, modes and class name; its build goes to the
        // manager's static slot, while the intent carries the four resource array ids, the file
        // name and the save-after-expanding flag.
        expander.path = "Audio288684/playlist_772388_703316_288684";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleModePref();
        expander.repeatMode = this.getRepeatModePref();
        expander.className = this.getClass().getName();

        // transmission
        Audio288684_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288684_track_files);
        expandIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288684_track_titles);
        expandIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288684_track_descriptions);
        expandIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288684_track_types);
        expandIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288684_playlist.json");
        expandIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Started last; the receiver stops it on PLAYLIST_EXPANDED or on an ERROR whose status is
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // CONTEXT MENU

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The menu item id carries the track index and the group id names the action, which
        // onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        // Ringtone is offered only with telephony, and an invalid index adds nothing.
        if (this.playlist != null &&
                playlist.isValidIndex(index)) {
             // get the item and display the track name
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);

            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;

        // Item ids hold track indexes; -1 goes straight to super.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: // set ringtone
                    // Sound entries check write settings access first: with it the storage
                    // permission step runs, without it the user is sent to the settings screen and
                    // the request resumes in onActivityResult.
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;

                case 2: // set notification sound
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case 3: // set alarm sound
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
                        }
                    }
                    break;

                case 4: // share

                    if (showShareMenu) {
                        // The share text is the track description, or the app label if it comes
                        // back empty; a missing item or playlist shows a toast instead of sharing.
                        Intent intent = null;
                        if (playlist != null) {
                            String title = "";
                            AudioItem audioItem = this.playlist.getItem(index);

                            if (audioItem != null) {
                                title = getTrackDescription(audioItem);

                                if (title.length() == 0) {
                                    // no information available, so provide the name of the source instead
                                    title = getString(R.string.listening_to, AppInfo.getLabel(this, this.appLabelId));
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

                case 6:     // track info
                    if (playlist != null) {
                        AudioItem trackItem;
                        trackItem = playlist.getItem(index);

                        if (trackItem != null) {
                            trackItem.type.isLiveStream();

                            // Recorded before showDialog(3), because onPrepareDialog reads it to
                            // choose and start the fetch.
                            this.pendingTrackItem = trackItem;

                            // show the dialog that says it is retrieving track metadata
                            showDialog(3); // getting track info
                        }
                    }
                    break;

                case 11:    // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // With the cache service bound it is called directly with autoplay
                                // true; otherwise a DOWNLOAD intent carrying the uri and AUTOPLAY
                                // starts the service.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                }
                                else {
                                    // queue it for download (it will auto-play when ready)
                                    Intent serviceIntent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
                                    startService(serviceIntent);
                                }

                                // analytics
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12:    // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Download-only takes the same two paths, with the third argument
                                // and AUTOPLAY false.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                }
                                else {
                                    // queue it for download without playing it
                                    Intent serviceIntent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;

                case 13:    // cancel download
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                case 14:    // play
                    playTrackAt(index);

                    // analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:    // set as current track
                    playTrackAt(index);

                    // analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:    // pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the service's current track of this playlist;
                        // other rows are ignored.
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getPauseAction(),
                                    null, Audio288684.this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;

                case 17:    // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(),
                                    null, Audio288684.this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;

                case 18:    // reset progress (discard saved progress and start over)
                {
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        // The current track is also rewound in the player; for any other track
                        // only its saved cache progress is reset, which needs the cache service.
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            // it's the current track: rewind it
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            refresh = true;
                        }
                        else if (cacheService != null) {
                            // not the current track: just reset the saved progress
                            cacheService.setProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }

                        // The list is redrawn only when something was reset.
                        if (refresh) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19:    // delete the cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Called directly when bound, else a DELETE intent starts the cache
                            // service with the uri.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                default:
                    processed = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    // sets the ringtone based on playlist index
    private void setRingtone(int contextIndex, int ringtoneType) {
        // make sure external storage is available, otherwise there's no point going in
        boolean externalStorageAvailable = false;
        // The sound needs mounted external storage; any other state is reported with the name of
        // the ringtone type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageAvailable = true;
        }

        if (externalStorageAvailable) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(contextIndex)) {
                    item = playlist.getItem(contextIndex);
                }

                if (item != null) {

                    // Checks in order: a live stream cannot become a sound, a ringtone needs
                    // telephony, and only then is SetRingtoneService started with the item, the
                    // playlist folder and the type; its outcome comes back to SetRingtoneReceiver.
                    if (item.type.isLiveStream()) {
                        // live streams cannot be set as sounds
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // the device cannot make phone calls, so it cannot use a ringtone.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Audio288684.this, SetRingtoneService.class);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        Audio288684.this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            // problem
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the string equivalent of one of the RingtoneManager constants, for
     * messaging only.
     *
     * @return the name
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            default:
                // Only the three RingtoneManager types are named; any other value throws, so
                // callers must pass one of them.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private static String getEventName() {
        // Yields "audio_event" from ACTIVITY "Audio".
        return (ACTIVITY.toLowerCase() + "_event");
    }

    // PLAYLIST MANAGER RECEIVER

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Loaded and expanded results follow the same steps; the order matters because
            // servicePlaylistSynced compares the service against the old playlist before it is
            // replaced.
            if ("com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service takes the new playlist too when it had none or had the same one
                boolean syncedService = this.servicePlaylistSynced();
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();

                // The manager passes the playlist through its static slot rather than the intent;
                // a null there leaves everything unchanged.
                Playlist newList = Audio288684_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    // The saved preferences override whatever modes the loaded playlist carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());

                    // The loaded playlist is written back to its file after the service and list
                    // are updated.
                    savePlaylist();

                    if (syncedService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Controls are refreshed, and a paused service on this playlist restarts the
                    // blinker.
                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            // update to correct playing/paused state
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkHandler != null) {
                                    blinkHandler.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // the saved playlist could not be loaded, so expand it from the resources

                expandPlaylist();
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // the service takes the new playlist too when it had none or had the same one
                boolean syncedService = this.servicePlaylistSynced();
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();

                Playlist newList = Audio288684_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());

                    if (syncedService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when no playlist arrived, so the refresh animation ends.
                stopRefreshAnimation();
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.broadcast.ERROR".equals(action)) {
                // get the extra from the intent so we know what state we are keyed to
                String string = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
                if (string != null) {
                    // valueOf throws IllegalArgumentException for a name PlaylistStatus lacks;
                    // only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(string);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            // expansion failed, so stop the progress animation
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * True when a service is bound and it has no playlist or one that matches the current
         * playlist.
         */
        private boolean servicePlaylistSynced() {
            return audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist));
        }
    }

    private void syncServicePlaylist(Playlist pl) {
        // carry the service's current track and state over to the new playlist

        if (audioService != null && pl != null) {
            // If the service has no playlist, pl is handed over directly. Otherwise, unless the
            // service's playlist equals this.playlist, it must match pl, or nothing changes, not
            // even the service's playlist.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(pl)) {
                        return;
                    }

                    // Look for these things:
                    //      1. current selection
                    //      2. same track object as currently playing
                    //      3. same URI as currently playing
                    int index = servicePlaylist.getCurrentIndex();
                    // Order: keep the service's selection if it holds, in the new playlist, the
                    // playing item, else match the item object, then its URI; -1 leaves the
                    // selection as is.
                    if (index == -1 || !AudioItem.areSame(pl.getItem(index), audioService.getCurrentItem())) {
                        // Example: the service is on index 3 but pl's item 3 is not its current
                        // item; pl.indexOf then looks for the object, then indexOfUri for its uri,
                        // and a final -1 leaves pl's selection unchanged.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // (2) try matching the same track object
                            index = pl.indexOf(currentItem);
                            if (index == -1) {
                                // (3) track object not matched, so use the URI instead
                                index = pl.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied onto pl's playerState, which
                // savePlaylistState stores by name.
                pl.playerState = audioService.getPlaybackState();
            }

            // update the service so the new playlist is used in playback
            audioService.setPlaylist(pl);
            audioService.startIndex = 0;
        }
    }

    /**
     * Clears the fetch state on the caller's thread, then on the UI thread removes the progress
     * dialog, fills the trackInfo fields and opens dialog 2, which onPrepareDialog fills from
     * them.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;

        if (this.handler != null) {
            // run this on the UI thread
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio288684.this.removeDialog(3); // getting track info

                    // With real info the title gets the song title after a blank line, e.g.
                    // "Station", eol, eol, "Song", and the shoutcast section lists status, current
                    // and unique listeners, peak, maximum and bitrate on separate lines; empty
                    // info keeps the item title and hides that section.
                    if (info != null && info != TrackInfo2.empty()) {
                        String eol = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            Audio288684.this.trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        }
                        else {
                            Audio288684.this.trackInfoTitle = item.title;
                        }

                        // build the 'meta-information'
                        Audio288684.this.trackInfoShoutcast =
                                (info.online != 0 ? getString(R.string.metadata_status_online): getString(R.string.metadata_status_offline)) + eol +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        Audio288684.this.trackInfoTitle = item.title;
                        Audio288684.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, which hides their sections; the
                    // description comes from the item and the scroll starts at the top.
                    Audio288684.this.trackInfoArtist = "";
                    Audio288684.this.trackInfoAlbum = "";
                    Audio288684.this.trackInfoYear = "";
                    Audio288684.this.trackInfoDescription = item.description;
                    Audio288684.this.trackInfoScrollY = 0;

                    Audio288684.this.showingTrackInfo = true;
                    Audio288684.this.showDialog(2);
                    Audio288684.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null uri returns false, so a live stream without a uri is shown from its own data.
     */
    private boolean isDifferentFromLastHtml(final String uri) {
        // returns true if this URI is not the last one that returned bad html
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Needs a bound cache service and a non-empty uri; it checks the file system, and
     * CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    private String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Only compares playlists: true while the service holds a matching playlist, whether it is
     * playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        // true if the service is playing this activity's playlist
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Records code and index first, since the permission result returns only the code. Without
     * storage permission it either explains and then asks, or asks at once; with it, the sound is
     * set now and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = index;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We do not have this permission. Should we show
            // an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user sees it,
                // request the permission again.

                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission with the stored code; Cancel clears the
                        // pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio288684.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            default:
                                Audio288684.this.pendingRequestCode = -1;
                                Audio288684.this.pendingRequestType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio288684.this.pendingRequestCode = -1;
                        Audio288684.this.pendingRequestType = -1;
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request), handler, onCancelListener);

            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // already granted
            switch (requestCode) {
                // Codes map to ringtone types: 1 ringtone, 3 alarm, 2 notification.
                case REQUEST_SET_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingRequestType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] result) {
        // Only result[0] is checked because one permission was requested; the pending index stored
        // by setRingtoneWithPermission picks the track.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, do the work
                    setRingtone(this.pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, do the work
                    setRingtone(this.pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, result);
                break;
        }

        // Cleared whether granted or not, so a later result cannot reuse the request.
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    // handle the return from the write settings screen.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write settings screen access is checked again instead of reading
        // resultCode; if granted, the pending request goes on to the storage permission step.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // allow writing to system settings
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                    // there is a ringtone pending, try to set it again
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingRequestType);
                }
            }
            else {
                // permission not granted
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true; // assume yes
        // Before Android M no separate grant exists, so access counts as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // the user has to grant write settings access.
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void requestWriteSettingsPermission(int requestCode, int index) {
        // ask the user to allow this app to write system settings

        // SAVE ORIGINAL ACTION PARAMETERS

        this.pendingRequestCode = requestCode;
        this.pendingRequestType = index;

        // OK opens the system screen for this package with REQUEST_WRITE_SETTINGS and keeps the
        // pending values for onActivityResult; Cancel, other buttons and cancelling the dialog
        // clear them.
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio288684.this.pendingRequestCode = -1;
                        Audio288684.this.pendingRequestType = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        Audio288684.this.pendingRequestCode = -1;
                        Audio288684.this.pendingRequestType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio288684.this.pendingRequestCode = -1;
                Audio288684.this.pendingRequestType = -1;
            }
        };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request), handler, onCancelListener);

    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means none.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * One listener serves both buttons, so handlers tell them apart by the which value.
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

    //endregion

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both results arrive here; neither is acted on.
            String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ringtone set done
            }
            else if ("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action)) {
                // ringtone set failed
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver that listens for broadcasts from the Audio service. They are only handled
     * while the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked first, so nothing from a service on another playlist touches this screen.
            if (!isPlayingThisPlaylist()) {
                // a different playlist is in effect, so ignore the notification
                return;
            }

            if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
                intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows pause so playback can be cancelled, resets the time and
                    // stops blinking.
                    case Preparing:
                        // show pause button (so you can cancel by pressing it)
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // stop the blinker
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Paused:
                        // show play button
                        updatePlayPauseButtons(false);

                        // start the blinker
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;

                    // Playing runs updateSeekBar, which restarts the once-a-second updater.
                    case Playing:
                        updateSeekBar();

                        // show pause button
                        updatePlayPauseButtons(true);

                        // stop the blinker
                        stopBlinking();
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio288684.this.findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        // show play button
                        updatePlayPauseButtons(false);

                        // stop the blinker
                        stopBlinking();

                        // A real title is blanked on stop, while the no_track text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        // not handled by the UI
                        break;
                }

                // when the state changes, refresh the display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Any state change also re-syncs the cached item states, since playing, paused and
                // stopped are stored per item.
                updateCacheStates();
            }
            else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio288684.this.seekBar != null) {
                    // SEEK_POSITION is in the bar's units; 0 when the extra is missing.
                    int time = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
                    Audio288684.this.seekBar.setProgress(time);

                    // display the current time
                    setCurrentTime(formatTime(time));
                }
            }
            else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // the source sent us some new text describing the current track
                String text = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; when the service is stopped and the title is not
                // no_track, the title is blanked instead. Example: stopped, title "Song" and new
                // text "Next" give an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (Audio288684.this.audioService != null && Audio288684.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (Audio288684.this.statusText != null && !Audio288684.this.statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
                // an error occurred
                String message = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");

                // Error messages replace the track title; a null message leaves it.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Replaces any running sync: the old task is cancelled and the new one gets this activity,
     * whose fields it reads in the background.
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
     * Reconciles cache entries with the playlist and the player on a background thread; it reads
     * playlist, audioService and cacheService once into locals and returns Boolean true when any
     * entry changed, which onPostExecute uses to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio288684 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // update the cache status of all the items in the playlist
            boolean result;

            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService cacheService = activity.cacheService;
            if (playlist != null && cacheService != null) {
                boolean doCacheVerification = NetworkUtils.isCacheEnabled();
                boolean downloadQueuedItems = NetworkUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                    // on another playlist, an empty item never matches the current item
                    AudioItem current = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int len = playlist.size();
                    result = false;
                    // isCancelled is checked on each pass, so a replaced or stopped sync ends
                    // early.
                    for (int index = 0; index < len && !this.isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(current);

                            if (cacheService.contains(uri)) {
                                CacheItem cached = cacheService.getItem(uri);

                                // a pinned item is no longer complete unless its file is verified to exist
                                if (cached.complete && !(doCacheVerification && activity.isCachedFilePresent(uri))) {
                                    cacheService.setComplete(uri, false);
                                    result = true;
                                }

                                CacheItem.CacheState status = cached.state;

                                // Queued entries start downloading without autoplay when downloads
                                // are allowed; a PLAYING or STREAMING entry that is not the
                                // current item on this playlist is set to STOPPED.
                                if (downloadQueuedItems && status == CacheItem.CacheState.QUEUED) {
                                    // item is queued to download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)
                                            && (!samePlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // make sure the current item has the player's state
                            if (samePlaylist && isCurrentItem) {
                                // Streaming, playing or paused comes from the service; a current
                                // item of a stopped player is left as it is.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the completeness check runs.
                    int len = playlist.size();
                    result = false;
                    for (int index = 0; index < len && !this.isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;

                            if (cacheService.contains(uri) && cacheService.getItem(uri).complete
                                    && !(doCacheVerification && activity.isCachedFilePresent(uri))) {
                                cacheService.setComplete(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            }
            else {
                result = false;
            }

            // Boxed because this raw-typed AsyncTask returns Object.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object record) {
            // Redraws only when the task was not cancelled and something changed.
            boolean changed = (Boolean) record;

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
