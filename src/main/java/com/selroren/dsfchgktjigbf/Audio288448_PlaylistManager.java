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
 * Helper service that performs various tasks on a Playlist in the background.
 * 
 */
public class Audio288448_PlaylistManager extends IntentService {

	/**
	 * Status is kept in shared preferences rather than only in a field, so the static readStatus
	 * queries can read it without a running instance of this service.
	 */
	private static final String PREFS_NAME = "com.selroren.dsfchgktjigbf.Audio288448.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// ==============================================================================================
	// Public constants

	/**
	 * Action specifying that a playlist should be loaded.
	 */
	public static final String ACTION_LOAD = "com.selroren.dsfchgktjigbf.Audio288448.PlaylistManager.action.LOAD";
	/**
	 * Broadcast action specifying that a playlist has been loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.selroren.dsfchgktjigbf.Audio288448.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast action indicating that a playlist could not be loaded */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selroren.dsfchgktjigbf.Audio288448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Action specifying that a playlist should be saved.
	 */
	public static final String ACTION_SAVE = "com.selroren.dsfchgktjigbf.Audio288448.PlaylistManager.action.SAVE";
	/** Broadcast action specifying that a playlist has been saved. */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.selroren.dsfchgktjigbf.Audio288448.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Action specifying that a playlist should be expanded.
	 */
	public static final String ACTION_EXPAND = "com.selroren.dsfchgktjigbf.Audio288448.PlaylistManager.action.EXPAND";
	/** Broadcast action specifying that a playlist has been expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.selroren.dsfchgktjigbf.Audio288448.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action that is emitted when an error occurs while loading, saving or expanding a
	 * playlist, or when such a task is cancelled.
	 * 
	 * The {@link #EXTRA_STATUS} extra provides information on the type of error that occurred.
	 */
	public static final String BROADCAST_ERROR = "com.selroren.dsfchgktjigbf.Audio288448.PlaylistManager.broadcast.ERROR";

	/**
	 * Action specifying that a playlist task should be cancelled.
	 */
	public static final String ACTION_CANCEL = "com.selroren.dsfchgktjigbf.Audio288448.PlaylistManager.action.CANCEL";

	// Intent extras
	/**
	 * Extra that specifies the path and filename of a playlist.
	 */
	public static final String EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
	/**
	 * Extra that specifies the maximum age, in milliseconds, of a saved playlist.
	 * 
	 * The default is 24 hours (86400000). Saved playlists that are older than the maximum age
	 * will be considered stale.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Extra that specifies the resource ID of a string array that contains the files of tracks in a
	 * Playlist.
	 * 
	 * @see #EXTRA_TITLES_RES_ID
	 * @see #EXTRA_DESCRIPTIONS_RES_ID
	 * @see #EXTRA_TRACK_TYPES_RES_ID
	 */
	public static final String EXTRA_FILES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Extra that specifies the resource ID of a string array that contains the titles of songs in
	 * a Playlist.
	 * 
	 * @see #EXTRA_FILES_RES_ID
	 * @see #EXTRA_DESCRIPTIONS_RES_ID
	 * @see #EXTRA_TRACK_TYPES_RES_ID
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Extra that specifies the resource ID of a string array that contains the descriptions of
	 * songs in a Playlist.
	 * 
	 * @see #EXTRA_TITLES_RES_ID
	 * @see #EXTRA_TRACK_TYPES_RES_ID
	 * @see #EXTRA_FILES_RES_ID
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Extra that specifies the resource ID of a string array that contains the track types of
	 * tracks in a Playlist.
	 * 
	 * @see #EXTRA_TITLES_RES_ID
	 * @see #EXTRA_DESCRIPTIONS_RES_ID
	 * @see #EXTRA_FILES_RES_ID
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Extra that specifies that an expanded playlist should be saved after expansion.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Extra that contains the name of the manager's current status.
	 */
	public static final String EXTRA_STATUS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
	/**
	 * Extra that contains the ID of the playlist a broadcast refers to.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";

	// ==============================================================================================
	// Private static members

	/**
	 * Reference to the current playlist for this application.
	 * 
	 * @see Audio288448_PlaylistManager#setCurrentPlaylist(Playlist)
	 * @see Audio288448_PlaylistManager#getCurrentPlaylist()
	 */
	private static Playlist currentPlaylist;

