package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist on one worker thread, one
 * request at a time. Each step writes its status to shared preferences so other components can
 * poll it.
 */
public class Audio288611_PlaylistManager extends IntentService {
	public static final String PLAYLIST_MANAGER_PREFS_KEY = "com.selroren.dsfchgktjigbf.Audio288611.PlaylistManager";
	// -------------------------------------------------------------------------
	// Extras - Extra parameters of requests and broadcasts
	public static final String EXTRA_STATUS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// -------------------------------------------------------------------------
	// Actions - Broadcast Events that will be triggered in a successful or
	// unsuccessful operation.
	public static final String BROADCAST_PLAYLIST_LOADED = "com.selroren.dsfchgktjigbf.Audio288611.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selroren.dsfchgktjigbf.Audio288611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.selroren.dsfchgktjigbf.Audio288611.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.selroren.dsfchgktjigbf.Audio288611.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.selroren.dsfchgktjigbf.Audio288611.PlaylistManager.broadcast.ERROR";
	// -------------------------------------------------------------------------
	// Actions - Operations that can be performed over the PlaylistManager
	// service.
	private static final String ACTION_LOAD = "com.selroren.dsfchgktjigbf.Audio288611.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.selroren.dsfchgktjigbf.Audio288611.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.selroren.dsfchgktjigbf.Audio288611.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.selroren.dsfchgktjigbf.Audio288611.PlaylistManager.action.CANCEL";

