/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by a broadcast with category DEFAULT. The latest loaded or expanded
 * playlist sits in a static field that receivers read through getCurrentPlaylist. Every step of
 * progress goes through writeStatus into both the status field and a private preferences file, so
 * the static readStatus helpers work without a service instance. Cancel requests are caught in
 * onStartCommand, which flags them, cancels the live loader or expander and stops the service.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.selroren.dsfchgktjigbf.Playlist.PlaylistExpander;
import com.selroren.dsfchgktjigbf.Playlist.PlaylistLoader;
import com.selroren.dsfchgktjigbf.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio288606_PlaylistManager extends IntentService {
	
	// constants	
	private static final String RAW_PACKAGE = "com.selroren.dsfchgktjigbf";
	private static final String RAW_PREFIX = "Audio288606";	
	private static final String INTERNAL_PREFIX = RAW_PREFIX + ".PlaylistManager";	
	private static final String EXTERNAL_PREFIX = RAW_PACKAGE + "." + INTERNAL_PREFIX;	
	private static final String EXTRA_PREFIX = RAW_PACKAGE + ".PlaylistManager"; // extra keys carry no RAW_PREFIX
	/**
	 * Actions and broadcasts resolve to names such as
	 * com.selroren.dsfchgktjigbf.Audio288606.PlaylistManager.action.LOAD, while extras lack the
	 * Audio288606 part.
	 */
	public static final String ACTION_LOAD = EXTERNAL_PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = EXTERNAL_PREFIX + ".action.EXPAND";
	public static final String ACTION_SAVE = EXTERNAL_PREFIX + ".action.SAVE";
	public static final String ACTION_CANCEL = EXTERNAL_PREFIX + ".action.CANCEL";		
	public static final String BROADCAST_NOT_LOADED = EXTERNAL_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_LOADED = EXTERNAL_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_EXPANDED = EXTERNAL_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED = EXTERNAL_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = EXTERNAL_PREFIX + ".broadcast.ERROR";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";	
	/**
	 * readStatus opens this same file name, so a status written by the service is visible to any
	 * context of the app.
	 */
	public static final String PREFS = EXTERNAL_PREFIX; // filename for Preferences XML
	private static final String PREFS_STATUS = "STATUS"; // property name for Preferences

	// fields
	private static Playlist currentPlaylist; // last loaded or expanded playlist
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // current Playlist status
	private volatile boolean cancelled; // current Load or Expand cancelled
	/**
	 * Replaced by each load, save and expand, so a cancel reaches whichever operation ran last.
	 */
	private volatile PlaylistLoader playlistStore; // Playlist loading or saving
	private volatile PlaylistExpander expander; // Playlist expanding

	public Audio288606_PlaylistManager() {
		super("Audio288606_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the file or the STATUS key is absent; otherwise valueOf maps back the
	 * name() string that writeStatus stores.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus _status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS, Context.MODE_PRIVATE);;
		if ((prefs != null) && (prefs.contains(PREFS_STATUS))) {
			_status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return _status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus _status = readStatus(context);
		return ((_status == PlaylistStatus.LOADING) || (_status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus _status = readStatus(context);
		return ((_status == PlaylistStatus.SAVING) || (_status == PlaylistStatus.EXPANDING));
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate(); // mandatory
	}

	@Override
	public void onDestroy() {
		// cancel loading or saving as needed
		if (status != PlaylistStatus.SAVING) {
			if ((this.playlistStore != null)
					&& ((this.playlistStore.isPending()) || (this.playlistStore.isRunning()))) {
				// Loader cancellation is done by setting its state field directly.
				this.playlistStore.state = LoaderState.CANCELLED;
			}
		}
		// cancel expanding as needed
		if ((this.expander != null) && ((this.expander.isPending()) || 
				(this.expander.isRunning()))) {
			this.expander.cancel();					
		}		
		super.onDestroy(); // mandatory
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = null;
		String action = null;
		Resources resources = null;
		boolean savePlaylist = false;
		int filesResId = 0;
		int titlesResId = 0;
		int descriptionsResId = 0;
		int trackTypesResId = 0;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename is checked, so a missing or empty name
				// moves the status from LOADING to ERROR_LOADING.
				this.writeStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default 24 * 3600 * 1000 = 86,400,000 ms is computed as an int, which fits,
				// then widened to long.
				long maxFileAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						24 * 3600 * 1000); // one day by default
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = this.loadPlaylist(filename,
							maxFileAgeMilliSecs);
					// Cancellation is checked before the result, so a cancel from the flag, the
					// loader or an expander left from an earlier expand reports CANCELLED_LOADING
					// even when a playlist came back.
					if ((cancelled) || 
							((this.playlistStore != null) && (this.playlistStore
							.isCancelled())) || 
							((this.expander != null) && (this.expander
							.isCancelled()))) {	
						this.writeStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);	
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist travels through the static field, set before the
							// broadcast so receivers calling getCurrentPlaylist see it; the intent
							// carries only the filename, and the status stays FRESH as
							// loadPlaylist set it.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(loadedIntent);
						} 
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING from
						// loadPlaylist, or still LOADING if the loader reported failure without
						// throwing.
						notLoadedIntent.putExtra(EXTRA_STATUS, 
								this.status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(notLoadedIntent);		
					}
				} else { // filename is null or ""
					this.writeStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.writeStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String newId = currentPlaylist.id;
					// All four resource IDs are needed, since each array is read with
					// getStringArray and the default 0 is not a valid resource ID.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);				
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);				
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check and may still request a save, which
					// savePlaylist then rejects with ERROR_SAVING.
					if (!"".equals(filename)) {
						savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					// A cancel flagged before expansion starts ends the request here with
					// CANCELLED_EXPANDING and the playlist id.
					if (cancelled) {
						
						this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, newId);
						return;
					} else if (currentPlaylist != null) {
						resources = this.getResources();
						if (resources != null) {
							this.expander = new PlaylistExpander(currentPlaylist.id,
									currentPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The expander is built from id and title only, so these copies
								// keep the source playlist's folder, extra, timestamp and version
								// in the expanded one.
								expander.folder = currentPlaylist.folder;
								expander.extra = currentPlaylist.extra;
								expander.timestamp = currentPlaylist.timestamp;
								expander.version = currentPlaylist.version;
								expandedPlaylist = expander.expand(files, titles,
									descriptions, trackTypes).build();
							}
						}
					}
					if ((this.expander != null) && (this.expander.isCancelled())) { // cancelled
						this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, newId);					
					} else if (expandedPlaylist != null) {
						this.writeStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent
									.setAction(BROADCAST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with load, the static field is set before the broadcast, which
							// carries only the playlist id.
							Audio288606_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							this.sendBroadcast(expandedIntent);
						}
						// Saving runs inside the same request, so status goes EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (savePlaylist) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else { // expandedPlaylist null
						
						this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, newId);					
					}
				} else { // currentPlaylist null means expansion not possible
					this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.writeStatus(PlaylistStatus.SAVING);	
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist; a null playlist or a null or empty filename
				// ends in ERROR_SAVING.
				this.savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation of load or expand done in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
	 * cancel can reach the operation the worker is busy with.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
				
	        	// interrupt pending load or expand
				this.cancelled = true;
				if (this.playlistStore != null) {
					this.playlistStore.state = LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();					
				}
				this.stopSelf();
	        }
	    }
        return super.onStartCommand(intent, flags, startId);
    }	

	/**
	 * Each call makes a new loader and stores it in playlistStore so a cancel can reach it;
	 * returns null for every outcome except FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAgeMilliSecs) {
		Playlist playlist = null; // return value
		this.playlistStore = new PlaylistLoader();
		if (this.playlistStore != null) {
			try {
				// Age is measured from the start of the load: with max age 86,400,000 and a file
				// timestamp 90,000,000 ms earlier, age 90,000,000 exceeds the limit, giving STALE
				// and null.
				long loadTimestamp = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				if ((!this.playlistStore.isCancelled()) && (!this.playlistStore.hasFailed())) {
					// if file loaded with success
					long fileAgeMilliSecs = loadTimestamp
							- this.playlistStore.timestamp;
					// Zero or a negative max age accepts a file of any age.
					if (maxFileAgeMilliSecs <= 0) { // bypassing age check
						playlist = this.playlistStore.read(this);
						
						this.writeStatus(PlaylistStatus.FRESH);
					} else {
						if ((fileAgeMilliSecs < 0)
								|| (fileAgeMilliSecs > maxFileAgeMilliSecs)) {
							// loaded file was timestamped in the future
							// or file modification timestamp exceeds age
							// constraint
							
							this.writeStatus(PlaylistStatus.STALE);
						} else {
							// age is within acceptable bounds
							playlist = this.playlistStore.read(this);
							
							this.writeStatus(PlaylistStatus.FRESH);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it is caught first to
				// report NOT_FOUND.
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename; otherwise wraps the playlist in a new
	 * loader in playlistStore, which onDestroy leaves running because the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null)
				|| ("".equals(filename))) {
			this.writeStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else {
			this.writeStatus(PlaylistStatus.SAVING);
			this.playlistStore = new PlaylistLoader(playlist);
			if (this.playlistStore != null) {
			try {
				this.playlistStore.save(this, filename);
				// SAVED is written before the broadcast so receivers reading the status see the
				// final value.
				this.writeStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				this.sendBroadcast(savedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				this.writeStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
		}
	}

	/**
	 * The status sent is the current field value, so each caller writes the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(errorIntent);
	}

	/**
	 * The field serves this service's broadcasts; commit writes synchronously, so the stored value
	 * is in place before the caller's next broadcast.
	 */
	private void writeStatus(PlaylistStatus _status) {
		this.status = _status;
		SharedPreferences prefs = this.getSharedPreferences(
				PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, _status.name());
				editor.commit();
			}
		}
	}
}
