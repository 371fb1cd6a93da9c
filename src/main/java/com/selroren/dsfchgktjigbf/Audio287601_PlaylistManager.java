/*
 * Background service that loads, expands and saves playlists on the IntentService worker thread,
 * one intent at a time. Each step records a status in a volatile field and in SharedPreferences,
 * so other components can poll readStatus and its helpers. Results go out as broadcasts. The
 * loaded or expanded playlist is kept in a static field that the app reads through
 * getCurrentPlaylist. Expanding works on that field, so a load or setCurrentPlaylist must come
 * first, and an expand can chain a save. Cancel requests are handled in onStartCommand, which
 * flags the service and cancels the active loader or expander.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio287601_PlaylistManager extends IntentService {
   // Actions
   public static final String ACTION_LOAD = "com.selroren.dsfchgktjigbf.Audio287601.PlaylistManager.action.LOAD";
   public static final String ACTION_SAVE = "com.selroren.dsfchgktjigbf.Audio287601.PlaylistManager.action.SAVE";
   public static final String ACTION_CANCEL = "com.selroren.dsfchgktjigbf.Audio287601.PlaylistManager.action.CANCEL";
   public static final String ACTION_EXPAND = "com.selroren.dsfchgktjigbf.Audio287601.PlaylistManager.action.EXPAND";
   
   // Broadcasts
   public static final String BROADCAST_PLAYLIST_LOADED = "com.selroren.dsfchgktjigbf.Audio287601.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selroren.dsfchgktjigbf.Audio287601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = "com.selroren.dsfchgktjigbf.Audio287601.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = "com.selroren.dsfchgktjigbf.Audio287601.PlaylistManager.broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR = "com.selroren.dsfchgktjigbf.Audio287601.PlaylistManager.broadcast.ERROR";
   
   // Extras
   public static final String EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_STATUS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
   public static final String EXTRA_PLAYLIST_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_FILES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   
   // Default values
   public static final long DEFAULT_EXTRA_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day = 1000 [msec] x 60 [sec] x 60 [min] x 24 [hrs]
   
   // SharedPreferences
   private static final String SHARED_PREFS_NAME = "com.selroren.dsfchgktjigbf.Audio287601.PlaylistManager";
   private static final String SHARED_PREFS_STATUS = "STATUS";
   
   // The playlist loaded from or to be saved to storage.
   private static Playlist currentPlaylist;
   
   // The PlaylistManager's status.
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   // The PlaylistManager's PlaylistLoader or PlaylistExpander, which are for loading/saving and expanding playlists, respectively.
   private volatile Playlist.PlaylistLoader loader;
   /**
    * Held in fields so a cancel or onDestroy on the main thread can reach the operation running on
    * the worker thread.
    */
   private volatile Playlist.PlaylistExpander expander;
   
   // If the PlaylistManager was cancelled.
   private volatile boolean cancelled;
   
   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Constructor
   ///////////////////////////////////////////////////////////////////////////////////////////////////////////

   public Audio287601_PlaylistManager() {
      // The name is given to the worker thread that IntentService creates.
      super("Audio287601_PlaylistManager");
   }
   
   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Getters/setters
   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   
   /**
    * Returns UNKNOWN when nothing has been stored yet. The stored string always comes from
    * setStatus's status.name(), so valueOf gets a valid enum name.
    */
   static PlaylistStatus readStatus(ContextWrapper ctx) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      
      SharedPreferences sp = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
      if (sp != null && sp.contains(SHARED_PREFS_STATUS)) {
         status = PlaylistStatus.valueOf(sp.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      
      return status;
   }
   
   static boolean isExpanding(ContextWrapper ctx) {
      return readStatus(ctx) == PlaylistStatus.EXPANDING;
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper ctx) {
      PlaylistStatus status = readStatus(ctx);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isSavingOrExpanding(ContextWrapper ctx) {
      PlaylistStatus status = readStatus(ctx);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }
   
   static void setCurrentPlaylist(Playlist playlist) {
      Audio287601_PlaylistManager.currentPlaylist = playlist;
   }
   
   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Services
   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   
   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         
         // Load path: sets LOADING, then broadcasts LOADED with the filename on success,
         // NOT_LOADED with the status loadPlaylist set on failure, or ERROR on cancel or missing
         // filename.
         if (ACTION_LOAD.equals(action)) {            
            // Indicate that we've started loading.
            setStatus(PlaylistStatus.LOADING);
            
            // Get extras.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a saved playlist older than one day counts as stale.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXTRA_MAX_AGE_MILLISECS);
            
            // Try to load the playlist.
            Playlist playlist = null;
            if (filename != null && !"".equals(filename)) {
               playlist = this.loadPlaylist(filename, maxAgeMillisecs);
               
               // Checked after loading returns, so a cancel that arrives mid-load discards even a
               // playlist that was read successfully.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                  // We've been cancelled.
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);

                  return;
               }
               
               if (playlist != null) {
                  if (playlist != null) {
                     // Indicate that the playlist has been loaded.
                     Intent broadcastLoaded = new Intent();
                     broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                     // The current playlist is set before the broadcast goes out, so receivers can
                     // fetch it with getCurrentPlaylist.
                     Audio287601_PlaylistManager.setCurrentPlaylist(playlist);
                     broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
                     sendBroadcast(broadcastLoaded);
                  }
               }
            }
            else {
               // No filename was given.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);

               return;
            }
            
            // If we get here without a playlist, it could not be loaded.
            if (playlist == null) {               
               // Indicate that the playlist has not been loaded.
               Intent broadcastNotLoaded = new Intent();
               broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
               broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
               
               sendBroadcast(broadcastNotLoaded);
            }
         }
         else if (ACTION_EXPAND.equals(action)) {
            // Indicate that we've started expanding.
            setStatus(PlaylistStatus.EXPANDING);
            
            // Expansion is done using the current playlist.
            Playlist basePlaylist = Audio287601_PlaylistManager.getCurrentPlaylist();
            Intent broadcastExpanded = new Intent();
            Playlist resultPlaylist = null;
            String origPlaylistId = null;
            String newPlaylistId = null;
            
            if (basePlaylist != null) {
               origPlaylistId = basePlaylist.id;
               
               // Get the extras.               
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes this check. The later save then rejects it and reports
               // ERROR_SAVING, whereas an empty filename skips saving entirely.
               final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
   
               // Try loading the station files and stream info and combining them into a new Playlist.
               if (!cancelled) {
                  // Look up our Resources.                  
                  if (basePlaylist != null) {
                     Resources resources = this.getResources();
                     if (resources != null) {
                        // Stored in the field before expand runs, so a concurrent cancel can reach
                        // it.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        
                        if (expander != null) {
                           // Get StreamInfo info.
                           String[] trackFiles = resources.getStringArray(filesResId);
                           String[] trackTitles = resources.getStringArray(titlesResId);
                           String[] trackDescrs = resources.getStringArray(descrsResId);
                           String[] trackTypeStrs = resources.getStringArray(trackTypesResId);
                           
                           // Set the expander's properties, in case the basePlaylist's properties were set.
                           expander.author = basePlaylist.author;
                           expander.description = basePlaylist.description;
                           expander.info = basePlaylist.info;
                           expander.image = basePlaylist.image;
                           
                           resultPlaylist = expander.expand(trackFiles, trackTitles, trackDescrs, trackTypeStrs).build();
                        }
                     }
                  }
               }
               else {
                  // We've been cancelled before expanding.
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, origPlaylistId);
                  return;
               }
                          
                     
               // A cancel during expand overrides any result, and the current playlist is left as
               // it was.
               if (expander != null && expander.isCancelled()) {
                  // We've been cancelled.
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, origPlaylistId);

                  return;
               }
               
               if (resultPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  
                  //////////////////////////////////////////////////////////////////////////////////////////////////
                  // Create and broadcast an intent to indicate that a playlist has been expanded.
                  //////////////////////////////////////////////////////////////////////////////////////////////////
                  
                  // Indicate that the playlist has been expanded.
                  if (resultPlaylist != null) {
                     broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist replaces the current one, and the broadcast carries
                     // the new playlist's id rather than the original's.
                     Audio287601_PlaylistManager.setCurrentPlaylist(resultPlaylist);
                     newPlaylistId = resultPlaylist.id;
                     broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylistId);
                     sendBroadcast(broadcastExpanded);
                  }
                  
                  //////////////////////////////////////////////////////////////////////////////////////////////////
                  // Now save the expanded playlist, if we're supposed to.
                  //////////////////////////////////////////////////////////////////////////////////////////////////
                  
                  if (saveAfterExpanding) {
                     // The save sets SAVING, then SAVED or ERROR_SAVING, and sends its own
                     // broadcast after EXPANDED.
                     this.savePlaylist(resultPlaylist, filename);
                  }
               }
               else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, origPlaylistId);
               }
            }
            else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action)) {
            // Indicate that we've started saving.
            setStatus(PlaylistStatus.SAVING);
            
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current; a null playlist or a null or empty filename
            // leads to ERROR_SAVING.
            this.savePlaylist(Audio287601_PlaylistManager.getCurrentPlaylist(), filename);
         }
         else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
         }
      }
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            
            if (loader != null) {
               // The loader is cancelled by setting its state directly.
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
   
            // Stopping the service leads to onDestroy, which also cancels work that is still
            // active.
            this.stopSelf();
         }
      }
      
      return super.onStartCommand(intent, flags, startId);
   }
   
   @Override
   public void onDestroy() {
      // A save in progress is not cancelled on destroy; loads are, and so is any pending or
      // running expansion.
      if (status != PlaylistStatus.SAVING) {
         // Cancel the loader, but only if we aren't saving.
         if (loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if (expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }

      super.onDestroy();
   }
   
   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Helpers.
   ///////////////////////////////////////////////////////////////////////////////////////////////////////////
   
   private void savePlaylist(Playlist playlist, String filename) {
      // A null playlist or a null or empty filename falls through to the error path at the end.
      if (playlist != null && filename != null && !"".equals(filename)) {
         // Save the playlist.
         setStatus(PlaylistStatus.SAVING);
         // Replaces the loader field, so a cancel or onDestroy during the save reaches this
         // loader.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if (this.loader != null) {
            try {
               this.loader.save(this, filename);
               // SAVED is committed before the broadcast, so a receiver calling readStatus sees
               // the final state.
               setStatus(PlaylistStatus.SAVED);
               
               // Indicate that the playlist has been saved.
               Intent broadcastSaved = new Intent();
               broadcastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
               broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastSaved.putExtra(EXTRA_FILENAME, filename);
               sendBroadcast(broadcastSaved);
               
               // Returning here skips the ERROR_SAVING path below; an IOException falls through to
               // it.
               return;
            }
            catch (IOException e) {
               e.printStackTrace();
            }
         }         
      }
      
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
   
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist playlist = null;
      // Replaces the loader field, so a cancel during loading reaches this loader.
      this.loader = new Playlist.PlaylistLoader();
      if (this.loader != null) {
         try {
            // The time is taken before loading, so the playlist's age is measured from when the
            // request started.
            long now = System.currentTimeMillis();
            
            // Load the playlist if it exists, unless it's malformed.
            this.loader.load(this, filename);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
               // The playlist exists and is well-formed.
               long age = now - this.loader.timestamp;
               if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                  // The playlist isn't expired, so load the actual tracks.
                  playlist = this.loader.read(this);
                  setStatus(PlaylistStatus.FRESH);
               }
               else {
                  setStatus(PlaylistStatus.STALE);
               }
            }
         }
         catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      return playlist;
   }
   
   private void setStatus(PlaylistStatus status) {
      // Save the status so processes outside this service can know its state.
      this.status = status;
      SharedPreferences sp = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
      if (sp != null) {
         SharedPreferences.Editor editor = sp.edit();
         if (editor != null) {
            editor.putString(SHARED_PREFS_STATUS, status.name());
            // commit writes synchronously, so the stored status is current before any broadcast
            // that follows.
            editor.commit();
         }
      }
   }
   
   private void broadcastError(String filename, String playlistId) {
      Intent intentError = new Intent();
      intentError.setAction(BROADCAST_ERROR);
      intentError.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries the status set just before the call, such as ERROR_SAVING or CANCELLED_EXPANDING.
      intentError.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         intentError.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      sendBroadcast(intentError);
   }
}
