/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * announcing each outcome by broadcast and saving a PlaylistStatus name in private
 * SharedPreferences, which the static read helpers query. LOAD reads a file through
 * Playlist.PlaylistLoader and keeps it only if it is recent enough. SAVE writes the static current
 * playlist. EXPAND rebuilds that playlist from four string-array resources through
 * Playlist.PlaylistExpander and can then save it. A CANCEL intent is acted on at once in
 * onStartCommand on the main thread, through the volatile loader, expander and flag fields that
 * the worker checks after each step.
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

public class Audio287620_PlaylistManager extends IntentService
{
    // The playlist most recently loaded or expanded by this service.
    private static Playlist currentPlaylist = null;

    // Use a volatile PlaylistStatus enum because we'll need it across threads.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Use volatile variable to support cancellation.
    private volatile Playlist.PlaylistLoader fileTask;
    /**
     * Set by expandSearchResults on the worker; onStartCommand and onDestroy cancel it from the
     * main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set true by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load returns
     * and before an expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Status comes from SharedPreferences, so the result reflects whatever status was last
     * written, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no STATUS key has been written yet; otherwise converts the enum name
     * stored by setStatus back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences config = context.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager", Context.MODE_PRIVATE);

        if (config != null && config.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(config.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * An IntentService must always have a constructor that calls the super constructor.
     * The string that's passed to the super constructor is used to name a worker thread.
     * The constructor exists simply for this purpose, so no other construction should
     * take place here; for that, override onCreate().
     */
    public Audio287620_PlaylistManager()
    {
        super("Audio287620_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * The loader is left alone during SAVING, but a pending or running expander is cancelled
     * whatever the status.
     */
    @Override
    public void onDestroy()
    {
        // Don't interrupt a file-save task in progress.
        if (status != PlaylistStatus.SAVING)
        {
            // Cancel any file I/O that could be in progress when this service would be destroyed.
            if (fileTask != null && (fileTask.isLoading() || fileTask.isPending()))
            {
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued for the worker, so a CANCEL reaches the
     * in-flight loader and expander while earlier work is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                // Protect against file I/O in progress that could be interrupted.
                if (fileTask != null)
                {
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Protect against expansion in progress that could be interrupted.
                if (expander != null)
                {
                    expander.cancel();
                }

                // stopSelf asks the system to destroy the service, which leads to onDestroy above.
                stopSelf();
            }
        }

        // The super call still queues every intent for onHandleIntent, CANCEL included, which is
        // why that method has an empty CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * IntentService invokes this method with each Intent,
     * on a worker thread.
     *
     * @param intent Intent whose contents describe the desired action / task.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, that is 24 hours; loadPlaylist skips the age check when
                // this is zero or negative.
                final long maxAge = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                Playlist playlist = null;

                // A null filename adds no FILENAME extra to the error broadcast, while an empty
                // one adds an empty string.
                if (filename == null || "".equals(filename))
                {
                    // todo: (?) Set an error code on this broadcast?
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked only after loadPlaylist returns, so a cancelled load
                    // reports CANCELLED_LOADING even though the loader may have finished.
                    if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        // Handle cancellation of playlist-loading or -expanding task.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // Update currentPlaylist and broadcast appropriate intent.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so
                        // receivers calling getCurrentPlaylist see the new one; the status stays
                        // FRESH as set by loadPlaylist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        // Broadcast that the playlist couldn't be loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure.
                        broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Get the data for the Playlist we'll save.
                final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");

                // Saves the static playlist; when none is set, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the current playlist, if there is one.
                final Playlist workPlaylist = currentPlaylist;

                if (workPlaylist != null)
                {
                    final String desiredPlaylistId = workPlaylist.id;

                    // Each id defaults to 0 when missing, which names no resource, so
                    // expandSearchResults would fail on getStringArray.
                    final int filesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist playlist = null;

                    // A CANCEL that arrived before this point stops the expansion from starting at
                    // all.
                    if (cancelled)
                    {
                        // Handle cancellation of playlist-expansion activity.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, desiredPlaylistId);
                        return;
                    }
                    else
                    {
                        playlist = expandSearchResults(workPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }

                    // An expander cancelled while it ran discards its result, and the current
                    // playlist is left unchanged.
                    if (expander != null && expander.isCancelled())
                    {
                        // Handle cancellation of expansion operation for the playlist in question.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, desiredPlaylistId);
                    }
                    else if (playlist != null)
                    {
                        // Update currentPlaylist and broadcast appropriate intent.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null)
                        {
                            // Broadcast that we've completed the expansion of the playlist
                            // with the specified ID.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // When saving follows, the status moves from EXPANDED to SAVING and then
                        // SAVED or ERROR_SAVING, with a second broadcast after PLAYLIST_EXPANDED.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, desiredPlaylistId);
                    }
                }
                else
                {
                    // No playlist has been loaded or set, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager.action.CANCEL".equals(action))
            {
                // Nothing to do here, because the relevant onStartCommand() code above took care of this.
            }
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file's
     * timestamp is within maxAge; it sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and leaves
     * LOADING when the loader reports cancellation or failure. The loader is kept in fileTask so
     * onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        fileTask = new Playlist.PlaylistLoader();

        if (fileTask != null)
        {
            try
            {
                final long startTime = System.currentTimeMillis();

                fileTask.load(this, filename);

                if (!(fileTask.isCancelled() || fileTask.hasFailed()))
                {
                    // Age is measured from just before the load began. Example: start 10,000,000,
                    // timestamp 9,000,000, so age is 1,000,000, well under the 86,400,000 default,
                    // and the file counts as FRESH.
                    final long age = startTime - fileTask.timestamp;

                    // A timestamp later than the start time gives a negative age, which counts as
                    // STALE unless maxAge is zero or negative.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                    {
                        playlist = fileTask.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        // A stale file yields null, so onHandleIntent broadcasts
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // No playlist file has been saved yet.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Only a successful save returns early after the SAVED broadcast; a null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Keeping the saver in fileTask while the status is SAVING lets onDestroy see that a
            // save is under way and leave it to finish.
            fileTask = new Playlist.PlaylistLoader(playlist);

            if (fileTask != null)
            {
                try
                {
                    fileTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that we've finished saving playlist JSON data.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    return;
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }

        // todo: (?) Set an error code on this broadcast?
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Copies the playlist's id, title, description, expand mode, category and version into a new
     * expander, feeds it the four string arrays and builds the result. The result is null only
     * when the playlist or resources are missing. Each id must name a string-array resource, or
     * getStringArray throws Resources.NotFoundException, which is not caught here.
     */
    private Playlist expandSearchResults(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
    {
        Playlist expanded = null;
        final Resources resources = getResources();

        if (playlist != null && resources != null)
        {
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

            if (expander != null)
            {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                // Carry the work playlist's details over to the expander.
                expander.description = playlist.description;
                expander.expandMode = playlist.expandMode;
                expander.category = playlist.category;
                expander.version = playlist.version;

                // The expander is kept in the field while expand runs, so a CANCEL or onDestroy on
                // the main thread can cancel it midway.
                final Playlist expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                expanded = expandedPlaylist;
            }
        }

        return expanded;
    }

    /**
     * Updates the in-memory status and persists its name; commit writes synchronously, so
     * readStatus from any component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        final SharedPreferences config = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        if (config != null && (editor = config.edit()) != null)
        {
            editor.putString("STATUS", status.name());
            editor.commit();
        }
    }

    /**
     * The STATUS extra is read from the field, so callers set the status before calling this;
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast the current status, with whatever identifying info we have.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio287620.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

}
