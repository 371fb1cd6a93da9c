/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome with a broadcast carrying the file name, playlist id or status name. A
 * load stores its result in the static currentPlaylist. An expand reads that playlist, builds a
 * new one from four string-array resources, replaces it and can then save it. A save writes
 * whatever currentPlaylist holds, so a load or setCurrentPlaylist must come before an expand or a
 * save. Every step records its PlaylistStatus in a volatile field and in private shared
 * preferences, which the static query methods read; a cancel is caught in onStartCommand.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results through broadcasts.
 * 
 * The current playlist is held in a static field, so the same playlist is
 * referenced by all listeners; see getCurrentPlaylist().
 * 
 * The last status is also stored in shared preferences and can be queried
 * with the static helpers:
 * 
 * isLoading() returns true if the service is in the LOADING or EXPANDING state.
 * isExpanding() returns true if the service is in the EXPANDING state.
 * isSaving() returns true if the service is in the SAVING or EXPANDING state.
 */
public class Audio288488_PlaylistManager extends IntentService {
    // Actions
    public static final String ACTION_LOAD_PLAYLIST = "com.selroren.dsfchgktjigbf.Audio288488.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.selroren.dsfchgktjigbf.Audio288488.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "com.selroren.dsfchgktjigbf.Audio288488.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.selroren.dsfchgktjigbf.Audio288488.PlaylistManager.action.CANCEL";
    
    // Broadcast Actions
    public static final String PLAYLIST_LOADED_ACTION = "com.selroren.dsfchgktjigbf.Audio288488.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = "com.selroren.dsfchgktjigbf.Audio288488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_ACTION = "com.selroren.dsfchgktjigbf.Audio288488.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_ACTION = "com.selroren.dsfchgktjigbf.Audio288488.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR_ACTION = "com.selroren.dsfchgktjigbf.Audio288488.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_SHARED_PREFS_STORE = "com.selroren.dsfchgktjigbf.Audio288488.PlaylistManager";
    private static final String STATUS_SHARED_PREF_KEY = "STATUS";
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError also copies its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields, not locals, so onStartCommand and onDestroy can cancel the running loader or
     * expander from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader; 
    private volatile Playlist.PlaylistExpander expander; 
    /**
     * Only a cancel request sets this, and nothing in this class clears it, so every later request
     * handled by the same instance also sees it.
     */
    private volatile boolean cancelled;
    /**
     * Static and unsynchronized: the worker thread and setCurrentPlaylist both write it, and it
     * outlives any one service instance.
     */
    private static Playlist currentPlaylist;

