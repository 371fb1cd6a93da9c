/*
 * A screen that lists the tracks of one playlist, drives playback through a bound AudioService and
 * keeps each track's cache state in an AudioCacheService in step with that playback. The playlist
 * is either built directly from resource arrays in onCreate or, when it is expandable, loaded,
 * expanded and saved by Audio288662_PlaylistManager. The manager's results come back as broadcasts
 * that replace the playlist field, after which syncServicePlaylist carries the service's bookmark
 * over. Playback commands go to the service as start intents. The service's state, position, title
 * and error broadcasts update the seek bar, buttons and title, but only while the service is
 * playing this screen's playlist. A per-track context menu offers track info, sharing, cache
 * actions and setting a track as ringtone, notification or alarm sound once the needed permissions
 * are granted. Services and receivers are bound in onStart and released in onStop, and the shuffle
 * and repeat modes are kept in shared preferences.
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
import java.lang.ref.WeakReference;

/**
 * The activity acts as the click listener for the control buttons, the row click listener and the
 * per-row context menu listener. refreshList passes it to the PlaylistAdapter, and the adapter
 * calls back into onItemClick and onCreateTrackContextMenu with row positions.
 */
public class Audio288662 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Static, so a single checker serves every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The three receivers are created and registered in onStart only while the field is null, and
     * onStop unregisters them and sets the field back to null. Each receiver is therefore
     * registered at most once between a start and the following stop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Both are set up in onCreate. savePlaybackState stores the layout manager's first fully
     * visible row, and refreshList scrolls back to that row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It is replaced when a load or expand broadcast arrives, and it
     * is compared with the service's list through matches() to decide whether the controls and the
     * service broadcasts apply to it.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in playerConnection and cleared only in onDestroy. Every use checks it
     * for null, because clicks and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection when the cache service binds; hasCachedFile and the cache menu
     * actions fall back to start intents or do nothing while it is null.
     */
    private AudioCacheService cacheService;
    private CacheLoader cacheLoader;
    /**
     * The most recent cache sync. It is kept so that a newer sync or onStop can cancel it.
     */
    private CacheSyncTask cacheTask;
    /**
     * The refresh menu item, kept only when needRefreshAction was true at menu creation.
     * showRefreshAction swaps its view for a progress spinner and hideRefreshAction removes the
     * spinner.
     */
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle. It is saved and restored across recreation, and it is
     * compared with the no_track string before the title is cleared.
     */
    private String statusText;
    /**
     * True when the track resources describe a playlist that the manager service must load or
     * expand, rather than a list built directly from the resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the menu existed, so that onCreateOptionsMenu can
     * replay it once the refresh item exists.
     */
    private boolean startProgressWhenActionReady;
    private boolean retainingInstance;
    /**
     * True while the track info dialog is open. Its OK and cancel listeners clear it. It is saved
     * across recreation together with the trackInfo strings below, which onPrepareDialog reads to
     * fill the dialog.
     */
    boolean showingTrackInfo;
    // Last saved scroll position of the track info dialog
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown and
     * cleared when the info or a failure is shown, so a saved non-null value means a fetch was
     * still running. onCreate treats that as a reason to load the playlist with a max age of zero.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and set back to null once a result is shown.
     */
    TrackInfoTask infoTask;
    // Source URI that stream metadata is not fetched again for
    volatile String lastBadHtml;
    private int toolbarColor;
    /**
     * A value of -1 means the label id has not been looked up yet. onCreate fills it from AppInfo,
     * and both share paths use it as the fallback text when no track text is available.
     */
    int appLabelId = -1;
    private static boolean firstRun = true;
    // Ringtone request that waits for a permission answer
    private int pendingType = NOT_SPECIFIED;
    private int pendingPosition = NOT_SPECIFIED;

    /**
     * Replaced in every onStart with the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused afterwards, so each new status text replaces the text
     * of the single toast.
     */
    private Toast toast = null;

    /**
     * Starting value only. applyTheme replaces it with the toolbar text color or the color it is
     * given, and it tints the buttons, the times and any indicator that is on.
     */
    private int tintColor = 0xdfffffff;
    // a lighter color for showing the repeat or shuffle indicator is off
    private int dimColor = 0xdfffffff;

    /**
     * Created while the activity is constructed on the main thread. Runnables that the task
     * callbacks post to it therefore run on that thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is delegated to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio288662_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Builds the share text for one item. It starts with the title, then adds whichever of artist,
     * album and year are non-empty, in parentheses and separated by commas, then the URI if the
     * item is remote. An item without a title falls back to its URI, and a null item falls back to
     * an empty string. The result is always passed through the listening_to format string.
     * Example: title "Song", artist "A", no album, year "1999" and a remote URI u give "Song (A,
     * 1999) u" before formatting.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if ((item != null)) {
            result = item.title;
            if ((result != null) && (result.length() > 0)) {
                // See if we have artist, album, year
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean have_artist = (artist != null) && (artist.length() > 0);
                boolean have_album = (album != null) && (album.length() > 0);
                boolean have_year = (year != null) && (year.length() > 0);
                // The parentheses are added only when at least one part exists, and the first part
                // present never gets a leading comma. For example, album "B" and year "1999"
                // without an artist give " (B, 1999)".
                if (have_artist || have_album || have_year) {
                    result += " (";
                    if (have_artist) {
                        result += artist;
                        if (have_album) {
                            result += ", " + album;
                        }
                        if (have_year) {
                            result += ", " + year;
                        }
                    } else if (have_album) {
                        result += album;
                        if (have_year) {
                            result += ", " + year;
                        }
                    } else if (have_year) {
                        result += year;
                    }

                    result += ")";
                }
                // Only remote items get their URI appended, separated from the description by a
                // space.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // Without a title the URI itself serves as the description. A null or empty URI
                // becomes an empty string, so the format call never receives null.
                result = item.uri;
                if ((result == null) || (result.length() <= 0)) {
                    result = "";
                } else {
                    result = item.uri;
                }
            }
        } else {
            result = "";
        }
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Builds the controls and the list and restores the dialog and refresh state from the bundle.
     * It then obtains the playlist in one of two ways. An expandable playlist is requested from
     * the manager service and arrives later as a broadcast. A plain one is built synchronously
     * from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio288662_activity_title);

        // The music controls are inflated in place of the stub. With the inflated id set to
        // View.NO_ID, the inflated root keeps the id from its own layout. If inflation returns
        // nothing, the stub is hidden.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            View inflated = musicStub.inflate();
            if (inflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields so updatePlayButtons can toggle them.
        // Each lookup is null-checked because the controls layout may lack them, and the same
        // applies to the other buttons below.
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

        // The list is declared fixed-size, so changes to its contents do not force the
        // RecyclerView itself to be measured again. A plain vertical LinearLayoutManager lays out
        // the rows.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label id is looked up only once per instance; -1 is the "not yet" marker.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        // Records that a track info fetch was in progress before recreation. That makes the
        // playlist load below use a max age of zero.
        boolean setInfoFetchTask = false;
        // Reads back what onSaveInstanceState stored. The keys must match exactly, including
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                setInfoFetchTask = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status is written back to the title at once, so the title survives
            // rotation before the service reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Reset on every creation. playTrack(0) is reached from onServiceConnected or refreshList
        // only while this flag is set.
        refreshPending = false;
        // When the manager service is not already loading or expanding, this screen starts the
        // work itself. Otherwise it only re-derives the expandable flag on a fresh start, shows
        // the spinner if an expansion is under way, and waits for the result broadcast.
        if (!Audio288662_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio288662_track_types, R.array.Audio288662_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load gets a max age of zero while a track info dialog is showing or being
                // fetched, and one day otherwise: 86400000 ms = 24 × 60 × 60 × 1000.
                long maxAge =
                        ((showingTrackInfo || setInfoFetchTask) ? 0 : 86400000L) /*one day in milliseconds*/;
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built from the four resource arrays with the saved
                // shuffle and repeat modes and this class name. refreshList then shows it with no
                // round trip through the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio288662/playlist_772388_703316_288662";
                expander = expander.fromResources(this, R.array.Audio288662_track_files, R.array.Audio288662_track_titles,
                        R.array.Audio288662_track_descriptions, R.array.Audio288662_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so the flags from the bundle are kept after recreation.
            // Only a fresh start computes them here.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio288662_track_types, R.array.Audio288662_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only for an expansion. A running load ends with a broadcast but
            // needs no spinner.
            if (Audio288662_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Allow volume buttons to control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is placed in the layout's ad container.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Save the current rotation value
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is kept in lastRotationValue, which stays -1 when no display is
        // available.
        if (display != null) {
            lastRotationValue = display.getRotation();
        }
        // 0xffffffff is the int -1, so applyTheme takes the branch that derives the tint from the
        // toolbar theme until onToolbarSwatchReady supplies a color.
        applyTheme(0xffffffff);
    }

    /**
     * True only when the service is bound and its current playlist matches this screen's playlist.
     * Transport buttons, the seek bar and the service broadcasts act only in that case.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Saves the track info dialog contents and scroll offset, the stream URI whose metadata fetch
     * failed, the pending fetch item, the refresh action flags and the status text. onCreate reads
     * them back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing.
        // Otherwise no offset is written and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        // save refresh  action state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Cancelling the task and clearing pendingItem stops a late result from reopening dialogs on
     * this instance. The callbacks also hold the activity only through weak references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * Records the text in statusText even when no title view exists, so it can still be saved and
     * compared. The view is looked up lazily and again after onStop or playTrack clears the cached
     * reference.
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
     * Looks the current time view up lazily and caches it. A layout without the view simply shows
     * nothing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the total time label.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Flipped on every blinker tick, so the current time alternates between visible and invisible
     * while playback is paused. stopBlinking leaves it visible.
     */
    private boolean blinkVisible = false;
    /**
     * Each run of the blinker's runnable toggles the current time view once. Whether and when it
     * runs is controlled through startBlinking and stopBlinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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
     * Moves the seek bar and the current time to the service's position. While the service is
     * still playing, it schedules itself again one second later on the seek bar's message queue,
     * which runs on the main thread. Once playback stops, the chain ends until bindSeekBar posts
     * the runnable again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // Update the progress bar
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the label shows "0:00".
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

    // Stops the blinking of the current time and leaves it visible
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Puts the seek bar and the current time back to zero. The seek bar is looked up again because
     * onStop clears the field.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Repaints both indicators from the persisted modes, for example after a new playlist arrives.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the cache service maps the URI to.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Returns "audio_event": "Audio" lowercased, followed by the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * playerBinding marks that a bind request has already been sent, so onStart does not bind
     * twice. playerConnected is set once the connection callback arrives, and it gates unbinding
     * in onStop.
     */
    private boolean playerConnected = false;
    private boolean playerBinding = false;
    /**
     * These feature switches gate the context menu entries and their handlers; all start as true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Binds the player and cache services, registers the three receivers and refreshes the seek
     * bar. onStop undoes each of these steps, so additions here need a matching release there.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read again on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // A bind is requested only when the service is neither connected nor already being bound.
        if (!playerConnected && !playerBinding) {
            playerBinding = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent audioIntent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside; its connection switches to this screen's cache
        if (!cacheBound) {
            // The cache service is bound whenever cacheBound is false. cacheConnection sets the
            // flag once the connection is up.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The service's broadcasts for state, now playing text, position, track change and errors
        // are delivered to AudioServiceReceiver.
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

        // Results from SetRingtoneService arrive through SetRingtoneReceiver.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist manager's loaded, not loaded, saved, expanded and error results for this
        // screen go to PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Prepares the seek bar for whatever service reference is already held. onServiceConnected
        // calls it again once the binding completes.
        bindSeekBar();
    }

    /**
     * On connection it takes the service instance out of the binder's weak reference, refreshes
     * the seek bar and the paused blink, and reconciles the playlists. An empty service receives
     * this screen's playlist. A matching service list replaces the local one, so the screen shows
     * the service's current position. A service playing an unrelated list is left alone.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder binder) {
                    // The service is obtained through the binder's weak reference rather than a
                    // call on the binder.
                    audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                    playerConnected = true;
                    bindSeekBar();

                    // If playback is already paused when the screen connects, the current time
                    // starts blinking at once.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    if ((playlist != null) && (audioService != null)) {
                        final Playlist newPlaylist = audioService.getPlaylist();

                        // The service receives this screen's list with start index 0 and autoplay
                        // turned off.
                        if ((newPlaylist == null) || (newPlaylist.size() == 0)) {
                            // There's no playlist; send ours to the service
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                        } else if (playlist.matches(newPlaylist)) {
                            // Adopting the service's instance makes later matches() checks and
                            // index changes refer to the same object the service plays, and the
                            // adapter is switched over to it too.
                            playlist = newPlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(newPlaylist);
                            }
                        }

                        // A pending refresh starts the first track once the service is available.
                        if (refreshPending) {
                            playTrack(0);
                            refreshPending = false;
                        }
                    }
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                // Only the flag is cleared; audioService keeps its old reference until onDestroy.
                @Override
                public final void onServiceDisconnected(ComponentName arg0) {
                    playerConnected = false;
                }
            };

    /**
     * Looks the seek bar up again. When the service plays this playlist, it sets the bar's range
     * to the track duration, fills in the current and total times, and attaches a listener that
     * seeks the service; otherwise it disables the bar. The title is taken from the service only
     * while trackTitleView is not cached, which playTrack and onStop use to force a refill.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null)) {
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);
                // Without a current track the bar stays enabled but sits at zero.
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
                    // The progress chain is started only while the service is playing; after that
                    // progressUpdater keeps reposting itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            // Only user drags seek the service. The programmatic setProgress calls
                            // from the updater and from the broadcasts arrive with fromUser false
                            // and only move the bar.
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // While dragging, the time label follows the thumb; the seek
                                // itself is sent only while the service plays this playlist.
                                if (fromUser && (audioService != null)) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        });
                // Shows play or pause to match the service's current state.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }


    /**
     * On connection it points the cache service at this screen's cache file and starts a sync of
     * the cache states. On disconnection it clears the bound flag and drops the loader.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder binder) {
                    cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                    cacheBound = true;
                    // The cache file is switched before the sync runs, so the sync reads this
                    // screen's entries.
                    cacheService.switchCache("Audio288662_cache.dat");
                    updateCacheStates();
                }

                @Override
                public final void onServiceDisconnected(ComponentName arg0) {
                    cacheBound = false;
                    cacheLoader = null;
                }
            };

    /**
     * Set by cacheConnection and cleared in onStop after unbinding; onStart binds again only while
     * it is false.
     */
    private boolean cacheBound;

    /**
     * Cancels any running sync and starts a new CacheSyncTask. A cancelled AsyncTask does not run
     * onPostExecute, so the list is redrawn from the newest sync.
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
     * Walks the playlist off the main thread and brings each item's cache entry in line with the
     * files on disk and with the service's playback. It returns whether anything changed, so the
     * list is redrawn only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio288662 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result;
            // The activity's fields are read once into locals, so reassigning those fields while
            // the loop runs does not change which objects the loop uses.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService cacheService = activity.cacheService;
            if ((playlist != null) && (cacheService != null)) {
                // Both switches come from NetworkUtils: whether cached files are kept, and whether
                // queued downloads may start automatically.
                boolean keepCachedFiles = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                // With a bound service the loop also fixes playing marks and queued downloads.
                // Without one, only the completeness check in the else branch runs.
                if (audioService != null) {
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, so no row here is treated as the service's current one.
                    AudioItem currentItem = (sameList) ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    result = false;
                    // isCancelled is checked before each item, so a sync that has been replaced or
                    // stopped ends early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameAs(currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem entry = cacheService.getItem(uri);
                                // An entry marked complete is demoted when cached files are not
                                // kept or its file is missing. For example, with keepCachedFiles
                                // false every complete entry becomes incomplete, even if its file
                                // exists.
                                if (entry.complete && !(keepCachedFiles && activity.hasCachedFile(uri))) {
                                    cacheService.setComplete(uri, false);
                                    result = true;
                                }
                                CacheItem.CacheState status = entry.state;
                                // Queued entries start downloading when automatic downloads are
                                // allowed, but live streams and items that are not downloadable
                                // are skipped.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING)
                                        || (status == CacheItem.CacheState.STREAMING)) && (!sameList || !current)) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // current item of the list the service plays is stale, and the
                                    // item is set to STOPPED.
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING from the service while
                            // playing and PAUSED while paused. In any other state its mark is left
                            // as it is.
                            if (sameList && current) {
                                // Update the status of the current item
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only completeness is checked; playing and queued marks
                    // stay as they are.
                    int count = playlist.size();
                    result = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri) && cacheService.getItem(uri).complete
                                    && !(keepCachedFiles && activity.hasCachedFile(uri))) {
                                cacheService.setComplete(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                result = false;
            }
            // The result is boxed because the raw AsyncTask passes results to onPostExecute as
            // Object.
            return new Boolean(result);
        }

        /**
         * Runs on the main thread. A cancelled task's result is not applied, and the whole adapter
         * is redrawn only when at least one entry changed.
         */
        @Override
        protected final void onPostExecute(Object args) {
            Boolean modified = (Boolean) args;
            // Update the list if any cache items were modified
            if ((!isCancelled()) && modified.booleanValue() && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers, stops blinking
     * with the time left visible, and drops the cached views so they are looked up again on the
     * next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is handed to the manager for saving only when no save or expansion is
        // already in progress there.
        if (playlistExpandable && !Audio288662_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect the player service connection here
        if (playerConnected) {
            // Unbinding happens only after a completed connection, and both binding flags are
            // reset so that onStart binds again.
            unbindService(playerConnection);
            playerConnected = false;
            playerBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Clearing trackTitleView makes the next bindSeekBar take the title from the service
        // again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and the player state are written every time the screen pauses, so
        // refreshList can restore the scroll position later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity is recreated for a configuration change. onPause resets the flag
     * each time the screen pauses.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A background of -1 leaves the controls' background as it is. The text color always goes to
     * applyTheme, where -1 means the tint is taken from the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    /**
     * Handles the return from the system write settings screen. If the permission is now granted
     * and a sound request is pending, the request resumes through requestSaveTrack; otherwise the
     * pending request is dropped. The permission itself is checked rather than resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // We now have system settings write privilege, request our
                // perms
                if ((pendingType != (NOT_SPECIFIED))
                        && (pendingPosition != (NOT_SPECIFIED))) {
                    requestSaveTrack(pendingType, pendingPosition);
                }
            } else {
                pendingType = NOT_SPECIFIED;
                pendingPosition = NOT_SPECIFIED;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores in this activity's private preferences the first fully visible row, falling back to 0
     * when no row is fully visible. With a playlist it also stores the player state name and the
     * current index. commit writes synchronously, and refreshList reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // These activity-private preferences are separate from the shared "AudioActivity" file
            // that holds the shuffle and repeat modes.
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Request code for the WRITE_SETTINGS permission
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * -1 marks pendingType and pendingPosition as empty. onActivityResult resumes a request only
     * when both differ from it, and 50 for the write settings code stays apart from the permission
     * codes 1 to 3.
     */
    private static final int NOT_SPECIFIED = -1;
    private boolean refreshPending;

    /**
     * Returns Settings.System.canWrite from API 23 (M) onwards. Below that there is no runtime
     * check and the result stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Chooses tintColor and derives dimColor from it as the theme's secondary variant. Play,
     * pause, previous, next, the title and both times are tinted with tintColor, and the shuffle
     * and repeat indicators with dimColor; updateShuffleIndicator and updateRepeatIndicator later
     * repaint the indicators according to the mode.
     */
    private void applyTheme(int color) {
        // -1 asks for the toolbar theme's text color. If the theme attribute resolves to 0,
        // tintColor keeps its previous value.
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            tintColor = color;
        }
        // Indicators that are off use a dimmer variant of the tint color
        dimColor = tintColor;
        // dimColor starts as tintColor and keeps that value when no toolbar theme resolves.
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), tintColor);
        }
        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(tintColor);
        }
        TextView curtime = (TextView) this.findViewById(R.id.time_current);
        if (curtime != null) {
            curtime.setTextColor(tintColor);
        }
        // Previous and Next
        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) this.findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(tintColor);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when isPlaying is true and the
     * service plays this playlist; play appears in every other case.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Make sure there's a playlist and we're playing it
        boolean showPause = isPlaying && isPlayingPlaylist();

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
     * Marks the index as current in the local list. If the adapter has an item there and the
     * service is bound, it hands the whole list to the service and starts the service's play
     * action at that index. The seek bar and title are then refreshed directly, or through the
     * connection callback if the service is not connected yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, so nothing is played while the list has no adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            // Set the new playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // Start playback at the indicated item
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
            startService(intent);

            // A null trackTitleView makes bindSeekBar refill the title from the service's now
            // playing text.
            trackTitleView = null; // will force a bind
            // Binding with the play intent lets onServiceConnected refresh the controls once the
            // connection is up.
            if (!playerConnected) {
                playerBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    /**
     * If the menu already exists, the refresh item is replaced with a progress view. Otherwise the
     * request is remembered, so onCreateOptionsMenu can apply it once the item exists.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action_view);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Removes the progress view and clears any remembered request, so a menu created later shows
     * the plain refresh item.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Creates the adapter on the first call and passes it this activity; later calls swap the
     * playlist into the existing adapter. It then restores the saved list position. While
     * refreshPending is set, it starts the first track if the service is stopped, or paused on
     * another playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio288662);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the last list position
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            // The row saved by savePlaybackState is scrolled to; if none was saved, the list
            // scrolls to row 0.
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (refreshPending && (playlist != null) && (audioService != null)) {
                // See if we should start playing
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // A service paused on this same playlist is left paused rather than restarted from
                // the first track.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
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

    /**
     * Maps a RingtoneManager type to its display name for messages. Any other type throws
     * IllegalArgumentException, so callers pass only the three types shown.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Tapping a row plays that track; a negative index is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the row position as its item id and a group id for the action, and
     * onContextItemSelected switches on the group: 6 is track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound and 4 share. An invalid position produces an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; a null item gets the generic
                // menu title instead.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires the device to report telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * When an expandable screen is restarted, it reacts to what the manager service last recorded.
     * An expanded playlist is expanded again, and a saved one is loaded with a one-day max age.
     * Any other state leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // The status is read from the manager before choosing whether to expand or load.
            PlaylistStatus status = Audio288662_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int lastRotationValue = -1;

    /**
     * Shows share as an action when there is room, or removes it. It keeps refresh only when a
     * refresh action is needed, and replays a spinner request recorded earlier by
     * showRefreshAction. The superclass receives the inflater and the menu with false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        // Storing refreshItem here is what lets showRefreshAction and hideRefreshAction reach the
        // item later; it is set to null when the item is removed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Before each display of the menu, checks the submenu entry that matches the current shuffle
     * and repeat modes. The checked state therefore follows changes made through the indicator
     * buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                // Only SEQUENTIAL counts as shuffle off; every other mode checks the "on" entry.
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int id;
                // Any mode other than ALL_TRACKS or ONE_TRACK shows as off.
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads the saved mode name from the shared "AudioActivity" preferences, defaulting to OFF.
     * The playlist, then the service, then OFF are consulted only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = this.getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            result = Playlist.RepeatMode.valueOf(modeString);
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
     * Same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL, with the
     * same fallbacks and the same valueOf behaviour for unknown names.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = this.getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeString);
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
     * A null or empty message shows nothing. Otherwise the single cached toast gets the new text
     * and is shown again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Builds the two managed dialogs for their ids. The info dialog keeps its inflated view in
     * trackInfoView, where onPrepareDialog fills it and onSaveInstanceState reads its scroll
     * offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is inflated without a parent because the AlertDialog takes it through
                // setView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
            }
            // The progress dialog is indeterminate. Cancelling it cancels the fetch and removes
            // the dialog, so the next showDialog builds and prepares it again.
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                ProgressDialog pdlg = new ProgressDialog(this);
                dialog = pdlg;
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Removal happens only when a task is still running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For the info dialog it fills in title, artist, album, year, trackInfoShoutcast and
     * description. For the progress dialog it starts the fetch for pendingItem. The chain runs
     * like this: the context menu sets pendingItem, preparing the progress dialog starts a task,
     * and the task's callback stores the trackInfo fields and shows the info dialog. When the
     * restored progress dialog is prepared again after recreation, the pendingItem saved in the
     * bundle lets the fetch restart.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Filling is skipped unless showingTrackInfo is set and the view has been inflated.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title shows the track_has_no_title string instead.
                    if ((trackInfoTitle != null) && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView value = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section is shown only when its value is non-empty. Otherwise its
                // heading, divider line and text are all set to GONE, so no empty section remains.
                // The same pattern repeats for album, year, trackInfoShoutcast and description.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoArtist);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                value = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoAlbum);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                value = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoYear);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoShoutcast);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                value = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoDescription);
                        value.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until after the pending layout pass, when
                            // the text height is known. trackInfoScrollY is 0 for freshly fetched
                            // info and holds the saved offset after recreation, and it is restored
                            // only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            // A null pendingItem means there is nothing to fetch.
            AudioItem item = pendingItem;
            if (item != null) {
                // For live streams, stream metadata is fetched from the URI unless that URI is the
                // last one whose fetch failed, in which case empty info is shown at once. Files
                // and assets are read with a metadata task instead.
                if (item.type.isLiveStream()) {
                    boolean newHtml = isNewHtml(item.uri);
                    if (newHtml) {
                        pendingItem = item;
                        MetadataFetchTask.DownloadListener callback = new TrackLoadCallback(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        TrackInfo2 trackInfo = TrackInfo2.empty();
                        showTrackInfo(item, trackInfo);
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackMetadataCallback(this, item);
                    // Assets are opened from the app's assets, with the playlist folder as a
                    // prefix when one is set. For example, folder "music" and URI "a.mp3" open
                    // "music/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        infoTask = assetTask;
                        AssetFileDescriptor afd = null;
                        try {
                            String uri = item.uri;
                            String path = (playlist != null ? playlist.folder : null);
                            if ((path != null) && !"".equals(path)) {
                                uri = path + "/" + uri;
                            }
                            afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new AssetLoadFailure(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        infoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item the progress dialog is removed on a later pass of the
                // main loop rather than during its own preparation.
                if (handler != null) {
                    handler.post(new MissingTrackRunnable(this));
                }

            }
        }
    }

    // Shows the stream metadata once it has been fetched
    static class TrackLoadCallback implements MetadataFetchTask.DownloadListener {
        /**
         * Holds the activity through a weak reference, so a fetch that outlives the activity does
         * not keep it reachable; once the reference is cleared, results are dropped.
         */
        private WeakReference<Audio288662> activity;
        private AudioItem item;

        public TrackLoadCallback(Audio288662 activity, AudioItem item) {
            this.activity = new WeakReference<Audio288662>(activity);
            this.item = item;
        }

        // A failed fetch marks the stream's URI as bad; the empty info that follows is shown
        public void onError(String html, int errorCode) {
            // Only the URI is recorded here, for isNewHtml.
            final Audio288662 audioActivity = activity.get();
            if ((audioActivity != null) && (item != null)) {
                audioActivity.lastBadHtml = item.uri;
            }
        }

        /**
         * Passes the fetched info on. showTrackInfo posts to the handler, so the dialogs change on
         * the main thread whichever thread calls this.
         */
        public void onTrackInfo(TrackInfo2 trackInfo) {
            final Audio288662 audioActivity = activity.get();
            if ((audioActivity != null) && (item != null)) {
                audioActivity.showTrackInfo(item, trackInfo);
            }
        }
    }

    // Shows the metadata read from a file or an asset
    static class TrackMetadataCallback implements TrackInfoCallback {
        /**
         * Weak reference for the same reason as in TrackLoadCallback.
         */
        private WeakReference<Audio288662> activity;
        private AudioItem item;

        public TrackMetadataCallback(Audio288662 activity, AudioItem item) {
            this.activity = new WeakReference<Audio288662>(activity);
            this.item = item;
        }

        // The track's own tags fill artist, album and year; without them only the item's own
        // title and description are shown
        public void onTrackInfo(TrackInfo info) {
            final Audio288662 audioActivity = activity.get();
            if ((audioActivity != null) && (item != null)) {
                // A null result still closes the progress dialog and shows the item's own title
                // and description through showTrackInfo.
                if (info == null) {
                    audioActivity.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                // Clearing the task and the pending item first marks the fetch as finished. Unlike
                // showTrackInfo, this path switches the dialogs directly, without posting to the
                // handler.
                audioActivity.infoTask = null;
                audioActivity.pendingItem = null;
                audioActivity.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                audioActivity.trackInfoTitle = item.title;
                audioActivity.trackInfoArtist = info.artist;
                audioActivity.trackInfoAlbum = info.album;
                audioActivity.trackInfoYear = info.year;
                // An empty trackInfoShoutcast hides that section in onPrepareDialog, and a scroll
                // offset of 0 opens the new info at the top.
                audioActivity.trackInfoShoutcast = "";
                audioActivity.trackInfoDescription = item.description;
                audioActivity.trackInfoScrollY = 0;
                audioActivity.showingTrackInfo = true;
                audioActivity.showDialog(TRACK_INFO_DIALOG_ID);
            }
        }
    }

    // Shows the basic track info when the asset could not be opened
    static class AssetLoadFailure implements Runnable {
        /**
         * Weak reference, so a posted failure cannot keep a finished activity reachable.
         */
        private WeakReference<Audio288662> activity;
        private AudioItem item;

        public AssetLoadFailure(Audio288662 activity, AudioItem item) {
            this.activity = new WeakReference<Audio288662>(activity);
            this.item = item;
        }

        /**
         * Shows the info dialog with only the item's title and description, through showTrackInfo.
         */
        public void run() {
            Audio288662 audioActivity = activity.get();
            if (audioActivity != null) {
                audioActivity.showTrackInfo(item, TrackInfo2.empty());
            }
        }
    }

    // Closes the progress dialog when there is no track to show info for
    static class MissingTrackRunnable implements Runnable {
        /**
         * Weak reference, as in the other callbacks.
         */
        private WeakReference<Audio288662> activity;

        public MissingTrackRunnable(Audio288662 activity) {
            this.activity = new WeakReference<Audio288662>(activity);
        }

        public void run() {
            Audio288662 audioActivity = activity.get();
            if (audioActivity != null) {
                audioActivity.removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
            }
        }
    }

    /**
     * True when the URI differs from the last URI whose stream metadata fetch failed. A null URI
     * never counts as new, so it gets empty info instead of a fetch. For example, after a failure
     * on URI s, asking again for s shows empty info, while any other URI is fetched.
     */
    private boolean isNewHtml(String uri) {
        if (uri != null) {
            return !uri.equals(lastBadHtml);
        }
        return false;
    }

    /**
     * Clears the fetch state at once. Then, on the main thread, it closes the progress dialog,
     * copies the info into the trackInfo fields and opens the info dialog. Artist, album and year
     * are always emptied on this path.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                            // The platform line separator is used for the breaks in the title and
                            // the statistics block.
                            final String eol = System.getProperty("line.separator");

                            // For real stream info, the title gains the current song after a blank
                            // line; for example, "Radio" with song "Tune" becomes "Radio", two
                            // line separators, then "Tune". An empty song title keeps the plain
                            // title.
                            if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                                if (trackInfo.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.title + eol + eol + trackInfo.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                // The statistics block lists online status, current and unique
                                // listeners, peak listeners, maximum listeners and bitrate, one
                                // entry per line.
                                trackInfoShoutcast = new StringBuilder()
                                        .append((trackInfo.online != 0)
                                                ? getString(R.string.metadata_status_online)
                                                : getString(R.string.metadata_status_offline))
                                        .append(eol)
                                        .append(getString(R.string.metadata_current_listeners,
                                                trackInfo.currentListeners, trackInfo.uniqueListeners))
                                        .append(eol)
                                        .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
                                        .append(eol)
                                        .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
                                        .append(eol)
                                        .append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
                                        .toString();
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            // These fields are emptied because stream info carries none of them,
                            // which hides their sections in the dialog.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG_ID);
                            isNewHtml(item.uri);
                        }
                    });
        }
    }

    /**
     * Telephony is assumed when no TelephonyManager is returned; only a phone type of NONE counts
     * as having no telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * The item id carries the row position given in onCreateTrackContextMenu, and the group id
     * selects the action. Handled groups return true, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int index = item.getItemId();
        // An item id of 0xffffffff, the int -1, is passed to the superclass untouched.
        if (index != 0xffffffff) {
            switch (item.getGroupId()) {
                // Sound groups 1 to 3 need the system write settings permission first. With it,
                // the save request goes ahead; without it, the user is asked, and
                // requestWriteSettings remembers the group and position.
                case 1: // Ringtone
                {
                    if (ringtoneEnabled) {
                        // The inner break leaves the switch, so requestWriteSettings is reached
                        // only when the permission is missing.
                        if (canWriteSettings()) {
                            this.requestSaveTrack(1, index);
                            break;
                        }
                        requestWriteSettings(1, index);
                    }
                    break;
                }
                case 2: // Notification sound
                {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            this.requestSaveTrack(2, index);
                            break;
                        }
                        requestWriteSettings(2, index);
                    }
                    break;
                }
                case 3: // Alarm sound
                {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            this.requestSaveTrack(3, index);
                            break;
                        }
                        requestWriteSettings(3, index);
                    }
                    break;
                }
                case 4: // Share
                {
                    // Share sends plain text describing the item through ACTION_SEND. A missing
                    // item or playlist shows an error toast and nothing is sent.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem activityItem = playlist.getItem(index);
                            if (activityItem != null) {
                                String text = describeTrack(activityItem);
                                // If the description comes out empty, the listening_to text for
                                // the app label is shared instead.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    break;
                }
                // Track info only stores pendingItem and shows the progress dialog;
                // onPrepareDialog starts the fetch.
                case 6: // Track info
                {
                    if (playlist != null) {
                        final AudioItem activityItem = playlist.getItem(index);
                        if (activityItem != null) {
                            activityItem.type.isLiveStream();
                            pendingItem = activityItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                }
                // Downloads the file and plays it when ready, skipping live streams and items that
                // are not downloadable.
                case 11: // Cache file and play when ready
                {
                    if (playlist != null) {
                        final AudioItem activityItem = playlist.getItem(index);
                        if (activityItem != null && activityItem.isDownloadable() && !activityItem.type.isLiveStream()) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD start
                            // intent carries the URI and AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.download(activityItem.uri, false, true);
                            } else {
                                // Delegate to the service
                                Intent intent =
                                        new Intent(
                                                "com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", activityItem.uri);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // The same download without autoplay.
                case 12: // Cache file
                {
                    if (playlist != null) {
                        final AudioItem activityItem = playlist.getItem(index);
                        if (activityItem != null && activityItem.isDownloadable() && !activityItem.type.isLiveStream()) {
                            // The break after the direct call skips the start intent below.
                            if (cacheService != null) {
                                cacheService.download(activityItem.uri, false, false);
                                break;
                            }
                            // Delegate to the service
                            Intent intent =
                                    new Intent(
                                            "com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", activityItem.uri);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                }
                // Cancelling a download needs a bound cache service; without one the entry does
                // nothing.
                case 13: // Cancel download
                {
                    if (playlist != null && cacheService != null) {
                        final AudioItem activityItem = playlist.getItem(index);
                        if (activityItem != null) {
                            cacheService.cancelDownload(activityItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row, just like a tap.
                case 14: // Play
                {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: // Play
                {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the current track of the list the
                // service plays; other rows are ignored.
                case 16: // Pause
                {
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: // Stop
                {
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Resets the saved playing position of the row and redraws the list afterwards.
                case 18: // Reset the playing position
                {
                    if ((audioService != null) && (playlist != null)) {
                        boolean modified;
                        // When the row is the service's current track, the service seeks to 0 and
                        // any stored progress is cleared. Otherwise only the stored progress is
                        // cleared, which needs a cache service.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            modified = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            modified = true;
                        } else {
                            modified = false;
                        }
                        // The list is redrawn only when something was reset.
                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file, either directly or with a DELETE start intent to the
                // cache service.
                case 19: // Delete cache
                {
                    if (playlist != null) {
                        final AudioItem activityItem = playlist.getItem(index);
                        if (activityItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(activityItem.uri);
                                break;
                            }
                            // Delegate to the service
                            Intent intent =
                                    new Intent(
                                            "com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", activityItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group reports the item as consumed.
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    // Brings the service's playlist in line with a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // When the service still plays the old local list, the bookmark logic is skipped
                // and only the state and the list are handed over.
                if (!serviceList.isEqualTo(playlist)) {
                    // A service playing something unrelated to the new list keeps its own list,
                    // and the method returns early.
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // Set the bookmark in the newly loaded list
                    int index = serviceList.getCurrentIndex();
                    // The bookmark is trusted only if the service's index points, in the new list,
                    // at its current item. Otherwise the current item is searched in the new list,
                    // first by identity and then by URI; -1 means not found and the index is left
                    // unset.
                    if ((index == -1) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // Example: the service is on index 3 but the new list has a different item
                    // there. If the service's current item is found at 5, the new list's current
                    // index becomes 5. If it is not found, the index stays -1 and isValidIndex
                    // leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list reports what the service is doing.
                // The service then receives the new list, with startIndex reset to 0.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Registers a playlist built by the expander without the resource arrays as the manager's
     * current playlist. It then asks the manager to expand the four track resource arrays and to
     * save the result under the JSON file name that loads and saves also use. The spinner runs
     * until the EXPANDED broadcast or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent(
                        "com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager.action.EXPAND", null,
                        this.getApplicationContext(), Audio288662_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio288662/playlist_772388_703316_288662";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        // The playlist is registered before the start intent is sent, so it is in place when the
        // request is handled.
        Audio288662_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio288662_track_files);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio288662_track_titles);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio288662_track_descriptions);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio288662_track_types);
        intent.putExtra(
                "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288662_playlist.json");
        // Saving after expansion is why the EXPANDED branch of PlaylistManagerReceiver does not
        // call savePlaylist itself.
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        this.showRefreshAction();
    }

    /**
     * Hands the current playlist to the manager through its static setter and then sends a SAVE
     * request for the same JSON file.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager.action.SAVE", null, this,
                        Audio288662_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                "Audio288662_playlist.json");
        // As in expandPlaylist, the playlist is set before the start intent is sent.
        Audio288662_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAge milliseconds.
     * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent =
                new Intent("com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager.action.LOAD", null, this,
                        Audio288662_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                "Audio288662_playlist.json");
        // onCreate passes 0 here when track info is involved and one day otherwise; onRestart
        // always passes one day.
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Play hands the list to the service and starts it at the playlist's current index. Pause and
     * stop send the service's actions. Previous and next go to the service only when it plays this
     * playlist; otherwise they just move the local cursor and redraw. The indicators cycle the
     * modes.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, play starts at index 0.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the service only while it plays this playlist.
                // Otherwise the local current index moves and the rows are redrawn, with a toast
                // when there is no playlist.
                if (isPlayingPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // counts as on.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, saves it under PLAYLIST_MODE
     * and shows the status. A null or empty status, as passed by the menu entries, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to shuffle reorders the local list at once. Switching back to sequential
            // only changes the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist newPlaylist = null;
        if (audioService != null) {
            newPlaylist = audioService.getPlaylist();
        }
        if (newPlaylist != null) {
            newPlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when its order differs from the local one.
            // When both hold lists in the same order, for example the same instance just shuffled
            // above, it is not shuffled a second time.
            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || !newPlaylist.hasSameOrder(playlist))) {
                newPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode is stored in the shared "AudioActivity" preferences, where getShuffleMode reads
        // it on the next start.
        SharedPreferences prefs = this.getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * Applies the mode to the service and the local list, repaints the indicator, saves the mode
     * under REPEAT_MODE and shows the status. A null or empty status, as passed by the menu
     * entries, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /**
     * Applies results from the manager service. A loaded or expanded playlist replaces the local
     * one with the saved modes re-applied, is synced into the service and is shown. A not-loaded
     * result falls back to expansion, and an expansion error stops the spinner. PLAYLIST_SAVED
     * needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it tells whether the service
                // was playing the old list or had none. In that case the service then receives the
                // new list.
                boolean isPlayingPlaylist =
                        (audioService != null)
                                && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager keeps the loaded list; nothing changes if it returns null.
                Playlist savedPlaylist = Audio288662_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    // A loaded playlist is saved again right away. The expanded branch skips this
                    // because the expand request already asked for saving.
                    savePlaylist();
                    if (isPlayingPlaylist) {
                        // Load the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The seek bar and the paused blink are refreshed for the new list.
                    bindSeekBar();
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so the playlist is built from scratch.
                expandPlaylist();
            } else if ("com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlayingPlaylist =
                        (audioService != null)
                                && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio288662_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    if (isPlayingPlaylist) {
                        // Load the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is removed once expansion ends, even when no playlist came back.
                hideRefreshAction();
            } else if (!"com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status string is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * Mirrors the service's broadcasts into the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All broadcasts are ignored while the service plays another playlist.
            if (isPlayingPlaylist()) {
                if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
                    intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    // Preparing shows the new title, the pause button and a zeroed time. Stopped
                    // resets the progress and clears the title unless it shows no_track. Playing
                    // rebinds the seek bar, which restarts the progress chain. Paused shows play
                    // and makes the time blink.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayButtons(false);
                            stopBlinking();
                            // A title that already reads no_track is kept; any other title is
                            // cleared when playback stops.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            bindSeekBar();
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
                    // After every state change the rows are redrawn and the cache states resynced,
                    // because the playing and paused marks depend on the state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    updateCacheStates();
                } else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A position broadcast without the extra moves the bar to 0.
                        int position = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text that arrives while the service
                    // is stopped clears the title instead, unless the title already shows
                    // no_track.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)
                        && "com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; TRACK_CHANGED needs no action here.
                    String message = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Hands the item, the playlist folder and the RingtoneManager type to SetRingtoneService. A
     * toast refuses the request when external storage is not mounted, when the playlist or item is
     * missing, when the item is a live stream, or when a ringtone is asked for on a device without
     * telephony.
     */
    private void setAsSound(int position, int type) {
        // External storage must be mounted before anything else is checked.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // See if it's a live stream
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                                this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // The service receives everything it needs through extras, including the
                        // folder used to locate asset files.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Records the request, then checks the WRITE_EXTERNAL_STORAGE permission. If it is missing,
     * the permission is requested, with an explanation dialog first when the system suggests one,
     * using the group number 1 to 3 as the request code. If it is already granted, the group is
     * mapped to a RingtoneManager type at once and the pending request is cleared. Example: group
     * 2 with the permission granted calls setAsSound(position, TYPE_NOTIFICATION).
     */
    private void requestSaveTrack(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Declining or dismissing the explanation drops the request.
                                    case Dialog.BUTTON_NEGATIVE: {
                                        pendingType = NOT_SPECIFIED;
                                        pendingPosition = NOT_SPECIFIED;
                                        break;
                                    }
                                    case Dialog.BUTTON_POSITIVE: {
                                        // pendingType is used as the request code, so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // asked for.
                                        ActivityCompat.requestPermissions(
                                                Audio288662.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    }
                                    default: {
                                        pendingType = NOT_SPECIFIED;
                                        pendingPosition = NOT_SPECIFIED;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = NOT_SPECIFIED;
                                pendingPosition = NOT_SPECIFIED;
                            }
                        });
            } else {
                // Without an explanation, the request goes straight to the system with the group
                // as its code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Group 1 maps to ringtone, 2 to notification sound and 3 to alarm sound; any other
            // value only clears the pending request.
            switch (type) {
                case 1: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingType = NOT_SPECIFIED;
            pendingPosition = NOT_SPECIFIED;
        }
    }

    private void showConfirmDialog(
            String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Codes 1, 2 and 3 match the group numbers used as request codes. On a grant, the remembered
     * position is set as ringtone, notification or alarm sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, whether it was granted or not.
        pendingType = NOT_SPECIFIED;
        pendingPosition = NOT_SPECIFIED;
    }

    /**
     * Stores the request so onActivityResult can resume it, then asks the user for confirmation.
     * Declining or cancelling drops the request.
     */
    private void requestWriteSettings(int type, int position) {
        // Remembered so that onActivityResult can continue the request
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE: {
                                pendingType = NOT_SPECIFIED;
                                pendingPosition = NOT_SPECIFIED;
                                break;
                            }
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's
                                // entry, and request code 50 routes the return to
                                // onActivityResult.
                                intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            default: {
                                pendingType = NOT_SPECIFIED;
                                pendingPosition = NOT_SPECIFIED;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = NOT_SPECIFIED;
                        pendingPosition = NOT_SPECIFIED;
                    }
                });
    }

    /**
     * Shuffle on only tints the indicator with tintColor. Off, and any other value, restores the
     * shuffle drawable and dims it with dimColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ALL_TRACKS shows the repeat drawable and ONE_TRACK the repeat-one drawable, both tinted with
     * tintColor. OFF, and any other value, shows the repeat drawable dimmed with dimColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Handled items set result to true; the others, including the two shuffle entries, also reach
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Refresh saves the list position and then rebuilds the playlist through the manager,
            // with the spinner shown.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                getEventName();

                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            // The repeat entries act only when a playlist exists; without one they fall through to
            // the superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            // The shuffle entries change the mode without a toast.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Builds the text to share for the whole screen rather than one row.
            case R.id.share: {
                String text = "";
                // With a track loaded in the service, the text is the listening_to text for its
                // now playing text, unless that text is empty or equals no_track. The URI of a
                // remote current item is appended after a space.
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a service track, the playlist's current item is described instead,
                    // provided one is set.
                    text = describeTrack(playlist.getCurrentItem());
                }
                // Empty text falls back to the listening_to text for the app label.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            }
            // Stop sends the service's stop action whenever a service is bound.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Ids for showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on them, and
     * other ids go to the superclass.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
}
