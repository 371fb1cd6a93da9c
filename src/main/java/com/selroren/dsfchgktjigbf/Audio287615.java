/*
 * Shows one screen's playlist of audio tracks with play, pause, seek, shuffle and repeat controls,
 * and drives playback through a bound audio service. The playlist is either built straight from
 * resource arrays or loaded, expanded and saved by a playlist manager service; results come back
 * as broadcasts, which PlaylistManagerReceiver installs and hands to the audio service through
 * switchServicePlaylist. Playback state flows the other way: AudioServiceReceiver and the seek bar
 * poller update the controls, and CacheRefreshTask matches the cache service's per-track states to
 * the files on disk and to what the audio service is playing. The fields playlist, audioService
 * and cacheService are shared by all of these paths. onStart binds the services and registers the
 * receivers, and onStop undoes both. Per-track actions such as setting a ringtone pass through
 * permission dialogs whose results arrive later, so the requested action and track are kept in
 * fields until the flow ends.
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

public class Audio287615 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackContextMenuListener {


    /**
     * Starts at -1 to mean "not looked up yet"; onCreate fills it once with AppInfo.getLabelId,
     * and the share actions use it to build a fallback text from the app label when no track text
     * is available.
     */
    int appLabelId = -1;


    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it this activity and the fixed "material" key.
     */
    private static AndromoActivity.ParentChecker parentReachability =
            new AndromoActivity.ParentChecker();

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * and restored with the instance state, and AudioServiceReceiver compares it against the
     * no_track string to decide whether to blank the title while stopped.
     */
    private String statusText;
    /**
     * The pair carries the chosen context menu action (1 to 3) and the track index across the
     * asynchronous write-settings screen, storage permission dialog and permission result. -1 in
     * either means nothing is pending; every path that ends or abandons the flow resets both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * Inflated only when dialog 2 is first created; onPrepareDialog fills its sections from the
     * trackInfo fields and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows, kept outside the view so they survive
     * recreation through the saved instance state. A null or empty field hides its whole section
     * (heading, divider line and text) in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * At most one reconciliation pass is kept; updateCacheStates cancels the previous task before
     * starting a new one, and onStop cancels and drops it.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * The track whose info is being fetched. It must be set before showDialog(3), because
     * onPrepareDialog reads it to choose the fetch; it is cleared when a result arrives or the
     * fetch is cancelled, and it is saved as a parcelable so a recreated screen can tell a fetch
     * was in progress.
     */
    AudioItem pendingTrack;
    /**
     * Held so that cancelling the progress dialog and onDestroy can cancel the running metadata
     * fetch.
     */
    TrackInfoTask infoTask;
    /**
     * Address of the last stream whose status lookup failed with error -3 or -1. It is written
     * from the fetch task's error callback, hence volatile, and isHtmlChanged compares against it
     * so the same failing address is answered with empty info instead of another fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the manager service (load, expand, save) instead of
     * being built from resources in place; it gates the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshTrackList and the audio service connection start track 0; onCreate sets it
     * false.
     */
    private boolean needsRefresh;
    private boolean retainingInstance;
    /**
     * Set when showRefreshItem is called before the options menu exists, so that
     * onCreateOptionsMenu can start the refresh progress once the refresh item has been found.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable in
     * onCreate and is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; its OK button and cancel clear it, and it is saved so the
     * dialog's contents are filled again after recreation.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    private MenuItem refreshItem;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both colors start at the same fixed value; applyThemeColors, called from onCreate and again
     * from onToolbarSwatchReady, may replace them, and the shuffle and repeat indicators use the
     * accent color for their "off" look.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Refreshed from the default play mode preference on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheLoader pendingLoader;
    /**
     * Binding is asynchronous: serviceBinding marks that bindService was already requested, so
     * onStart and playTrackAt do not bind again before onServiceConnected sets serviceBound.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set by the cache connection's onServiceConnected and cleared in onStop and on disconnect;
     * onStart binds the cache service only while it is false.
     */
    private boolean cacheBound;

    /**
     * These flags gate both which context menu entries are added and whether a chosen entry is
     * acted on; the ringtone entry also requires a device with telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * The control views are looked up lazily and cached. titleView and seekBar are reset to null
     * in several places so the next update looks them up again, and updateSeekBar treats a null
     * titleView as the signal to set the title from the service.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Flipped on each blinker tick; it decides whether the tick shows or hides the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, on the main thread, so posted runnables move metadata results and
     * dialog removals onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded from the default display in onCreate.
     */
    private int screenRotation = -1;

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; a remote item then gets a space and its uri appended. With no title
     * the uri alone is used, without the parentheses or a second copy of the uri. A null item
     * gives an empty text; every result is passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem playing) {
        String retVal;
        if (playing == null) {
            retVal = "";
        } else {
            String s = playing.title;
            if (s == null || s.length() <= 0) {
                String u = playing.uri;
                if (u != null && u.length() > 0)
                    s = playing.uri;
                else
                    s = "";
            } else {
                String artist = playing.artist;
                String album = playing.album;
                String year = playing.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty, and a comma goes only between parts that are present, e.g. album "B"
                // and year "2001" alone give " (B, 2001)".
                if (showArtist || showAlbum || showYear) {
                    s += " (";
                    if (showArtist) {
                        s += artist;
                        if (showAlbum) {
                            s += ", " + album;
                        }
                        if (showYear) {
                            s += ", " + year;
                        }
                    } else if (showAlbum) {
                        s += album;
                        if (showYear) {
                            s += ", " + year;
                        }
                    } else if (showYear) {
                        s += year;
                    }
                    s += ")";
                }
                // Remote items carry their address in the text so the shared message includes
                // where the track can be found.
                if (playing.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += playing.uri;
                }
            }
            retVal = s;
        }
        return getString(R.string.listening_to, retVal);
    }

    /**
     * Records the request first, because the storage permission result arrives later in
     * onRequestPermissionsResult with the request type as its code and reads the track from
     * pendingRequestTrack. There are three outcomes: a rationale dialog, a direct permission
     * request, or, when already granted, the action runs at once and the pending pair is cleared.
     */
    private void handleStoragePermission(int requestType, final int itemIndex) {
        pendingRequestType = requestType;
        pendingRequestTrack = itemIndex;
        if (ContextCompat.checkSelfPermission(Audio287615.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the request is made only after the user
            // presses OK; the negative button and cancelling both clear the pending pair so a
            // later result cannot act on it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio287615.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio287615.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            } else {
                // The request code is the request type (1, 2 or 3), which is how
                // onRequestPermissionsResult maps the result back to ringtone, notification or
                // alarm.
                ActivityCompat.requestPermissions(Audio287615.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission has already been granted; request codes 1, 2 and 3 stand for
            // ringtone, notification sound and alarm sound
            switch (requestType) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared after acting so the values cannot leak into a later permission flow.
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting it only within
     * maxAgeMillis; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the second one makes PlaylistManagerReceiver expand the playlist from resources. Callers
     * pass 0 or one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager.action.LOAD", null,
                Audio287615.this, Audio287615_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                "Audio287615_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a stream and opens dialog 2. infoTask and pendingTrack are
     * cleared at once so a later onSaveInstanceState does not record a finished fetch; the UI work
     * is posted so it runs on the handler's thread whatever thread the callback came from.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.infoTask = null;
        this.pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Remove the progress dialog before showing the metadata
                    removeDialog(3);
                    if (null == info || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Radio X" and song title "Tune" give "Radio X", a
                        // blank line, then "Tune"; with no song title only the item title is
                        // shown.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Five lines, each formatted through a string resource: online or offline,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast =
                                /* online */
                                (info.online != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline))
                                        + lineSeparator
                                        /* current listeners */
                                        + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                        + lineSeparator
                                        /* peak listeners */
                                        + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                        + lineSeparator
                                        /* max listeners */
                                        + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                        + lineSeparator
                                        /* bitrate */
                                        + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    // Artist, album and year are left empty for streams, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Every field must be set before this call, since showDialog(2) runs
                    // onPrepareDialog, which copies the fields into the view.
                    showDialog(2);

                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored; any other index starts
     * playback of that row through playTrackAt.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex >= 0) {
            playTrackAt(itemIndex);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with the primary color; any other mode
     * sets the plain shuffle drawable tinted with the accent color, so the tint is what tells the
     * two apart.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both this screen's playlist and the service's playlist. The service's
     * playlist is shuffled only when there is no screen playlist or hasSameOrder reports a
     * different order, so a playlist that the screen and service share is not shuffled twice. The
     * mode name is stored under PLAYLIST_MODE, where loadShuffleMode, the menu and the indicator
     * click read it back.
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
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences(
                "com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One-track repeat uses the repeat-one drawable with the primary tint; all-tracks uses the
     * repeat drawable with the primary tint; off and any other value use the repeat drawable with
     * the accent tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(Audio287615.this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set the repeat mode.  This is done in both the UI and the AudioService
     * (if there is one).  The repeat mode is also written to the shared
     * preferences for this activity.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service receives the mode through its setter, while the screen's playlist field is
        // set directly; both are needed because the service may hold a different playlist object.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences(
                "com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        mode.name());
                // The stored name is what the repeat indicator click reads back to pick the next
                // mode in the cycle, so it must be written before the next click.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        // Each entry's item id carries the track index and its group id carries the action (see
        // the comment above), and onContextItemSelected decodes both. The track info entry is
        // added only when the item exists, and nothing is added for an invalid index.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; the
     * back key or a touch outside goes to the cancel listener instead.
     */
    private void showChoiceDialog(String question,
                                  DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio287615.this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when the argument is true and the service is playing this
     * playlist; in every other case the play button is shown. Example: the Paused state passes
     * false, so play becomes visible.
     */
    private void updatePlayControls(boolean forcePlaybuttonVisible) {
        boolean controlsForPlaying = forcePlaybuttonVisible && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (controlsForPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (controlsForPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null address that differs from the last failed one; a null address
     * yields false, which sends the info request to the empty-info path.
     */
    private boolean isHtmlChanged(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The OK button opens the system screen that grants this package write access to system
     * settings, with request code 50; onActivityResult then checks the access and continues with
     * the storage permission step. Negative and cancel clear the pending pair.
     */
    private void requestWriteSettingsPermission(int requestType, final int itemIndex) {
        pendingRequestType = requestType;
        pendingRequestTrack = itemIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    /**
     * Hand the new playlist to the service, keeping the service's current track
     * when both playlists have the same items.
     */
    private void switchServicePlaylist(Playlist newPlaylist) {
        // When the service already holds this screen's playlist (isEqualTo), the index repair is
        // skipped. When it holds a playlist that does not match the new one, the method returns
        // and the service keeps playing its own. Otherwise the service's current track is found in
        // the new playlist, the service's playback state is copied over and the new playlist is
        // installed.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Find the current track
                    int itemIndex = oldPlaylist.getCurrentIndex();
                    // A current index of -1, or an index that points, in the new playlist, at a
                    // different item than the one playing, means the index cannot be trusted. In
                    // that case the track is searched for instead.
                    if (itemIndex == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(itemIndex),
                                    audioService.getCurrentItem())) {
                        // The track is looked up first as an item and then by its uri. Example:
                        // the service was on index 3, but the new playlist holds that track at
                        // index 2; indexOf finds 2 and the new playlist's current index becomes 2.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            itemIndex = newPlaylist.indexOf(item);
                            if (itemIndex == -1) {
                                itemIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // Copying the service's state lets the list draw the current track as playing or
                // paused straight away.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused so that a quick run of messages replaces the text on screen instead of
     * queueing separate toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio287615.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * -1 means no swatch color, so the primary color comes from the toolbar theme's text color
     * when that theme exists. The accent color is the theme's secondary color, with the primary
     * color as fallback, or the primary color itself when there is no toolbar theme. Play, pause,
     * previous, next, title and times are tinted primary, while shuffle and repeat are tinted
     * accent until their update methods set the per-mode tint.
     */
    private void applyThemeColors(int primary) {
        if (primary == -1) {
            // No swatch color: take the color from the toolbar theme
            int themeId = ThemeUtils.resolveResourceId(
                    Audio287615.this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(Audio287615.this, themeId));
            }
        } else {
            primaryColor = primary;
        }
        final int secondary = primaryColor;
        {
            accentColor = primaryColor;
            int themeId = ThemeUtils.resolveResourceId(
                    Audio287615.this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(Audio287615.this, themeId), secondary);
            }
        }
        ImageView controlButton1 = (ImageView)findViewById(R.id.play);
        if (controlButton1 != null) {
            controlButton1.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        controlButton1 = (ImageView)findViewById(R.id.pause);
        if (controlButton1 != null) {
            controlButton1.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textControl1 = (TextView)findViewById(R.id.track_title);
        if (textControl1 != null) {
            textControl1.setTextColor(primaryColor);
        }
        textControl1 = (TextView)findViewById(R.id.time_current);
        if (textControl1 != null) {
            textControl1.setTextColor(primaryColor);
        }
        controlButton1 = (ImageView)findViewById(R.id.prev);
        if (controlButton1 != null) {
            controlButton1.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        controlButton1 = (ImageView)findViewById(R.id.next);
        if (controlButton1 != null) {
            controlButton1.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        controlButton1 = (ImageView)findViewById(R.id.indicator_shuffle);
        if (controlButton1 != null) {
            controlButton1.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        controlButton1 = (ImageView)findViewById(R.id.indicator_repeat);
        if (controlButton1 != null) {
            controlButton1.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textControl1 = (TextView)findViewById(R.id.time_total);
        if (textControl1 != null) {
            textControl1.setTextColor(primaryColor);
        }
    }

    /**
     * Set the item at the given index as a ringtone, notification sound or alarm
     * sound.  Live streams and missing external storage are reported with a toast.
     */
    private void setRingtoneFromItem(final int itemIndex, final int type) {
        // The checks run in order: external storage mounted, playlist present, item present, not a
        // live stream, and a telephony device when setting a ringtone; only then are the item, the
        // playlist folder and the type handed to SetRingtoneService. The type must be one of the
        // three RingtoneManager constants, or getRingtoneTypeName throws when building an error
        // message.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem i = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    i = playlist.getItem(itemIndex);
                }
                if (i != null) {
                    if (i.type.isLiveStream()) {
                        // Live streams cannot be used
                        Toast.makeText(Audio287615.this,
                                /* cannot be used as a  */
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Non-phone devices cannot do ringtones
                        Toast.makeText(Audio287615.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item travels as a parcelable extra together with the playlist
                        // folder, so the service can find the track's file relative to that
                        // folder.
                        Intent serviceIntent = new Intent(Audio287615.this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", i);
                        serviceIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    // No playlist item
                    Toast.makeText(Audio287615.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist
                Toast.makeText(Audio287615.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage
            Toast.makeText(Audio287615.this,
                    /* Cannot set %s because unable to use external storage */
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the current index first, so the list and the service see the chosen track even if
     * playback cannot start. The item is read through the adapter, so the recycler view must
     * exist. With a service, this screen's playlist is installed and a play intent with the index
     * is sent. When the service is not bound, the same intent is also used to bind, and
     * onServiceConnected updates the seek bar; otherwise the seek bar is updated at once.
     * titleView is dropped so updateSeekBar takes the title from the service.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(itemIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio287615.this, audioService.getClass());
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Gives the fixed text audio_event: the lower-cased "Audio" joined to "event" with an
     * underscore.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * statusText is recorded before the view check, so the text is still saved with the instance
     * state even when the title view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds an empty playlist that carries the path, the saved shuffle and repeat modes and this
     * class name, and hands it to the manager service through its static current playlist. The
     * EXPAND intent then names the four resource arrays to fill it from and asks for the result to
     * be saved to the JSON file. The refresh progress runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio287615_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio287615.this);
        builder.path = "Audio287615/playlist_772388_703316_287615";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio287615_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio287615_track_files);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio287615_track_titles);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio287615_track_descriptions);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio287615_track_types);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                "Audio287615_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It scrolls back
     * to listIndex, which savePlaybackState stores in this activity's own preferences file,
     * separate from the shared file that holds the modes. When needsRefresh is set, the service is
     * told to start track 0 if it is stopped, or paused on a different playlist.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio287615.this,
                        Audio287615.this, Audio287615.this, playlist,
                        R.layout.audio_list_row_audio287615));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final int scrollIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }
            if (needsRefresh && playlist != null && audioService != null) {
                boolean fromService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !fromService)) {
                    playTrackAt(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Load the repeat mode from the shared preferences.  If none is found there,
     * use the playlist's, then the audio service's, and otherwise OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // The stored value is a RepeatMode name, with OFF when none is stored; valueOf throws
        // IllegalArgumentException for a name that is not a constant.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Load the shuffle mode from the shared preferences.  If none is found there,
     * use the playlist's, then the audio service's, and otherwise SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // The stored value is a ShuffleMode name, with SEQUENTIAL when none is stored; valueOf
        // throws IllegalArgumentException for a name that is not a constant.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.selroren.dsfchgktjigbf.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, and, when there is a
     * playlist, the player state name and current track index. Nothing is stored before the layout
     * manager exists. This runs in onPause and before a manual refresh, so refreshTrackList can
     * scroll back to the row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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

    /**
     * Whether the audio service is playing this activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // True only when the service, a playlist and a match between the two all exist; most
        // transport and broadcast handling is skipped when this is false.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23 on, changing system sounds needs the special write-settings access, which
     * Settings.System.canWrite reports; on earlier versions the install-time permission is enough,
     * so true is returned.
     */
    private boolean canWriteSettings() {
        boolean retVal;
        if (Build.VERSION.SDK_INT >= 23) {
            retVal = Settings.System.canWrite(Audio287615.this);
        } else {
            retVal = true;
        }
        return retVal;
    }

    /**
     * A missing TelephonyManager counts as a phone, and only PHONE_TYPE_NONE counts as a device
     * without telephony; the ringtone entry and action are limited to devices that count as
     * phones.
     */
    private boolean isPhoneDevice() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Replaces the refresh action with a progress view. When the menu has not been created yet,
     * the request is kept in startProgressPending and applied by onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action_view);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Restores the plain refresh action when the item exists and clears any pending request in
     * either case, so a spinner requested earlier does not start later.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * The seek bar is looked up again on each call because onStop drops it. It is enabled only
     * while the service plays this playlist; its maximum is the track duration in the service's
     * units, and a position or duration of -1 is shown as 0:00. While playing, progressUpdater is
     * scheduled one second ahead, and the listener seeks only for user drags on this playlist. The
     * play and pause buttons are then set from the service's playing state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    final int maxSeek = audioService.getDuration();
                    seekBar.setMax(maxSeek);
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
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
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both results are received, but nothing is done with them
            if (!"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Called when the cache service connects and after each playback state broadcast; each call
     * cancels the previous pass, since a newer pass makes it stale.
     */
    private void updateCacheStates() {
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
        }
        cacheRefreshTask = new CacheRefreshTask();
        cacheRefreshTask.activity = this;
        cacheRefreshTask.execute();
    }

    /**
     * Runs over the playlist off the UI thread and brings the cache service's per-track entries in
     * line with the files on disk and with what the audio service is doing. The activity's fields
     * are read once at the start, so the pass works on a fixed snapshot. It returns whether
     * anything changed, and onPostExecute redraws the list on the UI thread.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio287615 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean retVal;
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService cacheService = activity.cacheService;
            if (playlist != null && cacheService != null) {
                // exists can only be true when doAutoClean is true. Example: with the cache
                // preference off, every complete entry is marked incomplete, even when its file is
                // on disk.
                boolean doAutoClean = NetworkUtils.isCacheEnabled();
                boolean doResume = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingThisPlaylist =
                            playlist.matches(audioService.getPlaylist());
                    // When the service plays some other playlist, the items are compared with an
                    // empty item, and every PLAYING or STREAMING entry is reset below.
                    AudioItem playingItem = playingThisPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    final int n = playlist.size();
                    retVal = false;
                    // The loop checks isCancelled on each step so a pass replaced by a newer one
                    // stops early; retVal becomes true as soon as any entry is changed.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent =
                                    item.isSameAs(playingItem);
                            if (cacheService.contains(uri)) {
                                final CacheItem ci =
                                        cacheService.getItem(uri);
                                if (ci.complete) {
                                    boolean exists =
                                            (doAutoClean && cacheService != null &&
                                                    uri != null && uri.length() > 0 &&
                                                    (new File(
                                                            cacheService.getFilePath(uri)))
                                                            .exists());
                                    if (!exists) {
                                        cacheService.setComplete(uri, false);
                                        retVal = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = ci.state;
                                // Queued entries resume downloading only when downloads are
                                // allowed and the item is downloadable and not a live stream. The
                                // else branch resets an entry left PLAYING or STREAMING that is no
                                // longer the current track of this playlist.
                                if (doResume && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            cacheService.download(
                                                    item.uri, false, false);
                                        }
                                    }
                                } else
                                // If the cache item is playing, but it's not the item that's playing,
                                // reset to stopped.
                                if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisPlaylist || !isCurrent)) {
                                    cacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    retVal = true;
                                }
                            }
                            // The current track takes its state straight from the service, whether
                            // or not it is cached: streaming or playing while playing, paused
                            // while paused; a stopped service leaves the entry as it is.
                            if (playingThisPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        retVal = true;
                                    } else {
                                        cacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        retVal = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    retVal = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file check runs; no playback states are
                    // touched.
                    final int n = playlist.size();
                    retVal = false;
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri) &&
                                    cacheService.getItem(uri).complete) {
                                final boolean exists =
                                        (doAutoClean && cacheService != null &&
                                                uri != null && uri.length() > 0 &&
                                                (new File(
                                                        cacheService.getFilePath(uri)))
                                                        .exists());
                                if (!exists) {
                                    cacheService.setComplete(uri, false);
                                    retVal = true;
                                }
                            }
                        }
                    }
                }
            } else {
                retVal = false;
            }
            // The raw AsyncTask passes results as Object, so the flag is boxed here and unboxed in
            // onPostExecute.
            return new Boolean(retVal);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // A cancelled pass does not redraw, and the list is redrawn only when an entry
            // actually changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the cache service through its in-process binder. The cache file for this screen is
     * loaded before updateCacheStates runs, so the first pass sees the stored entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established.  The service runs in this process, so its binder
            // gives direct access to it.
            Audio287615.this.cacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio287615.this.cacheBound = true;
            Audio287615.this.cacheService.loadCache("Audio287615_cache.dat");
            updateCacheStates();
        }

        // Only the bound flag and any pending loader are cleared; the cacheService field keeps its
        // last value.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            Audio287615.this.cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * On connect, the seek bar is updated and the current time starts blinking if playback is
     * paused. If the service has no playlist or an empty one, it gets this screen's playlist. If
     * the service's playlist matches this one, the screen adopts the service's object, so both
     * share one current index and one state. Any pending refresh then starts track 0, and the
     * indicators are drawn from the saved modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established.  The service runs in this process, so its binder
            // gives direct access to it.
            Audio287615.this.audioService =
                    (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio287615.this.serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                // If both playlists have the same items, continue with the service's
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    // Give the service this playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // After this assignment the screen and the service hold the same Playlist
                    // instance, so index, shuffle and repeat changes made here reach the service
                    // directly.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            Audio287615.this.serviceBound = false;
        }
    };

    /**
     * Each tick flips the current time's visibility. Since blinkVisible starts false, the first
     * tick hides the time and the next shows it again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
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
     * Repeats once per second only while the service is playing, so the polling stops by itself on
     * pause or stop. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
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
                        // Next update is one second later
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Play installs this screen's playlist and sends the current index (0 without a playlist) with
     * player type 0. Pause and stop go to the service whatever playlist it holds. Previous and
     * next go to the service only when it plays this playlist; otherwise they just move this
     * playlist's index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio287615.this, audioService.getClass());
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio287615.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio287615.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio287615.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // No playlist
                        Toast.makeText(Audio287615.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio287615.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // No playlist
                        Toast.makeText(Audio287615.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                // The toggle reads the saved mode, not the playlist field, so it always flips from
                // what was last stored.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each click advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode mode = loadRepeatMode();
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

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the fixed "material" key.
        return parentReachability.isReachable(Audio287615.this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio287615_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * On return from the write-settings screen the access is checked again rather than trusting
     * the result code. When access was granted and a request is still pending, the flow continues
     * with the storage permission step; otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request for the write settings permission
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    handleStoragePermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Inflates the controls, wires every button to onClick, sets up the list and restores saved
     * state, then chooses where the playlist comes from. With the manager idle, an expandable
     * playlist is loaded from its file and any other playlist is built from the resource arrays at
     * once. With the manager busy, only the flags are recomputed and the spinner is shown while
     * expanding, since the manager's broadcast will deliver the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio287615_activity_title);
        {
            ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
            if (controlsStub != null) {
                // Inflate the music controls
                controlsStub.setLayoutResource(R.layout.music_controls);
                // NO_ID keeps the inflated root's own id instead of replacing it with an id set on
                // the stub.
                controlsStub.setInflatedId(View.NO_ID);
                View controlsView = controlsStub.inflate();
                if (controlsView == null) {
                    controlsStub.setVisibility(View.GONE);
                }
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        {
            recyclerView = (RecyclerView) findViewById(R.id.recycler);
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(Audio287615.this);
            recyclerView.setLayoutManager(layoutManager);
        }
        {
            if (appLabelId == -1)
                appLabelId = AppInfo.getLabelId(Audio287615.this);
        }
        {
            // Set when track info is being shown or fetched
            boolean firstRunFlag = false;
            if (savedInstanceState != null) {
                // Restore the state saved in onSaveInstanceState
                showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                lastBadHtml = savedInstanceState.getString("LastBad7Html");
                pendingTrack =
                        (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
                // A fetch or dialog left in progress makes the load below accept no saved file
                // age.
                firstRunFlag = pendingTrack != null || showingTrackInfo;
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
                startProgressPending =
                        savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefreshAction =
                        savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable =
                        savedInstanceState.getBoolean("PlaylistIsExpandable");
            }
            needsRefresh = false;
            if (!Audio287615_PlaylistManager.isLoadingOrExpanding(Audio287615.this)) {
                playlistExpandable =
                        Playlist.isExpandable(Audio287615.this,
                                R.array.Audio287615_track_types,
                                R.array.Audio287615_track_files);
                if (playlistExpandable) {
                    // Load the saved playlist; one day old at most unless track info is pending
                    needRefreshAction = true;
                    // 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed when track info was
                    // showing or being fetched.
                    loadPlaylist(showingTrackInfo || firstRunFlag ? 0 : 86400000L);
                } else {
                    // Build the playlist from the resources
                    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio287615.this);
                    builder.path = "Audio287615/playlist_772388_703316_287615";
                    builder = builder.fromResources(Audio287615.this,
                            R.array.Audio287615_track_files,
                            R.array.Audio287615_track_titles,
                            R.array.Audio287615_track_descriptions,
                            R.array.Audio287615_track_types);
                    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                    builder.shuffleMode = loadShuffleMode();
                    builder.repeatMode = loadRepeatMode();
                    builder.className = getClass().getName();
                    playlist = builder.build();
                    refreshTrackList();
                }
            } else {
                // With saved state the flags were already restored above, so they are recomputed
                // only on a fresh start.
                if (savedInstanceState == null) {
                    needRefreshAction = playlistExpandable =
                            Playlist.isExpandable(Audio287615.this,
                                    R.array.Audio287615_track_types,
                                    R.array.Audio287615_track_files);
                }
                if (Audio287615_PlaylistManager.isExpanding(Audio287615.this)) {
                    showRefreshItem();
                }
            }
        }
        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Audio287615.this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        // -1 asks for colors from the toolbar theme; onToolbarSwatchReady applies the swatch
        // colors once they are known.
        applyThemeColors(-1);
    }

    // Dialog 2 shows the track info, dialog 3 the progress while fetching it
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is removed with removeDialog whenever its fetch ends or is cancelled, so each
        // showDialog(3) builds it again and onPrepareDialog starts a new fetch. Dialog 2 is built
        // once and refilled on each show; any other id goes to the base class.
        Dialog dialog;
        switch (id) {
            case 3: {
                ProgressDialog pdialog = new ProgressDialog(Audio287615.this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(Audio287615.this);
                // The info layout is inflated with no parent and kept in trackInfoView, which
                // onPrepareDialog fills and onSaveInstanceState reads.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                {
                    dialog = new AlertDialog.Builder(Audio287615.this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;

        }
        return dialog;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A running info fetch is cancelled so its callback does not touch this activity, and the
     * service reference is dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * On return from the stopped state an expandable playlist is refreshed according to the
     * manager's saved status: EXPANDED expands again, SAVED loads the file if it is at most one
     * day old, and any other status leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio287615_PlaylistManager.readStatus(Audio287615.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the audio service with its START action and player type 0 unless a binding exists or
     * is under way, binds the cache service, and registers each of the three receivers once. The
     * null checks pair with onStop, which unregisters them and sets them back to null.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getDefaultPlayMode(Audio287615.this);
        if (!serviceBound && !serviceBinding) {
            // Bind to the audio service
            serviceBinding = true;
            Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null,
                    Audio287615.this, AudioService.class);
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside; its connection loads this screen's cache
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * The playlist is saved only when the manager is not already saving or expanding. The cache
     * pass is cancelled, both services are unbound, every receiver is unregistered, blinking is
     * stopped with the time left visible, and the cached title and seek bar are dropped so onStart
     * looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio287615_PlaylistManager.isSavingOrExpanding(Audio287615.this)) {
            savePlaylistFile();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * The playlist is passed through the manager's static current playlist, which must be set
     * before the SAVE intent starts the service; the PLAYLIST_SAVED broadcast that follows needs
     * no action here.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager.action.SAVE", null,
                Audio287615.this, Audio287615_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                "Audio287615_playlist.json");
        Audio287615_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The list position and player state are stored here so that refreshTrackList can scroll back
     * after the screen returns.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * A primary of -1 means the swatch has no color, so the controls' background is left as it
     * was. The swatch's secondary color becomes the controls' primary color in applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondary);
    }

    /**
     * Each time the menu opens, the radio items are checked from the saved modes, so they follow
     * changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                item = shuffleMenu.findItem(
                        (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int itemId;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is pinned to the action bar with its icon, or removed when the share option
     * is off. The refresh item is kept only when needRefreshAction is set, and a progress request
     * that came before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The shuffle items return false, so the base class also sees them; the repeat items count as
     * handled only when a playlist exists and otherwise fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        if (id == R.id.goto_current_track) {
            Toast.makeText(Audio287615.this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // Share the now playing text if the service has a track, otherwise the
            // current playlist item, otherwise the app title
            String shareString = "";
            // Example: with now-playing text "Song" on a remote item, the text is the listening_to
            // message for "Song", then a space and the item's uri; the no_track placeholder is
            // never shared as a title.
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    shareString = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (shareString.length() > 0) {
                        shareString += " ";
                    }
                    shareString += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareString = buildNowPlayingText(playlist.getCurrentItem());
            }
            // An empty text is replaced with the listening_to message built from the app label, so
            // the share intent always carries something.
            String shareDialogTitle = (shareString.length() == 0) ?
                    getString(R.string.listening_to,
                            AppInfo.getLabel(Audio287615.this, appLabelId)) :
                    shareString;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareDialogTitle);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null, Audio287615.this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        return (handled ? handled : super.onOptionsItemSelected(item));
    }

    /**
     * An item id of -1 carries no track and goes to the base class. Groups 1 to 3 first make sure
     * write-settings access is granted, then run the storage permission step. Group 6 opens the
     * progress dialog, which onPrepareDialog turns into a fetch, and groups 11 to 19 act on
     * playback or the cache. Every recognized group returns true, even when its checks stop it
     * from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retVal = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            // The item id is the index of the track in the playlist
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2:
                    // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3:
                    // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareString = buildNowPlayingText(audioItem);
                                String shareDialogTitle = (shareString.length() == 0) ?
                                        getString(R.string.listening_to,
                                                AppInfo.getLabel(Audio287615.this, appLabelId)) :
                                        shareString;
                                Intent intent = sendIntent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareDialogTitle);
                            } else {
                                // Item index was bad
                                Toast.makeText(Audio287615.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // No playlist
                            Toast.makeText(Audio287615.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingTrack must be set before showDialog(3), since onPrepareDialog
                            // reads it; if it were null there, the dialog would show the
                            // illegal_state toast instead.
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download to the cache and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        // With the cache service bound, it is called directly;
                                        // otherwise a DOWNLOAD intent carrying the uri and the
                                        // autoplay flag starts the service to do the same.
                                        cacheService.download(audioItem.uri, false, true);
                                    } else {
                                        Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    // Download to the cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, false);
                                    } else {
                                        Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both groups start the chosen track through playTrackAt.
                case 14:
                case 15:
                    // Play
                    playTrackAt(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        boolean playing =
                                playlist.matches(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(itemId);
                        if (playing) {
                            // Service is playing this playlist, and this is
                            // the current item
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null, Audio287615.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        // Stop acts only when the service plays this playlist and the chosen row
                        // is its current track; for any other row nothing happens.
                        boolean playing =
                                playlist.matches(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(itemId);
                        if (playing) {
                            // Service is playing this playlist, and this is
                            // the current item
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null, Audio287615.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: {
                    // Rewind to the start
                    boolean refreshList = false;
                    // For the current track of this playlist, the service seeks to 0 and the
                    // stored cache progress is reset. For any other track only the cache progress
                    // is reset, which needs a bound cache service. The list is redrawn only when
                    // something was changed.
                    if (audioService != null && playlist != null) {
                        boolean playing =
                                playlist.matches(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(itemId);
                        if (playing) {
                            // Service is playing this playlist, and this is
                            // the current item
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String uri =
                                        playlist.getUri(itemId);
                                cacheService.setProgress(uri, 0);
                            }
                            refreshList = true;
                        } else {
                            if (cacheService != null) {
                                String uri =
                                        playlist.getUri(itemId);
                                cacheService.setProgress(uri, 0);
                                refreshList = true;
                            }
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case 19:
                    // Delete from the cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The bound cache service deletes the file directly; otherwise a
                            // DELETE intent carrying the uri starts the service to do it.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            retVal = true;
        } else {
            if (super.onContextItemSelected(item) == false) {
                retVal = false;
            } else {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * The track comes from pendingRequestTrack, stored when the request was made; codes 1 to 3 map
     * to ringtone, notification and alarm. An empty result array means the request was cancelled.
     * The pending pair is cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setRingtoneFromItem(pendingRequestTrack,
                            RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setRingtoneFromItem(pendingRequestTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    setRingtoneFromItem(pendingRequestTrack,
                            RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Dialog 3 starts the fetch that fits the track. A live stream asks the stream for its status
     * unless its address failed before. An asset is read through a file descriptor from the app's
     * assets, and any other track goes to the file metadata task with its uri. Each result clears
     * the fetch state and removes dialog 3 before dialog 2 is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live stream: ask the stream for its status
                        if (isHtmlChanged(item.uri)) {
                            // Not the address that failed last time
                            pendingTrack = item;
                            MetadataFetchTask.DownloadListener l = (new MetadataFetchTask.DownloadListener() {
                                public void onTrackInfo(TrackInfo2 info) {
                                    Audio287615.this.showTrackInfo(item, info);
                                }

                                public void onError(String html, int errorCode) {
                                    // Only codes -3 and -1 (no status page) are remembered
                                    if (errorCode == -3 || errorCode == -1) {
                                        lastBadHtml = html;
                                    }
                                }
                            });
                            infoTask = new MetadataFetchTask(l);
                            ((MetadataFetchTask) infoTask).execute(new String[]{item.uri});
                        } else {
                            // Same as last failed request. Set empty metadata
                            TrackInfo2 info = TrackInfo2.empty();
                            showTrackInfo(item, info);
                        }
                    } else {
                        pendingTrack = item;
                        // The fetch state is cleared and the progress dialog removed before info
                        // is checked, so a failed read also closes the progress dialog before the
                        // toast appears.
                        TrackInfoCallback l = (new TrackInfoCallback() {
                            public void onTrackInfo(TrackInfo info) {
                                // The track's own tags fill artist, album and year. A track that
                                // can't be read gives no info, which a toast tells.
                                infoTask = null;
                                pendingTrack = null;
                                removeDialog(3);
                                if (info == null) {
                                    Toast.makeText(Audio287615.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    return;
                                }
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
                        });
                        if (item.isAsset()) {
                            infoTask = new AssetMetadataTask(l);
                            try {
                                String playerUri = item.uri;
                                String audioPath = (playlist != null ? playlist.folder : null);
                                if (audioPath != null && !"".equals(audioPath)) {
                                    // Example: folder "audio" and uri "a.mp3" open the asset
                                    // "audio/a.mp3"; an empty or missing folder leaves the uri as
                                    // it is.
                                    playerUri = audioPath + "/" + playerUri;
                                }
                                // openFd throws an IOException for an asset that is missing or
                                // stored compressed, and that case goes to the catch block below.
                                AssetFileDescriptor afd = getAssets().openFd(playerUri);
                                ((AssetMetadataTask) infoTask).execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrack = null;
                                // Posting puts the removal after onPrepareDialog has returned and
                                // the dialog is on screen, so the progress dialog is removed after
                                // it appears rather than during preparation.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            // Remove the progress dialog before showing the toast
                                            removeDialog(3);
                                            showToast(/* Error obtaining information about file  */
                                                    getString(R.string.error_getting_metadata_from_file,
                                                            item.uri));
                                        }
                                    });
                                }
                            }
                        } else {
                            infoTask = new FileMetadataTask(l);
                            ((FileMetadataTask) infoTask).execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending track there is nothing to fetch, so the progress dialog is
                    // removed and an illegal_state toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                // Remove the progress dialog before showing the toast
                                removeDialog(3);
                                showToast(getString(R.string.illegal_state));
                            }
                        });
                    }
                }
                break;

            case 2:
                // Each section's heading, divider line and text are shown only when its field is
                // non-empty and hidden otherwise; a missing title is replaced with
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (t != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            t.setText(trackInfoTitle);
                        } else {
                            t.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View t1 = trackInfoView.findViewById(R.id.artist_heading);
                    View t2 = trackInfoView.findViewById(R.id.artist_line);
                    t = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (t1 != null) {
                            t1.setVisibility(View.VISIBLE);
                        }
                        if (t2 != null) {
                            t2.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (t1 != null) {
                            t1.setVisibility(View.GONE);
                        }
                        if (t2 != null) {
                            t2.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                    t1 = trackInfoView.findViewById(R.id.album_heading);
                    t2 = trackInfoView.findViewById(R.id.album_line);
                    t = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (t1 != null) {
                            t1.setVisibility(View.VISIBLE);
                        }
                        if (t2 != null) {
                            t2.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (t1 != null) {
                            t1.setVisibility(View.GONE);
                        }
                        if (t2 != null) {
                            t2.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                    t1 = trackInfoView.findViewById(R.id.year_heading);
                    t2 = trackInfoView.findViewById(R.id.year_line);
                    t = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (t1 != null) {
                            t1.setVisibility(View.VISIBLE);
                        }
                        if (t2 != null) {
                            t2.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (t1 != null) {
                            t1.setVisibility(View.GONE);
                        }
                        if (t2 != null) {
                            t2.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                    t1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    t2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (t1 != null) {
                            t1.setVisibility(View.VISIBLE);
                        }
                        if (t2 != null) {
                            t2.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (t1 != null) {
                            t1.setVisibility(View.GONE);
                        }
                        if (t2 != null) {
                            t2.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                    t1 = trackInfoView.findViewById(R.id.description_heading);
                    t2 = trackInfoView.findViewById(R.id.description_line);
                    t = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (t1 != null) {
                            t1.setVisibility(View.VISIBLE);
                        }
                        if (t2 != null) {
                            t2.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoDescription);
                            t.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (t1 != null) {
                            t1.setVisibility(View.GONE);
                        }
                        if (t2 != null) {
                            t2.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * pendingTrack is saved only while a fetch is in progress, and its presence on restore marks
     * the fetch as interrupted. The scroll position is read from the live dialog view only while
     * it is showing; otherwise the stored trackInfoScrollY is not rewritten.
     */
    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        super.onSaveInstanceState(instanceState);
        if (pendingTrack != null) {
            instanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        instanceState.putString("LastBad7Html", lastBadHtml);
        instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        instanceState.putString("TrackInfoTitle", trackInfoTitle);
        instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        instanceState.putString("TrackInfoArtist", trackInfoArtist);
        instanceState.putString("TrackInfoYear", trackInfoYear);
        instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instanceState.putString("TrackInfoDescription", trackInfoDescription);
        instanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        instanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        instanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        // Called by the base class to set the screen's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens are named by the class names in this resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * LOADED and EXPANDED both install the manager's current playlist with the saved modes,
     * reconcile it with the service, redraw the list and indicators, and give the service the
     * playlist when needTrackPlay is set. LOADED also saves the file, updates the seek bar and
     * resumes blinking when paused. NOT_LOADED falls back to expanding from resources, and ERROR
     * stops the spinner for an ERROR_EXPANDING status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it asks whether the service had no
                // playlist or the one this screen showed before the update.
                boolean needTrackPlay = audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist newPlaylist = Audio287615_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The saved modes are applied over whatever the loaded playlist carries, so
                    // the user's last shuffle and repeat choices win.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Switch the service to the new playlist
                    switchServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    savePlaylistFile();
                    if (needTrackPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needTrackPlay = audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist newPlaylist = Audio287615_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The saved modes are applied over whatever the expanded playlist carries, so
                    // the user's last shuffle and repeat choices win.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Switch the service to the new playlist
                    switchServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (needTrackPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress is stopped even when no playlist came back, so the spinner
                // does not stay on after a failed hand-off.
                hideRefreshItem();
            } else if ("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = Enum.valueOf(PlaylistStatus.class, statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the refresh progress
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist. A state change
     * updates the title, buttons, seek bar and blinking, then redraws the list and starts a cache
     * pass. Position changes move the seek bar, now-playing text changes set the title, and an
     * error message replaces the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
                    intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState name; valueOf throws for any other
                    // value.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // Show the pause button
                            updatePlayControls(true);
                            // Stop blinking the current time
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Stopping resets the seek bar and time to zero and shows the play button.
                        // The title is blanked unless it already shows the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayControls(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayControls(true);
                            // Solid current time
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and starts the blinking current time that
                        // the Playing and Preparing states stop.
                        case Paused:
                            updatePlayControls(false);
                            // Blink current time
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // Each state change starts a new cache pass so the rows' playing, streaming
                    // and paused marks follow the service.
                    updateCacheStates();
                } else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
                    // Example: an empty text becomes no_track. A real text that arrives while the
                    // service is stopped and the title does not already show no_track becomes an
                    // empty title.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Keep the title empty while playback is stopped
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
                    String errorString = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
                    if (errorString != null) {
                        // The error text takes the title's place until the next state or
                        // now-playing broadcast replaces it.
                        setTrackTitle(errorString);
                    }
                }
            }
        }
    }
}
