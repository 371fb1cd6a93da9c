package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A Service that loads, expands and saves playlists in the background.
 * Handles actions LOAD (to load a playlist from a local file), EXPAND (to
 * expand a previously loaded Playlist), SAVE (to save the current playlist
 * to a local file) and CANCEL (to cancel previously requested loading or
 * expansion).
 * 
 * @see Playlist
 */
public class Audio288493_PlaylistManager extends IntentService {
	/**
	 * The action that will load a playlist and broadcast it back.
	 * <p><b>Extras expected:</b></p>
	 * <ul>
	 * 	<li><b>com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME</b> - A String, the name of the local file that holds the data of the playlist to load.</li> 
	 * 	<li><b>com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS</b> - A long, the maximum age of a previously loaded playlist file allowed. Defaults to one day.</li>
	 * </ul>
	 * 
	 * @see #PLAYLIST_LOADED
	 */
	public static final String ACTION_LOAD = "com.selroren.dsfchgktjigbf.Audio288493.PlaylistManager.action.LOAD";
	
	/**
	 * The broadcast that occurs when the playlist has been fully loaded as the
	 * result of an ACTION_LOAD request.
	 * <br /><b>Extras returned:</b>
	 * <ul>
	 * 	<li><b>com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME</b> - The name of the file that supplied the playlist loaded</li>
	 * </ul>
	 * @see #ACTION_LOAD
	 */
	public static final String PLAYLIST_LOADED = "com.selroren.dsfchgktjigbf.Audio288493.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * The action that will save a playlist to a local file.
	 * <p><b>Extras expected:</b></p>
	 * <ul>
	 * 	<li><b>com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME</b> - A String, the name of the local file to which to save the playlist.</li> 
	 * </ul>
	 * 
	 * @see #SAVED
	 */
	public static final String ACTION_SAVE = "com.selroren.dsfchgktjigbf.Audio288493.PlaylistManager.action.SAVE";

	/**
	 * The broadcast that occurs when the playlist has been fully saved as the
	 * result of an ACTION_SAVE request.
	 * 
	 * <br /><b>Extras returned:</b>
	 * <ul>
	 * 	<li><b>com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME</b> - The name of the file the playlist was saved to</li>
	 * </ul>
	 * @see #ACTION_SAVE
	 */
	public static final String SAVED= "com.selroren.dsfchgktjigbf.Audio288493.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * The action that will expand a previously loaded playlist.
	 * Must be preceded by ACTION_LOAD.
	 * <p><b>Extras expected:</b></p>
	 * <ul>
	 * 	<li><b>com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID</b> -
	 * 	An integer resource ID of a String[] holding the files used by the expansion.</li>
	 * 	<li><b>com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID</b> -
	 * 	An integer resource ID of a String[] holding the titles used by the expansion.</li>
	 * 	<li><b>com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID</b> -
	 * 	An integer resource ID of a String[] holding the descriptions used by the expansion.</li>
	 * 	<li><b>com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID</b> -
	 * 	An integer resource ID of a String[] holding the track types used by the expansion.</li>
	 * 	<li><b>com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME</b> -
	 * 	The local name of the playlist file to write the expanded playlist to,
	 * 	if SAVE_AFTER_EXPANDING is true.</li>
	 * 	<li><b>com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING
	 * 	</b> - A boolean, which if missing defaults to false. If true, the expanded
	 * 	playlist is written to the local file named by FILENAME.</li>
	 * </ul>
	 * 
	 * @see #PLAYLIST_EXPANDED
	 */
	public static final String ACTION_EXPAND = "com.selroren.dsfchgktjigbf.Audio288493.PlaylistManager.action.EXPAND";

	/**
	 * The broadcast that occurs when the playlist has been fully expanded as the
	 * result of an ACTION_EXPAND request.
	 * <br /><b>Extras returned:</b>
	 * <ul>
	 * 	<li><b>com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID</b> - The id
	 * 	of the expanded playlist</li>
	 * </ul>
	 * @see #ACTION_EXPAND
	 */
	public static final String PLAYLIST_EXPANDED = "com.selroren.dsfchgktjigbf.Audio288493.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * The action that cancels previously requested loading or expansion.
	 */
	public static final String ACTION_CANCEL = "com.selroren.dsfchgktjigbf.Audio288493.PlaylistManager.action.CANCEL";
	
	/**
	 * Extra holding the name of the playlist file.
	 */
	static final public String EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
	
	/**
	 * Extra for most broadcasts, placed with status, indicates how far the
	 * loading, expansion or saving has progressed, or if an error occurred.
	 */
	static final public String EXTRA_STATUS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
	
