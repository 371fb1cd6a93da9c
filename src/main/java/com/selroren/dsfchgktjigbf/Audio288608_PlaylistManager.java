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
 * Loads, expands and saves the playlist in the background. Loading, expansion and saving can be cancelled, and the
 * current {@link PlaylistStatus status} of the Playlist Manager is stored in the {@literal SharedPreferences}.
 */
public class Audio288608_PlaylistManager extends IntentService {

	/**
	 * The one and only static instance of the playlist held in memory.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * The task that currently loads or saves the playlist file.
	 */
	private volatile Playlist.PlaylistLoader storageTask;

	/**
	 * The cancellable playlist expander.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
    /**
     * Set when the user has cancelled the Playlist Manager's work.
     */
    private volatile boolean cancelled;
	
	/**
     * The current status of the Playlist Manager, also persisted in the {@literal SharedPreferences}.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio288608_PlaylistManager() {
		// IntentService uses this name for its worker thread; every intent is handled there one at
		// a time, in arrival order.
		super(Audio288608_PlaylistManager.class.getSimpleName());		
	}

	
	/**
	 * Returns the current, statically-loaded instance of the {@link Playlist}.
	 *
	 * @return the current, statically-loaded instance of the {@link Playlist}
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	
	/**
	 * Loads a playlist from internal storage, unless the saved file is older than the maximum age.
	 * 
	 * @param filename - the name of the playlist to load from internal storage.
	 * @param maxAgeMillis - the maximum age of the saved playlist in milliseconds
	 * @return - the {@link Playlist} if it successfully loaded otherwise null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		storageTask = new Playlist.PlaylistLoader();
		if (storageTask != null) {
			try {
				long now = System.currentTimeMillis();
				storageTask.load(this, filename);	// opens the file and reads its timestamp
				// The age check and read only happen when open left the loader neither cancelled
				// nor in error; otherwise null is returned and the status stays as it was before
				// the call.
				if (!storageTask.isCancelled() && !storageTask.hasFailed()) {
					long diff = now - storageTask.timestamp;
					// A maxAgeMillis of zero or less turns off the age check. A negative diff
					// means the file's timestamp is in the future, which also counts as stale. For
					// example, a file saved 25 hours ago against the 86400000 ms (24 hour) default
					// is STALE and is not read.
					if ((maxAgeMillis > 0) && ((diff < 0) || (diff > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = storageTask.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return newPlaylist;
	}
	
	
	/**
	 * Reads the current status of the Playlist Manager from the {@code SharedPreferences}.
	 * 
	 * @param cw - the calling context
	 * @return - the current {@link PlaylistStatus status} of Playlist Manager methods
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				// valueOf throws if the stored name no longer matches a PlaylistStatus constant,
				// so renaming an enum value breaks reading statuses persisted by older runs.
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));		
			}
		}
		return status;
	}
	
	/**
	 * Sets the internal static instance of the playlist to the {@link Playlist} object passed.
	 *
	 * @param playlist - the new internal, statically-loaded instance of the {@link Playlist}
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	
	/**
	 * Saves the playlist passed to internal storage and broadcasts the result.
	 *
	 * @param playlist - the {@link Playlist} object to save to file for later use
	 * @param filename - the name of the playlist to save to internal storage 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null filename or empty filename falls through to ERROR_SAVING and an
		// error broadcast without touching storage.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			storageTask = new Playlist.PlaylistLoader(playlist);
			if (storageTask == null) {
				return;
			}
			try {
				storageTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} 
		} 
		// Reached both on invalid arguments and after an IOException from save, since the success
		// path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
    /**
     * Stores the current state of the playlist manager's operations - loading, expansion and saving - in this
     * instance and in the {@code SharedPreferences}.
     * 
     * @param status - the {@link PlaylistStatus} to set. 
     */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so other components calling readStatus see the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}
	

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it is at call time, so callers set the specific error status
		// before broadcasting.
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	
	/**
	 * Checks the stored status of the {@link Playlist} managed by this {@link Audio288608_PlaylistManager}.
	 * 
	 * @param cw - the context to access preferences with. 
	 * @return true if playlist expansion is currently in progress.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Checks the stored status of the {@link Playlist} managed by this {@link Audio288608_PlaylistManager}.
	 * 
	 * @param cw - the context to access preferences with. 
	 * @return true if playlist loading or expansion is currently in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
	}
	
	
	/**
	 * Checks the stored status of the {@link Playlist} managed by this {@link Audio288608_PlaylistManager}.
	 * 
	 * @param cw - the context to access preferences with. 
	 * @return true if playlist saving or expansion is currently in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy() {
		// a save in progress is left to finish
		if ((status != PlaylistStatus.SAVING) && (storageTask != null) && 
			(storageTask.isPending() || storageTask.isRunning())) {
			storageTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000); // 1 day default
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A loader that reports cancelled after loadPlaylist counts as cancelled,
					// because cancellation sets its state to CANCELLED.
					if (cancelled || ((storageTask != null) && (storageTask.isCancelled())) || 
						((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
			
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast is sent, so
							// receivers calling getPlaylist see the new one.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, so
						// receivers can tell why nothing was loaded.
						broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if ("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist existingPl = loadedPlaylist;
				String playlistId = null;
				
				if (existingPl != null) {
					playlistId = existingPl.id;
				
					int filesRes = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesRes = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrRes = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesRes = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");	// (optional) file to save the expanded playlist to
					// A missing filename is null, not "", so it passes this check; savePlaylist
					// then rejects it with ERROR_SAVING.
					boolean save = (!"".equals(filename) && (intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
					
					Resources res;
					Playlist expPlaylist = null;
	
					if (cancelled) { // cancelled by the user: skip the expansion
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPl.id);	
					} else if (existingPl != null) {
			
						if ((res = getResources()) != null) {							
							if ((expander = new Playlist.PlaylistExpander(existingPl.id, existingPl.title)) != null) {
								// Each extra defaults to 0, which is not a valid resource ID, so
								// getStringArray throws if the intent leaves one out.
								String[] filesResTracks = res.getStringArray(filesRes), 
										  titlesResTracks = res.getStringArray(titlesRes),
										  descrResTracks = res.getStringArray(descrRes),
										  trackTypesResTracks = res.getStringArray(trackTypesRes);
	
								expander.author = existingPl.author;
								expander.info = existingPl.info;
								expander.description = existingPl.description;
								expander.image = existingPl.image;
								expPlaylist = expander.expand(filesResTracks, titlesResTracks, descrResTracks, trackTypesResTracks).build();
							}
						}
					} 					
					
					// Checked after build so that a cancel arriving during addTracks overrides any
					// partial result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);	
					} else if (expPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expPlaylist != null) {
			
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the in-memory one before
							// PLAYLIST_EXPANDED goes out, and before any save.
							loadedPlaylist = expPlaylist;
							broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", expPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (save) { // save the expanded playlist if the intent asked for it
							savePlaylist(expPlaylist, filename);
						}
					} else if (!cancelled) { 
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);	
					} 
				} else { // no playlist in memory to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);	
				}
				
			} else if ("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME"));
				
			} else if ("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, unlike onHandleIntent, so a cancel takes effect while a queued
		// LOAD, EXPAND or SAVE is still being handled.
		if ((intent != null) && ("com.selroren.dsfchgktjigbf.Audio288608.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			// volatile makes the flag visible to the worker thread running onHandleIntent.
			cancelled = true; // so that other threads can keep tabs on it
			if (storageTask != null) {
				storageTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
