/*
 * Runs playlist load, expand and save jobs on the worker thread of an IntentService, one queued
 * intent at a time, and reports each outcome as a broadcast. The finished Playlist is kept in a
 * static field shared by all jobs and callers. So EXPAND and SAVE act on whatever LOAD or
 * setCurrentPlaylist last put there. Each step writes a PlaylistStatus both to a field and to
 * SharedPreferences, and the static readStatus helpers read it back from any context. A CANCEL
 * intent is caught in onStartCommand, which flags the running loader or expander.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio287629_PlaylistManager extends IntentService {
	/**
	 * Broadcast actions that report results; the BROADCAST_EXTRA keys below travel with them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.selroren.dsfchgktjigbf.Audio287629.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selroren.dsfchgktjigbf.Audio287629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.selroren.dsfchgktjigbf.Audio287629.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.selroren.dsfchgktjigbf.Audio287629.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_LOAD_ERROR_EXPAND_ERROR = "com.selroren.dsfchgktjigbf.Audio287629.PlaylistManager.broadcast.ERROR";
	
	public static final String BROADCAST_EXTRA_STATUS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
	public static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * LOAD, EXPAND and SAVE are private and handled on the worker thread; CANCEL is public and is
	 * acted on at once in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.selroren.dsfchgktjigbf.Audio287629.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.selroren.dsfchgktjigbf.Audio287629.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.selroren.dsfchgktjigbf.Audio287629.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.selroren.dsfchgktjigbf.Audio287629.PlaylistManager.action.CANCEL";

	/**
	 * EXTRA_FILENAME has the same value as BROADCAST_EXTRA_FILENAME, so the filename in the saved
	 * broadcast can be read with either key.
	 */
	private static final String EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String MANAGER_PREFS_NAME = "com.selroren.dsfchgktjigbf.Audio287629.PlaylistManager";
	private static final String MANAGER_STATUS_PREF = "STATUS";
	
	/**
	 * Static so the result of one job stays available to later jobs and to the static getter and
	 * setter.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled = false;
	
	/**
	 * Holds the last value written by setStatus; broadcasts copy its name into
	 * BROADCAST_EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public Audio287629_PlaylistManager() {
		super("Audio287629_PlaylistManager");
	}



	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left to run on; otherwise a pending or running
		// loader is marked cancelled.
		if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService hands intents to onHandleIntent one at a time, so a cancel is handled here
		// on the main thread to reach the job already running instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}



	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms, which is 24 hours; a value of zero or below turns the
				// age check off in loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A missing or empty filename fails at once with ERROR_LOADING, and no load is
				// tried.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist pl = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					} else if (pl != null) {
						// Only a successful load replaces the shared playlist.
						currentPlaylist = pl;
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;
				// Works on the shared playlist set by an earlier LOAD or setCurrentPlaylist; if
				// there is none, the job ends with ERROR_EXPANDING.
				final Playlist toexpand = currentPlaylist;
				String broadcastFilename = null;
				String broadcastId = null;
				boolean save = false;
				
				if (toexpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(broadcastFilename, broadcastId);
				} else {
					broadcastId = toexpand.id;
					
					// All four resource ids must be supplied, because the default 0 is not a valid
					// array resource for getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// save needs both a filename that is not empty and the flag; a missing
					// filename still lets save be true, and savePlaylist then reports
					// ERROR_SAVING.
					save = !"".equals(broadcastFilename = intent.getStringExtra(EXTRA_FILENAME))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toexpand.id);
					} else if (toexpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so a CANCEL that arrives during expand can reach
							// it; it copies id, title, description, category and language from the
							// playlist being expanded.
							expander = new Playlist.PlaylistExpander(toexpand.id, toexpand.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = toexpand.description;
								expander.category = toexpand.category;
								expander.language = toexpand.language;
								pl = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported when the cancel was seen before expanding.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toexpand.id);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						currentPlaylist = pl;
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, pl.id);
						sendBroadcast(broadcastIntent);
						
						// Saving runs only after the expanded broadcast is sent, so receivers get
						// EXPANDED before SAVED or the save error.
						if (save) {
							savePlaylist(pl, broadcastFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, broadcastId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is shared now; a null playlist or a missing filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(Audio287629_PlaylistManager.EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	

	/**
	 * Loads the file with a new loader kept in store so it can be cancelled, then reads the
	 * playlist only when its timestamp is within maxAge. Example: with maxAge 86400000 and a
	 * timestamp 25 hours old, the age is 90000000 ms, which is above maxAge. The status then
	 * becomes STALE and null is returned. A timestamp later than now also counts as stale.
	 */
	private Playlist loadPlaylist(String toloadfile, long maxAge) {
		Playlist ret = null;
		store = new Playlist.PlaylistLoader();
		if (store == null) {
			return ret;
		}
		try {
			// Taken before load, so time spent loading does not count toward the age.
			final long now = System.currentTimeMillis();
			store.load(this, toloadfile);
			// A cancelled or failed loader returns null without changing the status.
			if (store.isCancelled() || store.hasFailed()) {
				return ret;
			}
			final long timestamp = store.timestamp;
			if (maxAge > 0 && (now - timestamp < 0 || now - timestamp > maxAge)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				ret = store.read(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return ret;
	}



	/**
	 * Writes pl to filename through a new loader wrapped around it, then answers with
	 * PLAYLIST_SAVED, or with an error broadcast carrying ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist pl, final String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing store means a later CANCEL or onDestroy acts on this saving loader;
			// onDestroy spares it while the status is SAVING.
			store = new Playlist.PlaylistLoader(pl);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_SAVING);
				
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}


	/**
	 * commit writes synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		SharedPreferences settings = getSharedPreferences(MANAGER_PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor prefs = settings.edit();
			if (prefs != null) {
				prefs.putString(MANAGER_STATUS_PREF, status.name());
				prefs.commit();
			}
		}
	}
	
	
	/**
	 * Sends one shared error action for load, expand, save and cancel outcomes. The status extra
	 * tells them apart, and filename or id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_LOAD_ERROR_EXPAND_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio287629_PlaylistManager.BROADCAST_EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN if no status was ever written; the stored string must be a PlaylistStatus
	 * name, since valueOf throws on anything else.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(MANAGER_PREFS_NAME, 0);
		if (settings != null) {
			if (settings.contains(MANAGER_STATUS_PREF)) {
				ret = PlaylistStatus.valueOf(settings.getString(MANAGER_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

	/**
	 * These helpers read the persisted status, so they give the last step recorded rather than
	 * asking a running service.
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio287629_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	
}
