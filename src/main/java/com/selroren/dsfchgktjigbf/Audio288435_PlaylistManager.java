/*
 * Runs playlist work as an IntentService. LOAD reads a playlist file and rejects it when it is
 * older than a maximum age. EXPAND builds a larger playlist from the in-memory one plus four
 * string-array resources, and SAVE writes the in-memory playlist to a file. Intents run one at a
 * time on a worker thread, and each step records its progress through setStatus, which sets the
 * volatile field and also commits the name to SharedPreferences so the static helpers can read it
 * from any component. Results go out as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
 * PLAYLIST_SAVED or ERROR broadcasts, and the static currentPlaylist links the actions, so a LOAD
 * or setCurrentPlaylist must come before EXPAND or SAVE; CANCEL is acted on in onStartCommand on
 * the main thread.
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

public class Audio288435_PlaylistManager extends IntentService {
    /**
     * Last status set by this instance; volatile because the worker thread writes it while
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist; replaced only by a successful LOAD, a successful EXPAND or
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced on every load and save; onStartCommand and onDestroy mark it cancelled from the
     * main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander   playlistExpander;
    /**
     * Set by a CANCEL intent and never cleared in this instance, so LOAD and EXPAND intents
     * handled afterwards by the same instance report a cancel.
     */
    private volatile boolean cancelled;

    /**
     * Reads the persisted status rather than the field, so it needs no reference to the service
     * and still answers after the service has stopped; returns UNKNOWN when nothing has been
     * stored yet. setStatus stores the enum name, which valueOf needs, since any other text would
     * make it throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                localStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return localStatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus localStatus = readStatus(cw);

        return ((localStatus == PlaylistStatus.LOADING) || (localStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus localStatus = readStatus(cw);

        return ((localStatus == PlaylistStatus.SAVING) || (localStatus == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE work on without a prior LOAD.
     */
    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist = pl;
    }

    public Audio288435_PlaylistManager() {
        super("Audio288435_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }


    /**
     * While status is SAVING the loader is not flagged, so a save in progress is left alone;
     * otherwise a loading or saving loader and a running or pending expander are marked cancelled
     * so the worker thread can notice.
     */
    @Override
    public void onDestroy()
    {
        if ( (status != PlaylistStatus.SAVING) && (playlistLoader != null) ) {
            if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }


    /**
     * Dispatches on the action string on the IntentService worker thread, one intent at a time, so
     * actions never overlap within this service; a null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        Resources resources;

        if (intent != null) {
            action = intent.getAction();

            if ("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager.action.LOAD".equals(action)) {
                // Recorded before the filename check so isLoadingOrExpanding is true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);

                String lastConfigFile = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                // The default limit is 24*60*60*1000 = 86,400,000 ms, one day; a value of 0 or
                // less turns the age check off in loadPlaylist.
                long maxAge = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",24*60*60*1000);

                if ( (lastConfigFile == null) || ("".equals(lastConfigFile)) ){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(lastConfigFile,null);
                }
                else {
                    Playlist playlist = loadPlaylist(lastConfigFile, maxAge);

                    // Cancellation wins over a result, so a playlist read before the cancel
                    // arrived is discarded and currentPlaylist stays as it was.
                    if (cancelled || ( (playlistLoader != null) && playlistLoader.isCancelled() ) ||
                        ( (playlistExpander != null) && playlistExpander.isCancelled() ) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(lastConfigFile,null);
                    }
                    else if (playlist != null) {
                        // Broadcast an intent saying we were able to successfully loaded the playlist.
                        if (playlist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            outIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", lastConfigFile);
                            sendBroadcast(outIntent);
                        }
                    }
                    else {
                        // Broadcast an intent saying we were unable to load the playlist.
                        Intent outIntent = new Intent();
                        outIntent.setAction("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra carries whatever loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell why.
                        outIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
                        outIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", lastConfigFile);
                        sendBroadcast(outIntent);
                    }
                }
            }

            else if ("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager.action.EXPAND".equals(action)) {
                String inputConfigFile;
                String outputConfigFile;
                boolean saveAfterExpanding=false;
                int filesArrayResID;
                int titlesArrayResID;
                int descriptionsArrayResID;
                int typesArrayResID;
                Playlist             expandedPlaylist  = null;
                Playlist             playlist;
                String[]            files;
                String[]            titles;
                String[]            descriptions;
                String[]            types;

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works only on the playlist already in memory; its id serves as the input
                // name in error broadcasts.
                playlist = currentPlaylist;

                if (playlist != null) {

                    inputConfigFile = playlist.id;

                    // Each of the four IDs is passed to getStringArray below, so all must name
                    // string-array resources; the 0 default names none.
                    filesArrayResID        = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesArrayResID       = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsArrayResID = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesArrayResID        = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    outputConfigFile       = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");

                    // A null filename passes this test, so the flag is still read; savePlaylist
                    // later rejects the null name with ERROR_SAVING.
                    if( !("".equals(outputConfigFile)) ){
                        saveAfterExpanding = intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A cancel that arrived before expansion began ends the request here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    // Check to make sure that playlist for which expansion was requested has been loaded into memory.
                    else if (playlist != null) {
                        resources = this.getResources();
                        if (resources != null) {
                            // A fresh expander per request, named after the current playlist; the
                            // source URL, folder and extra are copied over so the built playlist
                            // keeps them.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                files        = resources.getStringArray(filesArrayResID);
                                titles       = resources.getStringArray(titlesArrayResID);
                                descriptions = resources.getStringArray(descriptionsArrayResID);
                                types        = resources.getStringArray(typesArrayResID);

                                playlistExpander.sourceUrl     = playlist.sourceUrl;
                                playlistExpander.folder       = playlist.folder;
                                playlistExpander.extra = playlist.extra;
                                expandedPlaylist    = playlistExpander.expand(files,titles,descriptions,types).build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel sent from onStartCommand during
                    // expansion discards the result even if build produced a playlist.
                    if( (playlistExpander != null) && playlistExpander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,inputConfigFile);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            outIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(outIntent);
                        }

                        // Saving follows the EXPANDED broadcast, so status moves on to SAVING and
                        // then SAVED or ERROR_SAVING, each with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist,outputConfigFile);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,inputConfigFile);
                    }
                }
                else {
                    // No playlist in memory means nothing to expand; the error carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            }

            else if ("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager.action.SAVE".equals(action)) {
                String  configFile;

                setStatus(PlaylistStatus.SAVING);

                configFile = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");

                // Saves currentPlaylist as it stands; with none in memory or no filename,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist,configFile);
            }

            else if ("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

        return;
    }


    /**
     * Returns a playlist only when the file loads and is fresh; otherwise returns null with status
     * set to STALE, NOT_FOUND or ERROR_LOADING, or left as it was when the loader reports
     * cancelled or failed. The time is taken before loading, so the age is measured from when the
     * request began. Example: with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms before
     * now, fileAge is 90,000,000, over the limit, so the result is STALE; a timestamp later than
     * now gives a negative age and is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long  currentTime;
        Playlist newPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                currentTime = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // load cancelled or failed
                }
                else {
                    long  fileAge = currentTime-playlistLoader.timestamp;

                    if ( (maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis)) ) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // read is called only once the age check passes, so a stale file yields no
                        // playlist.
                        newPlaylist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // failed to load
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                // failed to load
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Validates both arguments first; on success it broadcasts PLAYLIST_SAVED with the filename,
     * and on invalid input or an IOException it sets ERROR_SAVING and broadcasts ERROR. The new
     * loader goes into the field so a CANCEL can reach it.
     */
    private void savePlaylist(Playlist playlist,String configFile) {
        if ( (playlist == null) || (configFile == null) || ("".equals(configFile)) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(configFile,null);
        }
        else {

            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, configFile);
                    setStatus(PlaylistStatus.SAVED);
                    Intent outIntent = new Intent();
                    outIntent.setAction("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", configFile);
                    sendBroadcast(outIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(configFile,null);
                }
            }
        }
    }

    /**
     * Always includes the current status name; the filename and playlist id are added only when
     * non-null, so receivers must handle either being absent. LOAD and SAVE errors pass a
     * filename, EXPAND errors pass the playlist id.
     */
    private void broadcastError(String lastConfigFile,String playlistID) {

        Intent outIntent = new Intent();
        outIntent.setAction("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager.broadcast.ERROR");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
        if (lastConfigFile != null) {
            outIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", lastConfigFile);
        }
        if (playlistID != null) {
            outIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(outIntent);
    }

    /**
     * Updates the in-memory status and persists it synchronously with commit, so readStatus in
     * another component sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus requestedStatus) {
        // broadcastError and the NOT_LOADED broadcast read this field, so it has to be set before
        // they are called.
        status = requestedStatus;

        SharedPreferences prefs = this.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor  editor;

            editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", requestedStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent,
     * which is what lets a CANCEL reach work already running on the worker thread. The CANCEL
     * intent is still passed to super and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        if (intent != null) {
            if ("com.selroren.dsfchgktjigbf.Audio288435.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // A cancel was requested so stop the service at whichever stage it is in;
                // running work stops itself once it notices that it has been cancelled.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
