/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls. Playback goes through AudioService and cached downloads through
 * AudioCacheService. onStart binds both services and registers three broadcast receivers, and
 * onStop undoes all of it, so live service callbacks arrive only between those two calls. The
 * playlist is either built in place from resource arrays or loaded and expanded by
 * Audio288454_PlaylistManager, which reports back through PlaylistManagerReceiver. Shuffle and
 * repeat modes are kept in shared preferences. Per-track context menus lead to a track-info
 * dialog, sharing, cache actions, and setting a track as a ringtone through SetRingtoneService
 * after permission checks.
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
 * Serves as its own click listener for the transport buttons and as PlaylistAdapter's item-click
 * and context-menu listener. The adapter therefore calls back into onItemClick and
 * onCreateTrackContextMenu with track positions in currentPlaylist.
 */
public class Audio288454 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener
{
    private static boolean firstLaunch = true;

    /**
     * The refresh entry of the options menu. It stays null until onCreateOptionsMenu runs, and it
     * is null whenever the refresh item was removed. showRefresh falls back to
     * startProgressWhenReady when this is null.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefresh is called before the menu exists, so that onCreateOptionsMenu turns on
     * the progress view later. It is saved in instance state, so a spinner shown during an
     * expansion survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it from whether the playlist can
     * be expanded, and it is also restored from saved state.
     */
    private boolean needRefreshAction;
    private SeekBar seekBar;

    /**
     * The list this screen displays. It is replaced when the playlist manager broadcasts a loaded
     * or expanded list, or when the bound service already holds a list that matches it. Most
     * decisions compare it with the service's list through matches() to tell whether the controls
     * reflect this screen.
     */
    private Playlist currentPlaylist;
    private CacheLoader cacheLoader;
    /**
     * Holds at most one running refresh of cache states. updateCacheStates cancels the previous
     * task before starting a new one, and onStop cancels it.
     */
    private Audio288454.CacheStateTask cacheStateTask;
    /**
     * When true, track 0 is played as soon as both a list and a service are available. onCreate
     * clears it, and onServiceConnected and updateList clear it again after acting on it.
     */
    private boolean refreshPending;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding by the
     * manager. In that case the list is loaded or expanded asynchronously instead of being built
     * in onCreate, and onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;

    /**
     * These flags control which entries appear in the track context menu and whether the share
     * action is in the options menu. Each one starts out true.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Tint for the transport controls and the active mode indicators. applyTheme replaces this
     * starting value with a color from the toolbar theme or from the swatch.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for inactive shuffle and repeat indicators. applyTheme derives it from accentColor.
     */
    private int dimColor = 0xdfffffff;

    /**
     * Shared by all instances because it is static. isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The last text passed to setTrackTitle, including the no_track text. It is saved under
     * "StatusText" and compared against no_track to decide whether a stopped state clears the
     * title.
     */
    private String nowPlaying;