	// ==============================================================================================
	// Private members

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread, and each must see the other's writes.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written by updateStatus, and broadcastError reports it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// ==============================================================================================
	// Public static methods

	public Audio288448_PlaylistManager() {
		// Names the worker thread. Intents are handled there one at a time, in arrival order.
		super("Audio288448_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, not an instance field, so it gives the last written value even
	 * when no task is running. valueOf throws if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// UNKNOWN is returned when nothing has been stored yet.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns true if a playlist is being expanded; false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while either status holds; both count as work still in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING is included because an expansion may be followed by a save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// ==============================================================================================
	// Private methods

	/**
	 * Loads a playlist from the specified file. Returns null if the saved playlist is stale,
	 * missing or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before the load, so time spent reading the file does not add
				// to the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load leaves the playlist null and does not change the
				// status here; the caller sees the cancel flag.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A maximum age of zero or less turns the check off. A negative age means the
					// saved timestamp lies in the future, and that also counts as stale. For
					// example, with the 86400000 default, a file saved 25 hours ago has an age of
					// 90000000 and is marked STALE.
					if(maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, not as a load error, so callers can
				// tell the two apart.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves the <code>Playlist</code> to the file with the specified path and filename and
	 * broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or an empty or null filename falls through to the ERROR_SAVING branch
		// below.
		if(playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);

				// Notify listeners that the playlist has been saved.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				// Returning here skips the error reporting at the end of the method.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached for invalid arguments and for IOException alike. The status must be set before
		// broadcastError, because that method reads this.status.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first, and then the value is persisted with commit, which writes
	 * synchronously. This lets a following readStatus call see the new value at once.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so every caller updates the status before calling
		// this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(broadcast);
	}

	// ==============================================================================================
	// Lifetime management

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store that is saving is not cancelled, so the write is allowed to finish even when the
		// service is destroyed.
		if(this.status != PlaylistStatus.SAVING) {
			if(this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			String filename;
			long maxAge;

			if(ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even when a playlist was returned.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared current playlist is replaced before the broadcast is
							// sent, so receivers that call getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, for example STALE or
						// NOT_FOUND.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				// Expands the current playlist with the tracks given as string array resources.
				updateStatus(PlaylistStatus.EXPANDING);

				// The static reference is copied once, so the whole expansion works from the same
				// base even if it is replaced in the meantime.
				Playlist basePlaylist = currentPlaylist;

				if(basePlaylist != null) {
					String basedOnId = basePlaylist.id;
					// A missing resource extra defaults to the ID 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					boolean saveAfterExpand = false;
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename with the save flag still enables saving; savePlaylist then
					// reports ERROR_SAVING.
					if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpand = true;
					}

					Playlist playlist;
					// Handles a cancel that arrived before the expansion started.
					if(cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						playlist = null;
						return;
					} else {
						Resources resources = getResources();
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if(expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The base playlist's metadata is copied onto the expander before
								// expand(), so the new playlist keeps it.
								expander.author = basePlaylist.author;
								expander.info = basePlaylist.info;
								expander.description = basePlaylist.description;
								expander.image = basePlaylist.image;

								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// A cancel that arrived during the expansion takes priority over any result.
					if(expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basedOnId);
					} else if(playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);

						if(playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}

						// Saving runs after the expanded broadcast, so listeners learn of the
						// expansion even if the save fails.
						if(saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basedOnId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself for valid input.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// Cancel is handled here, on the main thread, because onHandleIntent processes intents
			// one after another. A cancel sent there would only run after the task it is meant to
			// stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}

	        	// The cancelled flag stays set on this instance, so a later intent handled by it
	        	// is also seen as cancelled.
	        	stopSelf();
			}
		}
				
    	// The cancel intent is still queued by the superclass, and onHandleIntent then ignores it.
    	return super.onStartCommand(intent, flags, startId);
	}
}
