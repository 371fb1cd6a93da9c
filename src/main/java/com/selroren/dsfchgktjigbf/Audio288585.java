/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks downloaded
 * copies of remote tracks. The playlist is either built directly from resource arrays or obtained
 * through the Audio288585_PlaylistManager service, which loads or expands it in the background and
 * hands it back through a static setter and getter pair plus a broadcast caught by
 * PlaylistManagerReceiver. State, position and now-playing text arrive as broadcasts from the
 * audio service and update the seek bar, buttons and title only when the service's playlist
 * matches this screen's. Shuffle and repeat modes live in a private SharedPreferences file and are
 * reapplied over any loaded playlist. onStart binds both services and registers the three
 * receivers and onStop undoes all of it, so service references may be null between those calls.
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
 * Listens for clicks on the transport buttons itself, receives row taps and context-menu creation
 * from the PlaylistAdapter it creates in refreshTrackList, and handles the resulting context-menu
 * choices in onContextItemSelected.
 */
public class Audio288585 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.TrackContextMenuListener
{
    /**
     * These three keys go to the activity's own getPreferences file in savePlaylistPosition, not
     * into the instance-state Bundle, so they persist after the activity is finished;
     * refreshTrackList reads LIST_INDEX_KEY back to restore the scroll position.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Keys for the instance-state Bundle written in onSaveInstanceState and read in onCreate; they
     * carry the track info dialog contents, the title line text and the refresh-spinner flags
     * across recreation.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String LAST_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    /**
     * Ids for framework-managed dialogs: showDialog creates each once through onCreateDialog and
     * calls onPrepareDialog on every show, and removeDialog discards the cached instance so the
     * next show builds a new one.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int WAITING_FOR_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen opened from
     * requestWriteSettingsThenSetSound; onActivityResult matches on it to resume the pending sound
     * assignment.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * 24 hours in milliseconds (24 * 60 * 60 * 1000), passed as the maximum age when asking the
     * playlist manager to load its saved copy of the playlist.
     */
    private static final long PLAYLIST_MAX_AGE_MSECS = 86400000L;
    /**
     * Private preferences file holding the shuffle and repeat mode names; getShuffleMode and
     * getRepeatMode read it, setShuffleMode and setRepeatMode write it.
     */
    private static final String PREFS_NAME = "com.selroren.dsfchgktjigbf.AudioActivity";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    // Context menu groups
    private static final int CONTEXT_MENU_RINGTONE_ID = 1;
    /**
     * The ringtone, notification and alarm group ids double as runtime-permission request codes,
     * so onRequestPermissionsResult maps a request code straight back to a sound type; every entry
     * added in onCreateTrackContextMenu uses the track's playlist position as its item id.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_ID = 2;
    private static final int CONTEXT_MENU_ALARM_ID = 3;
    private static final int CONTEXT_MENU_SHARE_ID = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_ID = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_ID = 11;
    private static final int CONTEXT_MENU_CACHE_ID = 12;
    private static final int CONTEXT_MENU_CANCEL_ID = 13;
    private static final int CONTEXT_MENU_PLAY_ID = 14;
    private static final int CONTEXT_MENU_RESUME_ID = 15;
    private static final int CONTEXT_MENU_PAUSE_ID = 16;
    private static final int CONTEXT_MENU_STOP_ID = 17;
    private static final int CONTEXT_MENU_REVERT_TO_START_ID = 18;
    private static final int CONTEXT_MENU_DELETE_ID = 19;

    // Sound types passed to SetRingtoneService
    private static final int TYPE_RINGTONE = 1;
    /**
     * Values sent to SetRingtoneService as the ringtone type extra; getSoundTypeName turns each
     * into a display label and throws IllegalArgumentException for any other number.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    private static boolean initialized = true;
    /**
     * One checker shared by all instances of this activity; isParentReachable asks it whether a
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet looked up; onCreate fills it once from AppInfo, and both share actions use
     * it to put the app name into the shared text when no track title is available.
     */
    int appLabelId = -1;

    /**
     * Set from the status bar swatch in onToolbarSwatchReady and used as the background of the
     * transport controls bar.
     */
    private int toolbarColor;
    /**
     * Both stay -1 while no sound assignment is waiting; otherwise they hold the context-menu
     * group id and playlist position across the permission prompt or the settings screen. Every
     * path that completes or abandons the request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    private PlayerType playerType = PlayerType.STREAM;
    // Reused toast for short messages
    private Toast toast = null;

    // View showing track metadata
    private View trackInfoView;
    /**
     * Contents of the track info dialog, filled either by showTrackInfo for live streams or by the
     * file metadata callback in onPrepareDialog, read by onPrepareDialog for TRACK_INFO_DIALOG and
     * saved across recreation. trackInfoScrollY is the dialog's scroll offset and is reset to 0
     * for each newly shown track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched, non-null while the waiting dialog is up. It is saved
     * as a Parcelable, and when onCreate finds it restored it loads the playlist with a maximum
     * age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so that cancelling the waiting dialog or destroying the
     * activity can cancel it; it is cleared when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the live-stream fetch error callback and compared in isDifferentFromLastHtml;
     * volatile so a write made from the fetch callback is visible to whichever thread reads it
     * next. It is also saved in the instance-state Bundle.
     */
    volatile String lastHtmlText;
    /**
     * When true, the next refreshTrackList or audio service connection starts track 0; both
     * consumers reset it, and onCreate clears it at startup.
     */
    private boolean refreshPending;
    private boolean configRetained;

    // The service that provides the audio playback
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBinding marks a bindService call that has not yet been undone, so onStart does not
     * bind twice; onStop clears it only when the service had actually connected.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheServiceBound;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * only if null, and onStop unregisters it and sets it back to null, so a receiver is never
     * registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // AsyncTask that checks cache state of files in playlist
    private CacheStateTask cacheStateTask;

