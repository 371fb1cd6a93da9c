/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time. A LOAD intent reads
 * a playlist file through a PlaylistLoader and checks its age. An EXPAND intent builds a new
 * playlist from the current one plus four string-array resources, and a SAVE intent writes the
 * current playlist. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so other components can poll it through the static helpers without binding to the
 * service. Results go out as broadcasts, while the playlist itself is handed over through the
 * static currentPlaylist field that EXPAND and SAVE then work on. A CANCEL intent is caught in
 * onStartCommand on the main thread, where it sets a flag and cancels the active loader or
 * expander.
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
 * An {@link IntentService}-subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results by broadcast.
 */

public class Audio288441_PlaylistManager extends IntentService {
    
    /**
     * Loader for the current load or save job. It is volatile because onStartCommand and onDestroy
     * read it on the main thread while onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    
    /** Stores the current playlist */
    private static Playlist currentPlaylist;
    
    /**
     * Because the field is static, its value outlives each service instance; a later EXPAND or
     * SAVE intent works on whatever a LOAD, an EXPAND or setCurrentPlaylist left here.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Expander for the current EXPAND job, kept in a field so that a CANCEL handled in
     * onStartCommand, or onDestroy, can reach it while expand() runs.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Copy of the status last written by setStatus; the broadcasts take their STATUS extra from
     * this field, so setStatus must run before each broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    public Audio288441_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audio288441_PlaylistManager");
    }
                 
    /**
     * Reads the persisted status, so the answer reflects the last status any service instance
     * wrote and can be asked from any context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }
                 
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }
                 
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus state = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE, and the preferences name must match the one used in setStatus.
        SharedPreferences settings
        = context.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager", 0);
        if (settings != null && settings.contains("STATUS")) {
            state = PlaylistStatus.valueOf(
                  settings.getString("STATUS",
                      PlaylistStatus.UNKNOWN.name()));
        }
        return state;
    }
    
    /**
     * Updates the in-memory status and persists it with commit(), which writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings 
            = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager", 0);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * Returns the parsed playlist, or null when the load was cancelled, failed, too old, missing
     * or unreadable; the last three cases leave their reason in status as STALE, NOT_FOUND or
     * ERROR_LOADING, and success sets FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading, so a CANCEL that arrives meanwhile can mark this
        // loader cancelled.
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // Taken before load(), so time spent loading does not count toward the age.
                long nowTime = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                // A cancelled or failed load returns null without changing status, leaving it at
                // LOADING; the caller then reports either CANCELLED_LOADING or
                // PLAYLIST_NOT_LOADED.
                if (playlistStorage.isCancelled()
                 || playlistStorage.hasFailed()) {
                    return playlist;
                }
                // With the default maxAgeMillis of 86,400,000, a file stamped 25 hours earlier has
                // an age of 90,000,000 and is STALE. A negative age, meaning a timestamp in the
                // future, is also stale, and a maxAgeMillis of zero or less turns the check off.
                long playlistAge = nowTime - playlistStorage.timestamp;
                if (maxAgeMillis > 0
                 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Only a file that passed the age check is parsed.
                playlist = playlistStorage.read(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so its catch comes first to tell a
                // missing file apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sends the generic ERROR broadcast with the current status. The filename and playlist id
     * extras are added only when non-null, so receivers must allow for either or both to be
     * missing.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent failure = new Intent();
        failure.setAction("com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager.broadcast.ERROR");
        failure.addCategory(Intent.CATEGORY_DEFAULT);
        failure.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            failure.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            failure.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(failure);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        
        // A save in progress is left to finish after the service is destroyed.
        if (status != PlaylistStatus.SAVING
            && playlistStorage != null
            && (playlistStorage.isPending() ||
                playlistStorage.isRunning()))
        {
            playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, a pending or running expander is cancelled whatever the status is.
        if (playlistExpander != null
            && (playlistExpander.isPending() ||
                playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the extras are read, so pollers see LOADING for the whole job.
                setStatus(PlaylistStatus.LOADING);
                final String filename
                    = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                // Defaults to 24*60*60*1000 = 86,400,000 ms, one day, when the extra is absent.
                final long maxAgeMillis
                    = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    {
                        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                        // Checked after loading because a CANCEL can arrive on the main thread
                        // while load() runs; any of the three signals turns the result into
                        // CANCELLED_LOADING, even if a playlist was read.
                        if (cancelled
                          || (playlistStorage != null && playlistStorage.isCancelled())
                          || (playlistExpander != null && playlistExpander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else {
                            if (playlist != null) {
                                if (playlist != null) {
                                    // notify
                                    Intent broadcast = new Intent();
                                    broadcast.setAction("com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    
                                    // Published through the static field before the broadcast is
                                    // sent, so a receiver can fetch it with getCurrentPlaylist.
                                    currentPlaylist = playlist; 
                                    
                                    broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                                    sendBroadcast(broadcast);
                                }
                            } else {
                                // notify
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // The STATUS extra gives the reason: STALE, NOT_FOUND,
                                // ERROR_LOADING, or LOADING when the loader failed without
                                // throwing.
                                broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
                                broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // A local snapshot, so that replacing currentPlaylist during expansion does not
                // change the source used below.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;

                if (playlist != null)  {
                    playlistId = playlist.id;
                    // Each id defaults to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so all four ids
                    // must be supplied.
                    final int fileNamesRes = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesRes = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsRes = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesRes = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // still passes here and ends in ERROR_SAVING inside savePlaylist.
                    final boolean save = !"".equals(filename) &&
                       intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // A CANCEL already received by this instance reports CANCELLED_EXPANDING
                    // without expanding.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expand() runs, so a CANCEL can reach it;
                            // it starts from the source playlist's id and title.
                            playlistExpander = new Playlist.PlaylistExpander(
                                                        playlist.id,
                                                        playlist.title);
                            if (playlistExpander != null)
                            {
                                final String[]
                                  fileNames = res.getStringArray(fileNamesRes);
                                final String[]
                                  titles    = res.getStringArray(titlesRes);
                                final String[]
                                  descriptions = res.getStringArray(descriptionsRes);
                                final String[]
                                  trackTypes = res.getStringArray(trackTypesRes);
                                // The remaining metadata is copied over, so the built playlist
                                // keeps the source's author, version, description and timestamp.
                                playlistExpander.author = playlist.author;
                                playlistExpander.version = playlist.version;
                                playlistExpander.description = playlist.description;
                                playlistExpander.timestamp = playlist.timestamp;
                                expandedPlaylist = playlistExpander.expand(fileNames,
                                                                 titles,
                                                                 descriptions,
                                                                 trackTypes)
                                    .build();
                            }
                        }
                    }
                    // Check if the action was cancelled
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation has already been reported above.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Catches a cancel that reached the expander while expand() was running.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            // notify
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The expanded playlist replaces the current one before the broadcast;
                            // a requested save then writes this new playlist and sends its own
                            // SAVED or ERROR broadcast.
                            currentPlaylist = expandedPlaylist;
                            
                            broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when no expanded playlist was produced, for example when
                        // getResources() returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }

                } else {
                    // With no current playlist, playlistId is still null, so the ERROR broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename
                    = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds at this moment; a null playlist or a
                // missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here; cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Writes the playlist with a new PlaylistLoader and broadcasts PLAYLIST_SAVED on success. A
     * null playlist, a null or empty filename or an IOException all fall through to ERROR_SAVING
     * and the ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While this loader is in the field and status is SAVING, onDestroy leaves it running.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage != null) {
                boolean saved = false;
                try {
                    playlistStorage.save(this, filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (saved) {
                    setStatus(PlaylistStatus.SAVED);
                    // notify
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    // Returning here skips the error path below.
                    return;
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
   }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.selroren.dsfchgktjigbf.Audio288441.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // A cancellation request cancels the running tasks and stops the
            // service.
        	cancelled = true;
            if (playlistStorage != null) {
                // onHandleIntent checks isCancelled() on this loader after loadPlaylist returns
                // and then reports CANCELLED_LOADING.
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
