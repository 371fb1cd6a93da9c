/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It keeps the
 * result in a static current-playlist slot and reports each outcome through broadcasts. Every step
 * sets a status, which setStatus mirrors into a private SharedPreferences file so other components
 * can poll it through readStatus and the is… helpers. LOAD reads a file through a
 * Playlist.PlaylistLoader and checks its age; EXPAND builds a new playlist from the current one
 * plus four string-array resources and may then save it; SAVE writes the current playlist. CANCEL
 * is caught in onStartCommand, which raises a flag and stops whichever loader or expander the
 * volatile fields hold.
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

public class Audio288674_PlaylistManager
				extends IntentService
{
    /**
     * Static, so it outlives any one service instance and is read by other classes through
     * getCurrentPlaylist; it is replaced only after a successful load or expand, never on failure
     * or cancel.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status set. broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read it, so a status must be set before those are sent.
     */
    private volatile PlaylistStatus status =
                    PlaylistStatus.UNKNOWN;

    /**
     * Replaced for each load or save. It is volatile because onStartCommand and onDestroy read it
     * on the main thread to cancel it while the worker thread may be assigning it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Replaced for each expand and read on the main thread for cancelling, as with loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never reset in this class, so after a CANCEL every later LOAD
     * or EXPAND handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio288674_PlaylistManager()
    {
        // The name passed to IntentService names its worker thread.
        super( "Audio288674_PlaylistManager" );
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null whenever no playlist is read: cancelled or failed loader, stale file, missing
     * file or IOException. The status is set for every case except a cancelled or failed loader,
     * where it stays as the caller left it.
     */
    private Playlist loadPlaylist(
            final String filename,
            final long maxAgeMillis )
    {
        Playlist pl = null;

        loader = new Playlist.PlaylistLoader();

        if( loader != null )
        {
            try
            {
                // The time is taken before load, so the age is measured from the start of the
                // call.
                long now = System.currentTimeMillis();

                loader.load(
                                this,
                                filename );

                // nothing is loaded when reading was cancelled or failed
                if( !loader.isCancelled()
                                && !loader.hasFailed() )
                {
                    long diff = now - loader.timestamp;

                    if( maxAgeMillis > 0
                                    && ( diff < 0 || diff > maxAgeMillis ) )
                    {
                        setStatus( PlaylistStatus.STALE );
                    }
                    else
                    {
                        // The playlist body is read only after the timestamp has passed the age
                        // check.
                        pl = loader.read( this );
                        setStatus( PlaylistStatus.FRESH );
                    }
                }
            }

            catch( final FileNotFoundException e )
            {
                // This catch must come before the IOException one, because FileNotFoundException
                // is its subclass and Java rejects a catch that can never be reached.
                setStatus( PlaylistStatus.NOT_FOUND );
            }

            catch( final IOException e )
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return pl;
    }

    /**
     * Static, so any component can read the status without a service instance. It reads the same
     * preferences file and key that setStatus writes, and returns UNKNOWN when nothing has been
     * stored yet.
     */
    static PlaylistStatus readStatus(
            final ContextWrapper ctx )
    {
        PlaylistStatus ps =
                        PlaylistStatus.UNKNOWN;

        SharedPreferences sp =
                        ctx.getSharedPreferences(
                                        "com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager",
                                        Context.MODE_PRIVATE );

        if( ( sp != null )
                        && sp.contains( "STATUS" ) )
        {
            ps = PlaylistStatus.valueOf(
                            sp.getString(
                                            "STATUS",
                                            PlaylistStatus.UNKNOWN.name() ) );
        }

        return ps;
    }

    static void setCurrentPlaylist(
            final Playlist p )
    {
        currentPlaylist = p;
    }

    /**
     * NOTE: never call from UI thread!!!
     */
    private void savePlaylist(
            final Playlist p,
            final String filename )
    {
        // Starts true, so every path that does not reach the end of the try ends in ERROR_SAVING
        // plus an error broadcast. Those paths are a null playlist, a null or empty filename and
        // an IOException.
        boolean error =
                        true;

        if( ( p != null )
                        && ( filename != null )
                        && !"".equals( filename ) )
        {
            setStatus( PlaylistStatus.SAVING );

            // Kept in the shared field like a loading loader; onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader( p );

            if( loader != null )
            {
                try
                {
                    loader.save(
                                    this,
                                    filename );

                    final Intent bi =
                                    new Intent();

                    // Status is committed before the broadcast, so a receiver that calls readStatus
                    // sees SAVED.
                    setStatus( PlaylistStatus.SAVED );

                    bi.setAction( "com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                    bi.addCategory( Intent.CATEGORY_DEFAULT );
                    bi.putExtra(
                                    "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                                    filename );

                    // The broadcast carries only the filename; receivers get the playlist itself
                    // through getCurrentPlaylist.
                    sendBroadcast( bi );

                    error =
                                    false;
                }

                catch( final IOException e )
                {
                    e.printStackTrace();
                }
            }
        }

        if( error )
        {
            // Set before broadcastError because that method copies the status field into the
            // STATUS extra.
            setStatus( PlaylistStatus.ERROR_SAVING );

            broadcastError(
                            filename,
                            null );
        }
    }

    /**
     * Updates the field first, then commits the name to preferences. commit writes synchronously,
     * so this blocks the calling thread; the worker thread of onHandleIntent is where it is
     * called.
     */
    private void setStatus(
            final PlaylistStatus ps )
    {
        status = ps;

        SharedPreferences sp =
                        getSharedPreferences(
                                        "com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager",
                                        Context.MODE_PRIVATE );

        if( sp != null )
        {
            SharedPreferences.Editor e =
                            sp.edit();

            if( e != null )
            {
                e.putString(
                                "STATUS",
                                ps.name() );

                e.commit();
            }
        }
    }

    /**
     * The STATUS extra is always present and comes from the field. FILENAME and PLAYLIST_ID are
     * added only when not null.
     */
    private void broadcastError(
            final String filename,
            final String playlistId )
    {
        final Intent bi =
                        new Intent();

        bi.setAction( "com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager.broadcast.ERROR" );
        bi.addCategory( Intent.CATEGORY_DEFAULT );
        bi.putExtra(
                        "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS",
                        status.name() );

        if( filename != null )
        {
            bi.putExtra(
                            "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                            filename );
        }

        if( playlistId != null )
        {
            bi.putExtra(
                            "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID",
                            playlistId );
        }

        sendBroadcast( bi );
    }

    /**
     * These helpers read the persisted status, not the field, so they answer from any context,
     * even after the service has stopped.
     */
    static boolean isExpanding(
            final ContextWrapper ctx )
    {
        return Audio288674_PlaylistManager.readStatus( ctx ) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(
            final ContextWrapper ctx )
    {
        PlaylistStatus s =
                        Audio288674_PlaylistManager.readStatus( ctx );

        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(
            final ContextWrapper ctx )
    {
        PlaylistStatus s =
                        Audio288674_PlaylistManager.readStatus( ctx );

        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; only a pending or running load is cancelled. The
        // loader is cancelled by writing its state field, while the expander has its own cancel
        // method.
        if( ( status != PlaylistStatus.SAVING )
                        && ( loader != null )
                        && ( loader.isPending() || loader.isRunning() ) )
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if( ( expander != null )
                        && ( expander.isPending() || expander.isRunning() ) )
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(
            final Intent intent )
    {
        if( intent != null )
        {
            final String action =
                            intent.getAction();

            if( "com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager.action.LOAD".equals( action ) )
            {
                // LOADING is committed first, so pollers see it for the whole read.
                setStatus( PlaylistStatus.LOADING );

                Playlist p = null;

                String filename =
                                intent
                                                .getStringExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME" );

                // With no extra, the maximum age is 86400000 ms, which is 24 hours.
                long maxAgeMillis =
                                intent
                                                .getLongExtra(
                                                                "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                                86400000L );

                if( ( filename != null )
                                && !"".equals( filename ) )
                {
                    p = loadPlaylist(
                                    filename,
                                    maxAgeMillis );

                    // Cancellation is checked only after loadPlaylist returns. A cancel flag on
                    // the service, the loader or the expander turns any result into
                    // CANCELLED_LOADING, and the playlist is discarded.
                    if( !cancelled
                                    && ( ( loader == null ) || !loader.isCancelled() )
                                    && ( ( expander == null ) || !expander.isCancelled() ) )
                    {
                        if( p != null )
                        {
                            if( p != null )
                            {
                                final Intent bi =
                                                new Intent();

                                bi.setAction( "com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                                bi.addCategory( Intent.CATEGORY_DEFAULT );

                                // The current playlist is stored before the broadcast, so a
                                // receiver that calls getCurrentPlaylist already sees it.
                                setCurrentPlaylist( p );

                                bi.putExtra(
                                                "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                                                filename );

                                sendBroadcast( bi );
                            }
                        }
                        else
                        {
                            // Reached when loadPlaylist returned null without cancellation. The
                            // STATUS extra is then STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING when the loader failed without throwing.
                            final Intent bi =
                                            new Intent();

                            bi.setAction( "com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                            bi.addCategory( Intent.CATEGORY_DEFAULT );
                            bi.putExtra(
                                            "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS",
                                            status.name() );
                            bi.putExtra(
                                            "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
                                            filename );

                            sendBroadcast( bi );
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError(
                                        filename,
                                        null );
                    }
                }
                else
                {
                    // A null or empty filename never reaches the loader.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError(
                                    filename,
                                    null );
                }
            }
            else if( "com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager.action.EXPAND".equals( action ) )
            {
                // EXPAND works on the playlist already held in the static slot; it needs a prior
                // LOAD or EXPAND.
                setStatus( PlaylistStatus.EXPANDING );

                Playlist oldP =
                                getCurrentPlaylist();

                Playlist newP = null;

                if( oldP != null )
                {
                    final String oldId =
                                    oldP.id;

                    // Each resource id falls back to 0 when its extra is missing.
                    final int filesResId =
                                    intent
                                                    .getIntExtra(
                                                                    "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
                                                                    0 );

                    final int titlesResId =
                                    intent
                                                    .getIntExtra(
                                                                    "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
                                                                    0 );

                    final int descriptionsResId =
                                    intent
                                                    .getIntExtra(
                                                                    "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                                                    0 );

                    final int trackTypesResId =
                                    intent
                                                    .getIntExtra(
                                                                    "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                                    0 );

                    final String filename =
                                    intent
                                                    .getStringExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME" );

                    // A null filename still passes the empty-string test here, because
                    // "".equals(null) is false. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean save =
                                    !"".equals( filename )
                                                    && intent
                                                                    .getBooleanExtra(
                                                                                    "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                                                    false );

                    // A cancel that arrived before this point ends the action without creating an
                    // expander.
                    if( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError(
                                        null,
                                        oldP.id );
                        return;
                    }
                    else if( oldP == null )
                    {
                        // leave newP null
                    }
                    else
                    {
                        final Resources res =
                                        getResources();

                        if( res != null )
                        {
                            // The expander starts from the old playlist's id and title, and the
                            // four fields copied below carry the rest of its metadata across.
                            expander = new Playlist.PlaylistExpander(
                                            oldP.id,
                                            oldP.title );

                            if( expander != null )
                            {
                                final String[] files =
                                                res.getStringArray( filesResId );

                                final String[] titles =
                                                res.getStringArray( titlesResId );

                                final String[] descriptions =
                                                res.getStringArray( descriptionsResId );

                                final String[] trackTypes =
                                                res.getStringArray( trackTypesResId );

                                expander.description = oldP.description;
                                expander.author = oldP.author;
                                expander.info = oldP.info;
                                expander.image = oldP.image;

                                // The four arrays are passed in the same order as the resource ids
                                // read above.
                                newP = expander.expand(
                                                files,
                                                titles,
                                                descriptions,
                                                trackTypes ).build();
                            }
                        }
                    }

                    // Cancellation is checked even when newP was built. A cancel during expand
                    // discards the result and leaves the current playlist unchanged.
                    if( ( expander != null ) && expander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );

                        broadcastError(
                                        null,
                                        oldId );
                    }
                    else if( newP != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED );

                        if( newP != null )
                        {
                            final Intent bi =
                                            new Intent();

                            bi.setAction( "com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                            bi.addCategory( Intent.CATEGORY_DEFAULT );

                            // The stored playlist is replaced before the broadcast, as in LOAD.
                            setCurrentPlaylist( newP );

                            bi.putExtra(
                                            "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID",
                                            newP.id );

                            sendBroadcast( bi );
                        }

                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if( save )
                        {
                            savePlaylist(
                                            newP,
                                            filename );
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );

                        broadcastError(
                                        null,
                                        oldId );
                    }
                }
                else
                {
                    // No current playlist exists, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );

                    broadcastError(
                                    null,
                                    null );
                }
            }
            else if( "com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager.action.SAVE".equals( action ) )
            {
                // savePlaylist sets SAVING again itself. A null current playlist or filename ends
                // in ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );

                savePlaylist(
                            getCurrentPlaylist(),
                            intent.getStringExtra( "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME" ) );
            }
            else if( "com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager.action.CANCEL".equals( action ) )
            {
                // Do nothing, cancellation is handled in
                // onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(
            final Intent intent,
            final int flags,
            final int startId )
    {
        // onStartCommand runs on the main thread before the intent is queued. That is how a CANCEL
        // reaches a load or expand still running in onHandleIntent. The CANCEL intent is still
        // passed to super, so it is queued too and later hits the empty branch in onHandleIntent.
        if( ( intent != null )
                        && "com.selroren.dsfchgktjigbf.Audio288674.PlaylistManager.action.CANCEL".equals( intent.getAction() ) )
        {
            cancelled =
                            true;

            if( loader != null )
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if( expander != null )
            {
                expander.cancel();
            }

            // This asks the service to stop; onDestroy then cancels any loader or expander still
            // pending or running.
            stopSelf();
        }

        return super.onStartCommand(
                        intent,
                        flags,
                        startId );
    }
}