    /**
     * Static - returns true if the service is currently expanding.
     */
	static boolean isExpanding(ContextWrapper context) {
		if (readStatus(context) == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	/**
	 * Static - returns true if the service is currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	/**
	 * Static - returns true if this service is currently saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}

	/**
	 * Static - returns the last status of the service stored in shared preferences,
	 * or UNKNOWN if none was stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus sts = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(STATUS_SHARED_PREFS_STORE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_SHARED_PREF_KEY)) {
				// The stored string comes from setStatus as an enum name; a string naming no
				// constant would make valueOf throw IllegalArgumentException.
				sts = PlaylistStatus.valueOf(prefs.getString(STATUS_SHARED_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return sts;
	}

	/**
	 * Static - returns the currentPlaylist Playlist object.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Static - sets the currentPlaylist Playlist object (so other listeners can see
	 * the new playlist we just loaded).
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio288488_PlaylistManager() {
        super("Audio288488_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// A loader is left alone while a save is in progress, so the save can finish; the expander
    	// is cancelled whatever the status.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null) {
	    		if (loader.isLoading() || loader.isSaving()) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    	}
    	}
    	if (expander != null) {
    		if (expander.isRunning() || expander.isPending()) {
    			expander.cancel();
        	}
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
            	// Set before the file name is checked, so isLoadingOrExpanding reports true for
            	// the whole request.
            	setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 hours; loadPlaylist treats zero or a negative
                // value as no age limit.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                // A null name adds no filename extra to the error broadcast, while an empty name
                // adds "".
                if (fileName == null || "".equals(fileName)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
                }
                else {
	                Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
	            	// Cancellation is tested before success, so a playlist that was read before
	            	// the cancel arrived is thrown away; an expander left in the field by an
	            	// earlier expand is checked too.
	            	if (cancelled || 
	            		(loader != null && loader.isCancelled()) ||
	        			(expander != null && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(fileName, null);
	            	}
	            	else if (playlist != null) {
	            		if (playlist != null) {
	        		    	// Status stays FRESH from loadPlaylist, and currentPlaylist is
	        		    	// assigned before the broadcast so receivers can fetch it with
	        		    	// getCurrentPlaylist.
	        		    	Intent broadcastIntent = new Intent();
	        		    	broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
	        		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		    	currentPlaylist = playlist;
	        		    	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	        		    	sendBroadcast(broadcastIntent);
	            		}
	            	}
	            	else {
	        		    // EXTRA_STATUS tells receivers why nothing loaded, for example STALE,
	        		    // NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed without
	        		    // throwing.
	        		    Intent broadcastIntent = new Intent();
	        		    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
	        		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        		    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	        		    sendBroadcast(broadcastIntent);
	            	}
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Copied to a local once, so a later change to the static field does not affect
            	// this expansion.
            	Playlist playlist = currentPlaylist;
            	Resources res = null;
            	Playlist expandedPlaylist = null;
        		String playlistId = null;
        		if (playlist != null) {
        			playlistId = playlist.id;
                	// All four ids must be supplied, because 0 is not a valid resource id and
                	// getStringArray throws Resources.NotFoundException for an id it cannot find.
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
                	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
                	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
                	final String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);;
                	boolean saveIfExpanded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	// Only an empty name turns saving off; a null name keeps the flag, and
                	// savePlaylist then reports ERROR_SAVING.
                	if ("".equals(saveAsFilename))
                		saveIfExpanded = false;
                	// A cancel received earlier skips the expansion and returns at once.
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlist.id);
                		return;
                	}
                	else if (playlist != null) {
                		res = getResources();
                		if (res != null) {
		        			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		                	if (expander != null) {
		                		String[] files = res.getStringArray(filesResId);
		                		String[] titles = res.getStringArray(titlesResId);
		                		String[] descriptions = res.getStringArray(descriptionsResId);
		                		String[] trackTypes = res.getStringArray(trackTypesResId);
		                		// The expander's constructor takes only the id and title, so the
		                		// remaining metadata is copied from the source playlist here.
		                		expander.timestamp = playlist.timestamp;
		                		expander.description = playlist.description;
		                		expander.category = playlist.category;
		                		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		                	}
                		}
                	}
                	// As with loading, a cancelled expander discards any result that was built.
                	if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                	}
                	else if (expandedPlaylist != null) {
            			// The expanded playlist replaces currentPlaylist before the broadcast; its
            			// id goes under the private EXTRA_PLAYLIST_ID key.
            			setStatus(PlaylistStatus.EXPANDED);
            		    if (expandedPlaylist != null) {
	            		    Intent broadcastIntent = new Intent();
	            		    broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
	            		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		    currentPlaylist = expandedPlaylist;
	            		    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	            		    sendBroadcast(broadcastIntent);
            		    }
	            		// The save runs on the same worker thread after the broadcast, so the
	            		// status then moves on to SAVING and then SAVED or ERROR_SAVING.
	            		if (saveIfExpanded) {
	            			savePlaylist(expandedPlaylist, saveAsFilename);
	            		}
                	}
                	else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                	}
        		}
        		else {
        			// Without a current playlist there is nothing to expand, so the error
        			// broadcast carries neither a file name nor an id.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
        		}
            } 
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// A null currentPlaylist reaches savePlaylist, which turns it into ERROR_SAVING.
            	savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand, since onHandleIntent
            	// only runs once the current task has finished
            }
        }
    }


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null)
	            	expander.cancel();
            	stopSelf();
        	}
        }
		return super.onStartCommand(intent, flags, startId);
	}


	// broadcast error method
    private void broadcastError(String fileName, String playlistId) {
	    // Callers set the status first, because EXTRA_STATUS is read from the status field at send
	    // time; the filename and id extras are added only when non-null.
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(ERROR_ACTION);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (fileName != null)
	    	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	    if (playlistId != null)
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    sendBroadcast(broadcastIntent);
		
	}

    // saves playlist to savePlaylistAs and sets appropriate status messages on failure
    private void savePlaylist(Playlist playlist, String savePlaylistAs) {
        // A null playlist or a null or empty name fails without creating a loader.
        if (playlist == null || savePlaylistAs == null || "".equals(savePlaylistAs)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savePlaylistAs, null);
    	}
        else {
        	setStatus(PlaylistStatus.SAVING);
        	// Stored in the field so onStartCommand can mark it cancelled; onDestroy leaves it
        	// alone while the status is SAVING.
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader != null) {
                try {
					loader.save(this, savePlaylistAs);
	            	setStatus(PlaylistStatus.SAVED);
	    		    Intent broadcastIntent = new Intent();
	    		    broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
	    		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		    broadcastIntent.putExtra(EXTRA_FILENAME, savePlaylistAs);
	    		    sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(savePlaylistAs, null);
				}
        	}
        }
		
	}
    
    // loads the playlist stored in fileName; returns null if it is stale or can't be read
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
            try {
         	   // Age is measured from just before loading against the loader's timestamp: with the
         	   // 86400000 ms default, a timestamp 90000000 ms old gives age 90000000, which is
         	   // above the limit, so the result is STALE; a timestamp in the future gives a
         	   // negative age and is also STALE.
         	   long loadTime = System.currentTimeMillis();
         	   loader.load(this, fileName);
               // If the loader was cancelled or failed without throwing, the status stays LOADING
               // and null is returned.
               if (!loader.isCancelled() && !loader.hasFailed()) {
	               long age = (loadTime - loader.timestamp);
            		if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                		setStatus(PlaylistStatus.STALE);
                	}
            		else {
						// The playlist is read only after the freshness check passes.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
            		}
               }
            } catch (FileNotFoundException e) {
            	// This must be caught before IOException, its superclass, so a missing file is
            	// reported as NOT_FOUND rather than ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }

    // sets the current status both locally, and in shared preferences.
	private void setStatus(PlaylistStatus status) {
		// The field is set first for this instance, then commit writes the preference
		// synchronously so the static query methods see the new status.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(STATUS_SHARED_PREFS_STORE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_SHARED_PREF_KEY, status.name());
				editor.commit();
			}
		}
	}
}