    // UI stuff
    private ImageButton playButton;
    /**
     * Views are looked up lazily and cached. onStop nulls trackTitleView and seekBar so they are
     * found again on the next start, and playTrackAt nulls trackTitleView so updateSeekBar refills
     * the title text from the service.
     */
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh item, or null before the menu exists or when the item was
     * removed; showRefreshAction swaps its action view for a progress indicator.
     */
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;
    /**
     * Set when a progress indicator was requested before the menu existed, so onCreateOptionsMenu
     * can show it; needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * ARGB white with alpha 0xDF, used until applyThemeColors computes colors from the toolbar
     * theme. controlColor tints the main buttons and texts; indicatorColor tints the shuffle and
     * repeat indicators when they are off.
     */
    private int controlColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * Feature switches gating the context-menu entries and their handlers; all start enabled, and
     * shareMenuEnabled decides whether the options menu keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private CacheLoader cacheBinding;
    /**
     * True while the track info dialog is on screen: set before showDialog and cleared by the
     * dialog's OK and cancel handlers. onCreate uses it to choose a load age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Last text put in the track title view, recorded even when the view is missing so it can be
     * saved and compared against the no-track string.
     */
    private String statusText;
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there; metadata
     * callbacks use it to show and remove dialogs.
     */
    private final Handler handler = new Handler();

    // Position and repeat/shuffle modes for the playlist
    private Playlist playlist;

    private int lastRotation = -1;

