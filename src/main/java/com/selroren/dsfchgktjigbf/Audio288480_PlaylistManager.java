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
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio288480_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and read by callers without a Context, so a new playlist set here
     * replaces the one any component sees; it only lives as long as the process.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * works on the worker thread and replaces these objects.
     */
    private volatile Playlist.PlaylistLoader store = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Once set by a CANCEL request it is never cleared, so any LOAD or EXPAND still queued on this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor.
     */
    public Audio288480_PlaylistManager() { super("Audio288480_PlaylistManager"); }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Reads the last status written by setStatus, so it reflects the most recent request even
     * after the service has stopped; UNKNOWN if none was ever stored. A stored name no longer in
     * PlaylistStatus makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                "com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager", Context.MODE_PRIVATE);

        // The default passed to getString is only used if the key vanishes between contains and
        // getString.
        if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.  Do
     * not call this method directly.
     */
    @Override
    public void onDestroy() {
        // A load is cancelled only while not saving, because the same store field is reused for a
        // save and marking it cancelled would abort the write.
        if ((status != PlaylistStatus.SAVING) && (store != null) &&
                (store.isLoading() || store.isPending())) {
            // cancel playlist loading
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) &&
                (expander.isRunning() || expander.isPending())) {
            // cancel playlist expansion
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it will hold up other
     * requests to the same IntentService, but it will not hold up anything else. When all requests
     * have been handled, the IntentService stops itself, so you should not call {@link
     * #stopSelf}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager.action.LOAD".equals(action)) {
                // load a playlist from a file
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                // Default maximum age is 86400000 ms, which is 24 hours; 0 or less disables the
                // age check.
                final long maxAgeMillisecs = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING instead.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a playlist loaded just as
                    // CANCEL arrived is dropped and not published.
                    if (cancelled || (((store != null) && store.isCancelled())) ||
                            ((expander != null) && expander.isCancelled())) {
                        // cancel loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // publish the loaded playlist
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND,
                        // so receivers can tell why nothing was loaded.
                        broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // no file to load from
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager.action.EXPAND".equals(action)) {
                // expand the current playlist, optionally saving the result
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist newPlaylist = null;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                Resources res = null;
                boolean writePlaylistToFile = false;

                playlist = getCurrentPlaylist();
                if (playlist != null) {
                    playlistId = playlist.id;
                    filesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist later rejects it and reports
                    // ERROR_SAVING.
                    writePlaylistToFile = !"".equals(filename) && 
                            intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL already received skips expansion.
                    if (cancelled) {
                        // cancel expansion
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if ((res = getResources()) != null) {
                        // get playlist summary and expand the playlist into a new 
                        // playlist 
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            expander.description = playlist.description;
                            expander.info = playlist.info;
                            expander.author = playlist.author;
                            expander.image = playlist.image;
                            // Each resource id defaults to 0 when the extra is missing, and
                            // getStringArray throws Resources.NotFoundException for 0.
                            newPlaylist = expander.expand(res.getStringArray(filesResId),
                                    res.getStringArray(titlesResId), 
                                    res.getStringArray(descriptionsResId),
                                    res.getStringArray(trackTypesResId)). 
                                build();
                        }
                    }
                    // Checked after expand returns, so a cancel during expansion wins over a
                    // result.
                    if ((expander != null) && expander.isCancelled()) {
                        // cancel expansion
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // publish the expanded playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before saving, so it
                            // is published even if the save then fails.
                            setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", 
                                    newPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so status goes EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (writePlaylistToFile) {
                            // save the expanded playlist
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // error expanding the playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager.action.SAVE".equals(action)) {
                // save a playlist to a file
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Called by the system every time a client calls {@link Context#startService}. A cancel
     * request stops any running load or expansion and stops the service.
     *
     * @param intent    the request
     * @param flags     Additional data about this request.
     * @param startId   A unique integer representing this specific request to start.
     * @return The return value indicates what semantics the system should use for the service's
     *         current started state.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here instead of in onHandleIntent because that queue runs one request at a
            // time, so a CANCEL placed there would only run after the load or expansion it is
            // meant to stop.
            if ("com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelled loading / expanding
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

        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load a playlist from a file.
     * 
     * @param filename playlist file
     * @param maxAgeMillisecs maximum age of the stored playlist; 0 or less for no limit
     * @return loaded Playlist or null if not loaded
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before loading, so a slow read does not add to the measured
                // age.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    final long ageMillisecs = (now - store.timestamp);
                    // A negative age means the stored timestamp lies in the future; it counts as
                    // stale unless the age check is disabled.
                    if ((maxAgeMillisecs <= 0) ||
                            ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
                        playlist = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // A stale playlist is not read and null is returned, which the caller
                        // reports as PLAYLIST_NOT_LOADED.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // ignore silently
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Save a playlist to a file.
     * 
     * @param playlist playlist to save
     * @param filename file to save to
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // Set again here because EXPAND calls this directly without first entering SAVING.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field, so onDestroy now treats the store as saving and does not cancel
            // it.
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // report error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when not null, so receivers must handle either extra
     * being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288480.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }
}
