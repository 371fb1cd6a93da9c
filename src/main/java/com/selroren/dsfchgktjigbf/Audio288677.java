/*
 * Runs one audio playlist screen: it gets a Playlist, lists it in a RecyclerView through
 * PlaylistAdapter, and sends play, pause, stop, previous and next requests to AudioService as
 * intents, while reading position and state back from the bound service and its broadcasts.
 * Loading, expanding and saving the playlist happen in Audio288677_PlaylistManager, which hands
 * its result back through a static current playlist and broadcasts caught by
 * PlaylistManagerReceiver. Shuffle and repeat choices persist in SharedPreferences and are copied
 * onto both the local playlist and the service's playlist. Row context menus lead to setting a
 * track as a ringtone, notification or alarm sound after storage and system-settings permission
 * steps, and also to sharing, cache actions on AudioCacheService, and a track-info dialog filled
 * by background metadata tasks. Services and receivers are bound and registered in onStart and
 * released in onStop, so most callbacks check audioService and cacheService for null.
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
 * Acts as the click listener for the transport buttons and mode indicators, and as the row-click
 * and row-context-menu listener for PlaylistAdapter, so row actions come back into this activity
 * as track indices.
 */
public class Audio288677 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Index of the app label used in share text; -1 means it has not been resolved yet, and
     * onCreate resolves it through AppInfo.getLabelId only in that case.
     */
    int appLabelIndex = -1;

    /**
     * Ids for the managed dialogs: 2 shows finished track details, while 3 is a progress dialog
     * whose onPrepareDialog also starts the metadata fetch, so showDialog(3) is what launches the
     * work.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * True from the moment the details dialog is shown until OK or cancel; saved in the bundle,
     * and when restored it makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The metadata task that is running, cancelled when the progress dialog is cancelled or the
     * activity is destroyed; null when no fetch is in flight.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose details are being fetched; it is parcelled under GettingTrackInfo so a
     * rotation during a fetch can run it again.
     */
    AudioItem pendingTrackItem;
    /**
     * Texts and scroll offset for the details dialog; all are saved in and restored from the
     * instance-state bundle so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Declared volatile because the metadata error callback writes it and differsFromLastBad reads
     * it; it is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * When true, the playlist comes from the PlaylistManager service through load, expand and
     * save; when false, onCreate builds it directly from resource arrays and no refresh action is
     * shown.
     */
    private boolean playlistExpandable;
    /**
     * Context-menu group ids; each menu item's id carries the track index, so
     * onContextItemSelected switches on the group and uses the item id as the index.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARING = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_TRACK_CACHE_DOWNLOAD = 11;
    private static final int MENU_GROUP_TRACK_CACHE_QUEUE = 12;
    private static final int MENU_GROUP_TRACK_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_TRACK_PLAY_LIVE = 14;
    private static final int MENU_GROUP_TRACK_PLAY_RECORDED = 15;
    private static final int MENU_GROUP_TRACK_PAUSE = 16;
    private static final int MENU_GROUP_TRACK_STOP = 17;
    private static final int MENU_GROUP_TRACK_RESET = 18;
    private static final int MENU_GROUP_TRACK_CACHE_DELETE = 19;
    /**
     * Request code for the system write-settings screen; it differs from the codes 1 to 3 used for
     * the storage permission request, so onActivityResult can tell them apart.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached.
     */
    private static final ParentChecker parentChecker = new ParentChecker();
    private static boolean debugEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean showShareOption = true;
    /**
     * Request code and track index kept across the permission dialogs and the settings screen; -1
     * in either field means nothing is pending, and every finishing path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Playlist file handed to the PlaylistManager on load, save and expand; the preferences scope
     * and the two keys below store shuffle and repeat mode enum names.
     */
    private static final String PLAYLIST_FILENAME = "Audio288677_playlist.json";
    private static final String AUDIO_ACTIVITY_SCOPE = "com.selroren.dsfchgktjigbf.AudioActivity";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * needRefreshAction keeps the refresh menu item; refreshSpinning records a spin requested
     * before the menu existed, so onCreateOptionsMenu can start it once refreshItem is found.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    /**
     * Set when the platform asks to retain a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    private int toolbarColor;
    /**
     * Tint for active controls and for dimmed indicators; applyToolbarColors replaces both
     * defaults from the toolbar theme or the palette colour.
     */
    private int themeColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;
    /**
     * When true, refreshList or onServiceConnected start track 0 once both the playlist and the
     * service exist, and then clear it; onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    private CacheLoader audioInfoTask;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist currentPlaylist;
    /**
     * serviceBinding is set before bindService returns, so onStart does not bind a second time
     * while the first connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * These flags gate which entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Cached views; onStop drops titleView and seekBar so the next lookup finds the views again,
     * and a null titleView also makes updateSeekBar rewrite the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Each receiver is non-null only while it is registered; onStart registers a receiver only
     * when its field is null, and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    private CacheStatusTask cacheStatusTask;
    /**
     * Flipped on every blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so the Runnables it posts run on the thread that built the
     * activity, which is where the dialog calls are made.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 if no display is returned.
     */
    private int rotation = -1;
    /**
     * One Toast is reused, so a new message replaces the text of a toast that is still showing
     * rather than queueing another toast behind it.
     */
    private Toast toast = null;

    /**
     * Maps the repeat mode to icon and tint: OFF shows the plain repeat icon dimmed, ONE_TRACK
     * shows the repeat-one icon in theme colour, and ALL_TRACKS shows the plain icon in theme
     * colour; any other value falls back to the dimmed plain icon, and nothing happens when the
     * layout has no indicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeIndicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(ThemeUtils.resolveColor(Audio288677.this, R.attr.colorPrimary));
                    repeatModeIndicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the bound service, the local playlist, the indicator and the
     * preferences, in that order, and shows a toast only when a non-empty message is given; menu
     * selections pass null, so they change the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences audioSettings = getSharedPreferences(AUDIO_ACTIVITY_SCOPE, 0);
        if (audioSettings != null) {
            SharedPreferences.Editor editor = audioSettings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                // commit writes synchronously, so the stored name is on disk before the method
                // returns; currentRepeatMode later reads it back with valueOf.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon and dims it; SHUFFLE only re-tints whatever drawable
     * is already there in theme colour; any other value falls back to the dimmed plain icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistShuffle) {
        ImageButton shuffleModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            switch (playlistShuffle) {
                case SEQUENTIAL:
                    shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleModeIndicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Refreshes the seek bar from the service. It is enabled only when the service holds this
     * screen's playlist; then the maximum is the duration, progress is the position, and -1 from
     * getPosition or getDuration shows as 0:00. While audio plays, progressUpdater is posted to
     * repeat every 1000 ms.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            int position;
            int duration;
            if (this.audioService != null && isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // A null titleView means the title has not been written since onStart or
                    // playTrack dropped it, so the service's now-playing text is written once
                    // here.
                    if (this.titleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is installed only in the enabled branch; user drags seek the
                // service only while it still holds this playlist, but the time label follows the
                // thumb in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                        if (fromUser && Audio288677.this.audioService != null) {
                            if (Audio288677.this.isPlaylistPlaying()) {
                                Audio288677.this.audioService.seekTo(position);
                            }
                            Audio288677.this.setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Play and pause buttons are set from the service's own playing flag, combined
                // with the playlist match inside updateControls.
                updateControls(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows pause and hides play only when the service is playing and holds this screen's
     * playlist; for example, if the service is playing a different playlist, play stays visible
     * and pause is hidden.
     */
    private void updateControls(boolean isPlaying) {
        boolean hasMedia = isPlaying && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (hasMedia) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (hasMedia) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the single Toast is created on first use with
     * empty text and then given the new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A background colour of -1 leaves the controls bar colour unchanged; the text colour is
     * passed on as given, and -1 makes applyToolbarColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControlElements = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlElements != null) {
                musicControlElements.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Records the request, then takes one of three paths: show a rationale dialog, request the
     * storage permission directly (the answer arrives in onRequestPermissionsResult with the same
     * code), or act at once when the permission is already granted. Request codes 1, 2 and 3 map
     * to sound types 1, 2 and 4; for example code 3 calls setAsSound(index, 4), which
     * soundTypeName names the alarm sound.
     */
    private void saveWithPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, which equals requestCode
                                // because this dialog opens right after it was stored.
                                ActivityCompat.requestPermissions(Audio288677.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio288677.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative, back and any other button all abandon the request by
                                // clearing both pending fields.
                                Audio288677.this.pendingRequestCode = -1;
                                Audio288677.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio288677.this.pendingRequestCode = -1;
                        Audio288677.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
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
            // Clearing here means a later result with no pending request is ignored by
            // onActivityResult.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons, so callers tell them apart by the which argument;
     * dismissal without a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the user to allow system-settings writes; OK opens the system screen for this package,
     * and its result returns through onActivityResult with code 50, which calls saveWithPermission
     * again with the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI points the settings screen at this app's own package.
                        intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
                        Audio288677.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    default:
                        Audio288677.this.pendingRequestCode = -1;
                        Audio288677.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio288677.this.pendingRequestCode = -1;
                Audio288677.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The first argument is the playlist index. Callers pass pendingTrackIndex here, and that
     * field holds the track index chosen from the context menu.
     */
    private void setAsSound(int index, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist loaded, a valid index, not a live
        // stream, and, for type 1, a phone radio; only then does it start SetRingtoneService with
        // the item, the playlist folder and the type. Every failed check ends in a long toast
        // instead.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.currentPlaylist != null) {
                AudioItem audioItem;
                if (this.currentPlaylist.isValidIndex(index)) {
                    audioItem = this.currentPlaylist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException, so
     * callers must pass one of those three, as the permission mapping does.
     */
    private String soundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Creates the adapter the first time and afterwards only swaps the playlist into it, then
     * scrolls to the row saved by savePosition under listIndex.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio288677));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.currentPlaylist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // Since && binds tighter than ||, track 0 starts when the service is stopped, or when
            // it is paused on a different playlist; a paused service on this same playlist is left
            // alone.
            if (this.pendingPlaylistRefresh && this.currentPlaylist != null && this.audioService != null) {
                boolean playlistLoaded = this.currentPlaylist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        this.audioService.isPaused() && !playlistLoaded) {
                    playTrack(0);
                }
                this.pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling each when the
     * mode is SHUFFLE, then updates the indicator, stores the mode name and shows an optional
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleNeeded = true;
                // The service's list is shuffled only when hasSameOrder reports that it differs
                // from the local order; onServiceConnected can make both fields refer to one
                // object, and then it is not shuffled a second time.
                if (this.currentPlaylist != null) {
                    shuffleNeeded = !audioServicePlaylist.hasSameOrder(this.currentPlaylist);
                }
                if (shuffleNeeded) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences audioSettings = getSharedPreferences(AUDIO_ACTIVITY_SCOPE, 0);
        if (audioSettings != null) {
            SharedPreferences.Editor editor = audioSettings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio288677_activity_title);
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * saved fields, then picks how to get the playlist. The playlist may arrive later through
     * PlaylistManagerReceiver, so the list can start empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio288677_activity_title);
        ViewStub controlElementsPlaceholder = (ViewStub) findViewById(R.id.music_controls);
        if (controlElementsPlaceholder != null) {
            controlElementsPlaceholder.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with its own id instead of giving it one from the
            // stub.
            controlElementsPlaceholder.setInflatedId(View.NO_ID);
            View controlElementsView = controlElementsPlaceholder.inflate();
            if (controlElementsView == null) {
                // If inflation yields no view, the stub is hidden so it takes no space.
                controlElementsPlaceholder.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            shuffleModeIndicator.setOnClickListener(this);
        }
        ImageButton repeatModeIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            repeatModeIndicator.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; it is used here without a null check.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(Audio288677.this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appLabelIndex == -1) {
            this.appLabelIndex = AppInfo.getLabelId(this);
        }
        // True when a track-info fetch was in flight at save time, which forces a fresh playlist
        // load below.
        boolean fetchStatsDirty = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key LastBad7Html must match the one onSaveInstanceState writes.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                fetchStatsDirty = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // Restoring refreshSpinning lets onCreateOptionsMenu resume a spinner that was showing
            // before recreation.
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.pendingPlaylistRefresh = false;
        // When the PlaylistManager is already loading or expanding, nothing new is requested; its
        // broadcast will deliver the playlist.
        if (!Audio288677_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio288677_track_types, R.array.Audio288677_track_files);
            if (this.playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the allowed age of the saved playlist file; it drops to
                // 0 when the details dialog was showing or a fetch was pending.
                long maxAgeMillis = 86400000L;
                if (this.showingTrackInfo || fetchStatsDirty) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Playlists that are not expandable are built synchronously from the four resource
                // arrays and listed at once, using the stored shuffle and repeat modes.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio288677/playlist_772388_703316_288677";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio288677_track_files, R.array.Audio288677_track_titles, R.array.Audio288677_track_descriptions, R.array.Audio288677_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = currentRepeatMode();
                resourceExpander.className = getClass().getName();
                this.currentPlaylist = resourceExpander.build();
                refreshList();
            }
        } else {
            // A restored bundle already carried playlistExpandable and needRefreshAction, so only
            // a fresh start computes them here.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio288677_track_types, R.array.Audio288677_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio288677_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adBar = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adBar);

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // Passing -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies
        // palette colours.
        applyToolbarColors(-1);
    }

    /**
     * Sets themeColor from the argument or the theme's text colour, derives dimColor as the
     * theme's secondary colour for it (or leaves it equal to themeColor when no toolbar theme
     * resolves), and tints every control. The shuffle and repeat indicators start dimmed, and
     * their update methods re-tint them for the active mode.
     */
    private void applyToolbarColors(int textColor) {
        // -1 means the color is taken from the toolbar theme
        if (textColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(Audio288677.this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(Audio288677.this, toolbarThemeResId));
            }
        } else {
            this.themeColor = textColor;
        }
        this.dimColor = this.themeColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(Audio288677.this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(Audio288677.this, toolbarThemeResId), this.themeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.themeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleModeIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            shuffleModeIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            repeatModeIndicator.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.themeColor);
        }
    }

    /**
     * The stored preference wins, with SEQUENTIAL as its default; the playlist, the service and
     * finally SEQUENTIAL are consulted only when no preferences object is returned. valueOf throws
     * on a name that is not a ShuffleMode, so only setShuffleMode should write this key.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode resetMode = null;
        SharedPreferences audioSettings = getSharedPreferences(AUDIO_ACTIVITY_SCOPE, 0);
        if (audioSettings != null) {
            resetMode = Playlist.ShuffleMode.valueOf(audioSettings.getString(PLAYLIST_MODE_PREF,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (resetMode == null) {
            if (this.currentPlaylist != null) {
                resetMode = this.currentPlaylist.shuffleMode;
            } else if (this.audioService != null) {
                resetMode = this.audioService.getShuffleMode();
            } else {
                resetMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return resetMode;
    }

    /**
     * Same order as currentShuffleMode: stored name first with OFF as default, then the playlist,
     * the service and OFF when no preferences object is returned; the stored text must be a
     * RepeatMode name.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode resetMode = null;
        SharedPreferences audioSettings = getSharedPreferences(AUDIO_ACTIVITY_SCOPE, 0);
        if (audioSettings != null) {
            resetMode = Playlist.RepeatMode.valueOf(audioSettings.getString(REPEAT_MODE_PREF,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (resetMode == null) {
            if (this.currentPlaylist != null) {
                resetMode = this.currentPlaylist.repeatMode;
            } else if (this.audioService != null) {
                resetMode = this.audioService.getRepeatMode();
            } else {
                resetMode = Playlist.RepeatMode.OFF;
            }
        }
        return resetMode;
    }

    /**
     * Pins or removes the share action and keeps the refresh item only when a refresh is possible;
     * a spin asked for before the menu existed starts now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareOption) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes, so the menu reflects the last choice
     * even when no playlist is loaded yet.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                MenuItem item = shuffleMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
                MenuItem item = null;
                switch (mode) {
                    case OFF:
                        item = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items; items it does not handle fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent sendIntent = null;
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false, so after the mode changes the item is also passed to
                // super.onOptionsItemSelected.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices are handled only when a playlist exists; otherwise the item goes
                // to the superclass.
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // Saves the scroll row before expanding so refreshList can return to it when the
                // new playlist arrives.
                savePosition();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text, with the stream URI added
                // for remote items; otherwise from the playlist's current item; and if still
                // empty, it names the app label instead.
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem streamItem = this.audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += streamItem.uri;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(this.currentPlaylist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getLabel(Audio288677.this, this.appLabelIndex));
                }
                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // Stopping goes through a service intent, not a direct call, using the action
                    // name the service supplies.
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Cancels a running metadata fetch and drops the service reference; unbinding already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    /**
     * Builds share text from an item. With a title, any non-empty album, artist and year are added
     * in parentheses, for example title Blue, no album, artist Ann, year 1999 gives Blue (Ann,
     * 1999); remote items add a space and the URI. Without a title the URI alone is used, or empty
     * text. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            message = audioItem.title;
            if (message == null || message.length() == 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    message = audioItem.uri;
                } else {
                    message = "";
                }
            } else {
                String title = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    message = title + " (";
                    if (haveAlbum) {
                        message += album;
                        if (haveArtist) {
                            message += ", " + artist;
                        }
                        if (haveYear) {
                            message += ", " + year;
                        }
                    } else if (haveArtist) {
                        message += artist;
                        if (haveYear) {
                            message += ", " + year;
                        }
                    } else if (haveYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = title;
                }
                if (audioItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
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
     * Delegates to the shared checker with the fixed key material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * After the system settings screen returns, the permission is checked again; if writing is now
     * allowed and a request is pending, the flow continues through saveWithPermission, otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    saveWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 set the pending track as sound type 1, 2 or 4 when the first result is
     * granted; denial does nothing. Both pending fields are reset after any code, including those
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * With the menu item available, its action view becomes the progress layout; otherwise the
     * request is remembered in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress_action_view);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }
    }

    /**
     * Clears the action view and the remembered request, so a menu built later does not start
     * spinning.
     */
    private void stopRefreshSpin() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.refreshSpinning = false;
    }

    /**
     * Supplies the layout the base class installs during onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Only expandable playlists refresh here: an EXPANDED status expands again, a SAVED status
     * reloads the file with the 24-hour age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio288677_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Returns true only for a non-null string that is not equal to lastBadHtml; null returns
     * false, and while lastBadHtml is null any non-null string returns true.
     */
    private boolean differsFromLastBad(String html) {
        boolean differs = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                differs = true;
            }
        }
        return differs;
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * cache service gives for that URI.
     */
    private boolean isCachedFileOnDisk(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0
                && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Fills the dialog fields for a live stream. Non-empty info adds the song title after a blank
     * line and builds a block of online state, listeners, peak, maximum and bitrate, one per line;
     * the empty instance, matched by reference, gives just the item title. Artist, album and year
     * are blanked, so those sections are hidden.
     */
    private void setTrackInfo(AudioItem audioItem, TrackInfo2 info) {
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(info.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog switch to the handler: remove the
     * progress dialog, fill the fields, reset the scroll, and show the details dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    setTrackInfo(audioItem, info);
                    Audio288677.this.trackInfoScrollY = 0;
                    Audio288677.this.showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Managed dialogs are created once and reused until removeDialog; onPrepareDialog fills them
     * on each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater li = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it each time the
                // dialog is shown.
                this.trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Audio288677.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio288677.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog waitDialog = new ProgressDialog(this);
                dialog = waitDialog;
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog, so a later showDialog builds a
                // new progress dialog.
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio288677.this.trackInfoTask != null) {
                            Audio288677.this.trackInfoTask.cancel(true);
                            Audio288677.this.trackInfoTask = null;
                            Audio288677.this.pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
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

    /**
     * For the details dialog, each of the five sections is shown with its text or hidden with its
     * heading and divider when the text is empty. For the progress dialog, preparing is what
     * starts the fetch, so a progress dialog restored after recreation runs the fetch for the
     * restored pending item again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case TRACK_INFO_DIALOG_ID:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView infoTitle = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (infoTitle != null) {
                        // An empty or missing title shows the no-title string instead of a blank
                        // line.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            infoTitle.setText(this.trackInfoTitle);
                        } else {
                            infoTitle.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView infoText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(this.trackInfoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (infoText != null) infoText.setVisibility(View.GONE);
                    }
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    infoText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(this.trackInfoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (infoText != null) infoText.setVisibility(View.GONE);
                    }
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    infoText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(this.trackInfoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (infoText != null) infoText.setVisibility(View.GONE);
                    }
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    infoText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(this.trackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (infoText != null) infoText.setVisibility(View.GONE);
                    }
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    infoText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (infoText != null) {
                            infoText.setText(this.trackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new text has been laid
                                // out; an earlier call would be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio288677.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (infoText != null) infoText.setVisibility(View.GONE);
                    }
                }
                break;

            case GET_TRACK_INFO_DIALOG_ID:
                // Live streams use MetadataFetchTask unless differsFromLastBad rejects the URI;
                // other items read tags from an asset or a file. Each path ends in showTrackInfo
                // or in a posted dialog switch.
                final AudioItem audioItem = this.pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // a stream that already failed is not fetched again
                        if (differsFromLastBad(audioItem.uri)) {
                            this.pendingTrackItem = audioItem;
                            MetadataFetchTask.DownloadListener infoListener = new MetadataFetchTask.DownloadListener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(audioItem, info);
                                }

                                @Override
                                public void onError(String html, int errorCode) {
                                    // Only codes -1 and -3 (no status page) are remembered
                                    if (errorCode == -1 || errorCode == -3) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            MetadataFetchTask trackLoader = new MetadataFetchTask(infoListener);
                            this.trackInfoTask = trackLoader;
                            trackLoader.execute(new String[] { audioItem.uri });
                        } else {
                            // Skipping the fetch still shows the dialog, with only the item title
                            // and description.
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        this.pendingTrackItem = audioItem;
                        TrackInfoCallback metadataListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A track that can't be read gives no tags
                                final String title = (info != null) ? info.title : null;
                                final String album = (info != null) ? info.album : null;
                                final String artist = (info != null) ? info.artist : null;
                                final String year = (info != null) ? info.year : null;
                                // Task fields are cleared inside the callback before the UI update
                                // is posted, so a save in between stores no pending item.
                                Audio288677.this.trackInfoTask = null;
                                Audio288677.this.pendingTrackItem = null;
                                Audio288677.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                        Audio288677.this.trackInfoTitle = title;
                                        Audio288677.this.trackInfoAlbum = album;
                                        Audio288677.this.trackInfoArtist = artist;
                                        Audio288677.this.trackInfoYear = year;
                                        // Tag-based tracks have no stream block, so that section
                                        // stays hidden.
                                        Audio288677.this.trackInfoShoutcast = "";
                                        Audio288677.this.trackInfoDescription = audioItem.description;
                                        Audio288677.this.trackInfoScrollY = 0;
                                        Audio288677.this.showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                            this.trackInfoTask = assetTask;
                            try {
                                String assetPath = audioItem.uri;
                                String folder = (this.currentPlaylist != null ? this.currentPlaylist.folder : null);
                                // The asset path is prefixed with the playlist folder when one is
                                // set; for example folder music and URI a.mp3 give music/a.mp3.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any item that is not an asset is read from its URI string.
                            FileMetadataTask urlTask = new FileMetadataTask(metadataListener);
                            this.trackInfoTask = urlTask;
                            urlTask.execute(new String[] { audioItem.uri });
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed in a posted call.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Only the superclass restores here; this activity reads its own saved fields in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the fetch, dialog and refresh state that onCreate reads back. The scroll offset is
     * taken from the live view and written only while the details dialog shows; otherwise it is
     * omitted and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read on every start.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true; // prevent rebinding
            // Binds with the START action and player type 0; onServiceConnected then syncs the
            // playlist and controls.
            Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside; its connection switches to this screen's cache
        if (!this.cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Listens for the service's state, text, position, track and error broadcasts, which
            // AudioServiceReceiver acts on only while the service holds this playlist.
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // Playlist manager results arrive through these five actions, handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // On a first start audioService is still null, so this disables the seek bar;
        // onServiceConnected calls it again once the bind completes.
        updateSeekBar();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks for a playlist save when the manager is idle, then cancels cache checks, unbinds both
     * services and unregisters the receivers. It stops blinking with the time label forced
     * visible, drops the cached views and ends the refresh spin.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save request is made before unbinding; it reads currentPlaylist through the
        // manager's static setter, not from the service.
        if (this.playlistExpandable && !Audio288677_PlaylistManager.isSavingOrExpanding(this)) {
            requestSavePlaylist();
        }

        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            // Both flags are reset so the next onStart binds again.
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        this.titleView = null;
        this.seekBar = null;
        stopRefreshSpin();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated; onPause clears the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the scroll row on every pause lets refreshList restore it after recreation or
        // return.
        savePosition();
        this.retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
     * playlist's player state and current index when a playlist exists. Nothing is saved before
     * the layout manager exists.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (this.currentPlaylist != null) {
                        editor.putString("playerState", this.currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Routes button taps: transport buttons send intents to the service, and the indicators toggle
     * modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service gets this playlist before the play intent, so the track index in
                    // the intent refers to it; with no playlist the index sent is 0.
                    this.audioService.setPlaylist(this.currentPlaylist);

                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, Audio288677.this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.currentPlaylist != null) {
                        trackIndex = this.currentPlaylist.getCurrentIndex();
                    }
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, Audio288677.this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, Audio288677.this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlaylistPlaying being true implies audioService is non-null, so the service
                // can be used here. Otherwise the local index moves and the list redraws without
                // playing.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, Audio288677.this, this.audioService.getClass());
                    startService(intent);
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, Audio288677.this, this.audioService.getClass());
                    startService(intent);
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle tap toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
                // new state.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                // each; any other stored mode does nothing.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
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
     * True when the service's playlist matches this screen's, whether audio is running, paused or
     * stopped; false when either is missing.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = false;
        if (this.audioService != null && this.currentPlaylist != null) {
            playing = this.currentPlaylist.matches(this.audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Time and title setters look up their views lazily and silently skip when the layout lacks
     * them.
     */
    private void setCurrentTime(String position) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(position);
        }
    }

    private void setTotalTime(String duration) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(duration);
        }
    }

    private void setTrackTitle(String title) {
        // statusText keeps the shown title so it survives in the bundle and so state handlers can
        // tell whether the no-track text is showing.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Sets progress to 0 and the label to 0:00; used when playback stops.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopBlinking() {
        // The label is forced visible after stopping, since the timer may have left it hidden
        // mid-blink; nothing happens before the label has been looked up.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Each tick sets the time label to the current blinkVisible value and then flips it, so paused
     * playback shows a flashing time; the timer's pace is set inside BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio288677.this.currentTimeView != null) {
                if (Audio288677.this.blinkVisible) {
                    Audio288677.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio288677.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio288677.this.blinkVisible = !Audio288677.this.blinkVisible;
            }
        }
    });

    @Override
    public void onItemClick(int index) {
        // Negative indices are ignored.
        if (index >= 0) {
            playTrack(index);

            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Returns the fixed text audio_event.
     */
    private static String eventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Sets the local index, then plays only if the adapter has an item at that index and the
     * service is known. Auto-play is turned off, the play intent carries the index, and titleView
     * is dropped so updateSeekBar rewrites the title.
     */
    private void playTrack(int index) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, Audio288677.this, this.audioService.getClass());
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
            startService(intent);
            this.titleView = null;
            // When not bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the controls; otherwise they are refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true; // prevent rebinding
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Builds the row menu with the track index as each item's id; the track-info entry needs a
     * readable item, the ringtone entry needs a phone radio, and the other entries follow their
     * enable flags.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(trackIndex)) {
            AudioItem trackItem = currentPlaylist.getItem(trackIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(MENU_GROUP_SHARING, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings permission, so this returns
     * true.
     */
    private boolean canWriteSettings() {
        boolean mayWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mayWrite = Settings.System.canWrite(this);
        }
        return mayWrite;
    }

    /**
     * Dispatches on the menu group, using the item id as the track index. An id of -1 or an
     * unknown group goes to the superclass; every other group counts as handled even when it does
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // The second argument is the track index, taken from the menu item id.
                            // It is stored in pendingTrackIndex until the permission flow
                            // finishes.
                            saveWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                // Notification and alarm follow the same path as the ringtone, with request codes
                // 2 and 3.
                case MENU_GROUP_NOTIFICATION:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Shares the selected row's text with a plain-text send intent, falling back to
                // the app label if the text is empty; with no item or no playlist only a toast is
                // shown.
                case MENU_GROUP_SHARING:
                    if (this.shareEnabled) {
                        String message = "";
                        Intent shareIntent = null;
                        if (this.currentPlaylist != null) {
                            AudioItem item1 = this.currentPlaylist.getItem(index);
                            if (item1 != null) {
                                message = buildNowPlayingText(item1);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case MENU_GROUP_TRACK_INFO:
                    if (this.currentPlaylist != null) {
                        AudioItem item1 = this.currentPlaylist.getItem(index);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            // Storing the item and showing the progress dialog is enough, since
                            // onPrepareDialog starts the fetch.
                            this.pendingTrackItem = item1;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;

                case MENU_GROUP_TRACK_CACHE_DOWNLOAD:
                    if (this.currentPlaylist != null) {
                        AudioItem item1 = this.currentPlaylist.getItem(index);
                        // Only downloadable items that are not live streams are cached; a bound
                        // service is called directly, and otherwise an intent starts the cache
                        // service with AUTOPLAY true.
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                this.cacheService.download(item1.uri, false, true);
                            } else {
                                Intent intent1 = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item1.uri);
                                intent1.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
                                startService(intent1);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Queueing mirrors the download case but with AUTOPLAY false.
                case MENU_GROUP_TRACK_CACHE_QUEUE:
                    if (this.currentPlaylist != null) {
                        AudioItem item1 = this.currentPlaylist.getItem(index);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                cacheService.download(item1.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_TRACK_CACHE_CANCEL:
                    // Cancelling needs a bound cache service; there is no intent fallback for it.
                    if (this.currentPlaylist != null && this.cacheService != null) {
                        AudioItem item1 = this.currentPlaylist.getItem(index);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;

                case MENU_GROUP_TRACK_PLAY_LIVE:
                    playTrack(index);

                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_TRACK_PLAY_RECORDED:
                    playTrack(index);

                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_TRACK_PAUSE:
                    if (this.audioService != null && this.currentPlaylist != null) {
                        // Pause and stop act only when the service holds this playlist and the
                        // chosen row is the current track.
                        if (this.currentPlaylist.matches(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent1 = new Intent(this.audioService.getPauseAction(), null,
                                    Audio288677.this, this.audioService.getClass());
                            startService(intent1);
                        }
                    }
                    break;

                case MENU_GROUP_TRACK_STOP:
                    if (this.audioService != null && this.currentPlaylist != null) {
                        if (this.currentPlaylist.matches(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getStopAction(), null, Audio288677.this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the current track in the service, playback seeks to 0 and the saved cache
                // progress resets; for any other track only the cache progress resets, which needs
                // a bound cache service. The list redraws only if something was reset.
                case MENU_GROUP_TRACK_RESET:
                    if (this.audioService != null && this.currentPlaylist != null) {
                        boolean reset = false;
                        if (this.currentPlaylist.matches(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.currentPlaylist.getUri(index), 0);
                            }
                            reset = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.currentPlaylist.getUri(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file directly when bound, or through a DELETE intent to the
                // cache service otherwise.
                case MENU_GROUP_TRACK_CACHE_DELETE:
                    if (this.currentPlaylist != null) {
                        AudioItem item1 = this.currentPlaylist.getItem(index);
                        if (item1 != null) {
                            if (this.cacheService != null) {
                                cacheService.deleteCachedFile(item1.uri);
                            } else {
                                Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports its
     * absence.
     */
    private boolean hasTelephony() {
        boolean telephonyPresent = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                telephonyPresent = false;
            }
        }
        return telephonyPresent;
    }

    /**
     * On connection the binder's serviceRef supplies the service. A service with a non-empty
     * matching playlist is adopted, so the screen and service share one object; a service with no
     * playlist gets the local one; a service with a different non-empty playlist is left as it is.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Audio288677.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio288677.this.serviceBound = true;
            updateSeekBar();
            // A service already paused starts the time label blinking at once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (currentPlaylist.matches(audioServicePlaylist)) {
                        currentPlaylist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending refresh starts track 0 now that both the playlist and the service
                // exist.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio288677.this.serviceBound = false;
        }
    };

    /**
     * Once bound, the cache service is pointed at this screen's cache file before the states are
     * checked.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio288677_cache.dat");
            updateCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // audioInfoTask is cleared when the cache service goes away.
            audioInfoTask = null;
        }
    };

    /**
     * Updates progress once a second and reposts itself only while the service is playing, so
     * pausing or stopping ends the loop; a null seekBar after onStop ends it too. A position of -1
     * is passed to the seek bar, which clamps it to its minimum, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() { public void run() {
        if (audioService != null && seekBar != null) {
            int position = audioService.getPosition();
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
    }};

    /**
     * The playlist itself goes to the manager through a static setter; the intent carries only the
     * file name.
     */
    private void requestSavePlaylist() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager.action.SAVE", null, this, Audio288677_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio288677_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    /**
     * The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; NOT_LOADED leads
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager.action.LOAD", null, this, Audio288677_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds a fresh expander with the stored modes and hands it to the manager as the current
     * playlist, then passes the resource array ids and the file name and asks for a save after
     * expanding. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio288677_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio288677/playlist_772388_703316_288677";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = currentShuffleMode();
        playlistExpander.repeatMode = currentRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio288677_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288677_track_files);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288677_track_titles);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288677_track_descriptions);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288677_track_types);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpin();
    }

    /**
     * Hands a new playlist to the service while keeping the service's current track. If the
     * service holds a different, non-matching list, it returns early and the service keeps its own
     * list. Otherwise the index is re-found by item or URI, for example service index 3 but the
     * playing item now at 5 gives index 5. The player state is copied, and the new list is set.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(this.currentPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int track = servicePlaylist.getCurrentIndex();
                    // If the service's index does not point, in the new playlist, at the item it is
                    // actually playing, the index is looked up again in the new playlist. When nothing is playing,
                    // track becomes -1 and the index is not changed.
                    if (track == -1 || !AudioItem.areSame(playlist.getItem(track), this.audioService.getCurrentItem())) {
                        AudioItem nowPlaying = this.audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            track = playlist.indexOf(nowPlaying);
                            if (track == -1) {
                                track = playlist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    if (playlist.isValidIndex(track)) {
                        playlist.setCurrentIndex(track);
                    }
                }
                // The new playlist takes the service's playback state so rows can show it.
                playlist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Ignores every broadcast unless the service holds this screen's playlist. A state broadcast
     * updates the buttons, blinking and time, then redraws the list and rechecks the cache states;
     * the state extra must be a PlaybackState name for valueOf.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
                    intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updateControls(false);
                            stopBlinking();
                            // The title is cleared on stop unless it already shows the no-track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Going through updateSeekBar restarts the once-a-second progress loop
                            // for the new playback.
                            updateSeekBar();
                            updateControls(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updateControls(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio288677.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    updateCacheStates();
                } else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0.
                        int position = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    final String nowPlayingText = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
                    String text = nowPlayingText;
                    // Empty text shows the no-track string; a stopped service clears a title that
                    // is showing instead of taking the new text.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                               statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Every intent is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Registered for the ringtone-set and error actions, and both branches take no action.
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
     * Applies playlist manager results. Loaded and expanded playlists replace the local one, keep
     * the stored shuffle and repeat modes, sync with the service and redraw; a missing saved
     * playlist triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares against the old
                // playlist; true also when the service has no playlist yet.
                boolean playlistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist playlist = Audio288677_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // A loaded playlist is saved back at once, writing the applied modes to the
                    // file.
                    requestSavePlaylist();
                    if (playlistPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As for a load, but no save is requested here, because the expand intent asked
                // the manager to save after expanding.
                boolean playlistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist playlist = Audio288677_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    if (playlistPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpin();
            } else if ("com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field; the extra must be a PlaylistStatus name
                // for valueOf.
                String statusText = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Cancels any previous check before starting a new one, so a cancelled older task skips its
     * redraw in onPostExecute.
     */
    private void updateCacheStates() {
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
        }
        this.cacheStatusTask = new CacheStatusTask();
        this.cacheStatusTask.activity = this;
        this.cacheStatusTask.execute();
    }

    /**
     * Reconciles cache entries with disk and playback on a background thread, reading the
     * activity's playlist and services once at the start. It returns whether any entry changed,
     * and the list redraws only then.
     */
    final class CacheStatusTask extends AsyncTask<Object, Integer, Object> {

        /**
         * Must be set before execute; doInBackground reads the activity's fields through it.
         */
        Audio288677 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean sawDisposable = false;
            final Playlist currentPlaylist = this.activity.currentPlaylist;
            final AudioService audioService = this.activity.audioService;
            final AudioCacheService cache = this.activity.cacheService;
            if (currentPlaylist != null && cache != null) {
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    // When the service holds another playlist, nowPlaying is the empty item, so no
                    // row here is treated as the current track.
                    boolean queueLooksCurrent = currentPlaylist.matches(audioService.getPlaylist());
                    AudioItem nowPlaying = queueLooksCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem audioItem = null;
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(nowPlaying);
                            if (cache.contains(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                // A complete entry is marked incomplete when caching is off or its
                                // file is missing; for example with caching disabled, every
                                // complete entry here is reset.
                                if (cacheItem.complete &&
                                    !(cacheEnabled && activity.isCachedFileOnDisk(uri))) {
                                    cache.setComplete(uri, false);
                                    sawDisposable = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when auto-download is
                                // allowed and the item is downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cache.download(audioItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                           state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a track that is no
                                    // longer current is reset to STOPPED.
                                    if (!queueLooksCurrent || !isCurrentTrack) {
                                        cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        sawDisposable = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED when paused; a stopped service leaves its mark
                            // alone.
                            if (queueLooksCurrent && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        sawDisposable = true;
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        sawDisposable = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    sawDisposable = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the completeness check runs.
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cache.contains(uri)
                                    && cache.getItem(uri).complete
                                    && !(cacheEnabled && activity.isCachedFileOnDisk(uri))) {
                                cache.setComplete(uri, false);
                                sawDisposable = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(sawDisposable);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only for a task that was not cancelled, saw a change, and still has
            // a list view.
            boolean sawDisposable = ((Boolean)result).booleanValue();
            if (!isCancelled() && sawDisposable && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
