/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: LOAD reads a stored
 * playlist, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the
 * current playlist to a file. Loaded or expanded results go into the static currentPlaylist, which
 * other components read through getCurrentPlaylist. Every step records a PlaylistStatus in
 * SharedPreferences through setStatus, so readStatus and the isXxx helpers can report progress
 * from outside the service. Results and failures are reported as broadcasts whose extras carry the
 * filename, playlist id or status name. A CANCEL intent is handled in onStartCommand on the main
 * thread, so it can flag the running loader or expander while onHandleIntent is busy.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio288452_PlaylistManager extends IntentService {
	/**
	 * Set by onStartCommand on the main thread and read by the worker thread, so it is volatile.
	 * Once true it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields, not locals, so onStartCommand and onDestroy can reach the job that is
	 * currently in flight and cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status passed to setStatus. Error broadcasts put this value in
	 * their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared across service instances and callers through the static accessors. LOAD and EXPAND
	 * replace it only on success.
	 */
	private static Playlist currentPlaylist;

	public Audio288452_PlaylistManager() {
		super("Audio288452_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null with status STALE, NOT_FOUND or ERROR_LOADING when those cases occur. On loader
	 * cancel or failure it returns null and leaves the status the caller set, LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxStaleAge) {
		Playlist loadedPlaylist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return null;
		}

		try {
			// The age is measured from the moment before loading starts, so time spent in load
			// does not count toward staleness.
			long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				return null;
			}
			long loadedFileAge = now - this.loader.timestamp;
			// A maxStaleAge of zero or less turns the check off. Example: with the one-day default
			// of 86400000 ms, a file stamped two days ago has age 172800000 and is STALE. A
			// timestamp in the future gives a negative age and is also STALE.
			if (maxStaleAge > 0 && (loadedFileAge < 0 || loadedFileAge > maxStaleAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			loadedPlaylist = this.loader.read(this);
			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Uses the same preferences file and key
	 * that setStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		// Both a null and an empty filename are rejected here. The error broadcast then carries
		// the filename only if it is non-null.
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlistToSave);
		if (this.loader == null) {
			return;
		}

		try {
			this.loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction("com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(playlistSavedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so the stored status is in place before any broadcast that
	 * follows the call.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Receivers tell failures apart by the STATUS extra. The filename and playlist id are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			errorIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a loader that is running or pending is marked
		// cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can deliver a null intent, and that case is skipped.
		if (intent == null) {
			return;
		}
		
		final String actionLoad = "com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager.action.LOAD";
		final String actionExpand = "com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager.action.EXPAND";
		final String actionSave = "com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager.action.SAVE";
		final String actionCancel = "com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager.action.CANCEL";
		
		final String broadcastPlaylistLoaded = "com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager.broadcast.PLAYLIST_LOADED";
		final String broadcastPlaylistExpanded = "com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		
		String mAction = intent.getAction();
		if (actionLoad.equals(mAction)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
			// The stale limit defaults to 86400000 ms, one day, when the extra is absent.
			long maxStaleAge = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist loadedPlaylist = loadPlaylist(filename, maxStaleAge);
			// Cancellation is checked before the null result. A cancelled load therefore reports
			// CANCELLED_LOADING through the error broadcast, not PLAYLIST_NOT_LOADED.
			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null here covers STALE, NOT_FOUND, ERROR_LOADING and a loader failure, which
			// leaves the status at LOADING. The STATUS extra lets receivers tell these apart.
			if (loadedPlaylist == null) {
				Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction("com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistNotLoadedIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", this.status.name());
				playlistNotLoadedIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(playlistNotLoadedIntent);
				
				return;
			}
			if (loadedPlaylist != null) {
				Intent playlistLoadedIntent = new Intent();
				playlistLoadedIntent.setAction(broadcastPlaylistLoaded);
				playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist is stored before the broadcast, so receivers can read it through
				// getCurrentPlaylist.
				currentPlaylist = loadedPlaylist;
				playlistLoadedIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(playlistLoadedIntent);
			}
		} else if (actionExpand.equals(mAction)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			// Expansion works on whatever LOAD or setCurrentPlaylist last stored. Without one
			// there is nothing to expand.
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlistToExpand.id;

			// Each resource id defaults to 0 when its extra is absent.
			int filesId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filenameSaveAfterExpand = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
			// Auto-save needs both a non-empty filename and the SAVE_AFTER_EXPANDING flag. A null
			// filename passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean autoSave = (!"".equals(filenameSaveAfterExpand)
					&& intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			
			// A CANCEL that arrived before this point stops the job before any resources are read.
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (playlistToExpand != null) {
				Resources res = getResources();
				if (res != null) {
					this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
					if (this.expander != null) {
						String[] files = res.getStringArray(filesId);
						String[] titles = res.getStringArray(titlesId);
						String[] descriptions = res.getStringArray(descriptionsId);
						String[] trackTypes = res.getStringArray(trackTypesId);
						this.expander.author = playlistToExpand.author;
						this.expander.info = playlistToExpand.info;
						this.expander.description = playlistToExpand.description;
						this.expander.image = playlistToExpand.image;
						expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes)
							.build();
					}
				}
			}
			// Checked after expand returns, so a cancel during expansion reports
			// CANCELLED_EXPANDING rather than a generic error.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);
			if (expandedPlaylist != null) {
				Intent playlistExpandedIntent = new Intent();
				playlistExpandedIntent.setAction(broadcastPlaylistExpanded);
				playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the current one before the broadcast and before
				// the optional save.
				currentPlaylist = expandedPlaylist;
				playlistExpandedIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				sendBroadcast(playlistExpandedIntent);
			}
			// The save runs only after EXPANDED has been broadcast. Its own SAVED or error
			// broadcast follows.
			if (autoSave) {
				savePlaylist(expandedPlaylist, filenameSaveAfterExpand);
			}
		} else if (actionSave.equals(mAction)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME"));
		} else if (actionCancel.equals(mAction)) {
			/* cancelling is handled in onStartCommand */
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. This lets CANCEL
		// reach a job that onHandleIntent is still running. stopSelf then ends the service, and
		// onDestroy cancels any remaining pending work.
		if (intent != null && "com.selroren.dsfchgktjigbf.Audio288452.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
