/*
 * Runs playlist loading, expansion and saving as queued background work on the IntentService
 * worker thread, one request at a time, chosen by the intent action. Each step records a
 * PlaylistStatus that setStatus also writes to private shared preferences, so the static
 * readStatus and is… helpers can query it from other components. Each outcome is announced by a
 * broadcast carrying the file name, playlist id or status. LOAD replaces the static
 * currentPlaylist, EXPAND builds a new playlist from it using string-array resources and may then
 * save it, and SAVE writes it out. A CANCEL intent is acted on in onStartCommand on the main
 * thread while the worker may still be busy, which is why the shared fields are volatile.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio288624_PlaylistManager
  extends IntentService
{
  private static final String ACTION_CANCEL = "com.selroren.dsfchgktjigbf.Audio288624.PlaylistManager.action.CANCEL";
  
  private static final String ACTION_EXPAND = "com.selroren.dsfchgktjigbf.Audio288624.PlaylistManager.action.EXPAND";
  
  private static final String ACTION_LOAD = "com.selroren.dsfchgktjigbf.Audio288624.PlaylistManager.action.LOAD";
  
  private static final String ACTION_SAVE = "com.selroren.dsfchgktjigbf.Audio288624.PlaylistManager.action.SAVE";
  
  private static final String BROADCAST_ERROR = "com.selroren.dsfchgktjigbf.Audio288624.PlaylistManager.broadcast.ERROR";
  
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.selroren.dsfchgktjigbf.Audio288624.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  
  private static final String BROADCAST_PLAYLIST_LOADED = "com.selroren.dsfchgktjigbf.Audio288624.PlaylistManager.broadcast.PLAYLIST_LOADED";
  
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selroren.dsfchgktjigbf.Audio288624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  
  private static final String BROADCAST_PLAYLIST_SAVED = "com.selroren.dsfchgktjigbf.Audio288624.PlaylistManager.broadcast.PLAYLIST_SAVED";
  
  private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
  
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  
  private static final String EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
  
  private static final String EXTRA_FILES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
  
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  private static final String EXTRA_PLAYLIST_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";
  
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  private static final String EXTRA_STATUS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
  
  private static final String EXTRA_TITLES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
  
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  private static final String PREF_FILE_NAME = "com.selroren.dsfchgktjigbf.Audio288624.PlaylistManager";
  
  private static final String PREF_STATUS = "STATUS";
  
  /**
   * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist. A
   * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it, so one of those must have
   * put a playlist here first or they report ERROR_EXPANDING or ERROR_SAVING.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Written on the worker thread and read or marked cancelled from onStartCommand and onDestroy on
   * the main thread; holds whichever loader the latest load or save created.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  
  private volatile Playlist.PlaylistExpander playlistExpander;
  
  /**
   * Set only by a CANCEL intent; the worker checks it after loading and before expanding.
   */
  private volatile boolean cancelled;
  
  /**
   * In-memory copy of the last value passed to setStatus, sent as the STATUS extra of error and
   * not-loaded broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio288624_PlaylistManager()
  {
    super("Audio288624_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Returns the playlist only when the loader finished without being cancelled or failing and its
   * timestamp is within maxAgeMillis. Otherwise it returns null, with the reason left in status
   * (STALE, NOT_FOUND or ERROR_LOADING), or with status unchanged when the loader was cancelled or
   * failed without throwing.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null)
    {
      try
      {
        // The clock is read before loading, so age is measured from the start of this request.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, fileName);
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
        {
          long age = now - playlistLoader.timestamp;
          // A non-positive maxAgeMillis turns the age check off. With the default 86400000 ms (24
          // h), a file stamped 25 h ago gives age 90000000 > 86400000 and is STALE; a timestamp in
          // the future gives a negative age and is also STALE.
          if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // read is called only after the age check passes.
            playlist = playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Returns UNKNOWN when the preference was never written, otherwise turns the stored enum name
   * back into a constant with valueOf. Mode 0 is Context.MODE_PRIVATE.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREF_FILE_NAME, 0);
    return sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)
        ? PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())) : playlistStatus;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Saves under fileName and broadcasts PLAYLIST_SAVED with the name. A null playlist, a null or
   * empty name, or an IOException falls through to ERROR_SAVING and an error broadcast carrying
   * the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if (playlist != null && fileName != null && !"".equals(fileName))
    {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) {
        return;
      }
      try
      {
        playlistLoader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * commit writes synchronously, so a receiver of the broadcast that follows already sees the new
   * status through readStatus.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    status = playlistStatus;
    SharedPreferences sharedPreferences = getSharedPreferences(PREF_FILE_NAME, 0);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(PREF_STATUS, playlistStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Carries the current status name so receivers can tell which operation failed or was cancelled.
   * The file name and playlist id are added only when not null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(intent);
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * These helpers read the persisted status rather than the field, so they work from any component
   * without a reference to the running service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // A load or save still running when the service is destroyed is marked cancelled, except while
    // the status is SAVING.
    if (status != PlaylistStatus.SAVING && playlistLoader != null
        && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    boolean saveAfterExpanding = false;
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      // LOADING is stored before the file name is checked, so isLoadingOrExpanding reports true as
      // soon as this request starts.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // The default maximum age is 86400000 ms, which is 24 hours.
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if (fileName != null && !"".equals(fileName))
      {
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Any cancellation turns the result into CANCELLED_LOADING, even when a playlist was read.
        // This covers the service flag, the loader, or an expander left over from an earlier
        // EXPAND.
        if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
            && (playlistExpander == null || !playlistExpander.isCancelled()))
        {
          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              loadedIntent.putExtra(EXTRA_FILENAME, fileName);
              sendBroadcast(loadedIntent);
            }
          }
          else
          {
            // A null result reports the status loadPlaylist left behind, for example STALE or
            // NOT_FOUND.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
            sendBroadcast(notLoadedIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
      }
    }
    else if (ACTION_EXPAND.equals(action))
    {
      // EXPAND needs currentPlaylist; without one the request ends with ERROR_EXPANDING and an
      // error broadcast that has neither file name nor id.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if (playlist != null)
      {
        String playlistId = playlist.id;
        // Each of the four ids names a string-array resource, passed to expand in the order files,
        // titles, descriptions, track types.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The save flag needs the SAVE_AFTER_EXPANDING extra to be true and a name other than the
        // empty string. A missing name still sets it, and savePlaylist then reports ERROR_SAVING.
        if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
          saveAfterExpanding = true;
        }
        Playlist expandedPlaylist;
        // A CANCEL that arrived before this point ends the request without expanding.
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          expandedPlaylist = null;
          return;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander takes its id and title from the current playlist, and author,
            // description and source URL are copied onto it next, so the built playlist keeps that
            // metadata.
            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander expander = playlistExpander;
              expander.author = playlist.author;
              expander.description = playlist.description;
              expander.sourceUrl = playlist.sourceUrl;
              expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        // Cancellation is checked before the result, so a playlist built by an expander cancelled
        // meanwhile is dropped and currentPlaylist stays as it was.
        if (playlistExpander != null && playlistExpander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          if (expandedPlaylist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(CATEGORY_DEFAULT);
            // The new playlist is stored before the broadcast is sent, so receivers that call
            // getCurrentPlaylist get the expanded one.
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            sendBroadcast(expandedIntent);
          }
          if (saveAfterExpanding) {
            // Saving runs on this worker after the broadcast, so the status goes EXPANDED, SAVING,
            // then SAVED or ERROR_SAVING.
            savePlaylist(expandedPlaylist, fileName);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    }
    else if (ACTION_SAVE.equals(action))
    {
      // A null currentPlaylist or a missing file name makes savePlaylist report ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }
    else if (ACTION_CANCEL.equals(action))
    {
      // Cancellation is handled in onStartCommand.
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread for every start, unlike onHandleIntent, which takes one intent at a
    // time on the worker. A CANCEL therefore takes effect here at once: the loader and expander
    // are marked cancelled so the running request can see it, and stopSelf asks the service to
    // stop. The intent is still passed to super, so it is queued and reaches onHandleIntent, where
    // CANCEL does nothing.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
