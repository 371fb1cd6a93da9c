/*
 * Runs playlist work as a queued background service: LOAD reads a saved playlist file and keeps it
 * only when its timestamp is recent enough, EXPAND rebuilds the current playlist from four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so the static query methods
 * can report progress from any ContextWrapper without a service instance. Results go back as
 * broadcasts carrying the file name or playlist id, and a loaded or expanded playlist is kept in a
 * static field shared by every caller. A CANCEL intent is caught in onStartCommand on the main
 * thread, where it flags the loader and expander that the worker thread checks once its step
 * returns.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio287612_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; each holds the most recently created loader or expander, and stays set after
     * that job ends.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status written to preferences; every broadcast reads this field,
     * so writeStatus must run before the broadcast that reports it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared within one service instance, so any LOAD or
     * EXPAND that this instance is still handling also ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance and is shared with every reader in the process;
     * LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist;

    public Audio287612_PlaylistManager() {
        super("Audio287612_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Must use the same preferences name and key as writeStatus; mode 0 is MODE_PRIVATE.
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio287612.PlaylistManager", 0);
        if (prefs != null) {
            final String statusKey = "STATUS";
            final String defaultValue = PlaylistStatus.UNKNOWN.name();
            if( prefs.contains(statusKey)) {
                final String statusString = prefs.getString(statusKey, defaultValue);
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    /**
     * Each helper rereads preferences, so it reflects the latest committed status even when called
     * from another component.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        final PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return playlistStatus == PlaylistStatus.LOADING ||
               playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        final PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        final PlaylistStatus playlistStatus = readStatus(contextWrapper);

        return playlistStatus == PlaylistStatus.SAVING ||
               playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A save in progress is left alone while status is SAVING; any other loader that is still
        // loading or saving has its state set to CANCELLED directly.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so a SAVE
     * queued after a LOAD sees the playlist that LOAD stored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.selroren.dsfchgktjigbf.Audio287612.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written first; loadPlaylist then replaces it with FRESH, STALE,
                // NOT_FOUND or ERROR_LOADING, or leaves it in place when the load was cancelled or
                // failed.
                writeStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMilliseconds = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty path fails at once; with a null path the error broadcast carries
                // no file name extra.
                if ((filePath == null) || ("".equals(filePath))) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                } else {

                    final Playlist playlist = loadPlaylist(filePath, maxAgeMilliseconds);

                    // Cancellation is tested before the result, so a cancelled load never replaces
                    // the current playlist even if one was read.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                                  || (playlistExpander != null && playlistExpander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    } else if (playlist == null) {
                        Intent modelActivityIntent = new Intent();
                        modelActivityIntent.setAction("com.selroren.dsfchgktjigbf.Audio287612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        modelActivityIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        modelActivityIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
                        modelActivityIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filePath);
                        sendBroadcast(modelActivityIntent);
                    } else {
                        // Status stays FRESH from loadPlaylist; the playlist is published before
                        // the broadcast so receivers can fetch it through getCurrentPlaylist.
                        setCurrentPlaylist(playlist);

                        Intent modelActivityIntent = new Intent();
                        modelActivityIntent.setAction("com.selroren.dsfchgktjigbf.Audio287612.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        modelActivityIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        modelActivityIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filePath);
                        sendBroadcast(modelActivityIntent);
                    }
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio287612.PlaylistManager.action.EXPAND".equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);

                final Playlist unexpandedPlaylist = getCurrentPlaylist();
                // The id is captured before any branch so each error broadcast below can carry it.
                final String unexpandedPlaylistId = unexpandedPlaylist != null ? unexpandedPlaylist.id : null;

                if (unexpandedPlaylist == null) {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                } else {
                    // All four ids must name string-array resources; an absent extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filePath = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                    // Saving is requested only through the flag, and an empty path turns it off; a
                    // null path leaves it on, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(filePath) &&  intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;

                    // A CANCEL that arrived before expansion started ends here without touching
                    // the current playlist.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Timestamp, folder and extra are copied so the expanded
                                    // playlist keeps the unexpanded playlist's metadata.
                                    playlistExpander.timestamp = unexpandedPlaylist.timestamp;
                                    playlistExpander.folder = unexpandedPlaylist.folder;
                                    playlistExpander.extra = unexpandedPlaylist.extra;

                                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over a built playlist, so an expansion cancelled midway
                    // does not replace the current playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (playlist == null) {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else {
                        // The playlist is published before the broadcast and before the optional
                        // save, which then moves status on to SAVED or ERROR_SAVING.
                        writeStatus(PlaylistStatus.EXPANDED);
                        setCurrentPlaylist(playlist);

                        Intent modelActivityIntent = new Intent();
                        modelActivityIntent.setAction("com.selroren.dsfchgktjigbf.Audio287612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        modelActivityIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        modelActivityIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(modelActivityIntent);

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filePath);
                        }
                    }
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio287612.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist the last LOAD or EXPAND stored; with none stored,
                // savePlaylist reports ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME"));
            } else if ("com.selroren.dsfchgktjigbf.Audio287612.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Succeeds only with a playlist and a non-empty name; every other path, including an
     * IOException from save, falls through to ERROR_SAVING and an error broadcast with the file
     * name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && ! "".equals(fileName)) {

            writeStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy and onStartCommand can reach this save; onDestroy
            // skips it while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, fileName);
                writeStatus(PlaylistStatus.SAVED);

                Intent modelActivityIntent = new Intent();
                modelActivityIntent.setAction("com.selroren.dsfchgktjigbf.Audio287612.PlaylistManager.broadcast.PLAYLIST_SAVED");
                modelActivityIntent.addCategory(Intent.CATEGORY_DEFAULT);
                modelActivityIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(modelActivityIntent);
                // Returning here skips the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Returns the read playlist only when the file loads, is neither cancelled nor failed, and its
     * timestamp is within maxAgeMilliseconds of the moment before loading; otherwise returns null
     * and leaves the reason in status.
     */
    private Playlist loadPlaylist(String str, long maxAgeMilliseconds) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader == null) {
            return null;
        }

        try {
            // now is taken before load, so time spent loading does not count toward the file's
            // age.
            final long now = System.currentTimeMillis();

            playlistLoader.load(this, str);

            // The age check runs only when the load was neither cancelled nor failed.
            if (! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) {
                // Example: with maxAgeMilliseconds 86400000 and a timestamp 90000000 ms before
                // now, age 90000000 exceeds it and the file is STALE; a timestamp 1000 ms after
                // now gives age -1000, also STALE; a limit of 0 or less turns off both checks.
                final long age = now - playlistLoader.timestamp;

                // a file that is too old or dated in the future is not read
                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                    writeStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.read(this);
                    writeStatus(PlaylistStatus.FRESH);
                }
            }

        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its parent IOException, so a missing file is
            // reported as NOT_FOUND rather than ERROR_LOADING.
            writeStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Called from the worker thread after a successful load or expansion, and open to other
     * classes in the package.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void writeStatus(final PlaylistStatus playlistStatus) {

        final String key = "STATUS";
        // The field is set before the preference write so a broadcast sent next on this thread
        // carries the new status.
        status = playlistStatus;

        final SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio287612.PlaylistManager", 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so readStatus in any component sees the new value
                // once this returns.
                editor.commit();
            }
        }
    }

    /**
     * File name and playlist id extras are added only when non-null, so receivers must allow for
     * either being absent; STATUS always comes from the field last set by writeStatus.
     */
    private void broadcastError(String filename, String playListId) {

        Intent errorIntent = new Intent();
        errorIntent.setAction("com.selroren.dsfchgktjigbf.Audio287612.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            errorIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
        }
        if (playListId != null) {
            errorIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playListId);
        }
        sendBroadcast(errorIntent);
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so CANCEL can
        // reach a job the worker thread is still running; super still queues the intent, which
        // onHandleIntent then ignores.
        if  (startIntent != null && "com.selroren.dsfchgktjigbf.Audio287612.PlaylistManager.action.CANCEL".equals(startIntent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf lets the system destroy the service, and onDestroy then runs its own
            // cancellation checks.
            stopSelf();
        }

        return super.onStartCommand(startIntent, flags, startId);
    }
}
