/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome with a broadcast. Every status change is
 * written to private shared preferences, so the static helpers can read progress from any context
 * without binding to the service. The loaded or expanded playlist is kept in a static field that
 * callers reach through the static getter and setter. Cancel intents are caught in onStartCommand
 * on the main thread before they are queued. They set flags that the worker checks after loading
 * or expanding.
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

public class Audio287615_PlaylistManager extends IntentService {

	/**
	 * Shared by all service instances and callers. It is replaced only after a successful load or
	 * expansion, and it is read at the start of expand and save.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
	 * or expander while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true by a cancel intent and never reset in this class, so it stays true for the life
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, used by the broadcasts; other components read the
	 * persisted copy through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio287615_PlaylistManager() {
		// The name passed to the superclass names the worker thread.
		super("Audio287615_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the file's timestamp is within maxAgeMillis of the request
	 * time; a max age of zero or less accepts any age. With maxAgeMillis 1000 and a file saved
	 * 1500 ms earlier, age is 1500, status becomes STALE and null is returned. A negative age,
	 * from a timestamp later than now, also counts as stale. If the loader was cancelled or
	 * failed, no status is set here and LOADING remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				// The time is captured before the load, so the age is measured from the start of
				// the request.
				final long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					final long age = now - fileStore.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						loadedPlaylist = fileStore.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}							
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, and no stack
				// trace is printed.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Returns UNKNOWN until some instance has written a status.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same preference file and key as setStatus, so the two must change together.
		SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
				sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())
			);
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty argument, or an IOException from save, ends in ERROR_SAVING and an error
	 * broadcast carrying the filename. Success broadcasts PLAYLIST_SAVED and returns early,
	 * skipping that path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore != null) {
				try {
					fileStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(savedIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the status is on disk before the worker moves on; this
	 * thread blocks on the write.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;		
		SharedPreferences sharedPreferences = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current in-memory status, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}
	
	/**
	 * Each of these helpers reads the persisted status, so it reflects the last value written by
	 * any instance of the service.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
			
	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING; a pending or running expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, handling one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				// The default max age of 86400000 ms (24 × 60 × 60 × 1000, one day) applies when
				// the intent has no such extra.
				final long maxAgeMillis = intent.getLongExtra(
					"com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L
				);
				
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading because a cancel can arrive on the main thread during
					// the load. Any set flag turns the outcome into CANCELLED_LOADING, even if a
					// playlist was read.
					if (!cancelled && (fileStore == null || !fileStore.isCancelled()) && (expander == null || !expander.isCancelled())) {						
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The shared playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist see the new one.
								currentPlaylist = loadedPlaylist;
								
								loadedIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loadedIntent);
							}
						}
						else {										
							// A null result is reported as not loaded, with whatever status
							// loadPlaylist left (for example STALE or NOT_FOUND), rather than as
							// an error.
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoadedIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}							
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy keeps the whole expansion working on one playlist even if the
				// static field is replaced meanwhile.
				final Playlist collapsedCurrentPlaylist = currentPlaylist;
				if (collapsedCurrentPlaylist != null) {
					final String collapsedPlaylistId = collapsedCurrentPlaylist.id;
				
					Playlist resultPlaylist = null;
					final int filesResId = intent.getIntExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0
					);
					final int titlesResId = intent.getIntExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0
					);
					final int descriptionsResId = intent.getIntExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
					);
					final int trackTypesResId = intent.getIntExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
					);
					final String filename = intent.getStringExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME"
					);
					// Saving after expansion needs both a filename other than the empty string and
					// the extra set to true.
					final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel received before expansion starts ends the request here, without
					// reading any resources.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsedCurrentPlaylist.id);
						return;
					}
					else if (collapsedCurrentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
								collapsedCurrentPlaylist.id, collapsedCurrentPlaylist.title);
							if (expander != null) {										
								final String[] expplaylistentrys = resources.getStringArray(filesResId);
								final String[] expplaylisttitles = resources.getStringArray(titlesResId);
								final String[] expplaylistdescriptions = resources.getStringArray(descriptionsResId);
								final String[] expplaylisttracktypes = resources.getStringArray(trackTypesResId);
								// The collapsed playlist's descriptive fields are copied onto the
								// expander before expand and build run.
								expander.description = collapsedCurrentPlaylist.description;
								expander.image = collapsedCurrentPlaylist.image;				
								expander.category = collapsedCurrentPlaylist.category;
								expander.author = collapsedCurrentPlaylist.author;
								resultPlaylist = expander.expand(
									expplaylistentrys, expplaylisttitles, expplaylistdescriptions, expplaylisttracktypes
								).build();
							}
						}
					}

					// Cancellation takes precedence over a built result. A playlist expanded while
					// a cancel came in is dropped, and the current playlist stays unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsedPlaylistId);
					}								
					else if (resultPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (resultPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers can fetch the expanded
							// playlist by the id they are given.
							currentPlaylist = resultPlaylist;
							expandedIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						
						// The save runs on the same worker thread right after the EXPANDED
						// broadcast. It moves the status on to SAVING, then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(resultPlaylist, filename);
						}			
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, collapsedPlaylistId);
					}
				}
				else {
					// There is no current playlist to expand, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			}
			else if ("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current at this moment. savePlaylist sets SAVING
				// again and reports a null playlist or filename as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);				
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);	
			}
			else if ("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.Audio287615.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;				
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service even if intents are still queued, which leads to onDestroy.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
