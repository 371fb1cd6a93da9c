/*
 * Loads, expands and saves one playlist held in a static field, taking LOAD, EXPAND and SAVE
 * intents one at a time on the IntentService worker thread. Most steps record a PlaylistStatus in
 * a private SharedPreferences file through writeStatus, so other components can poll it with
 * readStatus and the is... helpers, and then send a broadcast with the result or an error. LOAD
 * sets currentPlaylist from a file. EXPAND builds a new playlist from the current one plus
 * string-array resources named in the intent, replaces currentPlaylist with it and can save it.
 * SAVE writes currentPlaylist to a file. A CANCEL intent is handled on the main thread in
 * onStartCommand, so it can flag the running loader or expander while the worker is busy.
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

public class Audio288666_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and read or replaced through the static accessors. LOAD sets it
	 * from a file, EXPAND replaces it with the expanded playlist, and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last status passed to writeStatus, so broadcasts and onDestroy can read it without
	 * going to SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy, on the main thread, read them to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set by a CANCEL intent and never reset, so once it is set, later LOAD and EXPAND requests on
	 * this instance report cancellation.
	 */
	private volatile boolean cancelled;

	public Audio288666_PlaylistManager()
	{
		super("Audio288666_PlaylistManager");
	}

	
	
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/*
		  Read the status of the PlaylistManager from the SharedPreferences file,
			as written by writeStatus
		*/
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
        		"com.selroren.dsfchgktjigbf.Audio288666.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
        	result = PlaylistStatus.valueOf(
        		preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * These helpers read the persisted status rather than an instance field, so callers outside
     * the service see the value last committed by writeStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist only when the file loads, the loader is neither cancelled nor failed,
     * and the file is fresh enough; otherwise it returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
    	// Stored in the field rather than a local, so a CANCEL intent or onDestroy can mark this
    	// loader cancelled while load runs.
    	playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
	 	    try {
	 	    	// The time is taken before loading, so a slow load does not add to the file's
	 	    	// measured age.
	 	    	long now = System.currentTimeMillis();
	    		playlistLoader.load(this, filename);
	    		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
			        long file_age = now - playlistLoader.timestamp;
		            // A maxAgeMillis of zero or less turns the age check off. With 86400000, a
		            // file stamped one hour before now gives file_age 3600000 and is read as
		            // FRESH; a timestamp later than now gives a negative age and is marked STALE
		            // without being read.
		            if (maxAgeMillis <= 0 || (file_age >= 0 && file_age <= maxAgeMillis)) {
			            result = playlistLoader.read(this);
			            writeStatus(PlaylistStatus.FRESH);
			        }
			        else
			        {
			        	writeStatus(PlaylistStatus.STALE);
			    	}
	    		}
			}
	        catch (FileNotFoundException ex)
	        {
	        	writeStatus(PlaylistStatus.NOT_FOUND);
			}
	        catch (IOException ex)
            {
				ex.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
    	return result;
    }

    /**
     * A null or empty input, or an IOException from save, ends in ERROR_SAVING and an ERROR
     * broadcast. Only a completed save writes SAVED and broadcasts PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// Starts true and is cleared only after save returns, so every failure path falls through
    	// to the error block below.
    	boolean error = true;
    	if (playlist != null && filename != null && !"".equals(filename))
    	{
	        writeStatus(PlaylistStatus.SAVING);
	        // Kept in the field so onDestroy can see it; onDestroy does not cancel the loader
	        // while status is SAVING.
	        playlistLoader = new Playlist.PlaylistLoader(playlist);
	        if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                	error = false;
                	writeStatus(PlaylistStatus.SAVED);
    	            Intent onPlaylistSaved = new Intent();
    	            onPlaylistSaved.setAction("com.selroren.dsfchgktjigbf.Audio288666.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	            onPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
    	            onPlaylistSaved.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
    				sendBroadcast(onPlaylistSaved);
				} catch (IOException ex) {
                    ex.printStackTrace();
				}
            }
    	}
    	if (error)
    	{
	        writeStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }



    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
	        String action = intent.getAction();
	        if ("com.selroren.dsfchgktjigbf.Audio288666.PlaylistManager.action.CANCEL".equals(action)) {
	            cancelled = true;
	            if (playlistLoader != null) {
	            	// After load returns, loadPlaylist and the LOAD branch check isCancelled on
	            	// this loader, so a cancelled load is not read and is reported as
	            	// CANCELLED_LOADING.
	            	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (playlistExpander != null) {
	            	playlistExpander.cancel();
	            }
				stopSelf();
	        }
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent matches no action
        // for it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = null;
    	if (intent != null)
    		action = intent.getAction();
    	if (intent != null) {
	        if ("com.selroren.dsfchgktjigbf.Audio288666.PlaylistManager.action.LOAD".equals(action))
	        {
	            // Written before the filename is checked, so a request with a missing filename
	            // goes through LOADING before ERROR_LOADING.
	            writeStatus(PlaylistStatus.LOADING);
	            String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
	            // The default of 86400000 ms is 24 hours.
	            long maxAgeMillis = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	    		if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancelled by a CANCEL action, or the loader or expander was cancelled
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
	    	            writeStatus(PlaylistStatus.CANCELLED_LOADING);
	    	            broadcastError(filename, null);
		    		} else if (loadedPlaylist == null) {
		    		    Intent toReturn = new Intent();
		                toReturn.setAction("com.selroren.dsfchgktjigbf.Audio288666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		                toReturn.addCategory(Intent.CATEGORY_DEFAULT);
		                toReturn.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
		                toReturn.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
		    			sendBroadcast(toReturn);
		    		} else if (loadedPlaylist != null) {
						// We have a result.
		                // Broadcast it
		    			Intent onPlaylistLoaded = new Intent();
		    			onPlaylistLoaded.setAction("com.selroren.dsfchgktjigbf.Audio288666.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    			onPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		    			// Set before the broadcast is sent, so receivers that call
		    			// getCurrentPlaylist see the new playlist.
		    			currentPlaylist = loadedPlaylist;
	                    onPlaylistLoaded.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
		    			sendBroadcast(onPlaylistLoaded);
	                }
                }
                else
                {
                	writeStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
                }
	        } 
	        else if ("com.selroren.dsfchgktjigbf.Audio288666.PlaylistManager.action.EXPAND".equals(action))
	        {
	            // Written before the current playlist is checked, so an EXPAND with no playlist
	            // moves from EXPANDING to ERROR_EXPANDING.
	            writeStatus(PlaylistStatus.EXPANDING);
	    	    Playlist playlist = currentPlaylist;
	    	    if (playlist != null)
	    	    {
		    		Playlist expanded = null;
		    		// Keep the playlist ID for the broadcasts below
		    		String currentPlaylistID = playlist.id;
	                int filesResID = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
	                int titlesResID = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
	                int descriptionsResID = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                int trackTypesResID = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                String filenameSaveAfterExpand = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
	                // Saving happens only when the SAVE_AFTER_EXPANDING extra is true and the
	                // filename is not the empty string.
	                boolean saveAfterExpand = (!("".equals(filenameSaveAfterExpand)) && intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
		    		// A CANCEL received before this point stops the expansion before any resources
		    		// are read.
		    		if (cancelled)
		    		{
		                writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, playlist.id);
			            return;
		    		}
					else if (playlist != null)
					{
		    			Resources resources = this.getResources();
						if (resources != null)
						{
		    				// Create the playlist expander with the current playlist
		    				playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null)
							{
								// The four arrays are looked up by the resource IDs from the
								// intent and passed to expand in this order: files, titles,
								// descriptions, track types.
								String[] audioFiles = resources.getStringArray(filesResID);
					            String[] audioFileTitles = resources.getStringArray(titlesResID);
					            String[] audioFileArtists = resources.getStringArray(descriptionsResID);
		                        String[] trackTypes = resources.getStringArray(trackTypesResID);
		                        // Copy the remaining properties of the current playlist to the expander
	                            playlistExpander.description = playlist.description;
								playlistExpander.timestamp = playlist.timestamp;
	                            playlistExpander.category = playlist.category;
	                            playlistExpander.extra = playlist.extra;
		    					expanded = playlistExpander.expand(audioFiles, audioFileTitles, audioFileArtists, trackTypes).build();
							}
						}
					}
					// Expansion was cancelled
					if (playlistExpander != null && (playlistExpander.isCancelled()))
		    		{
	                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, currentPlaylistID);
		    		} else if (expanded != null) {
						// We have a result.
		                // Broadcast it
		                writeStatus(PlaylistStatus.EXPANDED);
		                if (expanded != null) {
	                        Intent onPlaylistExpanded = new Intent();
	                        onPlaylistExpanded.setAction("com.selroren.dsfchgktjigbf.Audio288666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                        onPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Replaced before broadcasting because the broadcast carries only the
	                        // id, and receivers fetch the playlist through getCurrentPlaylist.
	                        currentPlaylist = expanded;
	                        onPlaylistExpanded.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
	                        sendBroadcast(onPlaylistExpanded);
	                    }
	                    // Saving follows the EXPANDED broadcast, so the status then moves on to
	                    // SAVING and then to SAVED or ERROR_SAVING.
	                    if (saveAfterExpand) {
		                	savePlaylist(expanded, filenameSaveAfterExpand);
		                }
	                }
		    		else
		    		{
		    			writeStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, currentPlaylistID);
		    		}
	    	    }
	    	    else
	    	    {
	    	    	writeStatus(PlaylistStatus.ERROR_EXPANDING);
	    	    	broadcastError(null, null);
	    	    }
	        } 
	        else if ("com.selroren.dsfchgktjigbf.Audio288666.PlaylistManager.action.SAVE".equals(action))
        	{
	            // Written here so the status shows SAVING even when savePlaylist rejects a null
	            // playlist or filename and goes straight to ERROR_SAVING.
	            writeStatus(PlaylistStatus.SAVING);
		        String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
		        savePlaylist(currentPlaylist, filename);
		    }
    	}    		
    }

    @Override
    public void onDestroy() {
    	// Only cancel the Playlist Loader if it is not saving
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
    	{
			// Only a pending or running loader is marked cancelled; a finished loader keeps its
			// state.
			if (playlistLoader.isPending() || playlistLoader.isRunning())
			{
		    	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
    	}

		if (playlistExpander != null)
		{
			// Cancel a running expansion
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}
        super.onDestroy();
    }

/*
	  Write the current status of the PlaylistManager (stored in the this.status variable)
		to the SharedPreferences file. This can be read by client activities
		(e.g. Audio288666) to determine the state of the PlaylistManager, for example
		to display an appropriate status message (e.g. 'Loading...')
	*/
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
        		"com.selroren.dsfchgktjigbf.Audio288666.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null ) {
	            editor.putString("STATUS", status.name());
	    		editor.commit();
	        }
        }
    }

    /**
     * Every error broadcast carries the current status name. The filename and playlist id are
     * added only when they are non-null, so receivers must handle either one being absent.
     */
    private void broadcastError(String filename, String currentPlaylistID) {
        Intent stillWorking = new Intent();
        stillWorking.setAction("com.selroren.dsfchgktjigbf.Audio288666.PlaylistManager.broadcast.ERROR");
        stillWorking.addCategory(Intent.CATEGORY_DEFAULT);
        stillWorking.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        	stillWorking.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
        if (currentPlaylistID != null)
            stillWorking.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistID);
        sendBroadcast(stillWorking);
    }



}
