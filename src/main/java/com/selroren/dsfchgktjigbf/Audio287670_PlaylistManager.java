/*
 * Carries out playlist jobs sent as intents. A load reads a saved playlist file and drops it when
 * it is older than a maximum age. An expand rebuilds the current playlist from four string-array
 * resources and can then save it, and a save writes the current playlist to a file. Jobs run one
 * at a time on the IntentService worker thread, but a cancel is acted on at once in onStartCommand
 * on the main thread. Results go out as broadcasts, the loaded or expanded playlist is kept in a
 * static field that other classes read, and each status change is written to shared preferences.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist on its worker thread, one intent
 * at a time, and reports each outcome by broadcast. Status is mirrored into shared preferences so
 * other components can read it through readStatus.
 */
public class Audio287670_PlaylistManager extends IntentService {

	/**
	 * Actions handled by onHandleIntent. CANCEL is acted on in onStartCommand instead and has no
	 * branch in onHandleIntent.
	 */
	public static final String ACTION_LOAD = "com.selroren.dsfchgktjigbf.Audio287670.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.selroren.dsfchgktjigbf.Audio287670.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.selroren.dsfchgktjigbf.Audio287670.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.selroren.dsfchgktjigbf.Audio287670.PlaylistManager.action.CANCEL";
		
	/**
	 * Broadcasts are sent with CATEGORY_DEFAULT. ERROR carries the status name and, when known,
	 * the file name or playlist id.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.selroren.dsfchgktjigbf.Audio287670.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.selroren.dsfchgktjigbf.Audio287670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.selroren.dsfchgktjigbf.Audio287670.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.selroren.dsfchgktjigbf.Audio287670.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.selroren.dsfchgktjigbf.Audio287670.PlaylistManager.broadcast.ERROR";
	
	/**
	 * When MAX_AGE_MILLISECS is absent, a load uses one day (86400000 ms). A value of zero or
	 * below turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
		
	/**
	 * Process-wide playlist, set after a successful load or expansion and read by the expand and
	 * save actions.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	/**
	 * These helpers read the persisted status, not an instance field, so callers without a service
	 * instance can use them.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	/**
	 * Returns UNKNOWN when there is no STATUS entry; otherwise parses the enum name that setStatus
	 * stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		SharedPreferences settings = context.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio287670.PlaylistManager", 0);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Volatile because the worker thread writes these and main-thread callbacks (onStartCommand,
	 * onDestroy) read them.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio287670_PlaylistManager() {
		super("Audio287670_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running save is left alone so the write can finish; loads and any running or pending
		// expansion are marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isSaving() || loader.isLoading()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel has to be handled here because queued intents reach onHandleIntent one by one, so
		// a queued cancel would only be seen after the current job. The intent is still passed to
		// super, which queues it, but onHandleIntent matches no branch for it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was read.
					if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent local = new Intent();
								local.setAction(ACTION_PLAYLIST_LOADED);
								local.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								local.putExtra(EXTRA_FILENAME, filename);									
								sendBroadcast(local);
							}
						}
						else {
							// NOT_LOADED carries the status left by loadPlaylist, such as STALE or
							// NOT_FOUND, so receivers can tell why.
							Intent local = new Intent();
							local.setAction(ACTION_PLAYLIST_NOT_LOADED);
							local.addCategory(Intent.CATEGORY_DEFAULT);
							local.putExtra(EXTRA_STATUS, status.name());
							local.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(local);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local reference to the shared playlist, so expansion works from this one even if
				// the field changes meanwhile.
				final Playlist unexpanded = currentPlaylist;
				if (unexpanded != null) {
					final String unexpandedId = unexpanded != null ? unexpanded.id : null;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename with the flag set still
					// tries to save and ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, (unexpanded != null ? unexpanded.id : null));
						return;
					}
					else if (unexpanded != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so a cancel can reach it. It takes over the source
							// URL, author, description and version of the unexpanded playlist.
							expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.sourceUrl = unexpanded.sourceUrl;
								expander.author = unexpanded.author;
								expander.description = unexpanded.description;
								expander.version = unexpanded.version;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so an expansion cancelled partway
					// reports CANCELLED_EXPANDING even if it built a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent local = new Intent();
							local.setAction(ACTION_PLAYLIST_EXPANDED);
							local.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							local.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(local);
						}
						// The save runs inside the same intent, after the EXPANDED broadcast, so
						// the status then moves on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}	
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist is current when this intent reaches the worker, which
				// may come from an earlier queued load or expand.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request. Example: with maxAge 86400000 and a file timestamp 90000000 ms before
				// now, lastLoaded is 90000000, which is over the limit, so the status is STALE and
				// null is returned. A timestamp later than now gives a negative age and is treated
				// as stale too.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// When the loader was cancelled or failed, null is returned and the status is left
				// as the caller set it.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastLoaded = now - loader.timestamp;
					if (maxAge > 0 && (lastLoaded < 0 || lastLoaded > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field so a cancel intent can mark it cancelled while it writes.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);									
					Intent local = new Intent();
					local.setAction(ACTION_PLAYLIST_SAVED);
					local.addCategory(Intent.CATEGORY_DEFAULT);
					local.putExtra(EXTRA_FILENAME, filename);									
					sendBroadcast(local);			
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is updated first because broadcastError reads it. The preferences are committed
	 * synchronously, so readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio287670.PlaylistManager", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {				
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the field, so callers set the status before calling this. A null
	 * filename or playlist id is left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent local = new Intent();
		local.setAction(ACTION_ERROR);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			local.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			local.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}													
		sendBroadcast(local);
	}
}
