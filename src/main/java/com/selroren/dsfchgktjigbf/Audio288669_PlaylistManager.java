/*
 * Loads, expands and saves one playlist in the background, one queued intent at a time, and
 * reports each outcome as a broadcast. The playlist lives in a static field, so it outlasts the
 * service instance. Every step also writes a status name to SharedPreferences, which other
 * components read through the static status helpers. EXPAND and SAVE both act on that current
 * playlist, so it must first be set by a successful LOAD or a call to setCurrentPlaylist. CANCEL
 * is caught in onStartCommand, which runs apart from the queue, and marks the loader and expander
 * cancelled while an earlier intent is still being handled.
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

public class Audio288669_PlaylistManager extends IntentService
{
    // Magic numbers:
    static final long DEFAULT_MAX_AGE_MILLISECS = (24 * 60 * 60 * 1000);  // 24 hours

    // Intents:
    private static final String PACKAGE_ACTION_PREFIX = "com.selroren.dsfchgktjigbf.Audio288669.PlaylistManager.action.";
    /**
     * Prefix for the outgoing broadcast actions, kept apart from the incoming action prefix so
     * receivers can tell requests from results.
     */
    private static final String PACKAGE_BROADCAST_PREFIX = "com.selroren.dsfchgktjigbf.Audio288669.PlaylistManager.broadcast.";

    /**
     * Actions a client puts on the intent that starts this service; onHandleIntent dispatches on
     * them, and any other action is ignored.
     */
    public static final String ACTION_CANCEL = PACKAGE_ACTION_PREFIX + "CANCEL";
    public static final String ACTION_EXPAND = PACKAGE_ACTION_PREFIX + "EXPAND";
    public static final String ACTION_LOAD   = PACKAGE_ACTION_PREFIX + "LOAD";
    public static final String ACTION_SAVE   = PACKAGE_ACTION_PREFIX + "SAVE";

    /**
     * Result broadcasts; each one is sent with CATEGORY_DEFAULT, so a receiver's filter must
     * accept that category to get them.
     */
    public static final String BROADCAST_ERROR           = PACKAGE_BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED  = PACKAGE_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // Broadcast extras:
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra keys used both on incoming request intents and on outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Private preferences file whose only entry is the status, stored under PREFKEY_STATUS as an
     * enum name.
     */
    private static final String PREFS_NAME = "com.selroren.dsfchgktjigbf.Audio288669.PlaylistManager";
        
    private static final String PREFKEY_STATUS = "STATUS";

    /** All access to `currentPlaylist` goes through `getCurrentPlaylist()` and `setCurrentPlaylist()`. */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because the worker thread assigns store and expander, while onStartCommand and
     * onDestroy read them on the main thread to mark them cancelled.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;    
    private volatile boolean cancelled;
    /**
     * Mirrors the last writeStatus value, so broadcasts can add the status without reading the
     * preferences again.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    
    
    //---- Implementation --------------------------------------------------------------------------------------------
    
    public Audio288669_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio288669_PlaylistManager");
    }
    
    /**
     * Static, so it is shared by every instance in the process and keeps its value after the
     * service stops.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the stored playlist only when the load succeeds and is fresh enough; every other
     * case returns null and leaves its reason in status for the caller to broadcast.
     */
    private Playlist loadPlaylist(String fromFilename, long maxAge)
    {
        Playlist result = null;
        
        store = new Playlist.PlaylistLoader();
        
        if(null != store)
        {
            try
            {
                // Taken before the load, so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                
                store.load(this, fromFilename);
                
                // A loader already cancelled or failed here, including one marked cancelled from
                // another thread, gives no playlist and leaves the status as it was.
                if((store.isCancelled()) || (store.hasFailed()))
                {
                    // Leave the result null.
                }
                else
                {
                    long age = now - store.timestamp;

                    // A maxAge of zero or less turns the age check off. With the default of
                    // 86,400,000 ms, a file stamped 25 hours ago has an age of 90,000,000, which
                    // is STALE. A timestamp in the future gives a negative age and is STALE as
                    // well.
                    if(maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        // It's too old.  Forget it.
                        writeStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = store.read(this);
                        writeStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch(FileNotFoundException fnf)
            {
                // A missing file gets its own status, so receivers can tell "nothing saved yet"
                // apart from a read error.
                writeStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                // Any other IOException, including one from store.read, ends as ERROR_LOADING with
                // a null result.
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
     
        return result;
    }
    
    /**
     * Reads the persisted status, so any component with a ContextWrapper can query it, even while
     * the service is not running. When the key is absent, the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if((null != prefs) && (prefs.contains(PREFKEY_STATUS)))
        {
            String sStatus = prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not an exact enum
            // constant name.
            status = PlaylistStatus.valueOf(sStatus);
        }
        
        return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Any failure ends as ERROR_SAVING plus BROADCAST_ERROR: a null playlist, a null or empty
     * filename, or an IOException from save. A null filename is simply left out of the error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        
        if((null != playlist) && (null != filename) && !("".equals(filename)))
        {
            // SAVING is written before the save starts, so onDestroy leaves this store alone and
            // the save is not marked cancelled.
            writeStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if(null != store)
            {
                try
                {
                    store.save(this, filename);
                    
                    writeStatus(PlaylistStatus.SAVED);
                    saved = true;
                    
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        if(!saved)
        {
            // Reached when nothing was saved; `saved` is set only after save returns without an
            // exception.
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Sets the in-memory field first, then commits synchronously, so a readStatus call right after
     * this one already sees the new value.
     */
    private void writeStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if(null != prefs)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if(null != ed)
            {
                ed.putString(PREFKEY_STATUS, status.name());
                ed.commit();
            }
        }
    }
    
    /**
     * EXTRA_STATUS comes from the status field, so callers run writeStatus before this to make the
     * broadcast carry the matching reason.
     */
    private void broadcastError(String fromFilename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(null != fromFilename)
        {
            intent.putExtra(EXTRA_FILENAME, fromFilename);
        }
        if(null != playlistId)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * All three helpers compare against the last persisted status. That value stays until the next
     * write, so it can be left over from a run that has ended.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // While a save is in progress, the store is not cancelled, so shutting down does not
        // interrupt a write; a load that is running or pending is marked cancelled.
        if(!PlaylistStatus.SAVING.equals(status))
        {
            if((null != store) && (store.isRunning() || store.isPending()))
            {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expansion is cancelled whatever the status is.
        if((null != expander) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null) {
            final String action = intent.getAction();
            
            if(ACTION_LOAD.equals(action))
            {
                // LOADING is persisted first, so isLoadingOrExpanding is true for the whole load.
                writeStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The max age defaults to 24 hours when the intent does not carry one.
                long maxf = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if(filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxf);
                    
                    // A cancel that arrives while loading wins over a loaded playlist; a store
                    // that has been cancelled is treated as cancelled too.
                    if(cancelled || ((null != store) && store.isCancelled()) || ((null != expander) && expander.isCancelled()))
                    {
                        // Loading was cancelled; publish it as a cancel.
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if(null != playlist)
                        {
                            if(null != playlist)
                            {
                                Intent intent1 = new Intent();
                                intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // Set before the broadcast, so a receiver that calls
                                // getCurrentPlaylist gets the new playlist.
                                setCurrentPlaylist(playlist);
                                intent1.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(intent1);
                            }           
                        }
                        else
                        {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status says why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
                            // or still LOADING when the loader failed or was cancelled without the
                            // cancel being seen above.
                            intent1.putExtra(EXTRA_STATUS, status.name());
                            intent1.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intent1);
                        }
                    }
                }
                else
                {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                // EXPANDING is persisted before the current playlist is checked, so both
                // isExpanding and isSavingOrExpanding report true during the expansion.
                writeStatus(PlaylistStatus.EXPANDING);

                Playlist source = getCurrentPlaylist();
                
                if(null != source)
                {
                    Playlist expanded = null;
                    
                    String playlistId = source.id;
                    // Each resource id defaults to 0 when the extra is missing, and that id is
                    // passed straight to getStringArray.
                    int filesid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding also needs the flag. A null filename still passes the
                    // empty-string test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if(cancelled)
                    {
                        // Expanding was cancelled; publish it as a cancel.
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else
                    {
                        if(null != source)
                        {
                            Resources resources = getResources();
                            if(null != resources)
                            {
                                expander = new Playlist.PlaylistExpander(source.id, source.sourceUrl);
                                if(null != expander)
                                {
                                    String[] files = resources.getStringArray(filesid);
                                    String[] titles = resources.getStringArray(titlesid);
                                    String[] descriptions = resources.getStringArray(descid);
                                    String[] trackTypes = resources.getStringArray(trackTypesid);

                                    // The expander starts from the source's timestamp, version,
                                    // extra and items; expand then adds the four resource arrays
                                    // before build.
                                    expander.timestamp = source.timestamp;
                                    expander.version = source.version;
                                    expander.extra = source.extra;
                                    expander.items = source.items;
                                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel from the main thread during expand wins over any result, and is
                    // reported with the id captured before expanding.
                    if(null != expander && expander.isCancelled())
                    {
                        // Expanding was cancelled; publish it as a cancel.
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(null != expanded)
                    {
                        writeStatus(PlaylistStatus.EXPANDED);
                        if(null != expanded)
                        {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers and a later SAVE see it.
                            setCurrentPlaylist(expanded);
                            intent1.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(intent1);
                        }           

                        // The save runs on the same worker thread, so status goes EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if(saveAfter)
                        {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else
                    {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist, the error broadcast carries only the status.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current; when there is none, savePlaylist reports
                // ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(getCurrentPlaylist(), filename);            
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand().
            }
        }
    }
    
    /**
     * Cancels any running load or expansion when a cancel action arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread for each start request, before the intent is queued, so a cancel
        // can reach a load or expansion that the worker thread is still running.
        if((null != intent) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;
            
            if(null != store)
            {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if(null != expander)
            {
                expander.cancel();
            }
            
            // Asks the service to stop, which leads to onDestroy.
            stopSelf();
        }
        
        // CANCEL intents are passed on too; onHandleIntent gets them but does nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }
}
