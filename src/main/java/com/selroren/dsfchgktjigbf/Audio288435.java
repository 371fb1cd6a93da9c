/*
 * Runs a music screen that lists a playlist in a RecyclerView, mirrors a bound playback service in
 * a control bar, and sends play, pause, seek and mode requests to that service. A separate manager
 * service loads the playlist or builds it from resources. It hands the result back through a
 * static slot and a broadcast, which PlaylistManagerReceiver turns into a list refresh and a sync
 * of the service's playlist. A second bound service keeps download and cache state per track, and
 * CacheSyncTask brings it in line after each state-change broadcast and when that service
 * connects. Track details come from background metadata tasks that fill two managed dialogs, and
 * context menu actions set a track as ringtone, notification or alarm sound once the
 * write-settings and storage permissions are granted. Receivers and both service bindings are set
 * up in onStart and released in onStop.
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity showing a playlist of tracks.
 */
public class Audio288435 extends AndromoActivity implements View.OnClickListener,
                                                              PlaylistAdapter.ItemClickListener,
                                                              PlaylistAdapter.TrackContextMenuListener {
    private static boolean initialized = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar color reported by onToolbarSwatchReady, which also paints the control bar with
     * it.
     */
    private int toolbarSwatch;
    /**
     * Text last written to the title view by setTrackTitle. It is kept across rotation under
     * "StatusText", and the Stopped and now-playing handlers compare it with the no-track string
     * before blanking the title.
     */
    private String statusText;
    /**
     * Null until playbackConnection first connects, and set back to null in onDestroy. It is not
     * cleared in onStop or on disconnect.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while the receiver is registered: onStart creates and registers it only
     * when null, and onStop unregisters it and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cacheConnection's connect callback until onStop unbinds or the service
     * disconnects. onStart binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Bound cache service. While it is null, the download and delete menu actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Registered and cleared together with audioServiceReceiver, following the same
     * null-means-unregistered rule.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The cache sync currently in flight. updateCacheStates cancels it before starting a new one,
     * and onStop cancels it and drops it.
     */
    private Audio288435.CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text. It is saved while dialog 2 shows, reapplied after
     * each fill by a posted scrollTo, and reset to 0 when new info arrives.
     */
    int scrollY;
    /**
     * The track* fields are what dialog 2 displays. showTrackInfo or the file metadata callback
     * sets them, and they are saved across rotation so the dialog can be refilled.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose details are being fetched. It is set just before showDialog(3) and cleared when
     * the fetch ends, fails or is cancelled. On restore, a non-null value makes onCreate treat the
     * info dialog as showing.
     */
    AudioItem gettingTrackItem;
    /**
     * Running metadata task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the stream metadata error callback, compared with a stream URI in isNewSource,
     * and saved across rotation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track resources must be expanded by the
     * manager service. It gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList can start track 0, and so can the next service connection.
     * onCreate resets it to false, and each of those paths clears it after acting.
     */
    private boolean pendingRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The menu's refresh action. It is null before the menu is built, or when needRefreshAction
     * removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem did not exist yet. onCreateOptionsMenu
     * starts the spinner when it is true, and it is saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action. It is set for expandable playlists and
     * saved across rotation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should show its content. The dialog's OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist on screen. After playbackConnection adopts the service's matching list, this can be
     * the same object the service holds.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * String resource id of the app label, -1 until onCreate resolves it. It supplies the fallback
     * share text.
     */
    int appNameId = -1;
    /**
     * pendingRequestCode and pendingPosition carry a set-as request across the permission round
     * trips: code 1 ringtone, 2 notification, 3 alarm, plus the list row. -1 means nothing is
     * pending, and each path that finishes, declines or cancels resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Overwritten from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * activeColor and inactiveColor start with this value and are replaced by applyTheme, which
     * onCreate calls. The inactive color is derived from the active one.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is raised just before bindService and serviceBound once the connection
     * arrives. Together they stop onStart from issuing a second bind while one is in flight, and
     * onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches read both when the track context menu is built and when one of its entries
     * is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility that blinkTimer applies to the current-time label on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posts run on the main thread. Dialog work from
     * metadata callbacks goes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int rotation = -1;

    /**
     * While playback is paused, each tick flips the current-time label between visible and
     * invisible. Stopping the timer leaves the label as it was, so every stop site in this class
     * sets it VISIBLE again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label may not have been looked up yet; ticks before then do nothing and leave
            // blinkVisible unchanged.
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

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A swatch of -1 leaves the control bar color alone. textSwatch goes to applyTheme, where -1
     * means the color is resolved from the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textSwatch) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyTheme(textSwatch);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (artist, album, year)" from only the non-empty parts, appends the URI for
     * remote items, and uses the URI alone when there is no title. The result is wrapped in the
     * listening_to format. Example: title "Song", no artist, album "LP", year "1999" gives "Song
     * (LP, 1999)", and a remote item with URI "u" then reads "Song (LP, 1999) u". A null item
     * formats an empty string.
     */
    private String nowPlayingText(AudioItem playingItem) {
        String result = "";

        if (playingItem != null) {
            result = playingItem.title;
            if (result != null && result.length() > 0) {
                String artist = playingItem.artist;
                String album = playingItem.album;
                String year = playingItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one detail exists. ", " goes only
                // between parts that are present, so year alone gives "Song (1999)".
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
                // Reached only with a non-empty title, so the URI is always separated from it by a
                // space.
                if (playingItem.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += playingItem.uri;
                }
            } else if (playingItem.uri != null && playingItem.uri.length() > 0) {
                result = playingItem.uri;
            } else {
                result = "";
            }
        }

        return getString(R.string.listening_to, result);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the action bar menu. Share is shown as an always-visible action when enabled and
     * removed otherwise. The refresh action is kept only when needRefreshAction is set, and a
     * spinner requested earlier is started as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareSubmenu = menu.findItem(R.id.share);
            if (shareSubmenu != null) {
                shareSubmenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareSubmenu != null) {
                    shareSubmenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareSubmenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // refreshItem must be assigned before startRefreshAnimation runs, or that call would
            // only defer the spinner again instead of installing it.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * Runs before each display of the menu and checks the submenu entries that match the stored
     * shuffle and repeat modes. The checked state therefore follows changes made from the control
     * bar as well.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                // Any mode other than SEQUENTIAL maps to the "on" entry.
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleMenuItem = shuffleSubmenu.findItem(itemId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;

                // OFF and any unknown mode both select the "off" entry.
                switch (mode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatMenuItem = repeatSubmenu.findItem(itemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Saves the scroll position first, then asks the manager to rebuild the playlist from
            // the track resources. The new list arrives later as a PLAYLIST_EXPANDED broadcast.
            case R.id.refresh:
                savePositionInternal();
                expandPlaylist();
                audioEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The share text is picked in order: the service's now-playing text, then the
            // on-screen current item through nowPlayingText, then the app label.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // The no_track placeholder is left out, so the service text is used only when
                    // it names a real track.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    // Remote items also get their URI, separated by a space when there is already
                    // text.
                    if (playingItem != null && playingItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = nowPlayingText(currentItem);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getLabel(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;

            // Only shows a toast; the list is not scrolled.
            case R.id.goto_current_track:
                String title = getString(R.string.no_current_track);
                Toast.makeText(this, title, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle cases leave handled false, so after the mode change
            // super.onOptionsItemSelected also receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat cases act only with a playlist loaded; without one, the item falls
            // through to super unchanged.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // Counts as handled even when no service is connected and nothing is sent.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Binds both services and registers the three receivers, each only if not already done, then
     * refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The serviceBinding flag covers the gap between bindService and onServiceConnected, which
        // is where serviceBound becomes true.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound alongside; its connection switches to this screen's cache
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, so a second onStart without an
        // onStop does not register it twice.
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
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start audioService is still null here, so this call disables the seek bar.
        // playbackConnection calls updateSeekBar again once the service is connected.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, then releases in turn the sync task, both bindings, the
     * receivers and the blinking label. onStart sets them all up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio288435_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // The sync task reads this activity's fields from a background thread. Cancelling it marks
        // the task cancelled, and its loop checks isCancelled before each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding is cleared together with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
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

        // Stopping the timer can leave the label hidden, so it is forced visible here.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Both views are looked up again on next use. With titleView null, the next updateSeekBar
        // also rewrites the title from the service's now-playing text.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Sets activeColor to the given text color, or to the toolbar theme's text color when the
     * argument is -1. inactiveColor becomes the theme's secondary color derived from it, or equals
     * it when the theme attribute is missing. Playback controls and times get the active tint; the
     * shuffle and repeat icons get the inactive tint until updateIndicators repaints them per
     * mode.
     */
    private void applyTheme(int attributeTextColor) {
        // With -1 and no toolbar theme, activeColor keeps whatever value it had before.
        if (attributeTextColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            activeColor = attributeTextColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Returns true for a non-null URI that differs from lastBadHtml, and false for null. Example:
     * once lastBadHtml holds "s", isNewSource("s") is false, and onPrepareDialog shows empty info
     * without fetching.
     */
    private boolean isNewSource(String url) {
        boolean result = false;
        if (url != null && !url.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * Counts the device as a phone unless telephony reports PHONE_TYPE_NONE. A missing
     * TelephonyManager also counts as a phone.
     */
    private boolean isPhone() {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * Stores the first fully visible row in this activity's private preferences; NO_POSITION is
     * stored as 0. With a playlist it also stores the player state name and current index.
     * refreshList reads "listIndex" back, and commit writes synchronously.
     */
    private void savePositionInternal() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True only when both the service and a playlist exist and the service's playlist matches the
     * one on screen. Control updates, seeking and broadcast handling are gated on it.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.matches(servicePlaylist);
        }

        return result;
    }

    /**
     * Code 50 is what requestWriteSettings uses when it opens the system screen. If write access
     * was granted there and a request is still pending, setAsWithPermission resumes it, which
     * checks storage permission next. Otherwise both pending fields are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        setAsWithPermission(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the method returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Stores the request, then asks the user for permission. OK opens the system write-settings
     * screen for this package, and the answer comes back through onActivityResult with code 50.
     * The negative button, any other button or a dismissal clears the pending fields.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog attaches this one listener to both buttons, so the which
                // argument tells them apart.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Builds a playlist carrying path, modes and this class name, and stores it in the manager's
     * static slot before the intent is sent. The EXPAND intent passes the four track resource
     * arrays and the file name, and asks the manager to save after expanding. The outcome arrives
     * as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio288435_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio288435/playlist_772388_703316_288435";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Playlist pl = expander.build();
        Audio288435_PlaylistManager.setCurrentPlaylist(pl);

        playlistIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288435_track_files);
        playlistIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288435_track_titles);
        playlistIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288435_track_descriptions);
        playlistIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288435_track_types);
        playlistIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288435_playlist.json");
        playlistIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        // The spinner keeps running until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved playlist file, passing the age limit as an extra. The
     * manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver
     * expand from resources instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent playlistIntent = new Intent("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager.action.LOAD", null, this, Audio288435_PlaylistManager.class);
        playlistIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288435_playlist.json");
        playlistIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(playlistIntent);
    }

    /**
     * The first call creates the adapter, with this activity as item-click and context-menu
     * listener; later calls swap the new playlist into the existing adapter. The list then scrolls
     * back to the row saved by savePositionInternal, or row 0.
     */
    private void refreshList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this,
                        this, this,
                        playlist, R.layout.audio_list_row_audio288435));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int position = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // Starting track 0 here only happens when a refresh was pending and the service is
            // stopped, or paused on another list. && binds tighter than ||, so samePlaylists
            // affects only the paused case.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylists = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylists) {
                    playTrack(0);
                }

                // Cleared whether or not a track was started, so a pending refresh is attempted
                // once.
                pendingRefresh = false;
            }
        }
    }

    /**
     * Negative positions are ignored. Any other row starts playing through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            audioEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries its action code as group id and the row position as item id, and
     * onContextItemSelected reads both back. Example: the ringtone entry for row 4 is group 1, id
     * 4. An invalid position leaves the menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // The track-info entry appears only when the row has an item; without one the header
            // falls back to a generic title.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when ringtones are enabled and the device has
            // telephony. Notification and alarm depend only on their switches.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        // The item id is the row position as added in onCreateTrackContextMenu, and the group id
        // picks the action.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Cases 1 to 3 need write-settings access first. With it, setAsWithPermission
                // checks storage permission next; without it, requestWriteSettings asks, and
                // onActivityResult resumes the request. The entry counts as handled even when its
                // switch is off.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    result = true;
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    result = true;
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    result = true;
                    break;

                // Shares the row's nowPlayingText as plain text. A missing playlist or item shows
                // an error toast instead of opening the chooser.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem itemToShare = playlist.getItem(position);
                            if (itemToShare != null) {
                                String text = nowPlayingText(itemToShare);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getLabel(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    result = true;
                    break;

                // Stores the row's item and opens progress dialog 3. onPrepareDialog then starts
                // the metadata fetch for gettingTrackItem.
                case 6:
                    if (playlist != null) {
                        AudioItem mediaItem = playlist.getItem(position);
                        if (mediaItem != null) {
                            mediaItem.type.isLiveStream();
                            gettingTrackItem = mediaItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;

                // Cases 11 and 12 download a downloadable, non-live item, through the bound cache
                // service or, when it is not bound, by starting AudioCacheService with a DOWNLOAD
                // intent. They differ in the last download argument and the AUTOPLAY extra: true
                // for 11, false for 12.
                case 11:
                    if (playlist != null) {
                        AudioItem mediaItem = playlist.getItem(position);
                        if (mediaItem != null && mediaItem.isDownloadable() && !mediaItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(mediaItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", mediaItem.uri);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            audioEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem mediaItem = playlist.getItem(position);
                        if (mediaItem != null && mediaItem.isDownloadable() && !mediaItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(mediaItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", mediaItem.uri);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;

                // Cancelling a download needs the bound service; there is no intent fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem mediaItem = playlist.getItem(position);
                        if (mediaItem != null) {
                            cacheService.cancelDownload(mediaItem.uri);
                        }
                    }
                    result = true;
                    break;

                // Cases 14 and 15 both play the row, exactly like a tap.
                case 14:
                    playTrack(position);
                    audioEvent();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                case 15:
                    playTrack(position);
                    audioEvent();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                // Pause is sent only when the service is playing this list and the row is its
                // current track. startIndex is reset and autoplay turned off first.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                        if (playingPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    result = true;
                    break;

                // Same conditions and preparation as pause, but sends the stop action.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                        if (playingPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    result = true;
                    break;

                // Rewinds a row. For the current track of the playing list, the service seeks to 0
                // and the cached progress is zeroed. For other rows only the cached progress is
                // zeroed, and only when the cache service is bound. The list is redrawn whenever
                // something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean needRefresh = false;

                        if (playingPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            needRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            needRefresh = true;
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;

                // Deletes the row's cached file, through the bound service or with a DELETE intent
                // when not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem mediaItem = playlist.getItem(position);
                        if (mediaItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(mediaItem.uri);
                            } else {
                                Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", mediaItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
            }
        }

        // A position of -1 or an unknown group is left to the superclass.
        if (!result) {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Inflates the control bar, wires its buttons and the list, and restores saved state. It then
     * either asks the manager for the playlist or builds it directly from resources. Theme colors
     * are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio288435_activity_title);

        // The music_controls stub is replaced by the music_controls layout; if inflation yields
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updateControls toggles their visibility often.
        // The other buttons only need a click listener.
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
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        // The layout must contain the recycler; several methods call it without a null check.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getLabelId(this);
        }

        boolean wasShowingTrackInfo = false;

        // These keys must match the ones written in onSaveInstanceState, including the spelling
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in progress at rotation counts as showing track info.
            wasShowingTrackInfo = (gettingTrackItem != null ? true : showingTrackInfo);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service is connected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // While the manager is already loading or expanding, no second request is made here.
        boolean reloadPlaylist = !Audio288435_PlaylistManager.isLoadingOrExpanding(this);
        if (reloadPlaylist) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio288435_track_types, R.array.Audio288435_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 0 when restoring with track info involved, and one day
                // otherwise: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAge = (wasShowingTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio288435/playlist_772388_703316_288435";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio288435_track_files,
                        R.array.Audio288435_track_titles,
                        R.array.Audio288435_track_descriptions,
                        R.array.Audio288435_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is recomputed; a
            // restored start keeps the flags read above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio288435_track_types, R.array.Audio288435_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the spinner for an expand that is already running.
            if (Audio288435_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout =  (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Passing -1 takes colors from the toolbar theme until a swatch arrives through
        // onToolbarSwatchReady.
        applyTheme(-1);

    }

    /**
     * Saves scroll position and player state each time the screen leaves the foreground, so
     * refreshList can restore the row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePositionInternal();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes the track-info, spinner and playlist flags that onCreate reads back under the same
     * keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is in progress, so its absence restores as null.
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the dialog only while it shows. Otherwise the key is not
        // written, and onCreate reads back 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels any metadata fetch and drops the service reference. Unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;
    }

    /**
     * For expandable lists the manager's status decides what happens on return: EXPANDED expands
     * again, SAVED reloads with a one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio288435_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles the control-bar buttons. Transport actions go to the service as intents, while
     * shuffle and repeat change stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Hands the on-screen list to the service and asks it to play the playlist's current
            // index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", (playlist == null ? 0 : playlist.getCurrentIndex()));
                    serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    audioEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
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
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
                // new mode.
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

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads the mode stored under "PLAYLIST_MODE" in the shared preference file that
     * setShuffleMode writes, defaulting to SEQUENTIAL. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not in the enum.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            result = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same scheme for repeat, under "REPEAT_MODE" with OFF as default. setRepeatMode writes the
     * value.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            result = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Repaints both indicators from the stored modes rather than from the playlist or the service.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio288435_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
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

    /**
     * Codes 1 to 3 come from setAsWithPermission and pick the ringtone type, and pendingPosition
     * picks the row. Denied or empty results do nothing. Both pending fields are cleared after any
     * result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Records the request, then makes sure storage permission is held before starting the ringtone
     * work.
     */
    private void setAsWithPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // True when the user declined before. An explanation dialog comes first, and OK
            // requests the permission with the stored pendingRequestCode.
            boolean canRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (canRationale) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio288435.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = - 1;
                        pendingPosition = - 1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // The answer arrives in onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held, so work starts at once. Codes map to 1 ringtone, 2
            // notification, 3 alarm; any other code does nothing.
            switch (requestCode) {
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Marks the row current in the playlist, then fetches the item through the adapter; without an
     * adapter or an item there, nothing is sent. With a service, the play intent carries the row
     * as track index, after the list is handed over with startIndex 0 and autoplay off.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem mediaItem = null;
        if (adapter != null) {
            mediaItem = adapter.getItem(position);
        }

        if (mediaItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                // With titleView cleared, the next updateSeekBar rewrites the title from the
                // service.
                titleView = null;
                // When not bound, the play intent is reused to bind, and the connection callback
                // refreshes the bar. When bound, the bar is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the row holds an item, the item
     * is not a live stream, and the device is a phone unless the type is notification or alarm. On
     * success SetRingtoneService receives the item, the playlist folder and the type. Each failure
     * shows its own toast, naming the type through typeName where the message needs it.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem mediaItem = null;
                if (playlist.isValidIndex(position)) {
                    mediaItem = playlist.getItem(position);
                }

                if (mediaItem != null) {
                    if (mediaItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", mediaItem);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels and throws for anything else. The callers in
     * this class pass only those three.
     */
    private String typeName(int ringtoneType) {
        String result = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * Id 2 is the track-info dialog and id 3 an indeterminate progress dialog shown during a
     * fetch; other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in a field for onPrepareDialog and onSaveInstanceState.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                       .setTitle(R.string.track_info_dialog_title)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK or a dismissal clears the flag, so the next onPrepareDialog
                                // leaves the view unfilled.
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
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Back cancels the running task and clears the item. removeDialog then discards the
            // dialog instead of keeping it for reuse.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before each display of a managed dialog. Case 2 fills the info view from the track
     * fields; case 3 starts the fetch for gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    View scrollView;
                    TextView textView;
                    View heading;
                    View line;
                    TextView album_text;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        if (trackTitle != null && trackTitle.length() > 0) {
                            textView.setText(trackTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section shows its heading, divider line and text together when
                    // the value is non-empty, and hides all three otherwise.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    album_text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (album_text != null) {
                            album_text.setText(trackAlbum);
                            album_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (album_text != null) {
                            album_text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll restore happens only in the description branch. The scrollTo
                            // is posted so it runs after the new text has been laid out.
                            scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final View scrollerView = scrollView;

                                scrollerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollerView.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Callbacks capture this local copy, so a later change to gettingTrackItem does
                // not change which item a result is shown for.
                final AudioItem gettingItem = gettingTrackItem;

                if (gettingItem != null) {
                    // Live streams get server status from MetadataFetchTask. A source equal to
                    // lastBadHtml skips the fetch and shows empty info.
                    if (gettingItem.type.isLiveStream()) {
                        if (isNewSource(gettingItem.uri)) {
                            gettingTrackItem = gettingItem;
                            MetadataFetchTask.DownloadListener trackInfoReceiver = new MetadataFetchTask.DownloadListener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo) {
                                    // showTrackInfo does its own posting to the handler, so this
                                    // callback can call it directly.
                                    showTrackInfo(gettingItem, trackInfo);
                                }

                                @Override
                                public void onError(String html, int errorCode) {
                                    // Only codes -3 and -1 (no status page) are remembered
                                    if (errorCode == -3 || errorCode == -1) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            // The task is kept in trackInfoTask so the progress dialog's cancel
                            // can stop it.
                            MetadataFetchTask streamTask = new MetadataFetchTask(trackInfoReceiver);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{gettingItem.uri});
                        } else {
                            showTrackInfo(gettingItem, TrackInfo2.empty());
                        }
                    } else {
                        gettingTrackItem = gettingItem;

                        TrackInfoCallback metadataReceiver = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // The track's own tags fill artist, album and year. A track that
                                // can't be read gives no info, which a toast tells.
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                Audio288435.this.removeDialog(3);
                                if (trackInfo == null) {
                                    Toast.makeText(Audio288435.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                trackTitle = gettingItem.title;
                                trackArtist = trackInfo.artist;
                                trackAlbum = trackInfo.album;
                                trackYear = trackInfo.year;
                                trackShoutcast = "";
                                trackDescription = gettingItem.description;
                                scrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        // Assets are opened through the AssetManager and passed as a file
                        // descriptor; other tracks go to FileMetadataTask by URI.
                        if (gettingItem.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(metadataReceiver);
                            trackInfoTask = task;
                            try {
                                String assetName = gettingItem.uri;
                                String parentFolder = (playlist != null ? playlist.folder : null);
                                // A non-empty playlist folder is prefixed: folder "music" and URI
                                // "a.mp3" open "music/a.mp3". A null or empty folder leaves the
                                // name unchanged.
                                if (parentFolder != null && !"".equals(parentFolder)) {
                                    assetName = parentFolder + "/" + assetName;
                                }
                                AssetFileDescriptor filedescr = getAssets().openFd(assetName);
                                task.execute(new AssetFileDescriptor[]{filedescr});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio288435.this.removeDialog(3);
                                            TrackInfo2 trackInfo = TrackInfo2.empty();
                                            showTrackInfo(gettingItem, trackInfo);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(metadataReceiver);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{gettingItem.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio288435.this.removeDialog(3);
                        }
                    });
                }
                break;

            default:
        }
    }

    /**
     * Clears the fetch state, then does all dialog work on the handler's thread. It builds the
     * title and a status block from stream info, or uses the item alone when there is none, blanks
     * artist, album and year, and opens dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio288435.this.removeDialog(3);

                    // Compared by reference with the instance returned by TrackInfo2.empty().
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            // The item title and the stream's song title are joined with two line
                            // separators: item "Station", song "Tune" shows "Station", a blank
                            // line, then "Tune".
                            trackTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
                        } else {
                            trackTitle = audioItem.title;
                        }

                        // Five lines: online or offline (from online != 0), current and unique
                        // listeners, peak listeners, max listeners and bitrate.
                        trackShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine
                                               + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine
                                               + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine
                                               + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine
                                               + getString(R.string.metadata_bitrate, trackInfo.bitrate);

                    } else {
                        trackTitle = audioItem.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewSource(audioItem.uri);
                }
            });
        }
    }

    /**
     * Finds the label on first use and keeps it in a field for later calls.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Puts the list in the manager's static slot before starting the SAVE service with the file
     * name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager.action.SAVE", null, this, Audio288435_PlaylistManager.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288435_playlist.json");
        Audio288435_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Records the text in statusText even when the view is missing, so it is still saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Applies the mode to the service, the on-screen list and the icon, then stores it for
     * getRepeatMode. A toast appears only when a message is given; the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageIfRepeat) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (messageIfRepeat != null && messageIfRepeat.length() > 0) {
            showToast(messageIfRepeat);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageIfShuffle) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // SHUFFLE reorders the on-screen list. SEQUENTIAL only sets the mode; no reordering
            // happens here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Without a playlist here the service's list is always shuffled; otherwise only
                // when hasSameOrder reports a different order.
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        // As with repeat, the icon is repainted and the mode stored for getShuffleMode, with a
        // toast only when a message is given.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (messageIfShuffle != null && messageIfShuffle.length() > 0) {
            showToast(messageIfShuffle);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the active tint, and ALL_TRACKS the plain icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the active tint. The other modes reset
     * the drawable and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The shared Toast is created on first use with empty text. Each call sets new text and shows
     * it again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio288435.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same click listener serves both buttons, so callers must switch on which. The cancel
     * listener covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Looks the seek bar up on every call because onStop nulls it. The bar is enabled only while
     * the service plays this list. Then max is set to the duration, position and times are shown,
     * with -1 read as 0 and "0:00", and progressRunnable is scheduled after 1000 ms if playing.
     * The change listener is replaced on each call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // titleView null means the title was reset by onStop or playTrack, so it is
                    // rewritten from the service.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Programmatic setProgress calls arrive with
                        // fromUser false, so they are not sent back to the service.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Ignored.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Ignored.
                    }
                });
                // Play and pause visibility follow the service's current playing state.
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Installs the spinner as the refresh item's action view when the item exists; otherwise it
     * raises startProgressWhenReady for onCreateOptionsMenu to act on.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action_view);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and clears any deferred request, so a later menu build does not start
     * it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // The service's current playlist decides how the new one's index and state are
            // prepared before the handover.
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist simply receives the new one.
            if (servicePlaylist != null) {
                // The early return only fires when the service holds a third playlist that is
                // neither the on-screen one nor the new one; in that case the service is left
                // untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only while the item at it in the new
                    // list is the track the service reports as current. Otherwise the track is
                    // looked up in the new list, first as the same item and then by URL, so a
                    // reloaded list whose items were rebuilt still finds it.
                    if (position == -1 || !AudioItem.areSame(newPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            position = newPlaylist.indexOf(trackItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // The index is applied only when valid; otherwise the new list keeps its own
                    // current index. Example: the service's track found at row 3 in the new list
                    // gives setCurrentIndex(3).
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list copies the service's playback state, including when the service's
                // list equals the on-screen one.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Except for the early return above, the new list always reaches the service with
            // startIndex reset.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies playback broadcasts to the controls, title and list, but only while the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
                    // The state arrives as an enum name; Enum.valueOf throws for a name that is
                    // not a PlaybackState.
                    String stateStr = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");

                    intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops blinking, and
                        // resets bar and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // updateSeekBar sets the max for the new track and schedules the
                        // once-a-second progress updates.
                        case Playing:
                            updateSeekBar();
                            updateControls(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and starts the time label blinking.
                        case Paused:
                            updateControls(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // The bar may have been nulled in onStop, so it is looked up again.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updateControls(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked unless it already shows the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // After any state change, rows are redrawn and cache states are synced again.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    updateCacheStates();
                } else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track placeholder. While stopped, real text is
                    // blanked unless the title currently shows the placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title; a null message leaves it as it is.
                    String mediaTitle = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");

                    if (mediaTitle != null) {
                        setTrackTitle(mediaTitle);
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
     * Pause is visible only when playing and the service plays this list; otherwise play is
     * visible. Both buttons are looked up on first use.
     */
    private void updateControls(boolean playing) {
        boolean start = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (start) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (start) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the manager's replies: a loaded or expanded list replaces the on-screen one, a
     * missing saved list triggers an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is captured before playlist is replaced below, because afterwards matches
                // would compare against the new list. A service with no playlist at all counts as
                // playing this one, so it is handed the loaded list too.
                boolean playingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // Modes are read from preferences and overwrite whatever modes the loaded list
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The list is taken from the manager's static slot; a null slot leaves the screen
                // unchanged.
                Playlist loadedPlaylist = Audio288435_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the list is redrawn, so the redraw already
                    // shows the service's current track as selected.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateIndicators();
                    // The loaded list is written back to the file once it has been adopted here.
                    savePlaylistToFile();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // Blinking resumes when the service is paused on this list.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the playlist is expanded from resources instead.
                expandPlaylist();
            } else if ("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as the loaded case, without the save and the seek bar refresh. The
                // spinner stops even when no list was returned.
                boolean playingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio288435_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateIndicators();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by stopping the spinner.
                // PlaylistStatus.valueOf throws for an unknown name.
                String statusName = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
     * On connect, takes the service from the binder, refreshes the controls, and decides whether
     * the service gets this screen's list or this screen adopts the service's.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Now that the service is known, the seek bar can be enabled and filled.
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a list, or with an empty one, receives this screen's list,
                // with autoplay off.
                boolean playingNewPlaylist = (servicePlaylist == null || servicePlaylist.size() == 0);
                if (playingNewPlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh left pending by refreshList plays track 0 now that the service is
                // available.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Indicators are repainted from the stored modes.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The sync runs only after switchCache has selected this screen's cache file.
            cacheService.switchCache("Audio288435_cache.dat");
            updateCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the cache loader together with the binding.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Refreshes the bar and time label from the service's position, then posts itself again after
     * 1000 ms while playing. The loop ends once playback stops, or when onStop has nulled seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        // A position of -1 is passed to the bar as is, and the label shows "0:00".
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * "Audio" lowercased gives "audio", so the result is always "audio_event".
     */
    private static String audioEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Replaces any running sync with a fresh task that holds this activity. cancel(true) only
     * marks the old task cancelled and interrupts it; its loop and onPostExecute check
     * isCancelled.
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
     * An AsyncTask with an explicit activity field, filled by updateCacheStates before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio288435 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean result = false;

            // The three fields are read once at the start of the pass, and the loop works on these
            // values.
            final Playlist playlist = this.activity.playlist;
            final AudioService audioService = this.activity.audioService;
            final AudioCacheService cacheService = this.activity.cacheService;
            if (playlist != null && cacheService != null) {
                // While the cache's storage is not mounted, fileExists stays false, so every complete
                // entry is marked incomplete on this pass even when its file is still on disk.
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                // With a service, the pass also stops stale playing entries and sets the current
                // track's status.
                if (audioService != null) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() takes the playing
                    // item's place. Each use of isCurrent below is paired with isSamePlaylist.
                    AudioItem playingItem = (isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(playingItem);
                            // Only tracks the cache already knows about are checked.
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A complete entry whose file is missing is marked incomplete.
                                if (cacheItem.complete) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && cacheService != null && url != null && url.length() > 0) {
                                        String filePath = cacheService.getFilePath(url);
                                        File cacheFile = new File(filePath);
                                        fileExists = cacheFile.exists();
                                    }
                                    if (!fileExists) {
                                        cacheService.setComplete(url, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading only when downloads are
                                // allowed; a live source is never downloaded.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isCurrent) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (isSamePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the completeness check runs.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.complete) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && cacheService != null && url != null && url.length() > 0) {
                                        String filePath = cacheService.getFilePath(url);
                                        File cacheFile = new File(filePath);
                                        fileExists = cacheFile.exists();
                                    }
                                    if (!fileExists) {
                                        cacheService.setComplete(url, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Carries true when any cache entry changed during the pass.
            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && this.activity.recycler != null) {
                RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