	/**
	 * Mirrors the last status written by setStatus; broadcastError and the not-loaded broadcast
	 * report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * Nothing resets it, so it stays true for the life of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Shared across service instances. A load replaces it, an expansion replaces it with the
	 * expanded playlist, and saves read it.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/* package */static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}

	/**
	 * Checks if playlist is currently being expanded.
	 * 
	 * @param context
	 *            a reference to the Context.
	 * @return <b>true</b> if expanding; <b>false</b> otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if playlist is currently being loaded, or expanded.
	 * 
	 * @param context
	 *            a reference to the Context.
	 * @return <b>true</b> if loading or expanding; <b>false</b> otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// EXPANDING counts as loading because the expansion replaces the current playlist.
		PlaylistStatus readStatus = readStatus(context);
		// Return true if LOADING or EXPANDING
		return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if playlist is currently being saved, or expanded.
	 * 
	 * @param context
	 *            a reference to the Context.
	 * @return <b>true</b> if saving or expanding; <b>false</b> otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// EXPANDING counts as saving because an expansion can end with a save.
		PlaylistStatus readStatus = readStatus(context);
		// Return true if SAVING or EXPANDING
		return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or stale. The status
	 * written here tells these cases apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the read duration does not add to the age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// If neither cancelled nor failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					boolean expired = false;
					// If maximum age is greater than zero, check if playlist has expired
					if (maxAgeMillis > 0) {
						// Example: read at 10,000 with a timestamp of 4,000 gives an age of 6,000,
						// which is expired when the limit is 5,000. A negative age means a
						// timestamp in the future, which also counts as expired.
						long lastModified = currentTime - loader.timestamp;
						expired = lastModified < 0 || lastModified > maxAgeMillis;
					}
					// If maximum age is zero, or not expired
					if (0 >= maxAgeMillis || !expired) {
						// Load playlist
						playlist = loader.read(this);
						// Update status
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Update status
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fe) {
				// NOT_FOUND is a separate status. It must be caught before IOException, which it
				// extends.
				setStatus(PlaylistStatus.NOT_FOUND);
			} // catch FileNotFoundException
			catch (IOException ie) {
				ie.printStackTrace();
				// Update status
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // catch IOException
		}
		return playlist;
	}

	/**
	 * Every path ends with SAVED plus a saved broadcast, or ERROR_SAVING plus an error broadcast.
	 * A null playlist or an empty filename goes straight to the error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Create loader for playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent playlistSavedIntent = new Intent();
					if (playlistSavedIntent != null) {
						playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(playlistSavedIntent);
					}
					return;
				} // try
				catch (IOException ie) {
					ie.printStackTrace();
					// Update status
					setStatus(PlaylistStatus.ERROR_SAVING);
					// Broadcast
					broadcastError(filename, null);
					return;
				} // catch IOException
			} // if loader not null
		} // if playlist not null...
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Broadcast
		broadcastError(filename, null);
		return;
	} // savePlaylist

	/**
	 * The field is updated before preferences, so broadcasts sent right after see the new value.
	 * commit writes synchronously, so pollers never read an older status.
	 */
	private void setStatus(PlaylistStatus set) {
		status = set;
		// Preferences
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			// Get editor
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Set status
				editor.putString("STATUS", set.name());
				editor.commit();
			}
		}
		return;
	} // setStatus

	/**
	 * Either argument may be null and is then left out of the intent. The STATUS extra carries the
	 * current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast
		Intent errorIntent = new Intent();
		if (errorIntent != null) {
			errorIntent.setAction(BROADCAST_ERROR);
			errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
			errorIntent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				errorIntent.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null) {
				errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			sendBroadcast(errorIntent);
		}
		return;
	} // broadcastError

	public Audio288611_PlaylistManager() {
		super("Audio288611_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		return;
	} // onCreate

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Get action
			final String action = intent.getAction();
			// Cancel
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Setting the state lets a read in progress notice the cancellation.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Cancel expander
				if (expander != null) {
					expander.cancel();
				}
				// Stop service
				this.stopSelf();
			}
		} // if intent not null
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand

	@Override
	public void onDestroy() {
		// If not saving
		if (status != PlaylistStatus.SAVING) {
			// If playlist loader is active
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// Cancel
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// IF expander is active
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Cancel
			expander.cancel();
		}
		super.onDestroy();
	} // onDestroy

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Get action
			final String action = intent.getAction();
			// Load
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio288611_PlaylistManager.EXTRA_FILENAME);
				// With no max-age extra, a file older than one day counts as stale.
				final long maxAgeMillis = intent.getLongExtra(Audio288611_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// If loading cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast
						broadcastError(filename, null);
					} else { // if cancelled...
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast Event
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set current playlist
								currentPlaylist = playlist;
								// Add filename
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(playlistLoadedIntent);
							}
						} else {
							// Broadcast Event
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded: NOT_FOUND, STALE
							// or ERROR_LOADING.
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(playlistNotLoadedIntent);
						}
					}
				} else { // if filename not empty...
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast
					broadcastError(filename, null);
				} // if filename not empty...
			} else { // If LOAD
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					Playlist playlistToExpand = currentPlaylist;
					if (playlistToExpand != null) {
						final String playlistId = playlistToExpand.id;
						// Resource ids default to 0. getStringArray then throws
						// Resources.NotFoundException, which this code does not catch.
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						// A null filename passes this check. In that case savePlaylist reports
						// ERROR_SAVING.
						final boolean saveAfterExpanding = !"".equals(filename)
						// Get flag indicating whether to save after expanding
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						Playlist expandedPlaylist = null;
						// If cancelled
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							// Broadcast
							broadcastError(null, playlistToExpand.id);
							return;
						} else if (playlistToExpand != null) {
							Resources res = this.getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// Copy properties
									expander.author = playlistToExpand.author;
									expander.info = playlistToExpand.info;
									expander.description = playlistToExpand.description;
									expander.image = playlistToExpand.image;
									// Expand
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
						// If expanding cancelled
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							// Broadcast
							broadcastError(null, playlistId);
						} else if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								// Broadcast Event
								Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(playlistExpandedIntent);
							}
							// The EXPANDED broadcast is sent before saving, so receivers may get
							// PLAYLIST_SAVED or ERROR afterwards.
							if (saveAfterExpanding) {
								// Save
								savePlaylist(expandedPlaylist, filename);
							}
						} else { // if playlist not null (expanded)...
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							// Broadcast
							broadcastError(null, playlistId);
						} // if playlist not null (expanded)...
					} else { // if playlist not null ...
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Broadcast
						broadcastError(null, null);
					} // if playlist not null ...
				} else { // If EXPAND
					if (ACTION_SAVE.equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						Playlist playlistToSave = currentPlaylist;
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						// Save
						savePlaylist(playlistToSave, filename);
					} else {
						if (ACTION_CANCEL.equals(action)) {
							// Cancellation is handled in onStartCommand
						}
					}
				} // If EXPAND
			} // If LOAD
		} // if intent not null
	} // onHandleIntent

} // Audio288611_PlaylistManager