	/**
	 * Extra for the EXPAND action that indicates the resource identifier of the
	 * array of files used by the expansion.
	 */
	static final public String EXTRA_FILES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra for the EXPAND action that indicates the resource identifier of the
	 * array of descriptions used by the expansion.
	 */
	static final public String EXTRA_DESCRIPTIONS_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Extra for the EXPAND action that indicates the resource identifier of the
	 * array of track types used by the expansion.
	 */
	static final public String EXTRA_TRACK_TYPES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Extra for the EXPAND action that indicates if the expanded playlist must
	 * be saved or not after the expansion is completed. It's just a convenience
	 * so you don't need to send a separate SAVE action after the expansion if
	 * you know you want to do it.
	 * <br />Defaults to false (do not save expanded playlist).
	 */
	static final public String EXTRA_SAVE_AFTER_EXPANDING = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A Playlist object. Each time a playlist is loaded into this PlaylistManager,
	 * its data is rewritten, erasing the previous playlist data.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Stores loader object reference so the loading process can be accessed from
	 * elsewhere, for example to be ended immediately.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Stores expander object reference so the expansion process can be accessed from
	 * elsewhere, for example to be ended immediately.
	 */
	private volatile Playlist.PlaylistExpander expander;
				
	/**
	 * Indicates whether the service has been cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Indicates the current loader/expander status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returns the Playlist most recently loaded (and optionally expanded) by the
	 * PlaylistManager.
	 * @return The most recently loaded or expanded playlist, or null if there
	 * is none yet.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
    }

	/**
	 * Returns the current status of loading, saving or expanding a playlist,
	 * as stored in the shared preferences.
	 * 
	 * @param context The resource context calling readStatus.
	 * 
	 * @return A PlaylistStatus with the status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when the preferences file or the STATUS key is absent. valueOf
		// throws if the stored name no longer matches a PlaylistStatus constant.
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288493.PlaylistManager", 0);
		if (settings != null) {
			if (settings.contains("STATUS"))
				s = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	/**
	 * Replaces the shared playlist for every instance. The field is static, so the value survives
	 * this service being destroyed and recreated within the same process.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
	}
	
	/**
     * Saves a Playlist to a local file. On success it broadcasts SAVED,
     * otherwise it broadcasts an error.
     * @param playlist The playlist to save.
     * @param filename The name of the playlist file to write.
     */
	private void savePlaylist(Playlist playlist, String filename) {
    	// A null or empty filename, or a null playlist, skips the save and falls through to
    	// ERROR_SAVING with an error broadcast.
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
        	// A loader built from this playlist replaces any earlier loader reference. From then
        	// on, onDestroy and CANCEL act on this saving loader.
        	loader = new Playlist.PlaylistLoader(playlist);
        	
        	// Check loader object was created (it should)
        	if (loader != null) {
    	    	try {
	    			loader.save(this, filename);
	    			setStatus(PlaylistStatus.SAVED);
	    			// Notify the playlist has been saved
	    	    	Intent broadcastIntent = new Intent();
	    	    	broadcastIntent.setAction(SAVED);
	    	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    	    	sendBroadcast(broadcastIntent);
	    	    	// Returning here keeps the success path from reaching the ERROR_SAVING status
	    	    	// and error broadcast below.
	    	    	return;
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    			// setStatus() and broadcastError() are executed below, out of the if.
	    		}
        	}
    	}
    	// Reached when the arguments are invalid or when save threw IOException. The filename may
    	// be null, and broadcastError then omits it.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
	
