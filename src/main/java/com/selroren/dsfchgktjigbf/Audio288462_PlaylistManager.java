/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * by broadcast. onHandleIntent dispatches on the action: LOAD reads a file through PlaylistLoader
 * and checks its age, EXPAND builds a new playlist from the static currentPlaylist plus four
 * string-array resources and can then save it, and SAVE writes currentPlaylist to a file. Each
 * step goes through setStatus, which keeps a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so other components can poll it through readStatus and the static helpers.
 * EXPAND and SAVE act on whatever currentPlaylist holds, so they depend on an earlier successful
 * LOAD or EXPAND, or on setCurrentPlaylist. Cancel requests skip the queue in onStartCommand and
 * reach whichever loader or expander is current.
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

public class Audio288462_PlaylistManager extends IntentService {

    /**
     * Prefix for the action, broadcast and preference names below; the extra keys spell out their
     * own prefix instead.
     */
    private static final String PACKAGE_NAME = "com.selroren.dsfchgktjigbf.Audio288462";

    public Audio288462_PlaylistManager() {
        super("Audio288462_PlaylistManager");
    }

    /**
     * Static, so it outlives a single service instance; null until a LOAD or EXPAND succeeds here
     * or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code in the package supply the playlist that later EXPAND and SAVE requests work
     * on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /* Static Data */
    static private Playlist currentPlaylist = null;
    
    /* Public Data */
    public static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD   = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE   = PACKAGE_NAME + ".PlaylistManager.action.SAVE";

    // Broadcast actions.
    public static final String BROADCAST_ERROR           = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED  = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends without a playlist and without a cancel; its EXTRA_STATUS tells the
     * receiver why.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED  = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The four RES_ID extras are string-array resource ids read by EXPAND; each defaults to 0 when
     * absent.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
    /**
     * A long; zero or negative turns the age check in loadPlaylist off, and a missing extra means
     * 86,400,000 ms (24 hours).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Only acted on when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name(), not the enum itself.
     */
    public static final String EXTRA_STATUS              = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
    
