/*
 * Handles playlist load, expand, save and cancel requests and reports each outcome by broadcast
 * intent. Load, expand and save run one at a time on the IntentService worker thread in
 * onHandleIntent. Cancel is caught earlier, in onStartCommand on the main thread, which sets the
 * volatile cancelled flag and cancels the live loader or expander. Each step records its status in
 * a field and, through setStatus, in a private SharedPreferences entry that the static readStatus
 * helpers read for other components. The static currentPlaylist links the steps: load and expand
 * replace it, and expand and save read it, so a playlist must be loaded or set first.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio288459_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.selroren.dsfchgktjigbf.Audio288459.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.selroren.dsfchgktjigbf.Audio288459.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.selroren.dsfchgktjigbf.Audio288459.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.selroren.dsfchgktjigbf.Audio288459.PlaylistManager.action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = "com.selroren.dsfchgktjigbf.Audio288459.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.selroren.dsfchgktjigbf.Audio288459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.selroren.dsfchgktjigbf.Audio288459.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.selroren.dsfchgktjigbf.Audio288459.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.selroren.dsfchgktjigbf.Audio288459.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private volatile boolean cancelled;

    /**
     * Mirrors the last value passed to setStatus; broadcastError reads it, so the error status
     * must be set before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy, running on other threads,
     * can cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance; onHandleIntent replaces it after a
     * successful load or expand, and setCurrentPlaylist can replace it from outside.
     */
    private static Playlist currentPlaylist;

    public Audio288459_PlaylistManager() {
        super("Audio288459_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only for a file that loads and passes the age check, and null otherwise;
     * currentTime is taken before load() so time spent loading does not count toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Published to the field before load() starts so a cancel arriving meanwhile can mark this
        // loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        try {
            long currentTime = System.currentTimeMillis();
            loader.load(this, filename);
            // Returns before any setStatus call, so a cancelled or failed load leaves the LOADING
            // status set by onHandleIntent.
            if (loader.isCancelled() || loader.hasFailed())
                return null;

            // a playlist older than maxAgeMillis is reported as stale and not loaded
            long playlistAge = currentTime - loader.timestamp;
            // With the default of 86,400,000 ms, a file stamped 48 hours before currentTime has
            // age 172,800,000 and is STALE, while a 12-hour-old file (43,200,000) is read as
            // FRESH. A timestamp after currentTime gives a negative age and is also STALE; a
            // maxAgeMillis of 0 or less skips the check.
            if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis))
                setStatus(PlaylistStatus.STALE);
            else {
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the preferences name and key must match
     * those written by setStatus, and valueOf throws IllegalArgumentException for a stored string
     * that is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288459.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename, setting SAVING, then SAVED,
     * and broadcasting ACTION_PLAYLIST_SAVED with the filename. A rejected argument or an
     * IOException from save() falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the persisted status is in place before the following
     * broadcast and before readStatus callers look at it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288459.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends status.name() as EXTRA_STATUS, which is why callers set the error status first; the
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status instead of the field, so they work from any context
     * without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels a running or pending loader unless a save is in progress, and a running or pending
     * expander regardless of status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Called on the worker thread for one queued intent at a time; a null intent is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // defaults to 1 day

            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist came back.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(ACTION_PLAYLIST_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers can fetch it with
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistIntent);
                    }
                } else {
                    // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING from
                    // loadPlaylist, or still LOADING when the loader reported failure without an
                    // exception.
                    Intent playlistIntent = new Intent();
                    playlistIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from the current playlist; without one it ends in ERROR_EXPANDING
            // with no id.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                // Captured here so error broadcasts can still name the playlist after the local
                // variable is replaced or cleared.
                String playlistId = playlist.id;
                // Each resource ID defaults to 0, and getStringArray throws
                // Resources.NotFoundException for an ID it cannot find, so callers must supply all
                // four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String path = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag set and a path that is not the empty string; a null path
                // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean save = (!"".equals(path)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expand() so a cancel can reach it; the
                        // original's author, info, description and image are copied onto it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descrs = resources.getStringArray(descrResId);
                            String[] types = resources.getStringArray(typesResId);
                            expander.author = playlist.author;
                            expander.info = playlist.info;
                            expander.description = playlist.description;
                            expander.image = playlist.image;
                            playlist = expander.expand(files, titles, descrs, types).build();
                        } else
                            playlist = null;
                    } else
                        playlist = null;
                }

                // cancellation may have arrived while expanding
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (playlist != null) {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the shared playlist before broadcasting so receivers read the
                        // expanded one.
                        currentPlaylist = playlist;
                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(playlistIntent);
                    }
                    // Saving comes after the EXPANDED broadcast, and savePlaylist moves the
                    // persisted status on to SAVING and then SAVED or ERROR_SAVING.
                    if (save)
                        savePlaylist(playlist, path);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            Playlist playlist = currentPlaylist;
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * takes effect while earlier work is still running. The CANCEL intent is still passed to super
     * and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
