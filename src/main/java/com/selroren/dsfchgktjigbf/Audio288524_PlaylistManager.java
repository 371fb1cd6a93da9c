package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background helper for loading, expanding and saving playlists.
 */
public class Audio288524_PlaylistManager extends IntentService {

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The playlist manager's current status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The current loader.
     */
    private volatile Playlist.PlaylistLoader store;

    /**
     * The current expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Flag indicating that the user has cancelled loading or expanding.
     */
    private volatile boolean cancelled;

    /**
     * Constructs a new playlist manager.
     */
	public Audio288524_PlaylistManager() {
        // IntentService uses this name for its worker thread; each intent is handled there in
        // turn, one at a time.
        super("Audio288524_PlaylistManager");
	}

    /**
     * Get the currently loaded/expanded/saved playlist.
     *
     * @return a playlist, or <code>null</code> if there is none.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current playlist.
     *
     * @param playlist the new playlist (or <code>null</code> to unload).
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Get the playlist manager's status.
     *
     * @return the status (or {@link PlaylistStatus#UNKNOWN} if no status
     * has been stored in the shared preferences).
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // This falls back to UNKNOWN when there are no prefs or no stored key. A stored string
        // that matches no constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name and mode must match setStatus. The status is read back from preferences
        // rather than the instance field, so callers without a service instance see the last
        // persisted value.
        final SharedPreferences prefs = context
                .getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288524.PlaylistManager",
                        MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns <code>true</code> iff the playlist manager is currently
     * expanding a playlist.
     *
     * @param context the context used to retrieve the playlist manager status.
     *
     * @return <code>true</code> iff status is {@link
     * PlaylistStatus#EXPANDING}.
     *
     * @see PlaylistStatus#EXPANDING
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns <code>true</code> iff the playlist manager is currently
     * loading or expanding a playlist.
     *
     * @param context the context used to retrieve the playlist manager status.
     *
     * @return <code>true</code> iff status is {@link
     * PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
     *
     * @see PlaylistStatus#LOADING
     * @see PlaylistStatus#EXPANDING
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, so both checks are true
        // while expanding.
        return current == PlaylistStatus.LOADING
                || current == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns <code>true</code> iff the playlist manager is currently saving
     * or expanding a playlist.
     *
     * @param context the context to use to retrieve the playlist manager
     * status.
     *
     * @return <code>true</code> iff status is {@link PlaylistStatus#SAVING}
     * or {@link PlaylistStatus#EXPANDING}.
     *
     * @see PlaylistStatus#SAVING
     * @see PlaylistStatus#EXPANDING
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A loader that is writing during SAVING is left alone, so a save in progress is not marked
     * cancelled when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // If the loader is busy and not saving, cancel it
        if (status != PlaylistStatus.SAVING
                && store != null
                && (store.isLoading() || store.isSaving())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // If expanding playlist, cancel it
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Actions are handled sequentially on the worker thread. CANCEL is instead acted on in
            // onStartCommand, which runs on the main thread before queued work.
            if ("com.selroren.dsfchgktjigbf.Audio288524.PlaylistManager.action.LOAD".equals(action)) {
                // This is persisted before the filename is checked, so an empty filename still
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                // Retrieve intent parameters
                final String filename =
                        intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 h = 86,400,000 ms. A value of zero or less
                // disables the age check in loadPlaylist.
                final long maxAgeMillisecs = intent
                        .getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                // 24 hours
                                24L * 60L * 60L * 1000L);

                // Try loading playlist
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a playlist that was read but
                    // cancelled is not published and currentPlaylist stays unchanged.
                    if (cancelled || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Loading has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast playlist loaded notice
                        if (playlist != null) {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(
                                    "com.selroren.dsfchgktjigbf.Audio288524.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(
                                    "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // Report playlist not loaded
                        final Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(
                                "com.selroren.dsfchgktjigbf.Audio288524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING. It can also be LOADING if the loader reported an error
                        // without throwing.
                        playlistNotLoadedIntent.putExtra(
                                "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS",
                                status.name());
                        playlistNotLoadedIntent.putExtra(
                                "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    // No filename given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288524.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get currently loaded playlist
                final Playlist currPlaylist = getCurrentPlaylist();

                if (currPlaylist != null) {
                    // Retrieve intent parameters
                    String currPlaylistId = currPlaylist.id;
                    // A missing extra gives id 0. getStringArray then throws
                    // Resources.NotFoundException, which this method does not catch.
                    final int filesResourceId = intent.getIntExtra(
                            "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra(
                            "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId = intent.getIntExtra(
                            "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceId = intent.getIntExtra(
                            "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveToFilename = intent.getStringExtra(
                            "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = intent.getBooleanExtra(
                            "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    // Only an empty string disables saving here; a null filename is rejected later
                    // inside savePlaylist, which reports ERROR_SAVING.
                    if ("".equals(saveToFilename)) {
                        saveAfterExpanding = false;
                    }

                    // Try expanding playlist
                    Playlist playlist = null;
                    // The cancelled flag is never reset on this instance, so after a CANCEL every
                    // later expand on the same service reports CANCELLED_EXPANDING.
                    if (cancelled) {
                        // Already cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                        return;
                    } else if (currPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(currPlaylist.id,
                                    currPlaylist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(
                                        filesResourceId);
                                final String[] titles = res.getStringArray(
                                        titlesResourceId);
                                final String[] descriptions = res.getStringArray(
                                        descriptionsResourceId);
                                final String[] trackTypes = res.getStringArray(
                                        trackTypesResourceId);
                                expander.description = currPlaylist.description;
                                expander.sourceUrl = currPlaylist.sourceUrl;
                                expander.author = currPlaylist.author;
                                expander.image = currPlaylist.image;
                                playlist = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylistId);
                    } else if (playlist != null) {
                        // Update status and broadcast notice that playlist expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(
                                    "com.selroren.dsfchgktjigbf.Audio288524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast.
                            // A save that follows writes this new instance.
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra(
                                    "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            this.sendBroadcast(playlistExpandedIntent);
                        }
                        // Save
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveToFilename);
                        }
                    } else {
                        // Error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currPlaylistId);
                    }
                } else {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288524.PlaylistManager.action.SAVE".equals(action)) {
                // Retrieve intent parameters
                String filename =
                        intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");

                // Save currently loaded playlist
                setStatus(PlaylistStatus.SAVING);
                // The currentPlaylist read here may be null; savePlaylist then reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.selroren.dsfchgktjigbf.Audio288524.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                                    final int startId) {
        if (intent != null) {
            if ("com.selroren.dsfchgktjigbf.Audio288524.PlaylistManager.action.CANCEL"
                    .equals(intent.getAction())) {
                // This sets the flag and loader/expander state from the main thread. The volatile
                // fields make the change visible to the worker thread.
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels active loader or
                // expander work.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load the specified playlist file.
     * <p>
     * This method sets the status to {@link PlaylistStatus#STALE} if the
     * file is older than the given maximum age.
     *
     * @param filename       the name of the playlist file.
     * @param maxAgeMillisecs maximum age of local file (in milliseconds);
     *                        not checked if not positive.
     *
     * @return the loaded playlist, or <code>null</code> if it was not loaded.
     *
     * @see PlaylistStatus
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillisecs) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            // Load from file
            try {
                // The time is taken before opening, so slow I/O does not add to the measured age.
                final long currentTimeMillis = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    boolean loadedFromFile = true;

                    // Check file loaded from is recent enough
                    final long ageMillisecs = currentTimeMillis
                            - store.timestamp;
                    if (maxAgeMillisecs > 0) {
                        loadedFromFile = !(ageMillisecs < 0
                                || ageMillisecs > maxAgeMillisecs);
                    }

                    if (loadedFromFile) {
                        // Loaded file is valid, load playlist from it
                        playlist = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // No file
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Unable to read file
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save the specified playlist.
     *
     * @param playlist the playlist to save.
     * @param filename the save target's filename.
     */
    private void savePlaylist(final Playlist playlist,
            final String filename) {
        // A null or empty playlist or filename skips writing and falls through to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so onDestroy and CANCEL act on the saver from here
            // on.
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {

                store.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Broadcast notice that playlist saved
                final Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(
                        "com.selroren.dsfchgktjigbf.Audio288524.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent
                        .putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(playlistSavedIntent);
                // The early return keeps the success path from falling through to the error status
                // and broadcast.
                return;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        // This is reached when the input is invalid or an IOException occurs.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the playlist manager status.
     *
     * @param newStatus the new status.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        // Set status preference to persist status between activities
        final SharedPreferences prefs = this.getSharedPreferences(
                "com.selroren.dsfchgktjigbf.Audio288524.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                // commit is synchronous, so readStatus in other components sees the new value as
                // soon as this returns.
                edit.commit();
            }
        }
    }

    /**
     * Broadcasts a playlist manager error.
     *
     * @param filename   the filename of the playlist involved in the error, if
     *                   any.
     * @param playlistId the id of the playlist being expanded, if any.
     */
    private void broadcastError(final String filename,
            final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.selroren.dsfchgktjigbf.Audio288524.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent, so setStatus must run before any call here.
        errorIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        this.sendBroadcast(errorIntent);
    }
}