    /**
     * serviceBinding prevents onStart from issuing a second bind while one is still in flight.
     * onStop clears both flags after unbinding.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;

    private AudioService audioService;
    /**
     * Bound in onStart and in playTrack. On connection it reconciles this screen's list with
     * whatever the service is already holding.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder carries a reference to the service object, so calls afterwards go
            // directly to the service instance rather than through intents.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceConnected = true;
            updateSeekBar();

            // A paused service on connect makes the current-time text blink, the same as a Paused
            // broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (currentPlaylist != null && audioService != null)
            {
                Playlist newPlaylist = audioService.getPlaylist();

                // The service has nothing loaded, so it takes this screen's list without autoplay.
                // Nothing starts playing until the user asks for it.
                if (newPlaylist == null || newPlaylist.size() == 0)
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // The service holds the same list, so this screen adopts the service's
                    // instance. This keeps the highlighted track and playback state in step with
                    // what is actually playing. A non-matching service list is left alone.
                    if (currentPlaylist.matches(newPlaylist))
                    {
                        currentPlaylist = newPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(newPlaylist);
                    }
                }

                // A play request deferred from before the connection existed is carried out now,
                // starting from the first track.
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Re-tints the shuffle and repeat buttons from the stored modes, now that the service
            // can also be consulted.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceConnected = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;
            // Points the cache service at this screen's own cache file before the per-track cache
            // states are recomputed against it.
            cacheService.switchCache("Audio288454_cache.dat");
            updateCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // Dropping the loader together with the binding means it is not used against a dead
            // service.
            cacheLoader = null;
        }
    };

    private final Handler handler = new Handler();

    /**
     * Each tick flips the current-time text between visible and invisible. startBlinking runs it
     * while playback is paused, and stopBlinking or onStop ends it and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run() {
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private boolean blinkOn;

    /**
     * Creates the options menu.
     * @param menu The options menu object.
     * @return True to display the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share and refresh entries are adjusted after inflation: each is either promoted to
        // the action bar or removed entirely.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When the share action is disabled, the share item is removed from the menu, so
        // onOptionsItemSelected never sees its id.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists. If an expansion started before
        // the menu existed, the spinner that showRefresh could not show earlier is shown now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefresh();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Prepares the options menu.
     * @param menu The options menu object.
     * @return True to display the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Puts the radio check marks in the shuffle and repeat submenus. The modes come from
        // preferences through getShuffleMode and getRepeatMode, so they reflect the last choice
        // even before a playlist exists.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                // Each repeat mode checks its own submenu entry, and any unexpected mode checks
                // "off".
                switch (mode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when a menu option is selected.
     * @param item The menu entry that was selected.
     * @return True if the event was handled, false if not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The shuffle cases leave this false, so after changing the mode those selections are
        // still passed to the superclass. The repeat cases count as handled only when a playlist
        // exists.
        boolean handled = false;
        String toastText;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // Manual refresh: the scroll position is stored first, then expandPlaylist starts the
            // manager and shows the spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
            // hides it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The share text comes from the service when it has a track, otherwise from the
            // playlist's current item, and otherwise from the app label. For example, a remote
            // track titled "Song" gives the listening_to text for "Song", followed by a space and
            // the item's uri.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // The service's placeholder no_track text is not shared as if it were a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, trackTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                    nowPlaying = nowPlayingText(currentPlaylist.getCurrentItem());

                // Empty text falls back to the listening_to text built from the application's
                // label.
                toastText = nowPlaying.length() == 0 ? getString(R.string.listening_to, AppInfo.getLabel(this, labelId)) : nowPlaying;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, toastText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                // Stopping is sent as an intent to the service class rather than as a direct call.
                // If no service is bound, the tap is still reported as handled.
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (handled)
            return handled;
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)", leaving out any empty parts and the brackets when all
     * three are empty. For example, title "Blue", artist "Ann", no album, year "1999" gives "Blue
     * (Ann, 1999)", and a remote item then gets " " and its uri appended. An item with no title
     * uses its uri alone. The result is always passed through the listening_to string, even when
     * the inner text is empty.
     */
    private String nowPlayingText(AudioItem playlistItem)
    {
        String nowPlayingText = "";
        if (playlistItem != null)
        {
            String songName = playlistItem.title;
            if (songName != null && songName.length() > 0)
            {
                nowPlayingText = songName;
                String artistName = playlistItem.artist;
                String albumName = playlistItem.album;
                String yearName = playlistItem.year;
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasYear = (yearName != null && yearName.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText += " (";
                    if (hasArtist)
                    {
                        nowPlayingText += artistName;
                        if (hasAlbum)
                            nowPlayingText += ", " + albumName;
                        if (hasYear)
                            nowPlayingText += ", " + yearName;
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            nowPlayingText += albumName;
                            if (hasYear)
                                nowPlayingText += ", " + yearName;
                        }
                        else if (hasYear)
                            nowPlayingText += yearName;
                    }
                    nowPlayingText += ")";
                }

                // The uri is appended only on the titled path; untitled items already consist of
                // the uri.
                if (playlistItem.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += playlistItem.uri;
                }
            }
            else
            {
                String streamName = playlistItem.uri;
                if (streamName != null && streamName.length() > 0)
                    nowPlayingText = playlistItem.uri;
                else
                    nowPlayingText = "";
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Called when the activity is resumed while it is the top activity.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Returns the activity type used for analytics.
     * @return The activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Returns the title of the activity.
     * @return The title of the activity.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio288454_activity_title);
    }