	/**
	 * Sets the new status and stores it in the shared preferences so other
	 * elements in the app know the current status.
	 * @param newStatus The new status to set.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The in-memory field is updated first so broadcastError, which reads it, sees the new
		// value even if persisting fails.
		status = newStatus;
		SharedPreferences settings = 
				getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288493.PlaylistManager", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
		    	editor.putString("STATUS", newStatus.name());
		        // commit writes synchronously, so readStatus called from another component right
		        // afterwards sees the new value.
		        editor.commit();
			}
		}
	}
	
	/**
	 * Notifies an error while performing a PlaylistManager operation.
	 * The status must have been already set !!!
	 */
	private void broadcastError(String filename, String playlistId) {
    	// The broadcast carries the status set by the caller just before. This is why setStatus
    	// must always precede broadcastError.
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288493.PlaylistManager.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
    		broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Indicates if a playlist is currently being expanded.
	 * @see #readStatus(ContextWrapper)
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Indicates if a playlist is being loaded or expanded.
	 * @see #readStatus(ContextWrapper)
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Indicates if a playlist is being saved or expanded.
	 * @see #readStatus(ContextWrapper)
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
   /**
	 * Creates a PlaylistManager.
	 */
	public Audio288493_PlaylistManager() {
		super("Audio288493_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override 
    public void onDestroy() {
		// The saving is not cancelled once started
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}    	
		if (expander != null && (expander.isPending() ||expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
		
	/*
	 * Handle each request, depending on its action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// LOADING is persisted before validating the filename, so observers see LOADING
				// briefly even for requests that fail at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, a playlist file older than one day counts as stale. A value of 0
				// or less disables the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancellation flag, whether from this service, the loader or a stale
					// expander, turns the result into CANCELLED_LOADING, even if a playlist was
					// obtained.
					if (cancelled || (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Notify the playlist has been loaded 
				    	    	Intent broadcastIntent = new Intent();
				    	    	broadcastIntent.setAction(PLAYLIST_LOADED);
				    	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on a successful,
								// non-cancelled load. Failed loads keep the previous one.
								currentPlaylist = playlist;
				    	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    	    	sendBroadcast(broadcastIntent);
							}
						} else {
				        	// Signal that the playlist hasn't been loaded
	    	    			Intent broadcastIntent = new Intent();
	    	    			broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	    			// The status here is the one loadPlaylist set, for example STALE,
	    	    			// NOT_FOUND or ERROR_LOADING. Receivers can use it to tell the reasons
	    	    			// apart.
	    	    			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    	    	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    	    			sendBroadcast(broadcastIntent);
						}
			    	}
		    	} 
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever playlist was loaded last. Without a prior LOAD, it
				// ends in ERROR_EXPANDING with no id.
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null) {
					Playlist playlist;
					// The id is captured before expansion so error broadcasts can still name the
					// playlist when expansion returns null.
					String id = loadedPlaylist.id;
					// Missing resource ids default to 0. getStringArray throws
					// Resources.NotFoundException for id 0, so all four extras are effectively
					// required.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,  0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check. A SAVE_AFTER_EXPANDING request is then
					// honoured, and savePlaylist reports ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						playlist = null;
						return;
					} else {
						playlist = null;
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {
								// Files used by the expansion
								String fileNames[] = resources.getStringArray(filesResId);
								// Titles used by the expansion
								String trackNames[] = resources.getStringArray(titlesResId);
								// Descriptions used by the expansion
								String trackDescriptions[] = resources.getStringArray(descriptionsResId);
								// Types of tracks for each file
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								expander.description = loadedPlaylist.description;
								expander.author = loadedPlaylist.author;
								expander.sourceUrl = loadedPlaylist.sourceUrl;
								expander.category = loadedPlaylist.category;
								playlist = expander.expand(fileNames, trackNames, trackDescriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
			        	// Signal that the playlist has been expanded
				    	Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction(PLAYLIST_EXPANDED);
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// The expanded playlist replaces the loaded one before the broadcast is
				    	// sent, so receivers calling getCurrentPlaylist get the expanded version.
				    	currentPlaylist = playlist;
		    	    	broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		    			sendBroadcast(broadcastIntent);
		    			if (saveAfterExpanding) { 
		    				// The save runs after PLAYLIST_EXPANDED has been sent. Receivers can
		    				// see EXPANDED before the status moves to SAVING or SAVED.
		    				savePlaylist(playlist, filename);
		    			}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				final String filename;
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);				
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing here, it's served by onStartCommand() below
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here, on the main thread, because onHandleIntent runs requests one at
		// a time. A cancel queued there would only run after the work it targets.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// If loading and/or expansion is still taking place, interrupt it.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
	        // The cancel intent is still passed to super and queued. onHandleIntent ignores it
	        // when it comes up.
	        stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Loads a playlist using the loader. The loading process can be cancelled
     * with ACTION_CANCEL.
     * @param filename The name of the playlist file to load.
     * @param maxAgeMillisecs Determines the oldest (maximum) age the playlist file 
     * can have to be loaded; otherwise returns null. 
     * @return The loaded playlist, or null if it couldn't be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;

    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
			try {
				// The time is taken before loading, so a slow load does not inflate the computed
				// age.
				long currentTimeMillisecs = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or failed: no playlist is returned.
				} else {				
					// Age is measured against the loader's recorded time. For example, data
					// stamped 2 hours before the call gives 7,200,000 ms, which is under the
					// one-day default.
					long playlistAgeMillisecs = currentTimeMillisecs - loader.timestamp;

					// Timestamps in the future are also treated as stale, since a negative age
					// can't be trusted.
					if (maxAgeMillisecs > 0 &&
						(// A time in the future
						 playlistAgeMillisecs < 0 ||
						 // The file is too old
						 playlistAgeMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfE) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, and both
				// paths return null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}

    	return playlist;
    }
}
