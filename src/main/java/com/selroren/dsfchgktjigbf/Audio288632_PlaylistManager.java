package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Centralize loading and storing of the app's current playlist. Acts as a
 * central coordinator of the playlist's status, which is kept in shared
 * preferences so that all parts of the app can read it.
 */
public class Audio288632_PlaylistManager extends IntentService {
    /** The current playlist */
    private static Playlist currentPlaylist = null;

    /** Used to load playlists from disk */
    private volatile Playlist.PlaylistLoader loader = null;

    /** Used to expand playlists from metadata */
    private volatile Playlist.PlaylistExpander expander = null;

    /** Set when a cancel request arrives
     @see #onStartCommand
     */
    private volatile boolean cancelled = false;

    /** The status of the most recent attempt to load, expand or save the playlist */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService runs every request on one worker thread, one at a time, so load, expand and
     * save never overlap with each other.
     */
    public Audio288632_PlaylistManager() {
        super("Audio288632_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Load a playlist from disk. Only the PlaylistManager's single thread
     * should be calling this
     * @param maxAgeMillis maximum allowed age for the playlist data; zero or
     * less means no limit
     * @return the playlist or null if an error occurred or it's stale or
     * cannot be loaded or parsed
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                // Load the file data into the loader.
                loader.load(this, filename);
                // If not cancelled or failed..
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // If data isn't too old..
                    long age = now - loader.timestamp;
                    // A stored time later than now gives a negative age and counts as stale too.
                    // With the default 86400000 ms, data saved 25 hours ago is STALE and returns
                    // null.
                    if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Get the playlist from the loaded data.
                        playlist = loader.read(this); // May return null
                        // FRESH is set even when getPlaylist returns null, so the caller's
                        // NOT_LOADED broadcast then carries FRESH as its status.
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Only a missing file maps to NOT_FOUND. Any other IOException becomes
                // ERROR_LOADING, so this catch must stay ahead of the IOException one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Read the status most recently set.
     * @param context the context doing the reading
     * @return the status value wrong though it may be due to timing
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.selroren.dsfchgktjigbf.Audio288632.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // A status stored under another name would make valueOf throw
            // IllegalArgumentException. Only an absent key falls back to UNKNOWN.
            if (prefs.contains("STATUS")) {
                loadedStatus = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return loadedStatus;
    }

    /**
     * Set the current playlist.
     * @param playlist the playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to disk.
     * @param playlist the playlist
     * @param filename the filename for storage on disk
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean onItsWay = false;
        // A null playlist, a null filename or an empty filename skips the save. onItsWay stays
        // false and the ERROR_SAVING path runs below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // Set right after save returns, so a failure in the success broadcast below
                    // still does not report an error.
                    onItsWay = true;
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast result: success
                    Intent intent = new Intent();
                    intent.setAction(
                            Audio288632_PlaylistManager.broadcasts.PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio288632_PlaylistManager.extras.FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // When the save throws, status stays SAVING until this line replaces it.
        if (!onItsWay) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set the status
     * @param newStatus the new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The volatile field serves this service's own threads. The preferences copy is what
        // readStatus and the static is* checks read from other components.
        status = newStatus;
        // Save to preferences
        SharedPreferences prefs = getSharedPreferences(
                "com.selroren.dsfchgktjigbf.Audio288632.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("STATUS", status.name());
                // commit writes synchronously, so a reader that checks after this call sees the
                // new status.
                prefsEdit.commit();
            }
        }
    }

    /**
     * Broadcast an error.
     * @param filename filename or null if not known
     * @param playlistId playlist Id or null if not known
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(
                Audio288632_PlaylistManager.broadcasts.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent, so callers must set the failure status before calling this.
        intent.putExtra(Audio288632_PlaylistManager.extras.STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio288632_PlaylistManager.extras.FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio288632_PlaylistManager.extras.PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Is something in the expand phase?
     * @return true if expanding according to the most recent setting
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is something in the load phase?
     * @param context the context doing the reading
     * @return true if playlist loading or expansion is in progress
     * according to the playlist status most recently set
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as both loading and saving, because an expand may be followed by a
        // save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is something in the save phase?
     * @return true if saving or expanding according to the most recent setting
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel in-progress loading, but don't cancel saving.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel expanding playlist.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Perform the actions in the intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD
            if (Audio288632_PlaylistManager.actions.LOAD.equals(action)) {
                // Set before the filename is checked, so every LOAD request first moves the shared
                // status to LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio288632_PlaylistManager.extras.FILENAME);
                long maxAgeMillis = intent.getLongExtra(
                        Audio288632_PlaylistManager.extras.MAX_AGE_MILLISECS, 86400000L);
                // Filename is required
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis); // May return null
                    // Discard if cancelled.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // Broadcast result: success
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(
                                    Audio288632_PlaylistManager.broadcasts.PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is changed only on success. A failed or stale load
                            // keeps the previous playlist.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(Audio288632_PlaylistManager.extras.FILENAME, filename);
                            sendBroadcast(resultIntent);
                        } else {
                            // Broadcast result: fail
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(
                                    Audio288632_PlaylistManager.broadcasts.PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra(Audio288632_PlaylistManager.extras.STATUS,
                                    status.name());
                            resultIntent.putExtra(Audio288632_PlaylistManager.extras.FILENAME, filename);
                            sendBroadcast(resultIntent);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            // EXPAND
            else if (Audio288632_PlaylistManager.actions.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // This local copy shadows the static field, so the later assignment to the new
                // playlist has to name the class.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;

                    int filesResId = intent.getIntExtra(Audio288632_PlaylistManager.extras.FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio288632_PlaylistManager.extras.TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            Audio288632_PlaylistManager.extras.DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            Audio288632_PlaylistManager.extras.TRACK_TYPES_RES_ID, 0);
                    boolean save = false;
                    String filename = intent.getStringExtra(Audio288632_PlaylistManager.extras.FILENAME);
                    // A null filename passes this check, so a null name can reach savePlaylist,
                    // which then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(
                                Audio288632_PlaylistManager.extras.SAVE_AFTER_EXPANDING, false);
                    }

                    // Skip expanding if already cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        // Expand parsed metadata to full playlist
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {

                                // Prepare the expander
                                expander = new Playlist.PlaylistExpander(
                                        currentPlaylist.id, currentPlaylist.title);
                                if (expander != null) {
                                    // Get the resources
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] types = resources.getStringArray(trackTypesResId);

                                    // Copy the extra playlist properties
                                    expander.extra = currentPlaylist.extra;
                                    expander.language = currentPlaylist.language;
                                    expander.category = currentPlaylist.category;

                                    playlist = expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }

                    // Discard if cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast result: success
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(
                                Audio288632_PlaylistManager.broadcasts.PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared current one before it is
                        // saved. A failed save leaves it in memory anyway.
                        Audio288632_PlaylistManager.currentPlaylist = playlist;
                        resultIntent.putExtra(Audio288632_PlaylistManager.extras.PLAYLIST_ID, playlist.id);
                        sendBroadcast(resultIntent);
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            // SAVE
            else if (Audio288632_PlaylistManager.actions.SAVE.equals(action)) {
                // savePlaylist sets SAVING again. This earlier call only makes the state visible
                // before the filename is read.
                setStatus(PlaylistStatus.SAVING);
                // Write current playlist to disk
                String filename = intent.getStringExtra(Audio288632_PlaylistManager.extras.FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }

            // CANCEL
            else if (Audio288632_PlaylistManager.actions.CANCEL.equals(action)) {
                // Already handled in onStartCommand.
            }
        }
    }

    /**
     * Override the superclass to access the intent. onHandleIntent can't abort
     * in-progress loading or expanding.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel in-progress loading and expanding.
        if (intent != null
                && Audio288632_PlaylistManager.actions.CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread and onHandleIntent runs on the worker thread,
            // so the flag is volatile and is seen at the next check.
            cancelled = true;
            if (loader != null) {
                // Signal the loader to stop.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancellation of the loader and the
            // expander.
            stopSelf();
        }

        // The CANCEL intent is still queued to onHandleIntent, where it does nothing. This keeps
        // the superclass's start bookkeeping consistent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * PlaylistManager's actions.
     */
    static class actions {
        public static final String LOAD = "com.selroren.dsfchgktjigbf.Audio288632.PlaylistManager.action.LOAD";
        public static final String EXPAND = "com.selroren.dsfchgktjigbf.Audio288632.PlaylistManager.action.EXPAND";
        public static final String SAVE = "com.selroren.dsfchgktjigbf.Audio288632.PlaylistManager.action.SAVE";
        public static final String CANCEL = "com.selroren.dsfchgktjigbf.Audio288632.PlaylistManager.action.CANCEL";
    }

    /**
     * PlaylistManager's extras.
     */
    static class extras {
        /**
         * Extra keys leave out the Audio288632 segment that the action and broadcast names use.
         * Senders must use these exact constants.
         */
        public static final String FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
        public static final String PLAYLIST_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";
        public static final String MAX_AGE_MILLISECS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String FILES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String SAVE_AFTER_EXPANDING = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        public static final String STATUS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
    }

    /**
     * PlaylistManager's broadcasts.
     */
    static class broadcasts {
        public static final String PLAYLIST_LOADED = "com.selroren.dsfchgktjigbf.Audio288632.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = "com.selroren.dsfchgktjigbf.Audio288632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_EXPANDED = "com.selroren.dsfchgktjigbf.Audio288632.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED = "com.selroren.dsfchgktjigbf.Audio288632.PlaylistManager.broadcast.PLAYLIST_SAVED";
        public static final String ERROR = "com.selroren.dsfchgktjigbf.Audio288632.PlaylistManager.broadcast.ERROR";
    }
}