    /**
     * Utility method to check to see if this is a detail activity. A detail activity is
     * an activity that is started from an item list.
     * @return True if this is a detail activity, false if not.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Returns the class names of the class's parent classes.
     * @return The class names of the class's parent classes.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Passes the "material" key to the shared checker, which decides whether the parent screen
        // can be reached.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns whether or not the activity handles its own window color.
     * @return True if the activity handles its own window color, false if
     * not.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Utility method to check to see if the activity's toolbar is enabled.
     * @return True if the activity's toolbar is enabled, false if not.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        // Loads the layout that contains the controls stub and the recycler view, which onCreate
        // then looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is created.
     * @param savedInstanceState The saved instance data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls and list, restores dialog and refresh state from the bundle, and
        // then picks one of three ways to get a playlist: load it through the manager, build it
        // from resources, or wait for a manager operation already in progress.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio288454_activity_title);

        // The music controls are inflated from a stub. If inflation yields nothing, the stub is
        // hidden so it takes no space.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id declared in its own layout instead of
            // taking a replacement id from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        // Hook up button presses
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

        // Both the recycler view and the layout manager are kept in fields, because saveListState
        // and updateList use them to store and restore the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label id is fetched once. It is used later only for share text when there is nothing
        // else to share.
        if (labelId == -1)
            labelId = AppInfo.getLabelId(this);
        boolean needToGetTrackInfo = false;
        // These keys mirror onSaveInstanceState, so renaming a key in one place breaks restoring.
        // A saved pendingTrackItem means a track-info lookup was interrupted and must run again.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                needToGetTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            nowPlaying = savedInstanceState.getString("StatusText");
            if (nowPlaying != null)
                setTrackTitle(nowPlaying);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // Only acts when the manager is idle. Otherwise a load or expansion is already running,
        // and its result will arrive through PlaylistManagerReceiver.
        if (!Audio288454_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio288454_track_types, R.array.Audio288454_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // One day is 1000 × 60 × 60 × 24 = 86,400,000 ms, the same age that onRestart
                // passes as a literal.
                long maxAge = 1000 * 60 * 60 * 24; // one day
                // While the track-info dialog is showing or pending, the load is requested with a
                // max age of 0 instead of one day.
                if (showingTrackInfo || needToGetTrackInfo)
                    maxAge = 0;
                loadPlaylist(maxAge);
            }
            else
            {
                // A list that does not need expanding is built synchronously from the four
                // resource arrays, with the stored shuffle and repeat modes, and shown at once. No
                // manager broadcast follows.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio288454/playlist_772388_703316_288454";
                expander = expander.fromResources(this, R.array.Audio288454_track_files, R.array.Audio288454_track_titles,
                        R.array.Audio288454_track_descriptions, R.array.Audio288454_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                currentPlaylist = expander.build();

                updateList();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, the expandable flag is computed here.
            // After recreation, the values restored from the bundle are kept instead.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio288454_track_types, R.array.Audio288454_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the spinner. If the menu is not built yet, this only
            // sets startProgressWhenReady.
            if (Audio288454_PlaylistManager.isExpanding(this))
                showRefresh();
        }

        // Tell the system to adjust the appropriate volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The display rotation is recorded once at creation.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyTheme to take the accent color from the toolbar theme rather than from an
        // explicit color.
        applyTheme(-1);
    }

    /**
     * Asks the manager to read the saved playlist file. The answer arrives as PLAYLIST_LOADED,
     * which installs the list, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288454.PlaylistManager.action.LOAD", null, this, Audio288454_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288454_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Starts a full expansion of the resource arrays by the manager. The expander built here is
     * handed to the manager through a static setter, and the resource ids travel as extras.
     * SAVE_AFTER_EXPANDING has the result written to the same file that loadPlaylist reads. The
     * intent uses the application context rather than the activity.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288454.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio288454_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio288454/playlist_772388_703316_288454";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The expander's playlist is handed to the manager through a static call before the
        // service is started.
        Audio288454_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288454_track_files);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288454_track_titles);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288454_track_descriptions);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288454_track_types);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288454_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    /**
     * Shows currentPlaylist in the recycler view and restores the scroll position. The adapter is
     * created on the first call, and later calls swap the list into the existing adapter.
     */
    private void updateList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio288454));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(currentPlaylist);
            }

            // The scroll position comes from this activity's private preferences, where
            // saveListState stores it. It defaults to the top of the list.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // A pending play request starts track 0 when the service is stopped, or when it is
            // paused on a different list. A service that is already playing is left alone, and the
            // request is dropped either way.
            if (refreshPending && currentPlaylist != null && audioService != null)
            {
                boolean eq = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped())
                    playTrack(0);
                else if (audioService.isPaused() && !eq)
                    playTrack(0);
                refreshPending = false;
            }
        }
    }

    /**
     * Re-applies both indicator tints from the stored modes.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The stored REPEAT_MODE name wins. valueOf throws IllegalArgumentException for a name that is
     * not a constant of the enum and never returns null, so the fallback to the playlist, the
     * service and then OFF runs only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (currentPlaylist != null)
                repeatMode = currentPlaylist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, using the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (currentPlaylist != null)
                shuffleMode = currentPlaylist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1). The player state
     * and index of currentPlaylist are stored next to it. commit writes synchronously, so the
     * values are on disk before onPause returns.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
        Called to wind things down.
     */
    @Override
    protected void onDestroy()
    {
        // A running track-info task is cancelled so its callback does not run after the activity
        // is gone. Clearing pendingTrackItem keeps onPrepareDialog from starting another lookup.
        // The service reference is dropped last.
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position is saved on every pause, so updateList can scroll back after
        // recreation or a return to the screen.
        saveListState();
        // Paired with onRetainCustomNonConfigurationInstance, which sets this to true when the
        // activity is being recreated for a configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        // Coming back to an expandable list re-reads the manager's last status. EXPANDED triggers
        // another expansion, and SAVED triggers a load that accepts a file up to 86,400,000 ms
        // (one day) old. Any other status does nothing.
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio288454_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code that requestWriteSettings passes when it opens the system
        // write-settings screen. If the permission is now granted, the deferred ringtone request
        // continues to the storage-permission step. Otherwise it is discarded.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The permission request codes 1, 2 and 3 come from setSoundWithPermission and map to
        // ringtone types 1, 2 and 4, matching typeLabel. The pending fields are reset after any
        // result, whether granted or denied.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored in {@link #onCreate} or
     * {@link #onRestoreInstanceState} (the {@link Bundle} populated by this method
     * will be passed to both).
     *
     * @param outState Bundle in which to place your saved state.
     *
     * @see #onCreate
     * @see #onRestoreInstanceState
     * @see #onPause
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the track-info dialog's contents and the refresh flags under the keys that
        // onCreate reads back.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while the dialog is showing, so the restored
        // dialog reopens at the same place.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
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
        outState.putString("StatusText", nowPlaying);
    }

    /**
     * Called when the activity is started. This method calls super.onStart(), binds
     * to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart()
    {
        // Binds the audio and cache services and registers the receivers. Each step is guarded so
        // that repeated starts do not bind or register twice.
        super.onStart();

        // The preferred play mode is re-read on every start, so a change made elsewhere takes
        // effect here.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceConnected && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
            // The bind intent carries a start action and a player type of 0.
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; its connection switches to this screen's cache
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Build a filter to filter on broadcasts
        if (audioServiceReceiver == null)
        {
            // Only broadcasts in the default category with these actions reach
            // AudioServiceReceiver. The receiver also ignores them unless the service is playing
            // this screen's list.
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // Covers every result the manager can report for this screen: loaded, not loaded,
            // saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288454.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288454.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288454.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Runs with whatever service reference is still held from an earlier bind.
        // onServiceConnected calls it again once the new connection is up.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the playlist only when the manager is not already saving or expanding. Otherwise a
        // second save could overlap with the one in progress.
        if (playlistExpandable && !Audio288454_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistState();

        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinding happens only when a connection was completed. A bind still in flight leaves
        // serviceBinding set, which keeps onStart from binding again.
        if (serviceConnected)
        {
            unbindService(serviceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking stops and the time text is left visible, so the screen does not come back with
        // the text hidden.
        if (blinkTimer != null)
            blinkTimer.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

        // Clearing the cached title view makes updateSeekBar fetch the now-playing text from the
        // service on the next start. The seek bar is looked up again there too.
        trackTitleView = null;
        seekBar = null;
        hideRefresh();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track details, and dialog 3 is the progress spinner shown while details
        // are fetched. Any other id goes to the superclass.
        Dialog dialog;
        switch (id)
        {
            case 2:
                // The inflated view is kept in a field, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton)
                            {
                                // Both OK and cancel clear the flag, so the dialog is not restored
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the lookup and forgets the item, so a later prepare
                // does not restart it. It then removes the dialog so the next showDialog(3) builds
                // a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Each of the artist, album, year, stream and description sections is shown only when its
        // string is non-empty. Otherwise the heading, divider and text are all set to GONE. The
        // title always shows, falling back to track_has_no_title.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its text.
                        // Scrolling earlier would have no content height to scroll into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Preparing the spinner dialog starts the lookup for pendingTrackItem. When there is
            // no item, the spinner is removed on the next handler turn.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                // Live streams are queried for stream status with MetadataFetchTask. Other items
                // have their tags read from the asset or the file.
                if (item.type.isLiveStream())
                {
                    // Fetching is skipped when the uri equals lastBadHtml. The dialog then opens
                    // with empty stream details.
                    if (shouldFetchMetadata(item.uri))
                    {
                        pendingTrackItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.DownloadListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo2 metadata)
                            {
                                showShoutcastInfo(item, metadata);
                            }

                            @Override
                            public void onError(String html, int errorCode)
                            {
                                // Only codes -3 and -1 (no status page) are remembered
                                if (errorCode == -3 || errorCode == -1)
                                    lastBadHtml = html;
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                        showShoutcastInfo(item, TrackInfo2.empty());
                }
                else
                {
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            // The task reference and pending item are cleared first, so onDestroy
                            // and cancellation have nothing left to stop. The UI work is then
                            // posted to the handler created with the activity.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        // An empty title from the lookup, or no tags at all, falls
                                        // back to the playlist item's title.
                                        trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
                                        // Missing tag info leaves album, artist and year empty,
                                        // and the description always comes from the playlist item.
                                        trackInfoAlbum = (info != null) ? info.album : "";
                                        trackInfoArtist = (info != null) ? info.artist : "";
                                        trackInfoYear = (info != null) ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened through the asset manager, relative to the
                    // playlist's folder. For example, folder "music" and uri "a.mp3" give
                    // "music/a.mp3", while a null or empty folder gives just "a.mp3".
                    if (item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String fileName = item.uri;
                            String folder = (currentPlaylist != null ? currentPlaylist.folder : null);
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            // When openFd fails, the lookup is abandoned and the spinner removed,
                            // so the spinner is not left on screen.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Non-asset tracks are read from their uri with FileMetadataTask, using
                        // the same callback.
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Finishes a stream lookup: clears the task and pending item, then on the handler swaps the
     * spinner for the filled track-info dialog at scroll position 0.
     */
    private void showShoutcastInfo(final AudioItem item, final TrackInfo2 metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setShoutcastTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchMetadata(item.uri);
                }
            });
        }
    }

    private void setShoutcastTrackInfo(AudioItem item, TrackInfo2 metadata)
    {
        // The empty metadata is checked by reference against TrackInfo2.empty(). That case
        // shows only the item title with no stream details.
        if (metadata != null && metadata != TrackInfo2.empty())
        {
            // A non-empty song title is put below the item title after two line separators. For
            // example, item "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;
            // Builds five lines: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners, and bitrate. Each line uses its formatted string
            // resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream items have no artist, album or year, so those sections are hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Skips fetching stream metadata for the URL that last failed.
    private boolean shouldFetchMetadata(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    // Handle clicks

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v)
    {
        // Handles the transport and mode buttons. Play, pause and stop go to the service as
        // intents, while previous and next go to the service only when it is playing this list.
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                    // Start audio playback (or streaming)
                    if (audioService != null)
                    {
                        // Play always hands this screen's list to the service first, then starts
                        // the current index, or 0 when there is no list.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
                        intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    // Pause stream or audio playback
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    // Stop audio playback (or streaming)
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service is playing this list, the service moves to the previous
                    // track. Otherwise only the local selection moves and the rows are redrawn.
                    // With no list at all, a toast is shown.
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (currentPlaylist != null)
                    {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(Audio288454.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.next:
                    // Mirrors previous. Locally the move is reported as a MANUAL advance.
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (currentPlaylist != null)
                    {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(Audio288454.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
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
                    break;
            }
        }
    }

    /**
     * Builds "audio_event" by lower-casing the type name.
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Applies the mode to the service, the local list and the indicator, then persists it under
     * REPEAT_MODE so getRepeatMode returns it afterwards. A null or empty toastText shows no
     * toast, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (currentPlaylist != null)
            currentPlaylist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * The local list is reshuffled on every switch to SHUFFLE. The service's list is shuffled only
     * when its order differs from the local one, so when both hold the same instance it is not
     * shuffled a second time. The mode is then persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }

        Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean alreadyShuffled = false;
                if (currentPlaylist != null)
                    alreadyShuffled = playlist.hasSameOrder(currentPlaylist);
                if (!alreadyShuffled)
                    playlist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Called to update the shuffle indicator.
     * @param shuffleMode The shuffle mode to show.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // SHUFFLE only changes the tint to the accent color and keeps the current icon. The other
        // modes reset the shuffle icon and dim it.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Called to update the repeat indicator.
     * @param repeatMode The repeat mode to show.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF share the plain repeat
        // icon and differ only in accent versus dim tint.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Called to update the play and pause buttons.
     * @param isPlaying True if the audio is playing, false if not.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        // Pause is offered only when the service is playing this screen's list. Playback of
        // another list shows play here.
        boolean shouldPause = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (shouldPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (shouldPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Records the request so permission callbacks can resume it, then makes sure
     * WRITE_EXTERNAL_STORAGE is granted. If the system wants a rationale, the app's own dialog is
     * shown before the system prompt. The request code doubles as the permission request code, so
     * onRequestPermissionsResult receives 1, 2 or 3.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        boolean needsWritePermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
        if (needsWritePermission)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String dialogMessage = getString(R.string.file_save_permission_request);
                showPermissionDialog(dialogMessage, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                // User wants to see the permission dialog
                                ActivityCompat.requestPermissions(Audio288454.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        }
        else
        {
            // Permission is already granted, so the request code is mapped straight to a ringtone
            // type and the pending fields are cleared.
            switch (requestCode)
            {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, and
     * the item is not a live stream. Type 1 (ringtone) also requires telephony, while other types
     * skip that check. The actual work is done by SetRingtoneService, which receives the item, the
     * playlist folder and the type. Each failed check shows its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        String externalStorageState = Environment.getExternalStorageState();
        if ("mounted".equals(externalStorageState))
        {
            if (currentPlaylist != null)
            {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(trackIndex))
                    item = currentPlaylist.getItem(trackIndex);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if (hasTelephony() || ringtoneType != 1)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only types 1, 2 and 4 have labels. Any other value throws IllegalArgumentException.
     */
    private String typeLabel(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Selects the index locally, then looks up the item through the adapter. Nothing is sent
     * unless the adapter has an item there and a service reference exists. When not connected, the
     * same play intent is used for binding, so the connection callback reconciles lists
     * afterwards.
     */
    private void playTrack(int trackIndex)
    {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem currentItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (currentItem != null && audioService != null)
        {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar refresh the title from the
            // service.
            trackTitleView = null;
            if (!serviceConnected)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Resets the seek bar to 0 and the current-time text to "0:00". It is used when playback
     * stops.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Does nothing until the time view has been looked up. Otherwise it stops the timer and
     * restores the hidden text.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enables the seek bar only while the service is playing this screen's list. It then sets the
     * maximum to the duration and the progress to the position, and -1 from either shows "0:00".
     * When playing, it schedules progressUpdater one second later. The listener seeks only when
     * the user drags and this list is playing, but it always updates the time text.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the cached title view was
                    // cleared.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1)
                        setTotalTimeText(TimeFormatter.format(total));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Moves the seek bar and time text to the service position every 1000 ms, and reschedules
     * itself only while the service reports playing. After a pause, updateSeekBar starts it again
     * when a Playing state arrives.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The single test for whether the on-screen controls reflect real playback. It requires a
     * service, a local list, and a match with the service's list.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()));
    }

    /**
     * -1 derives the accent from the text color of the toolbar theme. Any other value is used
     * directly as the accent. dimColor is a secondary variant of the accent. Transport controls
     * and times get the accent, and both mode indicators get dim. updateModeIndicators re-tints
     * the active mode afterwards.
     */
    private void applyTheme(int theme)
    {
        if (theme == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        }
        else
            accentColor = theme;
        dimColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    /**
     * A swatch color other than -1 becomes the background of the controls bar. The app-bar color
     * then retints the controls, and -1 there falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int accentColor, int appBarColor)
    {
        if (accentColor != -1)
        {
            toolbarColor = accentColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyTheme(appBarColor);
    }

    /**
     * A receiver to receive broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // All service broadcasts are ignored unless the service is playing this screen's list,
            // so another screen's playback never changes these controls.
            if (isPlayingCurrentPlaylist())
            {
                if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
                    intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // Preparing shows the new title and the pause button and rewinds the
                        // display to 0:00 before any position arrives.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayButtons(false);
                            stopBlinking();
                            // On stop, the title is cleared unless it already shows the no_track
                            // text.
                            if (nowPlaying != null && !nowPlaying.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws the rows and recomputes cache states, because the
                    // row for the playing item reflects playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    updateCacheStates();
                }
                else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0)
                    {
                        // A non-empty text is blanked when the service is already stopped and the
                        // title is not no_track. An empty or missing text shows no_track.
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && nowPlaying != null && !nowPlaying.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                    else
                        nowPlayingText = getString(R.string.no_track);
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action))
                {
                    String message = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by whichButton. Cancelling calls
     * the separate cancel listener.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Treats a missing TelephonyManager as having telephony. Only a reported phone type of
     * PHONE_TYPE_NONE counts as none. This hides the ringtone option on such devices and blocks
     * type 1.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = false;

        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null)
        {
            if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = true;
        }
        else
            hasTelephony = true;

        return hasTelephony;
    }

    @Override
    public void onItemClick(int id)
    {
        // Negative positions from the adapter are ignored. Any other position is played at once.
        if (id >= 0)
        {
            playTrack(id);

            eventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // The group id encodes the action and the item id carries the track position, which
        // onContextItemSelected reads back.
        int position = index;
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position))
        {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists. Without it, the header falls
                // back to the generic title.
                menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also requires telephony, matching the check in setRingtone.
            if (showRingtoneMenu && hasTelephony())
                menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);

            if (showNotificationMenu)
                menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);

            if (showAlarmMenu)
                menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);

            if (showShareMenu)
                menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * This hook is called whenever an item in a context menu is selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context items with an id of -1 are not track entries and go to the superclass.
        boolean handled = true;
        int position = item.getItemId();
        if (position == -1)
            handled = super.onContextItemSelected(item);
        else
        {
            int itemId = item.getGroupId();
            switch (itemId)
            {
                case Menu.FIRST:
                    // Where writing system settings is allowed, the request goes on to the storage
                    // permission step. Otherwise the system write-settings screen is requested
                    // first, and onActivityResult resumes with the same pending code. The other
                    // two sound entries follow this pattern with codes 2 and 3.
                    if (showRingtoneMenu && canWriteSettings())
                        setSoundWithPermission(1, position);
                    else if (showRingtoneMenu)
                        requestWriteSettings(1, position);
                    break;

                case Menu.FIRST + 1:
                    if (showNotificationMenu && canWriteSettings())
                        setSoundWithPermission(2, position);
                    else if (showNotificationMenu)
                        requestWriteSettings(2, position);
                    break;

                case Menu.FIRST + 2:
                    if (showAlarmMenu && canWriteSettings())
                        setSoundWithPermission(3, position);
                    else if (showAlarmMenu)
                        requestWriteSettings(3, position);
                    break;

                case Menu.FIRST + 3:
                    // Shares the description built by nowPlayingText for the chosen row, with the
                    // app-label text as a fallback.
                    if (showShareMenu)
                    {
                        Intent intent = null;
                        if (currentPlaylist != null)
                        {
                            AudioItem currentItem = currentPlaylist.getItem(position);
                            if (currentItem != null)
                            {
                                String nowPlaying = nowPlayingText(currentItem);
                                String toastText = nowPlaying.length() == 0 ? getString(R.string.listening_to, AppInfo.getLabel(this, labelId)) : nowPlaying;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, toastText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case Menu.FIRST + 5:
                    if (currentPlaylist != null)
                    {
                        AudioItem currentItem = currentPlaylist.getItem(position);
                        if (currentItem != null)
                        {
                            currentItem.type.isLiveStream();
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // starts the lookup from pendingTrackItem.
                            pendingTrackItem = currentItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Downloads are requested with autoplay for downloadable, non-live items. A
                    // bound cache service is called directly, and otherwise the request goes to
                    // the cache service class as an intent.
                    if (currentPlaylist != null)
                    {
                        AudioItem item2 = currentPlaylist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
                        {
                            if (cacheService != null)
                                cacheService.download(item2.uri, false, true);
                            else
                            {
                                Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    // Same as the previous case, but without autoplay.
                    if (currentPlaylist != null)
                    {
                        AudioItem item2 = currentPlaylist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
                        {
                            if (cacheService != null)
                                cacheService.download(item2.uri, false, false);
                            else
                            {
                                Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling works only through a bound cache service.
                    if (currentPlaylist != null && cacheService != null)
                    {
                        AudioItem item2 = currentPlaylist.getItem(position);
                        if (item2 != null)
                            cacheService.cancelDownload(item2.uri);
                    }
                    break;

                case 19:
                    // Deletes the cached copy, either directly or through an intent to the cache
                    // service.
                    if (currentPlaylist != null)
                    {
                        AudioItem item2 = currentPlaylist.getItem(position);
                        if (item2 != null)
                        {
                            if (cacheService != null)
                                cacheService.deleteCachedFile(item2.uri);
                            else
                            {
                                Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 14:
                    playTrack(position);

                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(position);

                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pauses only if the chosen row is the current track of the list the service
                    // is playing.
                    if (audioService != null && currentPlaylist != null && isPlayingCurrentPlaylist())
                    {
                        if (currentPlaylist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Stops only if the chosen row is the current track of the list the service is
                    // playing.
                    if (audioService != null && currentPlaylist != null && isPlayingCurrentPlaylist())
                    {
                        if (currentPlaylist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    // Rewinds the chosen track. The playing track is also sought to 0 in the
                    // service, and the cache's stored progress is reset to 0. Rows are redrawn
                    // only if something changed.
                    if (audioService != null && currentPlaylist != null)
                    {
                        boolean changed = false;
                        if (isPlayingCurrentPlaylist() && currentPlaylist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(currentPlaylist.getUri(position), 0);
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(currentPlaylist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    /**
     * The text is recorded in nowPlaying even when the title view cannot be found, so it still
     * goes into saved state.
     */
    private void setTrackTitle(String text)
    {
        nowPlaying = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Hands the list to the manager through its static setter and asks it to write the list to the
     * same file that loadPlaylist reads.
     */
    private void savePlaylistState()
    {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288454.PlaylistManager.action.SAVE", null, this, Audio288454_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288454_playlist.json");

        Audio288454_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the track that is currently playing selected.
    private void syncServicePlaylist(Playlist playlist)
    {
        // Gives the service the new playlist. When the service's playlist has the same source but
        // differs from the local one, the new list's index is moved to the item the service is
        // playing: the service's index if it points there in the new list, else the item is
        // matched by item first, then by URI.
        if (audioService != null && playlist != null)
        {
            // A service list that isEqualTo the local one skips the index repair but still has its
            // playback state copied. A service list that does not match the new list ends the
            // method before setPlaylist.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (!servicePlaylist.isEqualTo(currentPlaylist))
                {
                    if (!servicePlaylist.matches(playlist))
                        return;

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's list points at index 3, but in the new list the
                    // playing item sits at 5. The item at 3 differs, so indexOf finds 5, or
                    // indexOfUri does if the objects differ. The new list then selects 5. An index
                    // that stays -1 leaves the selection unchanged.
                    if (currentIndex == -1 || !AudioItem.areSame(playlist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    if (playlist.isValidIndex(currentIndex))
                        playlist.setCurrentIndex(currentIndex);
                }

                // The new list takes on the service's state, so rows show the right playing or
                // paused state.
                playlist.playerState = audioService.getPlaybackState();
            }

            // Reached also when the service has no list, so a fresh service receives the list as
            // well.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    private boolean hasCachedFile(String uri)
    {
        // A file counts as cached only when the cache service is bound, the uri is non-empty, and
        // the file at the service's path exists on disk.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Shows the spinner in place of the refresh icon. Before the menu exists, it only remembers
     * the request for onCreateOptionsMenu.
     */
    private void showRefresh()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action_view);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Clears both the spinner and any remembered request.
     */
    private void hideRefresh()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * True while dialog 2 is showing. The dialog's OK and cancel clear it, and it is saved so the
     * dialog can be restored.
     */
    boolean showingTrackInfo;
    /**
     * These strings are the contents of the track-info dialog. They are filled just before
     * showDialog(2) and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. onPrepareDialog for dialog 3 reads it, and it is saved
     * as a parcelable so a lookup resumes after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup. It is cleared when the lookup finishes and cancelled on destroy or when
     * the spinner is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written from the fetch error callback and compared in shouldFetchMetadata. volatile makes a
     * write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * -1 until onCreate fetches the real label id.
     */
    int labelId = -1;
    private int toolbarColor;
    /**
     * -1 in both fields means no ringtone request is waiting for a permission answer.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused toast, so quick toggles replace the text instead of queueing several toasts.
     */
    private Toast toast = null;
    private boolean retainingInstance;
    private int displayRotation = -1;

    /**
     * Empty or null text is ignored. Otherwise the shared toast is created on first use and
     * reshown with the new text.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Before API 23 (M), writing settings needs no runtime grant, so this returns true. From API
     * 23 the system's canWrite answer is used.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Remembers the request, then asks through the app's dialog whether to open the system
     * write-settings screen for this app's package. Declining or cancelling clears the pending
     * request. Accepting opens the screen with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String dialogMessage = getString(R.string.write_settings_permission_request);
        showPermissionDialog(dialogMessage, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                switch (whichButton)
                {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
                        startActivityForResult(intent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(inState);
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            String action = intent.getAction();

            if ("com.selroren.dsfchgktjigbf.Audio288454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before currentPlaylist is replaced: true when the service has no list
                // or holds the list being replaced.
                boolean eq = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio288454_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The stored modes override whatever modes the loaded list carries.
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    updateList();
                    updateModeIndicators();
                    // The freshly loaded list is written back through the manager.
                    savePlaylistState();

                    // A service that was idle or on the old list receives the new list, and is
                    // rewound to start index 0.
                    if (eq)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // A paused service on this list resumes the blinking time text.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so a full expansion is started instead.
                expandPlaylist();
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as PLAYLIST_LOADED, except the result is not saved again here,
                // since the expansion request already asks the manager to save.
                boolean eq = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio288454_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    updateList();
                    updateModeIndicators();

                    if (eq)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when no list came back.
                hideRefresh();
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288454.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288454.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // The status text must name a PlaylistStatus constant, otherwise valueOf
                    // throws. Only ERROR_EXPANDING has an effect, which is to hide the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Replaces any running refresh with a new one over the current list and services.
     */
    private void updateCacheStates()
    {
        if (cacheStateTask != null)
            cacheStateTask.cancel(true);
        cacheStateTask = new CacheStateTask();
        cacheStateTask.activity = this;
        cacheStateTask.execute();
    }

    /**
     * Recomputes each row's cache state on a background thread. It takes the activity's list and
     * service references once at the start, and onPostExecute redraws the list only if something
     * changed and the task was not cancelled.
     */
    final class CacheStateTask extends AsyncTask
    {
        Audio288454 activity;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean updated;
            // Local copies keep the loop working on one list and one set of services, even if the
            // activity swaps its fields meanwhile.
            final Playlist currentPlaylist = activity.currentPlaylist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService cacheService = activity.cacheService;
            if (currentPlaylist != null && cacheService != null)
            {
                // Whether caching is enabled decides if a completed entry still counts as cached.
                // Whether downloads are allowed decides if queued entries start.
                boolean canCache = NetworkUtils.isCacheEnabled();
                boolean canQueue = NetworkUtils.isDownloadAllowed();
                if (audioService != null)
                {
                    boolean isCurrent = currentPlaylist.matches(audioService.getPlaylist());
                    // The playing item is compared only when the service is playing this list.
                    // Otherwise AudioItem.empty() stands in as the item to compare with.
                    AudioItem currentPlaylistItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            boolean isCurrentCachedItem = item.isSameAs(currentPlaylistItem);
                            if (cacheService.contains(itemUri))
                            {
                                CacheItem cacheItem = cacheService.getItem(itemUri);
                                // An entry marked complete is downgraded when caching is disabled
                                // or its file is gone from disk.
                                if (cacheItem.complete && !(canCache && activity.hasCachedFile(itemUri)))
                                {
                                    cacheService.setComplete(itemUri, false);
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry starts downloading when downloads are allowed,
                                // but only for downloadable, non-live items.
                                if (canQueue && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        cacheService.download(item.uri, false, false);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrent || !isCurrentCachedItem))
                                {
                                    cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The playing row takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused. Any other service state
                            // leaves the entry's status unchanged.
                            if (isCurrent && isCurrentCachedItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else
                                    {
                                        cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the completeness check runs, since playback states
                    // cannot be known.
                    int count = currentPlaylist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            if (cacheService.contains(itemUri) && cacheService.getItem(itemUri).complete
                                    && !(canCache && activity.hasCachedFile(itemUri)))
                            {
                                cacheService.setComplete(itemUri, false);
                                updated = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // Without a list or a bound cache service there is nothing to check, so the task
                // reports no change.
                updated = false;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object res)
        {
            Boolean updated = (Boolean)res;
            // Cancelled or unchanged results skip the redraw. A missing recycler view is
            // tolerated.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
        }
    }
}
