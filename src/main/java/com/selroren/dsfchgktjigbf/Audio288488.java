/*
 * Runs a music-player screen: a RecyclerView lists the tracks, and play, pause, stop, previous,
 * next, seek, shuffle and repeat changes are applied to a bound audio service whose broadcasts
 * update the title, seek bar and buttons. The playlist is built directly from resource arrays or,
 * when expandable, obtained from a playlist-manager service that reports back through broadcasts;
 * each new list is matched against the service's list so the current track carries over. A second
 * bound cache service holds per-track cache states, which a background task brings in line with
 * playback after each state change. Modes persist in a shared preferences file and the list
 * position in the activity's own preferences; track-info dialog state goes into the instance
 * bundle, while ringtone requests keep their pending code and row in fields across permission
 * dialogs and the settings screen. onStart binds both services and registers the receivers, and
 * onStop saves, unbinds and unregisters them.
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
 * All screen state lives in fields shared by the lifecycle methods, the broadcast receivers, the
 * two service connections and the background cache task; receivers and connections run on the main
 * thread, while CacheSyncTask reads the fields from a worker thread.
 */
public class Audio288488 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Set once in onCreate; the receivers, the connection and the click handlers call
     * recyclerView.getAdapter() directly, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used to save the first fully visible row under listIndex in savePlaylistState and to
     * scroll back to it in refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;

    private static boolean firstRun = true;

    /**
     * -1 means the label id has not been looked up yet; onCreate fills it from AppInfo.getLabelId,
     * and both share actions use it for their fallback text.
     */
    int appLabelId = -1;

    /**
     * Dominant toolbar colour from the swatch callback, applied as the background of the music
     * controls.
     */
    private int toolbarColor;

    /**
     * Taken from the binder's serviceRef in onServiceConnected; null until the first connection
     * and set back to null in onDestroy, so most paths here test it before use.
     */
    private AudioService audioService;
    /**
     * The list this screen shows. Playlist-manager broadcasts replace it, and onServiceConnected
     * swaps in the service's own list object when the two match, after which both sides share one
     * instance.
     */
    private Playlist playlist;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view; saved in onSaveInstanceState
     * while the dialog shows and reapplied in onPrepareDialog when a description is displayed.
     */
    int trackInfoScrollY;
    /**
     * Looked up again on every updateSeekBar call and cleared in onStop, so a view from a previous
     * start is not reused.
     */
    private SeekBar seekBar;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;


    /**
     * Managed-dialog ids: DIALOG_TRACK_INFO shows the result, while DIALOG_TRACK_INFO_PROGRESS is
     * shown during the metadata fetch and starts that fetch from onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Texts for the track-info dialog, written by setTrackInfoFields, read by onPrepareDialog and
     * carried through the instance bundle; a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved under GettingTrackInfo, and a non-null value
     * after a restore makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Compared by hasNewHtml with a stream uri; saved and restored under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * These views are looked up lazily by their setters; titleView is nulled in playTrackAt and
     * onStop so that updateSeekBar writes the now-playing title again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Whether the track list comes from the playlist manager; it selects the load path in
     * onCreate, the file save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean retainingConfig;


    /**
     * The refresh menu item found in onCreateOptionsMenu; null before the menu is built or when
     * the refresh entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested while refreshMenuItem was still null, so
     * onCreateOptionsMenu can show it once the item exists.
     */
    private boolean progressPending;
    /**
     * When false, onCreateOptionsMenu removes the refresh entry; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; cleared by the dialog's OK button
     * and its cancel listener.
     */
    boolean showingTrackInfo;
    private CacheLoader trackLoader;
    /**
     * At most one cache task is kept; updateCacheStates cancels the previous one before starting
     * another.
     */
    private CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing; compared
     * with the no_track string and saved under StatusText.
     */
    private String statusText;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Codes 1 to 3 select the kind of sound and travel both as the permission request code and as
     * pendingRequestCode; REQUEST_WRITE_SETTINGS marks the return from the system write-settings
     * screen.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Set before bindService is called, so onStart and playTrackAt do not bind a second time
     * before onServiceConnected sets serviceBound.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cache service binding; its connection switches the service to this screen's cache file
     * before cache states are computed.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Ringtone request waiting on a permission step; -1 in either field means none, and every
     * refusal, cancel or completion resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * One Toast is kept and its text replaced, so fast toggles of shuffle or repeat update a
     * single toast.
     */
    private Toast toast = null;

    /**
     * Tint for active controls and texts; applyColorTheme overwrites it in onCreate and again when
     * the toolbar swatch arrives.
     */
    private int accentTint = -536870913;

    /**
     * Tint for the shuffle and repeat indicators when they are off, derived from accentTint in
     * applyColorTheme.
     */
    private int inactiveTint = -536870913;



    /**
     * These flags gate both the context-menu entries and their handlers; nothing in this class
     * changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;


    /**
     * Visibility phase of the current-time text, flipped by the blinker on each tick; starting at
     * false makes the first tick hide the text.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted here run on the main thread.
     */
    private final Handler handler = new Handler();


    private int screenRotation = -1;

    /**
     * Shared by all instances; isParentReachable asks it about the material parent.
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();



    /**
     * The parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.selroren.dsfchgktjigbf.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio288488_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    /**
     * Hands newList to the service while keeping the service's place in it. When the service holds
     * a list that differs from the screen's list but matches newList, its current track is located
     * in newList and made current there; the playback state is copied whenever the service holds a
     * list. Nothing happens while the service is unbound or newList is null.
     */
    private void syncPlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist aplist = audioService.getPlaylist();
            if (aplist != null) {
                // Callers assign newList to the playlist field first, so both comparisons here
                // test the service's list against newList itself.
                if (!aplist.isEqualTo(playlist)) {
                    if (!aplist.matches(newList)) {
                        // A service list that neither equals nor matches the new list is left
                        // alone: the service keeps its own list and is not given newList.
                        return;
                    }
                    // Example: the service is at index 2 of a five-track list; if newList holds a
                    // different item at 2 and has that track at 4, indexOf or indexOfUri yields 4,
                    // and newList's current index becomes 4.
                    int aIdx = aplist.getCurrentIndex();
                    int nIdx = -1;
                    // The service's own index is trusted only if it points, in the new list, at
                    // the item the service reports as current. Otherwise the current item is looked
                    // up in the new list, first as an item and then by its uri, because a rebuilt
                    // list may hold new item objects for the same track.
                    if (aIdx == -1 || !AudioItem.areSame(newList.getItem(aIdx),
                        audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            nIdx = newList.indexOf(currentItem);
                            if (nIdx == -1) {
                                nIdx = newList.indexOfUri(currentItem.uri);
                            }
                        }
                    } else {
                        nIdx = aIdx;
                    }
                    // An index of -1, from a track not found in newList, fails isValidIndex, so
                    // newList keeps its own current index.
                    if (newList.isValidIndex(nIdx)) {
                        newList.setCurrentIndex(nIdx);
                    }
                }
                // Copied even when the two lists are equal.
                newList.playerState = audioService.getPlaybackState();
            }
            // Each setPlaylist call in this class is followed by resetting startIndex to 0.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }


    /**
     * Makes position current in the local list and asks the service to play it. The item is read
     * through the adapter, so with no adapter, no item or no service nothing is sent; while the
     * service is unbound the play intent is also used to bind it, otherwise the seek bar is
     * refreshed at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The index moves even when nothing can be played, so the local selection changes
            // regardless.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem aItem = adapter != null ? adapter.getItem(position) : null;
        if (aItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // The play action is taken from the service itself, and TRACK_INDEX carries the
                // row position.
                Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                startIntent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", position);
                startService(startIntent);
                // Clearing titleView makes the next updateSeekBar write the now-playing text into
                // the title again.
                titleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    // The bind reuses the play intent; serviceBindRequested keeps onStart from
                    // binding a second time before the connection arrives.
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }



    /**
     * Shows the current playlist: the first call creates the adapter with this activity as all
     * three listeners, later calls swap the list into the existing adapter. It then scrolls to the
     * row saved under listIndex, or to 0 when none was saved.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    com.selroren.dsfchgktjigbf.R.layout.audio_list_row_audio288488);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's private file, separate from the shared file that
            // holds the shuffle and repeat modes.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int pos = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            // A pending refresh starts the first track only when the service is stopped, or is
            // paused on a different list; a service already paused on the same list is not
            // disturbed. The flag is cleared either way so the check runs once.
            if (refreshPending && playlist != null && audioService != null) {
                Playlist aPlaylist = audioService.getPlaylist();
                boolean serviceHasSame = playlist.matches(aPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasSame)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The saved REPEAT_MODE preference decides the mode, with OFF when nothing is stored;
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a constant name.
     * setRepeatMode writes the same key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences;

        preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
            Context.MODE_PRIVATE);
        if (preferences != null) {
            result = Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same pattern for the shuffle mode, stored under PLAYLIST_MODE with SEQUENTIAL as the default
     * and written by setShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences;

        preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
            Context.MODE_PRIVATE);
        if (preferences != null) {
            result = Playlist.ShuffleMode.valueOf(
                preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Records the list position and, when a playlist exists, its player state and current index in
     * this activity's preferences. Nothing is saved before onCreate has created the layout
     * manager.
     */
    private void savePlaylistState() {
        int pos;
        SharedPreferences prefs;

        if (layoutManager != null) {
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, so 0 is stored and
            // the list reopens at the top.
            if (pos == -1) {
                pos = 0;
            }

            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause returns
                    // or before a refresh calls expandPlaylist.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's result and error
     * actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * True only when the service and the local list both exist and the local list matches the
     * service's list; it gates the service receiver, the seek bar and the play/pause swap, so
     * playback of another list does not drive this screen.
     */
    private boolean isPlaybackActive() {
        boolean result = audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
        return result;
    }

    /**
     * Runs only when both blinker and the time view exist; the view is made visible first so the
     * cycle starts from a shown state.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The time view is forced visible because the blinker may have stopped in its hidden phase.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the playlist manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the
     * manager's current list with the saved modes, sync it to the service and redraw; a loaded
     * list is also written back, a failed load starts an expansion, and expansion results hide the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;

            if ("com.selroren.dsfchgktjigbf.Audio288488.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceHasSame is measured against the old playlist before it is replaced below;
                // it is true when the service has no list or its list matches the old one, and
                // false when there is no service.
                boolean serviceHasSame = false;
                if (audioService != null) {
                    serviceHasSame =
                        audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist);
                }

                // Modes come from preferences, so the last user choice overrides whatever the
                // loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the list through a static holder rather than through the
                // intent.
                Playlist newList = Audio288488_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the list back with the preference modes applied.
                    savePlaylistFile();

                    // audioService is non-null here, because serviceHasSame stays false without a
                    // service.
                    if (serviceHasSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // A service that is paused on this list shows the blinking time at once.
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no list reported as loaded, expandPlaylist builds one from the resource
                // arrays and asks the manager to expand and save it.
                expandPlaylist();
            } else if ("com.selroren.dsfchgktjigbf.Audio288488.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for PLAYLIST_LOADED, without the file save, since the expand
                // request already asked the manager to save, and without the seek bar update.
                boolean serviceHasSame = false;
                if (audioService != null) {
                    serviceHasSame =
                        audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio288488_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceHasSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager has no current list, so the spinner is hidden after
                // any expansion result.
                hideRefreshButton();
            } else if ("com.selroren.dsfchgktjigbf.Audio288488.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.selroren.dsfchgktjigbf.Audio288488.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name, since valueOf throws on other
                // text; only ERROR_EXPANDING has an effect here, hiding the spinner.
                status = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus aStatus = PlaylistStatus.valueOf(status);
                    switch (aStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts on this screen, but only while isPlaybackActive
     * holds, so broadcasts about another list's playback are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int playerTypeValue = 0;

            if (isPlaybackActive()) {
                if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
                    String state =
                        intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
                    playerTypeValue =
                        intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);

                    // The STATE extra has to be present and name a PlaybackState constant;
                    // Enum.valueOf throws on null or unknown text.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // While a track is preparing, the pause button shows, the time stops
                        // blinking and progress restarts at 0:00.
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
                        // A stop resets the bar and time to zero, shows the play button and stops
                        // blinking; the title is cleared unless it currently reads no_track.
                        case Stopped:
                            resetProgressViews();
                            updatePlayPauseVisibility(false);
                            stopBlinking();
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        // Playing refreshes the bar from the service, which also restarts the
                        // once-a-second progress poll.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            break;
                        // Pausing swaps back to the play button and blinks the current time.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            startBlinking();
                            break;
                    }

                    // After any state change every row is redrawn and cache states are recomputed,
                    // because the cache task sets row states from the service's current track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    updateCacheStates();
                } else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // SEEK_POSITION is in the same units as the seek bar's maximum, which
                        // comes from the service's getDuration, and defaults to 0.
                        int seekPosition = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String npText = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
                    // Examples: a missing or empty text shows no_track; a text that arrives while
                    // the service is stopped is blanked unless the title already reads no_track;
                    // any other text is shown as sent.
                    if (npText == null || npText.length() == 0) {
                        npText = getString(R.string.no_track);
                    } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        npText = "";
                    }
                    setTrackTitleText(npText);
                } else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
                    // Error text replaces the title; a missing message leaves the title as it is.
                    String errorMsg =
                        intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitleText(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing the file's maximum age in
     * milliseconds; PlaylistManagerReceiver handles the results.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent pm_ServiceIntent = new Intent("com.selroren.dsfchgktjigbf.Audio288488.PlaylistManager.action.LOAD",
            null, this, Audio288488_PlaylistManager.class);
        pm_ServiceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
            "Audio288488_playlist.json");
        pm_ServiceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(pm_ServiceIntent);
    }



    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True for any non-null text that differs from lastBadHtml; while lastBadHtml is null every
     * non-null text counts as new, and a null text never does.
     */
    private boolean hasNewHtml(String html) {
        boolean result = html != null && !html.equals(lastBadHtml);
        return result;
    }


    /**
     * The list is put into the manager's static holder before the SAVE request starts, since the
     * request itself carries only the file name.
     */
    private void savePlaylistFile() {
        Intent service_intent = new Intent("com.selroren.dsfchgktjigbf.Audio288488.PlaylistManager.action.SAVE",
            null, this, Audio288488_PlaylistManager.class);
        service_intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
            "Audio288488_playlist.json");
        Audio288488_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service_intent);
    }

    /**
     * Connection to the audio service. On connect it refreshes the seek bar, blinks the time for a
     * paused service, reconciles the two playlists and redraws the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service blinks the current time immediately instead of waiting for the next
            // state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist aPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this screen's list without
                // autoplay.
                if (aPlaylist == null || aPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(aPlaylist)) {
                    playlist = aPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(aPlaylist);
                    }
                }

                // A pending refresh starts the first track once and is then cleared.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The icons are redrawn from preferences even when no playlist exists yet.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };


    /**
     * Shows pause only when usePause is true and this screen's list is the service's list;
     * otherwise play is shown. Example: while the service plays another list, play is visible and
     * pause gone even with usePause true.
     */
    private void updatePlayPauseVisibility(boolean usePause) {
        boolean isPause = usePause && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Connection to the cache service; each connect selects this screen's cache file first, so the
     * recomputed states refer to that cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchCache("Audio288488_cache.dat");
            updateCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // trackLoader is dropped together with the connection.
            cacheBound = false;
            trackLoader = null;
        }
    };


    /**
     * Each tick shows or hides the current-time text according to blinkOn and then flips it; the
     * tick timing is kept by BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    /**
     * Polls the service's position into the seek bar and time text, and reposts itself after 1000
     * ms only while the service is playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int value;

            if (audioService != null) {
                if (seekBar != null) {
                    value = audioService.getPosition() ;
                    // A position of -1 means the service reports none; the time then reads 0:00.
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormatter.format(value));
                    } else {
                        seekBar.setProgress(value);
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
     * Replaces any running cache task with a fresh one, so only the newest snapshot of playlist
     * and service state updates the rows.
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
     * Background pass that brings the cache service's per-track states in line with playback:
     * complete flags are checked against files on disk, queued items may start downloading, stale
     * PLAYING or STREAMING states become STOPPED, and the current track gets STREAMING, PLAYING or
     * PAUSED. It returns whether anything changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by updateCacheStates before execute; the task reads the activity's fields from its
         * worker thread.
         */
        Audio288488 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean listChanged = false;

            // The three fields are copied into locals once, so a field replaced during the pass
            // does not switch objects halfway through.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService cacheService = activity.cacheService;
            if (playlist != null && cacheService != null) {
                // Both network settings are read once per pass.
                boolean keepForOffline = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed =
                    NetworkUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean serviceHasSame =
                        playlist.matches(audioService.getPlaylist());
                    // itemIsCurrent is only used together with serviceHasSame, so its value does
                    // not matter while the service plays another list.
                    AudioItem nowPlaying = serviceHasSame ?
                        audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on each item, so a replaced task stops early.
                    for (int ix = 0; ix < count && !isCancelled(); ix++) {
                        AudioItem aItem = playlist.getItem(ix);
                        if (aItem != null) {
                            String url = aItem.uri;
                            boolean itemIsCurrent = aItem.isSameAs(nowPlaying);
                            if (cacheService.contains(url)) {
                                CacheItem cItem = cacheService.getItem(url);
                                if (cItem.complete) {
                                    // A complete entry keeps its flag only when offline keeping is
                                    // on and its file exists. Example: with caching off, every
                                    // complete entry is reset to incomplete.
                                    if (!(keepForOffline && isCachedFile(activity, url))) {
                                        cacheService.setComplete(url, false);
                                        listChanged = true;
                                    }
                                }

                                CacheItem.CacheState status = cItem.state;
                                // Queued items download only when downloading is allowed and the
                                // item is downloadable and not a live stream.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                                        cacheService.download(aItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                    (!serviceHasSame || !itemIsCurrent)) {
                                    cacheService.setStatus(url,
                                        CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // The current item's state is set whether or not the cache already
                            // held it, and each such set counts as a change, so a playing or
                            // paused track triggers a redraw on every pass.
                            if (serviceHasSame && itemIsCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url,
                                            CacheItem.CacheState.STREAMING);
                                        listChanged = true;
                                    } else {
                                        cacheService.setStatus(url,
                                            CacheItem.CacheState.PLAYING);
                                        listChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url,
                                        CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without a service only the complete flags are checked.
                    int count = playlist.size();

                    for (int ix = 0; ix < count && !isCancelled(); ix++) {
                        AudioItem aItem = playlist.getItem(ix);
                        if (aItem != null) {
                            String url = aItem.uri;
                            if (cacheService.contains(url)) {
                                CacheItem cItem = cacheService.getItem(url);
                                if (cItem.complete) {
                                    if (!(keepForOffline && isCachedFile(activity, url))) {
                                        cacheService.setComplete(url, false);
                                        listChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask passes an Object to onPostExecute.
            return new Boolean(listChanged);
        }


        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean listChanged = (Boolean)result;
            if (!isCancelled() && listChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * A null or empty uri, or no bound cache service, counts as not cached; otherwise the answer
     * is whether a file exists at the service's path for that uri.
     */
    private static boolean isCachedFile(Audio288488 activity, String fromUri) {
        boolean result = activity.cacheService != null && fromUri != null && fromUri.length() > 0 &&
            new File(activity.cacheService.getFilePath(fromUri)).exists();
        return result;
    }

    /**
     * Handles the control buttons. Play hands the list to the service and plays its current index;
     * pause and stop send the service's actions; previous and next go through the service while it
     * plays this list and otherwise only move the local index; shuffle toggles and repeat cycles
     * through its three modes.
     */
    @Override
    public void onClick(View view) {
        int id;
        Intent serviceIntent;

        if (view != null) {
            id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // While another list plays, previous and next move only the local selection and
                // redraw the rows; with no playlist a toast is shown.
                if (isPlaybackActive()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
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
                if (isPlaybackActive()) {
                    serviceIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(serviceIntent);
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
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                // for each step.
                Playlist.RepeatMode mode = getRepeatMode();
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

    /**
     * Applies a shuffle mode to the local list and the service's list, redraws the icon, saves the
     * mode under PLAYLIST_MODE and shows the toast when one is given. SHUFFLE reorders the lists;
     * SEQUENTIAL only changes the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast_message) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist aPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (aPlaylist != null) {
            aPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = false;
                if (playlist != null) {
                    // The service's list is shuffled only when hasSameOrder reports an order
                    // different from the local list, or when there is no local list.
                    doShuffle = !aPlaylist.hasSameOrder(playlist);
                } else {
                    doShuffle = true;
                }
                if (doShuffle) {
                    aPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
            Context.MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null, so they change the mode without a toast.
        if (toast_message != null && toast_message.length() > 0) {
            showToast(toast_message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and applies the accent tint; SEQUENTIAL and any other
     * mode restore the plain shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton v;

        v = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (v != null) {
            switch (mode) {
                case SEQUENTIAL:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    v.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both with
     * the accent tint; OFF and any other mode use the plain drawable with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView v;

        v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (mode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    v.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the local list, then redraws the icon, saves
     * REPEAT_MODE and shows the toast when given; unlike shuffle, the service is told directly
     * rather than through its list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast_message) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
            Context.MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast_message != null && toast_message.length() > 0) {
            showToast(toast_message);
        }
    }

    /**
     * Reuses one Toast so a new message replaces the one on screen; null or empty text shows
     * nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Return from the write-settings screen: the result code is not used, the permission is
     * checked again, and a pending request either continues to the storage-permission step or is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Settings.System.canWrite exists from API 23; on older versions this check answers true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {

            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the pending request, then asks through a dialog whether to open the system
     * write-settings screen; OK opens it and onActivityResult continues afterwards, while Cancel
     * or dismissal clears the pending request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen show this app's entry.
                        intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener,
            cancelListener);
    }

    /**
     * False only when a telephony manager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as having phone service.
     */
    private boolean hasPhoneService() {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Second step of setting a sound: without storage permission it either shows the rationale
     * dialog or requests the permission directly, and onRequestPermissionsResult finishes the job;
     * with permission it sets the sound at once and clears the pending request.
     */
    private void requestStoragePermissionAndSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        boolean hasWritePermission =  ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasWritePermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode holds the code stored at the top of this
                                // method.
                                ActivityCompat.requestPermissions(Audio288488.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener,
                    cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
            // TYPE_ALARM; any other code sets nothing.
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM:
                    setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The granted kind of sound is set for the track stored in pendingTrackIndex. The pending
     * request is cleared afterwards, whether or not permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grantResults array counts as refused; codes other than the three sound requests
        // go to the base class.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Builds the options menu: share is pinned as an action with its icon or removed, and the
     * refresh entry is kept only when needRefreshAction is true, in which case a spinner requested
     * earlier is shown now. The base class's three-argument variant gives the result.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;
        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);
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
            if (progressPending) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;
        MenuItem item;
        SubMenu subMenu;

        // Checks the radio entry for the current shuffle mode each time the menu is about to show.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // The repeat entry defaults to off and is switched to single or all by the saved mode.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                id = R.id.repeat_mode_off;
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
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options items. Repeat entries need a playlist; sharing builds text from the
     * service's current track or the local selection; refresh saves the list position and starts
     * an expansion; shuffle entries leave result false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        String shareText;

        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.share:
                shareText = "";
                // While the service has a track, the text is listening_to around the now-playing
                // text unless that is empty or no_track, followed by a space and the uri for a
                // remote item.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem aItem = audioService.getCurrentItem();
                    if (aItem != null) {
                        if (aItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += aItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                // With no text built, the share falls back to listening_to around the app's label.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list can reopen at the same
                // row.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent output_service_intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(output_service_intent);
                }
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the track context menu: the item id is the track position and the group id picks the
     * action. Groups 1 to 3 set the ringtone, notification or alarm sound after the permission
     * steps, 4 shares, 6 fetches track info, 11 to 13 download or cancel, 14 and 15 play, 16 to 18
     * pause, stop or restart the current track, and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        final int position = item.getItemId();
        Intent intent;
        Intent cacheIntent;
        String shareText;
        AudioItem aItem;

        if (position != -1) {
            result = true;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // The write-settings check comes first; once that is granted, the
                        // storage-permission step runs and finally the sound is set.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(PERMISSION_REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsAndSet(PERMISSION_REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsAndSet(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(PERMISSION_REQUEST_SET_ALARM, position);
                        } else {
                            requestWriteSettingsAndSet(PERMISSION_REQUEST_SET_ALARM, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            aItem = playlist.getItem(position);
                            if (aItem != null) {
                                shareText = buildTrackLabel(aItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                        AppInfo.getLabel(this, appLabelId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        aItem = playlist.getItem(position);
                        if (aItem != null) {
                            aItem.type.isLiveStream();
                            pendingTrackItem = aItem;
                            // The progress dialog's onPrepareDialog starts the fetch for
                            // pendingTrackItem.
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        aItem = playlist.getItem(position);
                        if (aItem != null) {
                            // Only downloadable, non-live items are fetched; group 11 passes true
                            // as the last download argument and as AUTOPLAY, group 12 passes
                            // false.
                            if (aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(aItem.uri, false, true);
                                } else {
                                    cacheIntent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                    cacheIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", aItem.uri);
                                    cacheIntent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        aItem = playlist.getItem(position);
                        if (aItem != null) {
                            if (aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(aItem.uri, false, false);
                                } else {
                                    cacheIntent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                    cacheIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", aItem.uri);
                                    cacheIntent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if (cacheService != null) {
                            aItem = playlist.getItem(position);
                            if (aItem != null) {
                                cacheService.cancelDownload(aItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when this list is the service's list and the
                        // chosen row is its current track.
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                case 18:
                    // Restart: for the service's current track, playback seeks to 0 and the cached
                    // progress is reset; for any other track only the cached progress is reset,
                    // and only while the cache service is bound.
                    if (audioService != null && playlist != null) {
                        boolean serviceHasSame = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                        boolean changed = false;
                        if (serviceHasSame) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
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
                        aItem = playlist.getItem(position);
                        if (aItem != null) {
                            // Deletion goes through the bound cache service, or through a DELETE
                            // intent when it is not bound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(aItem.uri);
                            } else {
                                cacheIntent =
                                    new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", aItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Negative positions are ignored; any other row starts playback of that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a valid row: the title header and a track-info entry when the
     * item exists, then the permitted sound and share entries, each using the row position as item
     * id and the group id that onContextItemSelected switches on.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem aItem;

        if (playlist != null && playlist.isValidIndex(position)) {
            aItem = playlist.getItem(position);
            if (aItem != null) {
                menu.setHeaderTitle(aItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds share text for one track: the title with artist, album and year in brackets when
     * present, then the uri for remote items, or the uri alone without a title, all wrapped in the
     * listening_to string. Example: title Song, artist Band, no album, year 1999 and a local file
     * give listening_to around Song (Band, 1999).
     */
    private String buildTrackLabel(AudioItem aItem) {
        String result = "";

        if (aItem != null) {
            if (aItem.title != null && aItem.title.length() > 0) {
                result = aItem.title;

                String artist = aItem.artist;
                String album = aItem.album;
                String year = aItem.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // The bracket lists the present fields in order, separated by commas: artist,
                // album, year; with only an album and a year it reads (album, year).
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (aItem.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += aItem.uri;
                }
            } else {
                if (aItem.uri != null && aItem.uri.length() > 0) {
                    result = aItem.uri;
                }
            }
        }
        // Even an empty result is wrapped, so a null item still yields listening_to around an
        // empty string.
        result = getString(R.string.listening_to, result);
        return result;
    }


    /**
     * Zeroes the seek bar and the current time, looking the bar up again if onStop cleared it.
     */
    private void resetProgressViews() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }


    /**
     * Reconnects the seek bar to the service: it is enabled only while this list is the service's,
     * with its maximum set to the track duration, progress and time texts from the service, the
     * progress poll started while playing, and a listener that seeks on user drags; otherwise the
     * bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when titleView is null, that is on first use or
                    // after playTrackAt or onStop cleared it.
                    if (titleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int value = audioService.getDuration();
                    if (value != -1) {
                        setTotalTimeText(TimeFormatter.format(value));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                        // User drags always update the time text but seek the service only while
                        // this list is active; programmatic progress changes are ignored.
                        if (byUser && audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play/pause pair follows whether the service is playing right now.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Creates the managed dialogs: the info dialog keeps its inflated view in trackInfoView and
     * clears showingTrackInfo on OK or cancel; the progress dialog, when cancelled, cancels the
     * running fetch and removes itself so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog result = null;
        ProgressDialog pd;

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling before a task exists leaves the dialog and the pending item
                        // as they are.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                result = pd;
                break;
        }

        if (result == null) {
            result = super.onCreateDialog(dialogId);
        }
        return result;
    }

    /**
     * Fills dialogs each time they are shown. The info dialog gets its title, falling back to
     * track_has_no_title, and each optional section; the progress dialog starts the metadata fetch
     * for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        TextView textView;
        View labelView;
        View lineView;
        final ScrollView scrollView;

        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, trackInfoShoutcast and description follow the same rule:
                // non-empty text shows heading, line and text, otherwise all three are GONE.
                labelView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the newly set text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_TRACK_INFO_PROGRESS) {
            if (pendingTrackItem != null) {
                final AudioItem trackItem = pendingTrackItem;
                AssetFileDescriptor aFile;
                TrackInfoLoadedCallback callback;

                // For live streams the uri goes to MetadataFetchTask only when hasNewHtml accepts
                // it; otherwise the info dialog opens at once with TrackInfo2.empty(), which
                // setTrackInfoFields treats as no metadata.
                if (trackItem.type.isLiveStream()) {
                    String html = trackItem.uri;
                    if (hasNewHtml(html)) {
                        pendingTrackItem = trackItem;
                        TrackResultListener listener = new TrackResultListener(this, trackItem);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        pendingInfoTask = fetchTask;
                        fetchTask.execute(html);
                    } else {
                        showTrackInfo(trackItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    callback = new TrackInfoLoadedCallback(this, trackItem);
                    // Asset tracks are opened from the app's assets, prefixed with the playlist
                    // folder when it has one. Example: folder music and uri a.mp3 open
                    // music/a.mp3.
                    if (trackItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        pendingInfoTask = task;
                        try {
                            String assetName = trackItem.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            aFile = getAssets().openFd(assetName);
                            task.execute(aFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoReadyTask(this, trackItem));
                            }
                        }
                    } else {
                        // Other tracks are read by FileMetadataTask from their uri.
                        FileMetadataTask task = new FileMetadataTask(callback);
                        pendingInfoTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            } else {
                // With no pending item, TrackInfoFailedTask is posted instead.
                if (handler != null) {
                    handler.post(new TrackInfoFailedTask(this));
                }
            }
        }
    }




    /**
     * Each text setter looks its view up once and keeps it; a missing view makes the call do
     * nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even without a title view, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }



    /**
     * The list position and playback state are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }



    /**
     * Fills the dialog texts. With metadata, the title gains the song title after two line breaks
     * when that is non-empty, and trackInfoShoutcast gets five lines: online or offline, current
     * and unique listeners, peak, maximum and bitrate. A null info or the TrackInfo2.empty()
     * object, compared by reference, leaves only the item title. Artist, album and year are always
     * emptied and the description comes from the item.
     */
    private void setTrackInfoFields(AudioItem item, TrackInfo2 info) {
        if (info != null && info != TrackInfo2.empty()) {
            String lineBreak = System.getProperty("line.separator");
            String description = info.getSongTitle();

            // Example: item title Radio and song title Tune give Radio, a blank line, then Tune.
            if (description.length() > 0) {
                trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            String status = getString(info.online != 0 ? R.string.metadata_status_online :
                R.string.metadata_status_offline);
            String s = status;
            s += lineBreak;
            s += getString(R.string.metadata_current_listeners,
                info.currentListeners, info.uniqueListeners);
            s += lineBreak;
            s += getString(R.string.metadata_peak_listeners,
                info.peakListeners);
            s += lineBreak;
            s += getString(R.string.metadata_max_listeners,
                info.maxListeners);
            s += lineBreak;
            s += getString(R.string.metadata_bitrate,
                info.bitrate);
            trackInfoShoutcast = s;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // The steps of showTrackInfo that the track-info helpers (TrackInfoLoadedCallback,
    // TrackInfoReadyTask) take one by one: the pending task, the pending item, the scroll position.
    void clearTrackInfoToDisplay() {
        pendingInfoTask = null;
    }

    /**
     * Clears only the pending item; the pending task is left as it is.
     */
    void resetTrackInfoRequest() {
        pendingTrackItem = null;
    }

    /**
     * Only resets trackInfoScrollY to 0, so the next info dialog opens at the top.
     */
    void setStreamTypeFromArtistOrAlbum() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending request at once, then posts the dialog steps to the main handler: the
     * progress dialog is removed, the fields are filled, the scroll is reset and the info dialog
     * is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfoFields(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * Returns audio_event: Audio lower-cased, followed by _event.
     */
    private static String getEventName() {
        String name = "Audio";
        name = name.toLowerCase() + "_event";
        return name;
    }

    /**
     * With the refresh item present its action view becomes the progress layout; otherwise
     * progressPending keeps the request until onCreateOptionsMenu finds the item.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any pending spinner request.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Rebuilds the playlist from the resource arrays: a list with this screen's path, the saved
     * modes and this class name is placed in the manager's static holder, and an EXPAND request
     * names the four resource arrays and the JSON file and asks for a save afterwards. The spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent;
        Playlist.PlaylistExpander expander;

        serviceIntent = new Intent("com.selroren.dsfchgktjigbf.Audio288488.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio288488_PlaylistManager.class);

        expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio288488/playlist_772388_703316_288488";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio288488_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288488_track_files);
        serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288488_track_titles);
        serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288488_track_descriptions);
        serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288488_track_types);
        serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
            "Audio288488_playlist.json");
        serviceIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        showRefreshButton();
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the music controls, wires the buttons and the list, restores the saved dialog and
     * title state, then gets the playlist: from the playlist manager when it is expandable,
     * directly from the resource arrays otherwise, and not at all while the manager is still busy.
     * It ends by routing volume keys to the music stream, loading the content ad, reading the
     * display rotation and applying the default colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Playlist.PlaylistExpander expander;

        setToolbarTitle(R.string.Audio288488_activity_title);

        ViewStub aStub = (ViewStub)findViewById(R.id.music_controls);
        if (aStub != null) {
            aStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            aStub.setInflatedId(-1);
            View aView = aStub.inflate();
            if (aView == null) {
                // Without an inflated view the stub is hidden.
                aStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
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
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        boolean creatingTrackInfoDialog = false;

        // Restores the track-info dialog state, the title text and the refresh flags; a saved
        // pending item marks that its dialog is being recreated.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                creatingTrackInfoDialog = true;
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
                setTrackTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // A new load or build starts only when the manager is neither loading nor expanding.
        if (!Audio288488_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio288488_track_types, R.array.Audio288488_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is one day; while a track-info dialog is showing or being
                // recreated, 0 is passed instead.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || creatingTrackInfoDialog) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built in place from the four resource arrays and shown
                // at once, with no manager round trip.
                expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio288488/playlist_772388_703316_288488";
                expander = expander.fromResources(this,
                    R.array.Audio288488_track_files,
                    R.array.Audio288488_track_titles,
                    R.array.Audio288488_track_descriptions,
                    R.array.Audio288488_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the flags are computed only on a fresh start, since a
            // restore brought them back from the bundle; an expansion in progress shows the
            // spinner again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio288488_track_types, R.array.Audio288488_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio288488_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so the accent comes from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Cancels a running metadata fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Saves the dialog, title and refresh state that onCreate reads back. The scroll offset is
     * taken from the live dialog and written only while it shows; otherwise onCreate's default of
     * 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        View v;

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Binds the audio service with a START intent unless it is already bound or a bind is pending,
     * binds the cache service, registers each receiver that is not registered yet, and refreshes
     * the seek bar from whatever service is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START",
                null, this, AudioService.class);
            startIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; its connection switches to this screen's cache
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }


        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288488.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288488.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288488.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service has not connected yet, onServiceConnected repeats this update.
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the receivers, stops blinking and clears the
     * kept title and seek views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio288488_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // serviceBindRequested is cleared so the next onStart binds again.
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        stopBlinking();

        titleView = null;
        seekBar = null;

        hideRefreshButton();

    }

    /**
     * On return to an expandable list the ad is refreshed and the manager's stored status picks
     * the reload: EXPANDED expands again, SAVED loads the file with a one-day age limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio288488_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * -1 means no dominant colour, so the controls' background stays as it is; the accent is
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int accentColor) {
        if (dominantColor != -1) {
            toolbarColor = dominantColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(accentColor);
    }

    /**
     * Picks accentTint and inactiveTint and paints the controls. A -1 accent takes the text colour
     * of the toolbar theme when that theme resolves, otherwise the given colour is used;
     * inactiveTint starts equal to accentTint and becomes the theme's secondary colour for it when
     * the theme resolves. Play, pause, previous, next and the time and title texts get the accent,
     * the shuffle and repeat indicators the inactive tint.
     */
    private void applyColorTheme(int accentColor) {
        int toolbarTheme;

        if (accentColor == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            accentTint = accentColor;
        }

        inactiveTint = accentTint;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme),
                accentTint);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentTint);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentTint);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentTint);
        }
    }

    /**
     * Sends one track to SetRingtoneService as the given kind of sound after checking that
     * external storage is mounted, the position holds an item, the item is not a live stream and,
     * for a ringtone, that the device has phone service; each failed check shows a toast instead.
     */
    private void setRingtoneOfType(int pos, final int type) {
        final String extStorage = Environment.getExternalStorageState();
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(extStorage);
        if (hasExternalStorage) {
            if (playlist != null) {
                AudioItem aItem = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (aItem != null) {
                    if (aItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean canDoNow = hasPhoneService() ||
                            type != RingtoneManager.TYPE_RINGTONE;
                        if (canDoNow) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", aItem);
                            serviceIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the three sound types for toast messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String result;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }
}
