/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports the outcome of each step by broadcast: loaded, not loaded, expanded, saved, or an
 * error carrying the status name and, where known, the file name or playlist id. Each status
 * change is kept in a field and also committed to a private SharedPreferences file, so activities
 * can poll progress through readStatus and the isX helpers. A loaded or expanded playlist is held
 * in a static field, and EXPAND and SAVE both work from that field, so a playlist must be loaded
 * or set with setCurrentPlaylist first. A CANCEL intent is acted on in onStartCommand on the main
 * thread, which flags the running loader and expander so the queued work sees the cancellation.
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

public class Audio288686_PlaylistManager extends IntentService {
    static final String PLAYLISTS_PREFERENCES_FILE =
            "com.selroren.dsfchgktjigbf.Audio288686.PlaylistManager";
    static final String STATUS_PREFERENCES_KEY =
            "STATUS";
    static final String PLAYLIST_EXPANDED_ACTION =
            "com.selroren.dsfchgktjigbf.Audio288686.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_LOADED_ACTION =
            "com.selroren.dsfchgktjigbf.Audio288686.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_ACTION =
            "com.selroren.dsfchgktjigbf.Audio288686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_SAVED_ACTION =
            "com.selroren.dsfchgktjigbf.Audio288686.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ERROR_ACTION =
            "com.selroren.dsfchgktjigbf.Audio288686.PlaylistManager.broadcast.ERROR";
    static final String LOAD_ACTION =
            "com.selroren.dsfchgktjigbf.Audio288686.PlaylistManager.action.LOAD";
    static final String EXPAND_ACTION =
            "com.selroren.dsfchgktjigbf.Audio288686.PlaylistManager.action.EXPAND";
    static final String SAVE_ACTION =
            "com.selroren.dsfchgktjigbf.Audio288686.PlaylistManager.action.SAVE";
    static final String CANCEL_ACTION =
            "com.selroren.dsfchgktjigbf.Audio288686.PlaylistManager.action.CANCEL";
    static final String FILENAME_EXTRA =
            "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
    static final String MAX_AGE_MILLISECS_EXTRA =
            "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String SAVE_AFTER_EXPANDING_EXTRA =
            "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String FILES_RES_ID_EXTRA =
            "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID_EXTRA =
            "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID_EXTRA =
            "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_EXTRA =
            "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String PLAYLIST_ID_EXTRA =
            "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";
    static final String STATUS_EXTRA =
            "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
    /**
     * Used when a LOAD intent has no max-age extra, giving 86,400,000 ms; loadPlaylist marks a
     * file as STALE once its timestamp is older than this.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // 1d.
    /**
     * Holds the loader of the current load or save. It is volatile because onStartCommand and
     * onDestroy on the main thread mark it cancelled while onHandleIntent is using it on the
     * worker thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; activities reach it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent. LOAD checks it after loading, and EXPAND checks it before
     * building an expander.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus and is read when filling broadcast extras and in
     * onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A missing key gives UNKNOWN. A stored name that is not a PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                activity.getSharedPreferences(PLAYLISTS_PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs == null) {
            return statusValue;
        }
        if (prefs.contains(STATUS_PREFERENCES_KEY)) {
            String statusName =
                    prefs.getString(STATUS_PREFERENCES_KEY, PlaylistStatus.UNKNOWN.name());
            statusValue = PlaylistStatus.valueOf(statusName);
        }
        return statusValue;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status rather than the instance field, so it still works when no service
     * instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    public Audio288686_PlaylistManager() {
        // The name is given to the worker thread that IntentService creates.
        super("Audio288686_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not marked cancelled, so the write can finish.
        // Otherwise an active load or save is flagged CANCELLED, and a pending or running expander
        // is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isLoading() || store.isSaving())) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // LOADING is persisted before any check, so isLoadingOrExpanding reports true
                // while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                final long maxAgeMillisecs =
                        intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                                DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty file name fails at once with ERROR_LOADING and an error
                // broadcast that has no file-name extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a CANCEL that arrives during
                    // the load yields CANCELLED_LOADING even if a playlist came back. A cancelled
                    // expander left over from an earlier EXPAND also counts.
                    if (cancelled ||
                            (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, or left
                        // LOADING if the loader failed, and the status extra lets receivers tell
                        // these apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
                        sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast goes out, so a receiver
                        // can read it through getCurrentPlaylist. The status stays FRESH as
                        // loadPlaylist set it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String errorId = null;
                // Taking a local copy keeps the expansion working on one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                final Playlist paddedPlaylist = currentPlaylist;
                if (paddedPlaylist != null) {
                    errorId = paddedPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId =
                            intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId =
                            intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                    /*
                        Optionally, automatically save a copy of the padded playlist.
                     */
                    final boolean saveAfterExpanding =
                            !("".equals(fileName)) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, paddedPlaylist.id);
                        return;
                    } else if (paddedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so a CANCEL
                            // or onDestroy on the main thread can cancel it part way through.
                            expander =
                                    new Playlist.PlaylistExpander(paddedPlaylist.id,
                                            paddedPlaylist.title);
                            if (expander != null) {
                                final String[] filesArray =
                                        resources.getStringArray(filesResId);
                                final String[] titlesArray =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptionsArray =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray =
                                        resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                // The id and title go to the constructor. Description, expand
                                // mode, category and version are copied across so the built
                                // playlist keeps the source playlist's metadata.
                                playlistExpander.description = paddedPlaylist.description;
                                playlistExpander.expandMode = paddedPlaylist.expandMode;
                                playlistExpander.category = paddedPlaylist.category;
                                playlistExpander.version = paddedPlaylist.version;
                                final Playlist.PlaylistExpander expansion =
                                        playlistExpander.expand(filesArray, titlesArray,
                                                descriptionsArray,
                                                trackTypesArray);
                                expandedPlaylist = expansion.build();
                            }
                        }
                    }
                    // Cancellation wins over any result, so a cancelled expansion is never
                    // published even if it built a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, errorId);
                    } else if (expandedPlaylist != null) {
                        // The status becomes EXPANDED and the new playlist replaces the current
                        // one before the optional save, which then moves the status to SAVING and
                        // then to SAVED or ERROR_SAVING, with its own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA,
                                    expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, errorId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(FILENAME_EXTRA);
                // A null current playlist, or a null or empty name, ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, fileName);
            } else if (CANCEL_ACTION.equals(action)) {
                // do nothing.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * The field is updated first, and commit writes synchronously, so a readStatus that follows
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLISTS_PREFERENCES_FILE,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCES_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is always included so receivers know which step failed; the file
     * name and id extras are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (fileName != null) {
            intent.putExtra(FILENAME_EXTRA, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * The clock is read before loading, so age = now − saved timestamp. Example: with the one-day
     * default of 86,400,000 ms, a timestamp 90,000,000 ms old is STALE and null is returned. A
     * future timestamp (negative age) is also STALE, and maxAgeMillisecs ≤ 0 turns the check off.
     * If the loader is cancelled or has failed, the status stays LOADING and null is returned.
     * FileNotFoundException must be caught before IOException because it is a subclass.
     */
    private Playlist loadPlaylist(final String fileName,
            final long maxAgeMillisecs) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                final long nowMillisecs = System.currentTimeMillis();
                store.load(this, fileName);
                if (store.isCancelled()) {
                    // cancelled, nothing to return
                } else if (store.hasFailed()) {
                    // failed, nothing to return
                } else {
                    final long ageMillisecs =
                            nowMillisecs - store.timestamp;
                    if (maxAgeMillisecs > 0L &&
                            (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The store field is replaced with a loader wrapping the playlist. Because the status
            // is already SAVING, onDestroy leaves this loader alone.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED_ACTION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FILENAME_EXTRA, fileName);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }
}
