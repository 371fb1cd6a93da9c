/*
 * Displays a playlist in a RecyclerView above a bottom player bar, and drives a bound audio
 * playback service and a bound cache service for it. onStart binds both services and registers
 * three broadcast receivers; onStop saves the playlist, unbinds the services and unregisters the
 * receivers, so each visible period has its own connections. The playlist is built from resource
 * arrays in onCreate, or loaded and expanded by the playlist manager service, whose broadcasts
 * replace the playlist field and pass it to the audio service. Playback commands go to the audio
 * service as startService intents, and its state broadcasts update the seek bar, buttons, title
 * and time labels. Row context menus set a track as ringtone, notification or alarm sound after
 * the settings and storage permission steps, share it, show its tag or stream info in a dialog, or
 * manage cached downloads.
 */
package com.selroren.dsfchgktjigbf;

import android.Manifest.permission;
import android.annotation.SuppressLint;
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
import android.graphics.Color;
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
 * The activity is its own click listener for the player bar buttons, and refreshList passes it to
 * the PlaylistAdapter constructor, so row taps arrive in onItemClick and row context menus are
 * built in onCreateTrackContextMenu.
 */
public class Audio287604 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Bundle key for statusText: onSaveInstanceState writes it and onCreate reads it back and
     * shows it in the title view before any service connects.
     */
    private static final String INSTANCE_STATUS_TEXT = "StatusText"; //$NON-NLS-1$

    private static boolean handlerEnabled = true;

    /** Parent class reachability. */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The {@link Playlist} object holding the list of tracks, their titles and
     * icons.
     */
    private Playlist playlist;
    /** The current status text, if any. */
    private String statusText;

    /**
     * Whether a background service that streams the audio has been bound to
     * this activity.
     */
    private boolean serviceBound;
    /**
     * Whether a background audio service is in the process of binding to this
     * activity.
     */
    private boolean serviceStarting;

    /**
     * Connection object for the audio service to which this activity's
     * connected.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder must be a ServiceBinder, or this cast throws ClassCastException; the
            // service object comes from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Setting the flag lets onStop unbind later and lets playTrack call updateSeekBar
            // instead of binding a second time.
            serviceBound = true;

            // The service is only now known, so the seek bar, times and play or pause buttons are
            // filled in here; updateSeekBar leaves the bar disabled unless the service holds a
            // matching playlist.
            updateSeekBar();
            isBufferingShown();

            // A service that was already paused makes the current time label blink, the same as a
            // Paused state broadcast does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkController != null)
                    blinkController.start();
            }

            // playlist is still null while the playlist manager loads or expands it in the
            // background; in that case the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast hands
            // the list to the service later.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, gets this screen's list with
                // startIndex 0 and false passed to setAutoPlay, so binding alone does not ask it
                // to play.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service already holds a matching list, the activity adopts the
                    // service's object so the rows show the service's current index and state; a
                    // non-matching list belongs to another screen and is left alone.
                    if (playlist.matches(serviceList))
                    {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        isCacheRefreshEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }

                isCacheRefreshEnabled();

                // pendingRefresh asks for the first track to play once both a playlist and the
                // service exist; clearing it here makes that happen only once.
                if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Both indicators are drawn from loadShuffleMode and loadRepeatMode, which read the
            // saved preferences before the playlist or service values.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared here; the audioService reference itself is kept until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Assigned in onServiceConnected and set to null in onDestroy; because binding finishes after
     * onStart returns, code that runs earlier sees null and most uses test for it.
     */
    private AudioService audioService;
    /**
     * Whether a background service that fetches or caches the audio has been
     * bound to this activity.
     */
    private boolean cacheBound;

    /**
     * Assigned when the cache connection connects; CacheRefreshTask does nothing and the cache
     * menu actions fall back to intents while it is null.
     */
    private AudioCacheService cacheService;
    /** The current cache session, if any. */
    private CacheLoader cacheSession;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Like the audio service, the cache service object is taken from the ServiceBinder's
            // serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at this screen's cache file before updateCacheStates
            // reads items from it, so the states shown belong to this playlist.
            cacheService.switchCache("Audio287604_cache.dat"); //$NON-NLS-1$
            isCacheRefreshEnabled();
            // A new CacheRefreshTask can run now that cacheService is set; a task started before
            // this point finds cacheService null and returns without changes.
            updateCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // The session belongs to the lost connection, so it is dropped along with the bound
            // flag.
            cacheSession = null;
            isCacheRefreshEnabled();
        }
    };

    /**
     * Each receiver is registered in onStart only when its field is null and set back to null
     * after unregistering in onStop, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /** Controls a timer for blinking the current play time. */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                // Example: blinkOn starts false, so the first tick hides the label and sets
                // blinkOn true, and the second tick shows it again.
                blinkOn = !blinkOn;
            }
        }
    });

    /** Whether the visibility of the play time is on or off during blinking. */
    private boolean blinkOn = false;

    /** Handler used to post work to the UI thread. */
    private final Handler handler = new Handler();

    /** Updates the progress bar. */
    private Runnable progressUpdater = new Runnable()
    {
        // Reads the service position once per call and reposts itself with a 1000 ms delay only
        // while playing, so the loop ends by itself when playback stops or pauses; updateSeekBar
        // starts it.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the player is not ready, so the label shows 0:00
                    // rather than a formatted time.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    // Reschedule only while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    isBufferingShown();
                }
            }
        }
    };

    /** The track item for which track info is being retrieved. */
    AudioItem pendingTrack;
    /** The current track title to display in the track info dialog. */
    String trackInfoTitle;
    /** The current track artist to display in the track info dialog. */
    String trackInfoArtist;
    /** The current track album to display in the track info dialog. */
    String trackInfoAlbum;
    /** The current track year to display in the track info dialog. */
    String trackInfoYear;
    /** The current track description to display in the track info dialog. */
    String trackInfoDescription;
    /** The current Shoutcast info. to display in the track info dialog. */
    String trackInfoShoutcast;
    /**
     * The current scroll position of the track info dialog's scroll view.
     */
    int trackInfoScrollY;

    /** The view for the track info dialog. */
    private View trackInfoView;
    /**
     * Whether the track info dialog is currently being shown or is in the
     * process of being dismissed.
     */
    boolean showingTrackInfo;

    /** The last HTML retrieved for a live stream. */
    volatile String lastHtml;

    /** The current task that is getting track information. */
    TrackInfoTask infoTask;

    /**
     * Whether or not the playlist is expandable from a remote location.
     */
    private boolean playlistExpandable;

    /**
     * When true, refreshList and onServiceConnected play track 0 once and clear it; onCreate
     * resets it to false each time the activity is created.
     */
    private boolean pendingRefresh;

    /**
     * Ringtone request waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, the same
     * numbers used as context menu group IDs and permission request codes; -1 means nothing is
     * pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track waiting on a permission step, or -1; onActivityResult continues
     * only when both pending fields differ from -1.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Whether onRetainCustomNonConfigurationInstance() has been called on the
     * current instance.
     */
    private boolean retainedInstance;

    /** Manager for the RecyclerView shown in this activity. */
    protected LinearLayoutManager layoutManager;
    /** List view shown in this activity. */
    protected RecyclerView recyclerView;

    /** Indicates whether or not we need to refresh the playlist. */
    private boolean needRefresh;
    /**
     * Indicates whether to start the refresh progress indicator once the
     * refresh menu item is available.
     */
    private boolean progressWhenReady;
    /**
     * The refresh menu item.
     * 
     * @see #needRefresh
     */
    private MenuItem refreshItem;

    /** The current, or last played track title. */
    private TextView titleView;
    /** The total time label at the bottom of the view. */
    private TextView totalTimeView;
    /** The current time label at the bottom of the view. */
    private TextView currentTimeView;
    /** The seek bar above the current and total time labels. */
    private SeekBar seekBar;
    /** The play button. */
    private ImageButton playButton;
    /** The pause button. */
    private ImageButton pauseButton;

    /**
     * -1 means the app label has not been looked up yet; onCreate resolves it once, and the share
     * actions use it for text when a track has no description.
     */
    int appLabelId = -1;

    // METADATA.
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    /**
     * Each TRACK_INFO key pairs one track info field with its bundle entry in onSaveInstanceState
     * and onCreate; renaming a key on one side only would lose that field when the activity is
     * recreated.
     */
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /** The type of player to use. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Save key for whether or not we need to do a refresh. */
    private static final String INSTANCE_NEED_REFRESH = "NeedRefreshAction"; //$NON-NLS-1$
    /**
     * Save key for whether or not we need to start the progress indicator
     * animation when its ready.
     */
    private static final String INSTANCE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady"; //$NON-NLS-1$

    /**
     * Saved so that a recreated activity knows whether the list is expandable before
     * onCreateOptionsMenu runs, even while the playlist manager is still busy and onCreate skips
     * recomputing it.
     */
    private static final String INSTANCE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable"; //$NON-NLS-1$

    /** The last text to show in a toast from {@link #showToast(String)}. */
    private Toast toast = null;

    /** The toolbar swatch color. */
    private int toolbarColor;
    /** The color of the player control icons and labels. */
    private int darkIconColor = -536870913;
    /** The color of the shuffle and repeat indicators when they are off. */
    private int themeIconColor = -536870913;

    /**
     * Whether or not the share option should be shown as an action in the
     * options menu.
     */
    private boolean shareMenuEnabled = true;

    /** Whether or not the set ringtone menu option is enabled. */
    private boolean ringtoneMenuEnabled = true;
    /** Whether or not the set notification menu option is enabled. */
    private boolean notificationMenuEnabled = true;
    /** Whether or not the set alarm menu option is enabled. */
    private boolean alarmMenuEnabled = true;
    /** Whether or not the share menu option is enabled. */
    private boolean shareOptionEnabled = true;

    /** The last screen rotation. */
    private int rotation = -1;

    /**
     * Background task that refreshes the playlist to show cached status.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Boolean>
    {
        /** The activity whose playlist is refreshed. */
        Audio287604 activity;

        /**
         * Reports true when any cached state was changed, so onPostExecute redraws the list only
         * when needed.
         */
        @Override
        protected Boolean doInBackground(Object[] params)
        {
            // This runs off the UI thread, so the playlist and service references are read once
            // and the whole pass works on them. The result only tells onPostExecute whether to
            // redraw.
            boolean hasChanges = false;
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService cacheService = activity.cacheService;
            if (playlist != null && cacheService != null)
            {
                // Both flags are read once, so all items are judged against the same
                // setting for the whole pass.
                final boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (audioService != null)
                {
                    // isShadowing is true when the service is playing a list that matches this
                    // one; only then does the service's current item count as a track of this
                    // screen.
                    boolean isShadowing = playlist.matches(audioService.getPlaylist());

                    // Without the service playing this playlist, compare against
                    // an empty item.
                    AudioItem currentTrack = (isShadowing ? audioService.getCurrentItem() : AudioItem.empty());

                    int count = playlist.size();
                    // Checking isCancelled on each step lets a newer updateCacheStates call or
                    // onStop end this pass early, leaving the states written so far in place.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem addedTrack = playlist.getItem(i);
                        if (addedTrack != null)
                        {
                            final String LOCATION = addedTrack.uri;
                            // Marks the one row that is the service's current item, which decides
                            // below whether a PLAYING or STREAMING mark is kept.
                            boolean thisCurrentTrack = addedTrack.isSameAs(currentTrack);

                            // Only tracks the cache service already knows are checked for stale
                            // flags and queued downloads; other tracks can still get a playback
                            // state in the block below.
                            if (cacheService.contains(LOCATION))
                            {
                                CacheItem item = cacheService.getItem(LOCATION);

                                // A cached flag is kept only when the cache's storage is mounted
                                // and the file is really on disk. Otherwise the flag is
                                // cleared.
                                if (item.complete && !(cacheEnabled && activity.isCacheFilePresent(LOCATION)))
                                {
                                    cacheService.setComplete(LOCATION, false);
                                    hasChanges = true;
                                }

                                CacheItem.CacheState state = item.state;

                                // QUEUED items are sent to download again while downloads are
                                // allowed, with the same download arguments that context menu
                                // group 12 uses.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Don't get queued items for live streams.
                                    boolean shouldQueue = (addedTrack.isDownloadable() &&
                                            !addedTrack.type.isLiveStream());

                                    if (shouldQueue)
                                        cacheService.download(addedTrack.uri, false, false);
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                         state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on any row except the service's
                                    // current track is stale and reset to STOPPED. Example: after
                                    // playback moves from track 2 to track 5, track 2 still says
                                    // PLAYING until this pass.
                                    if (!isShadowing || !thisCurrentTrack)
                                    {
                                        cacheService.setStatus(LOCATION, CacheItem.CacheState.STOPPED);

                                        hasChanges = true;
                                    }
                                }
                            }

                            // The current track's state is then rewritten from the service as
                            // STREAMING, PLAYING or PAUSED; a stopped service writes nothing, so
                            // that row keeps whatever state it had.
                            if (isShadowing && thisCurrentTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setStatus(LOCATION, CacheItem.CacheState.STREAMING);
                                        hasChanges = true;
                                    }
                                    else
                                    {
                                        cacheService.setStatus(LOCATION, CacheItem.CacheState.PLAYING);
                                        hasChanges = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setStatus(LOCATION, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service no row can be the current track, so only the
                    // completeness check on disk runs.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem addedTrack = playlist.getItem(i);
                        if (addedTrack != null)
                        {
                            final String LOCATION = addedTrack.uri;

                            if (cacheService.contains(LOCATION) &&
                                    cacheService.getItem(LOCATION).complete &&
                                    !(cacheEnabled && activity.isCacheFilePresent(LOCATION)))
                            {
                                cacheService.setComplete(LOCATION, false);
                                hasChanges = true;
                            }
                        }
                    }
                }
            }

            // hasChanges stays false when the playlist or cache service is missing, which makes
            // onPostExecute skip the redraw.
            return hasChanges;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean hasChanges)
        {
            // A cancelled task does not redraw, since the task that replaced it will redraw when
            // it finishes.
            if (!isCancelled())
            {
                if (hasChanges && activity.recyclerView != null)
                {
                    // notifyDataSetChanged rebinds every row, so each row reads its new cache
                    // state from the cache service.
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Only the latest refresh task is referenced: updateCacheStates cancels the previous one
     * before starting another, and onStop cancels it and sets the field to null.
     */
    private CacheRefreshTask cacheTask;

    private void updateCacheStates()
    {
        // cancel(true) may also interrupt the background thread; the loop checks isCancelled on
        // every track and stops there.
        if (cacheTask != null)
            cacheTask.cancel(true);
        // A fresh task is made every time because an AsyncTask instance can be executed only once.
        cacheTask = new CacheRefreshTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /** Always false; the cache status is refreshed by updateCacheStates. */
    private static boolean isCacheRefreshEnabled()
    {
        return false;
    }

    /** Always false; no buffering indicator is shown. */
    private static boolean isBufferingShown()
    {
        return false;
    }

    /** Always true. */
    private static boolean isSeekBarEnabled()
    {
        return true;
    }

    /** Always true. */
    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    /**
     * Indicates whether the cached file for the given location exists.
     * 
     * @param location
     *            The track location.
     * 
     * @return Whether the cache service is bound and the file exists.
     */
    private boolean isCacheFilePresent(String location)
    {
        // The checks short-circuit, so getFilePath is only called with a bound service and a
        // non-empty location; a null or empty location reports no file.
        return cacheService != null && location != null && location.length() > 0 && new File(cacheService.getFilePath(location)).exists();
    }

    /**
     * Describes the track possibly using the album, artist and title in a
     * combined string.
     * 
     * @param item
     *            The track item whose data we will use to determine the new
     *            detail message.
     * 
     * @return The requested description string.
     */
    private String describeTrack(AudioItem item)
    {
        // Show the album, artist and year alongside the name. If none are
        // available, just show the name.
        String formattedTitle = "";
        // The result has the form "name (album, artist, year)", and each part is omitted when
        // empty. Example: name "Intro" with album "A" and year "2001" gives "Intro (A, 2001)". When
        // the location is shareable it is appended after a space.
        if (item != null)
        {
            // Without a non-empty name none of the album, artist or year parts are used; the else
            // branch handles that case.
            final String NAME = item.title;
            if (NAME != null && NAME.length() > 0)
            {
                formattedTitle = NAME;

                final String ALBUM = item.album;
                final String ARTIST = item.artist;
                // TITLE holds item.year here, so hasTitle tests the year.
                final String TITLE = item.year;
                boolean hasAlbum = (ALBUM != null && ALBUM.length() > 0);
                boolean hasArtist = (ARTIST != null && ARTIST.length() > 0);
                boolean hasTitle = (TITLE != null && TITLE.length() > 0);

                if (hasAlbum || hasArtist || hasTitle)
                {
                    formattedTitle += " (";

                    // A separator ", " is written only between parts that exist. Example: no
                    // album, artist "B" and year "1999" give "(B, 1999)"; album "A" alone gives
                    // "(A)".
                    if (hasAlbum)
                    {
                        formattedTitle += ALBUM;
                        if (hasArtist)
                        {
                            formattedTitle += ", " + ARTIST;
                        }
                        if (hasTitle)
                        {
                            formattedTitle += ", " + TITLE;
                        }
                    }
                    else if (hasArtist)
                    {
                        formattedTitle += ARTIST;
                        if (hasTitle)
                        {
                            formattedTitle += ", " + TITLE;
                        }
                    }
                    else if (hasTitle)
                    {
                        formattedTitle += TITLE;
                    }

                    formattedTitle += ")";
                }

                // Append the location when it should be shared.
                if (item.isRemote())
                {
                    if (formattedTitle.length() > 0)
                        formattedTitle += " ";
                    // Example: name "Intro" with no other tags and a remote item gives "Intro"
                    // followed by a space and the item's uri.
                    formattedTitle += item.uri;
                }
            }
            else
            {
                // Without a name the bare location is used, and the album, artist and year are
                // ignored.
                final String LOCATION = item.uri;
                // Only a non-empty location is used; otherwise the result stays the empty string
                // set above.
                if (LOCATION != null && LOCATION.length() > 0)
                    formattedTitle = item.uri;
            }
        }
        else
        {
            formattedTitle = "";
        }

        // Every path ends in the listening_to string resource, with the built description as its
        // argument.
        return getString(R.string.listening_to, formattedTitle);
    }

    /**
     * Determines whether the app has permission to write external storage
     * and, if it does, makes the ringtone request. Otherwise the permission is
     * requested, with an explanation first if needed.
     * 
     * @param ringtoneType
     *            The type of sound to set.
     * @param trackIndex
     *            The track index in the current playlist.
     */
    private void handlePermissionAndSave(int ringtoneType, int trackIndex)
    {
        // Both values are stored before any dialog or permission request, because the rationale
        // dialog, onRequestPermissionsResult and onActivityResult read them later instead of
        // taking arguments.
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;

        // Writing the ringtone file needs WRITE_EXTERNAL_STORAGE; only with that permission
        // already granted does the branch at the end set the sound straight away.
        if (ContextCompat.checkSelfPermission(Audio287604.this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says an explanation should be shown, the request waits for the user
            // to accept the message first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio287604.this, permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The ringtone type is the request code, so onRequestPermissionsResult
                            // maps codes 1, 2 and 3 back to the ringtone, notification and alarm
                            // types.
                            ActivityCompat.requestPermissions(Audio287604.this, new String[] { permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Declining the explanation drops the pending request so a later
                            // settings or permission callback cannot act on it.
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;

                        default:
                            // showConfirmDialog gives only OK and Cancel buttons, so this branch
                            // is reached only for a which value other than those two.
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Back or a touch outside the dialog cancels the request the same way as
                        // the Cancel button.
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else
            {
                // No explanation is needed, so the system permission prompt is shown directly,
                // again with the type as request code.
                ActivityCompat.requestPermissions(Audio287604.this, new String[] { permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        }
        else
        {
            // Permission is already granted: type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION
            // and 3 to TYPE_ALARM; any other value sets nothing.
            switch (ringtoneType)
            {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            // The request is complete here, so the pending values are cleared whether or not a
            // sound was set.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Starts an intent to load the last saved playlist for this activity.
     * 
     * @param maxAge
     *            The maximum age in milliseconds of a saved playlist that
     *            will be used.
     */
    private void loadPlaylist(long maxAge)
    {
        // The playlist manager service reads the saved file named below and answers with a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; PlaylistManagerReceiver expands the
        // playlist in the not-loaded case.
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager.action.LOAD", //$NON-NLS-1$
        null,
        this,
        Audio287604_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio287604_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
        // onCreate passes one day in milliseconds or 0 while track info is shown, and onRestart
        // passes one day.
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge); //$NON-NLS-1$
        startService(intent);
    }

    /**
     * Shows the track info pop-up window.
     * 
     * @param item
     *            The current track.
     * @param info
     *            The track information fetched for a live stream, if any.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // The fetch is over once results arrive, so the task and pending track are dropped now;
        // onSaveInstanceState then no longer stores the track for a new fetch.
        infoTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            // The dialog work is posted through the handler, so it runs on the main thread even
            // when a fetch task's callback calls this method from another thread.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove the progress dialog and prepare the track info.
                    removeDialog(3);

                    // A null info or the empty info object shows the item title alone and no
                    // stream status section.
                    if (info == null || info == TrackInfo2.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newLine = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Song" give "Radio", a blank
                        // line, then "Song" using the platform line separator.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Five lines are built: online or offline from info.online, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = (info.online == 0 ? getString(R.string.metadata_status_offline) :
                        getString(R.string.metadata_status_online)) +
                        newLine +
                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                        newLine +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                        newLine +
                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                        newLine +
                        getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Streams have no artist, album or year tags, so these are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // A new dialog starts at the top; onSaveInstanceState later records the real
                    // scroll position for recreation.
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // only fills the dialog's views while it is set.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle mode indicator.
     * 
     * @param mode
     *            Whether shuffle is enabled or not.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // SEQUENTIAL and any other value fall to the shuffle icon tinted with the off color;
        // SHUFFLE only changes the tint to darkIconColor and keeps the current image.
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the current shuffle mode, updates the shuffle indicator and displays
     * the indicated message in a toast.
     * 
     * @param mode
     *            The arrangement to set.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // The screen's own list is reshuffled first, so the rows show the new order.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Update the playlist used by the service as well.
        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        // The service may hold its own list object, so it gets the mode too.
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            // A service list whose order already matches the activity's list is left as is;
            // without an activity list the service list is always shuffled when shuffle is turned
            // on.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
                serviceList.shuffle();
        }

        updateShuffleIndicator(mode);

        // Save the arrangement to the preferences.
        SharedPreferences settings = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE); //$NON-NLS-1$
        if (settings != null)
        {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name()); //$NON-NLS-1$
                // commit writes synchronously, so the saved mode is on disk before the method
                // returns.
                prefsEditor.commit();
            }
        }

        // ...and notify the user.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Updates the repeat mode indicator.
     * 
     * @param mode
     *            Whether repeat is enabled or not.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // OFF and any other value show the repeat icon in the off color, ONE_TRACK shows the
        // repeat-one icon and ALL_TRACKS the repeat icon, both in darkIconColor.
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                default:
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the current repeat mode, updates the repeat indicator and displays
     * the indicated message in a toast.
     * 
     * @param mode
     *            The repeat mode to set.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The mode is set on the service and on the activity's list separately, since they can be
        // different objects.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // Save the mode to the preferences.
        SharedPreferences settings = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE); //$NON-NLS-1$
        if (settings != null)
        {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name()); //$NON-NLS-1$
                prefsEditor.commit();
            }
        }

        // ...and notify the user.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shows a confirmation dialog box with a specified message.
     * 
     * @param message
     *            The message to show with the buttons.
     * @param buttonListener
     *            The listener to call for each button.
     * @param cancelListener
     *            The listener for canceling the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // The same listener is used for both buttons, so callers switch on which to tell OK from
        // Cancel.
        builder.setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        // Back or a touch outside the dialog reaches only the cancel listener, so callers clear
        // their pending state there as well.
        builder.setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Updates the state of the play and pause buttons.
     * 
     * @param isPlaying
     *            If {@code true}, then the controls will be set to indicate an
     *            audio file is currently playing.
     */
    private void updatePlayControls(boolean isPlaying)
    {
        // The pause button shows only when the service is playing and holds this screen's
        // playlist. Example: while another screen's list is playing, this screen still shows the
        // play button.
        boolean shouldPause = isPlaying && isPlayingThisPlaylist();

        // The buttons are looked up lazily and kept, so this works before and after onCreate has
        // cached them.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (shouldPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (shouldPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Determines whether the given string differs from the last retrieved
     * HTML.
     * 
     * @param newHtml
     *            Next string to compare.
     * 
     * @return False when newHtml is null or equal to the last HTML, true
     *         otherwise.
     */
    private boolean isNewHtml(String newHtml)
    {
        // onPrepareDialog passes the track's URI here and starts a stream fetch only when it
        // differs from lastHtml.
        return (newHtml != null && !newHtml.equals(lastHtml));
    }

    /**
     * Requests that the user allow the app to change settings after tapping an
     * item in the context menu.
     * 
     * @param ringtoneType
     *            The type of sound to set.
     * @param trackIndex
     *            The track index in the current playlist.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex)
    {
        // Stored first because the answer arrives later in onActivityResult, which reads these
        // fields.
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    // Refusing to visit the settings screen drops the pending request.
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    // OK opens the system screen that lets this package modify system settings,
                    // using request code 50, which onActivityResult matches to check
                    // canWriteSettings again.
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf")); //$NON-NLS-1$
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Back or a touch outside also drops the pending request.
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Shows the given message in a reused toast.
     * 
     * @param message
     *            The message to show in the toast.
     */
    @SuppressLint("ShowToast")
    private void showToast(String message)
    {
        // Empty or null messages show nothing.
        if (message != null && message.length() > 0)
        {
            // One Toast is created and reused, so repeated taps on shuffle or repeat change the
            // text of a single toast.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the icon and text colors to the player controls.
     * 
     * @param iconColor
     *            The color to use, or -1 to take it from the toolbar theme.
     */
    private void applyColorTheme(int iconColor)
    {
        // Color.WHITE is also -1, so onCreate's call with Color.WHITE takes this branch and reads
        // the text color of the toolbar theme; when that theme attribute resolves to 0,
        // darkIconColor keeps its previous value.
        if (iconColor == -1)
        {
            final int TOOLBAR_THEME = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (TOOLBAR_THEME != 0)
                darkIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, TOOLBAR_THEME));
        }
        else
        {
            darkIconColor = iconColor;
        }

        // The off color starts equal to the control color, then becomes the toolbar theme's
        // secondary color when that theme is set.
        themeIconColor = darkIconColor;

        final int TOOLBAR_THEME = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (TOOLBAR_THEME != 0)
            themeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, TOOLBAR_THEME), darkIconColor);

        // Play, pause, previous, next, the title and both time labels get the control color; the
        // shuffle and repeat indicators get the off color.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(darkIconColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(darkIconColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(darkIconColor);
    }

    /**
     * Sets a track to be the new ringtone, notification or alarm sound.
     * 
     * @param trackIndex
     *            The track index in the current playlist.
     * @param ringtoneType
     *            The type of sound to set. See RingtoneManager.TYPE_X types.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        // Don't try to set the ringtone if the card is missing.
        String state = Environment.getExternalStorageState();
        // The ringtone service needs mounted external storage, so nothing is sent when the card is
        // missing or read-only.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                // An index outside the list leaves item null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    // A live stream has no file to copy, so it is refused with a message naming
                    // the sound type.
                    if (item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        // The service receives the track, the playlist folder and the type; its
                        // result comes back as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(Audio287604.this, SetRingtoneService.class);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item); //$NON-NLS-1$
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder); //$NON-NLS-1$
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", ringtoneType); //$NON-NLS-1$
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // getTypeLabel throws IllegalArgumentException for anything but the three
            // RingtoneManager types, which are the only values the callers pass.
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the total time. If the time view has not been assigned yet, find it
     * by its resource ID.
     * 
     * @param string
     *            The time text.
     */
    private void setTotalTime(String string)
    {
        // onStop does not clear this view, so after the first lookup the cached reference is used.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(string);
    }

    /**
     * Starts an intent to play a track in the {@link AudioService}.
     * 
     * @param itemIndex
     *            The index of the track in the current playlist.
     */
    private void playTrack(int itemIndex)
    {
        // The current index moves even when the service is not bound, so the row selection follows
        // the tap.
        if (playlist != null)
            playlist.setCurrentIndex(itemIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read through the adapter only to check that the row exists.
        AudioItem item = (adapter != null ? adapter.getItem(itemIndex) : null);
        // Without a bound service nothing is played.
        if (item != null && audioService != null)
        {
            // The whole list goes to the service and the track is chosen by the TRACK_INDEX extra
            // of the play intent.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
            null,
            this,
            audioService.getClass());
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", itemIndex); //$NON-NLS-1$
            startService(intent);

            // Clearing titleView makes updateSeekBar look the view up again and set the title from
            // the service's now-playing text, since it sets the title only when titleView is null.
            titleView = null;

            // Bind to the service if it wasn't already bound.
            if (!serviceBound)
            {
                // serviceStarting stops onStart from starting a second bind while this one is
                // pending.
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Set the current time. If the time view has not been assigned yet, find it
     * by its resource ID.
     * 
     * @param string
     *            The time text.
     */
    private void setCurrentTime(String string)
    {
        // onStop leaves this view set, and the blink timer also uses it, so it is looked up once
        // and kept.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(string);
    }

    /**
     * Gets the analytics event name for this activity.
     * 
     * @return The requested event name.
     */
    private static String getAnalyticsEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Retrieves the label used in the ringtone messages for the given
     * ringtone type.
     * 
     * @param ringtoneType
     *            The type to use in the label.
     * 
     * @return The requested string.
     */
    private String getTypeLabel(int ringtoneType)
    {
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            // Any other type is a caller error and throws.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType); //$NON-NLS-1$
        }
    }

    /**
     * Sets the track title text in the player controls. If the view hasn't
     * been assigned yet, find it by its resource ID.
     * 
     * @param text The text to show.
     */
    private void setTrackTitle(String text)
    {
        // statusText is kept even when the view is missing, because it is saved in the bundle and
        // compared with the no_track string when playback stops.
        statusText = text;

        // onStop and playTrack set titleView to null, so the view is looked up again here.
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Starts a service to expand the playlist to its full version.
     */
    private void expandPlaylist()
    {
        // The application context is used so the expand request does not hold on to this activity.
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager.action.EXPAND", //$NON-NLS-1$
        null,
        this.getApplicationContext(),
        Audio287604_PlaylistManager.class);

        // The manager's current playlist is set before the service starts, so the service expands
        // a list with this path, class name and the saved shuffle and repeat modes.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio287604/playlist_772388_703316_287604"; //$NON-NLS-1$
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();

        // The key must match the one used in onCreate so that matches treats the expanded
        // list as this playlist.
        Audio287604_PlaylistManager.setCurrentPlaylist(builder.build());

        // The service reads the track files, titles, descriptions and types from these resource
        // arrays and saves the expanded list to the playlist file afterwards.
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio287604_track_files); //$NON-NLS-1$
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio287604_track_titles); //$NON-NLS-1$
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio287604_track_descriptions); //$NON-NLS-1$
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio287604_track_types); //$NON-NLS-1$
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio287604_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
        // ERROR_EXPANDING, both of which call hideRefreshAction.
        showRefreshAction();
    }

    /** Refreshes the list from the last updated playlist. */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            // The adapter is created on the first call; later calls only give it the new playlist,
            // so the adapter object stays the same.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio287604));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restore the last location of the list view.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                // Restores the first fully visible row that savePosition stored, or row 0 when
                // none was saved.
                int index = preferences.getInt("listIndex", 0); //$NON-NLS-1$
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            if (pendingRefresh)
            {
                if (playlist != null && audioService != null)
                {
                    boolean isShadowing = playlist.matches(audioService.getPlaylist());

                    // The first track plays only when the service is stopped, or paused on another
                    // list. Example: a service paused on this same list keeps its track.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isShadowing))
                    {
                        playTrack(0);
                    }

                    // Stays true while the playlist or service is missing, so a later call can
                    // still act on it.
                    pendingRefresh = false;
                }
            }
        }
    }

    /**
     * Loads the saved repeat mode. If none can be read, uses the playlist's
     * mode, then the service's mode, then {@link Playlist.RepeatMode#OFF}.
     * 
     * @return The repeat mode that was loaded.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences settings = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE); //$NON-NLS-1$
        if (settings != null)
        {
            // With the OFF default a missing key still gives a mode, so the fallbacks below run
            // only when no preferences object is returned.
            String modeKey = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()); //$NON-NLS-1$
            mode = Playlist.RepeatMode.valueOf(modeKey);
        }

        if (mode == null)
        {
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
     * Loads the saved shuffle mode. If none can be read, uses the playlist's
     * mode, then the service's mode, then
     * {@link Playlist.ShuffleMode#SEQUENTIAL}.
     * 
     * @return The shuffle mode that was loaded.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE); //$NON-NLS-1$
        if (settings != null)
        {
            // With the SEQUENTIAL default a missing key still gives a mode, so the fallbacks below
            // run only when no preferences object is returned.
            String modeKey = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()); //$NON-NLS-1$
            mode = Playlist.ShuffleMode.valueOf(modeKey);
        }

        if (mode == null)
        {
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
     * Saves the list position, player state and current track into the
     * activity's preferences.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example in an empty list, so 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            // getPreferences uses a file private to this activity class, separate from the shared
            // AudioActivity file that holds the modes.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null)
                {
                    preferencesEditor.putInt("listIndex", listIndex); //$NON-NLS-1$
                    if (playlist != null)
                    {
                        // The player state and current index are written only when a playlist
                        // exists; the list index is written always.
                        preferencesEditor.putString("playerState", playlist.playerState.name()); //$NON-NLS-1$
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex()); //$NON-NLS-1$
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Indicates whether the audio service is using this particular playlist.
     * 
     * @return Whether or not the audio service is bound and uses this
     *         playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        // Uses matches rather than identity, so the service's own copy of the same playlist counts
        // too.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Before API 23 modifying system settings needs no runtime grant, so the check counts as
        // passed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    /**
     * Indicates whether the device has a telephone radio.
     * 
     * @return False only if the phone type is none.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE, as on
        // Wi-Fi-only tablets, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Tells the refresh action to show a progress spinner. */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            // The refresh action's icon is replaced by the progress layout while a refresh runs.
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action_view);
            progressWhenReady = false;
        }
        else
        {
            // Start it once the menu item has been created.
            progressWhenReady = true;
        }
    }

    /** Tells the refresh action to show the refresh symbol. */
    private void hideRefreshAction()
    {
        // The cast picks the View overload, which removes the action view and brings back the
        // plain refresh icon.
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        // Cleared even without a menu item, so a menu built later does not start a spinner.
        progressWhenReady = false;
    }

    private void updateSeekBar()
    {
        // Looked up on every call because onStop sets seekBar to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Require the service to be on the same playlist.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The bar's range is the track duration, so progress and seekTo use the same
                    // units as getPosition.
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // The seek position is -1 while the player is not ready.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    if (totalTime != -1)
                        setTotalTime(TimeFormatter.format(totalTime));
                    else
                        setTotalTime("0:00");

                    // Starts the once-per-second progress loop, which stops by itself when
                    // playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    // A service without a track shows an empty bar.
                    seekBar.setProgress(0);
                }

                // The listener is set again on every call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar arg0)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser)
                    {
                        // Only user drags seek; progress set by the code has fromUser false and is
                        // ignored. The label follows the thumb even if the service has changed
                        // playlists, but the seek happens only while it still holds this one.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // The buttons are updated only while the service holds this playlist.
                updatePlayControls(audioService.isPlaying());
            }
            else
            {
                // Disabled while no service is bound or it plays another list.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sends an intent to the PlaylistManager to save the current playlist.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager.action.SAVE", //$NON-NLS-1$
        null,
        this,
        Audio287604_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio287604_playlist.json"); //$NON-NLS-1$ //$NON-NLS-2$
        // The manager saves the playlist set here as its current playlist, so it must be set
        // before the service starts; the result arrives as PLAYLIST_SAVED or ERROR.
        Audio287604_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when possible.
     * 
     * @param newPlaylist
     *            The playlist to give to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                // When the service list is equal to the activity's current list, no index search
                // is needed and only the player state is copied.
                if (!serviceList.isEqualTo(playlist))
                {
                    // A service list that does not match the new one belongs to another screen;
                    // the method returns without giving the service anything.
                    if (!serviceList.matches(newPlaylist))
                        return;

                    int currentItemIndex = serviceList.getCurrentIndex();
                    // If the service's index does not point, in the new list, at the track it is
                    // playing, the track is searched for in the new list, first by item and then
                    // by location. Example: the service is on index 3 but the new list holds that
                    // track at 5, so index 5 is used.
                    if (currentItemIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentItemIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            // The search tries the item itself first, then any item with the same
                            // location, which finds the track in a reloaded list made of new
                            // objects.
                            currentItemIndex = newPlaylist.indexOf(currentTrack);
                            if (currentItemIndex == -1)
                                currentItemIndex = newPlaylist.indexOfUri(currentTrack.uri);
                        }
                        else
                        {
                            // Without a current service track the index stays -1 and the new
                            // list's own index is kept.
                            currentItemIndex = -1;
                        }
                    }

                    // Only a valid index is applied, so a track missing from the new list leaves
                    // the new list's index unchanged.
                    if (newPlaylist.isValidIndex(currentItemIndex))
                        newPlaylist.setCurrentIndex(currentItemIndex);
                }

                // The new list takes the service's state so the rows show playing, paused or
                // stopped correctly.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 every time a list is handed to the service, as at every
            // other setPlaylist call.
            audioService.startIndex = 0;
        }
    }

    /** The callback for selecting a row item. */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as -1 for a row no longer in the adapter, are ignored.
        if (position >= 0)
        {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /** The callback for creating a row's context menu. */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // The group ID names the action and the item ID carries the row position, which is how
        // onContextItemSelected learns both: group 6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share.
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem AUDIO_ITEM = playlist.getItem(position);
            if (AUDIO_ITEM != null)
            {
                menu.setHeaderTitle(AUDIO_ITEM.title);
                // The track info entry needs a real item, so it is added only when the row has
                // one.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry depends on a telephone radio, the same condition setRingtone
            // applies.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareOptionEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio287604_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // parentChecker is static, so all instances of this activity share it.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        // 50 is the request code from requestWriteSettings; the result code is not used, and
        // canWriteSettings is checked again instead.
        case 50:
            // Check again after the user returns from the system settings.
            if (canWriteSettings())
            {
                // With settings access granted, the request moves on to the storage permission
                // step in handlePermissionAndSave.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    handlePermissionAndSave(pendingPermissionType, pendingPermissionTrack);
            }
            else
            {
                // Without the grant, the pending request is dropped.
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
            break;

        default:
            break;
        }

        // The superclass gets every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this screen's list to the service first, so tapping play here
                    // switches the service away from another screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    Audio287604.this,
                    audioService.getClass());
                    // Plays the list's current index, or index 0 when there is no list.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", trackIndex); //$NON-NLS-1$
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                    null,
                    Audio287604.this,
                    audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                    null,
                    Audio287604.this,
                    audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service plays this list it moves to the previous track itself;
                // otherwise only the list's current index moves and the rows are redrawn to show
                // the new selection.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                    null,
                    Audio287604.this,
                    audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                // Next works like previous: the service advances when it holds this list,
                // otherwise only the selection moves, with MANUAL as the reason.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                    null,
                    Audio287604.this,
                    audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The button toggles shuffle on and off.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycle through the repeat modes.
                Playlist.RepeatMode mode = loadRepeatMode();
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF.
                switch (mode)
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
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;

        // onCreateTrackContextMenu stores the row position as the item ID.
        final int position = item.getItemId();
        if (position != -1)
        {
            final int GROUP_ID = item.getGroupId();

            Intent intent;
            AudioItem audioItem;
            switch (GROUP_ID)
            {
            case 1:
                // Setting a sound takes two steps: the settings grant first, then the storage
                // permission. Without the grant, requestWriteSettings opens the settings screen
                // and onActivityResult continues the request.
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        handlePermissionAndSave(1, position);
                    else
                        requestWriteSettings(1, position);
                }
                // The item counts as handled even when the option is disabled, so the superclass
                // never receives these group IDs.
                result = true;
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        handlePermissionAndSave(2, position);
                    else
                        requestWriteSettings(2, position);
                }
                result = true;
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        handlePermissionAndSave(3, position);
                    else
                        requestWriteSettings(3, position);
                }
                result = true;
                break;

            case 4:
                if (shareOptionEnabled)
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // The shared text is the track description, or the app label when that
                            // text is empty.
                            String formattedTitle = describeTrack(audioItem);
                            if (formattedTitle.length() == 0)
                                formattedTitle = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));

                            intent = new Intent(Intent.ACTION_SEND);
                            // A plain text send intent lets the user pick any app that accepts
                            // text.
                            intent.setType("text/plain"); //$NON-NLS-1$
                            intent.putExtra(Intent.EXTRA_TEXT, formattedTitle);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                result = true;
                break;

            case 6:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // Opening dialog 3 shows the progress dialog, and onPrepareDialog then
                        // starts the fetch for pendingTrack.
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }

                result = true;
                break;

            case 11:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams can be downloaded.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A bound cache service downloads directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true goes to AudioCacheService.
                        if (cacheService != null)
                            cacheService.download(audioItem.uri, false, true);
                        else
                        {
                            // Ask the cache service to download the file
                            // asynchronously.
                            intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", //$NON-NLS-1$
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri); //$NON-NLS-1$
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true); //$NON-NLS-1$
                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                result = true;
                break;

            case 12:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // The same download as group 11, but the intent route sends AUTOPLAY
                        // false.
                        if (cacheService != null)
                            cacheService.download(audioItem.uri, false, false);
                        else
                        {
                            // Ask the cache service to download the file
                            // asynchronously.
                            intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", //$NON-NLS-1$
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri); //$NON-NLS-1$
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false); //$NON-NLS-1$
                            startService(intent);
                        }
                    }
                }

                result = true;
                break;

            case 13:
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (playlist != null && cacheService != null)
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }

                result = true;
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the row's track.
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case 16:

                if (audioService != null && playlist != null)
                {
                    // Pause is sent only when the service holds this list and the row is its
                    // current track.
                    boolean doPause = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                    if (doPause)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, Audio287604.this, audioService.getClass());
                        startService(intent);
                    }
                }

                result = true;
                break;

            case 17:

                if (audioService != null && playlist != null)
                {
                    // Stop follows the same rule as pause: this list and the current track only.
                    boolean doStop = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (doStop)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, Audio287604.this, audioService.getClass());
                        startService(intent);
                    }
                }
                result = true;
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean didReset = false;
                    // The current track is also sought to 0 in the service; for another row only
                    // the cache's saved progress is reset, and only while the cache service is
                    // bound.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(position), 0);

                        didReset = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            didReset = true;
                        }
                    }

                    // Rows are redrawn only when something was reset.
                    if (didReset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                result = true;
                break;

            case 19:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // A bound cache service deletes directly; otherwise a DELETE intent is
                        // sent to AudioCacheService.
                        if (cacheService != null)
                            cacheService.deleteCachedFile(audioItem.uri);
                        else
                        {
                            // Ask the cache service to delete the file
                            // asynchronously.
                            intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", //$NON-NLS-1$
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri); //$NON-NLS-1$
                            startService(intent);
                        }
                    }
                }

                result = true;
                break;
            }
        }

        // Don't call the superclass when we processed the menu item.
        return result || super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio287604_activity_title);

        // The player bar is inflated from a ViewStub into the music_controls layout; if inflation
        // returns null the stub is hidden.
        final ViewStub CONTROL_BAR_STUB = (ViewStub)findViewById(R.id.music_controls);
        if (CONTROL_BAR_STUB != null)
        {
            CONTROL_BAR_STUB.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated view keeps the ID it has in its own layout.
            CONTROL_BAR_STUB.setInflatedId(-1);
            View startBar = CONTROL_BAR_STUB.inflate();
            if (startBar == null)
                CONTROL_BAR_STUB.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // The same variable is used for the previous and next buttons; both get this activity as
        // click listener.
        ImageButton nextButton = (ImageButton)findViewById(R.id.prev);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
            indicator.setOnClickListener(this);

        indicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicator != null)
            indicator.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not resize it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
            appLabelId = AppInfo.getLabelId(this);

        boolean isShowingInfo = false;

        if (savedInstanceState != null)
        {
            // The restored values describe a track info dialog that was open or being fetched
            // before recreation.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$
            // Restores the value isNewHtml compares against, so an unchanged stream address is not
            // fetched again.
            lastHtml = savedInstanceState.getString("LastBad7Html"); //$NON-NLS-1$

            // Track info that was being retrieved is retrieved again.
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"); //$NON-NLS-1$
            if (pendingTrack != null)
                isShowingInfo = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            // A spinner requested before the menu existed is still started once
            // onCreateOptionsMenu runs.
            progressWhenReady = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH);

            // Used in onCreateOptionsMenu, so it must be set early.
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_EXPANDABLE);
        }

        pendingRefresh = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file, and a
        // fixed one is built from resources at once; when it is busy, its broadcast will deliver
        // the list.
        if (!Audio287604_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio287604_track_types,
                    R.array.Audio287604_track_files);
            if (playlistExpandable)
            {
                // Keeps the refresh item in the options menu for expandable lists.
                needRefresh = true;
                // Accept a saved playlist up to a day old, or of any age while
                // track info is being shown or retrieved.
                long maxAge = ((!showingTrackInfo && !isShowingInfo) ? 86400000L : 0L);
                // Example: with no track info dialog open and none being fetched, maxAge is
                // 86400000 ms, one day.
                loadPlaylist(maxAge);
            }
            else
            {
                // Construct the playlist here from the resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio287604/playlist_772388_703316_287604"; //$NON-NLS-1$
                builder = builder.fromResources(this,
                        R.array.Audio287604_track_files,
                        R.array.Audio287604_track_titles, // Track names
                        R.array.Audio287604_track_descriptions, // Track descriptions
                        R.array.Audio287604_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = getClass().getName();
                // The fixed list carries the same path and class name as expandPlaylist uses,
                // together with the saved modes.
                playlist = builder.build();

                refreshList();
            }
        }
        else
        {
            // Only a fresh start computes expandability here; a recreated activity has the value
            // from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio287604_track_types,
                        R.array.Audio287604_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion already running shows the spinner, which the PLAYLIST_EXPANDED
            // broadcast stops.
            if (Audio287604_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // The hardware volume keys then change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        @SuppressWarnings("deprecation")
        final Display DISPLAY = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The current display rotation is stored in the rotation field.
        if (DISPLAY != null)
            rotation = DISPLAY.getRotation();

        // Color.WHITE equals -1, so applyColorTheme takes the control color from the toolbar
        // theme.
        applyColorTheme(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        AlertDialog.Builder builder;

        switch (id)
        {
        case 2:
            // Create the track info dialog.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // OK and cancel both clear the flag, so a recreated activity does not show the
                    // dialog again.
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            });
            dialog = builder.create();
            break;

        case 3:
        {
            // Create a "please wait" dialog box.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            // Indeterminate because the fetch reports no progress.
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the dialog cancels the fetch task.
                    if (infoTask != null)
                    {
                        // Cancelling the wait dialog stops the fetch and removes dialog 3 so it is
                        // built fresh next time.
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        }

        default:
            // Other IDs are left to the superclass.
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // Inflate the standard set of menu items.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the "Share" menu item as an action, or remove it.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        boolean startProgress = false;
        // The refresh item is kept only for an expandable list.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that refreshItem is set.
            if (progressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            // A list that cannot be refreshed loses the item, and refreshItem is set to null so
            // spinner calls only set the flag.
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload also receives the inflater and a startProgress value of false.
        return super.onCreateOptionsMenu(inflater, menu, startProgress);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The fetch task is cancelled so it cannot show a dialog after the activity is gone.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrack = null;
        // Drops the service reference, which onServiceDisconnected leaves in place.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
        case R.id.share:
        {
            String formattedTitle = "";
            // The service's now-playing text is preferred, unless it is the no_track string; the
            // service's track may belong to another screen's list.
            if (audioService != null && audioService.hasTrack())
            {
                final String TITLE = audioService.getNowPlayingText();
                if (TITLE != null && TITLE.length() > 0 &&
                        !TITLE.equals(getString(R.string.no_track)))
                {
                    formattedTitle = getString(R.string.listening_to, TITLE);
                }

                AudioItem item2 = audioService.getCurrentItem();
                // A remote current item has its uri added after a space.
                if (item2 != null && item2.isRemote())
                {
                    if (formattedTitle.length() > 0)
                        formattedTitle += " ";
                    formattedTitle += item2.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                // Without a service track the description of the list's current track is shared
                // instead.
                formattedTitle = describeTrack(playlist.getCurrentItem());
            }

            // Nothing to share falls back to the app label in the listening_to text.
            if (formattedTitle.length() == 0)
                formattedTitle = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain"); //$NON-NLS-1$
            intent.putExtra(Intent.EXTRA_TEXT, formattedTitle);
            startActivity(intent);

            handled = true;
            break;
        }

        case R.id.stop:
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                null,
                Audio287604.this,
                audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }

        // This item only shows a no-current-track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // Reload the playlist; the progress animation stops when the
            // expanded playlist arrives.
            savePosition();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            // The shuffle items leave handled false, so the superclass also receives them.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            // The repeat items do nothing without a playlist, and the superclass then receives
            // them.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position is saved whenever the activity leaves the foreground, and
        // refreshList restores it.
        savePosition();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        default:
            break;

        case 2:
            // Put the latest track info into the dialog's view.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown or hidden together,
                // depending on whether its value is non-empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the last scroll position; it is zero for a
                        // new dialog.
                        final ScrollView SCROLL_VIEW = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (SCROLL_VIEW != null)
                        {
                            // Posted so the scroll runs after the text is laid out; earlier the
                            // scroll view might not be tall enough to reach trackInfoScrollY.
                            SCROLL_VIEW.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    SCROLL_VIEW.scrollTo(0, trackInfoScrollY);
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
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
            break;

        case 3:
        {
            // A final copy is taken because the callbacks below need it while pendingTrack itself
            // may be changed.
            final AudioItem TEMP_ITEM = pendingTrack;
            if (TEMP_ITEM != null)
            {
                // Live streams have no tags to read, so their status comes from MetadataFetchTask;
                // a URI equal to lastHtml shows the dialog with the title alone.
                if (TEMP_ITEM.type.isLiveStream())
                {
                    if (isNewHtml(TEMP_ITEM.uri))
                    {
                        pendingTrack = TEMP_ITEM;
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.DownloadListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo2 info)
                            {
                                showTrackInfo(TEMP_ITEM, info);
                            }

                            @Override
                            public void onError(String html, int errorCode)
                            {
                                // Only codes -3 and -1 (no status page) are remembered
                                if (errorCode == -3 || errorCode == -1)
                                    lastHtml = html;
                            }
                        });
                        // infoTask is stored so that cancelling dialog 3 can cancel this fetch.
                        infoTask = task;
                        task.execute(TEMP_ITEM.uri);
                    }
                    else
                    {
                        showTrackInfo(TEMP_ITEM, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingTrack = TEMP_ITEM;
                    // Regular tracks read artist, album and year from the audio file's tags.
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // The track's own tags fill artist, album and year. A track that
                            // can't be read gives no info, which a toast tells.
                            infoTask = null;
                            // The fetch is finished, so the pending state is cleared and the wait
                            // dialog removed before the info dialog opens.
                            pendingTrack = null;
                            removeDialog(3);
                            if (info == null)
                            {
                                Toast.makeText(Audio287604.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                return;
                            }
                            trackInfoTitle = TEMP_ITEM.title;
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = TEMP_ITEM.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Tracks packaged as assets are opened through the asset manager; all others
                    // are read by location.
                    if (TEMP_ITEM.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        infoTask = task;

                        try
                        {
                            String uri = TEMP_ITEM.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String path = (folder != null && !"".equals(folder) ? folder + "/" + uri : uri);

                            // openFd throws IOException when the asset is missing or stored
                            // compressed.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // When the asset cannot be opened, the dialog still appears with the
                            // title and description but no tag sections.
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(TEMP_ITEM, null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        infoTask = task;
                        task.execute(TEMP_ITEM.uri);
                    }
                }
            }
            else if (handler != null)
            {
                // No track to fetch, so the wait dialog is removed; the removal is posted to run
                // after onPrepareDialog returns.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
            break;
        }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The submenu item matching the saved shuffle mode is checked each time the menu is shown.
        MenuItem menuGroup = menu.findItem(R.id.shuffle_mode);
        if (menuGroup != null)
        {
            SubMenu submenu = menuGroup.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int matchingId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem submenuItem = submenu.findItem(matchingId);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        menuGroup = menu.findItem(R.id.repeat_mode);
        if (menuGroup != null)
        {
            SubMenu submenu = menuGroup.getSubMenu();
            if (submenu != null)
            {
                // The saved repeat mode picks which repeat submenu item is checked.
                Playlist.RepeatMode mode = loadRepeatMode();
                int matchingId;
                switch (mode)
                {
                case OFF:
                    matchingId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    matchingId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    matchingId = R.id.repeat_mode_all;
                    break;
                default:
                    matchingId = R.id.repeat_mode_off;
                    break;
                }

                MenuItem submenuItem = submenu.findItem(matchingId);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the result of the request for permission to write to external
     * storage.
     * 
     * @param requestCode
     *            The request code passed in
     *            {@link ActivityCompat#requestPermissions(android.app.Activity, String[], int)}
     *            .
     * @param permissions
     *            The requested permissions.
     * @param grantResults
     *            The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        // Codes 1, 2 and 3 are the ringtone types that handlePermissionAndSave used as request
        // codes; a denied or empty result sets nothing.
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            break;

        default:
            // Any other code goes to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Cleared for every result, so a later callback cannot reuse this request.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists are reloaded when the activity returns from being stopped.
        if (playlistExpandable)
        {
            AdManager.refresh();

            // An EXPANDED status expands again; a SAVED status loads the saved file if it is under
            // a day old.
            PlaylistStatus status = Audio287604_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being recreated for a configuration change; onPause clears
        // it again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Written only when a fetch is pending; onCreate then reads null and does not refetch.
        if (pendingTrack != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrack); //$NON-NLS-1$

        bundle.putString("LastBad7Html", lastHtml); //$NON-NLS-1$
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo); //$NON-NLS-1$

        // Save the track info dialog's scroll position.
        if (showingTrackInfo && trackInfoView != null)
        {
            // The scroll position is read from the live dialog so it can be restored after
            // recreation.
            final View SCROLL_VIEW = trackInfoView.findViewById(R.id.scrollview);
            if (SCROLL_VIEW != null)
            {
                trackInfoScrollY = SCROLL_VIEW.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESC, trackInfoDescription);
        bundle.putBoolean(INSTANCE_START_PROGRESS_WHEN_READY, progressWhenReady);
        bundle.putBoolean(INSTANCE_NEED_REFRESH, needRefresh);
        bundle.putBoolean(INSTANCE_PLAYLIST_EXPANDABLE, playlistExpandable);
        bundle.putString(INSTANCE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Reads the default play mode from the podcast preferences each time the screen becomes
        // visible.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind the audio service if it isn't already bound.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", //$NON-NLS-1$
            null,
            this,
            AudioService.class);
            // The START intent only binds here; it is not sent with startService.
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; its connection switches to this screen's cache
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                        Context.BIND_AUTO_CREATE);

        // The audio receiver handles state, now-playing text, position, track change and error
        // broadcasts.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED"); //$NON-NLS-1$
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED"); //$NON-NLS-1$
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED"); //$NON-NLS-1$
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED"); //$NON-NLS-1$
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR"); //$NON-NLS-1$
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        // The ringtone receiver handles the result broadcasts of SetRingtoneService.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET"); //$NON-NLS-1$
            filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR"); //$NON-NLS-1$
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        // The playlist receiver handles load, not-loaded, save, expand and error broadcasts from
        // the playlist manager.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager.broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
            filter.addAction("com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
            filter.addAction("com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager.broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
            filter.addAction("com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
            filter.addAction("com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager.broadcast.ERROR"); //$NON-NLS-1$
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Until the service connects, audioService is null on a first start and the seek bar stays
        // disabled.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist unless the PlaylistManager is already busy with it.
        if (playlistExpandable && !Audio287604_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The cache refresh task is cancelled so it cannot redraw the list while the activity is
        // stopped.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            // serviceStarting is cleared too, so the next onStart binds again.
            serviceStarting = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            // Each receiver is unregistered and its field set to null, so onStart registers a
            // fresh one.
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // A paused blink is stopped and the label forced visible, so the screen does not come back
        // with the time hidden.
        if (blinkController != null)
            blinkController.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

        // Both views are set to null so updateSeekBar and setTrackTitle look them up again.
        titleView = null;
        seekBar = null;

        // The spinner is turned off; a refresh still running is shown again by onCreate or a later
        // expand.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A white swatch leaves the player bar background unchanged; any other color is used for
        // the bar.
        if (swatchColor != Color.WHITE)
        {
            toolbarColor = swatchColor;

            // Update the bottom bar to match the top bar's swatch color.
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }

        // A white text color is -1, which makes applyColorTheme take the toolbar theme colors
        // instead.
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Sets the screen's layout.
        setContentView(R.layout.audio_main);
    }

    /** Receives broadcasts from the cache service. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheRefreshEnabled();
        }
    }

    /** Receives broadcasts from the ringtone service. */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) //$NON-NLS-1$
            {
                "com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action); //$NON-NLS-1$
            }
        }
    }

    /** Receives broadcasts from the audio service. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts about another screen's playlist are ignored, so this screen's controls
            // only follow its own list.
            String action = intent.getAction();

            // Update the activity's state only if the service is playing this
            // playlist.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) //$NON-NLS-1$
            {
                // Read the new state passed in to the broadcast.
                String stateString = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE"); //$NON-NLS-1$
                intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0); //$NON-NLS-1$

                // valueOf needs the exact name of a PlaybackState constant in the STATE extra.
                final AudioService.PlaybackState STATE = AudioService.PlaybackState.valueOf(stateString);
                switch (STATE)
                {
                case Preparing:
                    // Preparing shows the new title, switches to the pause button, stops any
                    // blinking and resets the time to 0:00.
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayControls(true);
                    if ((blinkController != null) && (currentTimeView != null))
                    {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;

                case Stopped:
                    // Stopped can arrive after onStop set seekBar to null, so the bar is looked up
                    // again before it is reset.
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayControls(false);

                    if ((blinkController != null) && (currentTimeView != null))
                    {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // Clear the title unless it shows the "No track" status.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    isSeekBarEnabled();
                    // Playing refreshes the bar's range and starts the progress loop, shows the
                    // pause button and stops any blinking.
                    updateSeekBar();
                    updatePlayControls(true);
                    if ((blinkController != null) && (currentTimeView != null))
                    {
                        blinkController.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                case Paused:
                    // Paused shows the play button and starts the time label blinking.
                    updatePlayControls(false);
                    if (blinkController != null)
                        blinkController.start();
                    break;

                default:
                    break;
                }

                // Every state change redraws the rows and refreshes the cache states, so the row
                // state icons follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                updateCacheStates();
            }

            // Update the seek position and time label.
            else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) //$NON-NLS-1$
            {
                // The seek position from the extra updates the bar and label; a missing extra
                // reads 0.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0); //$NON-NLS-1$
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    isBufferingShown();
                }
            }

            else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) //$NON-NLS-1$
            {
                isNowPlayingTextEnabled();
                // An empty text shows the no_track string; while stopped, any other text is
                // replaced by an empty title unless the title already shows no_track.
                String text = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT"); //$NON-NLS-1$
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }

            // An error occurred. Show the message as the track title.
            else if (!"com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action) //$NON-NLS-1$
                    && "com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) //$NON-NLS-1$
            {
                // The error message replaces the track title; a missing message leaves the title
                // unchanged.
                final String ERROR_MESSAGE = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE"); //$NON-NLS-1$
                if (ERROR_MESSAGE != null)
                    setTrackTitle(ERROR_MESSAGE);
            }
        }
    }

    /** Receives broadcasts from the playlist manager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @SuppressWarnings("synthetic-access")
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) //$NON-NLS-1$
            {
                // This is decided before the playlist is replaced, because afterwards
                // matches would compare against the new list.
                boolean serviceReceived = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));

                // The saved modes are read before the playlist is replaced and written onto the
                // new list, so the user's choices override those stored in the file.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist received = Audio287604_PlaylistManager.getCurrentPlaylist();

                if (received != null)
                {
                    playlist = received;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service keeps its current track selected in the new list when it holds a
                    // matching one.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded list is saved again through the playlist manager.
                    savePlaylist();
                    // A service with no list or the previous version of this one gets the new
                    // list, even when syncServicePlaylist returned without handing it over.
                    if (serviceReceived)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isSeekBarEnabled();
                    updateSeekBar();
                    // The time label blinks again when the service is paused on this list.
                    isBufferingShown();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null)
                            blinkController.start();
                    }

                    isCacheRefreshEnabled();
                }
            }

            else if ("com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) //$NON-NLS-1$
            {
                // No saved list was usable, so the full list is expanded instead.
                expandPlaylist();
            }

            else if ("com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) //$NON-NLS-1$
            {
                // Handled like a loaded list, except that it is not saved again here, since
                // expandPlaylist asks the manager to save after expanding.
                boolean serviceReceived = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist receivedPlaylist = Audio287604_PlaylistManager.getCurrentPlaylist();

                if (receivedPlaylist != null)
                {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (serviceReceived)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isCacheRefreshEnabled();
                }

                // The spinner stops even when no playlist arrived.
                hideRefreshAction();
            }

            // React to any errors from the PlaylistManager.
            else if (!"com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) //$NON-NLS-1$
                    && "com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager.broadcast.ERROR".equals(action)) //$NON-NLS-1$
            {
                // Stop the refresh indicator if expanding failed.
                final String statusKey = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS"); //$NON-NLS-1$
                if (statusKey != null)
                {
                    // valueOf needs the exact name of a PlaylistStatus constant in the STATUS
                    // extra.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        // Only an expand failure stops the spinner; other error statuses leave the
                        // screen as it is.
                        hideRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }
}
