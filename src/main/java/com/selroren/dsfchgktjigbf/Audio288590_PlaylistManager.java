/*
 * Runs playlist loading, expansion and saving as queued background jobs, each chosen by the action
 * of an incoming intent. Each step records a status both in a field and in private shared
 * preferences, so other components can check progress through the static read helpers without a
 * service instance. Results and failures go out as broadcasts carrying the file name or playlist
 * id, and receivers can fetch the playlist itself through the static current-playlist accessors. A
 * load or expand sets that shared playlist, which a later expand or save then reads. A cancel
 * intent is intercepted on the main thread, where it sets flags that the worker thread checks
 * after each job.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} for loading, expanding, and saving {@link Playlist} objects. All background operations are executed on
 * the worker thread.
 */
public class Audio288590_PlaylistManager extends IntentService {
  /**
   * Status lives in its own preferences file under STATUS_KEY, so readStatus can read it from any
   * ContextWrapper.
   */
  private static final String PREFS_NAME = "com.selroren.dsfchgktjigbf.Audio288590.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";
  private static final String ACTION_LOAD = "com.selroren.dsfchgktjigbf.Audio288590.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.selroren.dsfchgktjigbf.Audio288590.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.selroren.dsfchgktjigbf.Audio288590.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.selroren.dsfchgktjigbf.Audio288590.PlaylistManager.action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED =
      "com.selroren.dsfchgktjigbf.Audio288590.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.selroren.dsfchgktjigbf.Audio288590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.selroren.dsfchgktjigbf.Audio288590.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      "com.selroren.dsfchgktjigbf.Audio288590.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_MANAGER_ERROR =
      "com.selroren.dsfchgktjigbf.Audio288590.PlaylistManager.broadcast.ERROR";
  private static final String EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  // Default maximum age of a saved playlist: one day.
  private static final long MAX_AGE_LONG = 86400000L;

