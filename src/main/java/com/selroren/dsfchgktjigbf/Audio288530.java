/*
 * Runs a playlist screen: it builds or loads a track list, shows it in a RecyclerView and sends
 * play, pause, skip, shuffle and repeat requests to a bound playback service. onStart binds the
 * playback and cache services and registers three broadcast receivers, and onStop undoes each of
 * these in turn. The playlist comes either straight from four resource arrays or from a manager
 * service that loads or expands it and broadcasts the result. That result is then adopted, handed
 * to the playback service and redrawn. A background task brings each track's cache flags and
 * player state into line, and the context menu leads to track info dialogs, sharing, downloads and
 * ringtone setting behind permission checks.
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
 * Playlist screen for this activity's track set. It binds the shared AudioService for playback and
 * AudioCacheService for per-track cache state, and it listens for broadcasts from the audio
 * service, the ringtone service and the playlist manager. Playback UI only follows the service
 * while the service holds a playlist that matches this screen's playlist.
 */
public class Audio288530 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextMenuListener {

  private static boolean sFirstRun = true;
  /**
   * Last text put in the track title view. It is kept even when the view is missing so
   * onSaveInstanceState can store it, and it is compared with no_track when the player stops.
   */
  private String statusText;
  /**
   * Stays -1 until onCreate fills it from AppInfo.getLabelId; share actions use it to label the
   * app when no track text is available.
   */
  int defaultTitleIndex = -1;

  /**
   * Static, so every instance of this screen shares one checker; isParentReachable asks it about
   * the "material" parent.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * At most one reconciliation task is kept here: updateCacheStates cancels the previous task
   * before it stores a new one, and onStop cancels it and clears the field.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Set in onServiceConnected and cleared on disconnect or in onStop; together with serviceBinding
   * it keeps onStart and playTrackAt from binding a second time.
   */
  private boolean serviceBound;

  private View trackInfoView;

  /**
   * Content of the track info dialog (id 2). The dialog flows fill these before showDialog(2), and
   * onSaveInstanceState stores them so onPrepareDialog can rebuild the view after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Track whose info the progress dialog (id 3) is fetching. A non-null value marks a fetch in
   * progress, and it is saved so a restored screen knows track info was underway.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;

  /**
   * Holds the value the metadata fetch reported with error code -3 or -1. isNewHtml compares a
   * stream URI against it, and a match skips the fetch and shows stream info without status lines.
   */
  volatile String lastErrorHtml;

  /**
   * True when the resource track list needs expanding through the manager service; it decides
   * whether onCreate loads from the saved file, whether onStop saves, and whether onRestart
   * reloads.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or adapter refresh starts track 0 and then clears the
   * flag; onCreate resets it to false.
   */
  private boolean refreshPending;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh spinner requested before the options menu existed, so onCreateOptionsMenu
   * can show it once the refresh item is found.
   */
  private boolean progressShowing;
  /**
   * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists and
   * it is saved across recreation.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;

  private Playlist playlist;
  private CacheLoader pendingCacheBind;
  private SeekBar seekBar;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private TextView trackTitleText;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Pending ringtone request: type 1 is ringtone, 2 notification sound and 3 alarm sound, and the
   * track is a playlist index. Both go back to -1 when the request ends or is refused.
   */
  private int permissionRequestType = -1;
  private int permissionRequestTrack = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Both start as the same translucent white; applyThemeColors replaces them, normal for plain
   * controls and active for the shuffle and repeat indicators.
   */
  private int normalIconColor = 0xDFFFFFFF;
  private int activeIconColor = 0xDFFFFFFF;
  private int toolbarColor;
  private boolean serviceBinding = false;
  private boolean cacheBound = false;
  private boolean allowRingtone = true;
  private boolean allowNotificationSound = true;
  private boolean allowAlarmSound = true;
  private boolean allowShare = true;
  private boolean allowShareMenu = true;
  /**
   * Blink phase for the current-time text: each tick flips it, so the text is hidden on one tick
   * and shown on the next.
   */
  private boolean rotation = false;
  private final Handler handler = new Handler();

  /**
   * Display rotation captured in onCreate; stays -1 when no display is returned.
   */
  private int rotationIndex = -1;

  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;

