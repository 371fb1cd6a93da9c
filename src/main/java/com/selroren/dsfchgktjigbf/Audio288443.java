/*
 * Builds an audio player screen that lists a playlist of tracks, drives playback through a bound
 * AudioService and tracks download and cache state through a bound AudioCacheService. The playlist
 * is either built at once from resource arrays or, when those arrays describe an expandable list,
 * loaded, expanded and saved asynchronously by Audio288443_PlaylistManager, whose results come
 * back as broadcasts to PlaylistManagerReceiver. Playback state reaches the UI through
 * AudioServiceReceiver broadcasts, a once-a-second progress poll and a blink timer for paused
 * time, while user actions go back to the service as intents sent with startService. Shuffle and
 * repeat modes live in one named SharedPreferences file and are pushed into both the local and the
 * service playlist. Binding, receiver registration and view lookups are set up in onStart and torn
 * down in onStop, so service connections and receivers are only live between those two calls.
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
 * Acts as its own click listener for the transport buttons and as the adapter's listener for row
 * clicks and row context menus, so every user action on the list funnels into onClick,
 * onItemClick, onCreateTrackContextMenu or onContextItemSelected.
 */
public class Audio288443 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Value -1 means the label id has not been looked up yet; onCreate resolves it once, and both
     * share actions use it to build a fallback text from the app label.
     */
    int appLabelId = -1;
    /**
     * Together with the next five fields, holds the text shown by the track info dialog (id 2);
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across recreation so a reopened dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's description area, captured from the scroll view when state is
     * saved and reapplied by a posted scrollTo after the dialog is prepared; it is set back to 0
     * whenever new track info is loaded.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is meant to be open; set when info is ready and cleared by
     * the dialog's OK button or by cancelling it, and onPrepareDialog fills the views only while
     * it is true.
     */
    boolean showingTrackInfo;
    /**
     * Holds the html value last reported by a failed stream metadata fetch with code -3 or -1;
     * isNewBadHtml compares a stream URI against it, and an equal URI skips the network fetch.
     * Declared volatile so a write made on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; onPrepareDialog
     * reads it to choose and start a fetch, it is saved as a Parcelable so a recreated activity
     * restarts the fetch, and every completion or cancel path sets it back to null.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch, if any; kept so cancelling the progress dialog or destroying the
     * activity can cancel it, and nulled when its result is delivered.
     */
    TrackInfoTask trackInfoTask;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The playlist shown in the list. After onServiceConnected finds a matching service playlist,
     * this field points at the very same object the service plays, so index and mode changes made
     * through either reference are shared.
     */
    private Playlist playlist;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Service references taken from the binders; null until the first connection, and the audio
     * service reference is reset to null in onDestroy, so every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheLoader cacheLoader;
    /**
     * At most one cache scan is kept; updateCacheStates cancels the previous task before starting
     * a new one, and onStop cancels it too.
     */
    private CacheCheckTask cacheCheckTask;
    private View trackInfoView;
    /**
     * Both pending fields use -1 for nothing pending. They carry the menu group (1 ringtone, 2
     * notification, 3 alarm) and the track position across the permission dialogs, the runtime
     * permission request and the write-settings screen, whose callbacks cannot receive them as
     * parameters.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;
    /**
     * A single Toast is created lazily and reused, so quick repeated toggles replace the shown
     * text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Both colors start from a fixed value and are replaced by applyThemeColors at the end of
     * onCreate and again when a toolbar swatch arrives; primaryColor tints the main controls and
     * accentColor the shuffle and repeat indicators in their off state.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound reflects an active connection, while serviceStarting is set as soon as a bind
     * has been requested; onStart checks both so a bind still in flight is not requested twice,
     * and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheServiceBound;
    /**
     * These flags gate which context menu entries are added and whether the matching action runs
     * when chosen; all of them start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop; the null checks in both methods keep registration and unregistration paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setSoundReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is not found; it is saved in
     * instance state and compared with the no_track string when playback stops.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    /**
     * Flipped on every blink tick; the tick shows the current time label when true and hides it
     * when false, so the label alternates.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so it is tied to the main thread's looper and
     * runnables posted to it run on the UI thread, where dialog and view work has to happen.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * True when the resource arrays describe a playlist that has to be expanded; such a list is
     * then loaded, refreshed and saved through the playlist manager service, and the refresh menu
     * item is kept.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started as soon as both the playlist and the service are
     * available, from either onServiceConnected or setupRecyclerView, and the flag is then cleared
     * so it fires only once.
     */
    private boolean pendingResume;
    /**
     * Set while the framework is retaining a non-configuration instance and cleared again on every
     * pause.
     */
    private boolean retainingInstance;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The refresh item exists only after onCreateOptionsMenu. refreshAnimating records a spinner
     * request made before the item existed so the menu can start it later, and refreshNeeded
     * decides whether the refresh item is kept at all; both flags are saved in instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean refreshNeeded;
    private static boolean sFirstRun = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it whether a parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker sNavigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Receives the AudioService once a bind succeeds and reconciles the local playlist with
     * whatever the service is already playing.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be this app's ServiceBinder; any other binder type would make the
            // cast throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // When reconnecting to a paused service, the blink timer is restarted so the elapsed
            // time flashes as it did before the activity stopped.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }
            // Three cases: a service with no or an empty playlist gets the local one; a service
            // whose playlist matches the local one keeps its own object, which the screen and
            // adapter then adopt; any other service playlist is left playing untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // startIndex 0 with auto play off hands the list over without starting
                    // playback.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Adopting the service's object instead of the freshly built one keeps the
                    // current index and player state the service holds, so the list highlights the
                    // track that is really playing.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (pendingResume) {
                    playTrack(0);
                    pendingResume = false;
                }
            }
            // Icons are redrawn from stored preferences because the service may have been playing
            // with modes set on an earlier visit.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService field keeps its old reference, which is
            // why playTrack can find the service known but unbound and bind again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder contract as the audio connection; a binder that is not a ServiceBinder
            // would throw ClassCastException.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The cache data file for this screen is selected before scanning, so the cache states
            // read by updateCacheStates belong to this screen's tracks.
            audioCacheService.switchCache("Audio288443_cache.dat");
            updateCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Paused playback makes the current time blink: the connection and the Paused broadcast start
     * this timer, while Preparing, Playing, Stopped and onStop stop it and force the label visible
     * so it is never left hidden.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Polls the service position and refreshes the seek bar and time label; a position of -1 means
     * no position is known and shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Each run reschedules itself one second later only while the service is
                    // playing, so the loop ends by itself on pause or stop; updateSeekBar starts
                    // it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return sNavigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio288443_activity_title);
    }

    @Override
    @SuppressWarnings("SameReturnValue")
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lowercases the type string and appends a suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type constant to its display name. Callers must pass TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM, not the menu group numbers 1 to 3: group 3 stands for
     * TYPE_ALARM, whose value is 4, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return soundTypeName;
    }

    /**
     * Reads the repeat mode stored under REPEAT_MODE in the file shared with the shuffle mode,
     * defaulting to OFF when nothing is stored. valueOf throws IllegalArgumentException for a
     * stored name that is not a constant of the enum.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        // The fallback order is local playlist, then service, then OFF; it is reached only when no
        // preferences object was obtained.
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

    /**
     * Mirrors loadRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL, with the same
     * fallback order and the same valueOf behaviour on an unknown stored name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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

    /**
     * Builds the share and now-playing text from an item's tags and wraps it in the listening_to
     * string. A null item gives an empty inner text, and an item without a title falls back to its
     * URI alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                nowPlayingText = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Only the tags that are present go inside the parentheses, comma separated: title
                // "Song", no artist, album "LP" and year "1999" give "Song (LP, 1999)", and with
                // no tags at all the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";

                    if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                // Remote items also carry their URI after a space, so the text becomes the title,
                // the bracketed tags, a space and then the URI.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets a sound after making sure the storage permission is held. The pending fields are
     * written first because the dialog buttons and onRequestPermissionsResult read them, not the
     * parameters.
     */
    private void setSoundWithPermission(final int type, final int itemIndex) {
        pendingSoundType = type;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a dialog explains the request first; OK
            // requests the permission with the menu group as request code, while Cancel, any other
            // button or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onDialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int buttonIndex) {
                        switch (buttonIndex) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio288443.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), onDialogClickListener, onCancelListener);
            } else {
                // The request code is the menu group (1, 2 or 3), which onRequestPermissionsResult
                // maps back to the matching RingtoneManager type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // The request code is the context menu group: 1 ringtone, 2 notification, 3 alarm
            switch (type) {
                case 1:
                    startSetSoundService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetSoundService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetSoundService(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared after a direct dispatch so a later permission result or settings return does
            // not act on this request again.
            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, which may be the same object,
     * redraws the icon and stores the mode with commit, which writes synchronously. A null or
     * empty toastText, as passed by the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Asks the user to allow writing system settings before a sound is set. OK opens the system
     * screen for this package with request code 50, and onActivityResult picks up the stored type
     * and index when the user returns; Cancel, another button or dismissal clears them.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingSoundType = type;
        pendingItemIndex = index;

        DialogInterface.OnClickListener onDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int buttonIndex) {
                switch (buttonIndex) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
                        startActivityForResult(intent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                        break;

                    default:
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), onDialogClickListener, onCancelListener);
    }

    /**
     * Before API 23 the permission is granted at install time, so true is returned; from API 23
     * the per-app switch is read with Settings.System.canWrite.
     */
    private boolean canWriteSystemSettings() {
        boolean writeAllowed = false;

        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.System.canWrite(this)) {
                writeAllowed = true;
            }
        } else {
            writeAllowed = true;
        }

        return writeAllowed;
    }

    /**
     * Selects a track and asks the service to play it. The local index is moved first; the item is
     * read from the adapter, so with no adapter or an invalid position nothing is sent, although
     * the index has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = ((adapter != null) ? adapter.getItem(index) : null);

        if (item != null) {
            if (audioService != null) {
                // The playlist is handed over with auto play off, and the play intent carries the
                // track index, so playback of exactly that track is requested by the intent rather
                // than by the hand-over.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
                // startService keeps the service running after the activity unbinds in onStop, so
                // playback continues in the background.
                startService(intent);

                // Clearing the cached title view makes updateSeekBar look it up again and refresh
                // it from the service's now-playing text.
                trackTitleView = null;

                // If the service object is known but the connection was lost, binding again lets
                // onServiceConnected refresh the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Refreshes the seek bar, time labels, title and play/pause buttons from the service. The seek
     * bar is looked up on every call because onStop clears the field.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is enabled only while the service plays this screen's playlist; for any
            // other playlist it is disabled and the labels are left as they are.
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The maximum is the track duration, so progress values share units with the
                    // service's getPosition and getDuration, both formatted by TimeFormatter; -1
                    // from either means unknown and shows "0:00".
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second poll only while playing; the poll stops itself when
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh; only changes made by the user are
                // acted on, so the setProgress calls from the poll and the broadcasts never seek
                // the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            // The label follows the thumb while dragging, showing the target time
                            // before the seek completes.
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }
                });

                // Button visibility is set last so it reflects the service state read at the end
                // of this refresh.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True when the service's playlist matches this screen's, whatever the playback state;
     * controls and broadcast handlers use it to tell whether the service is working on this list
     * or on another screen's.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Shows the pause button only when the service is playing and it is this screen's playlist,
     * and the play button otherwise, so at most one of the two is visible.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean isPlaylistPlaying = (isPlaying && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the text in statusText before touching the view so the saved state keeps it even
     * when the title view is not available.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Repeat OFF shows the plain repeat icon in the accent color; ONE_TRACK shows the repeat-one
     * icon and ALL_TRACKS the plain icon, both in the primary color, so an active mode stands out
     * from the accent-tinted off state.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the accent color, while SHUFFLE only recolors the
     * current drawable with the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service list, redraws the icon and
     * stores the mode. Turning shuffle on reorders the local list at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service list is reshuffled only when its order differs from the local list's;
            // when both are the same object, or already share an order, a second shuffle would
            // make the playing order differ from the displayed one.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isPlaying = ((playlist != null) && servicePlaylist.hasSameOrder(playlist));

                if (!isPlaying) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by button index; the cancel
     * listener covers back presses and touches outside the dialog, which reach neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Stores the list scroll position and playback selection in the activity's own preferences,
     * separate from the mode file. The first fully visible row is used, and -1, meaning no row is
     * fully visible, is stored as 0.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (currentPosition == -1) {
                currentPosition = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);

                    if (playlist != null) {
                        // Player state and current track are only written when a playlist exists,
                        // so earlier stored values stay in place otherwise.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list, nothing changes at all.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // When the service's list equals the current local list, its index is left as is
                // and only the state is copied; when it neither equals that list nor matches the
                // new one, the service is busy with another playlist and the early return leaves
                // it untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int listPosition = servicePlaylist.getCurrentIndex();

                    // The service's stored index is trusted only if it points, in the new list, at
                    // the item the service is actually playing. Otherwise the current item is looked
                    // up in the new list, first by identity and then by URL, because a reloaded list
                    // may hold new item objects for the same tracks.
                    if ((listPosition == -1) ||
                            !AudioItem.areSame(newPlaylist.getItem(listPosition), audioService.getCurrentItem())) {
                        // Example: the service plays item X at index 3, but in the reloaded list X
                        // sits at index 5; getItem(3) is not X, indexOf finds 5 and that becomes
                        // the current index. If X cannot be found at all, -1 leaves the new list's
                        // index unchanged.
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            listPosition = newPlaylist.indexOf(currentItem);

                            if (listPosition == -1) {
                                listPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            listPosition = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(listPosition)) {
                        newPlaylist.setCurrentIndex(listPosition);
                    }
                }

                // Copying the playback state lets the new list show playing or paused for its
                // current track.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // The new list is given to the service even when the service had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the transport and mode buttons by view id. Pause and stop are only sent when the
     * service is known.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int compId = v.getId();

            if (compId == R.id.play) {
                // Play hands the local playlist to the service and asks it to play the list's
                // current index, or index 0 when there is no playlist, with player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (compId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (compId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (compId == R.id.prev) {
                // Previous and next go through the service only when it plays this list; otherwise
                // only the local selection moves and the rows are redrawn, and with no playlist an
                // error toast is shown.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (compId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (compId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, reading the current one from
                // preferences so it agrees with the menu check marks.
                final Playlist.ShuffleMode mode = loadShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (compId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
                // with its own toast.
                final Playlist.RepeatMode repeatMode = loadRepeatMode();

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
            }
        }
    }

    /**
     * A null or empty text is ignored; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(final String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * A color of -1 means no swatch color, so the controls keep their background; theme colors are
     * applied in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        if (color != -1) {
            toolbarColor = color;

            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Works out the primary and accent tint colors and applies them to the control views. With
     * textColor -1 the primary color comes from the toolbar theme; if the theme attribute does not
     * resolve, the previous primary color is kept.
     */
    private void applyThemeColors(final int textColor) {
        if (textColor == -1) {
            final int activity = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (activity != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, activity));
            }
        } else {
            primaryColor = textColor;
        }

        // The accent starts equal to the primary color and becomes the theme's secondary color
        // when the toolbar theme resolves.
        accentColor = primaryColor;
        final int activity = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (activity != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, activity), primaryColor);
        }

        // Play, pause, previous, next, title and time labels take the primary color; shuffle and
        // repeat take the accent color, and updateShuffleIcon and updateRepeatIcon later recolor
        // them per mode.
        final ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }

        final ImageView prevImage = (ImageView) findViewById(R.id.prev);

        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextImage = (ImageView) findViewById(R.id.next);

        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {
            shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Request codes 1 to 3 are the menu groups set by setSoundWithPermission, mapped here to
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. An empty result array, as from an
     * interrupted request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetSoundService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetSoundService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetSoundService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, including codes
        // passed on to the superclass.
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. The result
        // code is not consulted; canWriteSystemSettings is checked again instead, and when writing
        // is now allowed the flow continues with the storage permission check.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if ((pendingSoundType != -1) && (pendingItemIndex != -1)) {
                    setSoundWithPermission(pendingSoundType, pendingItemIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts the service that sets a track as ringtone, notification or alarm sound. type must be
     * a RingtoneManager constant, since getSoundTypeName throws for any other value.
     */
    private void startSetSoundService(int index, int type) {
        String state = Environment.getExternalStorageState();

        // External storage must be mounted; otherwise a toast names the sound type that could not
        // be set.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // Live streams cannot become a sound, and a ringtone is refused on devices
                    // without a phone radio; every refusal is reported with a toast.
                    if (item.type.isLiveStream()) {
                        String name = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, name);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if ((!isCellularPhone()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the type go to SetRingtoneService; its
                        // completion and error broadcasts reach SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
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
        } else {
            final String name = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, name);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * If the refresh item exists, its action view is replaced with a progress view; if not, the
     * request is remembered in refreshAnimating for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Restores the refresh item's icon and clears any remembered request, so a menu built later
     * shows no spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshAnimating = false;
    }

    /**
     * Asks the playlist manager to rebuild this screen's playlist from the resource arrays. A
     * template playlist with the current modes and this class name is stored in the manager first,
     * and the intent carries the array ids, the JSON file name and a flag to save after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio288443_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio288443/playlist_772388_703316_288443";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        final Playlist def = expander.build();

        Audio288443_PlaylistManager.setCurrentPlaylist(def);

        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio288443_track_files);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio288443_track_titles);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio288443_track_descriptions);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio288443_track_types);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                "Audio288443" + "_playlist.json");

        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver,
        // which stops the spinner started here.
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, restores the saved scroll position and honours a
     * pending resume request.
     */
    private void setupRecyclerView() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as its item-click and context-menu
            // listener; later calls only swap the playlist in.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio288443));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                // Scrolls to the row index saved by savePlaylistState, defaulting to the first
                // row.
                int index = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending resume plays the first track when the service is stopped, or paused on
            // some other playlist; a service paused on this same list is left paused.
            if (pendingResume && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                pendingResume = false;
            }
        }
    }

    /**
     * Builds the controls and the list, restores saved state and then picks the playlist source;
     * the playlist may still be null when this returns, because loading can happen in the manager
     * service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio288443_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub; if inflating gives no view, the stub is hidden.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);

            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label id is looked up only once; -1 means not yet known.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        Bundle restoredState = null;
        boolean expanding = false;

        // A saved fetch in progress or an open info dialog sets expanding, which changes the
        // maximum age used by the playlist load below.
        if (savedInstanceState != null) {
            restoredState = savedInstanceState;
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                expanding = true;
            } else {
                if (showingTrackInfo) {
                    expanding = true;
                }
            }

            trackInfoTitle = restoredState.getString("TrackInfoTitle");
            trackInfoAlbum = restoredState.getString("TrackInfoAlbum");
            trackInfoArtist = restoredState.getString("TrackInfoArtist");
            trackInfoYear = restoredState.getString("TrackInfoYear");
            trackInfoShoutcast = restoredState.getString("TrackInfoShoutcast");
            trackInfoDescription = restoredState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = restoredState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags are restored so a spinner that was running before recreation
            // starts again once the menu exists.
            refreshAnimating = restoredState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = restoredState.getBoolean("NeedRefreshAction");
            playlistExpandable = restoredState.getBoolean("PlaylistIsExpandable");
        }

        pendingResume = false;

        // When the manager is idle, an expandable list is loaded from the saved JSON
        // asynchronously, and a plain list is built at once from the resource arrays and shown.
        // When the manager is busy, no second request is made and the playlist arrives later
        // through PlaylistManagerReceiver.
        if (!Audio288443_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio288443_track_types,
                    R.array.Audio288443_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a fresh start without a dialog passes 86400000 ms (24 hours) as the
                // maximum age, while a recreation with the info dialog open or a fetch pending
                // passes 0.
                loadPlaylist((!showingTrackInfo && !expanding) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio288443" + "/playlist_772388_703316_288443";

                expander = expander.fromResources(this, R.array.Audio288443_track_files,
                        R.array.Audio288443_track_titles, R.array.Audio288443_track_descriptions,
                        R.array.Audio288443_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();

                setupRecyclerView();
            }
        } else {
            // Only a fresh start recomputes the flags; a restored state already brought them back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio288443_track_types,
                        R.array.Audio288443_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio288443_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colors are applied right away with -1, meaning no text color from a toolbar swatch
        // yet.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: id 2 shows track info and id 3 is the progress dialog shown
     * while info is fetched; their content is filled or started in onPrepareDialog, which runs on
     * each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();

                break;
            }

            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request builds a fresh one through onCreateDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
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
     * For id 2, fills the info views from the trackInfo fields; for id 3, starts the fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section shows its heading, divider and text only when its field is non-empty
            // and hides all three otherwise; the title instead falls back to a no-title string.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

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
                } else {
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

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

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
                } else {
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

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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
                } else {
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

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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
                } else {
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

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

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

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling before layout would have no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == 3) {
            // Live streams fetch stream metadata, while assets and other items get artist, album
            // and year through a TrackInfoCallback.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URI equals the last failing value skips the fetch and shows
                    // empty info at once.
                    boolean allowCache = isNewBadHtml(item.uri);

                    if (allowCache) {
                        pendingTrackInfoItem = item;

                        final MetadataFetchTask.DownloadListener listener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public final void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String html, int errorCode) {
                                // Only codes -3 and -1 (no status page) are remembered
                                if ((errorCode == -3) || (errorCode == -1)) {
                                    lastBadHtml = html;
                                }
                            }
                        };

                        // The fetch runs in the background with the URI as its only argument;
                        // onTrackInfo hands the result to showTrackInfo.
                        trackInfoTask = new MetadataFetchTask(listener);
                        trackInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    final TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            // With no tag info the dialog shows the item alone through the
                            // empty-info path.
                            if (info == null) {
                                showTrackInfo(item, TrackInfo2.empty());
                                return;
                            }

                            // The track's own tags fill artist, album and year.
                            trackInfoTask = null;
                            // The dialog is swapped here rather than through showTrackInfo, so the
                            // tag fields set below are kept instead of being emptied.
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    if (item.isAsset()) {
                        trackInfoTask = new AssetMetadataTask(listener);

                        AssetFileDescriptor afd = null;

                        try {
                            String filePath = item.uri;
                            // Asset paths are relative to the playlist folder: folder "music" and
                            // URI "a.mp3" open "music/a.mp3", while a null or empty folder uses
                            // the URI as is.
                            final String folder = (playlist != null ? playlist.folder : null);

                            if ((folder != null) && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }

                            afd = getAssets().openFd(filePath);
                            trackInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        trackInfoTask = new FileMetadataTask(listener);
                        trackInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed; the removal is posted so it runs after this preparation returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * False for a null URI, so a stream without a URI is never fetched and shows empty info
     * instead.
     */
    private boolean isNewBadHtml(String url) {
        return ((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * Turns fetched stream info into dialog text and swaps the progress dialog for the info
     * dialog. The task fields are cleared at once, while the dialog work is posted to the
     * main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // The comparison with TrackInfo2.empty() is by reference, so only that exact
                    // object counts as no info.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        final String newline = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // A song title is placed under the item title after a blank line: item
                            // "Radio" with song "Tune" gives "Radio", an empty line, then "Tune".
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero online value gives the online text, followed by lines for
                        // current and unique listeners, peak, maximum and bitrate.
                        String shoutcastText = (info.online != 0) ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);

                        shoutcastText += newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = shoutcastText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info has no artist, album or year, so those fields are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown, so the check marks follow changes made with the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();

            if (shuffleSubMenu != null) {
                // SEQUENTIAL checks the off entry and any other mode the on entry; for repeat, a
                // mode outside the three listed falls back to the off entry.
                Playlist.ShuffleMode mode = loadShuffleMode();

                int shuffleModeId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                final MenuItem onItem = shuffleSubMenu.findItem(shuffleModeId);

                if (onItem != null) {
                    onItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int menuId = R.id.repeat_mode_off;

                switch (mode) {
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

                MenuItem repeatModeItem = repeatSubMenu.findItem(menuId);

                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar menu; entries not marked handled are passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        if (itemId == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.share) {
            handled = true;

            String trackSourceName = "";

            // Sharing prefers the service's now-playing text when it has a track, skipping the
            // no_track placeholder and adding the URI of a remote item; without a service track,
            // the local current item's text is used.
            if ((audioService != null) && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();

                if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    trackSourceName = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if ((currentItem != null) && currentItem.isRemote()) {
                    if (trackSourceName.length() > 0) {
                        trackSourceName += " ";
                    }

                    trackSourceName += currentItem.uri;
                }
            } else {
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    trackSourceName = buildNowPlayingText(currentItem);
                }
            }

            // When no track text could be built, the shared text names the app instead.
            if (trackSourceName.length() == 0) {
                trackSourceName = getString(R.string.listening_to,
                        AppInfo.getLabel(this, appLabelId));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);

            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, trackSourceName);

            startActivity(sendIntent);
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat entries need a playlist; without one they are left to the superclass.
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.refresh) {
            handled = true;
            // The scroll position and selection are saved before the list is rebuilt so the list
            // can return to them.
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.stop) {
            handled = true;
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The item id carries the track position given when the menu was built and the group id
     * selects the action; an id of -1 is not a track entry and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a sound: write-settings access is requested first when
                // missing, and setSoundWithPermission then checks the storage permission.
                case 1:
                    if (ringtoneMenuEnabled) {
                        boolean canWriteSettings = canWriteSystemSettings();

                        if (canWriteSettings) {
                            setSoundWithPermission(1, itemIndex);
                        } else {
                            requestWriteSettings(1, itemIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        boolean canWriteSettings = canWriteSystemSettings();

                        if (canWriteSettings) {
                            setSoundWithPermission(2, itemIndex);
                        } else {
                            requestWriteSettings(2, itemIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        boolean canWriteSettings = canWriteSystemSettings();

                        if (canWriteSettings) {
                            setSoundWithPermission(3, itemIndex);
                        } else {
                            requestWriteSettings(3, itemIndex);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        // Sharing a row uses that row's item text, falling back to the app name,
                        // and starts the send only when an intent was built.
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(itemIndex);

                            if (currentItem != null) {
                                String trackSourceName = buildNowPlayingText(currentItem);

                                if (trackSourceName.length() == 0) {
                                    trackSourceName = getString(R.string.listening_to,
                                            AppInfo.getLabel(this, appLabelId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackSourceName);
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

                // Both groups play the chosen row.
                case 14:
                case 15:
                    playTrack(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // The item is stored and the progress dialog shown; its preparation starts the
                // fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);

                        if (trackItem != null) {
                            trackItem.type.isLiveStream();

                            pendingTrackInfoItem = trackItem;

                            showDialog(3);
                        }
                    }
                    break;

                // Pause and stop act only on the row that is the current track of the list the
                // service is playing.
                case 16:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                // Restart seeks the current track to 0 and resets its cached progress; for any
                // other row only the cached progress is reset, and only when the cache service is
                // bound. Rows are redrawn when anything changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlaying = playlist.matches(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlaying && playlist.isCurrentIndex(itemIndex);
                        boolean needsRefresh = false;

                        if (isPlaying && isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            needsRefresh = true;

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            needsRefresh = true;
                        }

                        if (needsRefresh) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Download without auto play. Live streams and items that cannot be downloaded are
                // skipped; a bound cache service is called directly, otherwise the request goes
                // out as an intent.
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);

                        if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI",
                                        trackItem.uri);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY",
                                        false);

                                startService(intent);
                            }
                        }
                    }
                    break;

                // Same as the download entry but with auto play on, passed as the third argument
                // or as the AUTOPLAY extra.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);

                        if (trackItem != null) {
                            if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra(
                                            "com.selroren.dsfchgktjigbf.extra.FROM_URI",
                                            trackItem.uri);

                                    intent.putExtra(
                                            "com.selroren.dsfchgktjigbf.extra.AUTOPLAY",
                                            true);

                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                // Cancelling a download needs a bound cache service; otherwise the choice does
                // nothing.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem trackItem = playlist.getItem(itemIndex);

                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                // Deleting a cached file uses the bound service when present and an intent
                // otherwise.
                case 19:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(itemIndex);

                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                final Intent intent = new Intent(
                                        "com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI",
                                        trackItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the toolbar menu. Share is pinned as an action when enabled and removed otherwise,
     * and refresh is kept only for expandable lists, replaying a spinner request made before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);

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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running fetch and drops the service reference; the progress dialog cancel path and
     * showTrackInfo also clear these fields.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the dialog and refresh state under the keys onCreate reads back. The scroll offset is
     * read from the view only while the info dialog is shown; otherwise no offset is written and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollContainer = trackInfoView.findViewById(R.id.scrollview);

            if (scrollContainer != null) {
                trackInfoScrollY = scrollContainer.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the services, registers the receivers and refreshes the controls. The audio service is
     * bound, not started, so binding creates it if needed, and a bind already in flight is not
     * repeated.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; its connection switches to this screen's cache
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, so calling onStart twice
        // without onStop cannot register it twice.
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

        if (setSoundReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setSoundReceiver = new SetRingtoneReceiver();

            if (setSoundReceiver != null) {
                registerReceiver(setSoundReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls are refreshed at once; before the service connects the seek bar stays
        // disabled, and onServiceConnected refreshes it again.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return to an expandable list, the manager's status decides what to reload: EXPANDED runs
     * a new expansion and SAVED loads the saved file with a 24-hour maximum age, while other
     * statuses reload nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio288443_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and selection are saved on every pause, so setupRecyclerView can
        // restore them after any recreation.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sends this screen's playlist to the manager for saving to its JSON file. The playlist is
     * stored in the manager before the intent is sent because the intent carries only the file
     * name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager.action.SAVE", null,
                this, Audio288443_PlaylistManager.class);

        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                "Audio288443" + "_playlist.json");

        Audio288443_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then undoes
     * everything onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio288443_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // A service that was also started with startService keeps running after this unbind, so
        // playback continues in the background.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setSoundReceiver != null) {
            unregisterReceiver(setSoundReceiver);
            setSoundReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink timer stops and the time label is forced visible so a later start does not
        // find it hidden.
        if (blinkRunner != null) {
            blinkRunner.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // View references are dropped so the next onStart looks them up again; stopping the
        // animation also clears any remembered spinner request.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON file, passing maxAge as the maximum age in
     * milliseconds. Success arrives as PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED makes the receiver
     * expand the list instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager.action.LOAD", null,
                this, Audio288443_PlaylistManager.class);

        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                "Audio288443" + "_playlist.json");

        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu with the row position as every item's id and the group id naming
     * the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry
     * is added only on devices with a phone radio, and an invalid position gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                if (isCellularPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Assumes a phone when no TelephonyManager is available; only PHONE_TYPE_NONE, as on devices
     * without a phone radio, returns false.
     */
    private boolean isCellularPhone() {
        boolean cellularPhone = true;
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                cellularPhone = false;
            }
        }

        return cellularPhone;
    }

    /**
     * Cancels any running scan and starts a new one; called when the cache service connects and
     * after each playback state broadcast.
     */
    private void updateCacheStates() {
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
        }
        cacheCheckTask = new CacheCheckTask();
        cacheCheckTask.activity = this;
        cacheCheckTask.execute();
    }

    /**
     * Reconciles cache entries with the files on disk and with what the service is playing, off
     * the main thread. activity must be set before execute; doInBackground returns a Boolean
     * telling whether anything changed, and onPostExecute redraws the rows on the main thread only
     * when it did and the task was not cancelled.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio288443 activity;

        @Override
        protected final void onPostExecute(Object args) {
            Boolean result = (Boolean) args;

            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Override empty
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // The fields are read once into locals, so the scan keeps using the same objects even
            // if the activity's fields change while it runs.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService audioCacheService = activity.audioCacheService;
            if ((playlist != null) && (audioCacheService != null)) {
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean autoSaveInNet = NetworkUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(), the
                    // value every item of this list is compared with below.
                    AudioItem currentItem = playlistsMatch ? audioService.getCurrentItem() : AudioItem.empty();

                    final int count = playlist.size();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            final String mediaUrl = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);

                            if (audioCacheService.contains(mediaUrl)) {
                                CacheItem cacheItem = audioCacheService.getItem(mediaUrl);

                                // An entry marked complete stays complete only while caching is
                                // enabled and its file exists; otherwise it is marked incomplete.
                                // Example: caching enabled but the file deleted gives
                                // localFileExists false, so setComplete(false) runs.
                                if (cacheItem.complete) {
                                    boolean localFileExists = false;

                                    if (audioCacheService != null) {
                                        if ((mediaUrl != null) && (mediaUrl.length() > 0)) {
                                            File metadataFile = new File(audioCacheService.getFilePath(mediaUrl));

                                            localFileExists = metadataFile.exists();
                                        }
                                    }

                                    if (!(cacheEnabled && localFileExists)) {
                                        audioCacheService.setComplete(mediaUrl, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState existing = cacheItem.state;

                                // A QUEUED entry is downloaded when downloads are allowed and the
                                // item is downloadable and not a live stream. In all other cases,
                                // an entry still marked PLAYING or STREAMING that is not the
                                // current track of the service's list is reset to STOPPED, e.g.
                                // track 2 left as PLAYING after the service moved on to track 3.
                                if (autoSaveInNet && (existing == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            audioCacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else {
                                    if ((existing == CacheItem.CacheState.PLAYING) || (existing == CacheItem.CacheState.STREAMING)) {
                                        if (!playlistsMatch || !currentTrack) {
                                            audioCacheService.setStatus(mediaUrl, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current track's status is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left alone when
                            // stopped.
                            if (playlistsMatch && currentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(mediaUrl, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(mediaUrl, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(mediaUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only the complete flags are checked;
                    // playback status is left as is.
                    final int count = playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            final String mediaUrl = item.uri;

                            if (audioCacheService.contains(mediaUrl)) {
                                CacheItem cacheItem = audioCacheService.getItem(mediaUrl);

                                boolean localFileExists = false;

                                if (audioCacheService != null) {
                                    if ((mediaUrl != null) && (mediaUrl.length() > 0)) {
                                        File metadataFile = new File(audioCacheService.getFilePath(mediaUrl));

                                        localFileExists = metadataFile.exists();
                                    }
                                }

                                if (cacheItem.complete && !(cacheEnabled && localFileExists)) {
                                    audioCacheService.setComplete(mediaUrl, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }
    }

    /**
     * Updates the controls from the service's broadcasts; all of them are ignored while the
     * service is playing another screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
                intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    // Preparing shows the new title and the pause button and resets progress to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);

                        if ((blinkRunner != null) && (currentTimeView != null)) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing goes through updateSeekBar, which also restarts the progress
                        // poll.
                        updateSeekBar();
                        updatePlayPauseVisibility(true);

                        if ((blinkRunner != null) && (currentTimeView != null)) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);

                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }

                        break;

                    // Stopped resets progress and clears the title unless it already shows the
                    // no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);

                        if ((blinkRunner != null) && (currentTimeView != null)) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // After any state change the rows are redrawn and the cache states rescanned,
                // since the current track's status may have changed.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheStates();
            } else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is known; after onStop the
                // field is null.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track string; text arriving while the service is stopped
                // and a real title is shown clears the title instead.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");

                // Errors replace the title with their message.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Applies playlists loaded or expanded by the manager and reacts to its failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean syncPlaylist = false;
            String action = intent.getAction();

            if ("com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local list is replaced: the service is re-pointed to the new
                // list only when it had none or was playing a match of the old local list.
                // Example: a service with a null playlist gives true.
                syncPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist)));
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio288443_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupRecyclerView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded list is saved again at once, then the service list is synced when
                    // decided above.
                    savePlaylist();

                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A service paused on this list gets its blinking time back, as on reconnect.
                    if ((audioService != null) && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                }
            } else {
                if ("com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // A failed load falls back to expanding the list from the resource arrays.
                    expandPlaylist();
                } else if ("com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same steps as for a loaded list but without a save call; the expand request
                    // already carried SAVE_AFTER_EXPANDING.
                    syncPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().matches(playlist)));
                    repeatMode = loadRepeatMode();
                    shuffleMode = loadShuffleMode();

                    Playlist expandedPlaylist = Audio288443_PlaylistManager.getCurrentPlaylist();

                    if (expandedPlaylist != null) {
                        playlist = expandedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        syncServicePlaylist(playlist);

                        setupRecyclerView();
                        updateShuffleIcon(loadShuffleMode());
                        updateRepeatIcon(loadRepeatMode());

                        if (syncPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }

                    // The spinner stops whether or not an expanded list was returned.
                    stopRefreshAnimation();
                } else if ("com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    // Nothing to do
                } else if ("com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String playlistStatus = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager" +
                            ".extra.STATUS");

                    if (playlistStatus != null) {
                        // valueOf throws for an unknown status name; only ERROR_EXPANDING stops
                        // the spinner.
                        PlaylistStatus statusName = PlaylistStatus.valueOf(playlistStatus);

                        switch (statusName) {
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
    }
}
