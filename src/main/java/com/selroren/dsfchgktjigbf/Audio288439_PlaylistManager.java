package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.selroren.dsfchgktjigbf.Playlist.PlaylistExpander;
import com.selroren.dsfchgktjigbf.Playlist.PlaylistLoader;
import com.selroren.dsfchgktjigbf.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Executes all playlist-related I/O operations off the UI thread.
 * 
 */
public class Audio288439_PlaylistManager extends IntentService
{

  /**
   * Does nothing beyond the default.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();
    return;
  }

  /**
   * Cancel an in-progress long-running operation.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
      // thread, so cancellation is flagged here rather than queued behind the running work.
      if (Audio288439_PlaylistManager.ACTION_CANCEL.equals(action))
      {
        // Set before touching loader or expander so a worker that has not yet created either still
        // sees the request when it checks this flag.
        cancelled = true;
        if (loader != null)
        {
          // The loader field may have been replaced by the worker at any moment; the volatile read
          // makes the latest instance visible, but a loader created after this line is not
          // cancelled.
          loader.state = LoaderState.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        // stopSelf is called before super.onStartCommand, so the cancel intent itself is still
        // queued and later reaches onHandleIntent, where it does nothing.
        stopSelf();
      }
    }
    // Delegating keeps the normal queueing of every other action onto the single worker thread.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Cancels any ongoing operations if possible.
   */
  @Override
  public void onDestroy()
  {
    // A save in progress is left running so the file is not cut off halfway; only loads are
    // cancelled on destroy.
    if (status != PlaylistStatus.SAVING && 
        loader != null && (loader.isPending() || loader.isRunning()))
    {
      loader.state = LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    super.onDestroy();
    return;
  }

  /**
   * Creates the service with a named worker thread.
   */
  public Audio288439_PlaylistManager()
  {
    super("Audio288439_PlaylistManager");
  }

  /**
   * Reads and returns the status of the last playlist operation from the SharedPreferences file.
   * @param context The Context within which to work.
   * @return The status.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
        PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
    // A missing key leaves the result as UNKNOWN. A stored string that names no PlaylistStatus
    // value makes valueOf throw IllegalArgumentException.
    if (prefs != null && prefs.contains(KEY_STATUS))
    {
      // The status is read from preferences rather than from the field, so these static checks
      // work without a running service instance.
      status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Checks whether we are expanding the current playlist or not, by virtue of the status of the 
   * last playlist operation.
   * @param context The Context within which to work.
   * @return true if we are expanding a currently loaded playlist, false otherwise.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Checks whether we are saving or expanding the current playlist or not, by virtue of the 
   * status of the last playlist operation.
   * @param context The Context within which to work.
   * @return true if we are saving or expanding a currently loaded playlist, false otherwise.
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Checks whether we are loading or expanding a playlist or not, by virtue of the status of the 
   * last playlist operation.
   * @param context The Context within which to work.
   * @return true if we are loading or expanding a playlist, false otherwise.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Sets the current active playlist as a static instance variable held by this class, so it's 
   * accessible from any part of the app.
   * @param p The playlist.
   */
  static void setCurrentPlaylist(Playlist p)
  {
    // The playlist is held statically, so it outlives any one service instance and is shared with
    // the rest of the process.
    currentPlaylist = p;
  }

  /**
   * Gets the current active playlist.
   * @return The playlist.
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Entry point for the activity to tell the service what to do.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is written before the filename is checked, so even a rejected request leaves a
        // status for readStatus callers.
        updateStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT);
        if (filename != null && !"".equals(filename))
        {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Any cancel signal wins over a successful result: the playlist is dropped and a cancel
          // error is sent instead.
          if (!cancelled && (loader == null || !loader.isCancelled()) && 
              (expander == null || !expander.isCancelled()))
          {
            if (playlist != null)
            {
              currentPlaylist = playlist;
              broadcastLoaded(filename);
            }
            else
            {
              // Covers stale, not-found and failed loads; the broadcast carries the status that
              // loadPlaylist last wrote.
              broadcastNotLoaded(filename);
            }
          }
          else
          {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        updateStatus(PlaylistStatus.EXPANDING);
        // Read through the instance expression, this is still the static playlist field.
        Playlist currentPlaylist = Audio288439_PlaylistManager.this.currentPlaylist;
        if (currentPlaylist != null)
        {
          Playlist playlist = null;
          String playlistId = currentPlaylist.id;
          int filesResId = intent.getIntExtra(Audio288439_PlaylistManager.EXTRA_FILES_RES_ID, 
              ID_DEFAULT);
          int titlesResId = intent.getIntExtra(Audio288439_PlaylistManager.EXTRA_TITLES_RES_ID, 
              ID_DEFAULT);
          int descsResId = intent.getIntExtra(
              Audio288439_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 
              ID_DEFAULT);
          int typesResId = intent.getIntExtra(
              Audio288439_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, ID_DEFAULT);
          String filename = intent.getStringExtra(
              Audio288439_PlaylistManager.EXTRA_FILENAME);
          // A missing filename is null, so it passes this check; savePlaylist then rejects it and
          // reports ERROR_SAVING.
          boolean doSave = !"".equals(filename) && 
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled)
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          }
          else if (currentPlaylist != null)
          {
            Resources r = getResources();
            if (r != null)
            {
              expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
              if (expander != null)
              {
                // With no extra given, the ID is ID_DEFAULT (0). getStringArray then throws
                // Resources.NotFoundException, which nothing here catches.
                String[] files = r.getStringArray(filesResId);
                String[] titles = r.getStringArray(titlesResId);
                String[] descs = r.getStringArray(descsResId);
                String[] types = r.getStringArray(typesResId);
                expander.description = currentPlaylist.description;
                expander.info = currentPlaylist.info;
                expander.author = currentPlaylist.author;
                expander.image = currentPlaylist.image;
                playlist = expander.expand(files, 
                    titles, 
                    descs, 
                    types).build();
              }
            }
          }
          // Checked before the result, so a cancelled expansion reports a cancel even if build
          // returned a playlist.
          if (expander != null && expander.isCancelled())
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null)
          {
            updateStatus(PlaylistStatus.EXPANDED);
            // The new playlist is published before the expanded broadcast, so receivers that call
            // getCurrentPlaylist see the expanded version.
            Audio288439_PlaylistManager.currentPlaylist = playlist;
            broadcastExpanded(playlist.id);
            if (doSave)
            {
              savePlaylist(playlist, filename);
            }
          }
          else
          {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        updateStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(Audio288439_PlaylistManager.EXTRA_FILENAME);
        // A null current playlist or a missing filename ends in ERROR_SAVING inside savePlaylist.
        savePlaylist(this.currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Loads and returns the playlist in the specified file.
   * 
   * @param filename
   *          The identifier of the file to load it from, relative to the app's private data 
   *          directory.
   * @param maxAge
   *          If the playlist was saved or updated more than this long ago, it will not be loaded, 
   *          and null will be returned.
   * @return The loaded Playlist, or null if it can't be loaded.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    // The loader is stored in the field before loading starts, so onStartCommand and onDestroy can
    // cancel it while load runs.
    loader = new PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // The time is taken before load, so the time spent loading does not count toward the age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed())
        {
          playlist = null;
        }
        else
        {
          long age = now - loader.timestamp;
          // A maxAge of 0 or less turns off the age check. A negative age, meaning a lastUpdated
          // in the future, is also treated as stale. For example, with the 24-hour default, a file
          // updated 25 hours ago is STALE and returns null.
          if (maxAge > 0 && (age < 0 || age > maxAge))
          {
            updateStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = loader.read(this);
            updateStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        // A missing file is reported as NOT_FOUND rather than as an error, and null is returned.
        updateStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        playlist = null;
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Saves the specified playlist to the specified file.
   * 
   * @param playlist
   *          The playlist.
   * @param filename
   *          The identifier of the file to save it to, relative to the app's private data 
   *          directory.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && !"".equals(filename))
    {
      updateStatus(PlaylistStatus.SAVING);
      // Replacing the loader field lets onDestroy see a save in progress through the SAVING status
      // and leave it alone.
      loader = new PlaylistLoader(playlist);
      if (loader == null)
      {
        return;
      }
      try
      {
        loader.save(this, filename);
        updateStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached when the arguments are invalid or the write throws.
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
    return;
  }

  /**
   * Writes the specified status to the SharedPreferences file.
   * @param status The new status.
   */
  private void updateStatus(PlaylistStatus status)
  {
    // The field is set first so broadcasts sent right after carry the new status name. commit
    // writes synchronously, which is acceptable on this worker thread.
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(KEY_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Tells the world that the playlist has been saved.
   * @param filename The identifier of the file the playlist was saved to, relative to the app's 
   * private data directory.
   */
  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(Audio288439_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    sendBroadcast(intent);
    return;
  }

  /**
   * Tells the world that the playlist has not been loaded.
   * @param filename The identifier of the file containing the playlist, relative to the app's 
   * private data directory.
   */
  private void broadcastNotLoaded(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(Audio288439_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // status holds the outcome recorded by loadPlaylist, such as STALE or NOT_FOUND.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    sendBroadcast(intent);
    return;
  }

  /**
   * Tells the world that the playlist has been expanded.
   * @param playlistId The ID of the expanded playlist.
   */
  private void broadcastExpanded(String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(Audio288439_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    sendBroadcast(intent);
    return;
  }

  /**
   * Tells the world that the playlist has been loaded.
   * @param filename The identifier of the file the playlist was loaded from, relative to the app's 
   * private data directory.
   */
  private void broadcastLoaded(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(Audio288439_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    sendBroadcast(intent);
    return;
  }
  
  /**
   * Tells the world that a playlist operation failed or was cancelled.
   * @param filename The identifier of the file containing the playlist, relative to the app's 
   * private data directory, or null.
   * @param playlistId The ID of the playlist concerned, or null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(Audio288439_PlaylistManager.BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(intent);
    return;
  }

  /**
   * The default playlist max age in milliseconds.
   */
  static final long MAX_AGE_DEFAULT = (long)(24 * 60 * 60 * 1000); // 24 hours
  /**
   * The default resource ID if none is specified.
   */
  static final int ID_DEFAULT = 0;
  /**
   * The file to which preferences shared by this and other classes are written to.
   */
  static final String PLAYLIST_MANAGER_PREFS = 
      "com.selroren.dsfchgktjigbf.Audio288439.PlaylistManager";
  /**
   * The tag under which the most recent playlist operation status should be saved.
   * The corresponding value is of type String and holds the name of a PlaylistStatus value.
   */
  static final String KEY_STATUS = "STATUS";

  static final String ACTION_CANCEL = // intent filter
      "com.selroren.dsfchgktjigbf.Audio288439.PlaylistManager.action.CANCEL";
  static final String ACTION_LOAD = // intent filter
      "com.selroren.dsfchgktjigbf.Audio288439.PlaylistManager.action.LOAD";
  static final String ACTION_EXPAND = // intent filter
      "com.selroren.dsfchgktjigbf.Audio288439.PlaylistManager.action.EXPAND";
  static final String ACTION_SAVE = // intent filter
      "com.selroren.dsfchgktjigbf.Audio288439.PlaylistManager.action.SAVE";

  static final String EXTRA_MAX_AGE_MILLISECS =
      "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_FILES_RES_ID =
      "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID =
      "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_FILENAME =
      "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
  static final String EXTRA_STATUS = 
      "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
  static final String EXTRA_PLAYLIST_ID = 
      "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = 
      "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  static final String BROADCAST_PLAYLIST_LOADED = // intent filter
      "com.selroren.dsfchgktjigbf.Audio288439.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = // intent filter
      "com.selroren.dsfchgktjigbf.Audio288439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_ERROR = // intent filter
      "com.selroren.dsfchgktjigbf.Audio288439.PlaylistManager.broadcast.ERROR";
  static final String BROADCAST_PLAYLIST_SAVED = // intent filter
      "com.selroren.dsfchgktjigbf.Audio288439.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_EXPANDED = // intent filter
      "com.selroren.dsfchgktjigbf.Audio288439.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  private static Playlist currentPlaylist = null;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile PlaylistLoader loader = null;
  private volatile PlaylistExpander expander = null;
  private volatile boolean cancelled = false;
}
