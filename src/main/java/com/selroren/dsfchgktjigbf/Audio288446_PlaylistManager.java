/*
 * Runs playlist load, save and expand requests as queued intents on the IntentService worker
 * thread, one at a time. Results are reported only through broadcasts. The loaded or expanded
 * playlist goes into a static field that callers read with getCurrentPlaylist, and SAVE and EXPAND
 * act on that field, so a LOAD or EXPAND must have set it first. Each step of progress is written
 * to SharedPreferences so other components can poll it through readStatus. A CANCEL intent is seen
 * early in onStartCommand on the main thread, which flags the running loader or expander while the
 * worker is still busy.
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

public class Audio288446_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of whichever load or save ran last; it is replaced for each operation, and
     * onStartCommand and onDestroy mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader storage;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Falls back to UNKNOWN when the key was never written; the stored text is parsed with
     * Enum.valueOf, so it must be a constant name as written by setStatus.
     */
    static PlaylistStatus readStatus(final ContextWrapper w) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = w.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288446.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper w) {
        PlaylistStatus status = readStatus(w);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper w) {
        return readStatus(w) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper w) {
        final PlaylistStatus status = readStatus(w);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Takes the status extra from the in-memory field, so callers run setStatus before this to
     * report the right cause; filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String name) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.selroren.dsfchgktjigbf.Audio288446.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
        if (name != null) broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", name);
        sendBroadcast(broadcast);
    }
    
    static void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }
    
    /**
     * Uses commit rather than apply so the status is on disk before the next step; other processes
     * polling readStatus then see it.
     */
    private void setStatus(final PlaylistStatus s) {
        // Keeps an in-memory copy for broadcasts and onDestroy, which read the field rather than
        // the preferences.
        status = s;
        final SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288446.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns the playlist only when the loader finished and the file is fresh enough; every other
     * outcome returns null and leaves the cause in the status.
     */
    private Playlist loadPlaylist(final String filename, final long max_age) {
        Playlist p = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before the load, so the age is measured from when loading
                // began.
                final long now = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled or failed loader sets no status here, so it stays as the caller left
                // it, LOADING.
                if (!(storage.isCancelled() || storage.hasFailed())) {
                    final long age = (now - storage.timestamp);
                    // A max_age of zero or less turns off the age check; a negative age, a
                    // timestamp later than now, counts as stale. With the default of 86,400,000
                    // ms, a file 90,000,000 ms old is STALE and returns null.
                    if (max_age <= 0 || (age >= 0 && age <= max_age)) {
                        p = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }
    
    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
     * status goes SAVING, then SAVED or ERROR_SAVING.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        boolean error = true;
        if (p != null) {
            if (filename != null) {
                if (!"".equals(filename)) {
                    error = false;
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing storage with a saving loader matters to onDestroy, which leaves it alone
            // while the status is SAVING.
            storage = new Playlist.PlaylistLoader(p);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.selroren.dsfchgktjigbf.Audio288446.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    public Audio288446_PlaylistManager() {
        super("Audio288446_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled here, so only loads and expansions are
        // stopped when the service is torn down.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isRunning() || storage.isPending()) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(expander != null) {
            if(expander.isRunning() || expander.isPending()) expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent i) {
        if (i != null) {
            final String action = i.getAction();
            // LOAD reads the playlist file, makes it current on success and broadcasts LOADED,
            // NOT_LOADED or an error.
            if ("com.selroren.dsfchgktjigbf.Audio288446.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = i.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                // The default is 1000*60*60*24 = 86,400,000 ms, one day; the int product fits and
                // is widened to long.
                final long max_age = i.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000 * 60 * 60 * 24));
                if (filename != null) {
                    if (!"".equals(filename)) {
                        final Playlist p = loadPlaylist(filename, max_age);
                        // Checked after the load returns, so a cancel that arrived while reading
                        // wins even if a playlist was read.
                        if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else {
                            if (p != null) {
                                if (p != null) {
                                    final Intent broadcast = new Intent();
                                    broadcast.setAction("com.selroren.dsfchgktjigbf.Audio288446.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    setCurrentPlaylist(p);
                                    broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                                    sendBroadcast(broadcast);
                                }
                            } else {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.selroren.dsfchgktjigbf.Audio288446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
                                broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288446.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            } else if ("com.selroren.dsfchgktjigbf.Audio288446.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = i.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                // Saves whatever is current; with no current playlist, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.selroren.dsfchgktjigbf.Audio288446.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist rawPlaylist = currentPlaylist;
                Playlist p = null;
                String name = null;
                if(rawPlaylist != null) {
                    name = rawPlaylist.id;
                    // All four array resource ids are needed, since each is passed to
                    // getStringArray below.
                    final int resId_files = i.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int resId_titles = i.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int resId_descriptions = i.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int resId_types = i.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = i.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test, so with the flag set savePlaylist is
                    // reached and reports ERROR_SAVING.
                    final boolean autosave =
                        (!"".equals(filename) &&
                        i.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                        if(cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, rawPlaylist.id);
                            return;
                        } else {
                            if(rawPlaylist != null) {
                                final Resources r = getResources();
                                if(r != null) {
                                    expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.title);
                                    if(expander != null) {
                                        final String[] files = r.getStringArray(resId_files);
                                        final String[] titles = r.getStringArray(resId_titles);
                                        final String[] descriptions = r.getStringArray(resId_descriptions);
                                        final String[] types = r.getStringArray(resId_types);
                                        // Folder, expand mode, category and extra are copied from
                                        // the current playlist so the expanded one keeps them.
                                        expander.folder = rawPlaylist.folder;
                                        expander.expandMode = rawPlaylist.expandMode;
                                        expander.category = rawPlaylist.category;
                                        expander.extra = rawPlaylist.extra;
                                        p = expander.expand(files, titles, descriptions, types).build();
                                    }
                                }
                            }
                        }
                        // A cancel during expansion takes precedence, even when expand produced a
                        // playlist.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, name);
                        } else if(p != null){
                            setStatus(PlaylistStatus.EXPANDED);
                            if (p != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.selroren.dsfchgktjigbf.Audio288446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(p);
                                broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", p.id);
                                sendBroadcast(broadcast);
                            }
                            // The EXPANDED broadcast goes out before the save, so the status moves
                            // on to SAVING and then SAVED or ERROR_SAVING afterwards.
                            if(autosave) savePlaylist(p, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, name);
                        }
                } else {
                    // Reached when there is no current playlist, so the error broadcast carries no
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, name);
                }
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent i, final int flags, final int startId) {
        if (i != null) {
            final String action = i.getAction();
            // Handled here rather than in onHandleIntent because this runs at once on the main
            // thread, while queued intents wait behind the running one.
            if ("com.selroren.dsfchgktjigbf.Audio288446.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) expander.cancel();
                // Stopping the service triggers onDestroy, which cancels the loader and expander
                // again if they are still running or pending.
                stopSelf();
            }
        }
        // The super call still queues the intent, including CANCEL, for onHandleIntent.
        return super.onStartCommand(i, flags, startId);
    }
}