  /**
   * Connection to the playback service. On connect it stores the service, refreshes the controls
   * and makes the service's list and this screen's list agree before the indicators are redrawn.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder; any other binder type fails this cast.
        audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        serviceBound = true;
        updateProgressControls();
        // A paused player blinks its time at once: no STATE_CHANGED comes for a state it holds.
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (blinkHandler != null) {
            blinkHandler.start();
          }
        }
        // Sync the service with our playlist:
        if (playlist != null && audioService != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          // A missing or empty service list is replaced by ours with autoplay off, so binding
          // alone does not start playback.
          if (servicePlaylist == null || servicePlaylist.size() == 0) {
            // service playlist is not yet set up with items; just set it
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
          }
          else {
            // When the service already holds an equivalent list, its instance is adopted here and
            // in the adapter so both share one object and one current index. A different list is
            // left alone, and isServicePlaying then stays false, so the controls ignore that
            // playback.
            if (playlist.matches(servicePlaylist)) {
              playlist = servicePlaylist;
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          }
          // A deferred start waits for the service; once it exists, track 0 plays and the flag
          // clears.
          if (refreshPending) {
            playTrackAt(0);
            refreshPending = false;
          }
        }
        // Indicators are drawn from the stored preferences, not from the service's modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
        serviceBound = false;
      }
  };

  /**
   * Connection to the cache service. On connect it switches the service to this screen's cache
   * file before reconciling, so states are read from the right cache.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
        audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        cacheBound = true;
        audioCacheService.switchCache("Audio288530_cache.dat");
        updateCacheStates();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
        cacheBound = false;
        // Any deferred cache bind is dropped, since the service it would need is gone.
        pendingCacheBind = null;
      }
  };

  // Blinks the current time while the player is not running
  private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
        if (currentTimeText != null) {
          if (rotation) {
            currentTimeText.setVisibility(View.VISIBLE);
          } else {
            currentTimeText.setVisibility(View.INVISIBLE);
          }
          rotation = !rotation;
        }
      }
    });

  /**
   * Moves the seek bar and time text once a second. It reposts itself only while the service
   * reports playing, so the loop ends by itself once playback pauses or stops;
   * updateProgressControls starts it.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            // A position of -1 is passed to setProgress unchanged; ProgressBar clamps it to its
            // minimum, so the bar shows empty while the text reads 0:00.
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for a track. For example, title "A" with artist "B" and year "2" gives
   * "A (B, 2)"; the track URL is appended when isRemote is true. Without a title it falls
   * back to the URL alone, and a null track yields listening_to with an empty string.
   */
  private String buildNowPlayingText(AudioItem track) {

    String text = "";
    if (track != null && track.title != null && track.title.length() > 0) {
      text = track.title;
      String artist = track.artist;
      String album = track.album;
      String year = track.year;
      boolean hasArtist = (artist != null && artist.length() > 0);
      boolean hasAlbum = (album != null && album.length() > 0);
      boolean hasYear = (year != null && year.length() > 0);
      // Parts are joined with ", " in artist, album, year order, skipping empty ones. For example,
      // title "T" with only album "X" and year "2" gives "T (X, 2)".
      if (hasArtist || hasAlbum || hasYear) {
        text += " (";
        if (hasArtist) {
          text += artist;
          if (hasAlbum) {
            text += ", " + album;
          }
          if (hasYear) {
            text += ", " + year;
          }
        }
        else if (hasAlbum) {
          text += album;
          if (hasYear) {
            text += ", " + year;
          }
        }
        else if (hasYear) {
          text += year;
        }
        text += ")";
      }
      if (track.isRemote()) {
        if (text.length() > 0) {
          text += " ";
        }
        text += track.uri;
      }
    }
    else if (track != null && track.uri != null && track.uri.length() > 0) {
      text = track.uri;
    }

    // The assembled text is a format argument of listening_to, so even an empty result comes back
    // wrapped in that string.
    return getString(R.string.listening_to, text);
  }

  /**
   * Passing -1 derives the plain icon color from the toolbar theme's text color; any other value
   * is used as given, though opaque white equals -1 and takes the theme path. The active color is
   * the toolbar theme's secondary color and stays equal to the plain color when the theme
   * attribute resolves to 0. Play, pause, previous, next, the title and both time texts get the
   * plain color, and the shuffle and repeat indicators get the active one.
   */
  private void applyThemeColors(int colorPrimary) {

    if (colorPrimary == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        normalIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
      }
    }
    else {
      normalIconColor = colorPrimary;
    }

