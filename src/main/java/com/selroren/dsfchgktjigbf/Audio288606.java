/*
 * Runs a screen that shows one audio playlist in a RecyclerView and controls playback by binding
 * to AudioService and sending it action intents. Playback state comes back through broadcasts
 * handled by AudioServiceReceiver, which update the seek bar, time labels, title, play/pause
 * buttons and list rows; while a track plays, progressRunnable also polls the service's position
 * once a second. Loading, expanding and saving the list run in Audio288606_PlaylistManager: the
 * activity passes the list through that class's static current-playlist slot, and
 * PlaylistManagerReceiver takes the result back the same way. AudioCacheService is bound at the
 * same time, and a background CacheCheckTask brings each item's cache flags in line with what the
 * player is doing. Services and receivers are bound and registered in onStart and released in
 * onStop, so most update paths first check the service, the views and the playlist for null.
 */
package com.selroren.dsfchgktjigbf;

import android.Manifest;
import android.app.Activity;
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
 * Acts as the click listener for the player buttons and, through PlaylistAdapter's listener
 * interfaces, for row taps and row context menus; refreshList passes this activity to the adapter
 * for all three roles.
 */
public class Audio288606 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener
{
    /**
     * The adapter is created lazily by refreshList, so getAdapter() may return null until the
     * first list arrives; the code checks for that before each notifyDataSetChanged.
     */
    protected RecyclerView recyclerView;
    /**
     * refreshList scrolls this manager to the "listIndex" stored by saveListState, so the list
     * reopens at the row that was first fully visible when the screen was last paused.
     */
    protected LinearLayoutManager layoutManager;
    
    /**
     * Computed in onCreate from the track type and file resource arrays, and kept in instance
     * state; it selects the manager-based load path in onCreate and onRestart, and makes onStop
     * save the list.
     */
    private boolean playlistIsExpandable;
    /**
     * The list this screen shows; it is replaced when the manager broadcasts a loaded or expanded
     * list, and when the service already holds a matching list, whose instance is then adopted.
     */
    private Playlist playlist;
    
    private boolean retainingConfig = false;
    /**
     * When true, track 0 starts as soon as the service connects or the list is refreshed; both
     * places reset it to false once they have acted on it.
     */
    private boolean autoPlayPending;
    /**
     * Label resource index from AppInfo, looked up once in onCreate (-1 means not yet looked up);
     * share actions fall back to this label when they have no track text.
     */
    int appLabelIndex = -1;
    /**
     * Records that the refresh spinner was requested before the options menu, and so refreshItem,
     * existed; onCreateOptionsMenu shows the spinner when this is set, and the value survives
     * recreation through instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set only when the list is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Null whenever the menu has not been created or the refresh item was removed; showRefreshIcon
     * and hideRefreshIcon check for this.
     */
    private MenuItem refreshItem;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and list position of a set-as-sound request
     * waiting for a permission; -1 in both means nothing is pending, and every exit path of the
     * permission flow resets them.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    
    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Tint for the player controls and the enabled shuffle/repeat indicators; applyTheme replaces
     * this starting value from the toolbar theme or from the palette colour.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat indicators when their mode is off; applyTheme derives it from
     * activeColor through ThemeUtils.getSecondaryColor.
     */
    private int inactiveColor = -536870913;
    /**
     * Palette colour last painted behind the music controls by onToolbarSwatchReady.
     */
    private int toolbarColor;
    
    /**
     * serviceBound is set by the connection callback; serviceStarting is set as soon as a bind is
     * requested, so a second onStart or playTrack does not bind again before the connection
     * arrives; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    
    /**
     * cacheBound tracks the AudioCacheService binding, and cacheService is the instance taken from
     * its binder; the context menu actions fall back to sending intents when cacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Set when the service connects and kept across onStop (only onDestroy clears it), so later
     * starts can update the UI before the new connection arrives.
     */
    private AudioService audioService;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState also reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The views below are looked up lazily by the setters that use them; onStop nulls titleView
     * and seekBar so they are found again after the screen restarts.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text passed to setTrackTitle, saved in instance state and compared with the no_track
     * string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    private TextView titleView;
    
    private CacheLoader cacheLoader;
    
    /**
     * One Toast is reused by showToast, so quick mode changes update the text of the same toast
     * instead of creating a new one each time.
     */
    private Toast toast = null;
    
    /**
     * Each receiver is non-null only while registered; onStart creates and registers it if it is
     * null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Switches for the optional context menu entries, each also checked again when its entry is
     * chosen; all are true here.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Toggled on each blink tick, so successive ticks alternate between showing and hiding the
     * current time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; background metadata callbacks use
     * it to change fields and dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once at the end of onCreate.
     */
    private int displayRotation = -1;
    
    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean firstRun = true;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The view may not be looked up yet, in which case the tick does nothing and
            // blinkVisible keeps its value.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for one item. The title is followed by the non-empty fields among
     * album, artist and year in brackets, joined by ", "; for example title "Song", album "Live"
     * and artist "Band" gives "Song (Live, Band)". A remote item also gets a space and its URI
     * added. An item without a title uses its URI alone, and a null item gives an empty text; in
     * every case the result is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String text;
        