  /**
   * Shared between jobs and callers: a successful load or expand replaces it, and expand and save
   * read it as their input.
   */
  private static Playlist currentPlaylist;
  /**
   * The loader, expander and cancelled flag are volatile because onStartCommand and onDestroy
   * write them on the main thread while onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last saved status, so broadcasts can report it without reading
   * preferences back.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio288590_PlaylistManager() {
    super("Audio288590_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Returns null on every path except a fresh, successful read, and the status it saves tells the
   * caller why. For example, with the one-day limit of 86400000 ms and a file stamped 90000000 ms
   * before loading began, the age exceeds the limit and the result is STALE. A timestamp later
   * than the start time gives a negative age, which also counts as stale. A maximum age of zero or
   * less turns the age check off.
   */
  private Playlist loadPlaylist(final String internalFilename, final long maxAgeMilliseconds) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      // The labelled block lets the stale case skip both the read and the FRESH status.
      longOperation: try {
        final long timeBeforeLoading = System.currentTimeMillis();
        loader.load(this, internalFilename);
        // If the loader was cancelled or failed, no status is saved here, so the caller's LOADING
        // status remains.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          final long timeSinceLastUpdateMilliseconds = timeBeforeLoading - loader.timestamp;
          final boolean isCurrent = (maxAgeMilliseconds <= 0) ||
              ((timeSinceLastUpdateMilliseconds >= 0) && (timeSinceLastUpdateMilliseconds <= maxAgeMilliseconds));
          if (!isCurrent) {
            saveStatus(PlaylistStatus.STALE);
            break longOperation;
          }
          playlist = loader.read(this);
          saveStatus(PlaylistStatus.FRESH);
        }
      }
      catch (final FileNotFoundException e) {
        saveStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException e) {
        e.printStackTrace();
        saveStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * A null playlist, a null or empty file name, or an IOException all fall through to ERROR_SAVING
   * and an error broadcast. Success returns early so that path is skipped.
   */
  private void savePlaylist(final Playlist playlist, final String internalFilename) {
    if ((playlist != null) && (internalFilename != null) && !"".equals(internalFilename)) {
      saveStatus(PlaylistStatus.SAVING);
      try {
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
          loader.save(this, internalFilename);
          saveStatus(PlaylistStatus.SAVED);
          final Intent intent = new Intent();
          intent.setAction(BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FILENAME, internalFilename);
          sendBroadcast(intent);
          return;
        }
      }
      catch (final IOException e) {
        e.printStackTrace();
      }
    }
    saveStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(internalFilename, null);
  }

  /**
   * commit writes synchronously, so the new status is stored before the next step of the job and
   * before any broadcast that follows.
   */
  private void saveStatus(final PlaylistStatus newStatus) {
    status = newStatus;
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(STATUS_KEY, newStatus.name());
        prefsEditor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored yet. The stored text must match a
   * PlaylistStatus constant name, since valueOf throws IllegalArgumentException otherwise.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(STATUS_KEY)) {
      status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * The status extra lets receivers tell which failure occurred, because a single error action
   * serves load, expand and save.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_MANAGER_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(intent);
  }

  static boolean isExpanding(final ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * A loader in the middle of a save is left running while the status is SAVING. Otherwise, an
   * active loader or an expander that is pending or running is cancelled before the service is
   * torn down.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    // This method executes on the worker thread. Ordinary calls to class methods from this method will execute on the worker
    // thread, too.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        saveStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent, the one-day default applies.
        final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_LONG);
        Playlist playlist = null;
        if ((filename != null) && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMilliseconds);
          // Cancellation wins over any result: a playlist that did load is discarded, and
          // CANCELLED_LOADING is reported instead. The expander field persists across jobs in the
          // same service instance, so a cancelled earlier expansion also counts here.
          if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            saveStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist is set before the broadcast is sent, so receivers calling
              // getCurrentPlaylist see the new one.
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            }
          }
          else {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
            // reported failure.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
          }
        }
        else {
          saveStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        saveStatus(PlaylistStatus.EXPANDING);
        // Expansion needs a current playlist from an earlier load or expand. Without one, every
        // step below is skipped and the job ends in ERROR_EXPANDING.
        final Playlist tempPlaylist = getCurrentPlaylist();
        Playlist playlist = null;
        String failedTempPlaylistId = null;
        int tracksResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int trackTypesResId = 0;
        String filename = null;
        boolean saveAfterExpanding = false;
        if (tempPlaylist != null) {
          failedTempPlaylistId = tempPlaylist.id;
          tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty file name disables saving. A null name passes this test, but savePlaylist
          // then rejects it with ERROR_SAVING.
          saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            playlist = null;
            saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, tempPlaylist.id);
            return;
          }
          else if (tempPlaylist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.title);
              if (expander != null) {
                final String[] audioFiles = resources.getStringArray(tracksResId);
                final String[] audioTitles = resources.getStringArray(titlesResId);
                final String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                final String[] audioTrackTypes = resources.getStringArray(trackTypesResId);
                expander.description = tempPlaylist.description;
                expander.author = tempPlaylist.author;
                expander.category = tempPlaylist.category;
                expander.image = tempPlaylist.image;
                playlist = expander.expand(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
              }
            }
          }
        }
        // Cancellation is checked before the result, so a playlist built by a cancelled expander
        // is neither stored nor broadcast.
        if ((tempPlaylist != null) && (expander != null) && expander.isCancelled()) {
          saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, failedTempPlaylistId);
        }
        else if (playlist != null) {
          saveStatus(PlaylistStatus.EXPANDED);
          if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced before the broadcast, as in the load path.
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            sendBroadcast(broadcastIntent);
          }
          // savePlaylist saves its own SAVING and SAVED or ERROR_SAVING statuses, which replace
          // EXPANDED and send a second broadcast.
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        }
        else {
          saveStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, failedTempPlaylistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        saveStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final Playlist playlist = getCurrentPlaylist();
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Just exit the block.
      }
    }
  }

  /**
   * Runs before the intent is queued, so a cancel takes effect at once even while the worker is
   * busy. The intent still reaches super and is queued, where onHandleIntent ignores it. The
   * cancelled flag is never reset, so any later load or expand handled by this instance reports
   * cancellation.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // This method is executed on the main thread.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
