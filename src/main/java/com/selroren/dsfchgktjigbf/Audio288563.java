/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus a control bar (play, pause,
 * previous, next, shuffle, repeat, seek bar) that drives playback through a bound AudioService and
 * tracks downloads through a bound AudioCacheService. The playlist is either built directly from
 * resource arrays or loaded, expanded and saved as a JSON file by Audio288563_PlaylistManager,
 * which hands its result over through a static slot and announces it with broadcasts that
 * PlaylistManagerReceiver handles. Playback changes come back through AudioServiceReceiver and the
 * bound service object, and ScanCacheTask brings each item's cache state in line after connects
 * and state changes. onStart binds both services and registers the receivers, and onStop unbinds
 * and unregisters them. Shuffle and repeat modes persist in a shared preferences file, and setting
 * a track as a system sound passes through a write-settings step and a storage permission step
 * before SetRingtoneService is started.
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
 * Acts as click listener for the control bar buttons and as the adapter's item-click and track
 * context-menu listener; context menu entries carry the track index as item id and the action as
 * group id, which onContextItemSelected decodes.
 */
public class Audio288563 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last swatch color from onToolbarSwatchReady, used as the control bar background.
     */
    private int toolbarColor;
    /**
     * Text last put in the track title view; kept so onSaveInstanceState can restore it and so the
     * Stopped and now-playing handlers can tell a real title from the no_track placeholder.
     */
    private String statusText;
    /**
     * Set from the binder on connect; uses check it for null because it stays null until the
     * player connection completes, and onDestroy clears it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Cache service from cacheConnection; null until bound, and isCachedFileAvailable and
     * ScanCacheTask treat null as nothing to check.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Latest cache scan; updateCacheStates cancels the previous one before starting another, and
     * onStop cancels it.
     */
    private ScanCacheTask scanTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved across recreation and reapplied in
     * onPrepareDialog; reset to 0 each time fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays; they are written by fillTrackInfo or the
     * tag callback before showDialog(2) and saved in the instance state, so a recreated activity
     * can redraw the dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; onPrepareDialog(3) reads it
     * to choose the kind of fetch, and it is saved as a parcelable so a recreated activity knows a
     * fetch was underway.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata fetch; cancelling dialog 3 or destroying the activity cancels it, and the
     * result handlers clear it.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose fetch reported code -1 or -3; isNewHtml refuses to fetch
     * that uri again. It is written in the fetch listener and read in isNewHtml, and volatile
     * makes the write visible to any thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resource arrays need expanding by the playlist manager; when true the
     * playlist is loaded, expanded and saved through Audio288563_PlaylistManager, otherwise
     * onCreate builds it in memory.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, refreshList or the player connection starts track 0 once and clears the flag;
     * onCreate resets it to false.
     */
    private boolean playOnReady;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null when the menu has not been created yet or the item
     * was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was null; onCreateOptionsMenu applies
     * it once the item exists, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; cleared by its OK and cancel handlers, saved across recreation,
     * and used in onCreate to pick a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the list; it may be replaced by the service's own instance on connect, or
     * by the manager's result on load and expand.
     */
    private Playlist playlist;
    private CacheLoader cacheMonitor;
    /**
     * The views below are looked up lazily by their setters; onStop clears titleView and seekBar
     * so the next start finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate asks AppInfo for the label resource id; the label is the fallback share
     * text.
     */
    int appNameResId = -1;
    /**
     * Context menu request (1 ringtone, 2 notification, 3 alarm) and its track index, held across
     * the asynchronous permission steps; -1 in both means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Default play mode read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queuing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Tint for the controls and active indicators; applyControlColors replaces this default.
     */
    private int toolbarTintColor = 0xdfffffff;
    /**
     * Tint for inactive shuffle and repeat indicators, taken from ThemeUtils.getSecondaryColor in
     * applyControlColors.
     */
    private int indicatorColor = 0xdfffffff;
    /**
     * True while playerConnection is connected; onStop unbinds only when it is set.
     */
    private boolean serviceBound = false;
    /**
     * Set once bindService has been called for the player; onStart skips binding while this or
     * serviceBound is set, and onStop clears both after unbinding.
     */
    private boolean serviceStarting = false;
    /**
     * The four flags enable the ringtone, notification, alarm and share entries of the track
     * context menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps the share item in the options menu as an always-shown action; when false the item is
     * removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blink, flipped on each timer tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; fetch results use it to touch
     * dialogs and fields from their callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;

    /**
     * On connect, reconciles the playlists: a non-empty service playlist that matches this one is
     * adopted so both share one instance, an empty or missing one is replaced with this screen's
     * playlist, and a non-matching one is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder; the service object comes from its serviceRef.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            isVerboseLoggingEnabled();
            // Reflects a pause that happened while the activity was away by starting the blink at
            // once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // Adopting the service's object makes the current index and player state
                        // the service updates visible to this screen's list.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isDebugLoggingEnabled());
                        isDebugLoggingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no playlist or an empty one, so it takes this screen's.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isDebugLoggingEnabled());
                }
                isDebugLoggingEnabled();
                // A play request made before the service connected runs now, on track 0.
                if (playOnReady)
                {
                    playTrack(0);
                    playOnReady = false;
                }
            }
            // The icons follow the stored modes, which getShuffleMode and getRepeatMode read from
            // preferences.
            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // The switch comes before updateCacheStates, so the scan started next runs against the
            // cache named here.
            audioCacheService.switchCache("Audio288563_cache.dat");
            updateCacheStates();
            isDebugLoggingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clearing cacheBound lets onStart bind again; audioCacheService keeps its last
            // reference.
            cacheBound = false;
            cacheMonitor = null;
            isDebugLoggingEnabled();
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // currentTimeView is null until setCurrentTimeText or the other setters have looked it
            // up.
            if (currentTimeView != null)
            {
                // Each tick flips visibility, so the elapsed time turns on and off once per timer
                // period.
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time once a second: each run reschedules itself with
     * postDelayed only while the service reports playing, so the chain ends on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, shown as 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Audio288563.this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    isVerboseLoggingEnabled();
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title followed by a parenthesised list of whichever
     * of artist, album and year are non-empty, then the uri for remote items, all passed into the
     * listening_to string. Example: title Song, artist A, no album, year 1999 gives Song (A,
     * 1999); a remote item then gets a space and its uri. With no title the uri alone is used, and
     * a null item gives an empty argument.
     */
    private String getShareText(AudioItem item)
    {
        String text;
        if (item != null)
        {
            text = item.title;
            if (text != null && text.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only if at least one of the three fields is present, so
                // a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String s = text + " (";
                    if (hasArtist)
                    {
                        s = s + artist;
                        if (hasAlbum)
                        {
                            s = s + ", " + album;
                        }
                        if (hasYear)
                        {
                            s = s + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        s = s + album;
                        if (hasYear)
                        {
                            s = s + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        s = s + year;
                    }
                    text = s + ")";
                }
                // With a title present, only remote items get their uri appended after a space.
                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
            else
            {
                // Without a title the uri stands in for it, and isRemote is not consulted.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
                else
                {
                    text = "";
                }
            }
        }
        else
        {
            text = "";
        }
        // The result always passes through the listening_to format string, even with an empty
        // argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * Second permission step for setting a sound: records code and index, then acts at once when
     * writing to storage is already granted, shows a rationale dialog whose OK button requests the
     * permission, or requests it directly. A request's answer arrives in
     * onRequestPermissionsResult under the same code, which reads the pending index.
     */
    private void requestStoragePermission(int code, int index)
    {
        pendingPermissionCode = code;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // The platform asks for a rationale after the user has denied the permission before
            // without blocking further requests.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Any answer other than BUTTON_POSITIVE drops the pending request.
                        switch(which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio288563.this,
                                                              new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionCode);
                            break;
                        default:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No rationale needed: the system permission dialog opens directly with code as
                // the request code.
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, code);
            }
        }
        else
        {
            // Already granted: request codes map to sound types 1 to 1, 2 to 2 and 3 to 4,
            // matching getSoundTypeName; any other code does nothing.
            switch(code)
            {
            case 1:
                setAsSound(index, 1);
                break;
            case 2:
                setAsSound(index, 2);
                break;
            case 3:
                setAsSound(index, 4);
                break;
            default:
                break;
            }
            // Pending state is cleared here because no permission callback follows in this branch.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist with maxAgeMs as its maximum age;
     * the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMs)
    {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288563.PlaylistManager.action.LOAD", null, this, Audio288563_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288563_playlist.json");
        // onCreate and onRestart pass 86400000 ms, which is 24 hours; onCreate passes 0 while
        // track info is shown or pending.
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Fills the dialog 2 fields for a live stream: with stream data the title gets the current
     * song after a blank line and the stream status block is built; otherwise only the item title
     * shows. Artist, album and year are always emptied, so onPrepareDialog hides those rows, and
     * the item's description is kept.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info)
    {
        // TrackInfo2.empty() is compared by reference, so only that exact object counts as no
        // data.
        if (info != null && info != TrackInfo2.empty())
        {
            String separator = System.getProperty("line.separator");
            // Example: item title Station and song title Tune give Station, two line separators,
            // then Tune; an empty song title leaves just Station.
            if (info.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // Status block: online or offline by whether online is non-zero, then current and
            // unique listeners, peak, maximum and bitrate, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                                      Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a stream fetch: clears the task fields at once, then on the main thread replaces
     * progress dialog 3 with dialog 2 filled from the response. The fetch listener and the
     * known-bad-uri branch both call it, and the handler post keeps the dialog calls on the main
     * thread.
     */
    private void showTrackInfo(final AudioItem trackInfo, final TrackInfo2 response)
    {
        metadataTask = null;
        gettingTrackInfo = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog rather than dismissDialog, so the next showDialog(3) builds a
                    // fresh progress dialog.
                    removeDialog(3);
                    fillTrackInfo(trackInfo, response);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(trackInfo.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL, and any other value, shows the shuffle icon in indicatorColor; SHUFFLE keeps the
     * current drawable and tints it with toolbarTintColor, so the control tint marks shuffle as
     * on.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch(mode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, updates the icon,
     * stores the mode under PLAYLIST_MODE and toasts message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // When playlist is null, or isEqualTo reports that it differs from the service's, the
            // service's playlist is shuffled as well; otherwise only the shuffle above is done.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isEqualTo(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Mode 0 is MODE_PRIVATE; this shared file is also read by getShuffleMode and
        // getRepeatMode.
        SharedPreferences pref = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", 0);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit stores the mode before returning, so the next getShuffleMode sees it.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in indicatorColor; ONE_TRACK switches to the repeat-one icon
     * and ALL_TRACKS to the plain icon, both ending in toolbarTintColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch(mode)
            {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and this screen's playlist, updates the icon, stores
     * it under REPEAT_MODE and toasts message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences pref = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", 0);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; cancelListener
     * covers a dismissal by cancel.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only while playing and while the service plays
     * this screen's playlist, play otherwise. Example: the service playing a different playlist
     * leaves play visible here even while music runs.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isInfoLoggingEnabled()
    {
        return true;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * cache service's path for it; it touches the disk and is called from ScanCacheTask's
     * background work.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True for a non-null uri that is not the last one recorded as failing, so a stream whose
     * status lookup failed is not fetched again; null gives false.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Formats milliseconds through TimeFormatter, the same formatter updateSeekBar uses directly.
     */
    private static String formatTime(int millis)
    {
        return TimeFormatter.format(millis);
    }

    /**
     * First permission step, taken when canWriteSettings is false: explains the need, then opens
     * the system screen for this package's write-settings permission with request code 50.
     * onActivityResult continues with requestStoragePermission once the permission is granted.
     */
    private void requestWriteSettingsPermission(int code, int index)
    {
        pendingPermissionCode = code;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
                        // Request code 50 is the one onActivityResult checks.
                        startActivityForResult(intent, 50);
                        break;
                    }
                default:
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. If the
     * service's playlist equals this screen's, only the player state is copied; if it differs but
     * matches the new one, the new playlist's current index is aligned with the item the service
     * is playing; if it matches neither, the service is left untouched. A service without a
     * playlist simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A service playlist that the new one does not match is neither replaced nor
                    // re-indexed.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // The service's stored index may not point, in the new playlist, at the item
                    // it is playing. In that case the item is looked up in the new playlist, first
                    // as an item and then by its uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            // Example: the service's index 3 points, in the new playlist, at
                            // another item while the service plays b.mp3, which the new playlist
                            // holds at 5; indexOf finds 5, or indexOfUri does when the items
                            // differ but share the uri.
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index still -1 or out of range leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the index step was skipped.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0 each time the service receives a playlist, as after every
            // setPlaylist call in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created once with empty text; later calls only change its text and show it again.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isVerboseLoggingEnabled()
    {
        return false;
    }

    /**
     * Computes the control tint and the indicator tint, then applies them to each control bar view
     * that exists. color -1 means use the text color of the toolbar theme; any other value is
     * taken as given. The indicator tint is the theme's secondary color for that tint, or the tint
     * itself when the theme attribute is missing.
     */
    private void applyControlColors(int color)
    {
        // With -1 and no toolbar theme, toolbarTintColor keeps its previous value.
        if (color == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                toolbarTintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        }
        else
        {
            toolbarTintColor = color;
        }
        indicatorColor = toolbarTintColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), toolbarTintColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(toolbarTintColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(toolbarTintColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(toolbarTintColor);
        }
    }

    /**
     * Starts SetRingtoneService for the track at index with sound type 1, 2 or 4, after checks
     * that each end in a long toast on failure: external storage mounted, a playlist present, a
     * valid index, not a live stream, and, for a ringtone, a device with telephony.
     */
    private void setAsSound(int index, int type)
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    // Live streams are refused for every sound type.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == 1)
                    {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on devices without it.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The item, the playlist's folder and the type go to the service; its
                        // outcome comes back as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the total time view on first use; without it the text is dropped.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private static boolean isTextLoggingEnabled()
    {
        return true;
    }

    /**
     * Makes index current and asks the service to play it. The request is sent only when the
     * adapter has an item at index and the service is connected; otherwise only the current index
     * moves. titleView is cleared so the next updateSeekBar reloads the now-playing text.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Autoplay is turned off before the explicit play intent, which names the track
            // through TRACK_INDEX.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // Flag 1 is BIND_AUTO_CREATE; serviceStarting keeps onStart from binding a second
            // time.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, playerConnection, 1);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private static boolean isDebugLoggingEnabled()
    {
        return false;
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the RingtoneManager types 1, 2 and 4 to display names; any other value throws, so
     * callers pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        String name;
        switch(type)
        {
        case 1:
            name = getString(R.string.ringtone);
            break;
        case 2:
            name = getString(R.string.notification_sound);
            break;
        case 4:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Stores text before showing it, so it is saved and restored even when the view is not yet
     * found.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. A playlist
     * built with the stored modes and this class name is placed in the manager's static slot
     * before the service starts, the manager is told to save after expanding, and the refresh
     * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288563.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio288563_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio288563/playlist_772388_703316_288563";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio288563_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288563_track_files);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288563_track_titles);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288563_track_descriptions);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288563_track_types);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288563_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner now, or remembers the request when the menu does not exist yet.
        showRefreshAction();
    }

    /**
     * Shows the current playlist: creates the adapter on the first call, otherwise gives the
     * existing adapter the new playlist, then scrolls to the position saved by saveListState and
     * serves a pending playOnReady.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio288563));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is private to this activity class, unlike the shared AudioActivity
            // file.
            SharedPreferences pref = getPreferences(0);
            if (pref != null)
            {
                int position = pref.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (playOnReady && playlist != null && audioService != null)
            {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                // Starts track 0 when the service is stopped, or paused on a different playlist;
                // && binds tighter than ||. playOnReady is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
                {
                    playTrack(0);
                }
                playOnReady = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. A stored string must name a
     * RepeatMode constant, since valueOf throws otherwise; because valueOf never returns null, the
     * playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", 0);
        if (pref != null)
        {
            mode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup for the shuffle mode under PLAYLIST_MODE, SEQUENTIAL when none is stored; an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", 0);
        if (pref != null)
        {
            mode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row under listIndex, plus the playlist's player state and
     * current track, in this activity's preferences; refreshList reads listIndex back.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1, when no row is fully visible, is stored as 0.
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences pref = getPreferences(0);
            if (pref != null)
            {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service plays a playlist matching this screen's; controls and broadcasts use
     * it to decide whether to act on the service or only on the local list.
     */
    private boolean isCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 the permission is granted at install, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stops the timer and forces the time visible, so a stop during the hidden phase does not
     * leave the elapsed time blank.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        // A missing TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE
        // counts as a device without a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item with a progress view; before the menu exists the request is
     * remembered in progressWhenReady.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any remembered request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Sets the bar and the elapsed time to zero, used when playback stops.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Syncs the seek bar with the service. It is enabled only when the service plays this screen's
     * playlist; then its maximum, position, elapsed and total times come from the service, a
     * once-a-second update is scheduled while playing, a drag listener is installed and the play
     * and pause buttons are set.
     */
    private void updateSeekBar()
    {
        // Looked up on every call; onStop sets seekBar to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after playTrack or a restart, which makes this the point
                    // where the now-playing text is reloaded.
                    if (titleView == null)
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 means no position yet; the bar and time show zero.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // -1 means no known duration, shown as 0:00.
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only when it plays this playlist, but the elapsed
                // text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar sb, int progress, boolean user)
                    {
                        if (user && audioService != null)
                        {
                            if (isCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar sb) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar sb) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // A bar for a list the service is not playing is disabled.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Places the playlist in the manager's static slot and asks it to save under the JSON file
     * name; completion is announced as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288563.PlaylistManager.action.SAVE", null, this, Audio288563_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288563_playlist.json");
        Audio288563_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes are ignored; any other index plays that track.
        if (index >= 0)
        {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a valid track: the group id names the action and the item id
     * is the track index. Group 6 (track info) is added only for a non-null item, group 1
     * (ringtone) needs telephony, and groups 2, 3 and 4 follow their flags.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio288563_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen; the result code is not read,
     * canWriteSettings is asked instead. When allowed and a request is pending, the storage step
     * runs next; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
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
            int id = view.getId();
            // Play hands this screen's playlist to the service and starts it at the current index,
            // or 0 with no playlist; nothing happens before the service connects.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0 is also the value onStart sends when binding.
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // they move the local current index and redraw the list.
                if (isCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles shuffle from the stored mode, not from the playlist's field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode)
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

    /**
     * Decodes a track context-menu choice: the group id picks the action and the item id is the
     * track index. An item id of -1 or an unknown group goes to the superclass; every listed group
     * counts as handled even when its checks end up doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1)
        {
            switch(item.getGroupId())
            {
            // Groups 1 to 3 set a ringtone, notification or alarm sound: without write-settings
            // access the write-settings step comes first, otherwise the storage step runs straight
            // away.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                // Group 4 shares the track's text through a plain-text SEND intent, with toasts
                // when there is no playlist or item.
                if (shareEnabled)
                {
                    Intent intent;
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null)
                        {
                            String text = getShareText(selected);
                            // An empty share text is replaced by listening_to with the app label.
                            String shareText = text.length() == 0 ?
                                               getString(R.string.listening_to, AppInfo.getLabel(this, appNameResId)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
                    {
                        startActivity(intent);
                    }
                }
                break;
            // Group 6 records the item and shows progress dialog 3; onPrepareDialog(3) then starts
            // the fetch.
            case 6:
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        selected.type.isLiveStream();
                        gettingTrackInfo = selected;
                        showDialog(3);
                    }
                }
                break;
            // Groups 11 and 12 download the track, 11 with autoplay and 12 without; only
            // downloadable items that are not live streams qualify, and without a bound cache
            // service the request goes to AudioCacheService as an intent.
            case 11:
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(selected.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null,
                                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(selected.uri, false, false);
                            break;
                        }
                        Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null,
                                                   getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", selected.uri);
                        intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            // Group 13 cancels a download, and only through a bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the track.
            case 14:
                {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
            case 15:
                {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
            // Groups 16 and 17 pause or stop, and only when the track is current in the playlist
            // the service plays.
            case 16:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Group 18 restarts the track: it seeks to 0 when the track is current in the service,
            // and resets its stored progress in the cache service; the list is redrawn when either
            // happened.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    else
                    {
                        changed = false;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, directly or through an intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(selected.uri);
                            break;
                        }
                        Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null,
                                                   getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", selected.uri);
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons and the list, restores saved
     * state, then obtains the playlist. If the manager is already loading or expanding, the screen
     * waits for its broadcast; otherwise an expandable playlist is loaded from the saved file, and
     * a plain one is built from resources and shown at once.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        setToolbarTitle(R.string.Audio288563_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, since it is used without a null check; the
        // control views are optional.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getLabelId(this);
        }
        boolean trackInfoPending;
        if (savedState != null)
        {
            boolean wasShowing = showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)savedState.getParcelable("GettingTrackInfo");
            // Track info counts as pending when a fetch was in progress or the dialog was open.
            trackInfoPending = gettingTrackInfo != null ? true : wasShowing;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }
        playOnReady = false;
        // A load or build starts only when the manager is idle.
        if (!Audio288563_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio288563_track_types, R.array.Audio288563_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // 24 hours (86400000 ms) normally; 0 while track info is shown or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built in memory from the four resource arrays with
                // the stored modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio288563/playlist_772388_703316_288563";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio288563_track_files,
                                                                          R.array.Audio288563_track_titles,
                                                                          R.array.Audio288563_track_descriptions,
                                                                          R.array.Audio288563_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        else
        {
            // Without saved state, expandability is computed here; with it, the restored flag
            // stands.
            if (savedState == null)
            {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio288563_track_types, R.array.Audio288563_track_files);
            }
            // An expansion already under way shows the spinner at once.
            if (Audio288563_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies one.
        applyControlColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info is
     * fetched. Their content, and the fetch itself, are set up in onPrepareDialog, which the
     * framework runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface d, int which)
                {
                    // Closing the dialog clears showingTrackInfo, so a recreated activity does not
                    // treat the info as pending.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface d)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface d)
                    {
                        // Cancelling the spinner stops the fetch and removes the dialog, so the
                        // next info request builds it anew.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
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

    /**
     * Inflates the options menu, keeps share as an always-visible action when enabled, and keeps
     * the refresh item only when needRefreshAction is set, applying a spinner requested before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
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
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument variant finishes the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running fetch and drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * Handles the options menu; the shuffle items return false after acting, so the superclass
     * also sees them, and every unhandled item goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch(item.getItemId())
        {
        // goto_current_track only shows the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Refresh saves the scroll position before expanding the playlist again.
        case R.id.refresh:
            {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        // Repeat items act only when a playlist is loaded.
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        // Share prefers the service's now-playing text, skipping the no_track placeholder, and
        // appends the uri of a remote current item; without a service track it uses the playlist's
        // current item, and with empty text the app label.
        case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = getShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ?
                                   getString(R.string.listening_to, AppInfo.getLabel(this, appNameResId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the metadata fetch for
     * gettingTrackInfo. When the framework restores managed dialogs on recreation it runs this
     * again, so a restored progress dialog starts a new fetch for the saved item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or null title shows track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each info row (heading, divider, text) is shown only when its field is
                // non-empty; missing views are skipped.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll is applied after the text has been laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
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
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // A null item means no fetch is wanted, and the progress dialog is removed.
            final AudioItem item = this.gettingTrackInfo;
            if (item != null)
            {
                // Live streams query stream status through MetadataFetchTask; other items read
                // tags from the file.
                if (item.type.isLiveStream())
                {
                    // A uri that failed before gets empty info right away instead of another
                    // fetch.
                    if (isNewHtml(item.uri))
                    {
                        this.gettingTrackInfo = item;
                        MetadataFetchTask.DownloadListener shoutcastListener = new MetadataFetchTask.DownloadListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo2 result)
                            {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String html, int errorCode)
                            {
                                // Only codes -3 and -1 (no status page) are remembered
                                if (errorCode == -3 || errorCode == -1)
                                {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        // The task is kept in metadataTask so cancelling the dialog or destroying
                        // the activity can stop it.
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    this.gettingTrackInfo = item;
                    // Tag results are applied on the main thread through handler, with the task
                    // fields cleared first.
                    TrackInfoCallback tagListener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo result)
                        {
                            // A track that can't be read falls back to the item's own fields, so
                            // the dialog still opens.
                            final AudioItem tags = result != null ? new AudioItem(result.title != null ? result.title : item.title,
                                    item.description, item.uri, item.type, result.artist, result.album, result.year, result.genre) : item;
                            metadataTask = null;
                            gettingTrackInfo = null;
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = tags.title;
                                    trackInfoAlbum = tags.album;
                                    trackInfoArtist = tags.artist;
                                    trackInfoYear = tags.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = tags.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    };
                    // Assets are opened through the asset manager, with the playlist folder as
                    // prefix when set. Example: folder music and uri a.mp3 give music/a.mp3; an
                    // empty or null folder gives a.mp3.
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                        metadataTask = assetTask;
                        try
                        {
                            String uri = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        }
                        catch(IOException e)
                        {
                            // If the asset can't be opened, the dialog still opens with the item's
                            // own title and description.
                            e.printStackTrace();
                            metadataTask = null;
                            this.gettingTrackInfo = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        fillTrackInfo(item, TrackInfo2.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Other items pass their uri to FileMetadataTask.
                        FileMetadataTask streamTask = new FileMetadataTask(tagListener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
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
     * Checks the radio items of the shuffle and repeat submenus to match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch(mode)
                {
                case OFF:
                    checkedId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    checkedId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage step: request codes 1, 2 and 3 set sound types 1, 2 and 4 for the
     * pending track when the first result is a grant. An empty result array, which the platform
     * gives for an interrupted request, does nothing, and pending state is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from stopped with an expandable playlist, re-reads the manager's status:
     * EXPANDED runs an expansion and SAVED a load with a 24 hour max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistIsExpandable)
        {
            AdManager.refresh();
            // Any other status starts nothing.
            PlaylistStatus status = Audio288563_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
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

    /**
     * Marks that the instance is retained across a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and menu state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfo != null)
        {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll position is read from the live dialog only while it is open; otherwise no
        // TrackInfoScrollY is written and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services, registers the three receivers and syncs the seek bar.
     * onStop undoes each step, and the null and flag checks keep a step from running twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        streamType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
            // Flag 1 is BIND_AUTO_CREATE, so binding creates the service when it is not running.
            bindService(intent, playerConnection, 1);
        }
        // The cache service is bound alongside; its connection switches to this screen's cache
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
        }
        // Player broadcasts: state, now-playing text, position, track change and error.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Outcomes from SetRingtoneService.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Playlist manager outcomes for this screen's playlist.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288563.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288563.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // playerConnection calls updateSeekBar again once the service connects.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the scan, unbinds, unregisters the receivers, stops blinking with the time visible, drops
     * cached views and hides the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistIsExpandable && !Audio288563_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (scanTask != null)
        {
            scanTask.cancel(true);
            scanTask = null;
        }
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Nulled so the next start looks the views up again; titleView being null also makes
        // updateSeekBar reload the title.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor)
    {
        // -1 means no swatch, and the control bar keeps its background; the tint is applied in
        // either case.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's playlist,
     * apply the stored modes, sync the service and redraw; NOT_LOADED falls back to expanding from
     * resources; an ERROR whose status is ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.Audio288563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked against the old playlist before it is replaced: the service also gets
                // the new one only when it is connected and has no playlist or one matching this
                // screen's, so the later setPlaylist never runs without a service.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    updateService = false;
                }
                // Modes are read before the playlist is replaced, and the stored modes override
                // whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio288563_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // A loaded playlist is saved back at once; the expand branch does not save,
                    // since the expand request already asked the manager to save after expanding.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isInfoLoggingEnabled();
                    updateSeekBar();
                    isVerboseLoggingEnabled();
                    // Starts the blink for a pause that is in effect when the list arrives.
                    if (audioService != null && isCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                    isDebugLoggingEnabled();
                }
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved playlist, it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio288563_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isDebugLoggingEnabled();
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if (!"com.selroren.dsfchgktjigbf.Audio288563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                     && "com.selroren.dsfchgktjigbf.Audio288563.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status string must name a PlaylistStatus constant, since valueOf throws
                    // otherwise; only ERROR_EXPANDING acts.
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch(managerStatus)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isDebugLoggingEnabled();
        }
    }

    /**
     * Mirrors player broadcasts into the controls, but only while the service plays this screen's
     * playlist; broadcasts during other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isCurrentPlaylist())
            {
                if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
                    intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; a null or unknown name
                    // makes valueOf throw.
                    switch(AudioService.PlaybackState.valueOf(state))
                    {
                    case Preparing:
                        // Preparing shows the new title and the pause button, stops blinking and
                        // zeroes the bar and time.
                        if (audioService != null)
                        {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        {
                            isInfoLoggingEnabled();
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                    }
                    // Every state change redraws the list and starts a new cache scan.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    updateCacheStates();
                }
                else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The bar is updated only once updateSeekBar has found it.
                        int position = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else
                    {
                        isVerboseLoggingEnabled();
                    }
                }
                else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    isTextLoggingEnabled();
                    String text = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder; non-empty text is shown as
                    // blank while the player is stopped and the title is not already the
                    // placeholder.
                    if (text != null && text.length() != 0)
                    {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                    else
                    {
                        text = getString(R.string.no_track);
                    }
                    setStatusText(text);
                }
                else if (!"com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)
                         && "com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action))
                {
                    // Error messages replace the title; a missing message leaves it.
                    String message = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * Starts a fresh cache scan, cancelling the previous one so only the newest can redraw the
     * list.
     */
    private void updateCacheStates()
    {
        if (scanTask != null)
        {
            scanTask.cancel(true);
        }
        scanTask = new ScanCacheTask();
        // The task reads the playlist and both services through this reference.
        scanTask.activity = this;
        scanTask.execute();
    }

    // Brings the cache states of the playlist items in line with the player and the cached files.
    final class ScanCacheTask extends AsyncTask
    {
        /**
         * Set by updateCacheStates before execute.
         */
        Audio288563 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            // Fields are copied once, so the whole loop works with the same references even if the
            // activity swaps them meanwhile.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService audioCacheService = activity.audioCacheService;
            // With no playlist or no cache service there is nothing to reconcile, and changed
            // stays false.
            if (playlist != null && audioCacheService != null)
            {
                boolean storageMounted = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (audioService != null)
                {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    // For a playlist that is not current, an empty item is used, so isSameAs
                    // matches nothing and no item is marked as playing.
                    AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    // The loop stops early once the scan is cancelled.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only uris the cache service knows are reconciled: a complete entry
                            // whose file can't be found is marked incomplete, a queued entry is
                            // downloaded when downloadAllowed, and a playing or streaming mark on
                            // any item but the current one becomes STOPPED.
                            if (audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // Example: an entry marked complete whose file was deleted fails
                                // isCachedFileAvailable, so setComplete(uri, false) runs and
                                // changed becomes true.
                                if (cacheItem.complete && !(storageMounted && activity.isCachedFileAvailable(uri)))
                                {
                                    audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem))
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; these set changed on every scan, so a list that is
                            // playing or paused is always redrawn.
                            if (isCurrent && isCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the completeness check runs.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).complete
                                    && !(storageMounted && activity.isCachedFileAvailable(uri)))
                            {
                                audioCacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                changed = false;
            }
            // The flag is boxed because the task's result type is Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled scan or an unchanged result leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