        if (audioItem != null)
        {
            String showName = audioItem.title;
            
            if (showName != null && showName.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                
                // a, r and y mark album, artist and year as present; null and empty both count as
                // absent.
                boolean a = album != null && album.length() > 0;
                boolean r = artist != null && artist.length() > 0;
                boolean y = year != null && year.length() > 0;
                
                // The brackets appear only when at least one of the three fields is present, so no
                // empty "()" is ever added.
                if (a || r || y)
                {
                    text = showName + " (";
                    
                    if (a)
                    {
                        text += album;
                        if (r)
                        {
                            text += ", " + artist;
                        }
                        if (y)
                        {
                            text += ", " + year;
                        }
                    } else if (r)
                    {
                        text += artist;
                        if (y)
                        {
                            text += ", " + year;
                        }
                    } else
                    {
                        if (y)
                        {
                            text += year;
                        }
                    }

                    text += ")";
                } else
                {
                    text = showName;
                }

                // Remote items get their URI added after the title, so the share text still points
                // at the stream; the space is added only when some text is already there.
                if (audioItem.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += ' ';
                    }
                    String url = audioItem.uri;
                    text += url;
                }
            } else
            {
                // No show name; could be a URL
                String url = audioItem.uri;
                // Without a title the URI, even if remote, is the whole text and is not added a
                // second time.
                if (url != null && url.length() > 0)
                {
                    text = audioItem.uri;
                } else
                {
                    text = "";
                }
            }
        } else
        {
            text = "";
        }
        
        // The wrapper is applied even to an empty text, so callers that check for an empty result
        // must check the raw text, as the share code does with the value returned here.
        text = getString(R.string.listening_to, text);
        
        return text;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Audio288606_activity_title);
        return title;
    }

    /**
     * Returning false leaves the window colour handling to the superclass default.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    /**
     * Applies service broadcasts to this screen only while the service plays a list that matches
     * this screen's list, so playback started from another list does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (isPlayingCurrentPlaylist())
            {
                if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
                    intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    
                    // valueOf throws IllegalArgumentException for an unknown state name and
                    // NullPointerException when the extra is missing, so the service must always
                    // send a valid PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    
                    switch (state)
                    {
                    case Stopped:
                        // seekBar is nulled in onStop and can also be missing before
                        // updatePlaybackUi first runs, so it is looked up again here.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        // Clears the title only if it is not already showing no_track;
                        // NOW_PLAYING_TEXT_CHANGED keeps it blank for the same stopped state.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        
                        break;
                    case Playing:
                        // Reads duration and position again and restarts the one-second polling,
                        // because a track that has just started may have a new length.
                        updatePlaybackUi();
                        
                        updatePlayPauseVisibility(true);
                        
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // Paused shows the play button and makes the current time blink; the other
                    // states stop the blink and make the time visible again.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        
                        break;
                    case Preparing:
                        // While preparing, the title is taken from the service directly so it
                        // appears before any NOW_PLAYING_TEXT_CHANGED broadcast, and the position
                        // resets to zero.
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseVisibility(true);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                    }

                    // Every state change redraws all rows and starts a new cache check, so play,
                    // pause and cache markers in the list follow the player state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    updateCacheStates();
                } else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The position extra uses the same units as getDuration, which
                    // updatePlaybackUi set as the seek bar maximum, so it can be applied directly
                    // as progress.
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String title = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows no_track; otherwise, if the service is stopped
                    // and the title was already blanked, it stays blank.
                    if (title == null || title.length() == 0)
                    {
                        title = getString(R.string.no_track);
                    } else if (audioService != null)
                    {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // Keep the title cleared while stopped
                            title = "";
                        }
                    }
                    
                    setTrackTitle(title);
                } else if ("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action))
                {
                } else if ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action))
                {
                    // An error message takes the place of the track title; an error broadcast
                    // without a message leaves the title as it is.
                    String errorMessage = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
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
        }
    }

    /**
     * Handles the results of the LOAD, EXPAND, SAVE and error broadcasts that this activity
     * requests from Audio288606_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.selroren.dsfchgktjigbf.Audio288606.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Also update the service when it has no playlist yet
                boolean playingCurrentList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                
                // Repeat and shuffle are read from preferences and placed on the loaded list, so
                // the modes stored in the playlist file never override the user's current choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                // The loaded list is not carried in the intent; the manager leaves it in its
                // static current-playlist slot.
                Playlist loadedPlaylist = Audio288606_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copies the service's current track and player state into the new list and
                    // hands the list to the service if the service's list matches.
                    mergeWithServicePlaylist(playlist);
                    
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    // Sends the list back to the manager to be saved, now carrying the current
                    // modes and the state merged from the service.
                    savePlaylist();
                    
                    if (playingCurrentList)
                    {
                        // Update the service so it has the current track and item
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Re-syncs the seek bar and buttons, and the block below restarts the blink if
                    // this list is paused, because the list was replaced while the UI may have
                    // been showing the old one.
                    updatePlaybackUi();
                    
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals((action)))
            {
                // When no saved list can be loaded, the manager builds one from the resource
                // arrays; the answer comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.selroren.dsfchgktjigbf.Audio288606.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Also update the service when it has no playlist yet
                boolean playingCurrentList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist loadedPlaylist = Audio288606_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);
                    
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Don't save the expanded list here
                    // (Audio288606_PlaylistManager saves the expanded list, if required)
                    if (playingCurrentList)
                    {
                        // Update the service so it has the current track and item
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                // The spinner is hidden even when the manager returned no list, so the expansion
                // never leaves it spinning.
                hideRefreshIcon();
            } else if ("com.selroren.dsfchgktjigbf.Audio288606.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("com.selroren.dsfchgktjigbf.Audio288606.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is turned into a PlaylistStatus with valueOf, which throws on an
                // unknown name; only ERROR_EXPANDING changes the UI, by stopping the spinner.
                String statusName = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshIcon();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals((action)))
            {
            }
        }
    }

    // Applies the current track and state of the service's playlist to a newly loaded playlist
    private void mergeWithServicePlaylist(Playlist newList)
    {
        // Nothing happens until the service is bound; the caller's list is then handed over when
        // the service connects.
        if (audioService != null && newList != null)
        {
            Playlist currentList = audioService.getPlaylist();
            
            if (currentList != null)
            {
                // The comparison uses the playlist field; callers pass that same field as newList,
                // so both mean the list this screen holds.
                if (!currentList.isEqualTo(playlist))
                {
                    // A non-matching list belongs to other content, so the service keeps it and is
                    // not given newList.
                    if (!currentList.matches(newList))
                    {
                        return;
                    }
                    
                    int mergedTrackIndex = currentList.getCurrentIndex();
                    
                    // The stored index is trusted only if it points, in the new list, at the item the
                    // service reports as current. An index of -1, or a mismatch, means the item must
                    // be looked up again.
                    if (mergedTrackIndex == -1 || !AudioItem.areSame(newList.getItem(mergedTrackIndex), audioService.getCurrentItem()))
                    {
                        // Find the service's current item in the new list, by item or by URL
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            mergedTrackIndex = newList.indexOf(currentItem);
                            if (mergedTrackIndex == -1)
                            {
                                mergedTrackIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else
                        {
                            mergedTrackIndex = -1;
                        }
                    }
                    
                    // An invalid index, such as -1 when the item was not found, leaves newList's
                    // own current index unchanged.
                    if (newList.isValidIndex(mergedTrackIndex))
                    {
                        newList.setCurrentIndex(mergedTrackIndex);
                    }
                }
                
                // Copied so that saveListState stores the real player state with the list.
                newList.playerState = audioService.getPlaybackState();
            }
            
            // Reached also when the service had no list yet, so a newly bound service receives
            // this screen's list; startIndex is reset to 0 on every handover in this file.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Updates the seek bar and current time from the service position, then reposts itself after
     * 1000 ms only while the service is playing, so polling ends by itself on pause or stop and
     * updatePlaybackUi starts it again. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    
                    if (audioService.isPlaying())
                    {
                        // Posted through the seek bar, so each tick runs on the UI thread.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is assumed to be a ServiceBinder whose serviceRef holds the AudioService;
            // any other binder would make this cast throw.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

            serviceBound = true;

            updatePlaybackUi();
            
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }
            
            // Brings the two lists together: if the service holds a non-empty list that matches
            // ours, this screen adopts that instance, so both share one current index and order.
            // If the service holds no list, or an empty one, it receives ours. If it holds a
            // different non-empty list, neither side changes, and the controls then treat that
            // playback as not belonging to this screen.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // The service already has an equivalent list: use its instance
                        playlist = servicePlaylist;
                        
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        // The adapter must show the adopted instance as well; otherwise row
                        // highlights would follow the old, separate list.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else
                {
                    // The service has no playlist yet: give it ours
                    audioService.setPlaylist(playlist);
                    
                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);
                }
                
                // A pending auto-play waits for this point, because playTrack needs a bound
                // service to hand the list to.
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            
            // Icons are updated from the stored modes once the service is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Syncs the playback controls with the service. The seek bar is looked up again each time
     * because onStop nulls it. If the service is playing this list, the bar is enabled, its
     * maximum is set to the duration, and the position, total time, title and polling are
     * restored, and user drags are routed to seekTo. Otherwise the bar is disabled.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    
                    // The title is asked from the service only when titleView is null, which is
                    // the case after onStop and after playTrack, so a title set by a broadcast is
                    // not overwritten on every refresh.
                    if (titleView == null)
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 means none is known, and the total time then shows "0:00".
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    } else
                    {
                        setTotalTime("0:00");
                    }
                    
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else
                {
                    // Enabled but at zero when the service has no track loaded.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                    {
                        // Only moves made by the user count; progress set by the code reports
                        // fromUser as false and does not feed back into seekTo. The time label
                        // follows the drag even if the service has since switched to another list.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(position);
                            }

                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }
                });

                // This point is reached only with a bound service playing this list, so
                // audioService is non-null here.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only when the service is bound, this screen has a list, and that list matches the
     * service's; most controls use this to choose between controlling the service and only moving
     * the list's own index.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Like the audio binder, this is expected to be a ServiceBinder holding the service
            // instance.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            
            cacheBound = true;
            
            // Points the cache service at this screen's own cache file before any cache check
            // runs.
            cacheService.switchCache("Audio288606_cache.dat");
            updateCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // cacheService itself keeps its reference; only the binding flag and cacheLoader are
            // reset.
            cacheLoader = null;
        }
    };

    /**
     * The argument is a stream URI; returns true unless it is null or equal to lastBadHtml, the
     * URI whose last metadata fetch failed, so a failing stream is not fetched again at once.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound and the file it maps the URL to exists;
     * CacheCheckTask calls this from its background thread.
     */
    private boolean cacheFileExists(String url)
    {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * These fields hold the content of track info dialog 2 and are saved in instance state, so the
     * dialog can be filled again after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null only while progress dialog 3 is working,
     * and the fetch paths clear it when they finish, fail or are cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description in dialog 2, captured on save and applied after the dialog
     * is laid out.
     */
    int scrollY;
    /**
     * URI of the last live stream whose metadata fetch failed; it is saved across recreation so
     * the same stream is not fetched at once again.
     */
    volatile String lastBadHtml;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The controls stub, buttons and list are set up before the saved state is applied, so
        // setTrackTitle below can find the title view.
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio288606_activity_title);
        
        // Inflates the music controls into the stub; NO_ID keeps the id that the inflated layout
        // defines for itself.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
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
        
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // The list starts without an adapter; refreshList creates one once a list exists.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // This local is also true while a metadata fetch was in progress at save time, and it only
        // picks the maximum age for the saved playlist; the field keeps the saved value alone.
        boolean showingTrackInfo = false;
        if (appLabelIndex == -1)
        {
            appLabelIndex = AppInfo.getLabelId(this);
        }
        
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown again at once, before the service reconnects and reports its
            // own text.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // A load or expansion already running in the manager, for example across a rotation, is
        // not started twice; its result arrives through PlaylistManagerReceiver.
        if (!Audio288606_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio288606_track_types, R.array.Audio288606_track_files);

            if (playlistIsExpandable)
            {
                // Only expandable lists get the refresh action, which starts a new expansion.
                needRefreshAction = true;

                if (showingTrackInfo || trackInfoItem != null)
                {
                    // Accept a saved playlist of any age
                    loadPlaylist(0L);
                } else
                {
                    // Reload only if the saved playlist is older than a day
                    loadPlaylist(86400000L);
                }
            } else
            {
                // A list that is not expandable is built at once from the resource arrays and
                // shown without the manager; such a list is not saved in onStop either.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio288606/playlist_772388_703316_288606";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.fromResources(this, R.array.Audio288606_track_files, R.array.Audio288606_track_titles, R.array.Audio288606_track_descriptions, R.array.Audio288606_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.className = getClass().getName();
                Playlist tempPlaylist = tracksExpander.build();
                
                playlist = tempPlaylist;

                refreshList();
            }
        } else
        {
            if (savedInstanceState == null)
            {
                // Without saved state the flags must be computed here, because the load branch
                // above was skipped; with saved state they were already restored.
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio288606_track_types, R.array.Audio288606_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            
            // Re-shows the spinner for an expansion that is still running; since the menu does not
            // exist yet, this only sets startProgressWhenReady.
            if (Audio288606_PlaylistManager.isExpanding(this))
            {
                showRefreshIcon();
            }
        }

        // Makes the hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        
        // -1 makes applyTheme take its colours from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Asks the manager to load the saved playlist JSON; the answer comes back as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, and the maximum age is passed on as an extra in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288606.PlaylistManager.action.LOAD", null, this, Audio288606_PlaylistManager.class);

        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288606_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }
    
    /**
     * Dialog 2 shows track info and is built once around trackInfoView; both OK and cancel clear
     * showingTrackInfo, so the dialog is not restored after recreation. Dialog 3 is the
     * indeterminate progress shown while metadata is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        
        switch (id)
        {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Audio288606.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio288606.this.showingTrackInfo = false;
                    }
                }).create();
                
            break;
        case 3:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling stops the task and clears the fetch state; removeDialog drops the
                    // managed dialog, so the next showDialog(3) builds a new one.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = pd;
            break;
        default:                
            dialog = super.onCreateDialog(id);
            break;
        }
        
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For both ids, onPrepareDialog runs on every showDialog call, so dialog 2 is filled again
        // from the fields each time it opens, and a metadata fetch starts each time dialog 3
        // opens.
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Each optional section below (artist, album, year, stream status, description) has a
            // heading, a divider and a text view; a section that is empty is set to GONE in full,
            // so no heading appears without content.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    // A track with an empty or null title shows track_has_no_title instead of a
                    // blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleTextView.setText(trackInfoTitle);
                    } else
                    {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so it runs after the dialog is laid out; scrollY is the saved
                            // offset after recreation and 0 for newly fetched info.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // Live streams get server metadata from MetadataFetchTask, unless the URI failed
                // last time, in which case the dialog opens at once with empty stream info.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        trackInfoItem = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.DownloadListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo2 result)
                            {
                                // Called by the task with its result; showTrackInfo moves the work
                                // to the main thread.
                                showTrackInfo(item, result);
                            }
                            
                            @Override
                            public void onError(String html, int errorCode)
                            {
                                // The failure clears the fetch state at once, while closing the
                                // dialog and recording the failing URI is posted to the main
                                // thread.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            // Recording the URI makes the next request for the
                                            // same stream skip the fetch.
                                            lastBadHtml = item.uri;
                                        }
                                    });
                                }
                            }
                        });
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });
                    } else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else
                {
                    trackInfoItem = item;
                    // For file and asset items the callback shows "Artist - Title" when both are
                    // present, for example artist "Band" and title "Song" gives "Band - Song".
                    // Without a title it falls back to the item title and clears the artist, album
                    // and year. The stream section is always cleared.
                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo result)
                        {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        trackInfoShoutcast = "";
                                        if (result != null && result.title != null && result.title.length() > 0)
                                        {
                                            String title = result.title;

                                            if (result.artist != null && result.artist.length() > 0)
                                            {
                                                trackInfoArtist = result.artist;
                                                title = trackInfoArtist + " - " + title;
                                            } else
                                            {
                                                trackInfoArtist = "";
                                            }

                                            trackInfoTitle = title;
                                            trackInfoAlbum = result.album;
                                            trackInfoYear = result.year;
                                        } else
                                        {
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        }
                                        
                                        trackInfoDescription = item.description;
                                        scrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        
                        try
                        {
                            String assetFile = item.uri;
                            // Assets are opened relative to the playlist folder: folder "music"
                            // and URI "a.mp3" give "music/a.mp3", and a null or empty folder uses
                            // the URI as it is.
                            String baseDir = (playlist != null ? playlist.folder : null);
                            String assetPath;
                            if (baseDir == null || "".equals(baseDir))
                            {
                                assetPath = assetFile;
                            } else
                            {
                                assetPath = baseDir + "/" + assetFile;
                            }
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // below then handles it like a failed stream fetch.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException ex)
                        {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        lastBadHtml = item.uri;
                                    }
                                });
                            }
                        }
                    } else
                    {
                        // Any item that is neither a live stream nor an asset is read by
                        // FileMetadataTask from its URI string.
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] { item.uri });
                    }
                }
            } else
            {
                // Without an item (for example a restored dialog whose fetch state is gone) the
                // progress dialog only removes itself.
                if (handler != null)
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
    }

    /**
     * Ends a stream fetch: the task fields are cleared at once, then the main thread closes the
     * progress dialog, fills the info fields and opens dialog 2. With a usable result, the song
     * title goes below the item title after a blank line, and the stream section lists the online
     * status, current and unique listeners, peak, maximum and bitrate, one per line.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // A null or empty result shows only the item's own title and no stream
                    // section.
                    if (result == null || result == TrackInfo2.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else
                    {
                        String LINE_SEPARATOR = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + LINE_SEPARATOR + LINE_SEPARATOR + result.getSongTitle();
                        } else
                        {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                            + LINE_SEPARATOR + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                            + LINE_SEPARATOR + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + LINE_SEPARATOR + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + LINE_SEPARATOR + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Stream metadata carries no artist, album or year, so these are always
                    // cleared and the dialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Recolours the player controls. newColor -1 takes the active colour from the text colour of
     * the toolbar theme; if the theme attribute does not resolve, activeColor keeps its earlier
     * value. The inactive colour is always derived from the active one, and only the shuffle and
     * repeat indicators receive it here, until the icon updaters tint them by mode.
     */
    private void applyTheme(int newColor)
    {
        if (newColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else
        {
            activeColor = newColor;
        }
        
        // Starts equal to the active colour, so with no toolbar theme the indicators look the same
        // as the other controls.
        inactiveColor = activeColor;
        
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }
        
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * The toolbarColor parameter hides the field of the same name; this.toolbarColor takes the
     * swatch colour, while applyTheme receives the parameter, where -1 leads to the theme-derived
     * colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
    {
        if (swatchColor != -1)
        {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        
        applyTheme(toolbarColor);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        
        // The play mode is read again on each start, so a change made on another screen takes
        // effect here.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        // The bind intent carries the START action and player type 0 as extras; BIND_AUTO_CREATE
        // creates the service if it is not running, and the connection callback completes the
        // setup.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent startIntent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        
        // The cache service is bound alongside; its connection switches to this screen's cache
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered only if it is not already registered; onStop unregisters and
        // clears it, so each start leaves one registration of each.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
            filter.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            
            if (setRingtoneReceiver != null)
            {
                this.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288606.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288606.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288606.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selroren.dsfchgktjigbf.Audio288606.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            
            if (playlistManagerReceiver != null)
            {
                this.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // On the first start the service is not yet connected and the seek bar stays disabled; on
        // later starts audioService is still set from before, so the controls sync at once.
        updatePlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change keeps the activity's data; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Coming back to an expandable list checks the manager's stored status: EXPANDED starts a new
     * expansion, and SAVED reloads the saved file if it is under a day old (86400000 ms); any
     * other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistIsExpandable)
        {
            AdManager.refresh();
            
            PlaylistStatus status = Audio288606_PlaylistManager.readStatus(this);
            
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the scroll position, player state and current track each time the screen loses
        // focus.
        saveListState();
        
        retainingConfig = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case 50:    // Code used in requestWriteSettings
            if (canWriteSettings())
            {
                // After the system settings screen returns, a pending sound request continues only
                // if writing settings is now allowed; otherwise the request is dropped.
                if (pendingType != -1 && pendingPosition != -1)
                {
                    setSoundWithPermission(pendingType, pendingPosition);
                }
            } else
            {
                pendingType = -1;
                pendingPosition = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // A fetch in progress is saved so that onCreate, through the local showingTrackInfo, can
        // tell that the info dialog was involved.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Expandable lists are saved on each stop unless the manager is already saving or
        // expanding; a list built directly from resources is never saved.
        if (playlistIsExpandable && !Audio288606_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        
        // A running cache check is cancelled because it reads this activity's fields from a
        // background thread.
        if (cacheCheckTask != null)
        {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        
        // Unbinding does not clear audioService; the reference stays until onDestroy, and onStart
        // rebinds.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            
            serviceBound = false;
            serviceStarting = false;
        }
        
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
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
        
        // The blink is stopped and the time left visible, so the screen never returns with the
        // time hidden.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        
        // Nulled so the next updatePlaybackUi and setTrackTitle look the views up again, and so
        // updatePlaybackUi asks the service for the title again.
        titleView = null;
        seekBar = null;
        
        hideRefreshIcon();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // A metadata task still running is cancelled so it does not post into a destroyed
        // activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        
        audioService = null;
    }

    /**
     * At most one check runs at a time: each updateCacheStates cancels the previous check before
     * starting a new one.
     */
    private CacheCheckTask cacheCheckTask;

    /**
     * Runs on cache service connection and on every player state broadcast; the task's result
     * marks whether the rows need redrawing.
     */
    private void updateCacheStates()
    {
        if (cacheCheckTask != null)
        {
            cacheCheckTask.cancel(true);
        }
        cacheCheckTask = new CacheCheckTask();
        cacheCheckTask.activity = this;
        cacheCheckTask.execute();
    }

    /**
     * Runs on a background thread and reads the activity's playlist, service and cache service
     * through the activity field, which must be set before execute.
     */
    final class CacheCheckTask extends AsyncTask
    {
        Audio288606 activity;

        @Override
        protected void onCancelled()
        {
        }
    
        @Override
        protected Object doInBackground(Object[] params)
        {
            // Becomes true whenever any cache entry is changed, and onPostExecute then redraws the
            // list once.
            boolean dirty = false;

            // The three references are copied once, so a change on the UI thread during the loop
            // does not switch them halfway.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            final AudioCacheService cacheService = activity.cacheService;
            if (playlist != null && cacheService != null)
            {
                boolean requireCompleteFiles = NetworkUtils.isCacheEnabled();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                
                if (audioService != null)
                {
                    boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, currentServiceItem is
                    // AudioItem.empty(), and the checks that mark the service's item also require
                    // playingCurrentPlaylist.
                    AudioItem currentServiceItem = playingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on each item, so a newer check can stop this one
                    // partway through.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isServiceItem = item.isSameAs(currentServiceItem);
                            
                            if (cacheService.contains(url))
                            {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // The complete flag survives only when caching is enabled and the
                                // file exists; in every other case, including caching disabled, a
                                // complete entry is reset to incomplete.
                                if (cacheItem.complete && !(requireCompleteFiles && activity.cacheFileExists(url)))
                                {
                                    // Missing file but URL marked complete: reset complete flag
                                    cacheService.setComplete(url, false);
                                    dirty = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only when auto download is allowed,
                                // and only if they are downloadable and not live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // An entry marked playing or streaming for a track that the
                                    // service is not playing from this list is reset to STOPPED.
                                    if (!playingCurrentPlaylist || !isServiceItem)
                                    {
                                        // Item marked currently playing, but the service is not playing it;
                                        // reset the status.
                                        cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The service's current item gets its status from the service:
                            // STREAMING or PLAYING while playing, depending on isStreaming, and
                            // PAUSED while paused; a stopped service leaves the status unchanged.
                            if (playingCurrentPlaylist && isServiceItem)
                            {
                                // This item is currently playing on the audio service:
                                // update its status
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    } else
                                    {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                } else if (audioService.isPaused())
                                {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without a bound audio service, only the complete flags can be checked; the
                    // playing statuses are left unchanged.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (cacheService.contains(url))
                            {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.complete && !(requireCompleteFiles && activity.cacheFileExists(url)))
                                {
                                    // Missing file but URL marked complete: reset complete flag
                                    cacheService.setComplete(url, false);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            
            return new Boolean(dirty);
        }
    
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean dirty = (Boolean)result;
            
            // A cancelled check never redraws, so only the newest check updates the list.
            if (!isCancelled() && dirty && activity.recyclerView != null)
            {
                // Update list since the status of one or more items has changed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Share is shown as an always-visible action with its own icon; the refresh item is kept only
     * for expandable lists, and refreshItem is captured here so a spinner requested earlier can be
     * shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (showShareAction)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshIcon();
            }
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends with the superclass's three-argument overload, which receives the inflater and the
        // menu filled so far.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu options that match the stored modes: SHUFFLE checks "on" and any
        // other value "off"; ONE_TRACK and ALL_TRACKS check their own items and any other value
        // checks "off".
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        
        if (shuffleMenu != null)
        {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null)
            {
                MenuItem shuffleOptionItem = null;
                
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                switch (shuffleMode)
                {
                case SHUFFLE:
                    shuffleOptionItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                    break;
                default:
                    shuffleOptionItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                    break;
                }
                
                if (shuffleOptionItem != null)
                {
                    shuffleOptionItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        
        if (repeatMenu != null)
        {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null)
            {
                MenuItem repeatOptionItem = null;
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                
                switch (repeatMode)
                {
                case ONE_TRACK:
                    repeatOptionItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
                    break;
                case ALL_TRACKS:
                    repeatOptionItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
                    break;
                default:
                    repeatOptionItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                    break;
                }
                
                if (repeatOptionItem != null)
                {
                    repeatOptionItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private static String getEventName()
    {
        // Gives "audio_event".
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            // This action only ever shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.repeat_mode_off:
            // The repeat choices count as handled only when a list exists; otherwise the item goes
            // on to the superclass.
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
        case R.id.shuffle_mode_off:
            // The shuffle choices leave handled false, so after changing the mode the item is also
            // passed to the superclass.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null)
            {
                // Stop is sent as a service intent using the service's own action name and class,
                // so it works whichever list the service is playing.
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is stored first, because the expanded list replaces the
            // adapter's data and refreshList scrolls back to the stored row.
            saveListState();
            
            expandPlaylist();
            
            getEventName();
            getActivityTitleForAnalytics();
            
            handled = true;
            break;
        case R.id.share:
            // The share text is chosen in order: the service's now-playing text (plus the URI for
            // remote items) when the service has a track; otherwise the formatted current item of
            // this list; otherwise listening_to with the app label.
            String shareText = "";
            
            // This branch uses the service's track even when the service is playing another list.
            if (audioService != null && audioService.hasTrack())
            {
                String trackTitle = audioService.getNowPlayingText();
                // The service's no_track text counts as no title, so "listening to no track" is
                // never shared.
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                {
                    shareText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                
                if (audioItem != null && audioItem.isRemote())
                {
                    if (shareText.length() > 0)
                    {
                        shareText += ' ';
                    }
                    shareText += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem audioItem = playlist.getCurrentItem();
                shareText = getNowPlayingText(audioItem);
            }

            if (shareText.length() == 0)
            {
                shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            
            handled = true;
            break;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view)
    {
        // Each button id is handled in its own branch; shuffle and repeat change the stored modes
        // even when no service is bound.
        if (view != null)
        {
            int id = view.getId();
            
            if (id == R.id.play)
            {
                // Play hands this list to the service and starts at the list's current index, or
                // at 0 when there is no list; without a bound service the button does nothing.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev)
            {
                // Previous and next control the service only when it plays this list; otherwise
                // they only move this list's current index and redraw the rows, so the choice
                // applies on the next play.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at
                // each step.
                switch (repeatMode)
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
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The group id chooses the action and the item id carries the list position, as set when
        // the menu entries are added.
        boolean handled = false;
        
        int index = item.getItemId();
        
        if (index != -1)
        {
            switch (item.getGroupId())
            {
            case 1: // Ringtone
                // The three sound entries first need permission to write system settings; without
                // it, requestWriteSettings stores the request and opens the system settings
                // screen.
                if (showRingtoneMenu)
                {
                    boolean canWrite = canWriteSettings();
                    if (canWrite)
                    {
                        setSoundWithPermission(1, index);
                    } else
                    {
                        requestWriteSettings(1, index);
                    }
                }
                
                handled = true;
                break;
            case 2: // Notification sound
                if (showNotificationMenu)
                {
                    boolean canWrite = canWriteSettings();
                    if (canWrite)
                    {
                        setSoundWithPermission(2, index);
                    } else
                    {
                        requestWriteSettings(2, index);
                    }
                }
                
                handled = true;
                break;
            case 3: // Alarm sound
                if (showAlarmMenu)
                {
                    boolean canWrite = canWriteSettings();
                    if (canWrite)
                    {
                        setSoundWithPermission(3, index);
                    } else
                    {
                        requestWriteSettings(3, index);
                    }
                }

                handled = true;
                break;
            case 4: // Share
                if (showShareMenu)
                {
                    Intent intent = null;
                    
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // The share text for a single row uses the same formatting as the
                            // share action for the current item.
                            String shareText = getNowPlayingText(audioItem);
    
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelIndex));
                            }
    
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }

                handled = true;
                break;
            case 14: // Play
                playTrack(index);
                
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case 15: // Play stream
                playTrack(index);
                
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case 16: // Pause
                // Pause and stop act only when the chosen row is the service's current track in
                // this list; otherwise they are handled but do nothing.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                
                handled = true;
                break;
            case 17: // Stop
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            case 18: // Rewind
                if (audioService != null && playlist != null)
                {
                    boolean refreshUI = false;
                    
                    // For the current track the service seeks to zero and the cached progress is
                    // reset; for any other track only the cached progress mark is reset, provided
                    // the cache service is bound.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }

                        refreshUI = true;
                    } else if (cacheService != null)
                    {
                        // Set mark in audio cache file, without affecting the player service
                        cacheService.setProgress(playlist.getUri(index), 0);
                        refreshUI = true;
                    }
                    
                    if (refreshUI)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                handled = true;
                break;
            case 6: // Track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // trackInfoItem to start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                handled = true;
                break;
            case 11: // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    // Download and play differs from plain download only in passing true where
                    // download passes false, matching the AUTOPLAY extra of the path taken when
                    // the cache service is not bound.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true);
                        } else
                        {
                            // Without a bound cache service the request goes to AudioCacheService
                            // as a started-service intent with the URI in FROM_URI.
                            Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
                            startService(intent);
                        }
    
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                handled = true;
                break;
            case 12: // Download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, false);
                        } else
                        {
                            Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                handled = true;
                break;
            case 19: // Delete cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else
                        {
                            Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                handled = true;
                break;
            case 13: // Cancel download
                // Cancelling a download needs the bound cache service; there is no intent fallback
                // for it.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                handled = true;
                break;
            }
        }
        
        if (!handled)
        {
            // Anything not handled above goes to the superclass.
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }

    // Implements ItemClickListener
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as -1 for a row that is no longer in the adapter, are ignored.
        if (position >= 0)
        {
            playTrack(position);
            
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Implements TrackContextMenuListener
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Builds the menu for a row only when the position is valid for the current list; the
        // group ids match the cases in onContextItemSelected, and each entry's item id is the row
        // position.
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);

                } else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry appears only on devices with a phone function, as
                // isPhoneAvailable reports it.
                if (showRingtoneMenu && isPhoneAvailable())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationMenu)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);                    
                }
                if (showAlarmMenu)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);                    
                }
                if (showShareMenu)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);                    
                }
            }
        }
    }
    
    /**
     * ONE_TRACK shows the repeat-one icon in the active colour, ALL_TRACKS the repeat icon in the
     * active colour, and OFF or any other mode the repeat icon in the inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        
        if (button != null)
        {
            switch (repeatMode)
            {
            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        
        if (button != null)
        {
            switch (shuffleMode)
            {
            // SHUFFLE only changes the tint and keeps the current drawable; the other modes also
            // reset the drawable to the shuffle icon.
            case SHUFFLE:
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void refreshList()
    {
        // The adapter is created once, with this activity as all three of its listeners; later
        // calls only swap its list, so the RecyclerView keeps its adapter.
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio288606));
            } else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null)
            {
                // Scrolls to the row stored by saveListState, or to row 0 when none is stored.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            
            if (autoPlayPending && playlist != null && audioService != null)
            {
                boolean playingCurrentList = playlist.matches(audioService.getPlaylist());
                
                // && binds tighter than ||, so this reads: play if the service is stopped, or if
                // it is paused on a different list; a service paused on this list is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrentList)
                {
                    playTrack(0);
                }
                
                autoPlayPending = false;
            }
        }
    }
    
    /**
     * Stored in the "com.selroren.dsfchgktjigbf.AudioActivity" preferences under "PLAYLIST_MODE",
     * with SEQUENTIAL by default; valueOf throws if the stored name is not a ShuffleMode. The
     * fallbacks to the list or the service are used only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Activity.MODE_PRIVATE);
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            } else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                } else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        
        return shuffleMode;
    }
    
    private void setShuffleMode(Playlist.ShuffleMode mode, String text)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Turning shuffle on reshuffles this list at once; turning it off only changes the
                // mode field.
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Only shuffle the service's list if it is not the same list
                boolean shufflePlaylist = true;
                if (playlist != null)
                {
                    // The service's list is reshuffled only when its order differs from this
                    // list's order, so a list already shuffled above is not shuffled a second
                    // time.
                    shufflePlaylist = !servicePlaylist.hasSameOrder(playlist);
                }
                
                if (shufflePlaylist)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIcon(mode);
        
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Activity.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before getShuffleMode
                // reads it again.
                editor.commit();
            }
        }
        
        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    /**
     * Same storage as shuffle, under "REPEAT_MODE" with OFF by default; valueOf throws on an
     * unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Activity.MODE_PRIVATE);
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            } else
            {
                if (audioService != null)
                {
                    repeatMode = audioService.getRepeatMode();
                } else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }                
        }
        
        return repeatMode;
    }
    
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
    {
        if (audioService != null)
        {
            // The service gets the mode through its own setter, while this list only has its field
            // set.
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIcon(repeatMode);
        
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", Activity.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Stores the first fully visible row (0 when there is none) in this activity's own
     * preferences, together with the list's player state name and current index.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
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
     * Marks the position as current, hands the whole list to the service and sends a play intent
     * with that track index. Without a bound service, or when the adapter has no item at the
     * position, only the list's index changes. titleView is cleared so the next updatePlaybackUi
     * asks the service for the new title.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        
        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                
                intent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", position);
                
                startService(intent);
                
                titleView = null;

                // If the service is not yet bound, the play intent itself is used to bind, and
                // onServiceConnected then syncs the UI.
                if (!serviceBound)
                {
                    serviceStarting = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else
                {
                    // Already bound, so the onServiceConnected will not be called
                    updatePlaybackUi();
                }
            }
        }
    }
    
    private boolean canWriteSettings()
    {
        boolean result;
        
        // From API 23 on, writing system settings needs a separate grant checked by
        // Settings.System.canWrite; earlier versions treat it as always granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        } else
        {
            result = true;
        }
        
        return result;
    }
    
    /**
     * Remembers the request and explains the need; OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult handles, while cancel or the
     * negative button drops the request.
     */
    private void requestWriteSettings(int soundType, int position)
    {
        pendingType = soundType;
        pendingPosition = position;
        
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingType = -1;
                    pendingPosition = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }
    
    /**
     * One listener serves both buttons, so it must tell them apart by the button id it receives.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the sound type (1, 2 or 3) that setSoundWithPermission used, and it
        // maps to the matching RingtoneManager type; the pending request is cleared afterwards
        // whatever the result.
        switch (requestCode)
        {
        case 1: // Ringtone
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2: // Notification sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3: // Alarm sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * statusText is updated even if the view cannot be found, so the title survives recreation and
     * the stopped-state checks can compare against it.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;
        
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * The list goes to the manager through its static slot before the SAVE intent is sent, so the
     * manager must read the slot when it handles the intent; it answers with PLAYLIST_SAVED or
     * ERROR.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288606.PlaylistManager.action.SAVE", null, this, Audio288606_PlaylistManager.class);
        
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288606_playlist.json");
        
        Audio288606_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
    }
    
    /**
     * Places an empty expander configuration (path, automatic mode, current shuffle and repeat,
     * this class name) in the manager's slot and sends the resource array ids, asking the manager
     * to save after expanding. The answer is PLAYLIST_EXPANDED or ERROR, and the spinner shows
     * until one of them arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.selroren.dsfchgktjigbf.Audio288606.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio288606_PlaylistManager.class);
        
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio288606/playlist_772388_703316_288606";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        
        Audio288606_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288606_track_files);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288606_track_titles);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288606_track_descriptions);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288606_track_types);
        
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288606_playlist.json");
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        
        showRefreshIcon();
    }

    private void setAsSound(int position, int soundType)
    {
        // Setting a sound needs mounted external storage; without it only a message naming the
        // sound type is shown.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem audioItem = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }
                
                if (audioItem != null)
                {
                    // Live streams cannot become sounds, and a ringtone is refused on devices
                    // without a phone function.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        // The actual work runs in SetRingtoneService, which gets the item, the
                        // playlist folder for resolving the file, and the RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request, then checks the storage write permission. If it is missing, the system
     * request uses the sound type as its request code (after a rationale dialog when the platform
     * asks for one), and onRequestPermissionsResult continues from there. If it is already
     * granted, the sound is set at once and the request is cleared.
     */
    private void setSoundWithPermission(int type, int position)
    {
        pendingType = type;
        pendingPosition = position;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio288606.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                            break;
                        default:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
                
            } else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }

        } else
        {
            // pendingType has just been set to type, so this picks the RingtoneManager type for
            // the requested sound.
            switch (pendingType)
            {
            case 1: // Ringtone
                setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: // Notification sound
                setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // Alarm sound
                setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            
            pendingType = -1;
            pendingPosition = -1;
        }
    }
    
    /**
     * Empty or null text is ignored; otherwise the one Toast is created on first use and reused
     * after that.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean isPhoneAvailable()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available, so only devices that report
        // PHONE_TYPE_NONE are treated as having no phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        // The pause button shows only while the service is playing this screen's list; in any
        // other case the play button shows, even if another list is playing.
        if (isPlaying && isPlayingCurrentPlaylist())
        {
            if (playButton == null)
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }

            if (playButton != null)
            {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }

            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else
        {
            if (playButton == null)
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }

            if (playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }

            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With the refresh item present, it is replaced by a progress view; before the menu exists,
     * the request is only remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshIcon()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action_view);
            
            startProgressWhenReady = false;
        } else
        {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Also clears any spinner request not yet shown, so a finished expansion cannot start a
     * spinner later.
     */
    private void hideRefreshIcon()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        
        startProgressWhenReady = false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the activity_000_classes string array.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        boolean isDetailActivity = false;
        
        return isDetailActivity;
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, and the callers in this class pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        String typeName;
        
        switch (type)
        {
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
    
    @Override
    protected void onUserLeaveHint()
    {
    }
}
