/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can poll it through the static helpers, and reports
 * results as broadcasts carrying the filename, playlist id or status. A loaded or expanded
 * playlist becomes the static current playlist, which later expand and save requests work on, so
 * one of those (or setCurrentPlaylist) must come first. Cancel requests act on the main thread in
 * onStartCommand by flagging the running loader or expander, which the worker checks after its
 * step.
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

public class Audio288456_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
	 * and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written, used as the STATUS extra in broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives each service instance within the process and is shared with the
	 * getter and setter below.
	 */
	private static Playlist currentPlaylist = null;
	
	private Playlist loadPlaylist(String filename, long max_age_ms) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the file's age is measured from when the
				// request started.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
			
				// A cancelled or failed load returns null without writing a status, so the caller
				// reports the status set before this call.
				if (loader.isCancelled() || loader.hasFailed())
					return null;

				// Example with the default limit of 86,400,000 ms: a timestamp 25 hours old gives
				// 90,000,000, which is over the limit, so the status becomes STALE and null is
				// returned. A timestamp in the future gives a negative age and is also stale.
				long ageOfFile = now - loader.timestamp;
				if (max_age_ms > 0 &&
					(ageOfFile < 0 || ageOfFile > max_age_ms)) {
					writeStatus(PlaylistStatus.STALE);
				} else {
					result = loader.read(this);
					writeStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist plist, String filename) {
		if (plist == null || filename == null || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		writeStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so a cancel arriving during the save targets this saver.
		loader = new Playlist.PlaylistLoader(plist);
		if (loader == null) return;
		
		try {
			loader.save(this, filename);
			
			writeStatus(PlaylistStatus.SAVED);
			Intent msg = new Intent();
			msg.setAction("com.selroren.dsfchgktjigbf.Audio288456.PlaylistManager.broadcast.PLAYLIST_SAVED");
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			msg.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(msg);			
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent == null) return;
		
		String action = workIntent.getAction();
		if (ACTION_LOAD.equals(action)) {
			writeStatus(PlaylistStatus.LOADING);
			
			Playlist result = null;

			String filename = workIntent.getStringExtra(EXTRA_FILENAME);
			// Zero or a negative age turns off the staleness check in loadPlaylist.
			long max_age_ms = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					24*60*60*1000);	// default: a playlist older than a day is stale
			
			if (filename == null || "".equals(filename)) {
				writeStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;				
			}
			
			result = loadPlaylist(filename, max_age_ms);
			
			// Cancellation may have been flagged on the main thread during the load, so all three
			// flags are checked before any success or failure is reported.
			if (!cancelled &&
				 (loader == null || !loader.isCancelled()) &&
				 (expander == null || !expander.isCancelled())) {
				
				if (result != null) {
					if (result != null) {
						Intent msg = new Intent();
						msg.setAction("com.selroren.dsfchgktjigbf.Audio288456.PlaylistManager.broadcast.PLAYLIST_LOADED");
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// Set only when the load succeeded and was not cancelled.
						currentPlaylist = result;
						msg.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(msg);
					}
				} else {
					Intent msg = new Intent();
					msg.setAction("com.selroren.dsfchgktjigbf.Audio288456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason the load produced nothing, such as STALE or NOT_FOUND.
					msg.putExtra(EXTRA_STATUS, status.name());
					msg.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(msg);
				}
			} else {
				writeStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			writeStatus(PlaylistStatus.EXPANDING);
			
			// Takes a snapshot so a concurrent setCurrentPlaylist cannot change the source
			// mid-expansion.
			Playlist result = null, srcPlaylist = currentPlaylist;
			if (srcPlaylist == null) {
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String srcPlaylistId = srcPlaylist.id;
			// A missing extra gives id 0, so callers need to supply all four array resource ids
			// for getStringArray to find them.
			int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String newPlaylistId = workIntent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes the empty-string test, so with the flag set it reaches
			// savePlaylist and ends in ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(newPlaylistId) &&
					workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			if (cancelled) {
				writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, srcPlaylist.id);
				return;
			} else if (srcPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
					if (expander != null) {
						String[] filesArr = res.getStringArray(filesResId);
						String[] titlesArr = res.getStringArray(titlesResId);
						String[] descriptionsArr = res.getStringArray(descriptionsResId);
						String[] trackTypesArr = res.getStringArray(trackTypesResId);
						
						expander.author = srcPlaylist.author;
						expander.info = srcPlaylist.info;
						expander.description = srcPlaylist.description;
						expander.image = srcPlaylist.image;
						// The copied author, info, description and image carry over to the
						// expanded playlist together with the arrays from resources.
						result = expander.expand(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
					}
				}
			}
			
			// The expander may have been cancelled from onStartCommand while expand was running.
			if (expander != null && expander.isCancelled()) {
				writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, srcPlaylistId);
				return;
			} else if (result != null) {
				writeStatus(PlaylistStatus.EXPANDED);

				if (result != null) {
					Intent msg = new Intent();
					msg.setAction("com.selroren.dsfchgktjigbf.Audio288456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = result;
					msg.putExtra(EXTRA_PLAYLIST_ID, result.id);
					sendBroadcast(msg);
				}

				// Runs after the EXPANDED broadcast, so receivers learn the new id before any
				// SAVED or ERROR broadcast from the save.
				if (saveAfterExpanding) {
					// Save immediately to disk!
					savePlaylist(result, newPlaylistId);				
				}
			} else {
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, srcPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			writeStatus(PlaylistStatus.SAVING);
			String fn = workIntent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist or empty filename makes savePlaylist write ERROR_SAVING and
			// broadcast an error.
			savePlaylist(currentPlaylist, fn);
		} else if (ACTION_CANCEL.equals(action)) {
			// do nothing
		}
		
	}
	
	/**
	 * Reads the status persisted by writeStatus, so activities can poll progress without binding
	 * to the service; returns UNKNOWN if none was ever written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences shprefs = context.getSharedPreferences(PLAYLIST_PREFS_FILE, Context.MODE_PRIVATE);
		if (shprefs != null && shprefs.contains(PREF_STATUS)) {
			String statusString = shprefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}
	
	/**
	 * Uses commit rather than apply so the status is on disk before the next step or broadcast,
	 * and readStatus in another component sees it at once.
	 */
	private void writeStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences shprefs = getSharedPreferences(PLAYLIST_PREFS_FILE, Context.MODE_PRIVATE);
		if (shprefs != null) {
			SharedPreferences.Editor shprefsEditor = shprefs.edit();
			if (shprefsEditor != null) {
				shprefsEditor.putString(PREF_STATUS, newStatus.name());
				shprefsEditor.commit();
			}
		}
	}

	/**
	 * Includes the current status so receivers can tell which stage failed; filename and playlist
	 * id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msg = new Intent();
		msg.setAction("com.selroren.dsfchgktjigbf.Audio288456.PlaylistManager.broadcast.ERROR");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) msg.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(msg);
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio288456_PlaylistManager() {
		super("Audio288456_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				
				// Asks the service to stop, which leads to onDestroy cancelling whatever is still
				// running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loads, and saves not recorded as SAVING, are
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Name of the private preferences file that holds the persisted status under the key below.
	 */
	final private static String PLAYLIST_PREFS_FILE = "com.selroren.dsfchgktjigbf.Audio288456.PlaylistManager";
	final private static String PREF_STATUS = "STATUS";
	final private static String ACTION_CANCEL = "com.selroren.dsfchgktjigbf.Audio288456.PlaylistManager.action.CANCEL";
	final private static String ACTION_EXPAND = "com.selroren.dsfchgktjigbf.Audio288456.PlaylistManager.action.EXPAND";
	final private static String ACTION_LOAD = "com.selroren.dsfchgktjigbf.Audio288456.PlaylistManager.action.LOAD";
	final private static String ACTION_SAVE = "com.selroren.dsfchgktjigbf.Audio288456.PlaylistManager.action.SAVE";	
	
	final private static String EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
	final private static String EXTRA_STATUS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
	final private static String EXTRA_PLAYLIST_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";
	final private static String EXTRA_MAX_AGE_MILLISECS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final private static String EXTRA_FILES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
	final private static String EXTRA_TITLES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
	final private static String EXTRA_DESCRIPTIONS_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final private static String EXTRA_TRACK_TYPES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final private static String EXTRA_SAVE_AFTER_EXPANDING = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
