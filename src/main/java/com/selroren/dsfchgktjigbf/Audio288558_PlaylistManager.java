/*
 * A background IntentService that loads, expands and saves a playlist, handling one queued intent
 * at a time on a worker thread. LOAD reads a file through a Playlist.PlaylistLoader and checks its
 * age against a TTL. EXPAND builds a new playlist from four string-array resources around the
 * current playlist's metadata. SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in shared preferences, where the static helpers read it, and
 * reports its outcome by broadcast. CANCEL is acted on in onStartCommand on the main thread, which
 * flags and cancels the active loader or expander and stops the service.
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

public class Audio288558_PlaylistManager extends IntentService {
	/**
	 * Written only by setStatus; volatile because onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;;
	/**
	 * Static, so the playlist outlives any single service instance; LOAD and EXPAND replace it on
	 * success, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader, whether it is loading or saving, so onStartCommand and
	 * onDestroy can cancel it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	

	public Audio288558_PlaylistManager() {
		super("Audio288558_PlaylistManager");
	}
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * Returns PlaylistManager's current status.
	 * @param context A ContextWrapper used to check status stored under shared preferences.
	 * @return PlaylistStatus status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager", Context.MODE_PRIVATE);
		
		// Uses the same preferences file and key that setStatus writes, and an absent key leaves
		// UNKNOWN; valueOf throws IllegalArgumentException if the stored string is not a constant
		// name.
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	/**
	 * Loads playlist from a local file.
	 * @param filename String
	 * @param ttl used to determine whether data should be reloaded.
	 * @return Playlist or null if an error occurred.
	 */
	private Playlist loadPlaylist(String filename, long ttl) {
		Playlist result = null;
		// Assigned to the field before load starts so a concurrent CANCEL can reach this loader.
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Age is measured from the moment the load started, not from when it finished.
				final long loadTime = System.currentTimeMillis();
				storage.load(this, filename);
				
				// A cancelled or failed load sets no status here and returns null, so the status
				// stays as the caller left it (LOADING).
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long age = loadTime - storage.timestamp;
					// A ttl of zero or less turns the check off. For example, with ttl 86400000
					// and a timestamp 90000000 ms before loadTime, age exceeds ttl and the result
					// is STALE with null returned; a timestamp in the future gives a negative age,
					// which is also stale.
					if (ttl > 0 && (age < 0 || age > ttl)) {
						// Cached data is stale.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Playlist loaded successfully. Create Playlist object from loaded data.
						result = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	/**
	 * Saves playlist to the specified file.
	 * @param playlist Playlist to be saved.
	 * @param filename String
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
		// broadcast, and nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the field; while status is SAVING, onDestroy leaves this loader alone.
		storage = new Playlist.PlaylistLoader(playlist);
		
		if (storage == null) return;
		
		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent bcast = new Intent();
			bcast.setAction("com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager.broadcast.PLAYLIST_SAVED");
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			bcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(bcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Stores the current PlaylistManager condition to shared preferences.
	 * @param status a PlaylistStatus enum value.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is updated first, so broadcastError, which reads it, reports this value.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				"com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus called from elsewhere sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status, so callers call setStatus first; filename and
	 * playlist id are attached only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent bcast = new Intent();
		bcast.setAction("com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS",status.name());
		if (filename != null) bcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename); 
		if (playlistId != null) bcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(bcast);
	}
	
	/**
	 * These helpers read the persisted value, so they report the last status written, not whether
	 * a worker is actually running.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent is ignored and no status is written.
		if (intent == null) return;
		final String action = intent.getAction();
		String filename, playlistId;
		
		if ("com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
			// Optional ttl milliseconds.
			long ttl = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, ttl);
				// In case the user cancelled while loading.
				if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent bcast = new Intent();
						bcast.setAction("com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager.broadcast.PLAYLIST_LOADED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Make the loaded data the current playlist.
						currentPlaylist = playlist;
						bcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bcast);
					}
				} else {
					// The attached status tells why: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
					// if the loader failed without throwing.
					final Intent bcast = new Intent();
					bcast.setAction("com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
					bcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bcast);
				}
			}
		} else if ("com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Snapshot, so a LOAD or EXPAND that replaces currentPlaylist cannot affect this run.
			final Playlist tmpPlaylist = currentPlaylist; // in case of change before process is finished.
			if (tmpPlaylist != null) {
				playlistId = tmpPlaylist.id;
				// All four ids must name existing string-array resources, and 0 is the value when
				// the extra is absent.
				int filesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				// Save playlist immediately after expansion has finished. 
				boolean autoSave = !"".equals(filename) &&
						intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist result = null;
				
				// Read once, so the report below matches the branch taken here even if CANCEL
				// arrives meanwhile.
				final boolean cancelledEarly = cancelled;
				if (cancelledEarly) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, tmpPlaylist.id);
				} else if (tmpPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(tmpPlaylist.id, tmpPlaylist.title);
						if (expander != null) {
							
							String[] files, titles, descriptions, trackTypes;
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							// Set additional properties. 
							expander.sourceUrl = tmpPlaylist.sourceUrl;
							expander.description = tmpPlaylist.description;
							expander.image = tmpPlaylist.image;
							expander.extra = tmpPlaylist.extra;
							result = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (cancelledEarly) {
					// Already reported above.
				} else if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (result != null) {
						final Intent bcast = new Intent();
						bcast.setAction("com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Make newly expanded Playlist the current playlist.
						currentPlaylist = result;
						bcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", result.id);
						sendBroadcast(bcast);
					}
					if (autoSave) savePlaylist(result, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// With no current playlist there is nothing to expand, and the error broadcast
				// carries neither filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING if currentPlaylist is null.
			setStatus(PlaylistStatus.SAVING);
			filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ("com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}


	@Override
	public void onDestroy() {
		// Stop or cancel load or expand operation.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		
		super.onDestroy();
	}
	
    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
    	// A null intent goes straight to the superclass without a cancel check.
    	if (intent == null) return super.onStartCommand(intent, flags, startId); 
    	
    	// This runs on the main thread as soon as CANCEL arrives, unlike onHandleIntent, so it can
    	// stop work the worker thread is doing; the intent is still passed to super and later
    	// reaches the empty CANCEL branch.
    	if ("com.selroren.dsfchgktjigbf.Audio288558.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
