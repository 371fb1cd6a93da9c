/*
 * Drives a playlist screen: a RecyclerView of tracks, a control bar with play, pause, previous,
 * next, shuffle and repeat buttons and a seek bar, plus an options menu and a per-track context
 * menu. In onStart it binds a playback service and a cache service and registers receivers for
 * their broadcasts and for the playlist manager, and onStop undoes all of that. The playlist is
 * either built straight from resource arrays or loaded or expanded by Audio288466_PlaylistManager,
 * arrives by broadcast, and is then aligned with the service's playlist. Shuffle and repeat modes
 * live in a shared preferences file.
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
import android.content.SharedPreferences.Editor;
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
 * The activity is the click listener for the control buttons wired in onCreate and the adapter's
 * item-click and context-menu callback, so user input arrives through onClick, onItemClick,
 * onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio288466 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean sFirstLaunch = true;
    /**
     * Label resource id for the app, -1 until onCreate resolves it through AppInfo.getLabelId; the
     * share actions use it for their fallback text when no track text can be built.
     */
    int appLabelId = -1;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();
    /**
     * With pendingRequestArg this holds a ringtone, notification or alarm request across the
     * asynchronous settings screen and permission dialog. The code is one of the
     * REQUEST_STORAGE_PERMISSION_* values and the arg is a playlist index; -1 in either means
     * nothing is pending, and every result path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Starts as STREAM and is overwritten in each onStart from
     * PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is stored even when the title view is missing, so
     * onSaveInstanceState can keep it and the Stopped and now-playing handlers can compare it with
     * the no_track string.
     */
    private String statusText;
    /**
     * One Toast is created lazily and reused by showToast, so each new message replaces the text
     * of the same toast.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColors during onCreate and again when the toolbar
     * swatch is ready; the indicator methods tint active modes with accentColor and inactive ones
     * with inactiveColor.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding marks that a bind was
     * requested, so onStart and playTrack do not request a second bind while one is outstanding;
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop; onStart binds
     * only while it is false.
     */
    private boolean cacheBound;
    /**
     * Each of these flags gates one entry of the track context menu or the share action in the
     * options menu, and all start as true.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blink: each BlinkTimer tick shows the current-time view when this is true,
     * hides it when false, then flips it.
     */
    private boolean blinkOn = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Most recent cache scan; updateCacheStates cancels it before starting a new one, and onStop
     * cancels and drops it.
     */
    private CacheScanTask cacheTask;
    private CacheLoader cacheHolder;
    /**
     * The screen's own playlist. After onServiceConnected finds that it matches the service's
     * playlist, this field points at the service's instance, so both share one current index.
     */
    private Playlist playlist;
    /**
     * Connection to the playback service; it is bound in onStart and playTrack and unbound in
     * onStop.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder iservice) {
            ServiceBinder binder = (ServiceBinder) iservice;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The seek bar can only be enabled and sized now that the service is reachable.
            updateSeekBar();
            // If playback was paused before the screen connected, the current time starts blinking
            // at once rather than on the next state broadcast.
            if ((audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    ) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ( playlist != null && audioService != null) {
                Playlist setPlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, is given this screen's list with
                // index 0 and auto-play off, so binding alone never starts playback.
                if (setPlaylist == null || setPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                } else if (playlist.matches(setPlaylist)) {
                    playlist = setPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(setPlaylist);
                    }
                }
                // When refreshPending is set, the first track starts once the service is available
                // and the flag is cleared so it happens once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }

            }
            // Indicators are redrawn from the stored preferences, not from either playlist, after
            // any swap above.
            updateIndicatorsFromPreferences();
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; once connected, cache states for the rows are recomputed
     * through updateCacheStates.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder iservice) {
            ServiceBinder binder = (ServiceBinder) iservice;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("Audio288466_cache.dat");
            updateCacheStates();
        }

        public void onServiceDisconnected(ComponentName name) {
            // cacheHolder is dropped along with the binding so nothing keeps using the service
            // after it goes away.
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Timer body used while paused: it toggles the current-time view between visible and invisible
     * on each tick. It does nothing until the view has been looked up, and blinkStop stops it and
     * leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }

        }
    });

    /**
     * Looks the title view up lazily because onStop and playTrack clear trackTitleView; the text
     * is recorded in statusText first, so it survives when the view is absent.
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
     * Lazy lookup as in setTrackTitle; a layout without the view makes this a no-op.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item of the current options menu, or null before the menu exists or when the item
     * was removed; showRefreshAction falls back to progressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was asked for before the menu existed; onCreateOptionsMenu shows
     * it then, and it is kept in the saved state.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; true whenever the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * Whether the track resources describe a playlist that the manager must expand; this decides
     * whether onStop saves the playlist file and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the service are present;
     * onCreate clears it and refreshAdapter and onServiceConnected consume it.
     */
    private boolean refreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

     /**
      * This flag and the trackInfo* strings and scroll offset describe the track-info dialog; they
      * are saved in onSaveInstanceState and read back in onCreate, so the dialog contents survive
      * recreation.
      */
     boolean showingTrackInfo;
     private View trackInfoView;
     int trackInfoScrollY;
     String trackInfoTitle;
     String trackInfoAlbum;
     String trackInfoArtist;
     String trackInfoYear;
     String trackInfoShoutcast;
     String trackInfoDescription;
     /**
      * Item whose metadata is being fetched; it is non-null from the context-menu choice until the
      * fetch finishes, fails or is cancelled.
      */
     AudioItem gettingTrackInfo;
     /**
      * URL compared by hasNewErrorHtml before a live-stream metadata fetch; volatile makes a write
      * from one thread visible to the others.
      */
     volatile String lastBadHtml;
     /**
      * Running metadata task, cancelled from the progress dialog's cancel listener and in
      * onDestroy.
      */
     TrackInfoTask trackInfoTask;

    /**
     * Reads the stored mode name and converts it with Enum.valueOf, which throws on a name that is
     * not a constant. The playlist, service and SEQUENTIAL fallbacks run only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        // The same private preferences file holds both PLAYLIST_MODE and REPEAT_MODE for the four
        // mode getters and setters.
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            String stringValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(stringValue);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, stores the mode and shows the message if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when its order differs from the local one.
                // When both fields point at one instance, as after onServiceConnected, the local
                // shuffle above already reordered it and hasSameOrder avoids a second shuffle.
                boolean samePlaylists = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
                if ( ! samePlaylists) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // commit writes synchronously, so a following getShuffleMode, for example in
        // onPrepareOptionsMenu, reads the new value.
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                prefsEdit.commit();
            }
        }
        // Menu actions pass null and change the mode silently; the indicator button passes a
        // message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getShuffleMode, keyed by REPEAT_MODE with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            String stringValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(stringValue);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Unlike shuffle, the service receives repeat mode through its own setter while the local
     * playlist field is set directly; the indicator, preference and toast follow as in
     * setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Called after playlists are swapped or replaced so the two indicators match the stored modes.
     */
    private void updateIndicatorsFromPreferences() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Self-rescheduling ticker for the seek bar and current time. It posts itself again every 1000
     * ms only while the service reports playing, so a pause or stop ends the loop until
     * updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 comes from the service when there is no position; the label
                    // then reads 0:00.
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
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio288466_activity_title);

        // The control bar is inflated from music_controls into the stub; NO_ID leaves the inflated
        // root with the id from its own layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control is looked up defensively because a layout may omit it; only buttons that
        // exist get this activity as their click listener.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in several handlers, so the
        // audio_main layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 marks it unset.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        // Restores the track-info dialog state, the title text and the refresh flags written in
        // onSaveInstanceState; a restored title is put on screen at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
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
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation, so a pending autostart never carries over a recreation.
        refreshPending = false;

        // Three start-up paths. If the manager is idle and the playlist is expandable, the saved
        // file is loaded with a maximum age of 24*60*60*1000 = 86,400,000 ms, or 0 while a
        // track-info dialog is shown or pending. If it is not expandable, the list is built from
        // resource arrays at once. If the manager is busy, its result arrives later through
        // PlaylistManagerReceiver.
        if (!Audio288466_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio288466_track_types, R.array.Audio288466_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist((showingTrackInfo || gettingTrackInfo != null) ? 0 : 24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio288466/playlist_772388_703316_288466";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio288466_track_files, R.array.Audio288466_track_titles, R.array.Audio288466_track_descriptions, R.array.Audio288466_track_types);
                // The stored modes are copied into the builder so a freshly built list starts with
                // the user's shuffle and repeat choices.
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();

                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // Flags are recomputed only on a fresh start; after recreation they come from the
            // saved bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio288466_track_types, R.array.Audio288466_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the refresh spinner while an expansion started earlier is still running; the
            // receiver hides it when expansion ends.
            if (Audio288466_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colors from the toolbar theme rather than from a
        // swatch.
        applyThemeColors(-1);

    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the local
     * one, a failed load starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistMatches;
            if ("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, so it tells whether the service was on
                // the old local list, or had none, when the new list arrives.
                playlistMatches = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Modes are read from preferences before the swap and written into the new list,
                // so the stored modes override whatever the file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio288466_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist aligns the new list with the service's current track before the
                    // adapter and indicators show it.
                    syncPlaylist(playlist);

                    refreshAdapter();
                    updateIndicatorsFromPreferences();
                    // A freshly loaded list is written back to the file through the manager.
                    savePlaylistFile();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this list, the time display resumes blinking
                    // after the swap.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved file falls back to rebuilding the playlist from
                // resources.
                expandPlaylist();
            } else if ("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded list but without saving here, since
                // expandPlaylist already asks the manager to save after expanding.
                playlistMatches = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio288466_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshAdapter();
                    updateIndicatorsFromPreferences();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden whether or not an expanded playlist was published.
                hideRefreshAction();
            } else if ("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name; valueOf throws on any other string,
                // and only ERROR_EXPANDING has a handler.
                String statusString = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
            if ("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playback service's broadcasts. Every one is ignored unless the service's
     * playlist matches this screen's, so playback started from another list never changes this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
                    // The state extra must be a PlaybackState constant name; valueOf throws
                    // otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the pause button, stops any blink, resets the bar to
                        // zero and shows the service's now-playing text.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            blinkStop();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // The seek bar is looked up again because onStop clears the field. The
                        // title is blanked unless it already reads no_track, so a stopped track's
                        // name does not linger.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            blinkStop();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Paused swaps back to the play button and starts the blinking time
                        // display.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Playing re-syncs the bar, which restarts the one-second progress ticker.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            blinkStop();
                            break;
                    }
                    // Rows are redrawn after each state change, and a cache scan refreshes the
                    // per-row download and play states.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    updateCacheStates();
                } else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position broadcasts move the bar directly, with 0 when the extra is
                        // missing.
                        int position = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String textValue = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. When the service is stopped and the title is
                    // not already no_track, the text is blanked instead, the same rule as the
                    // Stopped case.
                    if (textValue == null || textValue.length() == 0) {
                        textValue = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                textValue = "";
                            }
                        }
                    }
                    setTrackTitle(textValue);
                } else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
                    // A null error message leaves the title unchanged.
                    String textValue = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
                    if (textValue != null) {
                        setTrackTitle(textValue);
                    }
                }
            }
        }
    }

    /**
     * Created with the activity on the main thread, so each Runnable posted here runs on the main
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Ids for the managed dialogs opened with showDialog; removeDialog on the progress id forces a
     * fresh dialog on the next showDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // filled again after a recreation.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = trackInfoBuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the running metadata task, forgets the
                // pending item and discards the dialog so it is rebuilt next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;

        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            titleView.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleView.setText(trackInfoTitle);
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, shoutcast and description sections each hide their
                    // heading, divider and text when the value is null or empty. setTrackInfoText
                    // sets artist, album and year to empty strings, so after a fetch on that path
                    // those three sections are hidden.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                            if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog is laid out;
                            // trackInfoScrollY is 0 after a fresh fetch and the saved offset after
                            // recreation.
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
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Chooses a fetch by item kind. A live stream is fetched by URL only when that URL
                // differs from lastBadHtml, otherwise the dialog shows the bare title. An asset is
                // opened through an AssetFileDescriptor, and any other item by its uri.
                if (gettingTrackInfo != null) {
                    if (gettingTrackInfo.type.isLiveStream()) {
                        if (hasNewErrorHtml(gettingTrackInfo.uri)) {
                            Audio288466DownloadListener callback = new Audio288466DownloadListener(this, gettingTrackInfo);
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(gettingTrackInfo.uri);
                        } else {
                            showTrackInfo(gettingTrackInfo, TrackInfo2.empty());
                        }
                    } else {
                        Audio288466TrackInfoCallback callback = new Audio288466TrackInfoCallback(this, gettingTrackInfo);
                        if (gettingTrackInfo.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            trackInfoTask = task;
                            try {
                                String fileName = gettingTrackInfo.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed, so folder "music" with
                                // uri "a.mp3" opens the asset "music/a.mp3".
                                if (folder != null && ! "".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);

                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                AudioItem failedItem = gettingTrackInfo;
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Audio288466ShowInfoRunnable(this, failedItem));
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(gettingTrackInfo.uri);
                        }
                    }
                } else {
                    // The dialog was shown with nothing to fetch, so it is removed again through
                    // the handler, with a toast.
                    if (handler != null) {
                        handler.post(new Audio288466ToastRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Produces "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

            if (showShareAction) {
                MenuItem shareItem = menu.findItem(R.id.share);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (shareItem != null) {
                        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        shareItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            } else {
                menu.removeItem(R.id.share);
            }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is applied now that the refresh item can
            // be found.
            if (progressWhenReady) {
                showRefreshAction();
            }
         } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Removes the spinner view and cancels any deferred spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * With no refresh item yet, the request is remembered in progressWhenReady and
     * onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubmenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubmenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleModeSubmenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int id = 0;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    // A mode outside the three known ones shows as off.
                    default:
                        id = R.id.repeat_mode_off;
                        break;

                }
                MenuItem item = repeatModeSubmenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = false;
        int index = menuItem.getItemId();
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Groups 1 to 3 set a ringtone, notification or alarm sound. Write-settings
                    // permission is checked first; if missing, the settings screen is opened and
                    // onActivityResult continues with the storage permission, which finally calls
                    // setItemAsSound.
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_STORAGE_PERMISSION_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_RINGTONE, index);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, index);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_STORAGE_PERMISSION_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_ALARM, index);
                        }
                    }
                    result = true;
                    break;
                case 4:
                    if (showShareMenu) {
                        // Shares the chosen track's text through an ACTION_SEND chooser, falling
                        // back to the app label when the built text is empty.
                        String text = "";

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                text = buildNowPlayingText(item);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                                }

                                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                                startActivity(intent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    result = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (item.type.isLiveStream()) {
                            } else {
                            }
                            // The pending item is set before showDialog, because onPrepareDialog
                            // reads it to decide which metadata task to start.
                            gettingTrackInfo = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    result = true;
                    break;
                // Groups 14 and 15 both start playback of the chosen index.
                case 14:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        // Downloads are offered only for downloadable items that are not live
                        // streams; anything else is silently ignored.
                        if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
                            // Through the bound cache service when available, otherwise as a
                            // DOWNLOAD intent to AudioCacheService with the same uri and auto-play
                            // choice.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                            } else {
                                final Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);

                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;
                // Same as group 11 but with auto-play off.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && ! item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                            } else {
                                final Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    result = true;
                    break;
                // Deletes the cached file through the bound service, or by a DELETE intent when
                // unbound.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                final Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);

                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                // Resets saved progress to zero. If the index is the service's current track on
                // this playlist, playback also seeks to 0; otherwise only the cache's stored
                // progress is reset, and rows are redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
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
                    result = true;
                    break;
                // Group 16 pauses and group 17 stops, and only when the chosen index is the
                // service's current track on this playlist.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;
                default:

                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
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

    /**
     * Creates the adapter on first use, with this activity as its listeners, or hands the current
     * playlist to the existing one, then scrolls to the row saved by savePlaylistState.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio288466));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }


            // getPreferences is this activity's own preferences file, separate from the named file
            // that stores the modes.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // The first track is started only when the service is stopped, or paused on a
                // different playlist, so a paused track on this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio288466_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionGranted;
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_RINGTONE:
                permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permissionGranted) {
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permissionGranted) {
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_ALARM:
                permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permissionGranted) {
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds share text: the title, then artist, album and year in parentheses joined by ", ",
     * then the uri for remote items. Title "Song", artist "A", no album and year "1999" give "Song
     * (A, 1999)". With no title the uri alone is used, and the result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text == null || text.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this screen's playlist to the service and starts it at the playlist's
                // current index, or 0 without a playlist, with player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAnalyticsEventName();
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
                // Previous and next go to the service only while it holds this playlist; otherwise
                // they just move the local current index and redraw the rows without starting
                // playback.
                if (isPlaylistPlaying()) {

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
                if (isPlaylistPlaying()) {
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
                // The button toggles between SEQUENTIAL and SHUFFLE, and any non-sequential mode
                // turns shuffle off.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming
                // the new mode.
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
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshAdapter can
                // restore it afterwards.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String text = "";

                // Prefers the service's now-playing text when it has a track, from any playlist,
                // appending the uri for remote items; otherwise it uses the local current item. If
                // no text results, the app label is used.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText == null || nowPlayingText.length() == 0 || nowPlayingText.equals(getString(R.string.no_track))) {
                    } else {
                        text =  getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            text = buildNowPlayingText(currentItem);
                        }
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks in order that external storage is mounted, the index is valid, the item is not a live
     * stream and, for ringtones, that the device has telephony, then starts SetRingtoneService
     * with the item, the playlist folder and the sound type. A cleared index of -1 fails the index
     * check and shows the could-not-get-item toast.
     */
    private void setItemAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();

        if (! Environment.MEDIA_MOUNTED.equals(state)) {
            Toast
                    .makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        } else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast
                                .makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * True only for a non-null URL different from lastBadHtml.
     */
    private boolean hasNewErrorHtml(String url) {
        boolean result = false;
        if (url != null) {
            result = ! url.equals(lastBadHtml);
        }
        return result;
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Telephony counts as present unless the phone type is PHONE_TYPE_NONE, and also when the
     * telephony service is unavailable.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    result = false;
                    break;
                default:
                    result = true;
                    break;
            }
        }
        return result;
    }


    /**
     * Request code for the write-settings screen, distinct from the storage codes 1 to 3 so
     * onActivityResult can tell it apart.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Before API 23 (M) there is no per-app write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Records the pending request before asking, because the answer arrives later in
     * onActivityResult. OK opens the system write-settings page for this package; cancel,
     * dismissal or any other button clears the pending state.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingRequestCode = ringtoneType;
        pendingRequestArg = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));

                                startActivityForResult(intent,  REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                }
        );
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing the
     * dialog goes to the cancel listener instead.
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
     * Records the pending request, then acts at once if storage permission is already granted.
     * Otherwise it shows the rationale dialog when the platform asks for one, or requests
     * directly, and onRequestPermissionsResult completes the request with the same code.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        int permissionCheck = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The code is read from the field when the button is
                                        // pressed, which is the value stored at the start of this
                                        // request.
                                        ActivityCompat.requestPermissions(Audio288466.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_STORAGE_PERMISSION_RINGTONE: {
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_STORAGE_PERMISSION_NOTIFICATION: {
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_STORAGE_PERMISSION_ALARM: {
                    setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            // Done here only on the immediate path; the asynchronous paths clear these in their
            // callbacks.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * The playing flag counts only while the service holds this playlist; when both buttons exist,
     * exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaylistPlaying();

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
     * SHUFFLE keeps the current drawable and tints it with the accent color; other modes reset the
     * icon and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {

            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the accent
     * tint, OFF and unknown modes with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {

            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Lazy lookup as for the other time label.
     */
    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * A color of -1 takes the accent from the toolbar theme's text color; any other value is used
     * as given. The inactive color is the theme's secondary color for that accent, or the accent
     * itself when the theme attribute does not resolve.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int styleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, styleResId));
            }
        } else {
            accentColor = color;
        }
        inactiveColor = accentColor;

        int styleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, styleResId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators are tinted inactive here; updateShuffleIndicator and
        // updateRepeatIndicator later tint an active mode with the accent.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int color) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(color);
    }

    /**
     * Marks the index as current in the local playlist, then looks the track up through the
     * adapter; with no track or no service nothing is played.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(position) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // The same play intent is reused to bind when not yet bound, so the connection
                // callback finishes the setup; when bound, the bar is refreshed at once.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", position);

                startService(intent);

                // Clearing the view makes the next updateSeekBar write the service's now-playing
                // text, since it sets the title only when this field is null.
                trackTitleView = null;
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * player state and current track, in the activity's own preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = 0;
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition != RecyclerView.NO_POSITION) {
                listIndex = firstVisiblePosition;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        prefsEdit.putString("playerState", playlist.playerState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * Aligns a refreshed playlist with the service. Without a service playlist the refreshed list
     * is simply handed over. One equal to the local list only copies the player state; a different
     * but matching one also gets its current index moved to the service's track. A non-matching
     * service playlist is left untouched.
     */
    private void syncPlaylist(Playlist refreshedPlaylist) {
        if (audioService != null && refreshedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Callers set the playlist field to refreshedPlaylist before calling, so this
                // compares the service's list with the new one.
                if (! servicePlaylist.isEqualTo(playlist)) {
                    if (servicePlaylist.matches(refreshedPlaylist)) {
                        int found = -1;

                        int index = servicePlaylist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem serviceItem = refreshedPlaylist.getItem(index);
                            AudioItem currentItem = audioService.getCurrentItem();
                            // If the item at the service's index in the refreshed list differs
                            // from what the service reports as current, the index is stale. In that case the current
                            // item is looked up in the refreshed list, first as an item and then
                            // by its uri. For example, a track at index 3 that moved to index 5
                            // after expansion is found at 5.
                            if (! AudioItem.areSame(serviceItem, currentItem)) {
                                if (currentItem != null) {
                                    found = refreshedPlaylist.indexOf(currentItem);
                                    if (found == -1) {
                                        found = refreshedPlaylist.indexOfUri(currentItem.uri);
                                    }
                                }
                            } else {
                                found = index;
                            }
                        } else {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                found = refreshedPlaylist.indexOf(currentItem);
                                if (found == -1) {
                                    found = refreshedPlaylist.indexOfUri(currentItem.uri);
                                }
                            }
                        }

                        // A search that finds nothing, -1, leaves the refreshed list's current
                        // index as it was.
                        if (refreshedPlaylist.isValidIndex(found)) {
                            refreshedPlaylist.setCurrentIndex(found);
                        }
                    } else {
                        return;
                    }
                }
                // The refreshed list takes the service's live playback state before it replaces
                // the service's playlist.
                refreshedPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(refreshedPlaylist);
            audioService.startIndex = 0;
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if ( ! serviceBound && ! serviceBinding) {
            serviceBinding = true;

            // Binding uses the START action with player type 0 and BIND_AUTO_CREATE, so the
            // service is created if it is not running.
            Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside; its connection switches to this screen's cache
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);

        // Each receiver field stays null between onStop and onStart, which keeps a receiver from
        // being registered twice.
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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the bar up to date with whatever the service knows, where already connected.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio288466_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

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

    /**
     * The playlist reaches the manager through its static current-playlist slot rather than the
     * intent, so it is set before the service is started.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager.action.SAVE", null, Audio288466.this, Audio288466_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288466_playlist.json");
        Audio288466_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is in milliseconds; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager.action.LOAD", null, Audio288466.this, Audio288466_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288466_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Publishes a skeleton playlist with the path and stored modes, passes the ids of the four
     * resource arrays, asks the manager to save the result, and shows the spinner until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio288466_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Audio288466/playlist_772388_703316_288466";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // This local variable shadows the field, so the screen keeps showing its old list until
        // the expanded one arrives by broadcast.
        Playlist playlist = builder.build();

        Audio288466_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288466_track_files);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288466_track_titles);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288466_track_descriptions);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288466_track_types);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288466_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    trackInfoScrollY = scrollview.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Restarts the cache scan, cancelling any scan still running so only the newest one updates
     * the rows.
     */
    private void updateCacheStates() {
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheScanTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Background pass reconciling each playlist item's cache entry with the disk and with
     * playback. The complete flag is cleared when caching is disabled or the file is gone. Queued
     * items are downloaded when auto-download is allowed, and a PLAYING or STREAMING mark on any
     * item other than the service's current track becomes STOPPED.
     */
    final class CacheScanTask extends AsyncTask<Object, Object, Boolean> {
        Audio288466 activity;

        @Override
        protected final Boolean doInBackground(Object... nothing) {
            boolean changed = false;

            // Activity fields are copied into locals once, so the whole pass uses one snapshot
            // even if the fields change meanwhile.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService audioCacheService = activity.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean autoDownloadEnabled = NetworkUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // Cancellation is checked on every item, so a newer scan or onStop ends this
                    // loop early.
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrentItem = item.isSameAs(currentItem);

                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // A cache that is disabled, or a missing file, turns a complete
                                // entry back to incomplete; for example, with caching off every
                                // complete entry is reset and the scan reports a change.
                                if (cacheItem.complete && ! (cacheEnabled && activity.isCachedFile(uri))) {
                                    audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && ! (samePlaylist && itemIsCurrentItem) ) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item of this playlist takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // service leaves it unchanged.
                            if (samePlaylist && itemIsCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the disk check on complete entries runs.
                    int count = playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                if (cacheItem.complete && ! (cacheEnabled && activity.isCachedFile(uri))) {
                                    audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled scan never touches the UI; a finished one redraws rows only when it
            // changed something.
            if (! isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio288466_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();

    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio288466.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Clears the fetch state on the calling thread, then on the main thread removes the progress
     * dialog, fills the text fields, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfoText(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    // Steps of showTrackInfo that the track-info helpers call on their own: the task and pending
    // item are cleared, the scroll position is reset; the progress dialog is already removed by
    // the helpers themselves, so nothing is left to hide here.
    void clearTrackInfo() {
        // Same clearing as the start of showTrackInfo.
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    void refreshTrackInfoText() {
        // A new fetch opens at the top of the description.
        trackInfoScrollY = 0;
    }

    void hideTrackInfoProgress() {
    }

    /**
     * Without metadata, compared by reference with TrackInfo2.empty(), only the item title is
     * shown. Otherwise a non-empty song title is appended after two line breaks, and the shoutcast
     * section lists online status, current and unique listeners, peak, maximum and bitrate, one
     * per line.
     */
    private void setTrackInfoText(AudioItem item, TrackInfo2 trackInfo) {
        if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String br = System.getProperty("line.separator");

            String title = trackInfo.getSongTitle();
            if (title.length() > 0) {
                String text = item.title + br + br + title;
                trackInfoTitle = text;

            } else {
                String text = item.title;
                trackInfoTitle = text;
            }

            trackInfoShoutcast = ((trackInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + br +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + br +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + br +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + br +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        // These three are always blanked, so their sections stay hidden in the dialog; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Whether the cache service has a file on disk for this uri.
    private boolean isCachedFile(String uri) {
        // False while the cache service is unbound or the uri is null or empty; otherwise the path
        // it reports is checked on disk.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Permission request codes, also kept in pendingRequestCode; onContextItemSelected maps
     * context groups 1 to 3 onto them.
     */
    static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
    static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;
    static final int REQUEST_STORAGE_PERMISSION_ALARM = 3;

    private int lastRotation = -1;

    /**
     * Does nothing until the time view has been looked up; afterwards the view always ends
     * visible.
     */
    private void blinkStop() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar again on every call. It is enabled only while the service holds this
     * playlist, its maximum is the track duration, and a position or duration of -1 shows as 0:00.
     * While playing, the one-second ticker is started.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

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


                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or one on another playlist, the bar is disabled so it cannot
                // seek.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True whenever the service's playlist matches this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlaylistPlaying() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist())) {
                result = true;
            }
        }
        return result;
    }

}
