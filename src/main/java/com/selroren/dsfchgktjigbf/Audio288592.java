/*
 * Shows one screen's audio playlist in a RecyclerView above a transport bar, and drives playback,
 * downloads and playlist files through three services. AudioService and AudioCacheService are
 * bound in onStart and released in onStop, while Audio288592_PlaylistManager is only started with
 * intents and answers by broadcast. A playlist is either built from resource arrays in onCreate or
 * arrives through a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast; it is then synced into the
 * service and pushed into the adapter. Shuffle and repeat modes are kept in shared preferences and
 * mirrored into both the activity's playlist and the service's.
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
 * The activity is its own click, row-tap and row-context-menu listener; refreshList passes it to
 * PlaylistAdapter three times, once for each role.
 */
public class Audio288592 extends AndromoActivity implements
        View.OnClickListener, // For control clicks.
        PlaylistAdapter.ItemClickListener, // For playlist view click events.
        PlaylistAdapter.TrackContextMenuListener {

    /**
     * Shared by every instance of this screen; isParentReachable is its only user here.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Holds the toolbar swatch background colour once onToolbarSwatchReady receives one other than
     * -1; that colour is painted onto the music_controls container.
     */
    private int toolbarColor;

    /**
     * -1 means the label id has not been looked up yet; onCreate fills it once. Both share paths
     * use it for the fallback "listening to" text when no track label can be built.
     */
    int appLabelId = -1;

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Row taps arrive with the adapter position. A negative id is dropped, so only a real row
     * reaches playTrackAt, which moves the playlist's current index and asks the service to play
     * that row.
     */
    @Override
    public final void onItemClick(int id) {
        if (id >= 0) {
            this.playTrackAt(id);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    private static boolean enabled = true;

    /**
     * True from cacheConnection's onServiceConnected until its onServiceDisconnected or the unbind
     * in onStop; onStart checks it so the cache service is not bound a second time.
     */
    private boolean cacheBound;

    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it when null, and onStop unregisters it and sets it to null, so the field
     * doubles as the registration flag.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;


    /**
     * At most one cache sync runs at a time, because updateCacheStates cancels the previous task
     * before starting a new one, and onStop cancels the task and drops it.
     */
    private CacheSyncTask cacheSyncTask;


    /**
     * Root view of the track info dialog, inflated when dialog 2 is first created; onPrepareDialog
     * fills its sections and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * The trackInfo fields hold the dialog's text apart from its views so it survives recreation:
     * onSaveInstanceState writes them, onCreate reads them back, and onPrepareDialog copies them
     * into trackInfoView whenever dialog 2 is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem; // Used to hold item during metadata fetch.
    /**
     * The running metadata task for dialog 3. It is cleared when results are shown, cancelled and
     * cleared when the progress dialog is cancelled, and cancelled again in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml with a live stream item's uri; when they are equal, onPrepareDialog
     * skips the fetch and shows empty stream info. Declared volatile and carried across recreation
     * in the saved state.
     */
    volatile String lastBadHtml;


    private boolean playlistExpandable; // Whether it's OK to load/save playlist .json file.
    /**
     * When true, the next service connection or refreshList starts the first track and clears the
     * flag; onCreate sets it to false each time.
     */
    private boolean needsRefresh;
    /**
     * Set while the system retains a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Feature switches for the track context menu: each one both adds its entry in
     * onCreateTrackContextMenu and lets the matching branch of onContextItemSelected act.
     * shareMenuEnabled instead decides whether the toolbar share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The activity's own playlist, null until onCreate builds it from resources or a playlist
     * manager broadcast delivers one. When the bound service already holds a matching playlist,
     * onServiceConnected points this reference at the service's instance, so both share one
     * current index and state.
     */
    private Playlist playlist;

    /**
     * Each entry's group id names the action and its item id carries the row index, so
     * onContextItemSelected can recover both from the MenuItem. The group numbers here must stay
     * in step with that switch. An invalid index gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {

        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only for a row that still has an item; otherwise the
                // header falls back to a generic title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; hasPhoneRadio counts a missing
            // TelephonyManager as having one.
            if (this.ringtoneEnabled && this.hasPhoneRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row index stored by onCreateTrackContextMenu, and the group id picks the
     * action. An id of -1, and any unknown group, go to the base class. handled starts true, so a
     * known group reports handled even when its guards let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = true;

        int id = item.getItemId();
        if (id != -1) {
            int group = item.getGroupId();
            switch (group) {

                case 1: // Ringtone.
                    if (this.ringtoneEnabled) {
                        // Without system write-settings access, the request is parked and the user
                        // is sent to the settings screen; onActivityResult then reruns
                        // requestSetRingtone with the same type and row. The type codes 1, 2 and 3
                        // later become the permission request code and map to the RingtoneManager
                        // types.
                        if (this.canWriteSettings()) {
                            this.requestSetRingtone(1, id);
                        } else {
                            this.requestWriteSettings(1, id);
                        }
                    }
                    break;

                case 2: // Notification sound.
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSetRingtone(2, id);
                        } else {
                            this.requestWriteSettings(2, id);
                        }
                    }
                    break;

                case 3: // Alarm sound.
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSetRingtone(3, id);
                        } else {
                            this.requestWriteSettings(3, id);
                        }
                    }
                    break;

                case 4: // Share.

                    if (this.shareEnabled) {

                        // The share text is the track label, or the app-label sentence when the
                        // label comes out empty. A missing playlist or item only shows a toast and
                        // sends nothing.
                        String text = "";
                        Intent intent = null;

                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(id);
                            if (audioItem != null) {
                                text = this.buildTrackLabel(audioItem);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, AppInfo.getLabel(this, this.appLabelId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }

                    break;

                case 6: // Track info.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is parked before showDialog(3) because onPrepareDialog for
                            // that dialog reads pendingTrackItem to choose which metadata task to
                            // start; if it finds null, it posts the error runnable instead.
                            this.pendingTrackItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;

                case 11: // Download and play.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            // Live streams and items that are not downloadable are skipped. A
                            // bound cache service takes the request directly; otherwise a DOWNLOAD
                            // intent carrying the uri and the autoplay flag starts
                            // AudioCacheService, so the download is still requested while unbound.
                            // Group 11 asks for playback once the download is done; group 12 does
                            // not.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
                                    this.startService(intent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12: // Download without playing.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 13: // Cancel download.
                    // Cancelling goes only through a bound cache service; with none bound, the
                    // selection does nothing.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15: // Play.
                    this.playTrackAt(id);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause.
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.matches(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(id)) {
                            // Pause, stop and rewind act only when the service is playing this
                            // playlist and the index is its current one, so another screen's
                            // playback is never affected.
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(),
                                    null, this, this.audioService.getClass()));
                        }
                    }
                    break;

                case 17: // Stop.
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.matches(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(id)) {
                            // As in pause and rewind, the service's start index goes back to 0 and
                            // autoplay is turned off before the action is sent, matching what
                            // playTrackAt also does.
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(),
                                    null, this, this.audioService.getClass()));
                        }
                    }
                    break;

                case 18: // Rewind.
                    if (this.audioService != null && this.playlist != null) {
                        // Rewind seeks the service to 0 only when this row is its current track.
                        // In either case, the cache service's saved progress for the row's uri is
                        // reset to 0 when that service is bound. changed then forces a full
                        // adapter redraw so the row's progress display follows.
                        boolean changed;
                        if (this.playlist.matches(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(id)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(id), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Delete download.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            // Deleting a download works bound or unbound, through the service
                            // method or through a DELETE intent carrying the uri.
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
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
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means the swatch supplied no colour, so the controls container keeps
        // its colour. applyTheme still runs with textColor, and a textColor of -1 makes it fall
        // back to the toolbar theme's text colour.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;

            LinearLayout sliderContainer = (LinearLayout)this.findViewById(R.id.music_controls);
            if (sliderContainer != null) {
                sliderContainer.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyTheme(textColor);
    }


    /**
     * Builds the "listening to" sentence. A titled item gets its title, then any non-empty artist,
     * album and year in brackets joined by ", ", then its uri after a space if the item is remote;
     * an untitled item uses its uri alone. Example: title "T", no artist, album "B", year "Y",
     * local file gives "T (B, Y)". A null item, or one with neither title nor uri, passes "" to
     * the format.
     */
    private String buildTrackLabel(AudioItem item) {

        // The flags are plain 0/1 ints; artist, album and year are inspected only once a title is
        // present.
        int haveName = 0;
        int haveArtist = 0;
        int haveAlbum = 0;
        int haveYear = 0;

        String text = "";

        if (item != null) {

            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            if (title != null && title.length() > 0) {
                haveName = 1;
            }

            if (haveName != 0) {
                text = title;

                if (artist != null && artist.length() > 0) {
                    haveArtist = 1;
                }

                if (album != null && album.length() > 0) {
                    haveAlbum = 1;
                }

                if (year != null && year.length() > 0) {
                    haveYear = 1;
                }

                // The bracket is added only when at least one detail exists, so a title alone
                // stays "T" without an empty "()".
                if (haveArtist != 0 || haveAlbum != 0 || haveYear != 0) {
                    text += " (";
                    if (haveArtist != 0) {
                        text += artist;
                        if (haveAlbum != 0) {
                            text += ", " + album;
                        }
                        if (haveYear != 0) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum != 0) {
                        text += album;
                        if (haveYear != 0) {
                            text += ", " + year;
                        }
                    } else if (haveYear != 0) {
                        text += year;
                    }
                    text += ")";
                }

                // Remote items also carry their uri so the shared text points to the stream or
                // file; local items do not.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The result is always the listening_to format with text as its argument, even when text
        // is empty.
        return this.getString(R.string.listening_to, text);
    }


    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while the track info dialog is meant to be up. Its OK button and cancel clear it, it is
     * saved with the instance state, and onPrepareDialog fills dialog 2 only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * View fields are looked up lazily by id and cached; onStop clears trackTitleView and seekBar
     * so they are found again in the next visible period.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Returns "audio_event", the lower-cased type name with the suffix; callers invoke it next to
     * getActivityTitleForAnalytics.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * These two fields hold a parked ringtone request across the permission prompts. The type is 1
     * for ringtone, 2 for notification sound or 3 for alarm sound, and the value is the row index.
     * -1 in either means nothing is pending, and every finish, refusal or cancel resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionValue = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * One Toast object is created on first use and then reused with new text, so quick repeated
     * mode changes update a single toast; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }


    private CacheLoader cacheLoader;

    /**
     * Starting colours until applyTheme, which onCreate calls with -1, replaces them. themeColor
     * tints the transport controls and the active indicators; accentColor tints the inactive
     * shuffle and repeat indicators.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; the track info paths use it to move dialog changes out of the current call.
     */
    private final Handler handler = new Handler();
    /**
     * The toolbar refresh item, kept only when onCreateOptionsMenu keeps that item. When it is
     * null, a spinner request is remembered in progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady remembers that the refresh spinner was asked for before the menu existed.
     * needRefreshAction decides whether the refresh item stays in the menu at all, and is true for
     * expandable playlists. Both are saved with the instance state.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    /**
     * Last text put into the track title view. It is kept even when the view is missing, so it can
     * be saved and restored, and the service receiver compares it with the no_track string.
     */
    private String statusText;

    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for error toasts. Any other
     * value throws IllegalArgumentException, so callers pass only those three constants.
     */
    private String getTypeName(int ringtoneType) {
        String s = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                s = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return s;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream, and that a ringtone target has a phone
     * radio; the first failure shows its toast. Example: a notification sound on a device without
     * a radio passes, because only TYPE_RINGTONE needs one. Success starts SetRingtoneService with
     * the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int index, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (this.hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True when a service is bound and its playlist matches this screen's, whether or not it is
     * playing. Transport, seek and receiver paths use it so commands from this screen do not steer
     * playback of another playlist.
     */
    private boolean isServicePlayingPlaylist() {
        return (this.audioService != null && this.playlist != null &&
                this.playlist.matches(this.audioService.getPlaylist()));
    }

    /**
     * serviceBinding is set when bindService is called and is cleared with serviceBound in onStop;
     * together they keep onStart from binding again while a bind is pending or live.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService cacheService;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, which is taken directly.
            ServiceBinder binder = (ServiceBinder)service;
            Audio288592.this.audioService = (AudioService)binder.serviceRef.get();
            Audio288592.this.serviceBound = true;
            Audio288592.this.updateSeekBar();

            // A paused service starts the blinker on the current time.
            if (Audio288592.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio288592.this.blinkTask != null) {
                    Audio288592.this.blinkTask.start();
                }
            }

            // There are three outcomes. A service with no playlist, or an empty one, is given this
            // one. A service already on a matching playlist keeps it, and this screen and its
            // adapter adopt the service's instance, taking over its current index and state. A
            // service playing some other playlist is left alone.
            if (Audio288592.this.playlist != null && Audio288592.this.audioService != null) {

                Playlist playlist = Audio288592.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Audio288592.this.audioService.setPlaylist(Audio288592.this.playlist);
                    Audio288592.this.audioService.startIndex = 0;
                    Audio288592.this.audioService.setAutoPlay(false);
                }
                else if (Audio288592.this.playlist.matches(playlist)) {
                    Audio288592.this.playlist = playlist;
                    Audio288592.this.audioService.startIndex = 0;
                    Audio288592.this.audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)Audio288592.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // A start requested before the service was bound is carried out here, from the
                // first track.
                if (Audio288592.this.needsRefresh) {
                    Audio288592.this.playTrackAt(0);
                    Audio288592.this.needsRefresh = false;
                }
            }

            // The indicators are redrawn from the stored modes once the service is reachable.
            Audio288592.this.updateShuffleIndicator(Audio288592.this.getShuffleMode());
            Audio288592.this.updateRepeatIndicator(Audio288592.this.getRepeatMode());
        }


        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the last instance until
            // onDestroy.
            Audio288592.this.serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is switched to this screen's cache file before
     * updateCacheStates starts a background pass over the rows.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Audio288592.this.cacheService = (AudioCacheService)binder.serviceRef.get();
            Audio288592.this.cacheBound = true;
            Audio288592.this.cacheService.switchCache("Audio288592_cache.dat");
            Audio288592.this.updateCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio288592.this.cacheBound = false;
            Audio288592.this.cacheLoader = null;
        }
    };


    /**
     * True for a non-null html that differs from lastBadHtml; null gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(this.lastBadHtml));
    }


    /**
     * The display rotation is recorded here in onCreate.
     */
    private int lastRotation = -1;
    private boolean showing = false; // Used by blink timer.

    /**
     * Each tick flips the current-time view between visible and invisible. The blinker runs while
     * playback is paused. It is stopped, with the view forced visible, on Preparing, Playing and
     * Stopped, and in onStop.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio288592.this.currentTimeView != null) {
                if (Audio288592.this.showing) {
                    Audio288592.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio288592.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio288592.this.showing = !Audio288592.this.showing;
            }
        }
    });


    /**
     * The request is parked first so the rationale dialog and onRequestPermissionsResult can reach
     * it. Without storage permission, the request is made either after a rationale confirmation or
     * at once, using the type as request code. With permission, the type is mapped to its
     * RingtoneManager type and applied, and the parked values are cleared. An unknown type does
     * nothing but still clears them.
     */
    private void requestSetRingtone(int type, int id) {
        this.pendingPermissionType = type;
        this.pendingPermissionValue = id;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the parked type, so cases 1 to 3 in
                                        // onRequestPermissionsResult pick the matching ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(Audio288592.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                Audio288592.this.pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio288592.this.pendingPermissionType = -1;
                                        Audio288592.this.pendingPermissionValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio288592.this.pendingPermissionType = -1;
                                Audio288592.this.pendingPermissionValue = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            switch (type) {
                case 1:
                    this.setRingtoneFromItem(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneFromItem(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneFromItem(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionValue = -1;
        }
    }


    /**
     * Both time setters look the view up once and silently skip when the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK tint their icons with themeColor, while OFF restores the plain
     * repeat icon tinted with accentColor, so the active state stands out. A missing view leaves
     * everything unchanged.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then commits it to
     * preferences synchronously, so the next getRepeatMode, which reads preferences first, already
     * sees it. An empty toastText skips the toast, which the menu path relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);

        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_TAG, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * SHUFFLE only retints the current drawable, while SEQUENTIAL also resets it to the shuffle
     * icon with the accent tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Turning shuffle on reshuffles this screen's playlist and the service's; a service playlist
     * that isEqualTo the one just shuffled is not shuffled a second time. Turning shuffle off only
     * sets the mode on both. The mode is then committed to preferences, as with the repeat mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!servicePlaylist.isEqualTo(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);

        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_TAG, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Saves everything onCreate needs to rebuild the track info dialog and the refresh and status
     * state. The scroll position is read from the live dialog only while it is shown. The pending
     * item is stored only while a fetch is under way, so its absence on restore means none was
     * running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, this.pendingTrackItem);
        }
        outState.putString(STATE_LASTBADHTML, this.lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACKINFO, this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null) {
            View layout = this.trackInfoView.findViewById(R.id.scrollview);
            if (layout != null) {
                this.trackInfoScrollY = layout.getScrollY();
                outState.putInt(STATE_TRACKINFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACKINFO_TITLE, this.trackInfoTitle);
        outState.putString(STATE_TRACKINFO_ALBUM, this.trackInfoAlbum);
        outState.putString(STATE_TRACKINFO_ARTIST, this.trackInfoArtist);
        outState.putString(STATE_TRACKINFO_YEAR, this.trackInfoYear);
        outState.putString(STATE_TRACKINFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(STATE_TRACKINFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS, this.progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        // Nothing extra is restored here; onCreate reads the saved bundle.
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the system is keeping a non-configuration instance; onPause resets the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A highlightColor of -1 asks for the toolbar theme's text colour; if that theme attribute
     * does not resolve, themeColor stays as it was. accentColor starts equal to themeColor and is
     * replaced by the theme's secondary colour when the theme resolves. The controls and time
     * labels then take themeColor and the indicators take accentColor, until the indicator
     * updaters retint the active modes.
     */
    private void applyTheme(int highlightColor) {
        if (highlightColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            this.themeColor = highlightColor;
        }

        this.accentColor = this.themeColor; // Fallback.

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), this.themeColor);
        }


        ImageView ivPlay = (ImageView)this.findViewById(R.id.play);
        if (ivPlay != null) {
            ivPlay.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivPause = (ImageView)this.findViewById(R.id.pause);
        if (ivPause != null) {
            ivPause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvTrackTitle = (TextView)this.findViewById(R.id.track_title);
        if (tvTrackTitle != null) {
            tvTrackTitle.setTextColor(this.themeColor);
        }

        TextView tvCurrentTime = (TextView)this.findViewById(R.id.time_current);
        if (tvCurrentTime != null) {
            tvCurrentTime.setTextColor(this.themeColor);
        }

        ImageView ivPrevious = (ImageView)this.findViewById(R.id.prev);
        if (ivPrevious != null) {
            ivPrevious.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivNext = (ImageView)this.findViewById(R.id.next);
        if (ivNext != null) {
            ivNext.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivShuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (ivShuffle != null) {
            ivShuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivRepeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (ivRepeat != null) {
            ivRepeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvTotal = (TextView)this.findViewById(R.id.time_total);
        if (tvTotal != null) {
            tvTotal.setTextColor(this.themeColor);
        }
    }

    /**
     * The order matters. The controls stub is inflated before the buttons are looked up, saved
     * state is read before the playlist is chosen, and applyTheme runs last so every control
     * exists when it is tinted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio288592_activity_title);

        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton previous = (ImageButton)this.findViewById(R.id.prev);
        if (previous != null) {
            previous.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)this.findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appLabelId == -1) {
            this.appLabelId = AppInfo.getLabelId(this);
        }

        boolean haveLastNonConfigurationInstance = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACKINFO);
            this.lastBadHtml = savedInstanceState.getString(STATE_LASTBADHTML);
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A pending fetch or an open track info dialog counts as returning with earlier state;
            // when the playlist is loaded from file, this makes the load below pass a maximum age
            // of 0.
            haveLastNonConfigurationInstance = (this.pendingTrackItem != null) || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString(STATE_TRACKINFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(STATE_TRACKINFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(STATE_TRACKINFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(STATE_TRACKINFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(STATE_TRACKINFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(STATE_TRACKINFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(STATE_TRACKINFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            this.needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        this.needsRefresh = false;

        // When the playlist manager is not already busy, the playlist is either loaded from its
        // saved .json file through the manager or built right here from the resource arrays.
        // Example: an expandable playlist on a fresh start with no dialog passes 24 * 60 * 60 *
        // 1000 = 86,400,000 ms, one day.
        if (!Audio288592_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio288592_track_types,
                    R.array.Audio288592_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist((this.showingTrackInfo || haveLastNonConfigurationInstance) ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Create a Playlist from assets/resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This is the same path that expandPlaylist sets on its expander.
                expander.path = "Audio288592/playlist_772388_703316_288592";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio288592_track_files,
                        R.array.Audio288592_track_titles,
                        R.array.Audio288592_track_descriptions,
                        R.array.Audio288592_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.className = this.getClass().getName();
                // A playlist built from resources goes straight to the adapter through
                // refreshList.
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        }
        else {
            // While the manager is busy, a fresh start works out expandability itself and marks
            // the refresh action as needed to match; a restored start keeps the saved flags. A
            // running expansion shows the spinner now, and the receiver hides it on
            // PLAYLIST_EXPANDED or ERROR_EXPANDING.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio288592_track_types,
                        R.array.Audio288592_track_files);
            }

            if (Audio288592_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            this.lastRotation = disp.getRotation();
        }

        // -1 makes applyTheme take the toolbar theme's text colour until onToolbarSwatchReady
        // supplies a swatch colour.
        this.applyTheme(-1);
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is the spinner shown while metadata loads. Both
     * clear their state on dismissal. OK or cancel on dialog 2 clears showingTrackInfo. Cancelling
     * dialog 3 stops the task, forgets the pending item and removes the dialog, so the next
     * showDialog(3) builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // Track info.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Audio288592.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio288592.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: { // Getting track info.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio288592.this.trackInfoTask != null) {
                            Audio288592.this.trackInfoTask.cancel(true);
                            Audio288592.this.trackInfoTask = null;
                            Audio288592.this.pendingTrackItem = null;
                            Audio288592.this.removeDialog(3);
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
     * Runs on every showDialog, not just the first, so it is where content is filled and where
     * fetching starts. For dialog 2, each of the artist, album, year, stream and description
     * sections is shown, with its heading and divider, only when its text is non-empty. For dialog
     * 3, it picks a metadata source for the pending item and starts the task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        tv.setText(this.trackInfoTitle);
                    } else {
                        // An empty title shows the track_has_no_title string rather than a blank
                        // line.
                        tv.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView layout = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (layout != null) {
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the dialog has been laid out; the restore happens only when
                            // there is description text.
                            layout.post(new Runnable() {
                                @Override
                                public final void run() {
                                    layout.scrollTo(0, Audio288592.this.trackInfoScrollY);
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
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3) {
            AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                // Live streams are fetched through MetadataFetchTask from the item's uri; a uri
                // equal to lastBadHtml shows empty stream info without fetching. Other items read
                // their tags from the asset or the file.
                boolean isLive = audioItem.type.isLiveStream();
                if (isLive) {
                    String html = audioItem.uri;
                    if (this.isNewHtml(html)) {
                        this.pendingTrackItem = audioItem;
                        MetadataDownloadHandler listener = new MetadataDownloadHandler(this, audioItem);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[] { html });
                    } else {
                        this.showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    this.pendingTrackItem = audioItem;
                    TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        this.trackInfoTask = task;
                        try {
                            String name = audioItem.uri;
                            String folder = (this.playlist != null ? this.playlist.folder : null);
                            // Assets are opened under the playlist folder when one is set: folder
                            // "f" and uri "t.mp3" open "f/t.mp3". With no folder, the uri is used
                            // as it is.
                            if (folder != null && !"".equals(folder)) {
                                name = folder + "/" + name;
                            }
                            task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(name) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(this, audioItem));
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                }
            } else if (this.handler != null) {
                // No pending item means there is nothing to describe; the error runnable closes
                // the spinner and shows a toast.
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Receives live stream results. The task and pending item are cleared at once, and the rest
     * runs on the handler: dialog 3 is removed, the title and status text are built, and dialog 2
     * is shown. Example: item "R" with song title "S" gives "R", two line separators, then "S". An
     * info that is null or identical to TrackInfo2.empty() shows the item title alone with blank
     * status. Artist, album and year are blanked.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio288592.this.removeDialog(3);

                    String eol = System.getProperty("line.separator");

                    if (info != null && info != TrackInfo2.empty()) {

                        String showText;
                        if (info.getSongTitle().length() > 0) {
                            showText = audioItem.title + eol + eol + info.getSongTitle();
                        } else {
                            showText = audioItem.title;
                        }

                        Audio288592.this.trackInfoTitle = showText;
                        String onlineText;
                        // online is an int flag; any non-zero value reads as online.
                        if (info.online != 0) {
                            onlineText = Audio288592.this.getString(R.string.metadata_status_online);
                        } else {
                            onlineText = Audio288592.this.getString(R.string.metadata_status_offline);
                        }

                        // The listener counts and the bitrate are boxed into their format
                        // resources, one per line.
                        showText = onlineText + eol +
                                Audio288592.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + eol +
                                Audio288592.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + eol +
                                Audio288592.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + eol +
                                Audio288592.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                        Audio288592.this.trackInfoShoutcast = showText;
                    } else {
                        Audio288592.this.trackInfoTitle = audioItem.title;
                        Audio288592.this.trackInfoShoutcast = "";
                    }

                    Audio288592.this.trackInfoArtist = "";
                    Audio288592.this.trackInfoAlbum = "";
                    Audio288592.this.trackInfoYear = "";

                    Audio288592.this.trackInfoDescription = audioItem.description;
                    Audio288592.this.trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog(2), since onPrepareDialog
                    // fills the dialog only while it is true.
                    Audio288592.this.showingTrackInfo = true;
                    Audio288592.this.showDialog(2);

                    Audio288592.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    // Steps of showTrackInfo that the track-info helpers call on their own: the task and pending
    // item are cleared, the scroll position is reset; the dialog itself is filled from the fields
    // in onPrepareDialog, so nothing is left for the fallback handler here.
    void cancelTrackInfoLoadedCallback() {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
    }

    void populateTrackInfoDialogMap() {
        this.trackInfoScrollY = 0;
    }

    void cancelTrackInfoFallbackHandler() {
    }


    /**
     * Before API 23 there is no write-settings grant to check, so the answer is true; from 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Parks the request, then asks the user to confirm opening the system write-settings screen
     * for this package with request code 50, which onActivityResult picks up. Refusing or
     * cancelling clears the parked values.
     */
    private void requestWriteSettings(int type, int id) {
        this.pendingPermissionType = type;
        this.pendingPermissionValue = id;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
                                Audio288592.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio288592.this.pendingPermissionType = -1;
                                Audio288592.this.pendingPermissionValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio288592.this.pendingPermissionType = -1;
                        Audio288592.this.pendingPermissionValue = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant; a cancel goes
     * to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }


    /**
     * Asks the playlist manager to load this screen's .json file if it is no older than maxAge
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager.action.LOAD",
                null, this, Audio288592_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                "Audio288592_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }


    /**
     * The playlist itself travels through the manager's static setCurrentPlaylist, set before the
     * service is started; the intent carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager.action.SAVE",
                null, this, Audio288592_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                "Audio288592_playlist.json");
        Audio288592_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands the loaded playlist to the service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // A service on an unrelated playlist keeps it, because the method returns before
                // setPlaylist. When the service's playlist isEqualTo this screen's, the index
                // search is skipped.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored current index is trusted only if it points, in the new playlist, at
                    // the item the service is actually playing; otherwise the item is looked up in
                    // the new playlist, first by identity and then by URL, and -1 means it was not
                    // found.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index leaves the new playlist's own current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's playback state lets the rows show whether the current
                // track is playing or paused.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Static, and taking the activity as a parameter, so the background task can call it. True
     * only with a bound cache service, a non-empty uri and an existing file at the path the
     * service assigns to that uri.
     */
    private static boolean isCachedFile(Audio288592 activity, String sourceUri) {
        return (activity.cacheService != null && sourceUri != null && sourceUri.length() > 0 &&
                (new File(activity.cacheService.getFilePath(sourceUri)).exists()));
    }

    /**
     * Restarted on every cache connect and every service state change; cancelling the old task
     * first keeps two passes from writing cache states at once.
     */
    private void updateCacheStates() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Background pass that brings each row's cache entry in line with the disk and the player. The
     * activity's playlist and services are read once at the start, and the loop stops early when
     * cancelled. It returns whether anything changed, so onPostExecute knows whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio288592 activity;

        @Override
        protected final Object doInBackground(Object[] args) {

            boolean changed;

            final Playlist playlist = this.activity.playlist;
            final AudioService audioService = this.activity.audioService;
            final AudioCacheService cacheService = this.activity.cacheService;
            if (playlist != null && cacheService != null) {

                // Both NetworkUtils settings are read once per pass.
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean queueOnWifi = NetworkUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean serviceTrack = playlist.matches(audioService.getPlaylist());
                    // When the service is on another playlist, rows are compared with the empty
                    // item rather than with another screen's track.
                    AudioItem serviceItem = serviceTrack ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {

                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {

                            String url = audioItem.uri;

                            boolean nowPlaying = audioItem.isSameAs(serviceItem);

                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // An entry marked complete loses the flag when its file is gone,
                                // and every complete entry loses it while caching is disabled.
                                // Example: with caching turned off, every complete row is reset
                                // and the pass reports a change.
                                if (cacheItem.complete) {
                                    boolean isCached = cacheEnabled && isCachedFile(this.activity, url);
                                    if (!isCached) {
                                        cacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued row is started without autoplay when NetworkUtils
                                // allows downloads. Otherwise, a row still marked PLAYING or
                                // STREAMING that is not the service's current track on this
                                // playlist is set to STOPPED.
                                if (queueOnWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false, false);
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!nowPlaying || !serviceTrack) {
                                            cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The row the service is on gets STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves its state as it is.
                            if (serviceTrack && nowPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the complete-flag cleanup runs.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            // Clean up complete flag with missing file.
                            if (cacheService.contains(url)) {
                                CacheItem item = cacheService.getItem(url);
                                if (item.complete) {
                                    boolean isCached = cacheEnabled && isCachedFile(this.activity, url);
                                    if (!isCached) {
                                        cacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                }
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
        protected final void onPostExecute(Object result) {

            // Runs on the main thread; a cancelled pass, or one without changes, leaves the list
            // as it is.
            Boolean changed = (Boolean)result;

            if (!this.isCancelled()) {
                if (changed != false && this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void onPause() {
        // The list position and player state are saved on every pause, before the screen can be
        // stopped or destroyed.
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Only expandable playlists react here. An EXPANDED status from the manager restarts
     * expansion, and SAVED reloads the .json file when it is more than a day old; other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio288592_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED){
                this.loadPlaylist(24 * 60 * 60 * 1000); // Refresh if more than one day old.
            }
        }
    }

    @Override
    protected void onStart() {
        // Each start binds the player with a START intent and PLAYER_TYPE 0, binds the cache
        // service, registers the three receivers and redraws the seek bar. The redraw catches up
        // on broadcasts missed while the receivers were unregistered.
        super.onStart();

        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;

            Intent intent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);

        }

        // The cache service is bound alongside; its connection switches to this screen's cache
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receives service broadcasts for state, now-playing text, position, track change and
        // errors.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Receives ringtone result broadcasts.
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Receives playlist manager results; the action names carry the Audio288592 prefix.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared ParentChecker with the "material" argument.
        return Audio288592.parentChecker.isReachable(this, "material");
    }

    /**
     * If the playlist is expandable, it is saved to .json unless the manager is already saving or
     * expanding. Then the cache pass is cancelled, both services are unbound and their flags
     * cleared, and the receivers are unregistered. Finally the blinker is stopped with the time
     * left visible, the cached views are dropped and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio288592_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (this.blinkTask != null) {
            this.blinkTask.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

        this.trackTitleView = null;
        this.seekBar = null;

        this.hideRefreshAction();
    }

    /**
     * The index is stored on the playlist even when nothing can play. The item comes from the
     * adapter, and playback needs both it and a bound service. The service is handed this playlist
     * and sent a play action with the track index; if it is not bound yet, the same intent is used
     * to bind.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if (audioItem != null && this.audioService != null) {

            // Force the service to update its playlist and start from the correct track.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(),
                    null, this, this.audioService.getClass());
            intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);

            this.startService(intent);

            // Have to recreate this after the service is restarted.
            this.trackTitleView = null;

            // The unbound path waits for onServiceConnected to redraw; the bound path redraws the
            // seek bar straight away.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }


    /**
     * Each run copies the service position to the seek bar and the time label. It posts itself
     * again one second later only while the service is still playing, so pausing or stopping ends
     * the loop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio288592.this.audioService != null) {
                if (Audio288592.this.seekBar != null) {
                    int pos = Audio288592.this.audioService.getPosition();

                    if (pos != -1) {
                        Audio288592.this.seekBar.setProgress(pos);
                        Audio288592.this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        Audio288592.this.seekBar.setProgress(pos);
                        Audio288592.this.setCurrentTimeText("0:00");
                    }

                    if (Audio288592.this.audioService.isPlaying()) {
                        Audio288592.this.seekBar.postDelayed(Audio288592.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each value must be written and read
     * under the same constant.
     */
    static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String STATE_LASTBADHTML = "LastBad7Html";
    static final String STATE_SHOWING_TRACKINFO = "ShowingTrackInfo";
    static final String STATE_TRACKINFO_TITLE = "TrackInfoTitle";
    static final String STATE_TRACKINFO_ALBUM = "TrackInfoAlbum";
    static final String STATE_TRACKINFO_ARTIST = "TrackInfoArtist";
    static final String STATE_TRACKINFO_YEAR = "TrackInfoYear";
    static final String STATE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String STATE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    static final String STATE_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
    static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Named preferences file holding the shuffle and repeat modes as enum names; the list position
     * and player state go to getPreferences(MODE_PRIVATE) instead.
     */
    private static final String SHARED_PREFS_TAG = "com.selroren.dsfchgktjigbf.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Both are created in onCreate; the adapter is set by refreshList.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * With a refresh item, the progress view replaces it now; without one, the request is
     * remembered and onCreateOptionsMenu applies it.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress_action_view);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any remembered spinner request.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressWhenReady = false;
    }

    /**
     * The share item is either pinned to the toolbar or removed. The refresh item is kept and
     * remembered only when needRefreshAction is set, and a spinner asked for earlier is shown now.
     * The base three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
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

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = Audio288592.this.getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem perspectiveMenu = menu.findItem(R.id.repeat_mode);
        if (perspectiveMenu != null) {
            SubMenu subMenu = perspectiveMenu.getSubMenu();
            if (subMenu != null) {
                int id;

                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the list state and expands the playlist again. The shuffle entries leave
     * handled false, so they also reach the base class; the repeat entries count as handled only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String text = "";
                // The service's now-playing text is preferred unless it is empty or the no_track
                // string, with the uri added for a remote item. With no service track, the label
                // of the playlist's current item is used. Failing both, the app-label sentence is
                // sent.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(Audio288592.this.getString(R.string.no_track))) {
                        text = Audio288592.this.getString(R.string.listening_to, status);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildTrackLabel(this.playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppInfo.getLabel(this, this.appLabelId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Hands the manager a playlist built only from path, modes and class name, then starts an
     * EXPAND with the four resource array ids and the file name, asking for the result to be
     * saved. The spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio288592_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio288592/playlist_772388_703316_288592";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();

        Audio288592_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288592_track_files);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288592_track_titles);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288592_track_descriptions);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288592_track_types);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288592_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        this.showRefreshAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The first call creates the adapter; later calls swap its playlist. The list then scrolls to
     * the row saved by savePlaylistState, or row 0 if none was saved. A pending start plays the
     * first track only when the service is stopped, or paused on another playlist, so a playing
     * service is left alone.
     */
    private void refreshList() {

        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        this.playlist, R.layout.audio_list_row_audio288592));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences sharedPrefs = this.getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                int index = sharedPrefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if (this.needsRefresh && this.playlist != null && this.audioService != null) {

                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean samePlaylist = this.playlist.matches(servicePlaylist);

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
                this.needsRefresh = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and its current index, or 0 without a playlist.
     * Previous and next go to the service when it is on this playlist; otherwise they only move
     * this playlist's current index and redraw the rows. Tapping repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, and tapping shuffle toggles it.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int id = view.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;

                    Intent intent = new Intent(this.audioService.getPlayAction(),
                            null, this, this.audioService.getClass());
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(),
                            null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();

                    // Update the UI to reflect the new Current track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio288592.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(),
                            null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Update the UI to reflect the new Current track.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio288592.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The stored preference wins, with OFF as its default. The playlist, then the service, then
     * OFF are consulted only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_TAG, 0);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_TAG, 0);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The request code is the parked type from requestSetRingtone, and an empty result array means
     * the prompt was cancelled. The parked values are cleared afterwards for every code, other
     * codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1: {
                // If request is cancelled, the result arrays may be empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays may be empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays may be empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionValue = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the code requestWriteSettings used. If access was granted and a request is parked,
        // requestSetRingtone reruns, and it still checks storage permission.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionValue != -1) {
                    this.requestSetRingtone(this.pendingPermissionType, this.pendingPermissionValue);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The seek bar is looked up anew on each call. It is enabled only while the service holds this
     * playlist; its max is the track duration, and the updater loop starts only during playback. A
     * new listener is attached each time: a user drag seeks the service only for this playlist,
     * but always updates the time label.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if (this.audioService != null && this.isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is refreshed from the service only when the cached view was
                    // dropped, by onStop or playTrackAt.
                    if (this.trackTitleView == null) {
                        this.setStatusText(this.audioService.getNowPlayingText());
                    }
                    int pos = this.audioService.getPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int total = this.audioService.getDuration();
                    if (total != -1) {
                        this.setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && Audio288592.this.audioService != null) {
                            if (Audio288592.this.isServicePlayingPlaylist()) {
                                Audio288592.this.audioService.seekTo(progress);
                            }
                            Audio288592.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                this.updatePlayPauseButtons(this.audioService.isPlaying());

            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * When both buttons exist, exactly one of them is visible; pause shows only when playing is
     * true and the service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && this.isServicePlayingPlaylist());

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Stores the first fully visible row (0 when there is none), the playlist's player state name
     * and its current index, committing synchronously; refreshList reads listIndex back.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences sharedPrefs = this.getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled, and the service reference is dropped.
        super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;

        this.audioService = null;
    }

    /* AUDIO EVENTS */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service is on this screen's playlist. A state change
     * adjusts the controls for that state, then redraws the rows and starts a cache pass. Position
     * and text changes update their views, and errors replace the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (Audio288592.this.isServicePlayingPlaylist()) {

                if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
                    intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing:
                            if (Audio288592.this.audioService != null) {
                                Audio288592.this.setStatusText(Audio288592.this.audioService.getNowPlayingText());
                            }
                            Audio288592.this.updatePlayPauseButtons(true);

                            if (Audio288592.this.blinkTask != null && Audio288592.this.currentTimeView != null) {
                                // Stop the blinker and show the view.
                                Audio288592.this.blinkTask.stop();
                                Audio288592.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio288592.this.seekBar != null) {
                                Audio288592.this.seekBar.setProgress(0);
                            }
                            Audio288592.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (Audio288592.this.seekBar == null) {
                                Audio288592.this.seekBar = (SeekBar)Audio288592.this.findViewById(R.id.seekbar);
                            }
                            if (Audio288592.this.seekBar != null) {
                                Audio288592.this.seekBar.setProgress(0);
                            }
                            Audio288592.this.setCurrentTimeText("0:00");
                            Audio288592.this.updatePlayPauseButtons(false);

                            if (Audio288592.this.blinkTask != null && Audio288592.this.currentTimeView != null) {
                                // Stop the blinker and show the view.
                                Audio288592.this.blinkTask.stop();
                                Audio288592.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // On stop, a real status line is blanked; null or the no_track text is
                            // left as it is.
                            if (Audio288592.this.statusText == null ||
                                    Audio288592.this.statusText.equals(Audio288592.this.getString(R.string.no_track))) {

                            } else {
                                Audio288592.this.setStatusText("");
                            }
                            break;
                        case Playing:
                            Audio288592.this.updateSeekBar();
                            Audio288592.this.updatePlayPauseButtons(true);

                            if (Audio288592.this.blinkTask != null && Audio288592.this.currentTimeView != null) {
                                // Stop the blinker and show the view.
                                Audio288592.this.blinkTask.stop();
                                Audio288592.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Audio288592.this.updatePlayPauseButtons(false);

                            if (Audio288592.this.blinkTask != null) {
                                Audio288592.this.blinkTask.start();
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Audio288592.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    Audio288592.this.updateCacheStates();
                } else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio288592.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
                        Audio288592.this.seekBar.setProgress(seekPosition);
                        Audio288592.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Non-empty text arriving while the
                    // service is stopped is blanked if a real status is already shown. Example:
                    // stopped, with status "A" and new text "B", gives "".
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio288592.this.getString(R.string.no_track);
                    }
                    else {
                        if (Audio288592.this.audioService != null) {
                            if (Audio288592.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (!(Audio288592.this.statusText == null ||
                                        Audio288592.this.statusText.equals(Audio288592.this.getString(R.string.no_track)))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    Audio288592.this.setStatusText(nowPlayingText);
                } else if (!"com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)
                        && "com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
                    // ERROR broadcasts replace the status text when they carry a message;
                    // TRACK_CHANGED passes the filter but changes nothing here.
                    String error = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
                    if (error != null) {
                        Audio288592.this.setStatusText(error);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED both take the manager's current
     * playlist, apply the stored modes, sync it into the service and refresh the list; only LOADED
     * also writes the .json file and updates the seek bar and blinker. NOT_LOADED falls back to
     * expansion, and an ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced, so it compares the service with the
                // previous playlist; a service with no playlist counts as this screen's.
                boolean isServicePlaylist = (Audio288592.this.audioService != null &&
                        ((Audio288592.this.audioService.getPlaylist() == null ||
                                Audio288592.this.audioService.getPlaylist().matches(Audio288592.this.playlist))));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistToLoad = Audio288592_PlaylistManager.getCurrentPlaylist();
                if (playlistToLoad != null) {

                    Audio288592.this.playlist = playlistToLoad;

                    Audio288592.this.playlist.repeatMode = repeatMode;
                    Audio288592.this.playlist.shuffleMode = shuffleMode;

                    Audio288592.this.syncServicePlaylist(Audio288592.this.playlist);

                    Audio288592.this.refreshList();
                    Audio288592.this.updateShuffleIndicator(Audio288592.this.getShuffleMode());
                    Audio288592.this.updateRepeatIndicator(Audio288592.this.getRepeatMode());

                    // Always store .json file for offline use.
                    Audio288592.this.savePlaylistToFile();

                    // A service that was on the old playlist is handed the new one again after
                    // syncing.
                    if (isServicePlaylist) {
                        Audio288592.this.audioService.setPlaylist(Audio288592.this.playlist);
                        Audio288592.this.audioService.startIndex = 0;
                    }

                    Audio288592.this.updateSeekBar();

                    // A paused service restarts the blinker, since the seek bar redraw above does
                    // not.
                    boolean servicePaused = (Audio288592.this.audioService != null &&
                            Audio288592.this.isServicePlayingPlaylist() &&
                            Audio288592.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused);

                    if (servicePaused) {
                        if (Audio288592.this.blinkTask != null) {
                            Audio288592.this.blinkTask.start();
                        }
                    }
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                Audio288592.this.expandPlaylist();
            } else if ("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isServicePlaylist = (Audio288592.this.audioService != null &&
                        ((Audio288592.this.audioService.getPlaylist() == null ||
                                Audio288592.this.audioService.getPlaylist().matches(Audio288592.this.playlist))));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistToLoad = Audio288592_PlaylistManager.getCurrentPlaylist();
                if (playlistToLoad != null) {

                    Audio288592.this.playlist = playlistToLoad;

                    Audio288592.this.playlist.repeatMode = repeatMode;
                    Audio288592.this.playlist.shuffleMode = shuffleMode;

                    Audio288592.this.syncServicePlaylist(Audio288592.this.playlist);

                    Audio288592.this.refreshList();
                    Audio288592.this.updateShuffleIndicator(Audio288592.this.getShuffleMode());
                    Audio288592.this.updateRepeatIndicator(Audio288592.this.getRepeatMode());

                    if (isServicePlaylist) {
                        Audio288592.this.audioService.setPlaylist(Audio288592.this.playlist);
                        Audio288592.this.audioService.startIndex = 0;
                    }

                }

                // The spinner is hidden even when the manager had no playlist to hand over.
                Audio288592.this.hideRefreshAction();
            } else if ("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A null status is ignored; only ERROR_EXPANDING gets a response, which hides the
                // spinner that expandPlaylist showed.
                String statusName = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio288592.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the activity's title string.
        return getString(R.string.Audio288592_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A {@link TrackInfoCallback} that fills in the track info of an {@link AudioItem} and shows the track info dialog.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        private final Audio288592 audio;
        private final AudioItem item;

        TrackInfoLoadedCallback(final Audio288592 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            // Fill in the track details (empty if none were loaded) and display the track info dialog.
            audio.removeDialog(3);

            // Clearing the task and pending item first means a later cancel of dialog 3 finds
            // nothing to stop.
            audio.cancelTrackInfoLoadedCallback();
            audio.trackInfoTitle = item.title;
            if (info != null) {
                audio.trackInfoArtist = info.artist;
                audio.trackInfoAlbum = info.album;
                audio.trackInfoYear = info.year;
            }
            else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            // The shoutcast text is always blank; info supplies only artist, album and year.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            // The scroll offset is reset, so the new dialog opens at the top.
            audio.populateTrackInfoDialogMap();
            // As in showTrackInfo, showingTrackInfo is set before showDialog(2), because
            // onPrepareDialog fills the dialog only while it is true.
            audio.showingTrackInfo = true;
            audio.cancelTrackInfoFallbackHandler();
            audio.showDialog(2);
        }
    }

    /**
     * Shows the track info dialog for an {@link AudioItem} with only the item's own details filled in.
     */
    static final class TrackInfoFallbackRunnable implements Runnable {
        private final Audio288592 audio;
        private final AudioItem item;

        TrackInfoFallbackRunnable(final Audio288592 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Display the track info dialog without any loaded track details.
            audio.removeDialog(3);

            audio.cancelTrackInfoLoadedCallback();
            audio.cancelTrackInfoFallbackHandler();
            // The title and description come from the item; every other section is blank, so
            // onPrepareDialog hides it.
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.populateTrackInfoDialogMap();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    /**
     * Tells the user that the track info could not be loaded.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        private final Audio288592 audio;

        TrackInfoErrorRunnable(final Audio288592 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Display a toast notification.
            audio.removeDialog(3);

            // The spinner is removed before this toast is shown.
            final Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
