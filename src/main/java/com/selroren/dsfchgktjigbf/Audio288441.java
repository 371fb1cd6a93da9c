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

public class Audio288441 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    private static boolean sEnabled = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Index of the app label used as the fallback share text; -1 until onCreate asks
     * AppInfo.getLabelId for it, and onCreate fills it only while it is still -1.
     */
    int labelIndex = -1;

    /**
     * Ringtone request waiting on a permission step: pendingType holds one of the
     * *_FILE_PERMISSION_REQUEST codes (1 to 3) and pendingIndex the playlist row. -1 in both means
     * nothing is pending, and each path that ends the permission flow resets the two together.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Feature switches for the track context menu; onCreateTrackContextMenu adds an entry only
     * when its switch is on, and onContextItemSelected checks the switch again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls the options-menu share action rather than the per-track share entry: when false,
     * onCreateOptionsMenu removes R.id.share.
     */
    private boolean shareOption = true;

    // UI
    protected RecyclerView recycler;
    /**
     * Used both to restore the scroll position in refreshList and to record the first fully
     * visible row in saveState.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily by findViewById and cached; updatePlayControls makes exactly one of the
     * pair visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True while the track info dialog is meant to be on screen. It is saved in the instance
     * state, and onCreate uses it to pass a zero max age to loadPlaylist instead of the 24-hour
     * limit.
     */
    boolean showingTrackInfo;

    /**
     * True when the resource arrays describe a playlist that goes through
     * Audio288441_PlaylistManager; only then is the playlist saved in onStop and reloaded or
     * re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * 24 * 3600 * 1000 = 86,400,000 milliseconds, computed in int arithmetic before widening to
     * long; that is well below Integer.MAX_VALUE (2,147,483,647), so the product does not
     * overflow.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 24 * 3600 * 1000;    // 24 hours

    /**
     * The activity's playlist. After onServiceConnected finds a matching playlist in the service,
     * this field points at the service's own object, so changes made through either reference
     * affect both.
     */
    private Playlist playlist;
    /**
     * When true, the next refreshList or player connection may start playback at track 0 and then
     * clears the flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshItem is available.
     */
    private boolean startProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; set for expandable playlists
     * and carried through the instance state.
     */
    private boolean needRefresh;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retained;
    /**
     * Null until the options menu is built, and stays null when the refresh action was removed, in
     * which case showRefreshing falls back to setting startProgress.
     */
    private MenuItem refreshItem;
    /**
     * Cached views found lazily by findViewById. onStop clears titleView and seekBar so they are
     * looked up again when the screen returns; playTrack also clears titleView so updatePlayback
     * rewrites the title from the service.
     */
    private SeekBar seekBar;
    private TextView elapsedView;
    private TextView totalView;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists; it is saved in the
     * instance state and compared against the no_track string when playback stops.
     */
    private String statusText;
    private CacheLoader cacheLoader;
    /**
     * At most one sync task is tracked here; updateCacheStates cancels the previous one before
     * starting another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Bound playback service; null until playerConnection connects and again after onDestroy, so
     * nearly every use checks it for null first.
     */
    private AudioService service;
    /**
     * Each receiver field is non-null only while the receiver is registered, from onStart to
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Bound cache service; while it is null, the download and delete actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;

    private boolean cacheBound;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Starting value for the control colors until applyColors replaces it from the theme or the
     * toolbar swatch; dimColor starts with the same value.
     */
    private int iconColor = -536870913;
    /**
     * Last swatch other than -1 passed to onToolbarSwatchReady, painted as the control bar
     * background.
     */
    private int swatchColor;
    private int dimColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until unbinding. serviceBinding marks a
     * bindService call whose connection may still be pending, so onStart does not bind a second
     * time; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume the
     * pending ringtone request.
     */
    private static final int RINGTONE_REQUEST = 50;

    /**
     * Ringtone kinds passed to SetRingtoneService and getTypeLabel. They are not the same numbers
     * as the permission request codes below: alarm is 4 here but 3 there, so requestRingtone and
     * onRequestPermissionsResult translate between the two sets.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    /**
     * Permission request codes, also stored in pendingType. They return as requestCode in
     * onRequestPermissionsResult, which maps 1, 2 and 3 to ringtone types 1, 2 and 4.
     */
    private static final int RINGTONE_FILE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_FILE_PERMISSION_REQUEST = 2;
    private static final int ALARM_FILE_PERMISSION_REQUEST = 3;

    /**
     * Visibility applied to elapsedView on the next blink tick, then flipped; because it starts
     * false, the ticks run hide, show, hide and so on.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so runnables posted to it from showTrackInfo and
     * onPrepareDialog run on the thread that constructed the activity.
     */
    private final Handler handler = new Handler();

    // Toggles the elapsed time view on every tick.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (elapsedView != null) {
                if (blinkVisible) {
                    elapsedView.setVisibility(View.VISIBLE);
                } else {
                    elapsedView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Track info dialog content
    private View infoView;

    /**
     * This helper function creates a textual description of the current item, for the Share button.
     *
     * @param item The current AudioItem.
     * @return A description for sharing.
     */
    private String describeItem(AudioItem item) {
        // Builds the title plus an optional parenthesised list of artist, album and year, with the
        // uri appended for remote items. Example: title "Song", artist "A", no album, year "1999",
        // remote at uri U gives "Song (A, 1999) U" before formatting.
        String description = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String albumArtist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = ((albumArtist != null) && (albumArtist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                description = title;
                // Parentheses appear only when at least one of the three extras is present; each
                // part after the first present one gets a ", " separator.
                if (haveArtist || haveAlbum || haveYear) {
                    description += " (";
                    if (haveArtist) {
                        description += albumArtist;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveAlbum) {
                        description += album;
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveYear) {
                        description += year;
                    }
                    description += ")";
                }

                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // Without a title the uri stands alone, whether or not the item is remote; a
                // missing uri leaves the description empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description = item.uri;
                }
            }
        }

        // Every path, including a null item, passes through the listening_to format string.
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * This helper function sets a ringtone of the specified type with the specified playlist index.
     * It first checks to see if we have permission to write external storage
     * and shows an explanation if necessary.
     *
     * @param which Which request: ringtone, notification sound, or alarm sound.
     * @param index The playlist index.
     */
    private void requestRingtone(int which, int index) {
        // Recorded before the permission check so that the dialog callbacks and
        // onRequestPermissionsResult can finish the request later.
        pendingType = which;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes first when the platform says an explanation is due,
            // typically after an earlier denial; OK then asks for the permission, and any other
            // button drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType still equals which at this point, so the
                                        // request code is one of the 1 to 3 permission codes.
                                        ActivityCompat.requestPermissions(Audio288441.this,
                                                new String[]{
                                                        android.Manifest.permission.
                                                                WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation is needed, so the permission is requested directly; the answer
                // arrives in onRequestPermissionsResult with which as the request code, and that
                // method clears the pending values.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
            }
        } else {
            // Permission is already granted: the request code is translated into a ringtone type
            // and set at once, and then the pending request is cleared because no callback will do
            // it.
            switch (which) {
                case RINGTONE_FILE_PERMISSION_REQUEST:
                    setRingtone(index, RINGTONE_TYPE_RINGTONE);
                    break;
                case NOTIFICATION_FILE_PERMISSION_REQUEST:
                    setRingtone(index, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;
                case ALARM_FILE_PERMISSION_REQUEST:
                    setRingtone(index, RINGTONE_TYPE_ALARM_SOUND);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Track info dialog contents. setTrackInfo fills them for live streams and the
     * TrackInfoCallback fills them for files and assets. onPrepareDialog reads them, and the
     * instance state saves and restores them so the dialog survives recreation.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Item whose info is being fetched. It is set before PROGRESS_DIALOG is shown and cleared when
     * the result or a failure arrives. It is saved as a parcelable so a recreated activity knows a
     * fetch was under way.
     */
    AudioItem pendingInfoItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Value passed to the stream fetch's onError for codes -3 and -1. isNewHtml compares an item
     * uri against it, and a match skips the network fetch and shows the item with empty stream
     * info.
     */
    volatile String lastBadHtml;

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting it only within
     * maxAgeMilliSecs. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes the receiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                "com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager.action.LOAD", null, this,
                Audio288441_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                "Audio288441_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Maps a ringtone type to its display label. Only types 1, 2 and 4 are accepted; anything else
     * throws IllegalArgumentException, so callers must pass a RINGTONE_TYPE_* constant, not a
     * permission request code.
     */
    private String getTypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                label = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM_SOUND:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return label;
    }

    /**
     * Fills the info fields for a live stream. The comparison with TrackInfo2.empty() is by
     * reference, so only null or the object empty() returns counts as no info; in that case only
     * the title is kept and the stream section is left blank.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        if ((info != null) && (info != TrackInfo2.empty())) {
            String sep = System.getProperty("line.separator");

            String summary = info.getSongTitle();
            if (summary.length() > 0) {
                // Title and song title are separated by a blank line; for example, "Station" and
                // "Song" become "Station", newline, newline, "Song".
                infoTitle = item.title + sep + sep + summary;
            } else {
                infoTitle = item.title;
            }

            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, joined by the system line separator.
            infoShoutcast =
                    ((info.online != 0) ? getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) + sep +
                            getString(R.string.metadata_current_listeners, info.currentListeners,
                                    info.uniqueListeners) + sep +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                            getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            infoTitle = item.title;
            infoShoutcast = "";
        }

        // Artist, album and year are cleared so that onPrepareDialog hides those sections for
        // streams.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Called with a fetch result. The pending state is cleared at once. The dialog swap is posted
     * to the handler: it removes the progress dialog, fills the fields, resets the scroll and
     * shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next
                    // showDialog(PROGRESS_DIALOG) builds it again.
                    removeDialog(PROGRESS_DIALOG);
                    Audio288441.this.setTrackInfo(item, info);
                    Audio288441.this.infoScrollY = 0;
                    Audio288441.this.showingTrackInfo = true;
                    showDialog(INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with iconColor; any other mode resets the
     * shuffle drawable and tints it with dimColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode value) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (value) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlist copies, updates the icon, stores the choice and
     * optionally shows text as a toast. Storing it matters because getShuffleMode reads the
     * preference first, so the icons and the menu follow the stored value.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is reshuffled only when there is no local playlist or hasSameOrder
            // reports a different order. When both fields hold the same object, as after
            // onServiceConnected adopts the service's playlist, the shuffle above has already been
            // applied to it.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Stored under PLAYLIST_MODE in the com.selroren.dsfchgktjigbf.AudioActivity preferences
        // file, which is separate from the per-activity file that getPreferences returns; commit
        // writes synchronously.
        SharedPreferences pref = getSharedPreferences(
                "com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        // Menu callers pass null, so only the indicator button leads to a toast.
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Chooses drawable and tint per repeat mode: ALL_TRACKS uses the repeat drawable in iconColor,
     * ONE_TRACK the repeat-one drawable in iconColor, and OFF or anything else the repeat drawable
     * in dimColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode value) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (value) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service first, then to the local playlist, updates the icon and
     * stores the name under REPEAT_MODE, which getRepeatMode reads back first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (service != null) {
            service.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences pref = getSharedPreferences(
                "com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Redraws both indicators from the stored modes; called after a playlist arrives or the
     * service connects.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist matches
     * it. The controls, the seek bar and the service receiver react to the service only in that
     * case.
     */
    private boolean isPlayingPlaylist() {
        return ((service != null) && (playlist != null) && playlist.matches(service.getPlaylist()));
    }

    /**
     * False for a null uri or for the value last recorded as failing, so the stream fetch is
     * skipped for that uri.
     */
    private boolean isNewHtml(String uri) {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is bound, the key is non-empty and a file exists at the
     * path that the cache service gives for it.
     */
    private boolean isCacheFile(String key) {
        return (cacheService != null) && (key != null) && (key.length() > 0)
                && new File(cacheService.getFilePath(key)).exists();
    }

    /**
     * Before API level M, writing system settings needs no runtime grant; from M on,
     * Settings.System.canWrite reports whether the user allowed it.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true :
                Settings.System.canWrite(this));
    }

    /**
     * A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as reported by a device
     * without a cellular radio, gives false. This result hides and refuses the phone ringtone
     * option.
     */
    private boolean isCellDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean cellDevice = ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return cellDevice;
    }

    /**
     * Stores the request, then asks before opening the system write-settings page. The page
     * returns through onActivityResult with RINGTONE_REQUEST, which resumes the stored request if
     * the grant was given.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings page open directly for this
                                // app.
                                intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
                                startActivityForResult(intent, RINGTONE_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    /**
     * This helper function updates the button icons for the Play/Pause buttons, depending on
     * what's going on.
     *
     * @param isPlaying Set to true if we are playing.
     */
    private void updatePlayControls(boolean isPlaying) {
        // Play is hidden and pause shown only when playing is reported and the service plays this
        // playlist. Example: if the service plays another screen's playlist, the play button shows
        // here even though audio is running.
        boolean playing = (isPlaying && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * This helper function hands the playlist to the service, keeping the service's current
     * track selected when the service is playing the same playlist.
     *
     * @param savedPlaylist Playlist to initialize.
     */
    private void applyPlaylist(Playlist savedPlaylist) {
        if ((service != null) && (savedPlaylist != null)) {
            Playlist servicePlaylist = service.getPlaylist();

            if (servicePlaylist != null) {
                // When the service already holds an equal playlist, its index is left as it is;
                // only a different but matching playlist needs its index mapped.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist that does not match means another playlist is in use; the
                    // method returns without handing this one over.
                    if (!servicePlaylist.matches(savedPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is trusted only if it points, in the new playlist,
                    // at the item actually playing. Otherwise the item is looked up in the new
                    // playlist, first by identity and then by uri. -1 means it was not found.
                    if ((index == -1) ||
                            !AudioItem.areSame(savedPlaylist.getItem(index),
                                    service.getCurrentItem())) {
                        AudioItem item = service.getCurrentItem();
                        if (item != null) {
                            index = savedPlaylist.indexOf(item);
                            if (index == -1) {
                                index = savedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that was not found or is out of range leaves the saved playlist's
                    // own current index unchanged.
                    if (savedPlaylist.isValidIndex(index)) {
                        savedPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state into the playlist that is about to replace
                // the service's copy.
                savedPlaylist.playerState = service.getPlaybackState();
            }

            // Also reached when the service had no playlist yet; the playlist is then handed over
            // without any index sync.
            service.setPlaylist(savedPlaylist);
            service.startIndex = 0;
        }
    }

    /**
     * This helper function displays a brief Toast message.
     *
     * @param text The message to show.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // Created once with empty text; later calls only replace the text and show it again.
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
     * This helper function updates all the icon colors from the palette.
     *
     * @param swatch Swatch color or -1 to use the theme color.
     */
    private void applyColors(int swatch) {
        // With swatch -1 the icon color comes from the text color of the toolbar_theme attribute;
        // if that attribute resolves to 0, the previous iconColor is kept. dimColor is then
        // derived from iconColor through the same theme, or equals iconColor when no theme
        // resolves.
        int defaultColor;

        if (swatch == -1) {
            defaultColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (defaultColor != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, defaultColor));
            }
        } else {
            iconColor = swatch;
        }

        dimColor = iconColor;
        defaultColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (defaultColor != 0) {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, defaultColor),
                    iconColor);
        }

        // Transport buttons, title and times take iconColor. Both mode indicators take dimColor
        // here and get their mode-dependent tint from updateShuffleIcon and updateRepeatIcon.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textTrack = (TextView) findViewById(R.id.track_title);
        if (textTrack != null) {
            textTrack.setTextColor(iconColor);
        }

        TextView textElapsed = (TextView) findViewById(R.id.time_current);
        if (textElapsed != null) {
            textElapsed.setTextColor(iconColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textTotal = (TextView) findViewById(R.id.time_total);
        if (textTotal != null) {
            textTotal.setTextColor(iconColor);
        }
    }

    /**
     * This helper function sets a ringtone of the specified type.
     *
     * @param index The track index.
     * @param type  Which ringtone is being set: ringtone, alarm or notification sound.
     */
    private void setRingtone(int index, int type) {
        // Checks in order: external storage mounted, a playlist, a valid row, a file rather than a
        // live stream, and, for the phone ringtone only, a device with a cellular radio. Example:
        // an alarm sound on a device without telephony passes, because only RINGTONE_TYPE_RINGTONE
        // needs a phone. On success, SetRingtoneService receives the item, the playlist folder and
        // the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (isCellDevice() || (type != Audio288441.RINGTONE_TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same listener handles both the OK and Cancel buttons and tells them apart by its which
     * argument; back or a touch outside goes to onCancelled instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onCompleted,
                                   DialogInterface.OnCancelListener onCancelled) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onCompleted)
                .setNegativeButton(android.R.string.cancel, onCompleted)
                .setOnCancelListener(onCancelled).
                create().
                show();
    }

    /**
     * statusText is updated even when the title view is missing, so the text is still saved in the
     * instance state.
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

    private void setTotalTime(String time) {
        if (totalView == null) {
            totalView = (TextView) findViewById(R.id.time_total);
        }

        if (totalView != null) {
            totalView.setText(time);
        }
    }

    private void setElapsedTime(String time) {
        if (elapsedView == null) {
            elapsedView = (TextView) findViewById(R.id.time_current);
        }

        if (elapsedView != null) {
            elapsedView.setText(time);
        }
    }

    /**
     * Puts the seek bar and the elapsed text back to zero, as the Stopped broadcast requires.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setElapsedTime("0:00");
    }

    /**
     * Makes index current in the local playlist, checks through the adapter that the row exists,
     * hands the playlist to the service with autoplay off, and sends a play intent carrying
     * TRACK_INDEX through startService.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.startIndex = 0;
                service.setAutoPlay(false);

                Intent intent =
                        new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updatePlayback fetch the now-playing text
                // from the service again.
                titleView = null;

                // If the service is not bound yet, the same intent is used to bind and
                // onServiceConnected then calls updatePlayback; otherwise the UI is refreshed at
                // once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayback();
                }
            }
        }
    }

    /**
     * Refreshes the seek bar, the times, the title and the play controls from the service. The
     * seek bar is looked up fresh on each call, and the method returns early when the layout has
     * none. Service values are used directly as seek bar units, and -1 means unknown, which shows
     * "0:00".
     */
    private void updatePlayback() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        int duration = 0;
        AudioService backgroundService = ((service != null) ? service : null);
        // The bar is enabled and wired only while the service plays this playlist; otherwise it is
        // disabled and the play controls are left alone.
        if ((backgroundService != null) && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (backgroundService.hasTrack()) {
                duration = backgroundService.getDuration();
                seekBar.setMax(duration);

                if (titleView == null) {
                    setTrackTitle(backgroundService.getNowPlayingText());
                }

                int elapsedSeconds = backgroundService.getPosition();
                if (elapsedSeconds != -1) {
                    seekBar.setProgress(elapsedSeconds);
                    setElapsedTime(TimeFormatter.format(elapsedSeconds));
                } else {
                    seekBar.setProgress(0);
                    setElapsedTime("0:00");
                }

                int totalseconds = backgroundService.getDuration();
                if (totalseconds != -1) {
                    String totalTime = TimeFormatter.format(totalseconds);
                    setTotalTime(totalTime);
                } else {
                    setTotalTime("0:00");
                }

                if (backgroundService.isPlaying()) {
                    // Starts the once-a-second progressUpdater loop while the service is playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on each call. Only user drags seek, and only while the
            // service plays this playlist; the elapsed text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (service != null)) {
                        if (isPlayingPlaylist()) {
                            service.seekTo(progress);
                        }
                        setElapsedTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayControls(backgroundService.isPlaying());
        } else {
            seekBar.setEnabled(false);
        }
    }

    /**
     * Runs every 1000 ms while the service is playing and reschedules itself from inside. The loop
     * ends when the service stops playing, or when service or seekBar is null, as after onStop
     * clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    int pos = service.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setElapsedTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setElapsedTime("0:00");
                    }

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Installs or updates the adapter for the current playlist, scrolls to the row saved under
     * listIndex and, when pendingRefresh is set, may start track 0. The new adapter gets this
     * activity as all three of its listeners.
     */
    private void refreshList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio288441));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences returns this activity's private file, separate from the shared file
            // holding the shuffle and repeat modes; saveState writes listIndex there.
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                int scrollTo = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollTo);
                }
            }

            if (pendingRefresh && (playlist != null) && (service != null)) {
                boolean isSamePlaylist = playlist.matches(service.getPlaylist());
                // Starts track 0 when the service is stopped, or when it is paused on some other
                // playlist; a paused service on the same playlist keeps its place.
                if (service.isStopped() || (service.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. Enum.valueOf never returns null and throws
     * IllegalArgumentException on an unknown name, so the fallbacks below run only when no
     * preferences object is returned. Example: nothing stored gives "OFF", hence RepeatMode.OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences pref = getSharedPreferences(
                "com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            mode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (service != null) {
                mode = service.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup for the shuffle mode, stored under PLAYLIST_MODE with SEQUENTIAL as the default;
     * the playlist, then the service, then SEQUENTIAL are used only when the preferences object is
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences pref = getSharedPreferences(
                "com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
        if (pref != null) {
            mode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (service != null) {
                mode = service.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Starts a rebuild of the playlist from the four resource arrays by the manager service. A
     * bare expander is built from the path, the stored modes and this class name. It is parked in
     * the manager's static current playlist before the EXPAND intent goes out.
     * SAVE_AFTER_EXPANDING asks the manager to save the result, which arrives as
     * PLAYLIST_EXPANDED; the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio288441_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio288441/playlist_772388_703316_288441";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio288441_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio288441_track_files);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio288441_track_titles);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio288441_track_descriptions);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio288441_track_types);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                "Audio288441_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshing();
    }

    /**
     * Stores the first fully visible row under listIndex, plus the playlist's player state name
     * and current index. A layout with no fully visible row reports -1, which is stored as 0;
     * nothing is written without a layout manager.
     */
    private void saveState() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * If the menu item exists, its action view becomes the progress spinner; otherwise
     * startProgress asks onCreateOptionsMenu to show the spinner later.
     */
    private void showRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action_view);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * Clears the spinner and also any deferred request, so a later menu build does not show it.
     */
    private void hideRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgress = false;
    }

    /**
     * Hands the current playlist to the manager through its static current playlist, set before
     * the SAVE intent is started, and asks the manager to write the JSON file.
     */
    private void savePlaylistState() {
        Intent intent = new Intent(
                "com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager.action.SAVE", null,
                this, Audio288441_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                "Audio288441_playlist.json");
        Audio288441_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    // Context menu groups for ringtone sounds and track details.
    private static final int CONTEXT_MENU_TITLE = R.string.audio_context_menu_title;
    /**
     * String resource ids used directly as the titles of menu items.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = R.string.audio_context_menu_track_info;
    private static final int CONTEXT_MENU_RINGTONE = R.string.audio_context_menu_ringtone;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND =
            R.string.audio_context_menu_notification_sound;
    private static final int CONTEXT_MENU_ALARM_SOUND = R.string.audio_context_menu_alarm_sound;
    private static final int CONTEXT_MENU_SHARE = R.string.audio_context_menu_share;

    /**
     * A group id identifies the action of a context menu item, while the item id carries the
     * playlist row; onContextItemSelected switches on the group and reads the row from the item
     * id.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_SHORT_PRESS = 14;
    private static final int GROUP_LONG_PRESS = 15;
    private static final int GROUP_PAUSE_TIMER = 16;
    private static final int GROUP_STOP_TIMER = 17;
    private static final int GROUP_RESET_TIMER = 18;
    private static final int GROUP_DELETE_AUDIO_FILE = 19;

    /**
     * Builds the menu for row itemIndex; an invalid row gets no items at all. Track info is
     * offered only for a non-null item, and the phone ringtone only on a device with a cellular
     * radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, itemIndex, 0, CONTEXT_MENU_TRACK_INFO);
            } else {
                menu.setHeaderTitle(CONTEXT_MENU_TITLE);
            }

            if (ringtoneEnabled && isCellDevice()) {
                menu.add(GROUP_RINGTONE, itemIndex, 0, CONTEXT_MENU_RINGTONE);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, itemIndex, 0,
                        CONTEXT_MENU_NOTIFICATION_SOUND);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM_SOUND, itemIndex, 0, CONTEXT_MENU_ALARM_SOUND);
            }

            if (shareEnabled) {
                menu.add(GROUP_SHARE, itemIndex, 0, CONTEXT_MENU_SHARE);
            }
        }
    }

    /**
     * Dispatches on the group id, with the playlist row as the item id; an item id of -1 is not
     * handled here. Every listed group reports handled, even when nothing could be done, so the
     * superclass sees only the other groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;

        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Ringtone groups need two grants in turn. Example from API level M on, without
                // the write-settings grant: requestWriteSettings(1, row) stores the request and
                // the user allows it on the settings page. onActivityResult then calls
                // requestRingtone(1, row), which asks for storage access and finally calls
                // setRingtone(row, 1).
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtone(RINGTONE_FILE_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettings(RINGTONE_FILE_PERMISSION_REQUEST, itemId);
                        }
                    }
                    handled = true;
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtone(NOTIFICATION_FILE_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettings(NOTIFICATION_FILE_PERMISSION_REQUEST,
                                    itemId);
                        }
                    }
                    handled = true;
                    break;
                case GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtone(ALARM_FILE_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettings(ALARM_FILE_PERMISSION_REQUEST, itemId);
                        }
                    }
                    handled = true;
                    break;
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            boolean isLive = item.type.isLiveStream();

                            // Only the item is recorded here; showDialog(PROGRESS_DIALOG) leads to
                            // onPrepareDialog, which starts the fetch for pendingInfoItem.
                            pendingInfoItem = item;
                            showDialog(Audio288441.PROGRESS_DIALOG);
                        }
                    }
                    handled = true;
                    break;
                case GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                // The text describes the row's item, not what the service is
                                // playing, and falls back to the app label when empty.
                                String description = describeItem(item);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            AppInfo.getLabel(this, labelIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                // Downloads only remote files that are not live streams. A bound cache service is
                // called directly; otherwise a DOWNLOAD intent with FROM_URI and AUTOPLAY true
                // starts AudioCacheService. GROUP_DOWNLOAD below does the same with AUTOPLAY
                // false.
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent =
                                        new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                Intent intent =
                                        new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs a bound cache service; this case has no intent path.
                case GROUP_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached file for the row's uri, either directly or through a DELETE
                // intent when the cache service is not bound.
                case GROUP_DELETE_AUDIO_FILE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent =
                                        new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Stop, and Pause below, act only when the row is the current track of the
                // playlist the service is playing; other rows are ignored.
                case GROUP_STOP_TIMER:
                    if ((service != null) && (playlist != null)) {
                        if (playlist.matches(service.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            service.startIndex = 0;
                            service.setAutoPlay(false);
                            startService(
                                    new Intent(service.getStopAction(), null, this, service.getClass()));
                        }
                    }
                    handled = true;
                    break;
                // For the current track of the played playlist, the service seeks to 0 and the
                // stored progress is zeroed. For any other row only the stored progress is zeroed,
                // which needs a bound cache service. The list is redrawn when something changed.
                case GROUP_RESET_TIMER:
                    if ((service != null) && (playlist != null)) {
                        boolean changed = false;
                        if (playlist.matches(service.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            service.startIndex = 0;
                            service.setAutoPlay(false);
                            service.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Short and long press both simply play the row.
                case GROUP_SHORT_PRESS: {
                    playTrack(itemId);
                    handled = true;
                    break;
                }
                case GROUP_LONG_PRESS: {
                    playTrack(itemId);
                    handled = true;
                    break;
                }
                case GROUP_PAUSE_TIMER:
                    if ((service != null) && (playlist != null)) {
                        if (playlist.matches(service.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            service.startIndex = 0;
                            service.setAutoPlay(false);
                            startService(
                                    new Intent(service.getPauseAction(), null, this, service.getClass()));
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }

        // Items that no case handled go to the superclass.
        return handled || super.onContextItemSelected(menuItem);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio288441_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    int rotation = -1;

    /**
     * Replaces any running sync with a new one; the old task's loop stops at its next isCancelled
     * check, and its result is not applied.
     */
    private void updateCacheStates() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Background pass over the playlist that brings each cache entry's complete flag and state in
     * line with the files on disk and with what the service is doing; onPostExecute redraws the
     * list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio288441 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // The owner's fields are read once into locals, so the whole pass works on one
            // playlist, service and cache service even if the activity replaces them in the
            // meantime.
            final Playlist playlist = owner.playlist;
            final AudioService service = owner.service;
            final AudioCacheService cacheService = owner.cacheService;
            if ((playlist != null) && (cacheService != null)) {
                boolean clearAllowed;
                boolean downloadAllowed;

                // Pinned files whose cache file is gone are unpinned.
                clearAllowed = NetworkUtils.isCacheEnabled();

                // Queued files are downloaded when allowed.
                downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (service != null) {
                    boolean isSamePlaylist =
                            playlist.matches(service.getPlaylist());

                    // AudioItem.empty() stands in for the current item when the service plays
                    // another playlist, so isSameTrackAs is false for every row.
                    AudioItem currentItem = (isSamePlaylist ? service.getCurrentItem()
                            : AudioItem.empty());

                    int size = playlist.size();

                    // isCancelled is checked on each row, so a replaced or stopped task ends
                    // early.
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean currentTrack = (item.isSameAs(currentItem));

                            if (cacheService.contains(key)) {
                                CacheItem cacheItem = cacheService.getItem(key);

                                // A complete entry is marked incomplete unless clearAllowed is
                                // true and its file exists. Example: when isCacheEnabled returns
                                // false, clearAllowed is false, so every complete entry is reset
                                // whether or not its file is present.
                                if (cacheItem.complete &&
                                        !(clearAllowed &&
                                                owner.isCacheFile(key))) {
                                    cacheService.setComplete(key,
                                            false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when isDownloadAllowed
                                // returned true. Entries marked PLAYING or STREAMING that are not
                                // the current track of the played playlist fall back to STOPPED.
                                if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Only remote, non-live items are downloaded.
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri,
                                                false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isSamePlaylist || !currentTrack) {
                                        cacheService.setStatus(key, CacheItem
                                                .CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row takes STREAMING or PLAYING while the service plays,
                            // depending on isStreaming, and PAUSED while paused; a stopped service
                            // leaves the row's state as it was.
                            if (isSamePlaylist && currentTrack) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cacheService.setStatus(key, CacheItem
                                                .CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(key, CacheItem
                                                .CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (service.isPaused()) {
                                    cacheService.setStatus(key, CacheItem
                                            .CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the complete flags are checked; play states are
                    // left alone.
                    int size = playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (cacheService.contains(key)) {
                                CacheItem cacheItem = cacheService.getItem(key);

                                if (cacheItem.complete &&
                                        !(clearAllowed &&
                                                owner.isCacheFile(key))) {
                                    cacheService.setComplete(key,
                                            false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The boxed flag is the task result that onPostExecute unboxes.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task, or an owner without a recycler, leaves the display alone.
            if (!isCancelled() && changed && (owner.recycler != null)) {
                RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings page: if the grant is now in place and a request is
        // pending, the storage permission step follows through requestRingtone; otherwise the
        // request is dropped.
        if (requestCode == RINGTONE_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingIndex != -1)) {
                    requestRingtone(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons; each service action is sent as a startService intent
     * built from the action string the service supplies.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the local playlist to the service and starts at its current index, or
                // at 0 without a playlist, with player type 0.
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.startIndex = 0;

                    Intent intent =
                            new Intent(service.getPlayAction(), null, this, service.getClass());
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (service != null) {
                    startService(
                            new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    startService(
                            new Intent(service.getStopAction(), null, this, service.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, the service moves to the previous track;
                // otherwise only the local cursor moves and the list redraws, without starting
                // playback. Next below works the same way.
                if (isPlayingPlaylist()) {
                    startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(service.getNextAction(), null, this, service.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored value.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // with a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    /**
     * Sets up the controls and the list, restores saved state and obtains a playlist: expandable
     * playlists are requested from the manager service, others are built straight from the
     * resource arrays. Binding and receivers wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio288441_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the root of the inflated layout keeps its own id instead of
            // taking one from the stub.
            stub.setInflatedId(-1);
            View inflatedStub = stub.inflate();
            if (inflatedStub == null) {
                stub.setVisibility(View.GONE);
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


        // The layout must contain R.id.recycler; the result is used without a null check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (labelIndex == -1) {
            labelIndex = AppInfo.getLabelId(this);
        }


        boolean havePendingInfo = false;
        // The keys read here must match those written in onSaveInstanceState, including
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending fetch or an open info dialog counts as pending info and changes
            // the max age used by the load below.
            havePendingInfo = ((pendingInfoItem != null) || showingTrackInfo);

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        // When the manager is idle, a new load or build starts. When it is already loading or
        // expanding, its broadcast will deliver the playlist, so nothing new is requested.
        if (!Audio288441_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio288441_track_types,
                    R.array.Audio288441_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // The 24-hour limit applies normally; while track info is being restored, 0 is
                // passed instead.
                loadPlaylist((!showingTrackInfo && !havePendingInfo) ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // A non-expandable playlist is built here from the four resource arrays with the
                // stored modes, without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio288441/playlist_772388_703316_288441";

                expander = expander.fromResources(this,
                        R.array.Audio288441_track_files,
                        R.array.Audio288441_track_titles,
                        R.array.Audio288441_track_descriptions,
                        R.array.Audio288441_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are recomputed from the resources; after recreation they
            // were already restored from the bundle above.
            if (savedInstanceState == null) {
                boolean refresh = Playlist.isExpandable(this, R.array.Audio288441_track_types,
                        R.array.Audio288441_track_files);
                playlistExpandable = refresh;
                needRefresh = refresh;
            }
            // A running expansion shows the spinner until PLAYLIST_EXPANDED or an expansion error
            // arrives.
            if (Audio288441_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);


        Display window = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // -1 when no display is returned.
        rotation = ((window != null) ? window.getRotation() : -1);

        // The theme colors apply first; onToolbarSwatchReady recolors the controls once a swatch
        // is known.
        applyColors(-1);
    }

    /* Dialog stuff. */
    private static final int INFO_DIALOG = 2;
    /**
     * Managed dialog ids: the framework creates each dialog once in onCreateDialog and calls
     * onPrepareDialog before every showing, until removeDialog discards it.
     */
    private static final int PROGRESS_DIALOG = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in infoView so that onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, which stops onPrepareDialog
                                // from filling the view and onSaveInstanceState from recording its
                                // scroll.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case PROGRESS_DIALOG:
                ProgressDialog alert = new ProgressDialog(this);
                alert.setMessage(getString(R.string.getting_track_info));
                alert.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and drops the pending
                // item; with no task running, the cancel does nothing more.
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = alert;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Only the running fetch and the service reference are dropped here; unbinding and
        // receivers are handled in onStop.
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        service = null;
    }

    /** Menu options */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareOption pins the share action to the action bar with its icon; otherwise the action
        // is removed.
        if (shareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh action is kept only when needRefresh is set, and a deferred spinner request
        // is replayed now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the checked shuffle and repeat entries follow the stored
        // modes.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = ((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);

                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * App Menu options contd
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Repeat entries count as handled only when a playlist exists. Shuffle entries change the
        // mode but report false, so the superclass also receives them.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.refresh: {
                // The scroll position is saved before the playlist is rebuilt, so refreshList can
                // return to it.
                saveState();
                expandPlaylist();

                handled = true;
            }
            break;
            case R.id.repeat_mode_all: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_off: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;
            // The share text prefers the service's now-playing text, unless it is the no_track
            // string, plus the uri of a remote current item. Without a track in the service it
            // describes the local current item, and an empty result falls back to the app label.
            case R.id.share: {
                String description = "";
                if (service != null && service.hasTrack()) {
                    String trackTitle = service.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = service.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }

                        description = description + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    description = describeItem(currentItem);
                }

                if (description.length() == 0) {
                    description =
                            getString(R.string.listening_to, AppInfo.getLabel(this, labelIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.stop: {
                handled = true;
                if (service != null) {
                    startService(
                            new Intent(service.getStopAction(), null, this, service.getClass()));
                }
            }
            break;
            default: {
                handled = false;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Activity life cycle
     */
    @Override
    protected void onPause() {
        // saveState runs on each pause, so the list position and the current track are written
        // whenever the screen is left.
        super.onPause();
        saveState();
        retained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the info fields. Each section, made of heading, line and
        // text, shows only when its text is non-empty. Streams therefore show title, stream
        // details and description, and files show title, artist, album, year and description as
        // available.
        if (id == INFO_DIALOG) {
            if (showingTrackInfo && (infoView != null)) {
                TextView textView = (TextView) infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title shows the track_has_no_title text instead.
                    if ((infoTitle != null) && (infoTitle.length() > 0)) {
                        textView.setText(infoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View axis = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                textView = (TextView) infoView.findViewById(R.id.artist_text);
                if ((infoArtist != null) && (infoArtist.length() > 0)) {
                    if (axis != null) {
                        axis.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (axis != null) {
                        axis.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                axis = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                textView = (TextView) infoView.findViewById(R.id.album_text);
                if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                    if (axis != null) {
                        axis.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (axis != null) {
                        axis.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                axis = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                textView = (TextView) infoView.findViewById(R.id.year_text);
                if ((infoYear != null) && (infoYear.length() > 0)) {
                    if (axis != null) {
                        axis.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (axis != null) {
                        axis.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                axis = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                    if (axis != null) {
                        axis.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (axis != null) {
                        axis.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                axis = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                textView = (TextView) infoView.findViewById(R.id.description_text);
                if ((infoDescription != null) && (infoDescription.length() > 0)) {
                    if (axis != null) {
                        axis.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after layout and restores the
                        // position held in infoScrollY.
                        final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (axis != null) {
                        axis.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // Starts the fetch for pendingInfoItem when the progress dialog is about to show. Live
            // streams use MetadataFetchTask unless their uri was recorded as failing; other items
            // read their tags with AssetMetadataTask or FileMetadataTask. Without an item, the
            // progress dialog is removed.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingInfoItem = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(
                                new MetadataFetchTask.DownloadListener() {
                                    @Override
                                    public final void onTrackInfo(TrackInfo2 info) {
                                        showTrackInfo(item, info);
                                    }

                                    @Override
                                    public final void onError(String html, int errorCode) {
                                        // Only codes -3 and -1 (no status page) are remembered
                                        if ((errorCode == -3) || (errorCode == -1)) {
                                            // Other codes are not recorded, so the next request
                                            // for the same stream fetches again.
                                            lastBadHtml = html;
                                        }
                                    }
                                });
                        infoTask = fetchTask;
                        fetchTask.execute(item.uri);
                    } else {
                        // TrackInfo2.empty() makes setTrackInfo keep only the title and leave the
                        // stream section blank.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    TrackInfoCallback listener =
                            new TrackInfoCallback() {
                                @Override
                                public final void onTrackInfo(TrackInfo info) {
                                    // The track's own tags fill artist, album and year. A track
                                    // that can't be read gives no info, which a toast tells.
                                    infoTask = null;
                                    pendingInfoItem = null;
                                    removeDialog(PROGRESS_DIALOG);
                                    if (info == null) {
                                        Toast.makeText(Audio288441.this, R.string.unable_to_get_track_info,
                                                Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    infoTitle = item.title;
                                    infoArtist = info.artist;
                                    infoAlbum = info.album;
                                    infoYear = info.year;
                                    infoShoutcast = "";
                                    infoDescription = item.description;
                                    infoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(INFO_DIALOG);
                                }
                            };

                    // Asset items are opened from the app's assets, prefixed with the playlist
                    // folder when one is set; example: folder "music" and uri "a.mp3" give
                    // "music/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask;
                        assetTask = new AssetMetadataTask(listener);
                        infoTask = assetTask;

                        try {
                            String fileName = item.uri;
                            String folderName = (playlist != null ? playlist.folder : null);
                            if ((folderName != null) && !"".equals(folderName)) {
                                fileName = folderName + "/" + fileName;
                            }

                            assetTask.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending state is dropped and the
                            // progress dialog is removed through the handler.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask;
                        fileTask = new FileMetadataTask(listener);
                        infoTask = fileTask;
                        // Other items are read from their uri.
                        fileTask.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Finishes a storage permission request. When the first result is a grant, request codes 1, 2
     * and 3 set the row in pendingIndex as ringtone, notification or alarm sound; a denial or an
     * empty result does nothing. The pending request is cleared in every case, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_FILE_PERMISSION_REQUEST: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RINGTONE_TYPE_RINGTONE);
                }
            }
            break;
            case NOTIFICATION_FILE_PERMISSION_REQUEST: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
            }
            break;
            case ALARM_FILE_PERMISSION_REQUEST: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingIndex, RINGTONE_TYPE_ALARM_SOUND);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion, a
        // SAVED status a reload accepted within 24 hours, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio288441_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is keeping state across a configuration change; onPause clears
        // the mark.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present; onCreate reads a missing key back as
        // null.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise no offset is
        // written, and onCreate falls back to 0.
        if (showingTrackInfo && (infoView != null)) {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services, registers the three receivers and refreshes the
     * playback UI; onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding only when the service is neither bound nor being bound keeps a single
        // connection; the START intent carries player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; its connection switches to this screen's cache
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // A receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so the next onStart registers a fresh one.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects, this only disables the seek bar; onServiceConnected calls
        // updatePlayback again.
        updatePlayback();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds both services, unregisters the receivers and resets the views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio288441_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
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

        // The blink is stopped and the elapsed time made visible, so the view is not left hidden
        // in the middle of a blink.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (elapsedView != null) {
            elapsedView.setVisibility(View.VISIBLE);
        }

        // Cleared so the views are looked up again when the screen returns.
        titleView = null;
        seekBar = null;
        hideRefreshing();
    }

    /**
     * A real swatch colors the control bar; the text color then goes to applyColors, where -1
     * means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is taken from the binder's serviceRef.
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlayback();

            // The blink timer is started when the service is already paused at connect time.
            if (service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // A non-empty matching playlist in the service replaces the local one, so both refer
            // to the same object. A service with no playlist or an empty one gets the local
            // playlist. A service holding a different non-empty playlist is left unchanged.
            if ((playlist != null) && (service != null)) {
                Playlist currentPlaylist = service.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                }

                // A pending refresh starts track 0 now that the service is available.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is pointed at this screen's cache file before the sync runs, so
            // the sync reads and writes entries in that file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.switchCache("Audio288441_cache.dat");
            updateCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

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
            } else if ("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces the local one, a
     * failed load falls back to expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSamePlaylist;
            String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the old
                // playlist; a service without a playlist counts as the same.
                isSamePlaylist = ((service != null) &&
                        ((service.getPlaylist() == null) ||
                                service.getPlaylist().matches(playlist)));
                // The stored modes override whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio288441_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyPlaylist syncs the current index with the service first; then the list,
                    // the icons and the saved file are updated.
                    applyPlaylist(playlist);

                    refreshList();
                    updateModeIcons();
                    savePlaylistState();

                    // When the service was on the old version of this playlist, it is moved to the
                    // new object.
                    if (isSamePlaylist) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }

                    updatePlayback();

                    // If the service is paused on this playlist, the elapsed time starts blinking.
                    if ((service != null) && isPlayingPlaylist()
                            && (service.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist exists, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                isSamePlaylist = ((service != null) &&
                        ((service.getPlaylist() == null) ||
                                service.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio288441_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Same steps as for a loaded playlist but without saving here, since the
                    // expand request asked the manager to save; the spinner is hidden even when no
                    // playlist was delivered.
                    applyPlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (isSamePlaylist) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }

                hideRefreshing();
            } else if ("com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                        "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
                    // anything here.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's broadcasts into the UI, but only while the service plays this
     * activity's playlist; other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString =
                            intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
                    int playerType = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE",
                            0);
                    // The state extra is parsed with PlaybackState.valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState
                            .valueOf(stateString);
                    switch (state) {
                        case Preparing:
                            // Preparing shows the new title and the pause button, and zeroes the
                            // position before playback begins.
                            if (service != null) {
                                setTrackTitle(service.getNowPlayingText());
                            }

                            updatePlayControls(true);

                            // Preparing, Playing and Stopped all stop the blink and make elapsed
                            // visible. Only Paused starts the blink.
                            if ((blinkTimer != null) && (elapsedView != null)) {
                                blinkTimer.stop();
                                elapsedView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setElapsedTime("0:00");
                            break;
                        case Playing:
                            // Playing reruns updatePlayback, which sets the bar range and starts
                            // the progress loop.
                            updatePlayback();

                            updatePlayControls(true);

                            if ((blinkTimer != null) && (elapsedView != null)) {
                                blinkTimer.stop();
                                elapsedView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts blinking the elapsed time.
                        case Paused:
                            updatePlayControls(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            // Stopped zeroes the bar and blanks the title unless the title already
                            // shows the no_track text.
                            resetSeekBar();

                            updatePlayControls(false);

                            if ((blinkTimer != null) && (elapsedView != null)) {
                                blinkTimer.stop();
                                elapsedView.setVisibility(View.VISIBLE);
                            }

                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Each state change redraws the list and resyncs the cache states.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    updateCacheStates();
                } else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position updates default to 0 when the extra is missing.
                        int seekFromService =
                                intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekFromService);
                        setElapsedTime(TimeFormatter.format(seekFromService));
                    }
                } else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying =
                            intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows no_track. While the service is stopped, a
                    // non-empty text is blanked unless the title already shows no_track.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (service != null) {
                            if (service.getPlaybackState() ==
                                    AudioService.PlaybackState.Stopped) {
                                if ((statusText != null) &&
                                        !statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra(
                            "com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
                    // An error message replaces the title.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
}
