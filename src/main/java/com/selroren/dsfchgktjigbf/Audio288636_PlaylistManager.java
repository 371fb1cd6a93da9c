/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome as a broadcast. setStatus writes each PlaylistStatus to private shared preferences, so
 * readStatus and the is... helpers can query it from other components. A loaded or expanded
 * playlist goes into the static currentPlaylist, which EXPAND and SAVE read, so EXPAND reports
 * ERROR_EXPANDING unless a LOAD or setCurrentPlaylist has filled it. CANCEL is caught in
 * onStartCommand on the main thread, which flags the service and the active loader or expander,
 * and onHandleIntent checks those flags after each long step.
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

public class Audio288636_PlaylistManager extends IntentService
{
	//*********** CONSTANTS *************
	private static final String ACTION_LOAD = "com.selroren.dsfchgktjigbf.Audio288636.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.selroren.dsfchgktjigbf.Audio288636.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.selroren.dsfchgktjigbf.Audio288636.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.selroren.dsfchgktjigbf.Audio288636.PlaylistManager.action.CANCEL";
	/**
	 * The status broadcasts form a family of actions built by adding suffixes to this base, so
	 * receivers can match each outcome exactly.
	 */
	private static final String PLAYLIST_MANAGER_BROADCAST = "com.selroren.dsfchgktjigbf.Audio288636.PlaylistManager.broadcast";
	private static final String PLAYLIST_MANAGER_ERROR_BROADCAST = PLAYLIST_MANAGER_BROADCAST + ".ERROR";
	private static final String PLAYLIST_MANAGER_PLAYLIST_BROADCAST = PLAYLIST_MANAGER_BROADCAST + ".PLAYLIST";
	private static final String PLAYLIST_MANAGER_PLAYLIST_LOADED_BROADCAST = PLAYLIST_MANAGER_PLAYLIST_BROADCAST + "_LOADED";
	private static final String PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED_BROADCAST = PLAYLIST_MANAGER_PLAYLIST_BROADCAST + "_NOT_LOADED";
	private static final String PLAYLIST_MANAGER_PLAYLIST_EXPANDED_BROADCAST = PLAYLIST_MANAGER_PLAYLIST_BROADCAST + "_EXPANDED";
	private static final String PLAYLIST_MANAGER_PLAYLIST_SAVED_BROADCAST = PLAYLIST_MANAGER_PLAYLIST_BROADCAST + "_SAVED";
	private static final String EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";	
	private static final String EXTRA_FILES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	/**
	 * When this extra is absent, onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Name of the private preferences file that holds the last status, so other components can
	 * read it through readStatus.
	 */
	static private final String MANAGER_PREFERENCES = "com.selroren.dsfchgktjigbf.Audio288636.PlaylistManager";

	//*********** STATIC MEMBERS ***********
	private static Playlist currentPlaylist;
	
