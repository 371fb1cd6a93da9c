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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu callback, so user actions on the list or on the control bar arrive in onClick,
 * onItemClick, onCreateTrackContextMenu or onContextItemSelected of this activity.
 */
public class Audio288595 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener
{
  private static boolean shouldRefreshOnResume = true;
  private int toolbarColor;
  /**
   * Label resource id of the app, -1 until onCreate looks it up; the share actions use this label
   * as fallback text when no track description is available.
   */
  int appLabelId = -1;
  /**
   * Menu group (1 ringtone, 2 notification sound, 3 alarm sound) and track index of a set-as-sound
   * request that is waiting on a permission dialog, the write-settings screen or the permission
   * result. -1 in both means nothing is waiting, and each outcome path resets them to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Last text handed to setTrackTitle, kept even when the title view is missing so it can be saved
   * in the instance state, restored in onCreate and compared with the no_track string by the
   * service receiver.
   */
  private String statusText;
  private PlayerType playerType = PlayerType.STREAM;
  private AudioService audioService;
  /**
   * Receivers are created and registered in onStart and unregistered and nulled in onStop; a null
   * field is what tells onStart to register again.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * The latest cache sync; updateCacheStates cancels the task held here before replacing it, and
   * onStop cancels it too.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * One toast reused by showToast, created on first use.
   */
  private Toast toast = null;
  /**
   * Tint for active controls and the neutral tint for inactive shuffle and repeat indicators. Both
   * start from the same constant and are replaced by applyThemeColors, which runs from onCreate
   * and again when the toolbar swatch arrives.
   */
  private int selectedColor = -536870913;
  private int normalColor = -536870913;
  /**
   * serviceBound becomes true only in onServiceConnected; serviceStarted is set as soon as a bind
   * is requested, so onStart does not bind a second time while the connection is still pending.
   * onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceStarted = false;
  /**
   * Gates for the context-menu entries; each is checked both when the menu is built and again when
   * an entry is selected. showShareAction decides whether the share item stays in the options menu
   * and is shown on the toolbar.
   */
  private boolean allowRingtone = true;
  private boolean allowNotificationSound = true;
  private boolean allowAlarmSound = true;
  private boolean allowShare = true;
  private boolean showShareAction = true;
  /**
   * Static, so every instance shares one checker; isParentReachable asks it whether the parent
   * screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * The list this screen shows. It can be the same object the service plays, after
   * onServiceConnected adopts it, or a separate one, so comparisons with the service's list go
   * through matches.
   */
  private Playlist playlist;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Visibility that the next blink tick applies before flipping it.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted here, such as the track-info
   * display and its error paths, run on the UI thread.
   */
  private final Handler handler = new Handler();
  private int blinker = -1;
  /**
   * refreshMenuItem exists only after onCreateOptionsMenu and only when refreshNeeded is set;
   * progressWhenReady remembers a spinner request made before that so onCreateOptionsMenu can
   * apply it.
   */
  private MenuItem refreshMenuItem;
  private boolean progressWhenReady;
  /**
   * refreshNeeded decides whether the refresh menu item is kept; playlistExpandable decides
   * whether the playlist goes through Audio288595_PlaylistManager for loading, expanding and
   * saving instead of being built directly from resources. Both are saved in the instance state.
   */
  private boolean refreshNeeded;
  private boolean playlistExpandable;
  /**
   * Cached views; the seek bar and title view are dropped in onStop and looked up again lazily,
   * and updateSeekBar looks up the seek bar on every call.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private CacheLoader cacheService;
  /**
   * Runs while playback is paused so the elapsed time flashes. It is started on the Paused state
   * and stopped on Preparing, Playing and Stopped and in onStop, and each stop is followed by
   * making the time view visible so it does not stay hidden.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    public final void run()
    {
      if (Audio288595.this.currentTimeView != null)
      {
        // The flag is applied and then flipped; starting from false, the first tick hides the
        // time, the next shows it, and so on.
        if (Audio288595.this.blinkVisible)
          Audio288595.this.currentTimeView.setVisibility(View.VISIBLE);
        else
          Audio288595.this.currentTimeView.setVisibility(View.INVISIBLE);
        Audio288595.this.blinkVisible = (!Audio288595.this.blinkVisible);
      }
    }
  });
  /**
   * Polls the service once a second while playing: it reposts itself with a 1000 ms delay only
   * while isPlaying is true, so the loop ends by itself when playback pauses or stops, and
   * updateSeekBar starts it again.
   */
  private Runnable progressRunnable = new Runnable()
  {
    public final void run()
    {
      if (Audio288595.this.audioService != null)
        if (Audio288595.this.seekBar != null)
        {
          int i = Audio288595.this.audioService.getPosition();
          // -1 means the service reports no position; the label then falls back to 0:00.
          if (i != -1)
          {
            Audio288595.this.seekBar.setProgress(i);
            Audio288595.this.setCurrentTimeText(TimeFormatter.format(i));
          }
          else
          {
            Audio288595.this.seekBar.setProgress(i);
            Audio288595.this.setCurrentTimeText("0:00");
          }
          if (Audio288595.this.audioService.isPlaying())
            Audio288595.this.seekBar.postDelayed(Audio288595.this.progressRunnable, 1000L);
        }
    }
  };
  /**
   * Connection for AudioService. The binder carries a reference to the service, which becomes the
   * audioService field that the control methods check for null before use.
   */
  private ServiceConnection playServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      // The reference is read on each connect, so a new service instance after a reconnect
      // replaces the old one.
      Audio288595.this.audioService = ((AudioService)((ServiceBinder)paramIBinder).serviceRef.get());
      Audio288595.this.serviceBound = true;
      Audio288595.this.updateSeekBar();
      // A service that is already paused when the screen binds starts the time blinking, as the
      // Paused broadcast would.
      if ((Audio288595.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) && (Audio288595.this.blinkTimer != null))
        Audio288595.this.blinkTimer.start();
      if ((Audio288595.this.playlist != null) && (Audio288595.this.audioService != null))
      {
        Playlist localPlaylist = Audio288595.this.audioService.getPlaylist();
        // A non-empty service list that matches ours makes the screen adopt the service's
        // instance, so the rows show the index and order the service uses; a service without a
        // list, or with an empty one, receives ours instead. Auto-play is turned off on both
        // paths.
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          // A non-empty service list that does not match is left untouched, so the service keeps
          // its own list.
          if (Audio288595.this.playlist.matches(localPlaylist))
          {
            // take over the playlist instance the service is already playing
            Audio288595.this.playlist = localPlaylist;
            Audio288595.this.audioService.startIndex = 0;
            Audio288595.this.audioService.setAutoPlay(false);
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Audio288595.this.recyclerView.getAdapter();
            if (localPlaylistAdapter != null)
              localPlaylistAdapter.setPlaylist(localPlaylist);
          }
        }
        else
        {
          Audio288595.this.audioService.setPlaylist(Audio288595.this.playlist);
          Audio288595.this.audioService.startIndex = 0;
          Audio288595.this.audioService.setAutoPlay(false);
        }
        // A refresh that was waiting for the service starts track 0 here and clears the flag, so
        // it happens once.
        if (Audio288595.this.pendingRefresh)
        {
          Audio288595.this.playTrackAt(0);
          Audio288595.this.pendingRefresh = false;
        }
      }
      // Indicators are redrawn from the modes stored in preferences, which take precedence over
      // the service's own modes in getShuffleMode and getRepeatMode.
      Audio288595.this.updateShuffleIndicator(Audio288595.this.getShuffleMode());
      Audio288595.this.updateRepeatIndicator(Audio288595.this.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      Audio288595.this.serviceBound = false;
    }
  };
  /**
   * Connection for AudioCacheService: once bound it loads this screen's cache file and then runs a
   * cache sync, so the cache states shown in the rows reflect the files on disk.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      Audio288595.this.audioCacheService = ((AudioCacheService)((ServiceBinder)paramIBinder).serviceRef.get());
      Audio288595.this.cacheServiceBound = true;
      // Loading must come before updateCacheStates, because the sync reads entries through
      // contains and getItem.
      Audio288595.this.audioCacheService.loadCache("Audio288595_cache.dat");
      Audio288595.this.updateCacheStates();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      Audio288595.this.cacheServiceBound = false;
      Audio288595.this.cacheService = null;
    }
  };
  /**
   * Contents of the track-info dialog, filled by showTrackInfo, read by onPrepareDialog and saved
   * and restored through the instance state so the dialog can be rebuilt after recreation;
   * trackInfoScrollY keeps the description's scroll offset.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Builds the share text for one item. A non-empty title gets the non-empty parts among artist,
   * album and year in parentheses, separated by commas, and a remote item also gets its URI after
   * a space; without a title the URI alone is used. For title Song, no artist, album A and year
   * 1999 the inner text is Song (A, 1999). The result always goes through the listening_to format,
   * with an empty inner text for a null item.
   */
  @NonNull
  private String getNowPlayingText(@Nullable AudioItem paramAudioItem)
  {
    String str1 = "";
    if (paramAudioItem != null)
    {
      str1 = paramAudioItem.title;
      if ((str1 != null) && (str1.length() > 0))
      {
        String str2 = paramAudioItem.artist;
        String str3 = paramAudioItem.album;
        String str4 = paramAudioItem.year;
        boolean bool1 = (str2 != null) && (str2.length() > 0);
        boolean bool2 = (str3 != null) && (str3.length() > 0);
        boolean bool3 = (str4 != null) && (str4.length() > 0);
        // The opening parenthesis is added only if at least one part is present, so a bare title
        // gets no empty brackets.
        if ((bool1) || (bool2) || (bool3))
        {
          str1 = str1 + " (";
          if (bool1)
          {
            str1 = str1 + str2;
            if (bool2)
              str1 = str1 + ", " + str3;
            if (bool3)
              str1 = str1 + ", " + str4;
          }
          else if (bool2)
          {
            str1 = str1 + str3;
            if (bool3)
              str1 = str1 + ", " + str4;
          } else if (bool3) {
            str1 = str1 + str4;
          }
          str1 = str1 + ")";
        }
        if (paramAudioItem.isRemote())
        {
          if (str1.length() > 0)
            str1 = str1 + " ";
          str1 = str1 + paramAudioItem.uri;
        }
      }
      else
      {
        String str5 = paramAudioItem.uri;
        if ((str5 != null) && (str5.length() > 0))
          str1 = paramAudioItem.uri;
        else
          str1 = "";
      }
    }
    return getString(R.string.listening_to, str1);
  }

  /**
   * Sets a track as ringtone, notification sound or alarm sound once WRITE_EXTERNAL_STORAGE is
   * granted. paramInt1 is the context-menu group and doubles as the permission request code, so
   * onRequestPermissionsResult can tell which sound type was asked for; paramInt2 is the track
   * index. Both shown callers reach this only after canWriteSettings returns true.
   */
  private void setAudioAsRingtone(int paramInt1, final int paramInt2)
  {
    // Stored before any branch so the dialog listeners and the later permission callback can
    // finish the same request.
    this.pendingRequestCode = paramInt1;
    this.pendingTrackIndex = paramInt2;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When the system suggests a rationale, the explanation dialog comes first: OK requests the
      // permission with the stored group as request code, while Cancel, back or any other button
      // drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        String str = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener local5 = new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface paramDialogInterface, int paramInt)
          {
            switch (paramInt)
            {
            default:
              Audio288595.this.pendingRequestCode = -1;
              Audio288595.this.pendingTrackIndex = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio288595.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio288595.this.pendingRequestCode);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              Audio288595.this.pendingRequestCode = -1;
              Audio288595.this.pendingTrackIndex = -1;
            }
          }
        };
        DialogInterface.OnCancelListener local6 = new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface paramDialogInterface)
          {
            Audio288595.this.pendingRequestCode = -1;
            Audio288595.this.pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(str, local5, local6);
      }
      else
      {
        // Without a rationale the permission is requested at once; the outcome comes back in
        // onRequestPermissionsResult under this group code.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      }
    }
    else
    {
      // Group numbers map to SetRingtoneService type codes: 1 to 1, 2 to 2 and 3 to 4, so an alarm
      // request from group 3 starts the service with type 4. Any other group starts nothing.
      switch (paramInt1)
      {
      case 1:
        startSetRingtoneService(paramInt2, 1);
        break;
      case 2:
        startSetRingtoneService(paramInt2, 2);
        break;
      case 3:
        startSetRingtoneService(paramInt2, 4);
      }
      // Cleared after a granted request as well, so a later onActivityResult does not repeat it.
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Asks Audio288595_PlaylistManager to load the saved playlist JSON, passing the given maximum
   * age in milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   * Callers pass 86400000 (24 hours) or 0.
   */
  private void startPlaylistLoad(long paramLong)
  {
    Intent localIntent = new Intent("com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager.action.LOAD", null, this, Audio288595_PlaylistManager.class);
    localIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288595_playlist.json");
    localIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }

  /**
   * Item whose metadata is being fetched. It is set before showDialog(3), read by onPrepareDialog
   * to start the fetch, and saved under GettingTrackInfo so a recreated activity knows a fetch was
   * in progress.
   */
  AudioItem pendingTrackItem;
  /**
   * The running metadata fetch, cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URI compared in hasNewBadHtml; a live stream whose URI equals it gets the dialog without a
   * fetch. It is volatile and saved in the instance state.
   */
  volatile String lastBadHtml;

  // The steps of showTrackInfo that the track-info helpers (Audio288595TrackInfoListener,
  // Audio288595LoadErrorRunnable) take one by one: the fetch is over, so its task and item are
  // cleared, and the dialog opens at the top.
  static void clearTrackInfoTask(Audio288595 paramAudio288595)
  {
    paramAudio288595.trackInfoTask = null;
  }

  static void clearPendingItem(Audio288595 paramAudio288595)
  {
    paramAudio288595.pendingTrackItem = null;
  }

  static void updateTrackInfoViews(Audio288595 paramAudio288595)
  {
    paramAudio288595.trackInfoScrollY = 0;
  }

  /**
   * Finishes a metadata fetch: the pending fields are cleared at once on the calling thread, and
   * the dialog work is posted to the main-thread handler so it runs on the UI thread whichever
   * thread calls this.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final TrackInfo2 paramTrackInfo2)
  {
    this.pendingTrackItem = null;
    this.trackInfoTask = null;
    if (this.handler != null)
      this.handler.post(new Runnable()
      {
        public final void run()
        {
          // The progress dialog is removed rather than dismissed, so the next showDialog(3) builds
          // it afresh through onCreateDialog.
          Audio288595.this.removeDialog(3);
          String str1;
          // Station statistics are shown only for a non-null result that is not the
          // TrackInfo2.empty() instance; the comparison is by reference.
          if ((paramTrackInfo2 != null) && (paramTrackInfo2 != TrackInfo2.empty()))
          {
            str1 = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after a blank line, giving for
            // example a station name, an empty line and then the current song.
            if (paramTrackInfo2.getSongTitle().length() > 0)
              Audio288595.this.trackInfoTitle = (paramAudioItem.title + str1 + str1 + paramTrackInfo2.getSongTitle());
            else
              Audio288595.this.trackInfoTitle = paramAudioItem.title;
            String str2 = "";
            if (paramTrackInfo2.online != 0)
              str2 = Audio288595.this.getString(R.string.metadata_status_online);
            else
              str2 = Audio288595.this.getString(R.string.metadata_status_offline);
            // A status line followed by current and unique, peak and maximum listener counts and
            // the bitrate, one per line with the platform line separator.
            Audio288595.this.trackInfoShoutcast = (str2 + str1 + Audio288595.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(paramTrackInfo2.currentListeners), Integer.valueOf(paramTrackInfo2.uniqueListeners) }) + str1 + Audio288595.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(paramTrackInfo2.peakListeners) }) + str1 + Audio288595.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(paramTrackInfo2.maxListeners) }) + str1 + Audio288595.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(paramTrackInfo2.bitrate) }));
          }
          else
          {
            Audio288595.this.trackInfoTitle = paramAudioItem.title;
            Audio288595.this.trackInfoShoutcast = "";
          }
          // Artist, album and year are cleared on every call, so onPrepareDialog hides those rows
          // for this dialog.
          Audio288595.this.trackInfoArtist = "";
          Audio288595.this.trackInfoAlbum = "";
          Audio288595.this.trackInfoYear = "";
          Audio288595.this.trackInfoDescription = paramAudioItem.description;
          // A fresh dialog opens at the top; showingTrackInfo makes onPrepareDialog fill the views
          // and keeps the dialog across recreation.
          Audio288595.this.trackInfoScrollY = 0;
          Audio288595.this.showingTrackInfo = true;
          Audio288595.this.showDialog(2);
          Audio288595.this.hasNewBadHtml(paramAudioItem.uri);
        }
      });
  }

  /**
   * Applies a shuffle mode to the screen's list and to the service's list, redraws the indicator,
   * stores the mode in the shared AudioActivity preferences under PLAYLIST_MODE, and shows the
   * message as a toast when it is non-empty. The options menu passes null and the indicator button
   * passes a message.
   */
  private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist localPlaylist = null;
    if (this.audioService != null)
      localPlaylist = this.audioService.getPlaylist();
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramShuffleMode;
      // The service copy is shuffled only when there is no screen list or its order differs from
      // the screen list, so a list already in the same order as the freshly shuffled screen list
      // is not shuffled again.
      if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !localPlaylist.hasSameOrder(this.playlist) : true))
        localPlaylist.shuffle();
    }
    updateShuffleIndicator(paramShuffleMode);
    SharedPreferences localSharedPreferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        // commit writes before returning, and getShuffleMode reads this key back first, so this
        // preference decides the mode the screen uses afterwards.
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * SHUFFLE keeps the current icon and tints it with the selected colour; SEQUENTIAL and any other
   * value reset the icon and use the neutral colour.
   */
  private void updateShuffleIndicator(@NonNull Playlist.ShuffleMode paramShuffleMode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
      switch (paramShuffleMode)
      {
        case SEQUENTIAL:
          localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          localImageButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          localImageButton.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          localImageButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
      }
  }

  /**
   * OFF shows the plain repeat icon in the neutral colour; ONE_TRACK switches to the repeat-one
   * icon and ALL_TRACKS back to the plain icon, both ending with the selected colour.
   */
  private void updateRepeatIndicator(@NonNull Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null)
      switch (paramRepeatMode)
      {
        case OFF:
          localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          localImageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          localImageView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          localImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          localImageView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          localImageView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
      }
  }

  /**
   * The repeat counterpart of setShuffleMode: service first, then the screen list, the indicator,
   * the REPEAT_MODE preference and the optional toast. While unbound, only the screen list,
   * indicator and preference change.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(paramRepeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = paramRepeatMode;
    updateRepeatIndicator(paramRepeatMode);
    SharedPreferences localSharedPreferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * Both buttons share one listener, which tells them apart by the button constant it receives;
   * the cancel listener covers back presses and touches outside the dialog.
   */
  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  /**
   * Shows pause only when paramBoolean is true and the service plays this screen's list; otherwise
   * play is shown, so another list playing in the service leaves this screen's play button
   * visible.
   */
  private void updatePlayPauseButtons(boolean paramBoolean)
  {
    int i = 0;
    if ((paramBoolean) && (isPlayingThisPlaylist()))
      i = 1;
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      if (i != 0)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      if (i != 0)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
  }

  /**
   * A file counts as cached only when the cache service is bound, the URI is non-empty and a file
   * exists at the path the service gives for that URI.
   */
  private boolean hasCachedFile(String paramString)
  {
    return (this.audioCacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.audioCacheService.getFilePath(paramString)).exists());
  }

  /**
   * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
   */
  private boolean hasNewBadHtml(String paramString)
  {
    return (paramString != null) && (!paramString.equals(this.lastBadHtml));
  }

  /**
   * Explains the need for system-settings write access, then opens the system screen for this
   * package with request code 50; onActivityResult checks access again and, if the request is
   * still pending, continues in setAudioAsRingtone. Cancel, back or any other button drops the
   * pending request.
   */
  private void requestWriteSettingsPermission(int paramInt1, final int paramInt2)
  {
    this.pendingRequestCode = paramInt1;
    this.pendingTrackIndex = paramInt2;
    String str = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener local8 = new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        switch (paramInt)
        {
        default:
          Audio288595.this.pendingRequestCode = -1;
          Audio288595.this.pendingTrackIndex = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE:
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
          Audio288595.this.startActivityForResult(localIntent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
          Audio288595.this.pendingRequestCode = -1;
          Audio288595.this.pendingTrackIndex = -1;
        }
      }
    };
    DialogInterface.OnCancelListener local9 = new DialogInterface.OnCancelListener()
    {
      public final void onCancel(DialogInterface paramDialogInterface)
      {
        Audio288595.this.pendingRequestCode = -1;
        Audio288595.this.pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(str, local8, local9);
  }

  // Brings the service's playlist position in line with a newly loaded playlist and hands it to the service
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    // Does nothing for a null list or while the service is unbound. It returns without changes
    // when the service holds a list that is neither the screen's previous list nor a match for the
    // new one; otherwise the service receives the new list, with its index aligned first when
    // needed.
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        if (!localPlaylist.isEqualTo(this.playlist))
        {
          if (!localPlaylist.matches(paramPlaylist))
            return;
          // Example: the service's index is 3; if item 3 of the new list is the service's current
          // track, 3 is kept, otherwise the track is searched for and, if found at 5, the new
          // list's index becomes 5.
          int i = localPlaylist.getCurrentIndex();
          // The stored index is trusted only if it points, in the new list, at the service's
          // current item. Otherwise the item is looked up in the new list, first as an item and then
          // by its URL, because an expanded list can hold different item instances for the same
          // track.
          if ((i == -1) || (!AudioItem.areSame(paramPlaylist.getItem(i), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              i = paramPlaylist.indexOf(localAudioItem);
              if (i == -1)
                i = paramPlaylist.indexOfUri(localAudioItem.uri);
            }
            else
            {
              i = -1;
            }
          }
          // Only an index accepted by isValidIndex is applied; otherwise the new list keeps its
          // own current index.
          if (paramPlaylist.isValidIndex(i))
            paramPlaylist.setCurrentIndex(i);
        }
        // The new list takes the service's playback state, which saveListPosition later stores as
        // playerState.
        paramPlaylist.playerState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.startIndex = 0;
    }
  }

  /**
   * One Toast is created lazily and reused, so a new message replaces the text of the one on
   * screen instead of queueing another toast.
   */
  private void showToast(@NonNull String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }

  /**
   * paramInt -1 means no explicit colour: the selected tint then comes from the text colour of the
   * toolbar theme when that theme attribute resolves. The neutral tint is derived from the same
   * theme as a secondary colour of the selected one, and equals the selected tint when the theme
   * does not resolve. Play, pause, title, times, prev and next use the selected tint; the shuffle
   * and repeat indicators start neutral.
   */
  private void applyThemeColors(int paramInt)
  {
    int i;
    if (paramInt == -1)
    {
      i = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (i != 0)
        this.selectedColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, i));
    }
    else
    {
      this.selectedColor = paramInt;
    }
    this.normalColor = this.selectedColor;
    i = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (i != 0)
      this.normalColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, i), this.selectedColor);
    ImageView localImageView1 = (ImageView)findViewById(R.id.play);
    if (localImageView1 != null)
      localImageView1.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView2 = (ImageView)findViewById(R.id.pause);
    if (localImageView2 != null)
      localImageView2.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
    TextView localTextView1 = (TextView)findViewById(R.id.track_title);
    if (localTextView1 != null)
      localTextView1.setTextColor(this.selectedColor);
    TextView localTextView2 = (TextView)findViewById(R.id.time_current);
    if (localTextView2 != null)
      localTextView2.setTextColor(this.selectedColor);
    ImageView localImageView3 = (ImageView)findViewById(R.id.prev);
    if (localImageView3 != null)
      localImageView3.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView4 = (ImageView)findViewById(R.id.next);
    if (localImageView4 != null)
      localImageView4.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView5 = (ImageView)findViewById(R.id.indicator_shuffle);
    if (localImageView5 != null)
      localImageView5.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView6 = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView6 != null)
      localImageView6.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
    TextView localTextView3 = (TextView)findViewById(R.id.time_total);
    if (localTextView3 != null)
      localTextView3.setTextColor(this.selectedColor);
  }

  /**
   * Starts SetRingtoneService for one track, with paramInt2 as the sound type code (1 ringtone, 2
   * notification, 4 alarm). Checks run in order: external storage mounted, a playlist, a valid
   * item, not a live stream, and for ringtones a phone-capable device; each failure shows a long
   * toast instead. The service receives the item, the playlist folder and the type.
   */
  private void startSetRingtoneService(int paramInt1, int paramInt2)
  {
    String str = Environment.getExternalStorageState();
    // Environment.MEDIA_MOUNTED has the value mounted.
    if ("mounted".equals(str))
      if (this.playlist != null)
      {
        AudioItem localAudioItem = null;
        if (this.playlist.isValidIndex(paramInt1))
          localAudioItem = this.playlist.getItem(paramInt1);
        if (localAudioItem != null)
        {
          if (localAudioItem.type.isLiveStream())
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getTypeName(paramInt2) }), Toast.LENGTH_LONG).show();
          else if ((!isPhoneCapable()) && (paramInt2 == 1))
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          else {
            Intent localIntent = new Intent(this, SetRingtoneService.class);
            localIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", localAudioItem);
            localIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            localIntent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", paramInt2);
            startService(localIntent);
          }
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getTypeName(paramInt2) }), Toast.LENGTH_LONG).show();
  }

  private void setTotalTimeText(String paramString)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(paramString);
  }

  /**
   * Plays one row: the index becomes the list's current index, and only if the adapter has an item
   * there and the service reference exists is the whole list handed to the service with a play
   * intent carrying the index.
   */
  private void playTrackAt(int paramInt)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(paramInt);
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    Object localObject = null;
    if (localPlaylistAdapter != null)
      localObject = localPlaylistAdapter.getItem(paramInt);
    if ((localObject != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      // Dropping the cached title view makes the next updateSeekBar look it up again and fill it
      // from the service's now-playing text.
      this.trackTitleView = null;
      // When not bound, the same intent is used to bind with flag 1 (BIND_AUTO_CREATE), and the
      // seek bar is updated on connect instead of here.
      if (!this.serviceBound)
      {
        this.serviceStarted = true;
        bindService(localIntent, this.playServiceConnection, 1);
      }
      else
      {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTimeText(String paramString)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(paramString);
  }

  /**
   * Lower-cases the activity type, giving audio_event.
   */
  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a SetRingtoneService type code to its display name for the error toasts; codes other than
   * 1, 2 and 4 throw IllegalArgumentException.
   */
  @NonNull
  private String getTypeName(int paramInt)
  {
    switch (paramInt)
    {
    case 1:
      return getString(R.string.ringtone);
    case 2:
      return getString(R.string.notification_sound);
    case 4:
      return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + paramInt);
  }

  /**
   * statusText is updated before the view lookup, so the text is kept for saving even when the
   * controls are not inflated.
   */
  private void setTrackTitle(@Nullable String paramString)
  {
    this.statusText = paramString;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(paramString);
  }

  /**
   * Rebuilds the list from the bundled track resources through Audio288595_PlaylistManager: a
   * Playlist with the asset path and the current modes is stored with setCurrentPlaylist before
   * the EXPAND intent is sent, the intent names the resource arrays and asks for the result to be
   * saved to the playlist JSON, and the refresh spinner runs until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING broadcast hides it.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio288595_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.path = "Audio288595/playlist_772388_703316_288595";
    localPlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    localPlaylistExpander.shuffleMode = getShuffleMode();
    localPlaylistExpander.repeatMode = getRepeatMode();
    localPlaylistExpander.className = getClass().getName();
    Audio288595_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    localIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288595_track_files);
    localIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288595_track_titles);
    localIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288595_track_descriptions);
    localIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288595_track_types);
    localIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288595_playlist.json");
    localIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    showRefreshAction();
  }

  /**
   * Binds the current playlist to the RecyclerView, creating the adapter the first time and
   * swapping its list afterwards, then scrolls to the row stored under listIndex by
   * saveListPosition, or row 0 when none is stored.
   */
  private void refreshList()
  {
    if (this.recyclerView != null)
    {
      if (this.recyclerView.getAdapter() == null)
      {
        PlaylistAdapter localPlaylistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio288595);
        this.recyclerView.setAdapter(localPlaylistAdapter);
      }
      else
      {
        PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (localPlaylistAdapter != null)
          localPlaylistAdapter.setPlaylist(this.playlist);
      }
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        int i = localSharedPreferences.getInt("listIndex", 0);
        if (this.layoutManager != null)
          this.layoutManager.scrollToPosition(i);
      }
      // A pending refresh with the service connected starts track 0 when the service is stopped,
      // or paused on a list that does not match this one; a playing service, or one paused on this
      // list, is left alone. The flag is cleared either way.
      if ((this.pendingRefresh) && (this.playlist != null) && (this.audioService != null))
      {
        boolean bool = this.playlist.matches(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool)))
          playTrackAt(0);
        this.pendingRefresh = false;
      }
    }
  }

  /**
   * Reads REPEAT_MODE from the AudioActivity preferences, defaulting to OFF when the key is
   * absent. The fallbacks to the screen list, the service and OFF run only when
   * getSharedPreferences returns null; a stored name that is not a RepeatMode constant makes
   * valueOf throw IllegalArgumentException.
   */
  @NonNull
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode localRepeatMode = null;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", 0);
    if (localSharedPreferences != null)
      localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    if (localRepeatMode == null)
      if (this.playlist != null)
        localRepeatMode = this.playlist.repeatMode;
      else if (this.audioService != null)
        localRepeatMode = this.audioService.getRepeatMode();
      else
        localRepeatMode = Playlist.RepeatMode.OFF;
    return localRepeatMode;
  }

  /**
   * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same fallbacks reached only
   * when getSharedPreferences returns null.
   */
  @NonNull
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode localShuffleMode = null;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", 0);
    if (localSharedPreferences != null)
      localShuffleMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (localShuffleMode == null)
      if (this.playlist != null)
        localShuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        localShuffleMode = this.audioService.getShuffleMode();
      else
        localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    return localShuffleMode;
  }

  /**
   * Stores the first fully visible row, or 0 when the layout manager reports -1 for none, in this
   * activity's own preferences file together with the playlist's player state and current index;
   * refreshList reads listIndex back.
   */
  private void saveListPosition()
  {
    if (this.layoutManager != null)
    {
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1)
        i = 0;
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (this.playlist != null)
          {
            localEditor.putString("playerState", this.playlist.playerState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }

  /**
   * True when the service is connected and its list matches the screen's by matches, not by
   * reference.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
  }

  /**
   * Before API 23 there is no runtime check for writing system settings, so access counts as
   * granted.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * A missing TelephonyManager counts as phone-capable. Only an explicit PHONE_TYPE_NONE
   * marks the device as lacking a phone.
   */
  private boolean isPhoneCapable()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Puts the progress spinner on the refresh item; before the menu exists the request is
   * remembered in progressWhenReady and applied by onCreateOptionsMenu.
   */
  private void showRefreshAction()
  {
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress_action_view);
      this.progressWhenReady = false;
    }
    else
    {
      this.progressWhenReady = true;
    }
  }

  /**
   * Restores the plain refresh item and forgets any deferred spinner request.
   */
  private void hideRefreshAction()
  {
    if (this.refreshMenuItem != null)
      MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
    this.progressWhenReady = false;
  }

  /**
   * Refreshes the playback controls from the service. The seek bar is enabled only when the
   * service plays this screen's list; then its maximum becomes the track duration, the position
   * and both time labels are set (0:00 for a value of -1), the once-a-second progress loop starts
   * if playing, a seek listener is installed and the play/pause buttons follow the service.
   */
  private void updateSeekBar()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingThisPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          if (this.trackTitleView == null)
            setTrackTitle(this.audioService.getNowPlayingText());
          int i = this.audioService.getPosition();
          if (i != -1)
          {
            this.seekBar.setProgress(i);
            setCurrentTimeText(TimeFormatter.format(i));
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          i = this.audioService.getDuration();
          if (i != -1)
            setTotalTimeText(TimeFormatter.format(i));
          else
            setTotalTimeText("0:00");
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressRunnable, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // The listener is set again on every call; only user drags seek, because the progress loop
        // and the broadcasts call setProgress with fromUser false.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
          {
            if ((paramBoolean) && (Audio288595.this.audioService != null))
            {
              // The label follows the drag even when the service has switched to another list, but
              // the seek is sent only for this list.
              if (Audio288595.this.isPlayingThisPlaylist())
                Audio288595.this.audioService.seekTo(paramInt);
              Audio288595.this.setCurrentTimeText(TimeFormatter.format(paramInt));
            }
          }

          public final void onStartTrackingTouch(SeekBar paramSeekBar)
          {
          }

          public final void onStopTrackingTouch(SeekBar paramSeekBar)
          {
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
      }
      else
      {
        this.seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Hands the current playlist to Audio288595_PlaylistManager and asks it to save it to the
   * playlist JSON; the PLAYLIST_SAVED reply is not acted on.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager.action.SAVE", null, this, Audio288595_PlaylistManager.class);
    localIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288595_playlist.json");
    Audio288595_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(int paramInt)
  {
    if (paramInt >= 0)
    {
      playTrackAt(paramInt);
      Audio288595.getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Builds the per-track context menu: each entry's group id encodes the action (6 info, 1
   * ringtone, 2 notification, 3 alarm, 4 share) and its item id carries the track index, which
   * onContextItemSelected reads back. The ringtone entry also requires a phone-capable device.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.allowRingtone) && (isPhoneCapable()))
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      if (this.allowNotificationSound)
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      if (this.allowAlarmSound)
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      if (this.allowShare)
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  @NonNull
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio288595_activity_title);
  }

  @Override
  @NonNull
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
  @Nullable
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * Asks the shared static checker whether the parent can be reached, passing the material style
   * name.
   */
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
   * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; if
   * access is now granted and a request is still pending it continues through setAudioAsRingtone,
   * otherwise the pending request is dropped.
   */
  @Override
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    if (paramInt1 == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
          setAudioAsRingtone(this.pendingRequestCode, this.pendingTrackIndex);
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the control bar. Play hands the screen list to the service and plays its current
   * index; pause and stop send the service's own actions; prev and next go through the service
   * when it plays this list and otherwise only move the list's cursor and redraw the rows; shuffle
   * toggles and repeat cycles.
   */
  @Override
  public void onClick(View paramView)
  {
    if (paramView != null)
    {
      int i = paramView.getId();
      if (i == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Intent localIntent1 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          // Without a playlist, track index 0 is sent.
          localIntent1.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          localIntent1.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
          startService(localIntent1);
          Audio288595.getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (i == R.id.pause)
      {
        if (this.audioService != null)
        {
          Intent localIntent2 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(localIntent2);
        }
      }
      else if (i == R.id.stop)
      {
        if (this.audioService != null)
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      else if (i == R.id.prev)
      {
        // Moving the cursor locally starts no playback; it only changes which row is current until
        // play is pressed.
        if (isPlayingThisPlaylist())
        {
          Intent localIntent3 = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          startService(localIntent3);
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (i == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          Intent localIntent4 = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          startService(localIntent4);
        }
        else if (this.playlist != null)
        {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (i == R.id.indicator_shuffle)
      {
        // The toggle is based on the stored mode, not on the list's field.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (i == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        switch (localRepeatMode)
        {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        }
      }
    }
  }

  /**
   * Handles context-menu entries: the group id selects the action and the item id is the track
   * index. Item id -1 and unknown groups go to the superclass. Groups 1 to 3 set sounds, 4 shares,
   * 6 opens track info, 14 and 15 play, 16 and 17 pause or stop only the service's current track,
   * 18 resets progress, 11 and 12 download with or without auto-play, 13 cancels a download and 19
   * deletes the cached file.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    boolean bool = true;
    int j = paramMenuItem.getItemId();
    if (j == -1)
    {
      bool = super.onContextItemSelected(paramMenuItem);
    }
    else
    {
      int k = paramMenuItem.getGroupId();
      String str;
      Intent localIntent;
      AudioItem localAudioItem1;
      switch (k)
      {
      case 1:
        // Sound requests go straight to setAudioAsRingtone when system-settings access exists;
        // otherwise the request is parked and the settings-screen flow resumes it.
        if (this.allowRingtone)
          if (canWriteSettings())
            setAudioAsRingtone(1, j);
          else
            requestWriteSettingsPermission(1, j);
        break;
      case 2:
        if (this.allowNotificationSound)
          if (canWriteSettings())
            setAudioAsRingtone(2, j);
          else
            requestWriteSettingsPermission(2, j);
        break;
      case 3:
        if (this.allowAlarmSound)
          if (canWriteSettings())
            setAudioAsRingtone(3, j);
          else
            requestWriteSettingsPermission(3, j);
        break;
      case 4:
        if (this.allowShare)
        {
          str = null;
          localIntent = null;
          if (this.playlist != null)
          {
            localAudioItem1 = this.playlist.getItem(j);
            if (localAudioItem1 != null)
            {
              str = getNowPlayingText(localAudioItem1);
              if (str.length() == 0)
                str = getString(R.string.listening_to, new Object[] { AppInfo.getLabel(this, this.appLabelId) });
              localIntent = new Intent("android.intent.action.SEND");
              localIntent.setType("text/plain");
              localIntent.putExtra("android.intent.extra.TEXT", str);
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
          if (localIntent != null)
            startActivity(localIntent);
        }
        break;
      case 6:
        if (this.playlist != null)
        {
          localAudioItem1 = this.playlist.getItem(j);
          if (localAudioItem1 != null)
          {
            localAudioItem1.type.isLiveStream();
            // The item is remembered and showDialog(3) shows the progress dialog; onPrepareDialog
            // for id 3 then starts the metadata fetch for it.
            this.pendingTrackItem = localAudioItem1;
            showDialog(3);
          }
        }
        break;
      case 14:
        playTrackAt(j);
        Audio288595.getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case 15:
        playTrackAt(j);
        Audio288595.getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause and stop act only when the service plays this list and the chosen row is its
        // current track, so they cannot stop a different track.
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(j)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setAutoPlay(false);
          Intent localIntent1 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(localIntent1);
        }
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(j)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setAutoPlay(false);
          Intent localIntent2 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(localIntent2);
        }
        break;
      case 18:
        // Resets a track's progress: for the current track the service also seeks to 0, and in
        // both cases a bound cache service stores progress 0 for the URI; rows are redrawn only if
        // something changed.
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean bool3 = false;
          if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(j)))
          {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null)
              this.audioCacheService.setProgress(this.playlist.getUri(j), 0);
            bool3 = true;
          }
          else if (this.audioCacheService != null)
          {
            this.audioCacheService.setProgress(this.playlist.getUri(j), 0);
            bool3 = true;
          }
          if (bool3)
          {
            RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
            if (localAdapter != null)
              localAdapter.notifyDataSetChanged();
          }
        }
        break;
      case 11:
        if (this.playlist != null)
        {
          AudioItem localAudioItem2 = this.playlist.getItem(j);
          // Downloads apply only to downloadable, non-live items; a bound cache service is called
          // directly, otherwise a DOWNLOAD intent starts the service with the URI and the
          // auto-play flag, which is true here and false for group 12.
          if ((localAudioItem2 != null) && (localAudioItem2.isDownloadable()) && (!localAudioItem2.type.isLiveStream()))
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(localAudioItem2.uri, false, true);
            }
            else
            {
              Intent localIntent3 = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent3.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", localAudioItem2.uri);
              localIntent3.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
              startService(localIntent3);
            }
            Audio288595.getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12:
        if (this.playlist != null)
        {
          AudioItem localAudioItem4 = this.playlist.getItem(j);
          if ((localAudioItem4 != null) && (localAudioItem4.isDownloadable()) && (!localAudioItem4.type.isLiveStream()))
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(localAudioItem4.uri, false, false);
            }
            else
            {
              Intent localIntent4 = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent4.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", localAudioItem4.uri);
              localIntent4.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
              startService(localIntent4);
            }
        }
        break;
      case 13:
        // Cancelling needs the bound cache service; unlike download and delete there is no intent
        // path.
        if ((this.playlist != null) && (this.audioCacheService != null))
        {
          AudioItem localAudioItem3 = this.playlist.getItem(j);
          if (localAudioItem3 != null)
            this.audioCacheService.cancelDownload(localAudioItem3.uri);
        }
        break;
      case 19:
        // Deletes the cached file through the bound service or, when unbound, through a DELETE
        // intent carrying the URI.
        if (this.playlist != null)
        {
          AudioItem localAudioItem5 = this.playlist.getItem(j);
          if (localAudioItem5 != null)
            if (this.audioCacheService != null)
            {
              this.audioCacheService.deleteCachedFile(localAudioItem5.uri);
            }
            else
            {
              Intent localIntent5 = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              localIntent5.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", localAudioItem5.uri);
              startService(localIntent5);
            }
        }
        break;
      default:
        bool = super.onContextItemSelected(paramMenuItem);
        break;
      }
    }
    return bool;
  }

  /**
   * Sets up the screen: inflates the control bar into its stub, wires the buttons and the list,
   * restores dialog and menu state from the bundle, then either starts a playlist load, builds the
   * list directly or waits for a load already running.
   */
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setToolbarTitle(R.string.Audio288595_activity_title);
    boolean bool2 = false;
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // An inflated id of -1 (View.NO_ID) keeps the id set in the control layout itself.
      localViewStub.setInflatedId(-1);
      if (localViewStub.inflate() == null)
        localViewStub.setVisibility(View.GONE);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    Object localObject = (ImageButton)findViewById(R.id.prev);
    if (localObject != null)
      ((ImageButton)localObject).setOnClickListener(this);
    localObject = (ImageButton)findViewById(R.id.next);
    if (localObject != null)
      ((ImageButton)localObject).setOnClickListener(this);
    localObject = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localObject != null)
      ((ImageButton)localObject).setOnClickListener(this);
    localObject = (ImageButton)findViewById(R.id.indicator_repeat);
    if (localObject != null)
      ((ImageButton)localObject).setOnClickListener(this);
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appLabelId == -1)
      this.appLabelId = AppInfo.getLabelId(this);
    if (paramBundle != null)
    {
      // bool2 ends up true when the track-info dialog was showing or a metadata fetch was pending
      // when the state was saved.
      boolean bool1 = this.showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      bool2 = bool1;
      this.pendingTrackItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackItem != null)
        bool2 = true;
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.progressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    this.pendingRefresh = false;
    // When Audio288595_PlaylistManager is not busy, an expandable playlist is loaded from the
    // saved JSON with a maximum age of 24 hours, or 0 when the track-info dialog needs restoring,
    // and the receiver fills the list when the broadcast arrives; a plain playlist is built from
    // resources and shown at once.
    if (!Audio288595_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio288595_track_types, R.array.Audio288595_track_files);
      long l = 86400000L;
      if (this.playlistExpandable)
      {
        this.refreshNeeded = true;
        if ((this.showingTrackInfo) || (bool2))
          l = 0L;
        startPlaylistLoad(l);
      }
      else
      {
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.path = "Audio288595/playlist_772388_703316_288595";
        localPlaylistExpander = localPlaylistExpander.fromResources(this, R.array.Audio288595_track_files, R.array.Audio288595_track_titles, R.array.Audio288595_track_descriptions, R.array.Audio288595_track_types);
        localPlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        localPlaylistExpander.shuffleMode = getShuffleMode();
        localPlaylistExpander.repeatMode = getRepeatMode();
        localPlaylistExpander.className = getClass().getName();
        this.playlist = localPlaylistExpander.build();
        refreshList();
      }
    }
    else
    {
      // With the manager busy, a fresh start only works out whether the list is expandable, since
      // a restored bundle already carries those flags; a running expansion shows the spinner.
      if (paramBundle == null)
      {
        this.refreshNeeded = Playlist.isExpandable(this, R.array.Audio288595_track_types, R.array.Audio288595_track_files);
        this.playlistExpandable = this.refreshNeeded;
      }
      if (Audio288595_PlaylistManager.isExpanding(this))
        showRefreshAction();
    }
    // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
    // screen.
    setVolumeControlStream(3);
    LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, localLinearLayout);
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null)
      this.blinker = localDisplay.getRotation();
    // Initial tints from the theme; onToolbarSwatchReady may replace them later.
    applyThemeColors(-1);
  }

  /**
   * Dialog 2 shows track info from a layout kept in trackInfoView for onPrepareDialog and
   * onSaveInstanceState, and OK or cancel clear showingTrackInfo so it is not restored. Dialog 3
   * is an indeterminate progress dialog whose cancel stops the running fetch and removes the
   * dialog.
   */
  @Override
  protected Dialog onCreateDialog(int paramInt)
  {
    Dialog localObject;
    switch (paramInt)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      localObject = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface paramDialogInterface, int paramInt)
        {
          Audio288595.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          Audio288595.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localObject = localProgressDialog;
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          if (Audio288595.this.trackInfoTask != null)
          {
            Audio288595.this.trackInfoTask.cancel(true);
            Audio288595.this.trackInfoTask = null;
            Audio288595.this.pendingTrackItem = null;
            Audio288595.this.removeDialog(3);
          }
        }
      });
      break;
    default:
      localObject = super.onCreateDialog(paramInt);
    }
    return localObject;
  }

  /**
   * The share item is forced onto the toolbar when share is shown and removed otherwise; the
   * refresh item is kept only when refreshNeeded is set, in which case a spinner request made
   * earlier is applied now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    if (this.showShareAction)
    {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    if (this.refreshNeeded)
    {
      this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (this.progressWhenReady)
        showRefreshAction();
    }
    else
    {
      this.refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }

  /**
   * Cancels a running fetch and drops the service reference; unbinding already happened in onStop.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
  }

  /**
   * Refresh saves the scroll position and expands the list again; the repeat entries need a
   * playlist; stop sends the service's stop action; share builds text from the service's track,
   * else from the list's current item, else from the app label.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean bool = false;
    switch (paramMenuItem.getItemId())
    {
    case R.id.refresh:
      saveListPosition();
      expandPlaylist();
      Audio288595.getAnalyticsEventName();
      getActivityTitleForAnalytics();
      bool = true;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        bool = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        bool = true;
      }
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        bool = true;
      }
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      bool = true;
      break;
    case R.id.share:
      String str3 = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String str4 = this.audioService.getNowPlayingText();
        // The no_track placeholder is not shared as a title, and a remote current item adds its
        // URI after the text.
        if ((str4 != null) && (str4.length() > 0) && (!str4.equals(getString(R.string.no_track))))
          str3 = getString(R.string.listening_to, new Object[] { str4 });
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.isRemote()))
        {
          if (str3.length() > 0)
            str3 = str3 + " ";
          str3 = str3 + localAudioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        str3 = getNowPlayingText(this.playlist.getCurrentItem());
      }
      if (str3.length() == 0)
        str3 = getString(R.string.listening_to, new Object[] { AppInfo.getLabel(this, this.appLabelId) });
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", str3);
      startActivity(localIntent);
      bool = true;
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      bool = true;
    }
    // Ids not handled above go to the superclass.
    boolean bool1 = bool;
    if (!bool)
      bool1 = super.onOptionsItemSelected(paramMenuItem);
    return bool1;
  }

  /**
   * Saves list position and cursor each time the screen leaves the foreground.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    saveListPosition();
    this.retainingInstance = false;
  }

  /**
   * Fills the track-info dialog (id 2) from the stored fields, or starts the metadata fetch behind
   * the progress dialog (id 3).
   */
  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);
    if (paramInt == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView localTextView1 = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (localTextView1 != null)
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
            localTextView1.setText(this.trackInfoTitle);
          else
            localTextView1.setText(getString(R.string.track_has_no_title));
        // Artist, album, year, station statistics and description each have a heading, a divider
        // and a text view that are shown together when the text is non-empty and hidden together
        // otherwise.
        View localView1 = this.trackInfoView.findViewById(R.id.artist_heading);
        View localView2 = this.trackInfoView.findViewById(R.id.artist_line);
        TextView localTextView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (localView1 != null)
            localView1.setVisibility(View.VISIBLE);
          if (localView2 != null)
            localView2.setVisibility(View.VISIBLE);
          if (localTextView2 != null)
          {
            localTextView2.setText(this.trackInfoArtist);
            localTextView2.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView1 != null)
            localView1.setVisibility(View.GONE);
          if (localView2 != null)
            localView2.setVisibility(View.GONE);
          if (localTextView2 != null)
            localTextView2.setVisibility(View.GONE);
        }
        View localView3 = this.trackInfoView.findViewById(R.id.album_heading);
        View localView4 = this.trackInfoView.findViewById(R.id.album_line);
        TextView localTextView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (localView3 != null)
            localView3.setVisibility(View.VISIBLE);
          if (localView4 != null)
            localView4.setVisibility(View.VISIBLE);
          if (localTextView3 != null)
          {
            localTextView3.setText(this.trackInfoAlbum);
            localTextView3.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView3 != null)
            localView3.setVisibility(View.GONE);
          if (localView4 != null)
            localView4.setVisibility(View.GONE);
          if (localTextView3 != null)
            localTextView3.setVisibility(View.GONE);
        }
        View localView5 = this.trackInfoView.findViewById(R.id.year_heading);
        View localView6 = this.trackInfoView.findViewById(R.id.year_line);
        TextView localTextView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (localView5 != null)
            localView5.setVisibility(View.VISIBLE);
          if (localView6 != null)
            localView6.setVisibility(View.VISIBLE);
          if (localTextView4 != null)
          {
            localTextView4.setText(this.trackInfoYear);
            localTextView4.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView5 != null)
            localView5.setVisibility(View.GONE);
          if (localView6 != null)
            localView6.setVisibility(View.GONE);
          if (localTextView4 != null)
            localTextView4.setVisibility(View.GONE);
        }
        View localView7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View localView8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView localTextView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (localView7 != null)
            localView7.setVisibility(View.VISIBLE);
          if (localView8 != null)
            localView8.setVisibility(View.VISIBLE);
          if (localTextView5 != null)
          {
            localTextView5.setText(this.trackInfoShoutcast);
            localTextView5.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localView7 != null)
            localView7.setVisibility(View.GONE);
          if (localView8 != null)
            localView8.setVisibility(View.GONE);
          if (localTextView5 != null)
            localTextView5.setVisibility(View.GONE);
        }
        View localView9 = this.trackInfoView.findViewById(R.id.description_heading);
        View localView10 = this.trackInfoView.findViewById(R.id.description_line);
        TextView localTextView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (localView9 != null)
            localView9.setVisibility(View.VISIBLE);
          if (localView10 != null)
            localView10.setVisibility(View.VISIBLE);
          if (localTextView6 != null)
          {
            localTextView6.setText(this.trackInfoDescription);
            localTextView6.setVisibility(View.VISIBLE);
            // Posting delays the scroll until the dialog has been laid out, so the restored offset
            // applies to measured content.
            final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null)
              localScrollView.post(new Runnable()
              {
                public final void run()
                {
                  localScrollView.scrollTo(0, Audio288595.this.trackInfoScrollY);
                }
              });
          }
        }
        else
        {
          if (localView9 != null)
            localView9.setVisibility(View.GONE);
          if (localView10 != null)
            localView10.setVisibility(View.GONE);
          if (localTextView6 != null)
            localTextView6.setVisibility(View.GONE);
        }
      }
    }
    else if (paramInt == 3)
    {
      // Without a pending item the no-track runnable is posted instead of starting a fetch.
      AudioItem localAudioItem = this.pendingTrackItem;
      if (localAudioItem != null)
        if (localAudioItem.type.isLiveStream())
        {
          // Live streams use MetadataFetchTask unless the URI equals lastBadHtml, in which case
          // the dialog shows only the title and description at once.
          if (hasNewBadHtml(localAudioItem.uri))
          {
            this.pendingTrackItem = localAudioItem;
            Audio288595MetadataListener local1 = new Audio288595MetadataListener(this, localAudioItem);
            this.trackInfoTask = new MetadataFetchTask(local1);
            this.trackInfoTask.execute(new String[] { localAudioItem.uri });
          }
          else
          {
            showTrackInfo(localAudioItem, TrackInfo2.empty());
          }
        }
        else
        {
          this.pendingTrackItem = localAudioItem;
          Audio288595TrackInfoListener local2 = new Audio288595TrackInfoListener(this, localAudioItem);
          // Assets are opened as file descriptors from the asset manager, with a non-empty
          // playlist folder prefixed, so folder f and URI a.mp3 open f/a.mp3.
          if (localAudioItem.isAsset())
          {
            this.trackInfoTask = new AssetMetadataTask(local2);
            try
            {
              String str1 = localAudioItem.uri;
              String str2 = (this.playlist != null ? this.playlist.folder : null);
              if ((str2 != null) && (!"".equals(str2)))
                str1 = str2 + "/" + str1;
              ((AssetMetadataTask)this.trackInfoTask).execute(new AssetFileDescriptor[] { getAssets().openFd(str1) });
            }
            catch (IOException localIOException)
            {
              // If the asset cannot be opened, the fetch state is cleared and the error runnable
              // is posted, so its UI work runs after this method returns.
              localIOException.printStackTrace();
              this.trackInfoTask = null;
              this.pendingTrackItem = null;
              if (this.handler != null)
                this.handler.post(new Audio288595LoadErrorRunnable(this, localAudioItem));
            }
          }
          else
          {
            // Other items are read by FileMetadataTask from their URI.
            this.trackInfoTask = new FileMetadataTask(local2);
            this.trackInfoTask.execute(new String[] { localAudioItem.uri });
          }
        }
      else if (this.handler != null)
        this.handler.post(new Audio288595NoTrackRunnable(this));
    }
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem localMenuItem = paramMenu.findItem(R.id.shuffle_mode);
    int i;
    if (localMenuItem != null)
    {
      SubMenu localSubMenu = localMenuItem.getSubMenu();
      if (localSubMenu != null)
      {
        Playlist.ShuffleMode localShuffleMode = getShuffleMode();
        if (localShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
          i = R.id.shuffle_mode_off;
        else
          i = R.id.shuffle_mode_on;
        localMenuItem = localSubMenu.findItem(i);
        if (localMenuItem != null)
          localMenuItem.setChecked(true);
      }
    }
    localMenuItem = paramMenu.findItem(R.id.repeat_mode);
    if (localMenuItem != null)
    {
      SubMenu localSubMenu = localMenuItem.getSubMenu();
      if (localSubMenu != null)
      {
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        switch (localRepeatMode)
        {
        case OFF:
          i = R.id.repeat_mode_off;
          break;
        case ONE_TRACK:
          i = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          i = R.id.repeat_mode_all;
          break;
        default:
          i = R.id.repeat_mode_off;
        }
        localMenuItem = localSubMenu.findItem(i);
        if (localMenuItem != null)
          localMenuItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }

  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    // The request code here is the menu group stored by setAudioAsRingtone, and
    // pendingTrackIndex holds the track index. Pending state is cleared afterwards whether the
    // permission was granted or not, and even for codes passed on to the superclass.
    switch (paramInt)
    {
    case 1:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED))
        startSetRingtoneService(this.pendingTrackIndex, 1);
      break;
    case 2:
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED))
        startSetRingtoneService(this.pendingTrackIndex, 2);
      break;
    case 3:
      // Group 3 maps to type 4, as in setAudioAsRingtone.
      if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED))
        startSetRingtoneService(this.pendingTrackIndex, 4);
      break;
    default:
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Coming back from the stopped state, an expandable list follows the manager's stored status:
   * EXPANDED triggers another expansion, SAVED a reload with a 24-hour maximum age, and any other
   * status nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus localPlaylistStatus = Audio288595_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (localPlaylistStatus == PlaylistStatus.SAVED)
        startPlaylistLoad(86400000L);
    }
  }

  private boolean pendingRefresh;
  private boolean retainingInstance;

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * retainingInstance is set when the activity is kept across a configuration change and cleared
   * in onPause.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the dialog and menu state that onCreate reads back under the same keys; the scroll
   * offset is read from the live view only while the info dialog is showing, otherwise no offset
   * is saved and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (this.pendingTrackItem != null)
      paramBundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  /**
   * Rebinds and re-registers what onStop released. The play service is bound with a START intent
   * only when it is neither bound nor already requested, and updateSeekBar at the end refreshes
   * the controls with whatever service reference is present.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getDefaultPlayMode(this);
    if ((!this.serviceBound) && (!this.serviceStarted))
    {
      this.serviceStarted = true;
      Intent localIntent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.playServiceConnection, 1);
    }
    // The cache service is bound alongside; its connection switches to this screen's cache
    if (!this.cacheServiceBound)
      bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
    // Each receiver is registered only when its field is null, matching the nulling in onStop, so
    // it is registered once per start.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED");
      localIntentFilter1.addAction("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter1.addAction("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED");
      localIntentFilter1.addAction("com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED");
      localIntentFilter1.addAction("com.selroren.dsfchgktjigbf.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        registerReceiver(this.audioServiceReceiver, localIntentFilter1);
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter localIntentFilter2 = new IntentFilter("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET");
      localIntentFilter2.addAction("com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
        registerReceiver(this.setRingtoneReceiver, localIntentFilter2);
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter localIntentFilter3 = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter3.addAction("com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter3.addAction("com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter3.addAction("com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter3.addAction("com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager.broadcast.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        registerReceiver(this.playlistManagerReceiver, localIntentFilter3);
    }
    updateSeekBar();
  }

  /**
   * Releases what onStart took: saves an expandable list unless the manager is saving or
   * expanding, cancels the cache sync, unbinds both services and clears their flags so onStart
   * binds again, unregisters the receivers, stops the blink with the time left visible, drops
   * cached views and removes the spinner.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio288595_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.playServiceConnection);
      this.serviceBound = false;
      this.serviceStarted = false;
    }
    if (this.cacheServiceBound)
    {
      unbindService(this.cacheServiceConnection);
      this.cacheServiceBound = false;
    }
    if (this.audioServiceReceiver != null)
    {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    if (this.blinkTimer != null)
      this.blinkTimer.stop();
    if (this.currentTimeView != null)
      this.currentTimeView.setVisibility(View.VISIBLE);
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }

  /**
   * paramInt1 -1 means the swatch gave no toolbar colour, so the control bar keeps its background;
   * paramInt2 goes to applyThemeColors, where -1 again means use the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    if (paramInt1 != -1)
    {
      this.toolbarColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null)
        localLinearLayout.setBackgroundColor(this.toolbarColor);
    }
    applyThemeColors(paramInt2);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      if (!"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(str1))
        "com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(str1);
    }
  }

  /**
   * Reacts to Audio288595_PlaylistManager: a loaded or expanded list replaces the screen's list,
   * takes the stored modes and is synced with the service; a missing saved list starts an
   * expansion; an expansion error stops the spinner; PLAYLIST_SAVED and other errors change
   * nothing.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      Playlist.RepeatMode localRepeatMode;
      Playlist.ShuffleMode localShuffleMode;
      String str2;
      if ("com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1))
      {
        // Computed before the list is replaced, so it tells whether the service had no list or was
        // on the previous screen list; only then is the new list pushed to the service below.
        boolean bool1 = (Audio288595.this.audioService != null) && ((Audio288595.this.audioService.getPlaylist() == null) || (Audio288595.this.audioService.getPlaylist().matches(Audio288595.this.playlist)));
        localRepeatMode = Audio288595.this.getRepeatMode();
        localShuffleMode = Audio288595.this.getShuffleMode();
        Playlist localPlaylist = Audio288595_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          Audio288595.this.playlist = localPlaylist;
          Audio288595.this.playlist.repeatMode = localRepeatMode;
          Audio288595.this.playlist.shuffleMode = localShuffleMode;
          Audio288595.this.syncServicePlaylist(Audio288595.this.playlist);
          Audio288595.this.refreshList();
          Audio288595.this.updateShuffleIndicator(Audio288595.this.getShuffleMode());
          Audio288595.this.updateRepeatIndicator(Audio288595.this.getRepeatMode());
          // A freshly loaded list is saved back and the controls are refreshed, restarting the
          // blink if the service is paused on this list.
          Audio288595.this.savePlaylist();
          if (bool1)
          {
            Audio288595.this.audioService.setPlaylist(Audio288595.this.playlist);
            Audio288595.this.audioService.startIndex = 0;
          }
          Audio288595.this.updateSeekBar();
          if ((Audio288595.this.audioService != null) && (Audio288595.this.isPlayingThisPlaylist()))
          {
            AudioService.PlaybackState localPlaybackState = Audio288595.this.audioService.getPlaybackState();
            if (localPlaybackState == AudioService.PlaybackState.Paused)
              if (Audio288595.this.blinkTimer != null)
                Audio288595.this.blinkTimer.start();
          }
        }
      }
      else if ("com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1))
      {
        // No usable saved list, so the list is built from resources instead.
        Audio288595.this.expandPlaylist();
      }
      else if ("com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1))
      {
        boolean bool2 = (Audio288595.this.audioService != null) && ((Audio288595.this.audioService.getPlaylist() == null) || (Audio288595.this.audioService.getPlaylist().matches(Audio288595.this.playlist)));
        localRepeatMode = Audio288595.this.getRepeatMode();
        localShuffleMode = Audio288595.this.getShuffleMode();
        Playlist localPlaylist = Audio288595_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          Audio288595.this.playlist = localPlaylist;
          Audio288595.this.playlist.repeatMode = localRepeatMode;
          Audio288595.this.playlist.shuffleMode = localShuffleMode;
          Audio288595.this.syncServicePlaylist(Audio288595.this.playlist);
          Audio288595.this.refreshList();
          Audio288595.this.updateShuffleIndicator(Audio288595.this.getShuffleMode());
          Audio288595.this.updateRepeatIndicator(Audio288595.this.getRepeatMode());
          if (bool2)
          {
            Audio288595.this.audioService.setPlaylist(Audio288595.this.playlist);
            Audio288595.this.audioService.startIndex = 0;
          }
        }
        // The spinner is hidden even when the manager had no playlist to return.
        Audio288595.this.hideRefreshAction();
      }
      else if (!"com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1))
      {
        if ("com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager.broadcast.ERROR".equals(str1))
        {
          str2 = paramIntent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
          if (str2 != null)
          {
            // valueOf requires the status to name a PlaylistStatus constant; only ERROR_EXPANDING
            // has an effect.
            PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(str2);
            switch (localPlaylistStatus)
            {
            case ERROR_EXPANDING:
              Audio288595.this.hideRefreshAction();
              break;
            default:
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Starts a background pass comparing the playlist with the cache service, cancelling the
   * previous pass first; it runs after the cache loads and after each playback state broadcast for
   * this list.
   */
  private void updateCacheStates()
  {
    if (this.cacheSyncTask != null)
      this.cacheSyncTask.cancel(true);
    this.cacheSyncTask = new CacheSyncTask();
    this.cacheSyncTask.activity = this;
    this.cacheSyncTask.execute();
  }

  /**
   * Matches cache entries against files and playback in the background. It reads the playlist and
   * both service references once at the start, checks isCancelled before each item, and returns
   * whether any entry changed.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio288595 activity;

    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      boolean bool1;
      final Playlist playlist = this.activity.playlist;
      final AudioService audioService = this.activity.audioService;
      final AudioCacheService audioCacheService = this.activity.audioCacheService;
      // Without a playlist or a bound cache service there is nothing to compare, and false is
      // returned.
      if ((playlist != null) && (audioCacheService != null))
      {
        boolean bool2 = NetworkUtils.isCacheEnabled();
        boolean bool3 = NetworkUtils.isDownloadAllowed();
        if (audioService != null)
        {
          boolean bool4 = playlist.matches(audioService.getPlaylist());
          AudioItem localAudioItem1;
          // When the service plays another list, rows are compared against the empty item instead
          // of that list's track.
          if (bool4)
            localAudioItem1 = audioService.getCurrentItem();
          else
            localAudioItem1 = AudioItem.empty();
          int k = playlist.size();
          bool1 = false;
          for (int j = 0; (j < k) && (!isCancelled()); j++)
          {
            AudioItem localAudioItem2 = playlist.getItem(j);
            if (localAudioItem2 != null)
            {
              String str = localAudioItem2.uri;
              boolean bool5 = localAudioItem2.isSameAs(localAudioItem1);
              // Only entries the cache already holds are checked for completeness and queueing;
              // the current-track status further down is set whether or not an entry exists.
              if (audioCacheService.contains(str))
              {
                CacheItem localCacheItem = audioCacheService.getItem(str);
                // a completed entry whose file is gone is marked incomplete again
                if ((localCacheItem.complete) && (!(bool2 && this.activity.hasCachedFile(str))))
                {
                  audioCacheService.setComplete(str, false);
                  bool1 = true;
                }
                CacheItem.CacheState localCacheState = localCacheItem.state;
                // With downloads allowed, a QUEUED entry for a downloadable, non-live item is
                // handed to download; otherwise an entry still marked PLAYING or STREAMING that is
                // not the service's current track is set to STOPPED.
                if ((bool3) && (localCacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem2.isDownloadable()) && (!localAudioItem2.type.isLiveStream()))
                    audioCacheService.download(localAudioItem2.uri, false, false);
                }
                else if (((localCacheState == CacheItem.CacheState.PLAYING) || (localCacheState == CacheItem.CacheState.STREAMING)) && ((!bool4) || (!bool5)))
                {
                  audioCacheService.setStatus(str, CacheItem.CacheState.STOPPED);
                  bool1 = true;
                }
              }
              // The service's current track gets STREAMING or PLAYING while playing and PAUSED
              // while paused; a stopped service leaves its status unchanged.
              if ((bool4) && (bool5))
              {
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                  {
                    audioCacheService.setStatus(str, CacheItem.CacheState.STREAMING);
                    bool1 = true;
                  }
                  else
                  {
                    audioCacheService.setStatus(str, CacheItem.CacheState.PLAYING);
                    bool1 = true;
                  }
                }
                else if (audioService.isPaused())
                {
                  audioCacheService.setStatus(str, CacheItem.CacheState.PAUSED);
                  bool1 = true;
                }
              }
            }
          }
        }
        else
        {
          // With no playback service only the completeness check runs.
          int k = playlist.size();
          bool1 = false;
          for (int j = 0; (j < k) && (!isCancelled()); j++)
          {
            AudioItem localAudioItem2 = playlist.getItem(j);
            if (localAudioItem2 != null)
            {
              String str1 = localAudioItem2.uri;
              if ((audioCacheService.contains(str1)) && (audioCacheService.getItem(str1).complete) && (!(bool2 && this.activity.hasCachedFile(str1))))
              {
                audioCacheService.setComplete(str1, false);
                bool1 = true;
              }
            }
          }
        }
      }
      else
      {
        bool1 = false;
      }
      return new Boolean(bool1);
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Rows are redrawn on the main thread only after a pass that finished uncancelled and changed
     * something.
     */
    @Override
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Turns playback broadcasts into control updates, but only while the service plays this screen's
   * list; broadcasts for another list are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      Object localObject1;
      if (Audio288595.this.isPlayingThisPlaylist())
      {
        if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(str))
        {
          localObject1 = paramIntent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
          paramIntent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
          // Preparing resets the position and shows the new title with pause visible; Stopped
          // resets to 0:00, shows play and clears the title unless it is already the no_track
          // text; Playing refreshes through updateSeekBar, which restarts the progress loop;
          // Paused shows play and starts the blink.
          switch (AudioService.PlaybackState.valueOf((String)localObject1))
          {
          case Preparing:
            if (Audio288595.this.audioService != null)
              Audio288595.this.setTrackTitle(Audio288595.this.audioService.getNowPlayingText());
            Audio288595.this.updatePlayPauseButtons(true);
            if ((Audio288595.this.blinkTimer != null) && (Audio288595.this.currentTimeView != null))
            {
              Audio288595.this.blinkTimer.stop();
              Audio288595.this.currentTimeView.setVisibility(View.VISIBLE);
            }
            if (Audio288595.this.seekBar != null)
              Audio288595.this.seekBar.setProgress(0);
            Audio288595.this.setCurrentTimeText("0:00");
            break;
          case Stopped:
            if (Audio288595.this.seekBar == null)
              Audio288595.this.seekBar = ((SeekBar)Audio288595.this.findViewById(R.id.seekbar));
            if (Audio288595.this.seekBar != null)
              Audio288595.this.seekBar.setProgress(0);
            Audio288595.this.setCurrentTimeText("0:00");
            Audio288595.this.updatePlayPauseButtons(false);
            if ((Audio288595.this.blinkTimer != null) && (Audio288595.this.currentTimeView != null))
            {
              Audio288595.this.blinkTimer.stop();
              Audio288595.this.currentTimeView.setVisibility(View.VISIBLE);
            }
            if ((Audio288595.this.statusText != null) && (!Audio288595.this.statusText.equals(Audio288595.this.getString(R.string.no_track))))
            {
              Audio288595.this.setTrackTitle("");
            }
            break;
          case Playing:
            Audio288595.this.updateSeekBar();
            Audio288595.this.updatePlayPauseButtons(true);
            if ((Audio288595.this.blinkTimer != null) && (Audio288595.this.currentTimeView != null))
            {
              Audio288595.this.blinkTimer.stop();
              Audio288595.this.currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            Audio288595.this.updatePlayPauseButtons(false);
            if (Audio288595.this.blinkTimer != null)
              Audio288595.this.blinkTimer.start();
            break;
          default:
            break;
          }
          // Each state change redraws the rows and syncs cache states again.
          localObject1 = Audio288595.this.recyclerView.getAdapter();
          if (localObject1 != null)
            ((RecyclerView.Adapter)localObject1).notifyDataSetChanged();
          Audio288595.this.updateCacheStates();
        }
        else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(str))
        {
          if (Audio288595.this.seekBar != null)
          {
            int j = paramIntent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
            Audio288595.this.seekBar.setProgress(j);
            Audio288595.this.setCurrentTimeText(TimeFormatter.format(j));
          }
        }
        else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str))
        {
          // An empty now-playing text becomes no_track; while the service is stopped and the title
          // is not no_track, the new text is replaced by a blank title.
          localObject1 = paramIntent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
          if ((localObject1 == null) || (((String)localObject1).length() == 0))
            localObject1 = Audio288595.this.getString(R.string.no_track);
          else if ((Audio288595.this.audioService != null) && (Audio288595.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (Audio288595.this.statusText != null) && (!Audio288595.this.statusText.equals(Audio288595.this.getString(R.string.no_track))))
            localObject1 = "";
          Audio288595.this.setTrackTitle((String)localObject1);
        }
        else if ((!"com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(str)) && ("com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(str)))
        {
          // An error message, when present, is shown in the title line; TRACK_CHANGED is received
          // but changes nothing.
          localObject1 = paramIntent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
          if (localObject1 != null)
            Audio288595.this.setTrackTitle((String)localObject1);
        }
      }
    }
  }
}
