/*
 * Runs playlist load, save and expand jobs one at a time on the IntentService worker thread and
 * reports each outcome as a broadcast in the DEFAULT category. Progress is kept in a
 * PlaylistStatus that setStatus holds in memory and also writes to private SharedPreferences, so
 * the static query methods can read it from any ContextWrapper without a service instance. The
 * loaded or expanded playlist is published through the static currentPlaylist, which SAVE and
 * EXPAND take as their input, so a LOAD or an earlier expansion has to come first. A CANCEL intent
 * is acted on early, in onStartCommand on the main thread, where it flags the job and cancels the
 * worker's current loader or expander.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio288597_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
     * onStartCommand and onDestroy, hence volatile; each job replaces it with a new loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created by the EXPAND branch and kept afterwards, so later intents in the same service
     * instance still see it, including the cancellation test in the LOAD branch.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set here; broadcastError and the NOT_LOADED broadcast read
     * it, so it must be updated before those are sent.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a CANCEL intent on the main thread and polled by the worker; nothing here clears it,
     * so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance and is shared with callers of
     * getCurrentPlaylist; unlike the instance fields it is not volatile.
     */
    private static Playlist currentPlaylist;
    
    public Audio288597_PlaylistManager() {
        // The name is used for the IntentService worker thread; UNKNOWN here sets only the
        // in-memory status and leaves the persisted one untouched.
        super("Audio288597_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException. The preference file
     * name must match the one setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager", 
                MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(name);
        }
        
        return playlistStatus;
    }

    /**
     * Updates the in-memory status first and then persists it. commit() writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status  = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager", 
                MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * These queries re-read the persisted status on every call, so they report whatever the last
     * setStatus wrote, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled when the service is destroyed, while a load
        // is; the expander is cancelled in either case if it is running or pending.
        if (status != PlaylistStatus.SAVING) { 
            if (null != loader && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD: status goes to LOADING, then loadPlaylist sets FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING, or leaves LOADING if the loader was cancelled or failed without
            // throwing.
            if ("com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                // The default age limit is 1000*60*60*24 = 86,400,000 ms; a value of zero or less
                // turns the staleness check in loadPlaylist off.
                long maxIdleAge = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        1000 * 60 * 60 * 24); // one day
                Playlist playlist = null;
                // A null or empty filename skips loading and reports ERROR_LOADING; for null the
                // error broadcast carries no FILENAME extra.
                if (null != filename && ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxIdleAge);
                    // Any of the three cancellation signals sends the job to CANCELLED_LOADING
                    // even if a playlist was read; the expander is included because it may remain
                    // from an earlier EXPAND.
                    if (! cancelled && (null == loader || ! loader.isCancelled()) 
                            && (null == expander || ! expander.isCancelled())) {
                        if (null != playlist) {
                            if (null != playlist) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // Published before the broadcast is sent, so a receiver calling
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // STATUS tells receivers why nothing was loaded, for example STALE
                            // when the saved file is older than maxIdleAge.
                            broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING if
                // nothing has been loaded or expanded yet.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist unexpandedPlaylist = currentPlaylist;
                if (null != unexpandedPlaylist) {
                    String unexpandedPlaylistId = unexpandedPlaylist.id;
                    // The four ids must name string-array resources; the default 0 names none, and
                    // getStringArray throws Resources.NotFoundException for an id it cannot find.
                    int filesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                    boolean saveFilename = false;
                    // A null filename passes this test; if SAVE_AFTER_EXPANDING is set,
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    if (! "".equals(filename)) {                            
                        saveFilename = intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A CANCEL that arrived before this point ends the job before any expander is
                    // built.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (null != unexpandedPlaylist) {
                        Resources appResources = getResources();
                        if (null != appResources) {
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                                    unexpandedPlaylist.title);
                            if (null != expander) {
                                String files[] = appResources.getStringArray(filesResId);
                                String titles[] = appResources.getStringArray(titlesResId);
                                String descriptions[] = appResources.getStringArray(descriptionsResId);
                                String trackTypes[] = appResources.getStringArray(trackTypesResId);
                                // The unexpanded playlist's title, description, author and info
                                // are copied onto the expander before expand and build run.
                                expander.title = unexpandedPlaylist.title;
                                expander.description = unexpandedPlaylist.description;
                                expander.author = unexpandedPlaylist.author;
                                expander.info = unexpandedPlaylist.info;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand takes precedence: even if build returned a playlist,
                    // it is not published or saved.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (null != playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving runs only after EXPANDED has been broadcast, and savePlaylist
                        // then moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveFilename) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    // With no current playlist to expand, the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager.action.CANCEL".equals(action)) {
                //referenced in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the worker's
        // loader and expander while they are still busy rather than waiting behind them.
        if (null != intent && "com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, where IntentService quits its worker queue, so intents
            // still waiting there are not handled.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued by the superclass; onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the status field at send time, so callers set the failure status first; null arguments
     * leave their extras out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * A playlist is returned only on the FRESH path; every other outcome returns null and leaves
     * the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxIdleAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // now is taken before load, so time spent loading is not counted toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (! loader.isCancelled() && ! loader.hasFailed()) {
                    // With the one-day default, a file saved 90,000,000 ms before now gives diff
                    // 90,000,000 > 86,400,000 and is reported STALE without being read.
                    long diff = now - loader.timestamp;
                    // a save time in the future or older than maxIdleAge counts as stale
                    if (maxIdleAge > 0 && (diff < 0 || diff > maxIdleAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A distinct status, so NOT_LOADED receivers can tell a missing file from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; any failure, including an IOException
     * from save, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist && null != filename && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288597.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(broadcastIntent);
                    // Returning here keeps the error tail below for the failure paths only.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
