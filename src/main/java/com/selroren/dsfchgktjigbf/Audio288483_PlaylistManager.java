/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread and
 * reports each outcome by broadcast. onHandleIntent picks the work by action. LOAD reads a file
 * through a PlaylistLoader and checks its age. EXPAND builds a new playlist from four string-array
 * resources plus the current playlist's metadata. SAVE writes the current playlist. Every status
 * change goes through setStatus, which also persists it so the static helpers can read it from
 * other components. CANCEL is caught in onStartCommand, on the main thread before queueing, and
 * sets flags that the worker checks after each step.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio288483_PlaylistManager extends IntentService {
	public static final String SHARED_PREFS_NAME = "com.selroren.dsfchgktjigbf.Audio288483.PlaylistManager";
	
	public static final String ACTION_LOAD = "com.selroren.dsfchgktjigbf.Audio288483.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.selroren.dsfchgktjigbf.Audio288483.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.selroren.dsfchgktjigbf.Audio288483.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.selroren.dsfchgktjigbf.Audio288483.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.selroren.dsfchgktjigbf.Audio288483.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selroren.dsfchgktjigbf.Audio288483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.selroren.dsfchgktjigbf.Audio288483.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.selroren.dsfchgktjigbf.Audio288483.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.selroren.dsfchgktjigbf.Audio288483.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Static, so it outlives this service instance and is shared with other code through
	 * getCurrentPlaylist and setCurrentPlaylist; here it is replaced only after a successful load
	 * or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError also reads it, so status must be set before any error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save, replaced on each one, so that cancel and
	 * onDestroy can reach the one in progress.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Only ever set to true, never reset, so after a CANCEL any later LOAD or EXPAND handled by
	 * this instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio288483_PlaylistManager() {
		super("Audio288483_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone; otherwise a pending or running load is stopped
		// by writing CANCELLED straight into its state.
		if(status != PlaylistStatus.SAVING) {
			if(store != null) {
				if(store.isPending() || store.isRunning()) store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expandTask != null) {
			if(expandTask.isPending() || expandTask.isRunning()) expandTask.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;
		// A null intent is ignored without touching status.
		if (intent == null) return;
		action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// Null or empty filename: status becomes ERROR_LOADING and the error broadcast carries
			// no filename extra when it was null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after loadPlaylist returns, so a cancel that arrives mid-load discards the
			// result and overrides whatever status loading set.
			if (cancelled || (store != null && store.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// On null the broadcast carries the status loadPlaylist left: STALE, NOT_FOUND,
			// ERROR_LOADING, or still LOADING if the loader reported failure without throwing.
			if(playlist != null) {
				if (playlist != null) {
					Intent playlistIntent = new Intent();
					playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					playlistIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(playlistIntent);
				}
			}
			else {
				Intent playlistIntent = new Intent();
				playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistIntent.putExtra(EXTRA_STATUS, status.name());
				playlistIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(playlistIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once, so a later change to the static field cannot swap the source
			// mid-expansion.
			Playlist preExpandPlaylist = currentPlaylist; 
			if(preExpandPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String preExpandPlaylistId = preExpandPlaylist.id;
			// Each id extra must name a string array; an absent one reads as 0, which is not a
			// valid resource id.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String topLevelName = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename passes this check, since "" never equals null; the save then rejects
			// it and reports ERROR_SAVING.
			if(!"".equals(topLevelName)) saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, preExpandPlaylist.id);
				return;
			}
			else {
				if (preExpandPlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						// The new playlist keeps the old id and title, and the next lines copy
						// description, info, author and image so only the tracks change.
						expandTask = new Playlist.PlaylistExpander(preExpandPlaylist.id, preExpandPlaylist.title);
						if(expandTask != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] desc = r.getStringArray(descriptionsResId);
							String[] types = r.getStringArray(trackTypesResId);
							expandTask.description = preExpandPlaylist.description;
							expandTask.info = preExpandPlaylist.info;
							expandTask.author = preExpandPlaylist.author;
							expandTask.image = preExpandPlaylist.image;
							playlist = expandTask.expand(files, titles, desc, types).build();
						}
					}
				}
			}
			// A cancel that lands during expand discards the built playlist.
			if(expandTask != null) {
				if(expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, preExpandPlaylistId);
					return;
				}
			}
			if(playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (playlist != null) {
					Intent playlistIntent = new Intent();
					playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					sendBroadcast(playlistIntent);
				}
				// Runs after the EXPANDED broadcast, so receivers see the expansion first; status
				// then moves to SAVING and on to SAVED or ERROR_SAVING.
				if(saveAfterExpanding) savePlaylist(playlist, topLevelName);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, preExpandPlaylistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves the static current playlist; if none is loaded yet, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), filename); 
		}
		else if (ACTION_CANCEL.equals(action)) {
			// no action is called for
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService calls this on the main thread for every start, so a CANCEL acts at once
		// even while onHandleIntent is still busy with an earlier intent.
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
        // The CANCEL intent is still queued here; onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns a playlist only when the load succeeds and the file is fresh. Example: maxAge
	 * 86400000 and a timestamp two days old gives age 172800000, which is above the limit, so
	 * status becomes STALE and nothing is read. A timestamp in the future (negative age) also
	 * counts as stale, and maxAge of 0 or less turns off the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Kept in the field rather than a local so that onStartCommand and onDestroy can cancel
		// this load.
		store = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(store != null) {
			try {
				// Taken before load, so time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if(!store.isCancelled() && !store.hasFailed()) {
					long age = now - store.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) 
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = store.read(this);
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
		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING plus an error broadcast; only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing store means a cancel during the save reaches this saver, but onDestroy
			// skips it because status is SAVING.
			store = new Playlist.PlaylistLoader(playlist);
			if(store == null) return;
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistIntent = new Intent();
				playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(playlistIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Mode 0 is MODE_PRIVATE; commit writes synchronously, so readStatus in another component
		// sees the new value as soon as this returns.
		final SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, 0);
		if(settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Takes the status from the field, so every caller sets status first; the filename and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistIntent = new Intent();
		playlistIntent.setAction(BROADCAST_ERROR);
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			playlistIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(playlistIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored string is always an enum name
	 * written by setStatus, so valueOf can map it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
		if(settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
}
