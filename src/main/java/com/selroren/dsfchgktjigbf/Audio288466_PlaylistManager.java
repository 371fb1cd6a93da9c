/*
 * Runs playlist work requested by intents on the IntentService worker thread. LOAD reads a file
 * into a Playlist if it is not older than a maximum age, EXPAND builds a new playlist from the
 * current one plus four string-array resources, and SAVE writes the current playlist to a file.
 * Results pass through one static playlist slot: a successful load or expansion replaces it and
 * then broadcasts, while EXPAND and SAVE read from it, so a load or setCurrentPlaylist must come
 * first. Each step reports its state through setStatus, which the error broadcasts and the static
 * status queries read. CANCEL is caught on the main thread in onStartCommand and reaches the
 * worker only through the volatile cancelled flag and the loader and expander fields.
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
 * IntentService that loads, expands and saves the shared playlist on its worker thread, one
 * request at a time. Each step records its state in shared preferences, so other components can
 * poll it through readStatus.
 */
public class Audio288466_PlaylistManager extends IntentService {

    /**
     * Holds the loader and expander currently in use, so onStartCommand and onDestroy on the main
     * thread can mark them cancelled while the worker thread runs them; volatile makes those
     * writes visible across threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared in this class; LOAD checks it after loading and
     * EXPAND checks it before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Last value passed to setStatus; broadcastError and PLAYLIST_NOT_LOADED send its name, and
     * onDestroy leaves the loader alone while it is SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Global playlist instance.
    private static Playlist playlist = null;

    /**
     * Plain static access with no locking; the worker thread writes this slot and other components
     * read it after the LOADED or EXPANDED broadcast.
     */
    static Playlist getCurrentPlaylist() {
        return Audio288466_PlaylistManager.playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio288466_PlaylistManager.playlist = playlist;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, with mode 0 (private), so it
     * returns UNKNOWN until some step has run. valueOf needs an exact enum constant name, which
     * setStatus supplies by storing status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus ans = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager", 0);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                ans = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ans;
    }

