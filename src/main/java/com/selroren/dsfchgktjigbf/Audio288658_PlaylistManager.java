/*
 * Runs playlist loading, expansion from resource arrays and saving as queued background jobs, one
 * intent at a time on the service's worker thread. Each job records its progress in a
 * PlaylistStatus that setStatus writes both to a field and to shared preferences, so other
 * components can poll it through the static read helpers. Each job ends by sending a broadcast:
 * loaded, not loaded, expanded, saved, or a generic error carrying the status name. The playlist
 * being worked on sits in one static field shared with callers: a load fills it, an expand reads
 * and replaces it, and a save writes it out. A CANCEL intent is acted on as soon as it arrives
 * rather than in queue order, flagging the running loader or expander.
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

public class Audio288658_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared with any code in the process; a
     * successful load or expand replaces it before its broadcast goes out.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio288658_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status last committed by setStatus and returns UNKNOWN when the preferences hold
     * no STATUS key; a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences saved = wrapper.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager", Context.MODE_PRIVATE);
        if(saved != null) {
            if(saved.contains("STATUS")) {
                String name = saved.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(name);
            }
        }
        return result;
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and change these fields.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status set, read by broadcastError and onDestroy without going to
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio288658_PlaylistManager() {
        super("Audio288658_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a save in progress is allowed to
        // finish; a load in progress is marked CANCELLED.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null  && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent takes intents one
            // at a time, so a CANCEL queued behind a running load or expand would only be seen
            // after that job ended.
            if ("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed on and queued for onHandleIntent, where
        // CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set first so pollers see the job before the file is touched.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                // The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; passing
                // 0 or less turns the age check off in loadPlaylist.
                final long maxAge = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loaded = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // CANCEL arrived is dropped and not made current.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result carries in its STATUS extra whatever loadPlaylist last
                        // set, such as STALE or NOT_FOUND, so receivers can tell why nothing was
                        // loaded.
                        if(loaded == null) {
                            Intent playlistNotLoaded = new Intent();
                            playlistNotLoaded.setAction("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoaded.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
                            playlistNotLoaded.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(playlistNotLoaded);
                        } else {
                            if(loaded != null) {
                                Intent playlistLoaded = new Intent();
                                playlistLoaded.setAction("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast, so receivers
                                // can fetch it with getCurrentPlaylist.
                                setCurrentPlaylist(loaded);
                                playlistLoaded.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(playlistLoaded);
                            }
                        }
                    }
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loaded = getCurrentPlaylist();
                if(loaded != null) {
                    // The id is captured before expansion so the error broadcasts after it can
                    // still name the playlist.
                    String loadedId = loaded.id;
                    // Each ID names a string array resource; the four arrays are passed to expand
                    // in the order files, titles, descriptions, types.
                    int filesRes = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesRes = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsRes = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesRes = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename
                    // other than the empty string; a null filename passes this test and is then
                    // refused by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    // A CANCEL that arrived before expansion starts ends the job here without
                    // building anything.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    } else if(loaded != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            // The expander is stored in the field before expand runs, so a CANCEL
                            // or onDestroy during expansion can reach it.
                            expander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
                            if(expander != null) {
                                String[] files = resources.getStringArray(filesRes);
                                String[] titles = resources.getStringArray(titlesRes);
                                String[] descriptions = resources.getStringArray(descriptionsRes);
                                String[] types = resources.getStringArray(typesRes);
                                // Folder, description and extra carry over from the current
                                // playlist, while the tracks come from the resource arrays.
                                expander.folder = loaded.folder;
                                expander.description = loaded.description;
                                expander.extra = loaded.extra;
                                expanded = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Cancellation is tested before the null result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedId);
                    } else if(expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(expanded != null) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            playlistExpanded.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(playlistExpanded);
                        }
                        // The save runs after the expanded broadcast and moves the status on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the file into a fresh loader and returns its playlist only when the stored timestamp
     * is recent enough; every other outcome returns null and leaves its reason in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so age is measured from when loading started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel or failure no status is set here, so it stays at LOADING from the
                // caller.
                if (loader.isCancelled() || loader.hasFailed()) {
                } else {
                    long diff = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // diff exceeds maxAge and the file is STALE; a timestamp later than now gives
                    // a negative diff and is also STALE.
                    if(maxAge > 0 && (diff < 0 || diff > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException, so a missing file reports
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes the playlist through a new loader built around it and broadcasts PLAYLIST_SAVED, or
     * sends an error with ERROR_SAVING when playlist or filename is missing or the write throws.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets onDestroy see this save and, with status at SAVING,
            // leave it running; a CANCEL still marks it CANCELLED.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent playlistSaved = new Intent();
                    playlistSaved.setAction("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSaved.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(playlistSaved);

                } catch (IOException e1) {
                    e1.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The STATUS extra holds the current status field, so the failing status must be set before
     * calling, as each caller here does; filename and id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            error.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            error.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(error);
    }

    /**
     * Uses commit rather than apply so the status is on disk before the next step or broadcast,
     * where other components read it through readStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set first so broadcastError, which reads the field, reports this same
        // value.
        this.status = status;
        SharedPreferences saved = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288658.PlaylistManager", Context.MODE_PRIVATE);
        if(saved != null) {
            SharedPreferences.Editor editor = saved.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

}