	//***********  MEMBERS ***********
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * loader and expander are volatile because onStartCommand and onDestroy read and cancel them
	 * on the main thread while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request and never cleared in this class, so it stays true for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; error and not-loaded broadcasts send its name as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared by every instance and outlives a single service run.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = context.getSharedPreferences(MANAGER_PREFERENCES, Context.MODE_PRIVATE);	
    	if(preferences != null && preferences.contains("STATUS"))
    		result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));	
    	return result;
	}

	/**
	 * Reads the persisted status, so it reflects the last step written even after the service has
	 * stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Audio288636_PlaylistManager() {
		super("Audio288636_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}
	@Override
	public void onDestroy() {
		// A loader that is saving is left to run while status is SAVING, so a save is not
		// interrupted; other loads or saves are marked cancelled.
		if(this.status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && (expander.isRunning()	|| expander.isPending())) 
			expander.cancel();
		super.onDestroy();
	}
	/**
	 * commit writes synchronously, so the status is stored before any broadcast that follows it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	SharedPreferences preferences = getSharedPreferences(MANAGER_PREFERENCES, Context.MODE_PRIVATE);	    	
    	if(preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();	    		
    		if(editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
	}
	/**
	 * Receivers tell failures apart by EXTRA_STATUS; the filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistError = new Intent();
		playlistError.setAction(PLAYLIST_MANAGER_ERROR_BROADCAST);
		playlistError.addCategory(Intent.CATEGORY_DEFAULT);
		playlistError.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			playlistError.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			playlistError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(playlistError);			
	}
	/**
	 * Returns null when the file is stale, not found, unreadable, or the loader was cancelled or
	 * failed; in those last two cases status is left as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader == null)
			return result;
		try {
			// now is taken before load, so age is measured from when the request started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if(!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				// Example: with maxAge 86,400,000 and a timestamp two hours old, age is 7,200,000
				// and the playlist is fresh; a timestamp in the future gives a negative age and
				// counts as stale; maxAge of zero or less turns the check off.
				if(maxAge > 0 && (age < 0 || age > maxAge)) {
					// playlist is too old
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// The playlist is only read once the age check passes, so a stale file yields
					// null.
					result = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast; success returns early after the SAVED broadcast; an IOException falls through to
	 * the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field so onDestroy and a cancel request can reach it.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);					
				Intent playlistSaved = new Intent();
				playlistSaved.setAction(PLAYLIST_MANAGER_PLAYLIST_SAVED_BROADCAST);
				playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSaved.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(playlistSaved);						
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, before it is queued, so a CANCEL
	 * takes effect while the worker is still busy; the intent still goes to super and reaches
	 * onHandleIntent, where CANCEL does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 60·60·1000·24 = 86,400,000 ms, one day, which still fits in an
				// int before widening to long.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 1000 * 24);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);					
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loading, so a cancel that arrives during the load discards even a
				// playlist that loaded.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);					
					broadcastError(filename, null);
					return;
				}
				// A null result goes out as NOT_LOADED with the status that explains it, such as
				// STALE, NOT_FOUND or ERROR_LOADING.
				if(playlist != null) {
					Intent playlistLoaded = new Intent();
					playlistLoaded.setAction(PLAYLIST_MANAGER_PLAYLIST_LOADED_BROADCAST);
					playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast so receivers can fetch it
					// through getCurrentPlaylist.
					currentPlaylist = playlist;
					playlistLoaded.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(playlistLoaded);					
				}
				else {
					Intent playlistNotLoaded = new Intent();
					playlistNotLoaded.setAction(PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED_BROADCAST);
					playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);					
					sendBroadcast(playlistNotLoaded);					
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);					
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// Resource IDs default to 0, which is not a valid resource, so getStringArray
				// below throws when an extra is missing.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// A null filename still passes this test, so save can be true; savePlaylist then
				// rejects the null name with ERROR_SAVING.
				if(!"".equals(filename)) 
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedList = null;
				// A cancel already received skips building the expander at all.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
					broadcastError(null, playlist.id);
					return;
				}
				else {				
					Resources resources = getResources();
					if(resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.sourceUrl);
						if(expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copies timestamp, extra and sourceUrl from the source playlist so
							// the expanded list keeps them.
							expander.timestamp = playlist.timestamp;
							expander.extra = playlist.extra;
							expander.sourceUrl = playlist.sourceUrl;
							expandedList = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked before the null test, so a cancelled expand reports CANCELLED_EXPANDING
				// rather than ERROR_EXPANDING.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
					broadcastError(null, playlistId);
					return;
				}
				if(expandedList == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);					
					broadcastError(null, playlistId);
					return;
				}
				setStatus(PlaylistStatus.EXPANDED);
				Intent playlistExpanded = new Intent();
				playlistExpanded.setAction(PLAYLIST_MANAGER_PLAYLIST_EXPANDED_BROADCAST);
				playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
				// Receivers see EXPANDED first and then, if saving was asked for, SAVED or an
				// error broadcast.
				currentPlaylist = expandedList;
				playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
				sendBroadcast(playlistExpanded);					
				if(save) {
					savePlaylist(expandedList, filename);					
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; with a null currentPlaylist it ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);					
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}


}
