/*
 * Shows one screen's audio tracks in a list and drives their playback through a bound
 * AudioService. Downloads and cache state go through a bound AudioCacheService, and loading,
 * expanding and saving the playlist go through Audio288558_PlaylistManager by intents and
 * broadcasts. onCreate either builds the playlist from resource arrays or asks the manager for it;
 * onStart binds both services and registers three receivers; onStop saves, unbinds and
 * unregisters. The shared field playlist is replaced when the manager broadcasts a loaded or
 * expanded list, or by the service's own list when it matches on connect. Most controls first
 * check, through matches(), that this list is the one the service holds. Shuffle and repeat modes
 * live in shared preferences and are read back on each use. Track info runs from progress dialog
 * 3, through a background metadata task and its listener, to info dialog 2.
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
  * Lists the audio tracks of this screen and controls their playback.
  */
public class Audio288558 extends AndromoActivity
                              implements View.OnClickListener,
                                         PlaylistAdapter.ItemClickListener,
                                         PlaylistAdapter.TrackContextMenuListener {
    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it whether the
     * Up button can reach a parent activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;            // The recycled, scrolling list.
    /**
     * Kept so saveListPosition can read the first fully visible row and bindPlaylistAdapter can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    private boolean retainingInstance;
    /**
     * Only read by bindPlaylistAdapter and the audio service connection; each of them starts track
     * 0 when it is set and then clears it. onCreate resets it to false.
     */
    private boolean refreshPending;                 // Play after list is refreshed.
    private MenuItem refreshItem;                   // The Refresh button.
    /**
     * Set by showRefreshAction when the menu has not been created yet; onCreateOptionsMenu then
     * applies the spinner. Saved across recreation.
     */
    private boolean startProgressWhenReady;         // Start animation when button is shown.
    /**
     * Decides whether onCreateOptionsMenu keeps the Refresh item or removes it. Set whenever the
     * playlist is found expandable.
     */
    private boolean needRefreshAction;              // Are we showing the Refresh button?
    /**
     * Gates both the reload or re-expand in onRestart and the save in onStop; a list built
     * straight from resources is never sent to the manager by those two.
     */
    private boolean playlistExpandable;             // Does our audio file list need expanding?
    private boolean ringtoneEnabled = true;         // True if we show the Ringtone option.
    private boolean notificationEnabled = true;     // True if we show the Notification option.
    private boolean alarmEnabled = true;            // True if we show the Alarm option.
    private boolean shareEnabled = true;            // True if we show the Share option.
    private boolean showShareAction = true;         // True if we show the Share button.

    /**
     * Inflated in onCreateDialog for dialog 2, filled by onPrepareDialog, and read by
     * onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;                     // Track info dialog.
    /**
     * Set just before dialog 2 is shown and cleared by its OK button or by cancelling it. When
     * restored as true, onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;                       // True if showing track info dialog.
    /**
     * These texts fill dialog 2; a null or empty value hides that section's heading, line and text
     * together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL of the last live stream whose metadata fetch reported an error; isNewHtml compares
     * against it so that stream is not fetched again and shows empty info instead.
     */
    volatile String lastBadHtml;                    // Not a shoutcast page.
    /**
     * Non-null while progress dialog 3 should fetch info for this item; saved as a parcelable so a
     * fetch in progress can be restarted after recreation.
     */
    AudioItem trackInfoItem;                        // Track whose info we are fetching.
    /**
     * Cancelled in onDestroy and when dialog 3 is cancelled; cleared by whichever listener shows
     * the results.
     */
    TrackInfoTask trackInfoTask;                    // Is fetching the track's metadata.
    /**
     * Vertical offset of the info dialog's scroll view, saved on recreation and restored by a
     * posted scrollTo once the description has been set.
     */
    int trackInfoScrollY;

    /**
     * Copy of the title text, kept so it can be restored in onCreate and compared against the
     * no_track string when playback stops.
     */
    private String statusText;                      // Text we show in the display.
    private TextView titleView;                     // The status text.
    private TextView currentTimeView;               // The current position in the track.
    private TextView totalTimeView;                 // The length of the track.
    /**
     * Replaced wholesale by the manager's broadcasts and by the service's matching list on
     * connect; never edited item by item here.
     */
    private Playlist playlist;                      // The audio list the user can see.
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Only set when a swatch color arrives; used as the background of the music controls.
     */
    private int toolbarColor;                       // Set from toolbar's color.
    /**
     * Starting value, replaced by applyColorTheme in onCreate and again when the toolbar swatch is
     * ready.
     */
    private int activeColor = 0xDFFFFFFF;           // Color used for UI elements.
    /**
     * Starting value; applyColorTheme sets it from the theme's secondary color and it tints the
     * shuffle and repeat indicators when they are off.
     */
    private int dimColor = 0xDFFFFFFF;              // Color used for inactive indicators.

    private SeekBar seekBar;
    /**
     * Obtained from the binder in cacheConnection; null until the first connection, after which
     * menu actions call it directly instead of sending intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Obtained from the binder in audioConnection. It is not cleared on unbind, only in onDestroy,
     * so most uses check it against the playlist with matches().
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService so a second onStart, or playTrack, does not bind again while the
     * first connection is still pending; cleared together with serviceBound in onStop.
     */
    private boolean bindRequested = false;          // Is bindService() in progress?
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one runs at a time: updateCacheStates cancels the previous task before starting a
     * new one.
     */
    private CacheStatusTask cacheStatusTask;
    private CacheLoader cacheLoader;
    private AudioServiceReceiver audioServiceReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed; task callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current time between visible and invisible, so the time blinks while
     * playback is paused. Callers that stop the timer set the view back to VISIBLE themselves.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                // The view is found lazily by setCurrentTime, so a tick can arrive before it
                // exists.
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set to 1, 2 or 3 (ringtone, notification, alarm) while a permission request is outstanding,
     * and -1 when none is. onActivityResult resumes only when both this and pendingIndex are set.
     */
    private int pendingRequestCode = -1;            // Request code pending permission grant.
    private int pendingIndex = -1;                  // Track index pending completion.
    /**
     * Created on first use by showToast and then reused.
     */
    private Toast toast = null;                     // Transient messages.

    /** Label shown in the share text when no track is known. */
    int appLabelId = -1;

    /** Shorten class name in Analytics results. */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /** Shorten class name in Analytics results. */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio288558_activity_title);
    }

    /** Name of the Analytics event of this activity type. */
    private static String analyticsEvent() {
        // "Audio" lowercased gives "audio", so the event name is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from a string array resource rather than from code.
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /** Is it safe to offer the Up button to a parent activity? */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, passing this activity and the string "material".
        return parentChecker.isReachable(this, "material");
    }

    /** Set the layout of our content. */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
      * Apply the toolbar's colors to the music controls.
      * @param swatchColor  Color found dominant in Toolbar's icon.
      * @param defaultColor Color for the controls, or -1 to use the toolbar theme's color.
      */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {
        // -1 means no swatch was found, and the controls then keep their layout background. The
        // default color is passed through to applyColorTheme in either case.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(defaultColor);
    }

    /** Set up the controls, the list and the playlist. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio288558_activity_title);

        // The music controls start as a ViewStub. With NO_ID as the inflated id, the inflated root
        // keeps the id from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if the field is still null; updatePlayPauseButtons uses
        // the same lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // Play, pause, prev, next, shuffle and repeat all share onClick, which tells them
            // apart by view id.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Prepare the recycler view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's own size does not depend on its rows, so the view can skip relayout when the
        // adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Guarded so the label id is looked up only once per instance.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        // True only when a track info fetch was in progress at save time; like a showing info
        // dialog, it makes the playlist load with a maximum age of 0 instead of one day.
        boolean firstStart = false;
        if (savedInstanceState != null) {
            // Restores the info dialog state and the display flags written by onSaveInstanceState;
            // keys that were not written come back as null, false or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                firstStart = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored before the services connect so the old title shows at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every create; nothing here plays a track automatically after a fresh start.
        refreshPending = false;

        // If the manager is idle, the resource arrays decide the path: an expandable list is
        // loaded from the saved file in the background, otherwise it is built here synchronously.
        // 86400000 ms is 24 × 60 × 60 × 1000, one day.
        if (!Audio288558_PlaylistManager.isLoadingOrExpanding(this)) {     // Is background task loading the playlist?
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio288558_track_types,
                R.array.Audio288558_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || firstStart ? 0L : 86400000L);
            } else {
                // A non-expandable list is built at once from the files, titles, descriptions and
                // types arrays, with the saved shuffle and repeat modes, and bound without waiting
                // for the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio288558/playlist_772388_703316_288558";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                    this,
                    R.array.Audio288558_track_files,
                    R.array.Audio288558_track_titles,
                    R.array.Audio288558_track_descriptions,
                    R.array.Audio288558_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                bindPlaylistAdapter();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the list later. Only a fresh
            // start computes the flags here; after recreation the restored values stand. The
            // spinner shows only while it is expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio288558_track_types,
                    R.array.Audio288558_track_files);
            }
            if (Audio288558_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Wire up banner ad.
        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner goes into the contentAdLayout container of the content layout.
        AdManager.loadContentAd(this, container);

        // Remember the rotation of the display.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Show default colors until the toolbar's colors are known.
        applyColorTheme(-1);
    }

    /** Save the scroll position. */
    @Override
    protected void onPause() {
        super.onPause();
        // Saving here, rather than in onStop, keeps the row position even when the activity is
        // only partly covered.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /** Reload or re-expand the playlist on return to the activity. */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list goes back to the manager. A status of EXPANDED expands again,
        // SAVED reloads the file with a one-day maximum age, and any other status leaves the list
        // as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio288558_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /** Cancel any pending track info task. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled with interruption allowed, and the item is cleared so no result is used for
        // this instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /** Note that the activity is being recreated. */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Save the track info dialog state and the display state. */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is saved only while a fetch is in progress; on restore its presence sets
        // firstStart.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only when the dialog is showing; otherwise
        // the key is not written and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The texts are saved even when no dialog is showing, so a restored dialog 2 needs no new
        // fetch.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Show progress in the Refresh button, or as soon as the button exists. */
    private void showRefreshAction() {
        // Replaces the Refresh button with a progress view. Before the menu exists there is no
        // item, so the flag defers the spinner to onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action_view);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /** Remove the progress from the Refresh button. */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            // Clearing the action view brings the plain Refresh button back; the flag is cleared
            // too so a later menu creation does not show the spinner again.
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /** Connect to the audio service and register the receivers. */
    @Override
    protected void onStart() {
        super.onStart();
        // Read on each start from the podcast preferences.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to the service if not already connected.
        if (!serviceBound && !bindRequested) {
            // The bind carries the START action and a player type of 0 in its intent;
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindRequested = true;
            Intent svc = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
            bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; its connection switches to this screen's cache
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive notifications from AudioService.
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null. onStop unregisters it and
            // nulls the field, so every start registers exactly one.
            IntentFilter serviceFilter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
            // An intent matches only if the filter lists all of its categories, so the default
            // category lets broadcasts that carry it through.
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        // Receive notifications from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Receive notifications from Audio288558_PlaylistManager.
        if (playlistManagerReceiver == null) {
            // The five manager actions are handled by PlaylistManagerReceiver: LOADED, NOT_LOADED,
            // SAVED, EXPANDED and ERROR.
            IntentFilter mgrFilter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager.broadcast.PLAYLIST_LOADED");
            mgrFilter.addAction("com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            mgrFilter.addAction("com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager.broadcast.PLAYLIST_SAVED");
            mgrFilter.addAction("com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            mgrFilter.addAction("com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager.broadcast.ERROR");
            mgrFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, mgrFilter);
            }
        }

        // Refreshes the controls from the service if a reference is already held, before the new
        // connection arrives.
        updateSeekBar();
    }

    /** Stop receiving notifications and save the playlist. */
    @Override
    protected void onStop() {
        super.onStop();
        // A save is skipped while the manager is saving or expanding; expandPlaylist already asks
        // it to save after expanding.
        if (playlistExpandable && !Audio288558_PlaylistManager.isSavingOrExpanding(this)) {
            persistPlaylist();
        }
        // The cache task is cancelled so it does not redraw the list after the screen is hidden.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // bindRequested is cleared with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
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
        // The timer is stopped and the time set back to VISIBLE so a paused blink does not leave
        // it hidden.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Cleared so the next setTrackTitle and updateSeekBar look the views up again; a null
        // seekBar also ends the progress updater's loop.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** Prepare options menu depending which radio button is selected currently. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = null;
        SubMenu subMenu = null;
        MenuItem subMenuItem = null;
        boolean status = false;

        // The checked shuffle entry is chosen from the saved mode: SEQUENTIAL checks Off and any
        // other mode checks On.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        // The checked repeat entry is mapped from the saved mode; an unknown mode checks Off.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int id;
                switch (repeat) {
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
                subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        status = super.onPrepareOptionsMenu(menu);
        return status;
    }

    /** Inflate the Options menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The menu is rebuilt from the same resource each time, then trimmed by the flags below.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, Share is forced onto the action bar with its own icon; otherwise it is
        // removed from the menu.
        if (showShareAction) {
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

        // refreshItem is kept only while the Refresh action is wanted, so showRefreshAction has an
        // item to put the spinner on; a deferred spinner is applied here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    /** Respond to ActionBar item selection. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = false;
        switch (item.getItemId()) {
        case R.id.share:
            {
                // The share text comes from the service when it has a track: the now playing text
                // wrapped in listening_to, skipped when empty or equal to no_track, plus a space
                // and the URI for a remote item. Otherwise it comes from the playlist's current
                // item, and last from the app label.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += ' ';
                        }
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = nowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                status = true;
            }
            break;

        // Always shows the no_current_track message and reports the item as handled.
        case R.id.goto_current_track:
            Toast.makeText(
                Audio288558.this,
                R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            status = true;
            break;

        case R.id.refresh:
            // The row position is saved first because the expanded list will be rebound and
            // scrolled back to it.
            saveListPosition();
            expandPlaylist();
            analyticsEvent();
            getActivityTitleForAnalytics();
            status = true;
            break;

        // Both shuffle entries report false, so the super class also gets the item through the
        // final return.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            status = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            status = false;
            break;

        // Repeat changes are handled only when a playlist exists; without one the item goes on to
        // the super class.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                status = true;
            } else {
                status = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                status = true;
            } else {
                status = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                status = true;
            } else {
                status = false;
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                // The stop command is sent as an intent built from the service's own stop action
                // and class.
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            status = true;
            break;

        default:
            status = false;
            break;
        }
        // Handled items short-circuit here; all others go to the super class.
        return status || super.onOptionsItemSelected(item);
    }

    /** Respond to the Back button. */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
      * Set colors of the music controls.
      * @param attrColor Color to use, or -1 to take it from the toolbar theme.
      */
    private void applyColorTheme(int attrColor) {
        // -1 takes the text color of the toolbar theme; if that attribute is missing, activeColor
        // keeps its previous value. Any other value is used as given.
        if (attrColor == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attr));
            }
        } else {
            activeColor = attrColor;
        }
        // dimColor starts equal to activeColor and becomes the theme's secondary color when the
        // attribute resolves.
        dimColor = activeColor;

        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, attr), activeColor);
        }

        // Play, pause, prev, next, the title and both times use the active color. The shuffle and
        // repeat indicators start dim until their update methods recolor them for the current
        // mode.
        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /** Give the playlist to the list's adapter and restore the scroll position. */
    private void bindPlaylistAdapter() {
        // The first call creates the adapter with this activity as click and context menu
        // listener; later calls give the new list to the same adapter so the view keeps its state.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                    Audio288558.this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio288558);
                recyclerView.setAdapter(adapter);
            } else {

                // Provide the new dataset to the existing adapter.
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The row index saved by saveListPosition is restored, with 0 when none was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Start playing if playing was requested before the refresh.
            if (refreshPending && playlist != null && audioService != null) {
                // A pending play starts track 0 if the service is stopped, or if it is paused on a
                // different list; a service playing, or paused on this same list, is left alone.
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /** Receive notifications from Audio288558_PlaylistManager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isTrackPlaying = false;
            // isTrackPlaying is computed from the old list before it is replaced: true when the
            // service holds no list or holds one matching the outgoing list. It can only be true
            // when audioService is non-null.
            if ("com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    isTrackPlaying = audioService.getPlaylist() == null ||
                                     audioService.getPlaylist().matches(playlist);
                }
                // The saved modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio288558_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The new list goes to the service with its current track kept, then to the
                    // list view; it is saved back so the file carries the current modes.
                    syncPlaylist(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    persistPlaylist();
                    if (isTrackPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // After a load the paused blink is restarted, since the rebound list may
                    // follow a stop of the timer.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from resources; that answer
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but without saving, since expandPlaylist asked the manager
                // to save after expanding. The spinner is hidden even when no list arrived.
                if (audioService != null) {
                    isTrackPlaying = audioService.getPlaylist() == null ||
                                     audioService.getPlaylist().matches(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio288558_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    bindPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isTrackPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING changes the
                // screen, by hiding the spinner.
                String errorDescription = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
                if (errorDescription != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorDescription);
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

    /** Keep the current track when giving a new playlist to the service. */
    private void syncPlaylist(Playlist newPlaylist) {
        // Both callers assign the field playlist before calling this, so playlist and newPlaylist
        // are the same object here.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // If the service's list equals the new one, its index needs no recovery and only
                // the player state is copied.
                if (!current.isEqualTo(playlist)) {
                    // A service list that does not match the new one is left in the service: the
                    // method returns without handing anything over.
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The index is trusted only if it points, in the new list, at the item the
                    // service is playing. Otherwise the item is searched for by identity, then by
                    // URL; -1 means not found.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // Example: the service plays the item at index 3, but in the new list that
                    // item sits at 5; indexOf finds 5 and it becomes the current index. If the
                    // item is not found, -1 fails isValidIndex and the current index stays.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so a saved list records whether
                // it was playing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /** Ask the playlist manager to load the saved playlist. */
    private void loadPlaylist(long expireMs) {
        // The manager reads the file name and the maximum age in milliseconds; callers pass 0 or
        // 86400000, one day. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager.action.LOAD", null, this, Audio288558_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288558_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMs);
        startService(intent);
    }

    /** Ask the playlist manager to save the playlist. */
    private void persistPlaylist() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager.action.SAVE", null, this, Audio288558_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288558_playlist.json");
        // The list is handed over through a static before the service starts, so the intent
        // carries only the file name.
        Audio288558_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Save the scroll position of the currently visible list item. */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, such as an empty list; it is
            // saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Reads playlist.playerState without a null check, so state must be set whenever
                        // a playlist is present.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is stored before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /** True if we may change system settings. */
    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install, so no check is
        // needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /** Ask the user to allow changing system settings. */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        // The request is remembered so onActivityResult can resume it after the system settings
        // screen returns.
        pendingRequestCode = requestCode;
        pendingIndex = index;

        DialogInterface.OnClickListener onClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings screen for this package is opened with request code 50,
                        // which onActivityResult matches.
                        Intent intent = new Intent(
                            android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                            Uri.parse("package:com.selroren.dsfchgktjigbf"));
                        startActivityForResult(intent, 50);
                        break;
                    // Declining, or any other button, drops the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            };
        DialogInterface.OnCancelListener onCancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingIndex = -1;
                }
            };
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            onClickListener,
            onCancelListener);
    }

    /** On return from the settings screen, continue if the permission was granted. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The result code from the settings screen is not used; the permission is checked
            // again directly. Granting resumes at the storage permission step, and refusing drops
            // the pending request.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Respond to possible permission grant by writing the track to external storage. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        // Request codes 1, 2 and 3 are the context menu group ids and map to ringtone,
        // notification and alarm. An empty grant array, as when a request is interrupted, does
        // nothing.
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared after every result, whether granted, denied or for
        // another code.
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /** Play the track the user tapped. */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as -1 for no position, are ignored.
        if (index >= 0) {
            playTrack(index);
            analyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /** Fill the context menu of a track. */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry stores the action in its group id and the track index in its item id;
        // onContextItemSelected reads both back. The Track Info entry is added only when the item
        // exists.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The Ringtone entry also needs a phone; notification, alarm and share need only their
            // flags.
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

    /** Respond to a selection from a track's context menu. */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean status = false;
        // The group id names the action and the item id is the track index, as set by
        // onCreateTrackContextMenu.
        int groupId = menuItem.getGroupId();
        int index = menuItem.getItemId();
        if (index != -1) {
            switch (groupId) {
            // Groups 1 to 3 follow the same path: on API 23 and later without write-settings
            // permission, the request is made first and break skips the rest; otherwise the
            // storage permission step runs now.
            case 1:   // Ringtone
                if (ringtoneEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, index);
                            break;
                        }
                    }
                    setAsSoundWithPermission(1, index);
                }
                break;
            case 2:   // Notification sound
                if (notificationEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, index);
                            break;
                        }
                    }
                    setAsSoundWithPermission(2, index);
                }
                break;
            case 3:   // Alarm sound
                if (alarmEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, index);
                            break;
                        }
                    }
                    setAsSoundWithPermission(3, index);
                }
                break;
            // The share text is built for the chosen track rather than the playing one, falling
            // back to the app label.
            case 4:   // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String nowPlaying = nowPlayingText(item);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(
                                Audio288558.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                            Audio288558.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Dialog 3 shows progress, and preparing it starts the fetch for trackInfoItem.
            case 6:   // Track Info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Groups 11 and 12 download only remote items that are not live streams, through the
            // bound service or, when unbound, a DOWNLOAD intent. Group 11 asks for autoplay and
            // group 12 does not.
            case 11:   // Download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        analyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:   // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:   // Stop download
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;
            case 14:   // Play
                playTrack(index);
                analyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(index);
                analyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:   // Pause
                // Pause and Stop act only when the chosen row is the current item of the list the
                // service holds, and they turn off autoplay first.
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurPlaying = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                        if (isCurPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17:   // Stop
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurPlaying = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                        if (isCurPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 18:   // Restart
                // Restart seeks the service to 0 and clears stored progress when the row is the
                // current track. For any other row it only clears stored progress, which needs the
                // cache service. The list is redrawn only if something changed.
                if (audioService != null) {
                    boolean update = false;
                    if (playlist != null) {
                        boolean isCurPlaying = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                        if (isCurPlaying) {
                            update = true;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                // getUri maps the list position to the key the cache service
                                // uses; progress 0 restarts the stored position.
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                update = true;
                            }
                        }
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:   // Delete
                // The cached copy is deleted through the bound service, or by a DELETE intent when
                // unbound.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
            }
            // Every group handled above counts as handled; unknown groups have already returned
            // through the super class.
            status = true;
        } else {
                status = super.onContextItemSelected(menuItem);
            }
        return status;
    }

    /** Play the track at the given index. */
    private void playTrack(int index) {
        // Flag item as currently playing.
        if (playlist != null) {
            // The current index is set before the list goes to the service, so the list and the
            // TRACK_INDEX extra agree.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter's getItem also serves as the index check: with no item, or no service,
        // nothing is played.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so updateSeekBar looks the title view up again and shows the new track's
            // title.
            titleView = null;
            // If the service is not bound yet, the same play intent is also used to bind; the seek
            // bar is refreshed on connection instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /** Respond to the music control buttons. */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service and starts the current track, or index 0
                    // when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    analyticsEvent();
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
                // When this list is in the service, prev and next are sent to the service.
                // Otherwise the list's current index moves locally and the rows are redrawn, with
                // no playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                        Audio288558.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                        Audio288558.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a message for the new
                // state.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a message
                // each time.
                switch (repeat) {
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
      * Prepare the track info dialog (2), or start fetching track info (3).
      * @param id          ID of the dialog to prepare.
      * @param dialog      Reference to the dialog.
      */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // Dialog 2 is filled only while showingTrackInfo is set and its view exists. A missing
            // title shows track_has_no_title; each other section is shown only when its text is
            // non-empty.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved offset is applied by a post, so it runs after the new
                                // description has been laid out; before that the content may be
                                // too short to scroll that far.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        case 3:
            // Dialog 3 starts a fetch for trackInfoItem. A live stream is fetched only if it is
            // not the last bad URL; otherwise it shows empty info at once.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamTrackInfoListener listener = new StreamTrackInfoListener(item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = item;
                    FileTrackInfoListener listener = new FileTrackInfoListener(item);
                    // An asset is opened by path, prefixed with the playlist folder when one is
                    // set: folder "music" and URI "a.mp3" give "music/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String dir = playlist != null ? playlist.folder : null;
                            if (dir != null && !"".equals(dir)) {
                                uri = dir + '/' + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other files go to the file task by URI.
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed by a post instead of
                // waiting for a result.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    /** Show the track info dialog for the given item. */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Task state is cleared at once; the dialog changes are posted because the listener may
        // call this from the fetch task's callback.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // A non-empty result puts the song title under the item title, separated by a
                    // blank line, and fills the stream section with online or offline status,
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    if (info != null && info != TrackInfo2.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = 
                            (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // Empty info shows only the item's title, with no stream section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared for streams; only file tags fill them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Show the info read from a local or remote file. */
    private class FileTrackInfoListener implements TrackInfoCallback {
        /**
         * Kept so the title and description come from the playlist item rather than from the
         * file's tags.
         */
        private final AudioItem item;

        public FileTrackInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // The track's own tags fill artist, album and year; a track that can't be read
            // shows them blank.
            trackInfoTask = null;
            trackInfoItem = null;
            removeDialog(3);
            trackInfoTitle = item.title;
            trackInfoArtist = info != null ? info.artist : "";
            trackInfoAlbum = info != null ? info.album : "";
            trackInfoYear = info != null ? info.year : "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
        }
    }

    /** Show the info fetched for a live stream and remember streams without info. */
    private class StreamTrackInfoListener implements MetadataFetchTask.DownloadListener {
        /**
         * Kept so the title and description shown come from the playlist item.
         */
        private final AudioItem item;

        public StreamTrackInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo2 info) {
            // A successful fetch clears the remembered bad URL; a failed one ends here with the
            // empty info.
            if (info != TrackInfo2.empty()) {
                lastBadHtml = null;
            }
            showTrackInfo(item, info);
        }

        @Override
        public void onError(String html, int errorCode) {
            // Remembered so the next request for this stream skips the fetch through isNewHtml.
            lastBadHtml = item.uri;
        }
    }

    /** Create the track info dialog and the Getting Track Info progress dialog. */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case 2:
            // The view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                            DialogInterface dialog,
                            int which) {
                            // Both closing the dialog with OK and cancelling it clear the flag, so
                            // a recreated activity does not show it again.
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                .create();
            break;
        case 3:
            // An indeterminate spinner; cancelling it stops the fetch and removes the dialog, so
            // the next showDialog(3) creates a new one.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    /** Receive notifications from AudioService. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored unless this list is the one the service holds.
            boolean isTrackPlaying = isCurrentPlaylistPlaying();
            if (isTrackPlaying) {
                if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {

                    // Analyze extras received from service.
                    String state = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
                    intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    // The state extra holds an AudioService.PlaybackState name.
                    AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                    switch (ps) {
                    case Stopped:
                        // Stopped resets the seek bar and time to zero, shows Play, stops the
                        // blink, and blanks the title unless it already shows no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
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
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the service's now playing text and the Pause button, and
                        // resets the position to zero.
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
                    case Playing:
                        // Playing refreshes the seek bar, which also restarts the once-a-second
                        // progress updater.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows Play and starts the blink of the current time.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                    }
                    // Every state change redraws the rows and rechecks cache states, since both
                    // depend on which item plays.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    updateCacheStates();
                } else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
                    // Positions are shown only while the seek bar is known; onStop clears it.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text is blanked while the
                    // service is stopped, unless the title already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message changes nothing.
                    String errorText = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
                    if (errorText != null){
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /** Listen for cache changes from the AudioCacheService. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
        }
    }

    /** Set the track as a sound once storage permission is granted, asking for it if needed. */
    private void setAsSoundWithPermission(int requestCode, int index) {
        // The request is stored first so the dialog listener and onRequestPermissionsResult can
        // continue it.
        pendingRequestCode = requestCode;
        pendingIndex = index;
        boolean failed = false;
        // Without storage permission, either a rationale dialog is shown, whose OK makes the
        // request, or the request is made directly; the work then resumes in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            failed = true;
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio288558.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio288558.this,
                                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener onCancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingIndex = -1;
                        }
                    };
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    onClickListener,
                    onCancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio288558.this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        if (!failed) {
            // With permission already granted, the sound is set at once and the pending request
            // cleared.
            switch (requestCode) {
            case 1:
                setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /** Show a permission request with the given message. */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the button id it receives.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /** True if the cached file of the given URL exists. */
    private boolean isCached(String url) {
        // True only with a bound cache service, a non-empty URL and an existing file at the path
        // the service gives for it.
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    private void updateCacheStates() {
        // The previous task is cancelled so only the newest one redraws the list.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new CacheStatusTask();
        // The task reads this activity's fields through this reference, so it must be set before
        // execute.
        cacheStatusTask.activity = this;
        cacheStatusTask.execute();
    }

    /** Update the cache states of the playlist's items. */
    final class CacheStatusTask extends AsyncTask {
        Audio288558 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // The three fields are read once at the start, so a service that connects or
            // disconnects mid-run does not change this pass.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService cacheService = activity.cacheService;
            if (playlist != null && cacheService != null) {
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    // With a service, the item it plays counts as current only if its list matches
                    // this one; otherwise an empty item stands in and matches no row.
                    boolean matches = playlist.matches(audioService.getPlaylist());
                    AudioItem curItem = matches ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurItem = item.isSameAs(curItem);
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // An entry marked complete is downgraded unless the cache storage
                                // is mounted and its file exists.
                                if (cacheItem.complete && !(cacheEnabled && activity.isCached(url))) {
                                    cacheService.setComplete(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed, for
                                // remote items that are not live streams.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                           status == CacheItem.CacheState.STREAMING) && (!matches || !isCurItem)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry is set to STREAMING, PLAYING or PAUSED from
                            // the service. Example: three rows, the service streams row 2 and row
                            // 0 still says PLAYING; row 0 becomes STOPPED, row 2 STREAMING, and
                            // the result is true.
                            if (matches && isCurItem) {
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
                    // Without a service, only the complete flags are checked against the stored
                    // files.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.contains(url) && cacheService.getItem(url).complete
                                    && !(cacheEnabled && activity.isCached(url))) {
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The rows are redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Update the seek bar and the times for the current track. */
    private void updateSeekBar() {
        // Looked up on each call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isCurPlaylistPlaying = audioService != null && isCurrentPlaylistPlaying();
            // The bar is enabled only when this list is the service's. The maximum is the track's
            // duration, and a position of -1 shows as 0.
            if (isCurPlaylistPlaying) {

                // Enable the seek bar and update its range.
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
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
                    // While playing, the updater is posted to run in one second and then repeats
                    // itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Register a listener so the user can change the playback position.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                            // Only the user's drags seek, and only when this list is still the
                            // service's; the time label follows the drag either way.
                            if (fromTouch) {
                                if (audioService != null) {
                                    boolean isSameAudioList = isCurrentPlaylistPlaying();
                                    if (isSameAudioList) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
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
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /** Hide the play and pause buttons depending whether user is listening. */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        // Pause is shown only when playing and this list is the service's; exactly one of the two
        // buttons is visible.
        if (isPlaying) {
            showPause = isCurrentPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Update the shuffle indicator. */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current icon and uses the active color; SEQUENTIAL and any other
            // mode reset the icon and dim it.
            switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /** Show the repeat indicator in the selected color. */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            // ONE_TRACK uses the repeat-one icon in the active color, ALL_TRACKS the plain repeat
            // icon in the active color, and OFF the plain icon dimmed.
            switch (repeatMode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /** Update the seek bar and current time once a second while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends when the service stops playing or the seek bar is cleared by onStop;
            // it does not repost in either case.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /** True if the audio list is the one currently playing in the service. */
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a list matching this one, even if playback is paused or
        // stopped.
        return (audioService != null) &&
               (playlist != null) &&
               playlist.matches(audioService.getPlaylist());
    }

    /** Set and save the shuffle mode, showing the message if given. */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // This list is shuffled in place. The service's list is shuffled only if its order now
        // differs, so when both fields hold the same object it is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean mustShuffle = playlist != null ? !p.hasSameOrder(playlist) : true;
                if (mustShuffle) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored by name in the shared AudioActivity preferences, which getShuffleMode
        // reads back.
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /** Get the saved shuffle mode. */
    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name is read with SEQUENTIAL as the default. The list, the service and
        // SEQUENTIAL are consulted only if no preferences object is returned.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /** Set and save the repeat mode, showing the message if given. */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // The service gets the mode directly, as well as this list and the saved preferences.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /** Get the saved repeat mode. */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name is read with OFF as the default; the fallbacks apply only if no
        // preferences object is returned.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /** True if the device is a phone or its type is unknown. */
    private boolean hasTelephony() {
        // A device with no TelephonyManager counts as a phone; otherwise PHONE_TYPE_NONE means no
        // telephony.
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /** Receive notifications from SetRingtoneService. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
      * Sets the given track as a ringtone, notification sound or alarm sound.
      * @param index Index of the track in our playlist.
      * @param type  One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM
      */
    private void setAsSound(int index, int type) {
        // The checks run in order: mounted external storage, a playlist, a valid item, not a live
        // stream, and a phone for ringtones. Each failure shows its own message.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                            Audio288558.this,
                            getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            Audio288558.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder for locating asset files,
                        // and the RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                        Audio288558.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                    Audio288558.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                Audio288558.this,
                getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /** Name of the given RingtoneManager sound type. */
    private String soundTypeName(int type) {
        String name;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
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

    /** Build the text to share for the given track. */
    private String nowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.title;
            // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a
            // remote item then gets a space and its URI. With no title, the URI alone is used, or
            // the empty string.
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String s = nowPlayingText + " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                    nowPlayingText = s;
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += ' ';
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        }
        // The result is always passed through the listening_to format.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /** Connection to the AudioService. */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder holds a reference to the service, which is read here and kept until
            // onDestroy.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // If the service is already paused, the blink starts at once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                // A service with no list, or an empty one, gets this list without autoplay.
                if (playlist2 == null || playlist2.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(playlist2)) {
                    playlist = playlist2;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist2);
                    }
                }

                // Start playing if playing was requested before the connection.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators are drawn only once the service is bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the last service reference stays in audioService.
            serviceBound = false;
        }
    };

    /** Connection to the AudioCacheService. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The service switches to this screen's cache file before the cache states are
            // checked.
            cacheService.switchCache("Audio288558_cache.dat");
            updateCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so it can be saved and restored in
        // onCreate.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /** Represent the offset of the playhead as a string. */
    private void setCurrentTime(String time) {
        // Found lazily; the blink timer reads the same field.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /** Represent the length of the track as a string. */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /** True if the URL is not the last one found without track info. */
    private boolean isNewHtml(String url) {
        // A null URL counts as not new, so onPrepareDialog shows empty info without a fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    /** Ask the playlist manager to expand the playlist. */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio288558_PlaylistManager.class);
        // A list built from the expander is placed in the manager before the service starts; the
        // intent carries the resource array ids and the save file name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio288558/playlist_772388_703316_288558";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio288558_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288558_track_files);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288558_track_titles);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288558_track_descriptions);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288558_track_types);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288558_playlist.json");
        // The manager is asked to save after expanding, which is why onStop and the EXPANDED
        // broadcast skip their own save.
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    /** Show a short message, reusing one toast. */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One toast is created and reused, so repeated taps replace its text instead of
            // queueing new toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /** Application's display orientation. */
    private int displayRotation = -1;
}
