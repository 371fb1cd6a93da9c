/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL action intents, and reports each outcome as a broadcast. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so other
 * components can poll it through the static readStatus helpers. The result of a load or expand is
 * kept in the static currentPlaylist, which EXPAND and SAVE then act on, so those need an earlier
 * LOAD or setCurrentPlaylist. A CANCEL is acted on in onStartCommand on the main thread, which
 * sets flags that the worker checks after each long step.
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

public class Audio288652_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value passed to storeStatus; broadcasts copy it into their STATUS extra, so
	 * it must be stored before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel the loader and expander on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled; // true to cancel currently executing loader or expander
	/**
	 * Static, so the playlist outlives a single service instance and stays readable through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;

	/**
	 * @return The last playlist loaded or expanded by this playlist manager.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Convenience method that returns true only if the status is {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method that returns true only if the status is {@link PlaylistStatus#LOADING}
	 * or {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method that returns true only if the status is {@link PlaylistStatus#SAVING}
	 * or {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return The playlist status the last time the playlist manager stored one.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when the key is absent; a stored string that is not an enum name
		// would make valueOf throw, but storeStatus writes only name() values.
		PlaylistStatus statusFromPrefs = PlaylistStatus.UNKNOWN; // default
		SharedPreferences prefs = context.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			statusFromPrefs = PlaylistStatus.valueOf(prefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		return statusFromPrefs;
	}

	/**
	 * Sets the current playlist object.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio288652_PlaylistManager() {
		super("Audio288652_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when the status is not SAVING, so a save that is in
		// progress is left to run.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // ensure loader was stopped
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel(); // ensure expander was stopped
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An IntentService can receive a null intent; it is ignored.
		if (intent == null) return;
		String action = intent.getAction();
		if ("com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored first so isLoadingOrExpanding is true for the whole load.
			storeStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
			// default maximum age is one day
			long maxAgeMillis = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename != null && !"".equals(filename)) {
				Playlist pl = loadPlaylist(filename, maxAgeMillis);
				// Checked only after loadPlaylist returns, and any one of the three cancel flags
				// gives CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					storeStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (pl != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast so receivers can fetch it
					// through getCurrentPlaylist.
					currentPlaylist = pl;
					broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status is whatever loadPlaylist stored, such as STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING if the loader reported failure.
					broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			} else {
				storeStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ("com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager.action.EXPAND".equals(action)) {
			storeStatus(PlaylistStatus.EXPANDING);
			// Expansion works on a snapshot of currentPlaylist; without one, ERROR_EXPANDING is
			// broadcast with no ids.
			Playlist pl = currentPlaylist;
			if (pl != null) {
				String playlistId = pl.id;
				// An absent extra gives 0, which is passed unchanged to getStringArray.
				final int filesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				// Saving after expansion needs both the flag and a filename other than the empty
				// string.
				boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPl = null;
				// Covers a cancel that arrived before the expansion started.
				if (cancelled) {
					storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// The expander is stored in the field before expand runs so that a CANCEL
						// handled in onStartCommand can reach it mid-expansion.
						expander = new Playlist.PlaylistExpander(pl.id, pl.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander playlistExpander = expander;
							// Metadata is copied from the source playlist, while expand builds the
							// tracks from the four parallel resource arrays.
							playlistExpander.extra = pl.extra;
							playlistExpander.description = pl.description;
							playlistExpander.sourceUrl = pl.sourceUrl;
							expandedPl = playlistExpander
								.expand(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				// A cancel during expand wins over any result that was built.
				if (expander != null && expander.isCancelled()) {
					storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPl != null) {
					storeStatus(PlaylistStatus.EXPANDED);
					if (expandedPl != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPl;
						broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id);
						sendBroadcast(broadcastIntent);
					}
					// savePlaylist then overwrites EXPANDED with SAVING and afterwards SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPl, filename);
					}
				} else {
					storeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				storeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager.action.SAVE".equals(action)) {
			storeStatus(PlaylistStatus.SAVING);
			// A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
			// savePlaylist.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME"));
		} else if ("com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager.action.CANCEL".equals(action)) {
			// loader is canceled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/*
		 * A cancel request stops the running loader and expander
		 * and stops the service.
		 */
		if (intent != null && "com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// onHandleIntent takes intents one at a time, so a queued CANCEL would only run after
			// the current job; setting the flags here reaches the running loader or expander at
			// once.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued by super and later passes through the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		// Stored in the field before load so that a cancel can mark it during the load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load; for example, a timestamp two days old gives a
				// diff of 172800000, which is more than 86400000, so the status becomes STALE and
				// nothing is read.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long diff = now - loader.timestamp;
					// A negative diff, meaning a timestamp later than now, is treated as stale
					// too.
					if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
						storeStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.read(this);
						storeStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch comes before the IOException one because FileNotFoundException is a
				// subclass of it.
				storeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				storeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	private void savePlaylist(final Playlist pl, final String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			storeStatus(PlaylistStatus.SAVING);
			// The field now holds a loader that wraps pl for saving, which onDestroy checks
			// through isSaving.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				storeStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				// Returning here skips the error reporting below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// continue after if statement
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException during save.
		storeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first; commit writes synchronously, so readStatus in another component sees
	 * the new value as soon as this returns.
	 */
	private void storeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288652.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status the caller just stored, which lets receivers tell the kinds of
		// failure apart.
		broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}
}
