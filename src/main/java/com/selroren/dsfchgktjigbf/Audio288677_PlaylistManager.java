/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, choosing the step by the
 * intent's LOAD, EXPAND or SAVE action. Each step records a PlaylistStatus both in the volatile
 * status field and in private SharedPreferences, which other components poll through readStatus
 * and the is… helpers, and reports its outcome by broadcast. A successful load or expansion is
 * published in the static currentPlaylist, which EXPAND and SAVE then work on. CANCEL is acted on
 * in onStartCommand on the main thread, flagging the loader or expander that onHandleIntent checks
 * once its step returns.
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
 * An {@link IntentService} subclass for managing playlists.
 */
public class Audio288677_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives one service instance; null until a load or expansion succeeds or
	 * setCurrentPlaylist is called, and while null EXPAND ends in ERROR_EXPANDING and SAVE in
	 * ERROR_SAVING.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent,
	 * which writes these fields, runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by the CANCEL action; onHandleIntent reads it after a load returns and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled = false;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the key setStatus writes, giving UNKNOWN when it is absent; valueOf needs a
	 * PlaylistStatus constant name, which setStatus always stores through name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences (
				"com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager", Context.MODE_PRIVATE
		);
		if ((null != sharedPref) && (sharedPref.contains("STATUS"))) {
			result = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio288677_PlaylistManager() {
		super("Audio288677_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * While SAVING, the loader field holds the loader savePlaylist created for the write, so it is
	 * left alone; otherwise a pending or running loader is marked CANCELLED directly, and an
	 * active expander is cancelled in every status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if ((null != loader) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((null != expander) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = null;
		String playlistId = null;
		// 86400000 ms = 24 × 60 × 60 × 1000, one day; the same default applies when the LOAD
		// intent omits the extra.
		long maxAgeMillisecs = 86400000L;
		int filesResId = 0;
		int titlesResId = 0;
		int descriptionsResId = 0;
		int trackTypesResId = 0;
		Playlist pl = null;
		Playlist expandedPlaylist = null;
		boolean expandAndSave = false;
		
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				maxAgeMillisecs = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// playlistId is still null here, so this error broadcast carries only the status
				// and, when non-null, the filename.
				if ((null == filename) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, playlistId);
				} else {
					pl = loadPlaylist(filename, maxAgeMillisecs);

					// Checked after loadPlaylist returns because CANCEL can flag the loader from
					// the main thread during the load; the expander field is checked as well. A
					// null result without cancellation sends PLAYLIST_NOT_LOADED with the status
					// loadPlaylist set, such as STALE or NOT_FOUND.
					if (cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, playlistId);
					} else if (null == pl) {
						broadcastPlaylistNotLoaded(filename);
					} else if (null != pl) {
						broadcastPlaylistLoaded(filename, pl);
					}
				}
			} else if ("com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager.action.EXPAND".equals(action)) {
				// Works on currentPlaylist, not on a playlist carried in the intent; with none set
				// it ends in ERROR_EXPANDING and a broadcast with neither filename nor id.
				setStatus(PlaylistStatus.EXPANDING);
				pl = getCurrentPlaylist();
				if (null != pl) {
					playlistId = pl.id;
					filesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
					// Only "" is rejected here: a null filename passes, and savePlaylist then
					// reports ERROR_SAVING after the expansion itself has succeeded.
					if (!"".equals(filename) && intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						expandAndSave = true;
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (null != pl) {
						Resources resources = null;
						if (null != (resources = getResources())) {
							// Stored in the field before expand runs so CANCEL or onDestroy can
							// cancel it meanwhile; description, expand mode, category and image
							// are copied from the current playlist so the expanded one keeps them.
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (null != expander) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = pl.description;
								expander.expandMode = pl.expandMode;
								expander.category = pl.category;
								expander.image = pl.image;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Tested before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if expand returned a playlist.
					if ((null != expander) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						broadcastPlaylistExpanded(expandedPlaylist);
						// broadcastPlaylistExpanded has already made the expanded playlist
						// current; saving then moves the status from EXPANDED to SAVING and on to
						// SAVED or ERROR_SAVING.
						if (expandAndSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				savePlaylist (currentPlaylist, filename);
			} else if ("com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Publishes a fresh loader so CANCEL can reach it, and checks age only if the load neither
	 * failed nor was cancelled, returning null with the status untouched in those cases. now is
	 * taken before the load. Example: maxAgeMillisecs 86400000 and a timestamp 25 hours old give
	 * age 90000000 > 86400000, so STALE and null; a timestamp ahead of now (negative age) is STALE
	 * too, and maxAgeMillisecs ≤ 0 turns the check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled()) && !(loader.hasFailed())) {
					long ageInMillisecs = now - loader.timestamp;
					if ((maxAgeMillisecs > 0) && ((ageInMillisecs < 0) || (ageInMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				pl = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				pl = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	/**
	 * A null playlist or a null or empty filename writes nothing and ends in ERROR_SAVING, as does
	 * an IOException from save. The loader field is replaced by one wrapping the playlist, which
	 * is the loader onDestroy spares while SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Boolean saved = false;
		if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Broadcasts read this field for their STATUS extra, so setStatus must run before the
	 * broadcast that reports it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPref = this.getSharedPreferences (
				"com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager", Context.MODE_PRIVATE
		);
		if (null != sharedPref) {
			final SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
			if (null != sharedPrefEditor) {
				sharedPrefEditor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus from another component sees the new
				// value as soon as this returns.
				sharedPrefEditor.commit();
			}
		}
	}
	
	/**
	 * Makes the playlist current before sending, so a receiver calling getCurrentPlaylist gets it.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager.broadcast.PLAYLIST_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		if (null != filename) {
			broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
		}
		sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the reason the load produced nothing, as set by loadPlaylist.
		broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Also replaces currentPlaylist, so a later SAVE writes the expanded playlist.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		if (null != playlist) {
			broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		}
		sendBroadcast(broadcastIntent);
	}
				
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(broadcastIntent);
	}
				
	/**
	 * STATUS is always attached; filename and playlist id only when non-null, so expansion errors
	 * send just the id and save errors just the filename.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288677.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId)  {
			broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent); 
	}
				
}