    /* Private Data */    
    static private final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
    /**
     * The stored value is an enum constant name, which readStatus turns back into a PlaylistStatus
     * with valueOf.
     */
    static private final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * it is only ever set to true, so once set it stays set for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Each of these holds the latest worker so that onStartCommand and onDestroy can cancel it
     * while onHandleIntent is using it.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader store;
    /**
     * The last status passed to setStatus; broadcastError sends it and onDestroy checks it for
     * SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and its age is within
     * maxAgeMillis; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or left
     * at LOADING when the loader reports cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        // Taken before loading, so the age is measured against the start of the request.
        final long NOW = System.currentTimeMillis();
        Playlist playlist = null;
        // Assigned to the field before load() so a cancel arriving during the load can reach it.
        store = new PlaylistLoader();
        
        if (null != store) {
            try {
                store.load(this, filename);
                if ( ! store.isCancelled() && ! store.hasFailed()) {
                    long ageMillis = NOW - store.timestamp;
                    // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old gives
                    // STALE and nothing is read; a timestamp in the future gives a negative age
                    // and is also STALE.
                    if ((0 < maxAgeMillis) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch has to stay
                // first to be reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Static so callers need only a context; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        if ((null != settings) && (settings.contains(PREFS_STATUS_KEY))) {
            result = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * A null playlist, a null filename or "" skips the save and goes to ERROR_SAVING with an error
     * broadcast; an IOException ends in the same tail, since only success returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // If there is no playlist, or it has no filename, we can not save
        // it anywhere.
        if ((playlist != null) && (filename != null) && ( ! "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so onDestroy, seeing SAVING, leaves this loader running.
            store = new PlaylistLoader(playlist);
            if (null == store) { return; }
            // Write out the playlist.
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);                    
                // The playlist was successfully saved.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // If the playlist was not successfully saved, then we send out an
        // error message.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Mode 0 is MODE_PRIVATE; commit() writes synchronously on the calling thread, so the new
     * value is in place before the broadcast that follows it.
     */
    private void setStatus(PlaylistStatus status) {
        // The status is kept in SharedPreferences as well as in memory.
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            if (null != editor) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                // The result of commit() is not checked.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers must call setStatus before this to report the right
     * stage; filename and playlist id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if ( null != filename ) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if ( null != playlistId ) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /*
     * Static convenience methods...
     */

    static boolean isExpanding(ContextWrapper context)        { return readStatus(context) == PlaylistStatus.EXPANDING; }
    /**
     * These helpers read the stored status, so they report the last value written even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) { PlaylistStatus status = readStatus(context); return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING); }
    static boolean isSavingOrExpanding(ContextWrapper context)  { PlaylistStatus status = readStatus(context); return (status == PlaylistStatus.SAVING)  || (status == PlaylistStatus.EXPANDING); }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The loader is cancelled by setting its state field directly; this is skipped while status is
     * SAVING so a save in progress is not cut short.
     */
    @Override
    public void onDestroy() {
        // Stop any store or expander work that is still running, unless a save is in progress.
        if ( ! (status == PlaylistStatus.SAVING)
          && ((null != store) && (store.isRunning() || store.isPending()))) {
            store.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    /**
     * Handle Intents that are passed in.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService calls this on one worker thread, one intent at a time, so requests run in
        // arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String storeFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra gives a 86,400,000 ms (24 hours) limit.
                long storeMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // Load the playlist.
                if ((null == storeFilename)
                  || "".equals(storeFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(storeFilename, null);
                } else {
                    // The cancel checks come before the result, so a cancel during loading is
                    // reported even if a playlist was read; expander still refers to the most
                    // recent expansion, so its cancelled state counts here too.
                    Playlist playlist = loadPlaylist(storeFilename, storeMaxAgeMillis);
                    // Report a cancellation if the service, the store or the expander was cancelled.
                    if (cancelled
                      || ((null != store) && store.isCancelled())
                      || ((null != expander) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(storeFilename, null);
                    } else if (null != playlist) {
                        if (null != playlist) {
                            // Broadcast the newly loaded playlist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, storeFilename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // EXTRA_STATUS here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                        // the loader failed without an exception.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, storeFilename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if(null != playlist) {
                    // The id is kept for error reports, because the expanded playlist replaces
                    // currentPlaylist later.
                    String playlistId = playlist.id;
                    Playlist expanded = null;
                    
                    // Playlist Expansion
                    int tracksFileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int tracksTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int tracksDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int tracksTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String storeFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, so with the boolean set savePlaylist
                    // receives null and ends with ERROR_SAVING.
                    boolean storeOnExpand = (("".equals(storeFilename) == false)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Expand the current playlist with the track arrays from the resources,
                    // unless the service was cancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (null != playlist) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander gets the id and title, then info, description and
                            // extra are copied so the expanded playlist keeps them; expand takes
                            // the four arrays as parallel lists.
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            String tracksFile[] = (expander != null) ? resources.getStringArray(tracksFileResId) : null;
                            String tracksTitles[] = (expander != null) ? resources.getStringArray(tracksTitlesResId) : null;
                            String tracksDescriptions[] = (expander != null) ? resources.getStringArray(tracksDescriptionsResId) : null;
                            String tracksTypes[] = (expander != null) ? resources.getStringArray(tracksTypesResId) : null;
                            if (expander != null) {
                                expander.title = playlist.title;
                                expander.info = playlist.info;
                                expander.description = playlist.description;
                                expander.extra = playlist.extra;
                                expanded = expander.expand(tracksFile, tracksTitles, tracksDescriptions, tracksTypes).build();
                            }
                        }
                    }

                    // If the expansion was cancelled, report an error.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // currentPlaylist is replaced before the broadcast, which carries only the
                        // id; receivers fetch the playlist through getCurrentPlaylist.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (null != expanded) {
                            // Broadcast the newly expanded playlist.
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            intent1.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(intent1);
                        }
                        // The save runs after the EXPANDED broadcast, moving the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (storeOnExpand == true) {
                            savePlaylist(expanded, storeFilename);
                        }
                    } else {
                        // Reached when no playlist was built without a cancel, for example when
                        // getResources() returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    
                } else {
                    // No current playlist to expand, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                // With a null currentPlaylist or filename, savePlaylist goes straight to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String storeFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, storeFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // This is handled in onStartCommand()
            }
        }
    }
    
    /**
     * Runs on the main thread when the request arrives, so a cancel takes effect while
     * onHandleIntent is busy; the intent is still passed to super and queued, and stopSelf() asks
     * the service to stop, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request is handled here, before it is queued for onHandleIntent().
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != store) {
                    store.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
