/*
 * Runs playlist jobs for the app on the IntentService worker thread, one queued intent at a time:
 * LOAD reads a playlist file and rejects it if it is too old, EXPAND builds a larger playlist from
 * string-array resources, and SAVE writes a playlist to a file. LOAD and a successful EXPAND store
 * their result in the static currentPlaylist, which SAVE and later EXPAND requests then read, so
 * those need a loaded or set playlist first. Each step stores its status name in private
 * SharedPreferences, so the static readStatus helpers can query it without a service instance.
 * Outcomes go out as broadcasts, and CANCEL is handled on the main thread in onStartCommand so it
 * can reach a job that is already running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in 
 * a service on a separate handler thread.
 */
public class Audio287635_PlaylistManager extends IntentService {
    
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept as fields, not locals, so onStartCommand and onDestroy on the main thread can cancel
     * the job the worker is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so any later LOAD or EXPAND handled by this
     * instance also reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    

    public Audio287635_PlaylistManager() {
        super("Audio287635_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    
    /**
     * Returns a playlist only when loading finishes without cancel or failure and the file is
     * fresh enough. With a limit of 86400000 and a timestamp 90000000 ms before now, the age is
     * 90000000, above the limit, so the status becomes STALE and null is returned. A limit of 0 or
     * less turns the age check off. A negative age, meaning a timestamp after now, also counts as
     * stale. On cancel or failure the status is left unchanged.
     */
    private Playlist loadPlaylist(String playlistFilename, long lastModifiedAgeLimitMillis) {
        Playlist playlist = null;
        
        // Load the playlist file into a PlaylistLoader object
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the age is measured from the moment loading began.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastModifiedAgeMillis = now - loader.timestamp;
                    if ((lastModifiedAgeLimitMillis > 0) && 
                        ((lastModifiedAgeMillis < 0) || 
                            (lastModifiedAgeMillis > lastModifiedAgeLimitMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so the PLAYLIST_NOT_LOADED broadcast can
                // tell it apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    
    /**
     * Reads the persisted status, so it works from any context whether or not the service is
     * running. It returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                "com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager", MODE_PRIVATE);
        return ((settings != null) && settings.contains("STATUS"))
                ? PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
                : status;
    }
    
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    
    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. On success it
     * returns early after the SAVED broadcast; an IOException falls through to the same error
     * path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // Set here as well because the EXPAND path calls this method directly, without going
            // through the SAVE action.
            setStatus(PlaylistStatus.SAVING);
            
            // Write the playlist to the file through a PlaylistLoader object
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                
                setStatus(PlaylistStatus.SAVED);
                
                // Broadcast what playlist we just finished saving
                Intent intent = new Intent();
                intent.setAction("com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(intent);
                
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    
    /**
     * Updates the field and persists the name with a synchronous commit, so a readStatus call made
     * right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(
                "com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }
    
    
    /**
     * The broadcast carries the status field as it is now, so each caller sets the error status
     * first. The filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the error together with the current status
        Intent intent = new Intent();
        intent.setAction("com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }
    
    
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Like the two helpers around it, this reads the persisted status, so it reflects the last
     * status written by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || 
                (status == PlaylistStatus.EXPANDING));
    }
    
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || 
                (status == PlaylistStatus.EXPANDING));
    }

    
    @Override
	public void onCreate() {
		super.onCreate();
	}

	
	@Override
	public void onDestroy() {
	    // A running or pending load is cancelled when the service is destroyed, except while
	    // saving, so a save in progress is not cut off. The expander is cancelled in every case.
	    if ((this.status != PlaylistStatus.SAVING) && (loader != null) && 
	            (loader.isRunning() || loader.isPending())) {
	        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
		super.onDestroy();
	}

	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the extras are read, so isLoadingOrExpanding is true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(
                        "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                final long lastModifiedAgeLimit = intent.getLongExtra(
                        "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                        86400000L);
                if ((playlistFilename != null) && (!"".equals(playlistFilename))) {
                    Playlist playlist = loadPlaylist(playlistFilename, lastModifiedAgeLimit);
                    
                    // Checked after loadPlaylist returns, so a cancel that arrived during the load
                    // discards even a playlist that loaded.
                    if ((cancelled) || ((loader != null) && loader.isCancelled()) || 
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast what playlist we just finished loading
                            Intent intentResult = new Intent();
                            intentResult.setAction("com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sendBroadcast, so receivers that call
                            // getCurrentPlaylist get the playlist just loaded.
                            currentPlaylist = playlist;
                            intentResult.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", playlistFilename);
                            this.sendBroadcast(intentResult);
                        }
                    } else {
                        // Broadcast what playlist we just tried to load but couldn't
                        Intent intentResult = new Intent();
                        intentResult.setAction("com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left behind, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        intentResult.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
                        intentResult.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", playlistFilename);
                        this.sendBroadcast(intentResult);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager.action.EXPAND".equals(action)) {
                // Works on a snapshot of currentPlaylist, so a setCurrentPlaylist call during
                // expansion does not change the source.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    
                    // Each id defaults to 0 when the extra is absent. Every id is passed to
                    // getStringArray, which resolves it against the app's resources.
                    final int filesResId = intent.getIntExtra(
                            "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFileName = 
                            intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                    // The expanded playlist is saved only when SAVE_AFTER_EXPANDING is true and
                    // the filename is not empty.
                    boolean savePlaylist = (!"".equals(saveFileName) && 
                            intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                                    false));
                    
                    // Report it if the expansion has already been cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] filenames = 
                                        resources.getStringArray(filesResId);
                                final String[] titles = 
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions = 
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = 
                                        resources.getStringArray(trackTypesResId);
                                // The source playlist's timestamp, category, description and
                                // shuffle mode are copied onto the expander so the built playlist
                                // keeps them.
                                expander.timestamp = playlist.timestamp;
                                expander.category = playlist.category;
                                expander.description = playlist.description;
                                expander.shuffleMode = playlist.shuffleMode;
                                expandedPlaylist = expander
                                        .expand(filenames, titles, descriptions, trackTypes)
                                        .build(); 
                            }
                        }
                    }
                    
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation has already been reported above
                    } else if (cancelled || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // Broadcast what playlist we just expanded
                        if (expandedPlaylist != null) {
                            Intent intentResult = new Intent();
                            intentResult.setAction("com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist here means a later SAVE without a new LOAD
                            // writes the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            intentResult.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", 
                                    expandedPlaylist.id);
                            this.sendBroadcast(intentResult);
                        }
                        
                        // The save runs after the EXPANDED broadcast, and its SAVING and then
                        // SAVED or ERROR_SAVING status replaces EXPANDED.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String playlistFilename = intent.getStringExtra(
                        "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFilename);
            } else if ("com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
        // worker is still busy instead of waiting behind it. stopSelf ends the service, and
        // IntentService's onDestroy then quits the worker looper.
        if ((intent != null) && "com.selroren.dsfchgktjigbf.Audio287635.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
