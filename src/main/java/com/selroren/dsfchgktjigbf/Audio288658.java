/*
 * Shows one fixed playlist of audio tracks in a list with transport controls, and plays it through
 * a bound AudioService while a bound AudioCacheService tracks downloaded copies. At creation the
 * playlist is built from resource arrays or requested from the playlist manager service; its
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace the shown list and hand it to the audio
 * service through syncPlaylist. Audio service broadcasts then drive the seek bar, time labels,
 * title and play or pause buttons, but only while the service holds a playlist matching the shown
 * one. Per-track context menus start ringtone, share, track-info and cache actions, with ringtone
 * requests passing through a settings-permission and storage-permission chain held in the pending
 * fields. onStart binds both services and registers the receivers, onStop undoes all of it, and
 * shuffle and repeat modes persist in shared preferences.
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

public class Audio288658 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.TrackContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it, with the "material"
     * argument, whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the app label resource has not been looked up yet; onCreate fills it through
     * AppInfo.getLabelId, and the share actions use that label as their fallback text when no
     * track text can be built.
     */
    int appLabelId = -1;

    /**
     * Set by onToolbarSwatchReady from the header swatch colour and painted as the background of
     * the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Ringtone type and track position chosen in the context menu, kept while a confirm dialog,
     * the system write-settings screen or a permission request is pending; -1 in either field
     * means nothing is pending. The type uses 1, 2 and 3 for ringtone, notification and alarm, as
     * mapped in requestRingtone, and doubles as the permission request code.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * The list shown in the RecyclerView; it is replaced when the playlist manager broadcasts a
     * loaded or expanded list, and by the service's own instance when onServiceConnected finds a
     * matching playlist there.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private String statusText;
    private ImageButton playButton, pauseButton;
    /**
     * Overwritten in every onStart with the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null until serviceConnection reports the connection and set to null again in onDestroy;
     * nearly every playback path checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect; serviceBinding
     * is set when bindService is called, so onStart does not bind a second time while a bind is
     * still pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Tracks the cache service binding so onStart binds it only once and onStop unbinds only what
     * is bound.
     */
    private boolean cacheBound;

    /**
     * The running track-info task, kept so cancelling the progress dialog or destroying the
     * activity can cancel it; showTrackInfo and the task callbacks clear it when they finish.
     */
    TrackInfoTask metadataTask;
    /**
     * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    View trackInfoView;
    /**
     * True while the track-info dialog is open; it is saved across recreation and, with a pending
     * item, makes onCreate load the playlist with a maximum age of zero.
     */
    boolean showingTrackInfo;
    /**
     * Text shown in the track-info dialog, filled by setTrackInfo and the tag callback and saved
     * in onSaveInstanceState so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll position of the description in the track-info dialog; reset to 0 whenever
     * new info is shown and restored by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * URI of the last live stream whose status page gave error -1 or -3; written from the fetch
     * listener's onError and read by isNewBadHtml, so asking again for that stream shows empty
     * info without a new fetch.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info dialog 3 is fetching; stored by the context menu, parcelled under
     * "GettingTrackInfo" and cleared once info is shown or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * Colour filters for the transport icons and text; the initial values are replaced by
     * applyThemeColors in onCreate and again when the toolbar swatch arrives.
     */
    private int primaryTint = -536870913;
    private int accentTint = -536870913;

    /**
     * Each flag gates both adding the matching context-menu entry and handling it in
     * onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;

    /**
     * allowShare gates the per-track share entry; showShareAction decides whether the options-menu
     * share item stays and is shown as an action.
     */
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * refreshItem is the options-menu refresh item, null when the menu is not built or refresh is
     * not wanted; refreshPending remembers a request to show the refresh animation made before
     * that item existed.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    /**
     * needRefreshAction keeps the refresh item in the menu; playlistExpandable says the playlist
     * comes from the manager service, which also enables saving in onStop and reloading in
     * onRestart.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;

    /**
     * When true, refreshList or onServiceConnected starts track 0 and then clears it; onCreate
     * resets it to false.
     */
    private boolean pendingRefresh;

    /**
     * Row container of the playlist and its layout manager; saveListState reads the first fully
     * visible row from the manager and refreshList scrolls back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Flipped on each blinkTimer tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity; track-info results are moved onto that thread through it.
     */
    final private Handler handler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    /**
     * The one cache check allowed to run; updateCacheStates cancels the previous task before
     * starting another, and onStop cancels it.
     */
    private CacheCheckTask cacheCheckTask;

    /**
     * Single Toast reused by showToast so a new message replaces the text of the shown one instead
     * of queuing another.
     */
    private Toast toast = null;

    /**
     * Builds the "listening to" line for a track, used for per-track sharing and as a share
     * fallback. A titled item gets its non-empty artist, album and year in parentheses, joined by
     * ", " in that order; remote items also get their URI. An item without title falls back to its
     * URI. A null item formats the resource with an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String itemText = "";
        String str;

        if (item != null) {
            itemText = item.title;
            if ((itemText != null) && (itemText.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses appear only when at least one of the three fields is non-empty.
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // title "Song" with only album "B" gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    str = itemText + " (";
                    if (hasArtist) {
                        str += artist;
                        if (hasAlbum) {
                            str += ", " + album;
                        }
                        if (hasYear) {
                            str += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        str += album;
                        if (hasYear) {
                            str += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        str += year;
                    }
                    str += ")";
                    itemText = str;
                }

                // Remote items carry their URI after a space, so "Song (A)" for a remote item
                // becomes "Song (A) " followed by the URI.
                if (item.isRemote()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            }
            else {
                // Without a title the URI alone is used, or an empty string when the URI is null
                // or empty.
                String uri = item.uri;
                itemText = ((uri != null) && (uri.length() > 0)) ? item.uri : "";
            }
        }
        // The collected text is placed into the listening_to format string.
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Receives the result broadcasts of SetRingtoneService; onStart registers it for RINGTONE_SET
     * and ERROR and onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Sets a ringtone once WRITE_EXTERNAL_STORAGE is held. The choice is stored in the pending
     * fields first, because the permission paths finish later in onRequestPermissionsResult, which
     * reads pendingTrackIndex. The ringtone type 1, 2 or 3 is passed as the request code so that
     * callback knows which kind was asked for.
     */
    private void requestRingtone(int ringtoneType, int selectedIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = selectedIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, a confirm dialog explains it first; only OK goes
            // on to the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type becomes the request code, matching the
                                        // cases 1 to 3 in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio288658.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    // Cancel or any other button drops the pending request, so a
                                    // later settings or permission callback finds nothing to
                                    // resume.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                // No rationale needed: the permission is requested at once with the type as
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // Permission already held: map 1, 2 and 3 onto the RingtoneManager constants; any
            // other value does nothing. Example: a choice from the notification entry arrives as 2
            // and becomes TYPE_NOTIFICATION.
            switch (ringtoneType) {
                case 1:
                    setRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is done here, so the pending fields go back to -1.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts a fresh cache check; runs when the cache service connects and after every playback
     * state change received from the audio service.
     */
    private void updateCacheStates() {
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
        }
        cacheCheckTask = new CacheCheckTask();
        // The task reads playlist and both services through this reference rather than holding its
        // own copies.
        cacheCheckTask.activity = this;
        cacheCheckTask.execute();
    }

    /**
     * Background pass over the shown playlist that brings cache entries into line with files on
     * disk and with the player. It returns true when any entry was changed, and onPostExecute then
     * redraws the rows.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio288658 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result = false;

            // Fields are read once into locals, so a service reference changing during the pass
            // does not switch services halfway through the loop.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService audioCacheService = activity.audioCacheService;
            // Without a playlist or a bound cache service nothing is checked and the result stays
            // false.
            if ((playlist != null) && (audioCacheService != null)) {
                boolean cacheAllowed = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (audioService != null) {
                    // samePlaylist holds when the audio service holds this list; otherwise the
                    // current track is an empty item, and the checks below that need samePlaylist
                    // do not fire.
                    boolean samePlaylist =
                            playlist.matches(audioService.getPlaylist());
                    boolean isCurrent;
                    String uri;

                    AudioItem currentTrack = samePlaylist ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int n = playlist.size();
                    // Checks isCancelled on every step, so a newer updateCacheStates or onStop
                    // ends the pass early.
                    for (int index = 0; (index < n) && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            uri = item.uri;
                            isCurrent = item.isSameAs(currentTrack);
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A complete entry is checked against its file. With caching
                                // disabled the file stays null, so the entry is marked incomplete
                                // as if the file were gone; for example, a complete entry whose
                                // file was deleted gets setComplete(uri, false) and result true.
                                if (cacheItem.complete) {
                                    File file = null;

                                    if (cacheAllowed) {
                                        file = ((audioCacheService != null) &&
                                                (uri != null) && (uri.length() > 0))
                                                ? new File(audioCacheService.getFilePath(uri))
                                                : null;
                                    }
                                    if ((file == null) || !file.exists()) {
                                        // Cached file no longer exists.
                                        audioCacheService.setComplete(uri, false);
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are restarted only when downloads are allowed and
                                // the item is downloadable and not a live stream; other queued
                                // entries stay as they are.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!samePlaylist || !isCurrent) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; other service states
                            // leave the entry unchanged.
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    String uri;

                    int n = playlist.size();
                    for (int index = 0; (index < n) && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            uri = item.uri;
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    File file = null;

                                    if (cacheAllowed) {
                                        file = ((audioCacheService != null) &&
                                                (uri != null) && (uri.length() > 0))
                                                ? new File(audioCacheService.getFilePath(uri))
                                                : null;
                                    }
                                    if ((file == null) || !file.exists()) {
                                        // Cached file no longer exists.
                                        audioCacheService.setComplete(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task must not touch the list, which may belong to a newer check or a
            // stopped activity.
            if (isCancelled()) {
                return;
            }

            // The boolean from doInBackground; only a change forces a full redraw of the rows.
            if ((Boolean) result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
     * Handles the playlist manager's results: a loaded or expanded list replaces the shown one, a
     * missing saved list starts an expansion, and an expansion error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service holds no playlist or
                // one matching the list shown so far, so only then does the service adopt the new
                // list below.
                boolean playAfterSync = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist)));
                // Modes are read from preferences, not from the loaded list, so the user's current
                // shuffle and repeat choice overrides whatever the saved file held.
                Playlist.RepeatMode repeatMode = Audio288658.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio288658.this.getShuffleMode();

                // The manager hands over the result through its static current playlist rather
                // than through the intent.
                Playlist lPlaylist = Audio288658_PlaylistManager.getCurrentPlaylist();
                if (lPlaylist != null) {
                    playlist = lPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before refreshList so the selected row already reflects
                    // the service's current track when the rows are drawn.
                    syncPlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list back through the manager so the saved file carries
                    // the modes just applied.
                    savePlaylistState();

                    if (playAfterSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setupSeekBar();

                    // If the service holds this list and is paused, the time label resumes
                    // blinking, since the new list came in without a state broadcast.
                    if ((audioService != null) && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt through the manager's
                // expansion.
                expandPlaylist();
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded list, except that the manager saves the result itself
                // when SAVE_AFTER_EXPANDING is set, and the seek bar and blink state are not
                // refreshed here.
                boolean playAfterSync = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = Audio288658.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio288658.this.getShuffleMode();

                Playlist lPlaylist = Audio288658_PlaylistManager.getCurrentPlaylist();
                if (lPlaylist != null) {
                    playlist = lPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playAfterSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops even when the manager has no playlist to hand over.
                stopRefreshAnimation();
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; valueOf throws IllegalArgumentException for
                // a name PlaylistStatus does not declare.
                String statusString = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expansion failure is acted on, by ending the refresh animation
                        // started in expandPlaylist.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies audio service broadcasts to the transport area. Every broadcast is ignored while the
     * service holds a playlist other than the shown one, so another screen's playback does not
     * move this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
                    // State changed between playing, paused, preparing, stopped, etc.
                    String stateString = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
                    intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);

                    // The state extra is an enum name; valueOf throws for an unknown name.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Paused:
                            // Paused: the play button returns and the current-time label starts
                            // blinking.
                            updatePlayControls(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        case Playing:
                            // Playing: setupSeekBar reads duration and position and starts the
                            // one-second polling; the blink stops and the label is left visible,
                            // because stopping may leave it in its hidden phase.
                            setupSeekBar();
                            updatePlayControls(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Stopped:
                            // onStop clears seekBar, so it is looked up again before the reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayControls(false);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked unless it already shows the no-track text.
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                // Preparing shows the new track's text at once and resets the
                                // position, since playback has not produced a position yet.
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayControls(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        default:
                            break;
                    }
                    // Any state change redraws the rows and reruns the cache check so row states
                    // follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    updateCacheStates();
                }
                else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
                    // Current position within the track has changed.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        // The service reports the position with the broadcast, so the label moves
                        // even between the one-second polls.
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Now currently playing track or text has changed.
                    String nowPlayingText = intent.getStringExtra(
                            "com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track text; a non-empty text received while the
                    // service is stopped blanks the title unless it already shows the no-track
                    // text.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // Errors replace the track title; a broadcast without a message changes
                        // nothing.
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the audio service after bindService. It stores the service, fills the seek bar and
     * reconciles the shown playlist with the one the service holds before updating the mode
     * indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; get returns the AudioService the
            // activity talks to directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            setupSeekBar();
            AudioService.PlaybackState state = audioService.getPlaybackState();
            // A service that is already paused gets the blinking time label, since no state
            // broadcast arrives for the existing state.
            if (state == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A non-empty service playlist matching the shown one replaces the shown list, so
                // the screen and the service share one object and one current index.
                if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
                    if (playlist.matches(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else {
                    // An empty or missing service playlist is filled with the shown one; a
                    // non-empty service playlist that does not match is left alone and not
                    // adopted.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh waiting for the service starts the first track now.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, points it at this screen's cache file and then starts a cache
     * check, since the check needs the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("Audio288658_cache.dat");
            updateCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // cacheLoader is dropped with the connection.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Alternates the current-time label between visible and invisible on each tick while paused.
     * Every place that stops the timer also sets the label back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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

    /**
     * Polls the service position and reposts itself every 1000 ms only while the service is
     * playing, so a pause or stop ends the loop at the next tick.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar is given -1 and the label
                    // reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio288658.this.seekRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * True when the service is bound and holds a playlist matching the shown one; this means the
     * service holds this list, not that audio is playing.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.matches(audioService.getPlaylist())));
    }

    /**
     * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE returns false, which
     * hides the ringtone entry and refuses ringtones in setRingtone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below Android M there is no per-app write-settings grant, so true is returned; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * Stores the pending choice, asks for confirmation and on OK opens the system write-settings
     * screen for this package with request code 50; onActivityResult resumes the request.
     */
    private void requestWriteSettings(int ringtoneType, int selectedIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = selectedIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Request code 50 comes back from the write-settings screen. If the grant is now present and
     * both pending values are set, the ringtone request runs again, which can still ask for
     * storage permission; if not granted, the pending choice is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    requestRingtone(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // Synchronize the service's playlist after loading or expanding.
    private void syncPlaylist(Playlist playlist) {
        // Nothing is synced without a bound service or a list.
        if ((audioService != null) && (playlist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // When the service list equals the shown list field, the selection is kept and
                // only the player state is copied.
                if (!audioPlaylist.isEqualTo(this.playlist)) {
                    // A service list unrelated to the new one is left alone: the method returns
                    // before setPlaylist, so the service keeps playing its own list.
                    if (!audioPlaylist.matches(playlist)) {
                        return;
                    }

                    // Keep the current track selected in the new list.

                    int selectedIndex = audioPlaylist.getCurrentIndex();
                    // The service's current index is kept only if it points, in the new list, at the
                    // playing item. Otherwise the item is searched for in the new list, first by
                    // identity and then by URI; -1 leaves the selection unchanged.
                    if ((selectedIndex == -1) ||
                            !AudioItem.areSame(playlist.getItem(selectedIndex),
                                    this.audioService.getCurrentItem())) {
                        // Example: the service's current index 3 points at item X, the new list
                        // has another item at 3 and X at 5, so indexOf returns 5; if X is a
                        // different object with the same URI, indexOfUri finds 5 instead.
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        selectedIndex = -1;
                        if (currentItem != null) {
                            selectedIndex = playlist.indexOf(currentItem);
                            if (selectedIndex == -1) {
                                selectedIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                    }

                    // Only a valid index is applied; -1 or an index outside the list leaves the
                    // new list's own selection.
                    if (playlist.isValidIndex(selectedIndex)) {
                        playlist.setCurrentIndex(selectedIndex);
                    }
                }
                // The service's playback state is copied into the list so saveListState and the
                // saved playlist file reflect it.
                playlist.playerState = audioService.getPlaybackState();
            }
            // The service takes the new list even when the service had none before.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The same listener serves OK and Cancel, told apart by the which argument; the cancel
     * listener covers back and outside touches, which reach neither button.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if ((message != null) && (message.length() > 0)) {
            if ((toast == null)) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands the shown list to the service and asks it to start at the
                        // list's current index, or 0 without a list, with player type 0.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        // Pause and stop are sent as intents to the service class, with the action
                        // names supplied by the bound service.
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When the service holds this list, the service moves to the previous track;
                    // otherwise only the shown list's selection moves and the rows are redrawn.
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    // Same split as previous: the service advances when it holds this list,
                    // otherwise the selection moves locally with reason MANUAL.
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between sequential and shuffle, shows a toast and stores the choice.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track position and the group id the action, as set by
        // onCreateTrackContextMenu; -1 goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1, 2 and 3 ask for ringtone, notification and alarm. The write-settings grant
            // is checked first, then requestRingtone checks storage permission.
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        requestRingtone(1, index);
                    }
                    else {
                        requestWriteSettings(1, index);
                    }
                }
                break;

            case 2:
                if (allowNotification) {
                    if (canWriteSettings()) {
                        requestRingtone(2, index);
                    }
                    else {
                        requestWriteSettings(2, index);
                    }
                }
                break;

            case 3:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        requestRingtone(3, index);
                    }
                    else {
                        requestWriteSettings(3, index);
                    }
                }
                break;

            case 4:
                // Shares the "listening to" text of the chosen track as plain text, with the app
                // label as fallback when the text comes out empty.
                if (allowShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String shareText = getNowPlayingText(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getLabel(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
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

            case 6:
                // Track info: the item is stored and progress dialog 3 shown; onPrepareDialog
                // starts the fetch for pendingTrackItem.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download for playback, only for downloadable items that are not live streams.
                // With the cache service bound it is called directly; otherwise the service is
                // started with a DOWNLOAD intent carrying the URI and AUTOPLAY true.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                // Same as the previous case but for a download without playback, with AUTOPLAY
                // false in the intent.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Both groups play the chosen track.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause acts only when the chosen row is the current track of the list the service
                // holds.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop has the same condition as pause: only the service's current track of this
                // list can be stopped from its row.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Restart: for the current track the service seeks to 0 and the stored cache
                // progress is reset; for other tracks only the stored progress is reset, which
                // needs the cache service. Rows are redrawn only when something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    else {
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
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            // Deletes the cached copy directly when the cache service is bound,
                            // otherwise through a DELETE intent to it.
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to the base class; every handled group returns true.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Shows the progress view on the refresh item, or sets refreshPending when the menu is not
     * built yet so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action_view);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Clears the progress view and any pending start, so a later menu build does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshPending = false;
    }

    /**
     * Asks the playlist manager to rebuild this screen's playlist from its resource arrays. A
     * playlist built with the screen's path, current modes and class name is stored as the
     * manager's current playlist first; the intent then carries the ids of the file, title,
     * description and track-type arrays plus the file name, and asks for a save once expanded.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio288658_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(Audio288658.this);

        expander.path = "Audio288658/playlist_772388_703316_288658";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = Audio288658.this.getClass().getName();

        Playlist newPlaylist = expander.build();
        Audio288658_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio288658_track_files);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio288658_track_titles);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio288658_track_descriptions);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio288658_track_types);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                "Audio288658_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show refresh indicator until PLAYLIST_EXPANDED broadcast or
        // ERROR_EXPANDING broadcast is received.

        startRefreshAnimation();
    }

    /**
     * Negative positions are ignored; a tap on a row plays that track.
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
     * Builds the per-track menu with the position as item id and the group ids handled in
     * onContextItemSelected; invalid positions get an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, checked through hasPhone.
            if (allowRingtone && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Keeps the text in statusText, which is saved across recreation and compared against the
     * no-track text. The view is looked up lazily because playTrack and onStop clear the cached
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
     * Looks up the time label lazily; without the view the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects and plays a track by list position. It needs an adapter item at that position and a
     * bound service; the service takes the shown list and is told to play the index. Without a
     * binding the service is bound with the same intent; otherwise the seek bar is refreshed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes setupSeekBar fetch the service's now-playing
            // text, since it sets the title only when that reference is null.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                setupSeekBar();
            }
        }
    }

    /**
     * maxAge is the largest age in milliseconds the saved file may have to be used; the manager
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager.action.LOAD", null, this,
                Audio288658_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288658_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylistState() {

        // Save the current state of the playlist.

        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager.action.SAVE", null, this,
                Audio288658_PlaylistManager.class);

        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288658_playlist.json");
        // The intent carries only the file name, so the list to save is handed over through the
        // manager's static current playlist before the service starts.
        Audio288658_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the player state name
     * and current track, in the activity's private preferences; refreshList scrolls back to
     * "listIndex".
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    private void setupSeekBar() {
        // The bar is looked up on every call because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is usable only while the service holds this list; otherwise it is disabled.
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration from the service, and positions from
                    // the service and from drags share that unit.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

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
                    // -1 means the service does not know the duration, shown as 0:00.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second polling only while playing; the STATE_CHANGED Playing
                    // case calls this method again when playback starts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service holds this list; changes made
                // by the code only move the label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayControls(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sequential shows the shuffle icon in the accent tint; shuffle keeps the current drawable and
     * switches to the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the shown list, reshuffling it when shuffle is turned on, then to the
     * service's list, which is reshuffled only when its order differs from the shown list's or
     * there is no shown list. The mode is stored under "PLAYLIST_MODE" in the preferences
     * getShuffleMode reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences =
                getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL; valueOf throws for an unknown stored name.
     * The fallbacks to the list, the service and SEQUENTIAL apply only when no preferences object
     * is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences =
                getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", 0);
        if (preferences != null) {
            String modeString = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * OFF shows the plain repeat icon in the accent tint; ALL_TRACKS the same icon in the primary
     * tint; ONE_TRACK the repeat-one icon in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the shown list, updates the indicator and stores it
     * under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences =
                getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Reads "REPEAT_MODE" with OFF as default; valueOf throws for an unknown stored name, and the
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences =
                getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String modeString = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * True for a non-null URI other than the stream last recorded as giving a bad status page; a
     * null URI returns false.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Hands the chosen track to SetRingtoneService with the playlist folder and a RingtoneManager
     * type. Mounted external storage, a playlist, a valid index and a non-null item are required
     * in that order, each failure showing its own toast. Live streams are refused for every type,
     * and ringtones on a device without phone.
     */
    private void setRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(state);

        if (hasExternalStorage) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams can't be used as ringtones.

                        String msg = getString(
                                R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String msg = getString(
                    R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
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

    static private String getEventName() {
        // Lower-casing "Audio" yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
     * saved row. A pending refresh plays track 0 when the service is stopped, or paused on a
     * different list, and is then cleared.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio288658));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean isSamePlaylist =
                        playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private void updatePlayControls(boolean playing) {
        // The pause button is shown only when playing and the service holds this list; in every
        // other case the play button is shown.
        boolean controlPlayMode = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (controlPlayMode) {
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
            if (controlPlayMode) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override public void onBackPressed() { super.onBackPressed(); }

    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio288658_activity_title));
    }
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override  protected boolean isDetailActivity() { return false; }

    /**
     * Uses the shared checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected void onUserLeaveHint() { }

    @Override
    public void onCreate(Bundle instanceState) {

        super.onCreate(instanceState);

        setToolbarTitle(R.string.Audio288658_activity_title);

        final RecyclerView recyclerView;

        // Inflate the transport controls and set up the onClick listeners of each button.

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);

            View stubView = viewStub.inflate();
            if (stubView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayControls toggles them; the other
        // buttons only need the click listener.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        {
            ImageButton ib;
            ib = (ImageButton) findViewById(R.id.prev);
            if (ib != null) { ib.setOnClickListener(this); }
            ib = (ImageButton) findViewById(R.id.next);
            if (ib != null) { ib.setOnClickListener(this); }
            ib = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (ib != null) { ib.setOnClickListener(this); }
            ib = (ImageButton) findViewById(R.id.indicator_repeat);
            if (ib != null) { ib.setOnClickListener(this); }
        }

        // Assigned to both the local and the field; the local is used for the setup that follows.
        recyclerView = this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        boolean trackInfoPending = false;
        // Restores what onSaveInstanceState stored under the same keys; an open or pending
        // track-info dialog marks trackInfoPending.
        if (instanceState != null) {

            // Restore instance state

            showingTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = instanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) instanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = showingTrackInfo || (pendingTrackItem != null);

            trackInfoTitle = instanceState.getString("TrackInfoTitle");
            trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
            trackInfoArtist = instanceState.getString("TrackInfoArtist");
            trackInfoYear = instanceState.getString("TrackInfoYear");
            trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = instanceState.getString("TrackInfoDescription");
            trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);

            statusText = instanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = instanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = instanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = instanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // Check if a playlist is loading or expanding. If not, load the playlist
        // if it is saved, otherwise start expanding it.

        boolean loadingOrExpanding =
                Audio288658_PlaylistManager.isLoadingOrExpanding(this);

        // With no load or expansion running, an expandable playlist is loaded from its saved file;
        // otherwise the playlist is built directly from the resource arrays and shown at once.
        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio288658_track_types,
                    R.array.Audio288658_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved file may be up to 86400000 ms (24 hours) old; with a track-info dialog
                // open or pending the maximum age is 0.
                long maxAge = (!showingTrackInfo && !trackInfoPending)
                        ? 86400000L
                        : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // Create our in-code playlist.

                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(Audio288658.this);

                expander.path = "Audio288658/playlist_772388_703316_288658";
                expander = expander.fromResources(this,
                        R.array.Audio288658_track_files,
                        R.array.Audio288658_track_titles,
                        R.array.Audio288658_track_descriptions,
                        R.array.Audio288658_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = Audio288658.this.getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // The manager is already busy: a fresh start recomputes the expandable flags, and a
            // running expansion shows the refresh animation; the result arrives later as a
            // broadcast.
            if (instanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio288658_track_types,
                        R.array.Audio288658_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio288658_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme until the toolbar
        // swatch supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info; its view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState, and both OK and cancel clear showingTrackInfo.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                // Dialog 3 is an indeterminate progress dialog shown during a metadata fetch.
                // Cancelling it cancels the task, drops the pending item and removes the dialog so
                // the next showDialog(3) builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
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
    protected void onStart() {
        super.onStart();

        // The default play mode is read on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds the audio service with the START action unless bound or binding, so onStart after
        // onStop binds again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside; its connection switches to this screen's cache
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters them and
        // sets the fields back to null.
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
            IntentFilter ringtoneFilter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Fills the seek bar for a service that is already bound; before the connection it just
        // disables the bar.
        setupSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause so refreshList can return to it.
        saveListState();
        retainedInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the state of the playlist if it could be loaded or expanded.

        if (playlistExpandable) {
            if (!Audio288658_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }

        // The cache check is cancelled before the cache service is unbound.
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        // Unbinds and resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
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
        // Blinking stops and the label is left visible; the cached views are cleared so lookups
        // after a restart find the current views.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running metadata task is cancelled so it cannot report to a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The pending item is saved only when a fetch is pending; onCreate reads a missing key as
        // null.
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the dialog view only while the dialog is shown;
        // otherwise no scroll key is written and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // refreshPending is saved so a recreated menu can restart the refresh animation.
        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable playlist the ads refresh, and the manager's status chooses
        // between expanding again and loading the saved file with a 24-hour maximum age; other
        // statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                    Audio288658_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        // The share item is shown as an action with its icon when showShareAction is set and
        // removed otherwise.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        // The refresh item is kept only when needRefreshAction is set, and a refresh started
        // before the menu existed begins its animation now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Shuffle items do not set handled, so they are also passed to the base class; repeat
        // items act only with a playlist.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Reports that there is no current track and consumes the item.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh: {
                saveListState();
                // Refresh saves the list position, then rebuilds the playlist through the manager.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                {
                    // With a service track the text is the service's now-playing text, unless that
                    // is the no-track text, plus the URI for remote items; without one it comes
                    // from the shown list's current track; the app label is the last fallback.
                    if ((audioService != null) && audioService.hasTrack()) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                                !nowPlayingText.equals(Audio288658.this.getString(R.string.no_track))) {
                            shareText = Audio288658.this.getString(R.string.listening_to, nowPlayingText);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (currentItem.isRemote()) {
                                if (shareText.length() > 0) {
                                    shareText += " ";
                                }
                                shareText += currentItem.uri;
                            }
                        }
                    }
                    else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = Audio288658.this.getNowPlayingText(currentItem);
                    }

                    if (shareText.length() == 0) {
                        shareText =
                                getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);

                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);

                    startActivity(intent);
                    handled = true;
                }
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Checks the shuffle submenu item matching the stored mode.
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleSubMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                // Checks the repeat submenu item matching the stored mode, OFF for anything else.
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:       itemId = R.id.repeat_mode_off; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    case ONE_TRACK:     itemId = R.id.repeat_mode_single; break;
                    default:        itemId = R.id.repeat_mode_off; break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // Fills dialog 2 from the saved fields. Each of artist, album, year, stream status
                // and description shows its heading, divider and text only when its value is
                // non-empty, and hides all three otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the no-title text instead.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    else {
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
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    else {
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
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    else {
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
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                    else {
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
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore scroll position of full-length description.

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new description text.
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
                    else {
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
                break;

            case 3:
                // Dialog 3 starts the fetch for pendingTrackItem. Live streams fetch the stream
                // status page unless their URI is the last bad one; other tracks read file or
                // asset tags. A missing item just removes the dialog.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;

                            MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                                @Override
                                public void onError(String originalUri, int errorCode) {
                                    // A bad status page (codes -1 and -3) is remembered; the empty
                                    // info that follows it is shown by onTrackInfo.
                                    if ((errorCode == -1) || (errorCode == -3)) {
                                        lastBadHtml = originalUri;
                                    }
                                }

                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                            };

                            // The task is kept in metadataTask so cancelling the progress dialog
                            // can cancel it.
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[] { item.uri });
                        }
                        else {
                            // The last bad stream gets empty info without a new fetch.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // A track that can't be read shows the item's own title and
                                // description; otherwise its tags fill artist, album and year.
                                if (trackInfo == null) {
                                    showTrackInfo(item, TrackInfo2.empty());
                                    return;
                                }
                                metadataTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                // setTrackInfo with empty info sets the item's title and
                                // description and clears the other fields; the tag values then
                                // replace artist, album and year.
                                setTrackInfo(item, TrackInfo2.empty());
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            metadataTask = assetTask;
                            try {
                                String assetFileName = item.uri;
                                // Asset names are relative to the playlist folder when it has one:
                                // folder "music" and URI "a.mp3" open "music/a.mp3".
                                String assetPath = (playlist != null ? playlist.folder : null);

                                if ((assetPath != null) && !"".equals(assetPath)) {
                                    assetFileName = assetPath + "/" + assetFileName;
                                }

                                AssetFileDescriptor assetFd = getAssets().openFd(assetFileName);
                                assetTask.execute(new AssetFileDescriptor[] { assetFd });
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;

                                // On a missing asset the dialog is removed and empty info shown,
                                // posted to the handler.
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
                        }
                        else {
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            metadataTask = fileTask;
                            fileTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else {
                    // Without an item there is nothing to fetch; the progress dialog is removed by
                    // a post.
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

            default:
                break;
        }
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the handler so it runs on the
     * handler's thread when called from a task callback: the progress dialog is removed, the
     * fields filled and dialog 2 shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and optional stream info. Null info, or info equal by
     * reference to TrackInfo2.empty(), leaves the item title and no status. Otherwise the song
     * title follows the item title after two line separators, and the status lists online state,
     * current and unique listeners, peak, maximum and bitrate on separate lines.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String crlf = System.getProperty("line.separator");
        if ((info == null) || (info == TrackInfo2.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (info.online != 0) ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            trackInfoShoutcast += crlf;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners);
            trackInfoShoutcast += crlf;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
            trackInfoShoutcast += crlf;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
            trackInfoShoutcast += crlf;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
        }
        // Artist, album and year are cleared for every item; the tag callback fills them
        // afterwards for files and assets.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained; onPause clears the mark.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarHeaderBackgroundColor,
                                        int toolbarContentBackgroundColor) {
        // -1 means no header colour; otherwise it colours the transport bar background.
        if (toolbarHeaderBackgroundColor != -1) {
            this.toolbarColor = toolbarHeaderBackgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // The content colour becomes the primary tint, with -1 meaning the toolbar theme decides.
        applyThemeColors(toolbarContentBackgroundColor);
    }

    /**
     * Picks the primary tint from the toolbar theme's text colour when baseColor is -1, or from
     * baseColor itself, and derives the accent from the theme's secondary colour, falling back to
     * the primary tint when no toolbar theme resolves. Buttons and time and title labels use the
     * primary tint, the shuffle and repeat indicators the accent.
     */
    private void applyThemeColors(int baseColor) {
        if (baseColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        }
        else {
            primaryTint = baseColor;
        }

        accentTint = primaryTint;
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentTint = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), primaryTint);
            }
        }

        {
            ImageView iv;
            iv = (ImageView) findViewById(R.id.play);
            if (iv != null) {
                iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
            }
            iv = (ImageView) findViewById(R.id.pause);
            if (iv != null) {
                iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
            }

            TextView tv = (TextView) findViewById(R.id.track_title);
            if (tv != null) {
                tv.setTextColor(primaryTint);
            }
            tv = (TextView) findViewById(R.id.time_current);
            if (tv != null) {
                tv.setTextColor(primaryTint);
            }

            iv = (ImageView) findViewById(R.id.prev);
            if (iv != null) {
                iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
            }
            iv = (ImageView) findViewById(R.id.next);
            if (iv != null) {
                iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
            }

            iv = (ImageView) findViewById(R.id.indicator_shuffle);
            if (iv != null) {
                iv.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
            }
            iv = (ImageView) findViewById(R.id.indicator_repeat);
            if (iv != null) {
                iv.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
            }

            tv = (TextView) findViewById(R.id.time_total);
            if (tv != null) {
                tv.setTextColor(primaryTint);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone types passed by requestRingtone; a granted
        // first result sets the matching ringtone for pendingTrackIndex, a denial does nothing.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending choice is cleared after every result, including codes handed to the base
        // class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

}