    activeIconColor = normalIconColor;
    // The theme's primary color, not the main primary color:
    int primaryColorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (primaryColorTheme != 0) {
      activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, primaryColorTheme), normalIconColor);
    }

    ImageView imageView = null;
    TextView textView = null;
    imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(normalIconColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(normalIconColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(normalIconColor);
    }

  }

  /**
   * Reads REPEAT_MODE from the AudioActivity preference file that setRepeatMode writes, defaulting
   * to OFF. Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
   * constant.
   */
  private Playlist.RepeatMode getRepeatMode() {

    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same pattern as getRepeatMode, using the PLAYLIST_MODE key that setShuffleMode writes and
   * defaulting to SEQUENTIAL; an unknown stored name makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {

    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Asks the manager service to read the saved JSON playlist, passing maxAge in milliseconds.
   * onCreate passes 86400000 (24 hours), or 0 when restoring track info, and onRestart passes
   * 86400000. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
   * receiver expand instead.
   */
  private void loadPlaylist(long maxAge) {

    Intent loadIntent = new Intent("com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager.action.LOAD", null, this, Audio288530_PlaylistManager.class);
    loadIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288530_playlist.json");
    loadIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    startService(loadIntent);

  }

  /**
   * The list reaches the manager through its static setter before the service starts, so the SAVE
   * action works on the playlist held at this moment.
   */
  private void savePlaylist() {

    Intent saveIntent = new Intent("com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager.action.SAVE", null, this, Audio288530_PlaylistManager.class);
    saveIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288530_playlist.json");
    Audio288530_PlaylistManager.setCurrentPlaylist(playlist);

    startService(saveIntent);

  }

  /**
   * Stores the first fully visible row (0 when none is fully visible) plus the player state and
   * current index in this activity's own preferences, which are separate from the shared mode
   * file. refreshAdapter scrolls back to listIndex, and commit writes synchronously.
   */
  private void savePlaylistState() {

    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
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
   * Rebuilds the playlist from the resource arrays in the playlist manager service. The result
   * arrives as PLAYLIST_EXPANDED and is saved by the manager. The key must match the one used in
   * onCreate for matches comparisons.
   */
  private void expandPlaylist() {

    Intent loadIntent = new Intent("com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio288530_PlaylistManager.class);
    Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
    expanderBuilder.path = "Audio288530/playlist_772388_703316_288530";
    expanderBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expanderBuilder.shuffleMode = getShuffleMode();
    expanderBuilder.repeatMode = getRepeatMode();
    expanderBuilder.className = getClass().getName();
    // The skeleton playlist carrying path, modes and class name is published through the static
    // setter before startService, the same hand-off savePlaylist uses.
    Audio288530_PlaylistManager.setCurrentPlaylist(expanderBuilder.build());
    loadIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288530_track_files);
    loadIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288530_track_titles);
    loadIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288530_track_descriptions);
    loadIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288530_track_types);
    loadIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", "Audio288530_playlist.json");
    loadIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(loadIntent);

    // The spinner stays until PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
    // ERROR_EXPANDING.
    showRefreshAction();

  }

  /**
   * Returns "audio_event" on every call.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio288530_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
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
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Builds the controls, restores saved state and then gets a playlist in one of three ways: it
   * starts a manager load, builds one straight from the resources, or waits for a manager run
   * already in progress.
   */
  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    setToolbarTitle(R.string.Audio288530_activity_title);

    // With the inflated id set to NO_ID, the inflated root keeps the id from its own layout file;
    // if inflation gives nothing the stub is hidden.
    ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      musicControlsStub.setInflatedId(ViewStub.NO_ID);
      if (musicControlsStub.inflate() == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton)findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    // The recycler must exist in audio_main: playTrackAt, the prev and next handlers and the
    // broadcast receiver use it without a null check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultTitleIndex == -1) {
      defaultTitleIndex = AppInfo.getLabelId(this);
    }

    boolean trackInfoPending;
    // Restores what onSaveInstanceState wrote under the same keys; a restored status text is shown
    // at once.
    if (savedState != null) {
      needRefreshAction = savedState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
      showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
      lastErrorHtml = savedState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
      // Track info counts as pending when a fetch was underway or the info dialog was open. That
      // sets maxAge to 0 below, so the saved playlist is reused as it stands.
      trackInfoPending = pendingTrackInfoItem != null ? true : showingTrackInfo;
      trackInfoTitle = savedState.getString("TrackInfoTitle");
      trackInfoAlbum = savedState.getString("TrackInfoAlbum");
      trackInfoArtist = savedState.getString("TrackInfoArtist");
      trackInfoYear = savedState.getString("TrackInfoYear");
      trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedState.getString("TrackInfoDescription");
      trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
      statusText = savedState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressShowing = savedState.getBoolean("StartProgressWhenActionReady");
    }
    else {
      trackInfoPending = false;
    }

    refreshPending = false;
    // A new load starts only when the manager is idle; otherwise this screen waits for the
    // broadcast of the run already in progress.
    if (!Audio288530_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio288530_track_types, R.array.Audio288530_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L; // if restoring, don't expire playlist
        loadPlaylist(maxAge);
      }
      else { // not expandable; just use the resource data
        // A playlist that is not expandable is built synchronously from the four resource arrays,
        // with no manager round trip and nothing saved on stop.
        Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
        expanderBuilder.path = "Audio288530/playlist_772388_703316_288530";
        expanderBuilder = expanderBuilder.fromResources(this, R.array.Audio288530_track_files, R.array.Audio288530_track_titles, R.array.Audio288530_track_descriptions, R.array.Audio288530_track_types);
        expanderBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expanderBuilder.shuffleMode = getShuffleMode();
        expanderBuilder.repeatMode = getRepeatMode();
        expanderBuilder.className = getClass().getName();
        playlist = expanderBuilder.build();
        refreshAdapter();
      }
    }
    else {
      // Playlist manager is already working. Wait for it.
      if (savedState == null) {
        // On a fresh start the chained assignment sets both flags from the resources, since no
        // saved values exist.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio288530_track_types, R.array.Audio288530_track_files);
      }
      if (Audio288530_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));

    // Display rotation is read once here for rotationIndex.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotationIndex = display.getRotation();
    }

    // -1 selects the theme-derived icon colors until the toolbar swatch arrives.
    applyThemeColors(-1);

  }

  /**
   * A swatch of -1 means none was found, and the controls keep their background. The title text
   * color is applied either way, and in applyThemeColors -1 again means the theme-derived color.
   */
  @Override protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor) {

    if (swatchRgb != -1) {
      // save toolbarColor and propagate to music controls:

      toolbarColor = swatchRgb;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(titleTextColor);

  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * SEQUENTIAL and any unlisted mode show the shuffle icon in the active color. SHUFFLE only
   * switches to the plain color and keeps the current drawable.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

    ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * OFF shows the repeat icon in the active color, ONE_TRACK shows the repeat-one icon in the
   * plain color, and ALL_TRACKS shows the repeat icon and ends with the plain color filter.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the local list and to the service's list and reshuffles each one when
   * SHUFFLE is chosen. It then redraws the indicator and stores the mode name under PLAYLIST_MODE.
   * The toggle button passes a message to toast; the menu passes null, so no toast appears.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
        (playlist == null || !servicePlaylist.matches(playlist))) { // avoid shuffling again when playlist is playing
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    // The stored name is what getShuffleMode and later playlist builds read, so it outlives this
    // activity.
    SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Sends the mode to the service through its setter, sets it on the local list, redraws the
   * indicator and stores the name under REPEAT_MODE; the message is toasted only when non-empty.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OK and Cancel share one listener, so it must switch on the button id; dismissal by back or an
   * outside tap goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener okCancelListener, DialogInterface.OnCancelListener cancelListener) {

    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, okCancelListener)
      .setNegativeButton(android.R.string.cancel, okCancelListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * statusText is updated even when the view is missing, so the text is still saved and restored.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleText == null) {
      trackTitleText = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleText != null) {
      trackTitleText.setText(title);
    }
  }

  /**
   * The pause button shows only when the service is playing and its list matches ours; playback of
   * another list leaves the play button visible.
   */
  private void updatePlayPauseButtons(boolean playing) {

    // Maybe playing but not our playlist
    boolean showPause = playing && isServicePlaying();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setCurrentTimeText(String timeText) {
    if (currentTimeText == null) {
      currentTimeText = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(timeText);
    }
  }

  private void setTotalTimeText(String timeText) {
    if (totalTimeText == null) {
      totalTimeText = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(timeText);
    }
  }

  /**
   * Looks up the seek bar on each call. It is enabled only when the service holds a list matching
   * ours, and then gets the duration as its maximum plus the current position. A new listener
   * replaces the previous one each time, and progressUpdater is scheduled while the service plays.
   */
  private void updateProgressControls() {

    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isServicePlaying()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // trackTitleText is null after onStop or playTrackAt, which makes this refresh the title
          // from the service.
          if (trackTitleText == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int trackPosition = audioService.getPosition();
          if (trackPosition != -1) {
            seekBar.setProgress(trackPosition);
            setCurrentTimeText(TimeFormatter.format(trackPosition));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int trackDuration = audioService.getDuration();
          if (trackDuration != -1) {
            setTotalTimeText(TimeFormatter.format(trackDuration));
          }
          else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags act: seeking happens just for our own list, while the time text
            // follows the drag either way.
            if (fromUser && audioService != null) {
              if (isServicePlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Null metadata counts as not new; any other value is new unless it equals the remembered
   * failure value.
   */
  private boolean isNewHtml(String metadata) {
    return metadata != null && !metadata.equals(lastErrorHtml);
  }

  /**
   * Reads the default play mode, binds both services if needed and registers the three receivers,
   * then updates the controls. Until the playback service connects, the seek bar is disabled.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getDefaultPlayMode(this);
    // serviceBinding covers the gap between bindService and onServiceConnected, so a quick stop
    // and start cannot bind twice.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent serviceIntent = new Intent("com.selroren.dsfchgktjigbf.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is bound alongside; its connection switches to this screen's cache
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only while its field is null, and onStop unregisters
    // it and nulls the field, so every start and stop pair registers each receiver exactly once.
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
      IntentFilter filter = new IntentFilter("com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    updateProgressControls();

  }

  /**
   * Saves scroll position, player state and current index on each pause, before a stop or
   * recreation could lose them.
   */
  @Override
  protected void onPause() {
    super.onPause();

    savePlaylistState();

    retainingInstance = false;

  }

  /**
   * After a restart, an expandable playlist is refreshed from the manager's last status: EXPANDED
   * expands again, SAVED reloads with a 24-hour age limit, and any other status changes nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Audio288530_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }

  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks a configuration-change teardown; onPause clears the flag again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog only
   * while track info is showing; otherwise the last stored value is written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastErrorHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressShowing);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Saves first, then cancels the cache task before unbinding so it does not keep using the
   * services. After unbinding and unregistering, it stops blinking and leaves the time text
   * visible.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Saves on stop unless the manager is already saving the list.
    if (playlistExpandable && !Audio288530_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // cancel(true) may interrupt the running task; onPostExecute also checks isCancelled, so a
    // cancelled task never redraws the list.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // serviceBinding is cleared too, so the next onStart binds again.
    if (serviceBound) {
      unbindService(serviceConnection);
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

    if (blinkHandler != null) {
      blinkHandler.stop();
    }
    if (currentTimeText != null) {
      currentTimeText.setVisibility(View.VISIBLE);
    }

    // Clearing these views makes updateProgressControls look them up again and refresh the title
    // after a restart.
    trackTitleText = null;
    seekBar = null;

    hideRefreshAction();

  }

  /**
   * A running track info fetch is cancelled and its pending item dropped, so no callback shows a
   * dialog on a destroyed screen.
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

  /**
   * Dialog 2 shows track info and dialog 3 shows progress while the info is fetched; any other id
   * goes to the superclass.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2: // track info
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
              // OK and cancel both clear showingTrackInfo, so a later prepare or saved state no
              // longer treats the dialog as open.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
              showingTrackInfo = false;
            }
          })
          .create();
        break;

      case 3: { // progress while getting track info
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            // Cancelling stops the fetch and removes dialog 3, so the next showDialog(3) creates a
            // fresh dialog and starts a new fetch.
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

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * For dialog 2 it fills the view from the trackInfo fields. For dialog 3 it starts the fetch for
   * pendingTrackInfoItem, so a fetch begins each time the progress dialog is prepared.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          }
          else {
            // An empty title falls back to track_has_no_title instead of leaving the field blank.
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }

        // Each optional section (artist, album, year, stream status, description) shows its
        // heading, divider and text only when its value is non-empty and hides all three
        // otherwise.
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
        }
        else {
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

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
        }
        else {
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

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
        }
        else {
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

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
        }
        else {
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

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // restore the saved scroll position once laid out
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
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
    }
    else if (id == 3) {
      // Live streams get a status page fetch unless their URI matches the remembered failure;
      // other tracks read tags from an app asset or from a file path.
      final AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            pendingTrackInfoItem = item;
            MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener() {
              @Override
              public void onTrackInfo(TrackInfo2 trackInfo) {
                showTrackInfo(item, trackInfo);
              }

              @Override
              public void onError(String html, int errorCode) {
                // Only codes -3 and -1 (no status page) are remembered
                if (errorCode == -3 || errorCode == -1) {
                  lastErrorHtml = html;
                }
              }
            };
            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
            trackInfoTask = fetchTask;
            fetchTask.execute(new String[] {item.uri});
          }
          else {
            // A stream whose URI matches the remembered failure skips the network and gets the
            // title-only info at once.
            showTrackInfo(item, TrackInfo2.empty());
          }
        }
        else {
          pendingTrackInfoItem = item;
          TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
              // The track's own tags fill artist, album and year; a track that can't be read
              // shows them blank.
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
              trackInfoTitle = item.title;
              trackInfoArtist = info != null ? info.artist : "";
              trackInfoAlbum = info != null ? info.album : "";
              trackInfoYear = info != null ? info.year : "";
              trackInfoShoutcast = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(2);
            }
          };
          // Asset paths are prefixed with the playlist folder. For example, folder "songs" and uri
          // "a.mp3" open "songs/a.mp3"; a null or empty folder opens the uri as given.
          if (item.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
            trackInfoTask = assetTask;
            try {
              String url = item.uri;
              String folder = (playlist != null ? playlist.folder : null);
              String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
              assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
            }
            catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    showTrackInfo(item, null);
                  }
                });
              }
            }
          }
          else {
            FileMetadataTask fileTask = new FileMetadataTask(callback);
            trackInfoTask = fileTask;
            fileTask.execute(new String[] {item.uri});
          }
        }
      }
      else if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Inflates the list menu. The share item is always shown in the action bar when allowed and
   * removed otherwise, and the refresh item is kept only when needRefreshAction holds, so a
   * deferred spinner can be applied now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (allowShareMenu) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressShowing) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);

  }

  /**
   * Checks the submenu entries that match the stored modes: any shuffle mode other than SEQUENTIAL
   * checks the "on" item, and each repeat mode checks its own item.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
    if (submenuItem != null) {
      SubMenu subMenu = submenuItem.getSubMenu();
      if (subMenu != null) {
        MenuItem item = null;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    submenuItem = menu.findItem(R.id.repeat_mode);
    if (submenuItem != null) {
      SubMenu subMenu = submenuItem.getSubMenu();
      if (subMenu != null) {
        MenuItem item = null;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int menuId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ALL_TRACKS:
            menuId = R.id.repeat_mode_all;
            break;

          case ONE_TRACK:
            menuId = R.id.repeat_mode_single;
            break;

          case OFF:
            menuId = R.id.repeat_mode_off;
            break;
        }
        item = subMenu.findItem(menuId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);

  }

  /**
   * Handles refresh, stop, share, mode changes and the current-track item. Shuffle choices leave
   * handled false, so those also reach the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean handled = false;
    switch (item.getItemId()) {
      // The scroll position is saved first so that refreshAdapter can restore it after the
      // expanded list arrives.
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.share:
        {
        // Sharing prefers the service's now-playing text when it has a track, adding the URI for
        // remote items. Without a service track it builds the text from the playlist's current
        // item, and it falls back to the app label.
        String nowPlayingText = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, title);
          }
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null) {
            if (item1.isRemote()) {
              if (nowPlayingText.length() > 0) {
                nowPlayingText += " ";
              }
              nowPlayingText += item1.uri;
            }
          }
        }
        else {
          if (playlist != null) {
            int index = playlist.getCurrentIndex();
            if (index != -1) {
              AudioItem currentItem = playlist.getCurrentItem();
              nowPlayingText = buildNowPlayingText(currentItem);
            }
          }
        }
        // The empty check also covers a service title equal to no_track, which leaves
        // nowPlayingText empty.
        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to, AppInfo.getLabel(this, defaultTitleIndex));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
      }
      handled = true;
      break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      // Repeat choices apply only when a playlist exists; otherwise handled stays false and the
      // superclass receives the item.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
    }

    return handled || super.onOptionsItemSelected(item);

  }

  /**
   * Play hands our list to the service and plays its current index (0 when there is no list).
   * Previous and next go to the service only when it holds our list; otherwise they move the local
   * index and redraw the rows.
   */
  @Override public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        audioIntent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        audioIntent.putExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
        startService(audioIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev) {
      if (isServicePlaying()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (isServicePlaying()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // The shuffle button toggles between the two modes and toasts the new state.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each step.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
        case OFF:
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
          break;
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
      if (!"com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.selroren.dsfchgktjigbf.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Mirrors playback broadcasts onto the controls. STATE_CHANGED drives the buttons, blinking,
   * title and seek bar; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title;
   * ERROR shows its message.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      // Only react to broadcasts for our own playlist:
      if (!isServicePlaying()) {
        return;
      }
      if ("com.selroren.dsfchgktjigbf.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATE");
        intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant; a missing or unknown value makes
        // valueOf throw.
        switch (AudioService.PlaybackState.valueOf(stateString)) {
          // Preparing shows the service's title and the pause button, stops blinking and resets
          // the time to 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkHandler != null && currentTimeText != null) {
              blinkHandler.stop();
              currentTimeText.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          // Stopped resets the bar and time, shows play, stops blinking and blanks the title
          // unless it already reads no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkHandler != null && currentTimeText != null) {
              blinkHandler.stop();
              currentTimeText.setVisibility(View.VISIBLE);
            }
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          // Playing refreshes all progress controls, which also restarts progressUpdater, and
          // stops blinking.
          case Playing:
            updateProgressControls();
            updatePlayPauseButtons(true);
            if (blinkHandler != null && currentTimeText != null) {
              blinkHandler.stop();
              currentTimeText.setVisibility(View.VISIBLE);
            }
            break;

          // Paused shows play and starts blinking the time.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkHandler != null) {
              blinkHandler.start();
            }
            break;

          default:
            break;
        }
        // After any state change the rows are redrawn and cache states reconciled, since the
        // playing row's state changed.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        updateCacheStates();
      }
      else if ("com.selroren.dsfchgktjigbf.broadcast.POSITION_CHANGED".equals(action)) {
        // The bar moves only when the seek bar has been looked up; before that the
        // POSITION_CHANGED update is dropped.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.selroren.dsfchgktjigbf.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.selroren.dsfchgktjigbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

        String nowPlayingText = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.NOW_PLAYING_TEXT");
        // An empty text means no track
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          // While the player is stopped, a non-empty text clears the title unless the title
          // already reads no_track.
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
      }
      else if (!"com.selroren.dsfchgktjigbf.broadcast.TRACK_CHANGED".equals(action)
          && "com.selroren.dsfchgktjigbf.broadcast.ERROR".equals(action)) {
        // TRACK_CHANGED is ignored; an ERROR broadcast puts its message in the title when one is
        // present.
        String message = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Adopts playlists the manager loads or expands, falls back to expanding when nothing could be
   * loaded, and hides the spinner when expansion ends or fails.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // Checked before the local list is replaced: true when the service has no list or one
        // equivalent to the old local list, so it should follow the new one.
        boolean serviceHadPlaylist = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio288530_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          // Stored preferences override the modes saved with the file.
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded list is saved straight back through the manager after it is adopted.
          savePlaylist();
          if (serviceHadPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateProgressControls();
          // A service already paused on our list sends no new state broadcast, so blinking starts
          // here.
          if (audioService != null && isServicePlaying()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkHandler != null) {
              blinkHandler.start();
            }
          }
        }
      }
      else if ("com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing usable was loaded, so the list is rebuilt from the resources.
        expandPlaylist();
      }
      else if ("com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        // Same adoption as PLAYLIST_LOADED but without saving, since the expand request asked the
        // manager to save after expanding.
        boolean serviceHadPlaylist = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio288530_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (serviceHadPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshAction();
      }
      else if (!"com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager.broadcast.ERROR".equals(action)) {
        // PLAYLIST_SAVED needs no action. For ERROR, only ERROR_EXPANDING hides the spinner; other
        // statuses are ignored.
        String statusValue = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS");
        if (statusValue != null) {
          PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusValue);
          switch (errorStatus) {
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

  // Carries the service's current track and state over to a newly loaded playlist
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // When the service's list is the current local list, the index is left as is and only the
        // player state is copied. When it is another list that does not match the new one, the
        // method returns and the service keeps its own list.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int currentIndex = servicePlaylist.getCurrentIndex();
          // The stored index is trusted only when it points, in the new list, at the item the
          // service is really playing. An index of -1 or a mismatch forces a fresh lookup in the new
          // list.
          if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              // Lookup by identity first, then by URI. For example, if the service plays item X at
              // old index 3 and X sits at 5 in the new list, the index becomes 5; if both lookups
              // give -1, the new list keeps its own index.
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              currentIndex = -1;
            }
          }
          // Only a valid index is applied, so -1 never reaches setCurrentIndex.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The new list takes the service's playback state, so its rows show playing or paused
        // correctly.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      // Reached whenever a service exists, including when it had no list, so the service always
      // ends up on the new list here.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Replaces any running reconciliation with a new one, so only the latest run can redraw the
   * list.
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
   * Reconciles cache entries with the playlist and the player off the main thread. Completion
   * flags are cleared unless the cache storage is mounted and the file exists. A stale PLAYING or STREAMING
   * state is stopped on items that are not current, and the current item gets the live state.
   * activity must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio288530 activity;

    @Override
    protected final Object doInBackground(Object[] params) {

      boolean changed;
      // Fields are read once at the start; later changes on the main thread do not affect this
      // run.
      final Playlist playlist = activity.playlist;
      final AudioService audioService = activity.audioService;
      final AudioCacheService audioCacheService = activity.audioCacheService;
      if (playlist != null && audioCacheService != null) {
        boolean cacheEnabled = NetworkUtils.isCacheEnabled();
        boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
        if (audioService != null) {
          boolean isPlaylistCurrent = playlist.matches(audioService.getPlaylist());
          // When the service is on another list, AudioItem.empty() stands in, so no row counts as
          // current.
          AudioItem currentItem = isPlaylistCurrent ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          changed = false;
          // The loop checks cancellation on each item and stops early, returning whatever change
          // flag it has so far.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (audioCacheService.contains(url)) {
                CacheItem cacheItem = audioCacheService.getItem(url);
                // A complete flag survives only while the cache storage is mounted and the cached
                // file is present. Otherwise it is cleared.
                if (cacheItem.complete && !(cacheEnabled && isCachedFile(activity, url))) {
                  audioCacheService.setComplete(url, false);
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // When downloads are allowed, queued downloadable items that are not live are sent
                // to download.
                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    audioCacheService.download(item.uri, false, false);
                  }
                }
                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                    && (!isPlaylistCurrent || !isCurrent)) {
                  audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (isPlaylistCurrent && isCurrent) {
                // Only the current item can reflect the player state.
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else {
                    audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (audioService.isPaused()) {
                  audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // With no playback service, only the complete flags are checked; play states are left as
          // they are.
          int count = playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (audioCacheService.contains(url)
                  && audioCacheService.getItem(url).complete
                  && !(cacheEnabled && isCachedFile(activity, url))) {
                audioCacheService.setComplete(url, false);
                changed = true;
              }
            }
          }
        }
      }
      else {
        changed = false;
      }
      // The flag is boxed so the raw AsyncTask can return it as Object.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // Rows are redrawn only when something changed and the task was not cancelled.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }

  /**
   * Sets the local index first, then takes the row's item from the adapter. A present item and
   * service lead to our list being handed over with autoplay off and the index sent in a play
   * intent.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      audioIntent.putExtra("com.selroren.dsfchgktjigbf.extra.TRACK_INDEX", index);
      startService(audioIntent);
      // Nulling the view makes updateProgressControls fetch the new title from the service.
      trackTitleText = null; // force reapply title
      // If the service is not bound yet, the play intent also binds it; onServiceConnected then
      // refreshes the controls.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateProgressControls();
      }
    }
  }

  /**
   * The first call creates the adapter with this screen as click and context-menu listener; later
   * calls swap in the current playlist. Either way the list scrolls to the row saved by
   * savePlaylistState.
   */
  private void refreshAdapter() {

    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio288530));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      // A deferred play starts only when the service is stopped, or paused on another list. It does
      // not interrupt this list's paused track.
      if (refreshPending && playlist != null && audioService != null) {
        boolean serviceHasSamePlaylist = playlist.matches(audioService.getPlaylist());

        // Case check: a stopped service, or one paused on another list, starts track 0; a service
        // paused on this list keeps its place.
        if (audioService.isStopped() || (audioService.isPaused() && !serviceHasSamePlaylist)) {
          playTrackAt(0);
        }
        refreshPending = false;
      }
    }

  }

  /**
   * True when the service holds a list matching ours, whatever its playback state; paused or
   * stopped playback of our list also counts.
   */
  private boolean isServicePlaying() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Before Android M no write-settings grant exists, so it reports true.
   */
  private boolean canWriteSettings() {
    boolean allowed = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      allowed = Settings.System.canWrite(this);
    }
    return allowed;
  }

  private void requestWritePermission(int requestType, int trackIndex) {
    // the track index must be kept until the permission callback arrives
    permissionRequestType = requestType;
    permissionRequestTrack = trackIndex;
    // Already granted: the ringtone action runs at once and the pending state clears. Otherwise
    // the system asks, after a confirm dialog when a rationale should be shown, using the request
    // type as request code.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
              switch (id) {
              case DialogInterface.BUTTON_NEGATIVE: permissionRequestType = -1; permissionRequestTrack = -1; break;
              // The request code equals the type, so onRequestPermissionsResult maps codes 1 to 3
              // back to ringtone, notification and alarm.
              case DialogInterface.BUTTON_POSITIVE: ActivityCompat.requestPermissions(Audio288530.this,
                                                                       new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType); break;
              default: permissionRequestType = -1; permissionRequestTrack = -1; break;
              }
            }
          }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              permissionRequestType = -1; permissionRequestTrack = -1;
            }
          });
      }
      else {
        ActivityCompat.requestPermissions(this,
                                          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
      }
    }
    else { // permission already granted
      // Types outside 1 to 3 do nothing but still clear the pending state.
      switch (requestType) {
      case 1: setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
      case 2: setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
      case 3: setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_ALARM); break;
      default: break;
      }
      permissionRequestType = -1; permissionRequestTrack = -1;
    }
  }

  /**
   * A grant for codes 1 to 3 sets the sound for the stored track; a denial does nothing. The
   * pending state is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { setRingtoneFromMenu(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE); }
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { setRingtoneFromMenu(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION); }
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { setRingtoneFromMenu(permissionRequestTrack, RingtoneManager.TYPE_ALARM); }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    permissionRequestType = -1;
    permissionRequestTrack = -1;
  }

  /**
   * Explains the need, then on OK opens the system write-settings screen for this package with
   * request code 50; onActivityResult resumes from there.
   */
  private void requestWriteSettingsPermission(int requestType, int trackIndex) {
    permissionRequestType = requestType;
    permissionRequestTrack = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int id) {
          switch (id) {
          case DialogInterface.BUTTON_NEGATIVE:
            permissionRequestType = -1;
            permissionRequestTrack = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.selroren.dsfchgktjigbf"));
            // Request code 50 is what onActivityResult checks to resume the ringtone flow.
            startActivityForResult(intent, 50);
            break;
          default:
            permissionRequestType = -1;
            permissionRequestTrack = -1;
            break;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          permissionRequestType = -1;
          permissionRequestTrack = -1;
        }
      });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) { // write settings request
      if (canWriteSettings()) {
        // Both values must still be set; a -1 in either means the request was dropped, for example
        // by a cancelled dialog.
        if (permissionRequestType != -1 && permissionRequestTrack != -1) {
          requestWritePermission(permissionRequestType, permissionRequestTrack);
        }
      }
      else {
        permissionRequestType = -1;
        permissionRequestTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * One Toast instance is created on first use and reused with new text for each later message;
   * empty or null messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Clears the pending fetch at once, then on the handler's thread removes the progress dialog and
   * fills the dialog 2 fields for a stream. Null or the shared empty instance (compared by
   * reference) gives the title alone. Otherwise the song title follows after a blank line and the
   * status lines are joined with the line separator, e.g. "Radio" and "Tune" give "Radio", an
   * empty line, then "Tune".
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(3); // progress "Getting Track Info..."
            if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
              trackInfoTitle = item.title;
              trackInfoShoutcast = "";
            }
            else {
              String separator = System.getProperty("line.separator");
              // An empty song title leaves the stream's own title alone.
              if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
              }
              else {
                trackInfoTitle = item.title;
              }
              trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                + separator
                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                + separator
                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                + separator
                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                + separator
                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
            }
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
            isNewHtml(item.uri);
          }
        });
    }
  }

  /**
   * Negative indexes are ignored; any other index starts that row's track.
   */
  @Override
  public final void onItemClick(int index) {
    if (index >= 0) {
      playTrackAt(index);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Each entry uses the group id for the action and the item id for the track index, which
   * onContextItemSelected reads back; for example group 2 with id 5 sets track 5 as the
   * notification sound. An invalid index adds nothing, and the ringtone entry also needs
   * telephony.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index) {

    if (playlist == null || !playlist.isValidIndex(index)) {
      return;
    }
    AudioItem item = playlist.getItem(index);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (allowRingtone && hasTelephony()) {
      menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    }
    if (allowNotificationSound) {
      menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    }
    if (allowAlarmSound) {
      menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (allowShare) {
      menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Dispatches on group id with the item id as the track index. An id of -1 goes straight to the
   * superclass, as does any unlisted group.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {

    boolean handled;

    int itemId = item.getItemId();

    if (itemId != -1) {
      switch (item.getGroupId()) {
      case 1: // ringtone
        if (allowRingtone) {
          // When settings cannot be written, the write-settings grant comes first and the storage
          // step follows in onActivityResult; otherwise the flow goes straight to the storage
          // step.
          if (canWriteSettings()) requestWritePermission(1, itemId); else requestWriteSettingsPermission(1, itemId);
        }
        break;

      case 2: // notification sound
        if (allowNotificationSound) {
          if (canWriteSettings()) requestWritePermission(2, itemId); else requestWriteSettingsPermission(2, itemId);
        }
        break;

      case 3: // alarm sound
        if (allowAlarmSound) {
          if (canWriteSettings()) requestWritePermission(3, itemId); else requestWriteSettingsPermission(3, itemId);
        }
        break;

      case 4: { // share
        if (allowShare) {
          Intent intent = null;
          // Shares the selected row's text, falling back to the app label; a missing item or
          // playlist shows an error toast and starts nothing.
          if (playlist != null) {
            AudioItem item1 = playlist.getItem(itemId);
            if (item1 != null) {
              String nowPlayingText = buildNowPlayingText(item1);
              if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppInfo.getLabel(this, defaultTitleIndex));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
      }
      break;

      case 6: // track info
      if (playlist != null) {
        AudioItem item1 = playlist.getItem(itemId);
        if (item1 != null) {
          item1.type.isLiveStream();
          pendingTrackInfoItem = item1;
          showDialog(3); // Start the progress dialog sooner.
        }
      }
      break;

      // Download and cache differ only in their last flag: download passes true directly or
      // AUTOPLAY true by intent, and cache passes false. The intent path is used when the cache
      // service is not bound.
      case 11: // download
        if (playlist != null) {
          AudioItem item1 = playlist.getItem(itemId);
          if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(item1.uri, false, true);
            }
            else {
              Intent loadIntent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              loadIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item1.uri);
              loadIntent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", true);
              startService(loadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;

      case 12: // cache
      if (playlist != null) {
        AudioItem item1 = playlist.getItem(itemId);
        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
          if (audioCacheService != null) {
            audioCacheService.download(item1.uri, false, false);
          }
          else {
            Intent loadIntent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            loadIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item1.uri);
            loadIntent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
            startService(loadIntent);
          }
        }
      }
      break;

      // Cancelling needs a bound cache service; without one nothing happens.
      case 13: // cancel
      if (playlist != null && audioCacheService != null) {
        AudioItem item1 = playlist.getItem(itemId);
        if (item1 != null) {
          audioCacheService.cancelDownload(item1.uri);
        }
      }
      break;

      // Groups 14 and 15 both play the row's track.
      case 14:
      case 15: // play
      playTrackAt(itemId);
      getEventName();
      getActivityTitleForAnalytics();
      break;

      // Pause and stop act only when the service holds our list and this row is current; other
      // rows are ignored.
      case 16: // pause
      if (audioService != null && playlist != null && isServicePlaying() && playlist.isCurrentIndex(itemId)) {
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
      break;

      case 17: // stop
      if (audioService != null && playlist != null && isServicePlaying() && playlist.isCurrentIndex(itemId)) {
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      break;

      // For the current row of our list, playback seeks to 0 and the stored progress is reset. For
      // any other row only the stored progress is reset, which needs the cache service. The rows
      // redraw only when something was reset.
      case 18: // reset position
      if (audioService != null && playlist != null) {
        boolean updateView = false;
        if (isServicePlaying() && playlist.isCurrentIndex(itemId)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(itemId), 0);
          }
          updateView = true;
        }
        else if (audioCacheService != null) {
          audioCacheService.setProgress(playlist.getUri(itemId), 0);
          updateView = true;
        }
        if (updateView) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;

      // Deletes the row's cached file through the bound cache service, or by a DELETE intent when
      // the service is not bound.
      case 19: // delete cached file
      if (playlist != null) {
        AudioItem item1 = playlist.getItem(itemId);
        if (item1 != null) {
          if (audioCacheService != null) {
            audioCacheService.deleteCachedFile(item1.uri);
          }
          else {
            Intent loadIntent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            loadIntent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", item1.uri);
            startService(loadIntent);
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
   * Checks in order that external storage is mounted, a playlist exists, the index gives an item,
   * the item is not a live stream, and a ringtone needs telephony. Only then does it pass item,
   * folder and type to SetRingtoneService.
   */
  private void setRingtoneFromMenu(int trackIndex, int ringtoneType) {

    // Any state other than "mounted" stops here, with a toast naming the sound type.
    if (!"mounted".equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = null;
    if (playlist.isValidIndex(trackIndex)) {
      item = playlist.getItem(trackIndex);
    }
    if (item != null) {
      if (item.type.isLiveStream()) {
        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      }
      else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      }
      else {

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.selroren.dsfchgktjigbf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
      }
    }
    else {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
  }


  /**
   * Only the three RingtoneManager types have labels; any other value throws
   * IllegalArgumentException.
   */
  private String getTypeLabel(int type) {

    String label = null;

    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      label = getString(R.string.ringtone);
      break;

    case RingtoneManager.TYPE_NOTIFICATION:
      label = getString(R.string.notification_sound);
      break;

    case RingtoneManager.TYPE_ALARM:
      label = getString(R.string.alarm_sound);
      break;

    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }

    return label;

  }

  /**
   * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE counts as having
   * none.
   */
  private boolean hasTelephony() {

    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

  }

  /**
   * Puts the progress action view on the refresh item. Before the menu exists it only records
   * progressShowing, and onCreateOptionsMenu applies the spinner later.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress_action_view);
      progressShowing = false;
    }
    else {
      // show it once the menu is created
      progressShowing = true;
    }
  }

  /**
   * Clears the action view when the item exists, and always drops a deferred spinner.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    progressShowing = false;
  }

  /**
   * True only with a bound cache service, a non-empty URL and an existing file at the path the
   * service gives for that URL.
   */
  private static boolean isCachedFile(Audio288530 activity, String url) {
    return activity.audioCacheService != null && url != null && url.length() > 0
      && new File(activity.audioCacheService.getFilePath(url)).exists();
  }

}