    /**
     * Reads the persisted status, so it reflects the last step any instance of this service
     * recorded, not only a running one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the stored status is EXPANDING. Note: This function
     * can return true if the expansion has just started, and the
     * playlist has not yet changed! Before using the current playlist,
     * wait for the PLAYLIST_EXPANDED broadcast.
     * @param ctx the current context.
     * @return true if a playlist is expanding
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    public Audio288466_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audio288466_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here right away
        // instead of waiting in the IntentService queue.
        if (intent != null) {
            // Handled before the intent is queued, because queued intents run one at a time and a
            // cancel behind a long load would arrive too late.
            if ("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, the expander through
                    // its cancel method; the worker notices either flag when its current call
                    // returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service regardless of other pending
                // starts, which leads to onDestroy.
                this.stopSelf();
            }
        }
        // Every intent, CANCEL included, still reaches the IntentService queue; onHandleIntent
        // does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the loader writing the file in savePlaylist, so it
        // is left running; in any other state a running or pending loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAgeMillisecs = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);

                // A missing or empty filename skips loading and reports ERROR_LOADING with no
                // FILENAME extra when it is null.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loadPlaylist returns, so a cancel discards any playlist read
                    // and overrides the status loadPlaylist set; the expander check covers an
                    // expansion cancelled earlier in this service instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Inform that a new playlist has been loaded
                        if (playlist != null) {
                            final Intent bcast = new Intent();
                            bcast.setAction("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The slot is replaced before the broadcast is sent, so receivers that
                            // call getCurrentPlaylist see the new playlist; the status stays FRESH
                            // as set in loadPlaylist.
                            Audio288466_PlaylistManager.playlist = playlist;
                            bcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(bcast);
                        }
                    } else {
                        final Intent bcast = new Intent();
                        bcast.setAction("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                        // still LOADING when the loader was cancelled or failed after opening.
                        bcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
                        bcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(bcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works only on an existing current playlist; without one it reports
                // ERROR_EXPANDING with neither filename nor id.
                final Playlist oldPlaylist = Audio288466_PlaylistManager.getCurrentPlaylist();
                if (oldPlaylist != null) {
                    Playlist playlist = null;

                    // All four extras must name string-array resources, because getStringArray
                    // throws Resources.NotFoundException for an id that does not exist, such as
                    // the default 0.
                    final int filesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so with the flag true
                    // saveAfterExpand is true and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpand = !("".equals(filename)) && intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel received before expansion starts reports CANCELLED_EXPANDING and
                    // returns without touching the current playlist.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources r = this.getResources();
                        if (r != null) {
                            // Stored in the field before any work starts so a CANCEL or onDestroy
                            // can reach it during expand.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.sourceUrl);
                            if (expander != null) {
                                String [] playlistFiles = r.getStringArray(filesResId);
                                String [] playlistTitles = r.getStringArray(titlesResId);
                                String [] playlistDescriptions = r.getStringArray(descriptionsResId);
                                String [] playlistTypes = r.getStringArray(typesResId);
                                // Timestamp and version carry over unchanged from the old
                                // playlist.
                                expander.timestamp = oldPlaylist.timestamp;
                                expander.version = oldPlaylist.version;
                                // These are cross-assigned: sourceUrl receives category and
                                // category receives extra. Changing the mapping changes what the
                                // expanded playlist carries.
                                expander.sourceUrl = oldPlaylist.category;
                                expander.category = oldPlaylist.extra;
                                playlist = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion wins over any result, so a built playlist is
                    // dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (playlist != null) {
                        // EXPANDED is stored before the broadcast, so isExpanding is already false
                        // when receivers handle PLAYLIST_EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Inform that a new playlist has been expanded
                        if (playlist != null) {
                            final Intent bcast = new Intent();
                            bcast.setAction("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio288466_PlaylistManager.playlist = playlist;
                            bcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.sendBroadcast(bcast);
                        }

                        // Runs on the same worker thread right after the broadcast, moving the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the static slot holds at the moment this queued intent runs;
                // savePlaylist sets SAVING again and reports a null playlist or empty filename as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = Audio288466_PlaylistManager.playlist;
                final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Loads a playlist from storage, using
     * the passed-in file.
     * @param filename the name of the file to load.
     * @return the loaded playlist, or null
     * if the file couldn't be loaded or is too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        // Assigned to the field before load so a CANCEL arriving during the load can mark it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // If the loader is cancelled or failed right after open, the method
                // returns null and leaves the status as LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // done
                } else {

                    // Example: now 100,000,000 and file timestamp 10,000,000 give an age of
                    // 90,000,000, above the default 86,400,000, so the result is STALE. A negative
                    // age, from a timestamp in the future, is also STALE, and a maximum age of 0
                    // or less turns the check off.
                    long playlistAge = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist body is read only after the age check passes; FRESH is set
                        // once read returns.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is its
                // subclass, and Java rejects a subclass catch placed after its superclass.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // Collects the three failures (null playlist, null or empty filename, IOException from
        // save) so that each of them produces one ERROR_SAVING broadcast.
        boolean error = false;
        if (playlist != null ) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                // Replacing the loader field with the saving loader, while the status is SAVING,
                // is what keeps onDestroy from cancelling it.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        // SAVED and the PLAYLIST_SAVED broadcast happen only when save returns
                        // without an exception.
                        setStatus(PlaylistStatus.SAVED);

                        // Notify interested clients that the file has been saved
                        Intent bcast = new Intent();
                        bcast.setAction("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(bcast);

                    } catch (IOException e) {
                        error = true;
                        e.printStackTrace();
                    }
                }
            } else {
                error = true;
            }
        } else {
            error = true;
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status is kept in the field for the error broadcasts and persisted for other processes
     * and components. commit writes synchronously, so readStatus sees the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name so readStatus can turn it back with valueOf.
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Every failure path uses this one ERROR action; receivers tell the step and cause apart by
     * the STATUS extra, and FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction("com.selroren.dsfchgktjigbf.Audio288466.PlaylistManager.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            bcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            bcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.sendBroadcast(bcast);
    }

}
