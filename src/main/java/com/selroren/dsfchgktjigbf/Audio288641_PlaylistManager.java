/*
 * Runs playlist work on the IntentService worker thread. LOAD, EXPAND and SAVE intents are handled
 * one at a time in onHandleIntent, while CANCEL is caught earlier in onStartCommand so it can flag
 * the job already running. A loaded or expanded playlist is kept in the static currentPlaylist, so
 * a later EXPAND or SAVE works on whatever an earlier intent, or setCurrentPlaylist, left there.
 * Each step records a PlaylistStatus in a field and in shared preferences, which readStatus and
 * the is... helpers poll from other components, and outcomes are reported by broadcasts carrying
 * the filename or playlist id.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio288641_PlaylistManager extends IntentService {
    /**
     * Static, so the result of one intent is still there when the next intent is handled and
     * callers can read it through getCurrentPlaylist().
     */
    private static Playlist currentPlaylist;
    /**
     * Set by onStartCommand on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the current load or save; onStartCommand and onDestroy mark it cancelled from the
     * main thread while the worker may be using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Expander of the current or last EXPAND; LOAD also checks it for cancellation, although it
     * never creates one.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Last status passed to setStatus; broadcastError copies its name into the error intent, so
     * status must be set before that call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the loader has finished, was not cancelled and the file is
     * fresh enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING. If the
     * loader is still running or was cancelled, null comes back and the status left by the caller
     * (LOADING) stays.
     */
    private Playlist loadPlaylist(String filename, long freshness) {
        Playlist playlist = null;

        // create loader for the playlist file
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before loading, so the time spent loading does not count towards the
                // file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // read file only if we found one that hasn't expired
                if (!playlistFile.isRunning() && !playlistFile.isCancelled()) {
                    long age = (now - playlistFile.timestamp);
                    // freshness <= 0 turns the age check off. Example with the one-day default of
                    // 86,400,000 ms: a file stamped two days earlier has age 172,800,000, which is
                    // greater, so it is STALE and never read. A timestamp in the future gives a
                    // negative age and is also stale.
                    if ((freshness > 0) && ((age < 0) || (age > freshness))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // retrieve playlist from file
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads what setStatus stored in the same private (mode 0) preferences file and returns
     * UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException for a string
     * that is not a constant name; the only writer here stores status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager", 0);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename or a null playlist is reported as ERROR_SAVING with no write
        // attempted.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // set playlist status
        setStatus(PlaylistStatus.SAVING);
        // wrap playlist for writing to the file
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }

        // Status is SAVING while this runs, so onDestroy leaves the loader alone; a CANCEL through
        // onStartCommand still marks it cancelled.
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // broadcast that playlist file created successfully
            Intent broadcastIntent = new Intent();
            // Receivers get the filename so they can tell which save finished.
            broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then the value is written with commit, which is synchronous. The
     * new status is therefore readable through readStatus once this returns; blocking is
     * acceptable because callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers get the status name to learn why the step failed.
     */
    private void broadcastError(String filename, String playlistId) {
        // can be called with null filename or null playlistId to omit them from intent
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the persisted status rather than the field, so they need only a Context.
     * They report the last status written, even when the service is no longer running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    //region Application lifecycle

    public Audio288641_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio288641_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress (status SAVING) is not cancelled here, while a load or an unfinished
        // expand is.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expandTask != null) && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; intents are handled one after another in the order they
        // arrived.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                // A missing max-age extra defaults to one day.
                long freshness = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlistToExpand = loadPlaylist(filename, freshness);
                    // A loader still running after load returned is treated like a cancellation.
                    boolean busy = ((playlistFile != null) && playlistFile.isRunning());
                    boolean stopped = ((expandTask != null) && expandTask.isCancelled());

                    // Cancellation wins over a successful load: the playlist is dropped and
                    // CANCELLED_LOADING is broadcast.
                    if (cancelled || busy || stopped) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlistToExpand != null) {
                            if (playlistToExpand != null) {
                                // broadcast that we loaded a playlist
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on success, so a stale or failed
                                // load keeps the previous playlist.
                                currentPlaylist = playlistToExpand;
                                broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // report that we didn't load anything
                            Intent broadcastIntent = new Intent();
                            // The status extra tells receivers why: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader ended up cancelled.
                            broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String id = playlistToExpand.id;
                    // A missing extra gives 0, which is not a valid resource id; getStringArray
                    // then throws Resources.NotFoundException, so callers must pass all four ids.
                    int filesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrsResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so with the save flag savePlaylist
                    // then reports ERROR_SAVING.
                    boolean willSave = (!"".equals(filename) && intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A CANCEL that arrived before expanding starts ends the intent with no expand
                    // task created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        playlistToExpand = null;
                        return;
                    }
                    else if (playlistToExpand != null) {
                        // load the track data from string array resources
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes id, title, category and extra from the current
                            // playlist; expand then takes the four arrays and build returns a new
                            // playlist.
                            expandTask = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expandTask != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descrs = res.getStringArray(descrsResId);
                                String[] types = res.getStringArray(typesResId);

                                // populate expand task
                                expandTask.category = playlistToExpand.category;
                                expandTask.extra = playlistToExpand.extra;

                                // and expand the list
                                playlistToExpand = expandTask.expand(files, titles, descrs, types).build();
                            }
                            else {
                                playlistToExpand = null;
                            }
                        } else {
                            playlistToExpand = null;
                        }
                    }
                    else {
                        playlistToExpand = null;
                    }

                    // Cancellation during expand wins over any result.
                    boolean stopped = ((expandTask != null) && expandTask.isCancelled());
                    if (stopped) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlistToExpand != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlistToExpand != null) {
                            // broadcast that we expanded a playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the expanded list.
                            currentPlaylist = playlistToExpand;
                            broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistToExpand.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (willSave) {
                            // Saving comes after the EXPANDED broadcast, so the status goes
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(playlistToExpand, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    // there is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is no id to report, so both extras are
                    // omitted.
                    broadcastError(null, null);
                }
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or filename is reported by
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL can reach the job the
        // worker is busy with. The intent is still passed to super and later reaches
        // onHandleIntent, which ignores it; stopSelf then leads to onDestroy.
        if ((intent != null) && "com.selroren.dsfchgktjigbf.Audio288641.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

//endregion
}
