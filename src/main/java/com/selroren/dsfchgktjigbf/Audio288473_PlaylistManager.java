/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and rejects it
 * when older than a max age, EXPAND builds a new playlist from the current one plus four
 * string-array resources and can then save it, and SAVE writes the current playlist to a file.
 * Each step publishes its result as a broadcast. The successful playlist is kept in a static field
 * shared with callers of getCurrentPlaylist. Every status change is stored in a field and in
 * shared preferences, so the static is* helpers can read progress from any context. EXPAND and
 * SAVE work on that static playlist, so a LOAD or setCurrentPlaylist call must come first.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio288473_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; it is replaced only by a successful LOAD, a
     * successful EXPAND or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy touch the loader and expander on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Nothing here resets this flag, so once a CANCEL arrives, any later LOAD or EXPAND handled by
     * the same instance also reports cancellation.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio288473_PlaylistManager() {
        super("Audio288473_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the read playlist only when the load neither fails nor is cancelled and the data is
     * fresh; otherwise it returns null. Stale data is never read, and a missing file or I/O error
     * is recorded as a status.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillisecs) {
        Playlist playlist = null;
        boolean expired = false;
        long now = 0L;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so age is measured from the start of the load.
                // Example: with the default 86400000 ms limit, a timestamp 90000000 ms before now
                // gives loadedTime 90000000, so the result is STALE. A timestamp in the future
                // gives a negative age and also counts as expired.
                now = System.currentTimeMillis();
                loader.load(this, path);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadedTime = now - loader.timestamp;
                    // A max age of zero or less disables the staleness check
                    if (maxAgeMillisecs > 0L && (loadedTime < 0L || loadedTime > maxAgeMillisecs)) {
                        expired = true;
                    }
                    if (expired) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, and returns UNKNOWN when none has been stored yet.
     * valueOf throws IllegalArgumentException if the stored text is not an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE, and the file name must match the one setStatus writes.
        SharedPreferences preferences = context.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager", 0);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusStr = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
     * the loader. A successful save broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Uses commit rather than apply, so the status is on disk before this returns and readStatus
     * in another component sees it at once; the blocking write happens on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so callers set the status first. A null
     * filename or id is omitted from the broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while a save is in progress, so the write is left to finish;
        // the expander is cancelled regardless.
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String path = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                // When the extra is absent the max age defaults to 86400000 ms, which is 24 hours.
                long maxAgeMillisecs = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist;
                if ((path == null) || ("".equals(path))) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                } else {
                    playlist = loadPlaylist(path, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancel wins even if a
                    // playlist was read. An expander cancelled in an earlier EXPAND also counts
                    // here.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The static playlist is set before sending, so receivers can fetch it
                            // through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", path);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // Carries the status that loadPlaylist recorded, such as STALE or
                        // NOT_FOUND.
                        broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", path);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // With no current playlist there is nothing to expand, so the else branch reports
                // ERROR_EXPANDING with no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // All four resource ids default to 0 when absent; each must name a
                    // string-array resource for getStringArray.
                    int filesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String savePath = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a non-empty path. A null path passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    boolean save = (!"".equals(savePath) && intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypesStrs = resources.getStringArray(trackTypesResId);
                                // Author, info, description and image are copied from the source
                                // playlist before expand and build create the new one.
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.author = playlist.author;
                                playlistExpander.info = playlist.info;
                                playlistExpander.description = playlist.description;
                                playlistExpander.image = playlist.image;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypesStrs).build();
                            }
                        }
                    }
                    // A cancel during expansion is seen through the expander; the cancelled flag
                    // was only checked before the expander existed.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the current one before the broadcast,
                            // and any save runs afterwards, so the status moves from EXPANDED to
                            // SAVING.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        if (save) {
                            savePlaylist(expandedPlaylist, savePath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or sets ERROR_SAVING when there is no current
                // playlist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME"));
            } else if ("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, unlike onHandleIntent, which takes
     * intents one at a time on the worker. This lets a CANCEL reach a LOAD or EXPAND that is still
     * running. The CANCEL intent is still passed to super and queued, and onHandleIntent ignores
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.Audio288473.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