    // Service connection for AudioService binding

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is local and its serviceRef yields the service object itself, so the
            // service is called directly rather than through IPC. audioService must be assigned
            // before updateSeekBar, which reads it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // Blink the time display if the player is paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (progressBlinker != null)
                    progressBlinker.start();
            }

            // Overlay the persisted playlist with the service's playlist

            if ((playlist != null) && (audioService != null))
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) &&
                    (audioServicePlaylist.size() != 0))
                {
                    if (playlist.matches(audioServicePlaylist))
                    {
                        // After adoption, playlist and the service's list are the same object, so
                        // index and mode changes made through one are seen by the other.
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)
                            recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the service connected starts the first track now that
                // the service can play it.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Redraws the shuffle and repeat indicators from the stored modes once the service is
            // available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Ensure playlist cache is switched
            audioCacheService.switchCache("Audio288585_cache.dat");
            updateCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    // Blinks the current time display while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        // Each tick flips currentTimeView between visible and invisible; callers that stop the
        // timer also set the view VISIBLE so it is not left hidden in the middle of a blink.
        @Override
        public final void run()
        {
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

    // Seek bar progress updater, reposts itself while the track plays

    private Runnable progressUpdater = new Runnable()
    {
        // Runs first from updateSeekBar and then reposts itself every 1000 ms while the service
        // reports playing, so the chain ends by itself once playback pauses or stops. A position
        // of -1 is shown as 0:00.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekBarPosition = audioService.getPosition();
                    if (seekBarPosition != -1)
                    {
                        seekBar.setProgress(seekBarPosition);
                        setCurrentTimeText(TimeFormatter.format(seekBarPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekBarPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text from an item without asking the service: a title gets album, artist and
     * year appended in parentheses in that order, skipping empty ones. For example title Song,
     * empty album, artist Band and year 1999 gives Song (Band, 1999). With no title the URI alone
     * is used, or an empty string; the result is then wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String trackTitle;

        if (audioItem != null)
        {
            trackTitle = audioItem.title;

            if ((trackTitle != null) && (trackTitle.length() > 0))
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                if (haveAlbum || haveArtist || haveYear)
                {
                    String appendedText = trackTitle + " (";
                    if (haveAlbum)
                    {
                        appendedText += album;
                        if (haveArtist)
                            appendedText += ", " + artist;
                        if (haveYear)
                            appendedText += ", " + year;
                    }
                    else if (haveArtist)
                    {
                        appendedText += artist;
                        if (haveYear)
                            appendedText += ", " + year;
                    }
                    else if (haveYear)
                        appendedText += year;
                    trackTitle = appendedText + ")";
                }

                // The URI is appended only when the item has a title; an untitled remote item
                // already shows its URI through the else branch.
                if (audioItem.isRemote())
                {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += audioItem.uri;
                }
            }
            else
            {
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0))
                    trackTitle = audioItem.uri;
                else
                    trackTitle = "";
            }
        }
        else
            trackTitle = "";

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Below Android M there is no per-app write-settings grant, so the check passes; from M on it
     * asks Settings.System.canWrite.
     */
    private boolean canWriteSystemSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
            Settings.System.canWrite(this) :
            true;
    }

    /**
     * True only when the service is bound, a playlist is loaded and the service's playlist matches
     * it; callers use it to decide whether controls act on the service or only on the local list.
     */
    private boolean isPlaylistPlaying()
    {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist()));
    }

    private String getSoundTypeName(int which)
    {
        String soundType;

        switch (which)
        {
        case TYPE_RINGTONE:
            soundType = getString(R.string.ringtone);
            break;

        case TYPE_NOTIFICATION:
            soundType = getString(R.string.notification_sound);
            break;

        case TYPE_ALARM:
            soundType = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + which);
        }

        return soundType;
    }

    /**
     * Records the group id and position first so the rationale dialog or the permission result can
     * finish the job later. Without storage permission it either shows a rationale whose OK button
     * requests the permission with the group id as request code, or requests directly; the answer
     * comes back in onRequestPermissionsResult. With permission already granted it assigns the
     * sound now and clears the pending values.
     */
    private void requestPermissionThenSetSound(int menuGroupId, int position)
    {
        pendingRequestCode = menuGroupId;
        pendingRequestArg = position;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String rationale =
                    getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int button)
                    {
                        // showConfirmDialog gives this listener to both buttons, so anything but
                        // the positive button lands in default and drops the pending request.
                        switch (button)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(
                                Audio288585.this,
                                new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                pendingRequestCode);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };

                showConfirmDialog(rationale, listener, cancelListener);
            }
            else
            {
                // The group id is the request code, which onRequestPermissionsResult switches on
                // to pick the sound type.
                ActivityCompat.requestPermissions(
                    this,
                    new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    menuGroupId);
            }
        }
        else
        {
            switch (menuGroupId)
            {
            case CONTEXT_MENU_RINGTONE_ID:
                setAsSound(position, TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_NOTIFICATION_ID:
                setAsSound(position, TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_ALARM_ID:
                setAsSound(position, TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Used when the app may not write system settings. OK opens the system screen for this app's
     * package; onActivityResult for WRITE_SETTINGS_REQUEST then re-checks and continues through
     * requestPermissionThenSetSound, so storage permission is still checked afterwards. The
     * negative button, back or an outside touch clear the pending request.
     */
    private void requestWriteSettingsThenSetSound(int menuGroupId, int position)
    {
        pendingRequestCode = menuGroupId;
        pendingRequestArg = position;

        String rationale =
            getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                    break;
                }
                default:
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };

        showConfirmDialog(rationale, listener, cancelListener);
    }

    /**
     * Asks the playlist manager service to read the saved playlist file; the outcome comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, and
     * the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long ageInMsecs)
    {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio288585_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                        "Audio288585_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMsecs);

        startService(intent);
    }

    /**
     * Called from the live-stream fetch callback, for a repeated stream URI, or after a failed
     * asset open. The task and pending item are cleared first so onSaveInstanceState does not
     * persist a finished fetch, and the dialog work is posted to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(WAITING_FOR_TRACK_INFO_DIALOG);

                    String newLine = System.getProperty("line.separator");

                    // Fill in/update track metadata
                    if ((trackInfo != null) &&
                        (trackInfo != TrackInfo2.empty()))
                    {
                        // With a song title, the dialog title becomes the item title, a blank line
                        // and then the song title.
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine +
                                newLine + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // online is an int flag; any non-zero value counts as online.
                        String onlineText = (trackInfo.online != 0) ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline);

                        StringBuilder sb = new StringBuilder();
                        sb.append(onlineText).append(newLine);
                        sb.append(getString(R.string.metadata_current_listeners,
                                            Integer.valueOf(trackInfo.currentListeners),
                                            Integer.valueOf(trackInfo.uniqueListeners))).append(newLine);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                            Integer.valueOf(trackInfo.peakListeners))).append(newLine);
                        sb.append(getString(R.string.metadata_max_listeners,
                                            Integer.valueOf(trackInfo.maxListeners))).append(newLine);
                        sb.append(getString(R.string.metadata_bitrate,
                                            Integer.valueOf(trackInfo.bitrate)));
                        trackInfoShoutcast = sb.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the description comes from the playlist item and scrolling starts at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show track info dialog
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Play and pause are never visible together. Pause shows only when the service is playing and
     * its playlist matches ours, so a service busy with another playlist leaves the play button
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingInFront = (isPlaying && isPlaylistPlaying());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlayingInFront)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlayingInFront)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // True if the passed-in text differs from the last stored HTML text
    private boolean isDifferentFromLastHtml(String text)
    {
        // Null text and text equal to the stored value both give false; onPrepareDialog then shows
        // empty info instead of starting another fetch for that stream.
        return ((text != null) && (!text.equals(lastHtmlText)));
    }

    // True if the cache file for the given URI exists
    private boolean isCached(String uri)
    {
        // False when the cache service is not bound or the URI is empty; otherwise it checks for a
        // file at the path the cache service reports. CacheStateTask calls it from its background
        // thread.
        return (audioCacheService != null) &&
               (uri != null) &&
               (uri.length() > 0) &&
               new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * A single Toast object is created on first use and reused with its text replaced each time;
     * null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same click listener serves both buttons, so it must check for BUTTON_POSITIVE;
     * dismissing with back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and stores the
     * mode name; commit writes synchronously, so getRepeatMode sees the new value at once. The
     * indicator button passes a toast message, the options menu passes null for none.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * OFF and unknown modes use the plain repeat icon in the dimmer indicatorColor; ONE_TRACK
     * swaps to the repeat-one icon, and ALL_TRACKS keeps the plain icon, both in controlColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
            case OFF:
            {
                imageView.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(indicatorColor,
                                       PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK:
            {
                imageView.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(controlColor,
                                       PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS:
            {
                imageView.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(
                    ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(controlColor,
                                       PorterDuff.Mode.SRC_IN);
                break;
            }
            default:
            {
                imageView.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(indicatorColor,
                                       PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * The local playlist is reshuffled on every switch to SHUFFLE. The service's playlist gets the
     * mode too, but is reshuffled only when its order differs from the local one or there is no
     * local list, which keeps a list that already has the local order from being shuffled a second
     * time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
            // Only shuffle when the service has a different playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean loadNewPlaylist = (playlist != null) ?
                    (!audioServicePlaylist.hasSameOrder(playlist)) : true;
                if (loadNewPlaylist)
                    audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Switching to SHUFFLE only recolors, keeping whichever drawable is set; the other cases reset
     * the shuffle icon in indicatorColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (mode)
            {
            case SEQUENTIAL:
                imageButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(indicatorColor,
                                       PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                imageButton.setColorFilter(controlColor,
                                       PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(indicatorColor,
                                       PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * themeColor -1 means derive controlColor from the toolbar theme's text color, keeping the
     * current value when no toolbar theme attribute is set. indicatorColor starts equal to
     * controlColor and becomes the theme's secondary color when a toolbar theme exists. onCreate
     * calls this with -1, and onToolbarSwatchReady calls it again with the swatch color.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1)
        {
            // Get color from Toolbar style attribute
            int toolbarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarResId != 0)
            {
                // Compute a suitable text color for the toolbar theme
                controlColor = ThemeUtils.getTextColor(
                    ThemeUtils.createThemedContext(this, toolbarResId));
            }
        }
        else
            controlColor = themeColor;

        indicatorColor = controlColor;

        int toolbarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0)
        {
            // Compute a suitable indicator color for the toolbar theme
            indicatorColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.createThemedContext(this, toolbarResId), controlColor);
        }

        // The main controls, the title and both time labels take controlColor; the shuffle and
        // repeat indicators take indicatorColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(controlColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(controlColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(controlColor);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is recorded even when the view can't be found, so saved state and the no-track
     * comparisons still see the latest text.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * If the menu already exists the refresh item shows a progress view now; otherwise the request
     * is remembered and onCreateOptionsMenu shows it.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * The deferred request is cleared even when there is no menu item yet, so a later
     * onCreateOptionsMenu does not bring the spinner back.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state name and current index, in the activity's private preferences.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_KEY, firstVisible);

                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The stored preference wins, and because its default is SEQUENTIAL's name, a returned
     * preferences object always yields a mode. The playlist, then the service, then SEQUENTIAL are
     * consulted only when no preferences object comes back. valueOf throws
     * IllegalArgumentException if the stored name is not a mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String mode = prefs.getString(
                PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same rules as getShuffleMode, with OFF as both the preference default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String mode = prefs.getString(
                REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Creates the adapter on the first call, with this activity as context, row-click listener and
     * context-menu listener; later calls swap in the current playlist. It then scrolls to the row
     * saved by savePlaylistPosition.
     */
    private void refreshTrackList()
    {
        if (recyclerView != null)
        {
            // Populate the list with the track list
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                                                            this,
                                                            this,
                                                            playlist,
                                                            R.layout.audio_list_row_audio288585));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restore position in the list
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // Start the first track if a refresh requested it
            if (refreshPending && (playlist != null) && (audioService != null))
            {
                boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && (!isPlaylistPlaying)))
                playTrackAt(0);

                refreshPending = false;
            }
        }
    }

    /**
     * Builds a fresh playlist from the bundled path with the stored modes, places it with the
     * playlist manager through the static setter, then starts the EXPAND action with the resource
     * array ids and asks the manager to save afterwards. The refresh item shows progress until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio288585_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio288585/playlist_772388_703316_288585";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist newPlaylist = expander.build();

        Audio288585_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio288585_track_files);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio288585_track_titles);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio288585_track_descriptions);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio288585_track_types);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                        "Audio288585_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The manager takes the playlist from its static holder, so setCurrentPlaylist must come
     * before the SAVE intent is sent.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio288585_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                        "Audio288585_playlist.json");
        Audio288585_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hand the newly loaded playlist to the service, keeping the service's
    // current track position where possible
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a bound service or a new list. When the service holds no list, or a
        // list equal to the new one, the new list is handed over with its own index; when the
        // service holds a different list that does not match the new one, the method returns and
        // the service keeps its list.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist oldAudioServicePlaylist = audioService.getPlaylist();
            if (oldAudioServicePlaylist != null)
            {
                if (!oldAudioServicePlaylist.isEqualTo(playlist))
                {
                    if (!oldAudioServicePlaylist.matches(newPlaylist))
                        return;

                    int trackPosition = oldAudioServicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if it points, in the new list,
                    // at the item the service is actually playing. Otherwise the current item is
                    // looked up again in the new list, first by identity and then by URL. This
                    // keeps the same track selected after the list is reordered or reloaded.
                    if ((trackPosition == -1) ||
                        (!AudioItem.areSame(
                            newPlaylist.getItem(trackPosition),
                            audioService.getCurrentItem())))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            trackPosition = newPlaylist.indexOf(currentTrack);
                            if (trackPosition == -1)
                                trackPosition = newPlaylist.indexOfUri(currentTrack.uri);
                        }
                        else
                            trackPosition = -1;
                    }
                    // Example: the service sits at index 3 playing X, and the reloaded list moved
                    // X to index 5. getItem(3) is not X, indexOf finds 5, and the new list's
                    // current index becomes 5; if X is found neither by identity nor by URL, the
                    // index stays as the new list had it.
                    if (newPlaylist.isValidIndex(trackPosition))
                        newPlaylist.setCurrentIndex(trackPosition);
                }

                // Whenever the service already had a list, the new list takes the service's
                // playback state so its state agrees with what the service is doing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Checks in order: external storage mounted, playlist loaded, position valid, item not a live
     * stream, and for ringtones a phone radio present; the first failing check shows a long toast
     * and stops. Otherwise SetRingtoneService receives the item, the playlist folder and the sound
     * type.
     */
    private void setAsSound(int position, int soundType)
    {
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getSoundTypeName(soundType)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if ((!isTelephonyPhone()) &&
                             (soundType == TYPE_RINGTONE))
                    {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this,
                                                   SetRingtoneService.class);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM",
                                        audioItem);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE",
                                        soundType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getSoundTypeName(soundType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    // Checks if we're running on a device with a telephony stack
    private boolean isTelephonyPhone()
    {
        // Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE marks the
        // device as having no phone.
        boolean isPhone = true;

        TelephonyManager tm =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                isPhone = false;
        }

        return isPhone;
    }

    private static String getEventName()
    {
        // Always yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    // Start playback of a track in the RecyclerView
    private void playTrackAt(int position)
    {
        // The local index moves first, even when the service is not bound, so the list marks the
        // chosen row; the item itself comes from the adapter, which refreshTrackList must already
        // have created.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)
            recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ?
            adapter.getItem(position) : null;

        if ((audioItem != null) && (audioService != null))
        {
            // The service gets this playlist before the play intent, whose TRACK_INDEX picks the
            // track; startService keeps the service running independently of the binding.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar refill the title from the
            // service.
            trackTitleView = null;
            // When not bound yet, the same intent is used to bind, and onServiceConnected then
            // updates the seek bar.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * The seek bar is enabled only while the service's playlist matches this one. With a track
     * loaded, its maximum is the service's duration, both time labels are filled with -1 shown as
     * 0:00, and progressUpdater starts if playing. Dragging seeks only while the playlists still
     * match; otherwise only the label follows the thumb.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitleText(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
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
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    // Background check of the cache state of the playlist's tracks

    private void updateCacheStates()
    {
        if (cacheStateTask != null)
            cacheStateTask.cancel(true);
        cacheStateTask = new CacheStateTask();
        cacheStateTask.activity = this;
        cacheStateTask.execute();
    }

    /**
     * Reconciles cache entries with the playlist and playback state off the main thread, reading
     * the activity's fields directly through the activity reference. It returns a Boolean telling
     * onPostExecute whether to redraw the list.
     */
    final class CacheStateTask extends AsyncTask
    {
        Audio288585 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Indicate if any data has changed and the adapter should be notified
            boolean changed;

            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService audioCacheService = activity.audioCacheService;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if ((playlist != null) && (audioCacheService != null))
            {
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                // With the service bound, each item can get three updates: an entry marked
                // complete is reset when caching is disabled or its file is gone; a QUEUED
                // download is restarted for remote, non-live items when downloads are allowed; a
                // PLAYING or STREAMING entry that is not the service's current track on this
                // playlist becomes STOPPED. The loop checks isCancelled on every pass, so a newer
                // check ends it early.
                if (audioService != null)
                {
                    boolean isPlaylistPlaying =
                        playlist.matches(audioService.getPlaylist());
                    AudioItem currentTrack = (isPlaylistPlaying ?
                                                audioService.getCurrentItem() :
                                                AudioItem.empty());

                    int n = playlist.size();
                    changed = false;
                    for (int i = 0; (i < n) && (!isCancelled()); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            if (audioCacheService.contains(key))
                            {
                                CacheItem cacheItem =
                                    audioCacheService.getItem(key);

                                // Item marked as complete, check that the file exists
                                if (cacheItem.complete &&
                                    !(cacheEnabled && activity.isCached(key)))
                                {
                                    audioCacheService.setComplete(key, false);
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED))
                                {
                                    // Restart queued downloads
                                    if ((item.isRemote()) && (!item.type.isLiveStream()))
                                        audioCacheService.download(item.uri, false,
                                                                   false);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING) ||
                                         (status == CacheItem.CacheState.STREAMING))
                                {
                                    if ((!isPlaylistPlaying) || (!isCurrentTrack))
                                    {
                                        // Mark playing items as stopped if not
                                        // currently playing/streaming
                                        audioCacheService.setStatus(key,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Update the status of the currently playing track
                            if (isPlaylistPlaying && isCurrentTrack)
                            {
                                // For the current track, PLAYING or STREAMING follows whether the
                                // service streams and PAUSED follows a pause; a stopped service
                                // changes nothing here.
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(key,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(key,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(key,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No service, so just check that cached files marked as
                    // complete actually exist
                    int n = playlist.size();
                    changed = false;
                    for (int i = 0; (i < n) && (!isCancelled()); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;

                            if (audioCacheService.contains(key) &&
                                audioCacheService.getItem(key).complete &&
                                !(cacheEnabled && activity.isCached(key)))
                            {
                                audioCacheService.setComplete(key, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
                changed = false;

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread; a cancelled task or an unchanged result leaves the adapter
            // alone.
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Receiver for broadcasts from AudioCacheService

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Receiver for broadcasts from AudioService - handles changes in
    // playback state and position in the track

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service's playlist matches this screen's, so
            // another playlist's playback never touches these controls.
            if (isPlaylistPlaying())
            {
                if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action))
                {
                    String newState = intent.getStringExtra(
                            "com.selroren.dsfchgktjigbf.extra.STATE");
                    intent.getIntExtra(
                            "com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);

                    // valueOf throws if the STATE extra is missing or names no PlaybackState, so
                    // the service must send a valid name.
                    AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(newState);

                    switch (playbackState)
                    {
                    // Preparing shows the new title, switches to the pause button, ends any blink
                    // and zeroes the bar and the time label before the service reports a position.
                    case Preparing:
                        // Trying to play a track. Set its title in the
                        // status text view
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        if ((progressBlinker != null) &&
                            (currentTimeView != null))
                        {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing re-reads duration and position through updateSeekBar, which also
                        // restarts the progress updater.
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        // Stop the blink
                        if ((progressBlinker != null) &&
                            (currentTimeView != null))
                        {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // A pause keeps the seek position and blinks the time label until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;

                    case Stopped:
                        // Player has been stopped so zero out the seek bar
                        // and the track time text

                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // Stop the blink
                        if ((progressBlinker != null) &&
                            (currentTimeView != null))
                        {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // If we're showing a track title then clear the
                        // status text view
                        if ((statusText != null) &&
                            (!statusText.equals(
                                getString(R.string.no_track))))
                            setTrackTitleText("");
                        break;

                    default:
                        break;
                    }
                    // Every state change redraws the rows and reruns the cache check, which
                    // rewrites the current track's PLAYING, STREAMING or PAUSED mark.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    updateCacheStates();
                }
                else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Update the seek bar position
                    if (seekBar != null)
                    {
                        // The seek bar and the label jump to the position the service sends, or to
                        // 0 if the extra is absent.
                        int newPosition = intent.getIntExtra(
                                "com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                }
                else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Use the service's description of the track if it is
                    // present, otherwise set the status text to "No track"

                    String trackTitle = intent.getStringExtra(
                            "com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text always shows the no-track string. Example: with the
                    // service stopped and the title line showing a track name, new text is
                    // replaced by an empty string; if the line already shows the no-track string,
                    // the new text is shown.
                    if ((trackTitle == null) ||
                        (trackTitle.length() == 0))
                        trackTitle = getString(R.string.no_track);
                    else if (audioService != null)
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        {
                            if ((statusText != null) &&
                                (!statusText.equals(
                                    getString(R.string.no_track))))
                            {
                                trackTitle = "";
                            }
                        }
                    }
                    setTrackTitleText(trackTitle);
                }
                else if (!"com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action) &&
                         "com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action))
                {
                    // Show the error message in the status text

                    String errorMessage = intent.getStringExtra(
                            "com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
                    // A broadcast without a message leaves the title line as it is.
                    if (errorMessage != null)
                    {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    // Receiver for broadcasts from SetRingtoneService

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

    // Receiver for broadcasts from the playlist manager

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Whether the service was using the old playlist, or had none, must be decided before
            // playlist is replaced, because the check compares against the old list.
            if ("com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Check if the service uses the current playlist
                boolean isAudioServicePlaylist =
                    ((audioService != null) &&
                     ((audioService.getPlaylist() == null) ||
                      (audioService.getPlaylist().matches(playlist))));

                // Save shuffle/repeat state for later
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // The loaded list arrives through the manager's static holder, and the stored
                // modes are reapplied over it so the preferences decide shuffle and repeat.
                Playlist newPlaylist = Audio288585_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // updateServicePlaylist runs before refreshTrackList so the pending-refresh
                    // check there compares against the service's updated list.
                    updateServicePlaylist(playlist);

                    // Refresh the playlist
                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the updated playlist in local storage
                    savePlaylistToFile();

                    // If playlist was in use by the audio service, update it
                    if (isAudioServicePlaylist)
                    {
                        // Hands the list over again after updateServicePlaylist, covering a
                        // service whose list matched the old playlist but not the reloaded one,
                        // where updateServicePlaylist returned early.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the seek bar if a track is currently playing
                    updateSeekBar();

                    // Blink the time display if the track is paused
                    if ((audioService != null) &&
                        isPlaylistPlaying() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }
                }
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No local copy of the playlist; expand it
                expandPlaylist();
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // See comment in case PLAYLIST_LOADED above
                boolean isAudioServicePlaylist =
                    ((audioService != null) &&
                     ((audioService.getPlaylist() == null) ||
                      (audioService.getPlaylist().matches(playlist))));

                // Save shuffle/repeat state for later
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio288585_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    updateServicePlaylist(playlist);

                    // Refresh the playlist. The expander saves the playlist
                    // itself
                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Update the service's playlist if it is being used
                    if (isAudioServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden whether or not a playlist was returned.
                hideRefreshAction();
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once the playlist is saved
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String playlistStatusText =
                        intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
                if (playlistStatusText != null)
                {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING changes the
                    // screen, by stopping the refresh spinner.
                    PlaylistStatus playlistStatus =
                        PlaylistStatus.valueOf(playlistStatusText);
                    switch (playlistStatus)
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

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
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
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker, passing this activity and the fixed key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio288585_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // Always use a Toolbar
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor)
    {
        // statusBarColor -1 leaves the controls bar background unchanged; toolbarColor goes to
        // applyThemeColors, where -1 again means derive from the theme.
        if (statusBarColor != -1)
        {
            this.toolbarColor = statusBarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(
                R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColors(toolbarColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio288585_activity_title);

        // Inflate the transport controls and set up their click listeners
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is replaced by the music_controls layout; setInflatedId(-1), the value
        // of View.NO_ID, leaves the inflated root with the id from its own layout.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // All transport buttons route to onClick; any missing from the layout are skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // Initialize playlist UI
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the list view's
        // own size, sparing a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
            appLabelId = AppInfo.getLabelId(this);

        // Restore saved state

        boolean showingTrackInfoOnResume = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(
                SHOWING_TRACK_INFO_KEY);
            lastHtmlText = savedInstanceState.getString(LAST_HTML_KEY);
            pendingTrackInfoItem = (AudioItem)
                savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);

            // A restored pendingTrackInfoItem means a metadata fetch was interrupted by
            // recreation; it makes the playlist load below use a maximum age of 0.
            if (pendingTrackInfoItem != null)
                showingTrackInfoOnResume = true;

            trackInfoTitle = savedInstanceState.getString(
                TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(
                TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(
                TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(
                TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(
                TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(
                TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(
                TRACK_INFO_SCROLLY_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
                setTrackTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(
                START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(
                NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(
                PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // Cleared so neither refreshTrackList nor the service connection starts a track on its own
        // during startup.
        refreshPending = false;

        // Load the playlist unless the playlist manager is already busy
        // with it

        if (!Audio288585_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                    R.array.Audio288585_track_types,
                                    R.array.Audio288585_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || showingTrackInfoOnResume) ?
                                0L :
                                PLAYLIST_MAX_AGE_MSECS);
            }
            else
            {
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.path = "Audio288585/playlist_772388_703316_288585";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio288585_track_files,
                        R.array.Audio288585_track_titles,
                        R.array.Audio288585_track_descriptions,
                        R.array.Audio288585_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        }
        else
        {
            // When the manager is already busy, its result arrives later as a broadcast; on a
            // first creation the flags are computed here, and a running expansion shows the
            // progress spinner.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio288585_track_types,
                        R.array.Audio288585_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio288585_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(
            R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Colors are first taken from the theme; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show Share icon
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                        R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when the playlist can be refreshed; its reference is
        // cached so showRefreshAction can swap its action view, and a progress request made before
        // the menu existed is honored now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, so the dialog is refilled from the fields each time. Each of
        // the artist, album, year, statistics and description sections shows its heading, divider
        // and text only when its text is non-empty, otherwise all three are GONE; an empty title
        // shows the no-title string.
        if (id == TRACK_INFO_DIALOG)
        {
            // Put the metadata into the dialog's layout to show it
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView textView = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (textView != null)
                {
                    if ((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0))
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView subTextView = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (subTextView != null)
                    {
                        subTextView.setText(trackInfoArtist);
                        subTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (subTextView != null)
                        subTextView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                subTextView = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
                if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (subTextView != null)
                    {
                        subTextView.setText(trackInfoAlbum);
                        subTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (subTextView != null)
                        subTextView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                subTextView = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (subTextView != null)
                    {
                        subTextView.setText(trackInfoYear);
                        subTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (subTextView != null)
                        subTextView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                subTextView = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (subTextView != null)
                    {
                        subTextView.setText(trackInfoShoutcast);
                        subTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (subTextView != null)
                        subTextView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                subTextView = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (subTextView != null)
                    {
                        subTextView.setText(trackInfoDescription);
                        subTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the
                        // dialog has been laid out
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after layout, when the content height is
                            // known.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0,
                                                      trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (subTextView != null)
                        subTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == WAITING_FOR_TRACK_INFO_DIALOG)
        {
            // Start an asynchronous track metadata fetch
            final AudioItem item = pendingTrackInfoItem;
            // Each show of the waiting dialog starts a fetch for pendingTrackInfoItem: live
            // streams use MetadataFetchTask on the stream URI, bundled assets use
            // AssetMetadataTask on a file descriptor, and other items use FileMetadataTask on the
            // URI.
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A stream whose URI equals the stored text skips fetching and shows the
                    // dialog with empty statistics at once.
                    if (isDifferentFromLastHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask.DownloadListener infoHandler = new MetadataFetchTask.DownloadListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo)
                            {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public void onError(String html, int errorCode)
                            {
                                // Only codes -3 and -1 (no status page) are remembered
                                if ((errorCode == -3) || (errorCode == -1))
                                    lastHtmlText = html;
                            }
                        };
                        // The task is kept in trackInfoTask so cancelling the progress dialog can
                        // cancel it.
                        MetadataFetchTask taskHandler = new MetadataFetchTask(infoHandler);
                        trackInfoTask = taskHandler;
                        taskHandler.execute(new String [] {
                                item.uri });
                    }
                    else
                        showTrackInfo(item,
                                      TrackInfo2.empty());
                }
                else
                {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback infoHandler = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo)
                        {
                            // The track's own tags fill artist, album and year. A track that
                            // can't be read gives no info, which a toast tells.
                            trackInfoTask = null;
                            // Clearing the task and pending item first means a later
                            // onSaveInstanceState does not record a finished fetch.
                            pendingTrackInfoItem = null;
                            removeDialog(WAITING_FOR_TRACK_INFO_DIALOG);
                            if (trackInfo == null)
                            {
                                Toast.makeText(Audio288585.this, R.string.unable_to_get_track_info,
                                               Toast.LENGTH_LONG).show();
                                return;
                            }
                            trackInfoTitle = item.title;
                            trackInfoArtist = trackInfo.artist;
                            trackInfoAlbum = trackInfo.album;
                            trackInfoYear = trackInfo.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetMetadataTask taskHandler = new AssetMetadataTask(infoHandler);
                        trackInfoTask = taskHandler;

                        try
                        {
                            // If there is a subfolder, combine it with the
                            // file name

                            String url = item.uri;
                            // Example: folder tracks and uri a.mp3 give tracks/a.mp3; a null or
                            // empty folder leaves the uri as is.
                            String folder = (playlist != null ? playlist.folder : null);
                            String fileURL = ((folder != null) &&
                                              (!"".equals(folder))) ?
                                folder + "/" + url :
                                url;

                            // openFd throws an IOException when the asset can't be opened as a
                            // file descriptor, for example when it is stored compressed; the catch
                            // then shows the dialog without tag data.
                            taskHandler.execute(new AssetFileDescriptor [] {
                                getAssets().openFd(fileURL) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                    }
                    else
                    {
                        FileMetadataTask taskHandler = new FileMetadataTask(infoHandler);
                        trackInfoTask = taskHandler;
                        taskHandler.execute(new String [] {
                                item.uri });
                    }
                }
            }
            else if (handler != null)
                // No item to fetch info for, so dismiss
                handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(WAITING_FOR_TRACK_INFO_DIALOG);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG: {
                // trackInfoView is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position; OK and cancel both mark the
                // dialog as no longer showing.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int button) {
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
            case WAITING_FOR_TRACK_INFO_DIALOG: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(
                        getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            // Cancelling the wait aborts the running fetch and removes the dialog
                            // so the next request builds a fresh one; with no task running, the
                            // cancel only dismisses it.
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(WAITING_FOR_TRACK_INFO_DIALOG);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the write-settings screen the permission is read again instead of relying
        // on resultCode; if granted, the stored request continues into the storage-permission
        // step, otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST)
        {
            if (canWriteSystemSettings())
            {
                if ((pendingRequestCode != -1) && (pendingRequestArg != -1))
                    requestPermissionThenSetSound(pendingRequestCode, pendingRequestArg);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the context-menu group id. A grant assigns the sound for the stored
        // position; a denial, or an empty result array as given when the request is interrupted,
        // does nothing. Unknown codes go to the base class, and the pending request is cleared in
        // every case.
        switch (requestCode)
        {
        case CONTEXT_MENU_RINGTONE_ID:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setAsSound(pendingRequestArg, TYPE_RINGTONE);
            break;

        case CONTEXT_MENU_NOTIFICATION_ID:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setAsSound(pendingRequestArg, TYPE_NOTIFICATION);
            break;

        case CONTEXT_MENU_ALARM_ID:
            if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setAsSound(pendingRequestArg, TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return: if the manager's last status is
        // EXPANDED the playlist is expanded again, if SAVED it is reloaded with the 24-hour limit,
        // and other statuses leave the current list.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio288585_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(PLAYLIST_MAX_AGE_MSECS);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Start audio service if not already started
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE",
                            0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; its connection switches to this screen's cache
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                        Context.BIND_AUTO_CREATE);

        // Register receiver for broadcasts from the audio service
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
            filter.addAction(
                "com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                "com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
            filter.addAction(
                "com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
            filter.addAction(
                "com.selroren.dsfchgktjigbf.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                "com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        // Register receiver for broadcasts from playlist manager service
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // If the service is not connected yet this only disables the seek bar; onServiceConnected
        // calls it again.
        updateSeekBar();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Only an unfinished fetch is saved; null leaves the key absent, which onCreate reads as
        // nothing pending.
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable(
                GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);

        savedInstanceState.putString(LAST_HTML_KEY, lastHtmlText);
        savedInstanceState.putBoolean(
            SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(
                    TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(
            TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(
            TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(
            TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(
            TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(
            TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(
            TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        savedInstanceState.putBoolean(
            START_PROGRESS_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(
            NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(
            PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(
            STATUS_TEXT_KEY, statusText);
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
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save current list position and playlist state
        savePlaylistPosition();

        configRetained = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Flush current playlist to local storage

        if (playlistExpandable &&
            (!Audio288585_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylistToFile();

        // The pending cache check is cancelled and dropped; the next cache service connection
        // starts a new one.
        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unregister receivers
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

        // The blink is stopped and the time label forced visible so it is not left hidden when the
        // screen returns.
        if (progressBlinker != null)
            progressBlinker.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

        // Reset content views
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // An unfinished metadata fetch is cancelled so its callback does not open dialogs for a
        // destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set shuffle menu according to saved shuffle mode
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            final SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null)
            {
                // Checks the submenu items that match the stored modes, so the menu also reflects
                // changes made through the indicator buttons.
                int shuffleItemId = (getShuffleMode() ==
                    Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                final MenuItem item = shuffleSubmenu.findItem(shuffleItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Set repeat menu according to saved repeat mode
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            final SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId;
                switch (repeatMode)
                {
                case OFF:
                    repeatItemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    repeatItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    repeatItemId = R.id.repeat_mode_all;
                    break;

                default:
                    repeatItemId = R.id.repeat_mode_off;
                    break;
                }

                final MenuItem item = repeatSubmenu.findItem(repeatItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi)
    {
        boolean handled = false;

        switch (mi.getItemId())
        {
        case R.id.refresh:
        {
            // Refresh saves the scroll position first, then rebuilds the playlist through the
            // manager.
            savePlaylistPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }

        // Skip to current track
        case R.id.goto_current_track:
        {
            // This entry only shows a toast saying there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }

        // Shuffle mode
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // Repeat mode
        case R.id.repeat_mode_off:
            // Repeat changes from the menu need a loaded playlist; without one the item goes on to
            // the base class.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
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

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        // Share currently playing track
        case R.id.share:
        {
            // With a service track, the text is the listening_to string around the service's
            // now-playing text plus the item's URI for remote items; otherwise the playlist's
            // current item goes through buildNowPlayingText; if the text is still empty, the
            // listening_to string with the app name is used.
            String trackTitle = "";
            if ((audioService != null) &&
                (audioService.hasTrack()))
            {
                String serviceTitle = audioService.getNowPlayingText();
                if ((serviceTitle != null) &&
                    (serviceTitle.length() > 0) &&
                    (!serviceTitle.equals(getString(R.string.no_track))))
                    trackTitle = getString(R.string.listening_to, serviceTitle);

                // Append the track's URL if it should be shared
                AudioItem item = audioService.getCurrentItem();
                if ((item != null) && (item.isRemote()))
                {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                trackTitle = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (trackTitle.length() == 0)
            {
                String appName = AppInfo.getLabel(this, appLabelId);
                trackTitle = getString(R.string.listening_to, appName);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
            startActivity(intent);
            handled = true;
            break;
        }

        case R.id.stop:
            // The stop intent is sent only if the service is bound, but the item counts as handled
            // either way.
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            handled = true;
            break;

        default:
            break;
        }

        return handled || super.onOptionsItemSelected(mi);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this playlist to the service and starts its current index, or
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               Audio288585.this,
                                               audioService.getClass());
                    int index = (playlist != null) ?
                        playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE",
                                    0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(),
                                            null,
                                            Audio288585.this,
                                            audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            Audio288585.this,
                                            audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // When the service's playlist matches this one, the service moves to the previous
                // track itself; otherwise only the local cursor moves and the rows redraw, without
                // starting playback.
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPreviousAction(),
                                            null,
                                            Audio288585.this,
                                            audioService.getClass()));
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            }
            else if (id == R.id.next)
            {
                // Same split as previous, advancing the local cursor as a manual step when the
                // service is on another playlist.
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(),
                                            null,
                                            Audio288585.this,
                                            audioService.getClass()));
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
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast with the
                // new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        // The item id carries the playlist position set in onCreateTrackContextMenu; -1 goes to
        // the base class.
        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
            // Ringtone
            case CONTEXT_MENU_RINGTONE_ID:
                if (ringtoneEnabled)
                {
                    // Sound assignment first needs write-settings access where required, then
                    // storage permission; either step may go through a dialog and complete later
                    // from a callback.
                    if (canWriteSystemSettings())
                        requestPermissionThenSetSound(CONTEXT_MENU_RINGTONE_ID, position);
                    else
                        requestWriteSettingsThenSetSound(CONTEXT_MENU_RINGTONE_ID, position);
                }
                break;

            // Notification
            case CONTEXT_MENU_NOTIFICATION_ID:
                if (notificationEnabled)
                {
                    if (canWriteSystemSettings())
                        requestPermissionThenSetSound(CONTEXT_MENU_NOTIFICATION_ID, position);
                    else
                        requestWriteSettingsThenSetSound(CONTEXT_MENU_NOTIFICATION_ID, position);
                }
                break;

            // Alarm
            case CONTEXT_MENU_ALARM_ID:
                if (alarmEnabled)
                {
                    if (canWriteSystemSettings())
                        requestPermissionThenSetSound(CONTEXT_MENU_ALARM_ID, position);
                    else
                        requestWriteSettingsThenSetSound(CONTEXT_MENU_ALARM_ID, position);
                }
                break;

            // Share
            case CONTEXT_MENU_SHARE_ID:
                if (shareEnabled)
                {
                    // Share builds its text from the selected row, not from the playing track.
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null)
                        {
                            String trackTitle = buildNowPlayingText(item2);
                            if (trackTitle.length() == 0)
                            {
                                String appName = AppInfo.getLabel(this, appLabelId);
                                trackTitle = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Track info
            case CONTEXT_MENU_TRACK_INFO_ID:
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        // The metadata is fetched in onPrepareDialog
                        if (item2.type.isLiveStream())
                            pendingTrackInfoItem = item2;
                        else
                            pendingTrackInfoItem = item2;
                        showDialog(WAITING_FOR_TRACK_INFO_DIALOG);
                    }
                }
                break;

            // Download single selected track and play it
            case CONTEXT_MENU_DOWNLOAD_ID:
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    // Downloads apply only to remote, non-live items. With the cache service bound
                    // it is called directly; otherwise a DOWNLOAD intent starts it, and the direct
                    // call's third argument matches the intent's AUTOPLAY extra.
                    if ((item2 != null) && (item2.isRemote()) && (!item2.type.isLiveStream()))
                    {
                        if (audioCacheService != null)
                            audioCacheService.download(
                                                        item2.uri,
                                                        false,
                                                        true);
                        else
                        {
                            Intent intent = new Intent(
                                            "com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI",
                                            item2.uri);
                            // Set auto-play flag
                            intent.putExtra(
                                            "com.selroren.dsfchgktjigbf.extra.AUTOPLAY",
                                            true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Cache single selected track
            case CONTEXT_MENU_CACHE_ID:
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        // Same two routes as the download entry, with auto-play off.
                        if ((item2.isRemote()) && (!item2.type.isLiveStream()))
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(
                                                        item2.uri,
                                                        false,
                                                        false);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                                            "com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI",
                                                item2.uri);
                                // Clear auto-play flag
                                intent.putExtra(
                                                "com.selroren.dsfchgktjigbf.extra.AUTOPLAY",
                                                false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // Cancel caching of selected track
            case CONTEXT_MENU_CANCEL_ID:
                // Cancelling works only through a bound cache service; otherwise nothing happens.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;

            // Play selected track
            case CONTEXT_MENU_PLAY_ID:
            {
                // Play and resume take the same path through playTrackAt.
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Resume selected track
            case CONTEXT_MENU_RESUME_ID:
            {
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause playing
            case CONTEXT_MENU_PAUSE_ID:
                // Pause and stop act only when the selected row is the current track of this
                // playlist on the service.
                if ((audioService != null) && (playlist != null) &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                                            null,
                                            Audio288585.this,
                                            audioService.getClass()));
                }
                break;

            // Stop playing
            case CONTEXT_MENU_STOP_ID:
                if ((audioService != null) && (playlist != null) &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            Audio288585.this,
                                            audioService.getClass()));
                }
                break;

            // Revert to beginning of track
            case CONTEXT_MENU_REVERT_TO_START_ID:
            {
                // For the service's current track it seeks to 0 and clears the stored progress;
                // for any other row only the cache's stored progress is reset, which needs the
                // cache service. The rows redraw when something changed.
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed;
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                    {
                        // Selected track is the service's current track
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else
                        changed = false;

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Delete cache file for selected track
            case CONTEXT_MENU_DELETE_ID:
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null)
                    {
                        // Deletes the cached copy directly when bound, otherwise through a DELETE
                        // intent to the cache service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(item2.uri);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                                        "com.selroren.dsfchgktjigbf.AudioCache.action.DELETE",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI",
                                            item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; any other tap plays that row.
        if (position >= 0)
        {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Fills the context menu with audio track actions
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            // Invalid positions add no entries. Each entry carries the position as its item id;
            // track info needs a readable item, and the ringtone entry also needs a phone radio.
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);

                    menu.add(CONTEXT_MENU_TRACK_INFO_ID,
                             position, 0,
                             R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                if (ringtoneEnabled && isTelephonyPhone())
                    menu.add(CONTEXT_MENU_RINGTONE_ID,
                             position, 0,
                             R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(CONTEXT_MENU_NOTIFICATION_ID,
                             position, 0,
                             R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(CONTEXT_MENU_ALARM_ID,
                             position, 0,
                             R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(CONTEXT_MENU_SHARE_ID,
                             position, 0,
                             R.string.audio_context_menu_share);
            }
        }
    }
}
