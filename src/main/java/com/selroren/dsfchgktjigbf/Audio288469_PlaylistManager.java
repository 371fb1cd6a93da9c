/*
 * Runs as an IntentService that loads, expands and saves a playlist on its worker thread and
 * reports each outcome by broadcast. onHandleIntent handles the LOAD, EXPAND and SAVE actions.
 * loadPlaylist and savePlaylist drive a Playlist.PlaylistLoader held in store, while EXPAND builds
 * a new playlist with a Playlist.PlaylistExpander from string-array resources. Successful results
 * go into the static currentPlaylist, which the rest of the package shares. Each step records a
 * PlaylistStatus in a field and in shared preferences, so other components can poll it through
 * readStatus. CANCEL is acted on in onStartCommand, on the main thread, so it can reach work
 * already running.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio288469_PlaylistManager extends IntentService {
    
    /**
     * Static, so it outlives any one service instance for as long as the process lives; replaced
     * only by a successful LOAD or EXPAND, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
     * the main thread to cancel it; loading and saving both reuse this one field.
     */
    private volatile Playlist.PlaylistLoader store = null;
    private volatile Playlist.PlaylistExpander expander = null;
    
    // also persisted in the shared preferences, see setStatus()
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set on the main thread by CANCEL and checked by LOAD and EXPAND on the worker thread, hence
     * volatile; nothing shown here sets it back to false.
     */
    private volatile boolean cancelled = false;
    
    public Audio288469_PlaylistManager() {
        super("Audio288469_PlaylistManager");
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. In the last
     * two cases the status is left unchanged, so the caller must check cancellation itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Taken before loading, so the age is measured from the start of the load. With
                // the default one-day limit (86,400,000 ms), a file stamped 25 hours earlier gives
                // ageMs 90,000,000, which is over the limit, so the status is STALE. A maxAgeMs of
                // 0 or less turns the check off.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long ageMs = now - store.timestamp;
                    if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
                        // the file is older than maxAgeMs, or the system clock went back
                        //
                        //   ==> consider it to be too old
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Parsed only after the age check passes, so a stale file is never read
                        // into a Playlist.
                        playlist = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass; reversing
                // the order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * commit() writes synchronously, so readStatus in another component sees the new value once
     * this returns. The value is stored by enum name, so renaming a constant breaks valueOf for
     * values already stored.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        String prefsId = "com.selroren.dsfchgktjigbf.Audio288469.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(prefsId, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edtr = prefs.edit();
            if (edtr != null) {
                edtr.putString("STATUS", newStatus.name());
                edtr.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when the key is absent. Any stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String prefsId = "com.selroren.dsfchgktjigbf.Audio288469.PlaylistManager";
        SharedPreferences prefs = context.getSharedPreferences(prefsId, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    
    /**
     * These helpers read the persisted status, not the instance field, so they work from any
     * component without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Sends the status field as it stands, so callers set the failure status first and then call
     * this.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.selroren.dsfchgktjigbf.Audio288469.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not cancelled, so a save in progress can finish
        // even as the service is destroyed.
        if (status != PlaylistStatus.SAVING && store != null) {
            if (store.isLoading() || store.isSaving()) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here, before the intent is queued, because onHandleIntent runs intents one
            // at a time and would only reach CANCEL after the current work ends. stopSelf() then
            // ends the service, which leads to onDestroy.
            if ("com.selroren.dsfchgktjigbf.Audio288469.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, which is why onHandleIntent has an empty branch for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.Audio288469.PlaylistManager.action.LOAD".equals(action)) {
                // Recorded before the filename is checked, so polling callers see LOADING even for
                // a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                // The default limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the product
                // fits in an int before widening to long.
                long maxAgeMs = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                        1000 * 60 * 60 * 24);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Cancellation is checked first, so a playlist that was read is still
                    // discarded. The expander check can only see an expander left over from an
                    // earlier EXPAND on this instance.
                    if (cancelled
                        || (store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction("com.selroren.dsfchgktjigbf.Audio288469.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status stays FRESH, as set in loadPlaylist.
                            currentPlaylist = playlist;
                            String loadedFilename = filename;
                            loaded.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", loadedFilename);
                            sendBroadcast(loaded);
                        }
                    }
                    else {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction("com.selroren.dsfchgktjigbf.Audio288469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // the status tells whether the playlist was not found,
                        // stale or couldn't be loaded due to an error
                        notLoaded.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
                        notLoaded.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoaded);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288469.PlaylistManager.action.EXPAND".equals(action)) {
                // Expands whatever currentPlaylist holds. With no current playlist, the outer else
                // reports ERROR_EXPANDING with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = null;
                
                Playlist original = currentPlaylist;
                if (original != null) {
                    String originalId = original.id;
                    
                    // Each id defaults to 0 when the extra is absent; all four must name
                    // string-array resources for getStringArray to succeed.
                    int filesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, because "".equals(null) is false, so the
                    // save flag is still read and savePlaylist later reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                        "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    }
                    else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while expand is running.
                            expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(typesResId);
                                // carry the metadata of the original playlist over
                                expander.author = original.author;
                                expander.version = original.version;
                                expander.description = original.description;
                                expander.category = original.category;
                                // build a new playlist from the original one plus the tracks from the resources
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The order matters: a cancellation already broadcast above is not reported
                    // twice, a cancel that arrived during expand comes next, and only then is a
                    // built playlist treated as success.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported above
                    }
                    else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    }
                    else if (playlist != null) {
                        // EXPANDED is set before the broadcast. An optional save that follows
                        // moves the status on to SAVING, then SAVED or ERROR_SAVING, and sends its
                        // own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction("com.selroren.dsfchgktjigbf.Audio288469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            loaded.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(loaded);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288469.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; a null currentPlaylist or a missing filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                             intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288469.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty filename up front with ERROR_SAVING, before
     * creating any loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces store so onDestroy can see it, though onDestroy leaves it running while the
            // status is SAVING.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    // Reached only if save returns without an IOException, so SAVED and the
                    // PLAYLIST_SAVED broadcast always mean the write finished.
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent saved = new Intent();
                    saved.setAction("com.selroren.dsfchgktjigbf.Audio288469.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(saved);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

}
