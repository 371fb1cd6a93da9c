/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * by broadcast. LOAD, EXPAND and SAVE intents arrive one at a time in onHandleIntent: LOAD reads a
 * file through a PlaylistLoader and keeps it only if it is recent enough, EXPAND builds a new
 * Playlist from four string-array resources with a PlaylistExpander, and SAVE writes the current
 * Playlist. The result is kept in a static field that other classes reach through static
 * accessors, and setStatus also stores each status in SharedPreferences so other components can
 * poll it. CANCEL is handled in onStartCommand on the main thread, so it can flag the loader and
 * expander while a worker task is still running.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.selroren.dsfchgktjigbf.Playlist.PlaylistExpander;
import com.selroren.dsfchgktjigbf.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio288680_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers of getCurrentPlaylist/setCurrentPlaylist; this
     * service replaces it only after a successful load or expand, and EXPAND and SAVE read it as
     * their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader most recently created by loadPlaylist or savePlaylist, so CANCEL and
     * onDestroy can reach the one in use.
     */
    private volatile PlaylistLoader playlistFile;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set by CANCEL and never cleared here, so any later LOAD or EXPAND handled by this same
     * instance reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to super names the worker thread.
     */
    public Audio288680_PlaylistManager() {
        super("Audio288680_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind the task that is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is set first so onHandleIntent still sees the cancellation if no loader
                // or expander has been created yet.
                cancelled = true;

                if (playlistFile != null)
                    playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // stopSelf without a start id stops the service even if other requests are queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }

        // CANCEL is still queued here and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

         // stop the loader, unless a save is in progress

        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) &&
                    (playlistFile.isRunning() || playlistFile.isPending()))
                playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is cancelled whatever the status, including while SAVING.
        if ((playlistExpander != null) &&
                (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread for one intent at a time, so LOAD, EXPAND and
     * SAVE never run at the same time in this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Intent resultIntent;

            if ("com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports busy from the start.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");

                // The default is 24 × 60 × 60 × 1000 = 86400000 ms, one day.
                long maxAge = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                } else {
                    // Load the Playlist file

                    final Playlist loaded = loadPlaylist(filename, maxAge);


                    // Cancellation is checked before the result, so a Playlist that loaded just
                    // before CANCEL is dropped, not published. The expander test looks at whatever
                    // expander the last EXPAND left behind.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (loaded != null) {
                        if (loaded != null) {
                            // Playlist loaded, notify UI

                            resultIntent = new Intent();
                            resultIntent.setAction("com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new Playlist.
                            currentPlaylist = loaded;
                            resultIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(resultIntent);
                        }
                    } else {
                        // Couldn't load Playlist file

                        resultIntent = new Intent();
                        resultIntent.setAction("com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS holds what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                        // still LOADING when the loader reports failure without throwing.
                        resultIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(resultIntent);
                    }
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy keeps the input fixed even if setCurrentPlaylist is called during
                // the expansion.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expanded = null;
                    // Each extra defaults to 0 when absent; the four ids pick the arrays passed to
                    // expand, in the order files, titles, descriptions, types.
                    int filesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0),
                            titlesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0),
                            descriptionsResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
                            typesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                    boolean save = false;

                    // A null filename passes this test, so with the flag set savePlaylist still
                    // runs and reports ERROR_SAVING.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false))
                        save = true;

                    if (cancelled) { // flag might have changed before now
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;

                    } else {
                        Resources resources = getResources();

                        // If resources is null, expanded stays null and the ERROR_EXPANDING branch
                        // below runs.
                        if (resources != null) {
                            // The expander is stored in the field before the long expand call, so
                            // a CANCEL from onStartCommand can reach it while it runs.
                            playlistExpander = new PlaylistExpander(playlist.id, playlist.extra);

                            if (playlistExpander != null) {
                                // Do the actual work here; the expanded Playlist will be returned

                                String[] files = resources.getStringArray(filesResId),
                                        titles = resources.getStringArray(titlesResId),
                                        descriptions = resources.getStringArray(descriptionsResId),
                                        trackTypes = resources.getStringArray(typesResId);

                                playlistExpander.sourceUrl = playlist.sourceUrl;

                                playlistExpander.extra = playlist.extra;

                                playlistExpander.folder = playlist.folder;

                                expanded = playlistExpander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Cancellation takes precedence, so any result built before it is dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expanded != null) {
                        // Playlist expanded, notify UI

                        setStatus(PlaylistStatus.EXPANDED);

                        if (expanded != null) {
                            resultIntent = new Intent();
                            resultIntent.setAction("com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, the static field is replaced before the broadcast goes
                            // out.
                            currentPlaylist = expanded;
                            resultIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID",
                                    expanded.id);

                            sendBroadcast(resultIntent);
                        }

                        // Saving runs after the broadcast; savePlaylist then replaces EXPANDED
                        // with SAVING and then SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(expanded, filename);

                    } else {
                        // Couldn't expand Playlist file

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current Playlist the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static field holds; if that is null or the filename is
                // missing, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME"));
            } else if ("com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellations are handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a Playlist only if the load was not cancelled, did not fail and the file is fresh;
     * otherwise it returns null and the status tells why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loaded = null;

        // Stored in the field before load so a CANCEL can set its state while the file is being
        // read.
        playlistFile = new PlaylistLoader();

        if (playlistFile != null) {
            try {
                // The time is taken before load, so the age is measured from the request and not
                // from the end of a slow load.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long fileAge = now - playlistFile.timestamp;

                    // A maxAge of 0 or less turns the check off. For example, with maxAge 86400000
                    // and a timestamp 90000000 ms before now, fileAge is 90000000 > maxAge, so the
                    // file is STALE and read is skipped. A timestamp in the future (fileAge < 0)
                    // is also stale.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loaded = playlistFile.read(this);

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
        return loaded;
    }

    /**
     * Checks the inputs, wraps the Playlist in a new loader and writes it. The SAVING status is
     * what stops onDestroy from cancelling the loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field, so CANCEL and onDestroy now see the save loader instead of any
            // earlier load loader.
            playlistFile = new PlaylistLoader(playlist);

            if (playlistFile == null)
                return;

            try {
                playlistFile.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                final Intent resultIntent = new Intent();
                resultIntent.setAction("com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager.broadcast.PLAYLIST_SAVED");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(resultIntent);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }

        }
    }    //savePlaylist

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }    //getCurrentPlaylist

    /**
     * Lets other classes change the Playlist that the next EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }    //setCurrentPlaylist


    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }    //setStatus


    /**
     * Returns UNKNOWN when nothing has been stored. Enum valueOf throws IllegalArgumentException
     * if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            newStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        return newStatus;
    }    //readStatus

    /**
     * Like the two checks below, this reads the stored status, which stays in SharedPreferences
     * after the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }    //isLoadingOrExpanding

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }    //isExpanding

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }    //isSavingOrExpanding


    /**
     * Always adds the current status name so receivers can tell the cause, such as
     * CANCELLED_LOADING versus ERROR_LOADING; filename and playlist id are added only when not
     * null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errIntent = new Intent();
        errIntent.setAction("com.selroren.dsfchgktjigbf.Audio288680.PlaylistManager.broadcast.ERROR");
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            errIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            errIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(errIntent);
    }    //broadcastError

}
