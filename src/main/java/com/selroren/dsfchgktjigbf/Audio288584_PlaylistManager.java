package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service for managing a playlist. The task to perform (load,
 * expand, save or cancel) is identified by the action of the intent sent to
 * the service. The loaded or expanded playlist is stored in the
 * {@link #currentPlaylist} field so it is accessible outside of an instance of
 * this service.
 */
public class Audio288584_PlaylistManager extends IntentService {
	/**
	 * Get the current playlist.
	 * 
	 * @return the current playlist, or <code>null</code> if there is none
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Get whether the current playlist is expanding. This is a convenience
	 * method for looking up the value of the playlist status.
	 * 
	 * @param context
	 *            the context to use for looking up the value
	 * 
	 * @return <code>true</code> if the current playlist is expanding,
	 *         <code>false</code> otherwise
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// Only EXPANDING counts here, while isLoading and isSaving also count EXPANDING as true,
		// so an expand reads as both loading and saving.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get whether the current playlist is loading. This is a convenience method
	 * for looking up the value of the playlist status.
	 * 
	 * @param context
	 *            the context to use for looking up the value
	 * 
	 * @return <code>true</code> if the current playlist is loading,
	 *         <code>false</code> otherwise
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		// EXPANDING is treated as a loading state too, so callers waiting for a load also wait
		// while an expand is running.
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get whether the current playlist is saving. This is a convenience method
	 * for looking up the value of the playlist status.
	 * 
	 * @param context
	 *            the context to use for looking up the value
	 * 
	 * @return <code>true</code> if the current playlist is saving,
	 *         <code>false</code> otherwise
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		// EXPANDING is treated as a saving state too, since an expand may end with a save when the
		// save-after-expanding extra is set.
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Load the current status of the playlist manager from {@link SharedPreferences}
	 * @param context
	 *            the context to use for reading the value
	 * @return the current status of the playlist manager
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been stored, so a fresh install reads as
		// neither loading, saving nor expanding.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences state = context.getSharedPreferences(TAG,
				Context.MODE_PRIVATE);

		if (state != null && state.contains(STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name, so renaming an enum constant breaks status written before the rename.
			result = PlaylistStatus.valueOf(state.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Set the full playlist.
	 * 
	 * @param currentPlaylist
	 *            the playlist to set as the full playlist
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio288584_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	// Name of the preferences holding the status, also the prefix of actions and broadcasts
	private static final String TAG = "com.selroren.dsfchgktjigbf.Audio288584.PlaylistManager";
	/**
	 * This key is used in the preferences file named by TAG, shared by readStatus and
	 * updateStatus; both must use the same pair.
	 */
	private static final String STATUS = "STATUS";

	// The name of the action to perform
	protected static final String ACTION_LOAD = TAG + ".action.LOAD";
	protected static final String ACTION_EXPAND = TAG + ".action.EXPAND";
	protected static final String ACTION_SAVE = TAG + ".action.SAVE";
	protected static final String ACTION_CANCEL = TAG + ".action.CANCEL";

	// The name used to identify broadcasted messages
	protected static final String BROADCAST_ERROR = TAG
			+ ".broadcast.ERROR";
	protected static final String BROADCAST_PLAYLIST_LOADED = TAG
			+ ".broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = TAG
			+ ".broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = TAG
			+ ".broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = TAG
			+ ".broadcast.PLAYLIST_SAVED";

	// Extra data to send with messages
	protected static final String EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_FILES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_PLAYLIST_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_STATUS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when absent it defaults to
	 * one day.
	 */
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// The playlist being managed - do not update these outside of this class
	private static Playlist currentPlaylist;

	// The store and expander currently in use
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;

	// Current status of the playlist managed by this class
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Set to <code>true</code> once a cancel request has been received
	private volatile boolean cancelled;

	/**
	 * Constructor.
	 */
	public Audio288584_PlaylistManager() {
		super("Audio288584_PlaylistManager");
	}

	/**
	 * Broadcast an error message.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Send a broadcast that an error has occurred
		final Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			// Include the name of the file for which the error occurred
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			// Include the id of the playlist for which the error occurred
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(error);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so that a destroy during SAVING does not cut the write
		// short; loads are marked cancelled instead.
		if (status != PlaylistStatus.SAVING && store != null
				&& (store.isRunning() || store.isPending())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			// Get the action requested for this invocation of the service
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// The status is written first so that isLoading reports true for the whole load,
				// including the file read.
				updateStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(	EXTRA_MAX_AGE_MILLISECS,
																DateUtils.DAY_IN_MILLIS);
	
				// A null or empty filename skips the store entirely and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					// Attempt to load the file that was found
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked before the result, so even a playlist that did load
					// is discarded once a cancel arrived.
					if (cancelled || (store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						// NOT_LOADED covers a missing, stale or unreadable file; the status extra
						// tells which of these it was.
						final Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoaded);
					} else if (loadedPlaylist != null) {
						// Let the listeners know we loaded the playlist ok
						final Intent loaded = new Intent();
						loaded.setAction(BROADCAST_PLAYLIST_LOADED);
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast is sent, so
						// receivers see the new playlist.
						currentPlaylist = loadedPlaylist;
						// Include the name of the file for which the playlist was
						// loaded
						loaded.putExtra(EXTRA_FILENAME, filename);
						
						sendBroadcast(loaded);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;

				// The static field is read once, so a replacement made during the expand does not
				// change which playlist is used.
				final Playlist playlist = currentPlaylist;

				if (playlist != null) {
					// Zero is the fallback for a missing resource id; getStringArray then throws
					// Resources.NotFoundException and nothing catches it here.
					final int filesResId = intent.getIntExtra(	EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(	EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// The save is only skipped for an empty name; a null name passes this check
					// and is rejected later by savePlaylist as a save error.
					final boolean saveAfterExpanding = !"".equals(filename)	&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Build the expanded playlist from the resource arrays
							expander = new Playlist.PlaylistExpander(playlist.id,
																						playlist.title);
							if (expander != null) {
								// Get the information about the new tracks to add to
								// the playlist
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// Playback position, shuffle and repeat are copied so that the
								// expanded playlist resumes where the old one was.
								expander.currentIndex = playlist.getCurrentIndex();
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;

								expandedPlaylist = expander.expand(
															files,
															titles,
															descriptions,
															trackTypes)
										.build();
							}
						}
					}

					// A cancel takes priority, so a playlist that was built but then cancelled is
					// never published.
					if ((expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (expandedPlaylist == null) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// Let the listeners know we expanded the playlist ok
						final Intent fixed = new Intent();
						fixed.setAction(BROADCAST_PLAYLIST_EXPANDED);
						fixed.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = expandedPlaylist;
						// Include the id of the expanded playlist
						fixed.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						sendBroadcast(fixed);
						
						if (saveAfterExpanding) {
							// This saves the expanded playlist directly and does not re-read
							// currentPlaylist.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null currentPlaylist or a missing filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, filename);
			}  else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here - cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Attempt to load the playlist from a file.
	 * 
	 * @param filename
	 *            the name of the file to load
	 * @param maxAgeMillis
	 *            the maximum age in milliseconds from when the playlist was
	 *            last saved for the saved version to be loaded
	 * @return the loaded playlist, or <code>null</code> if it could not be
	 *         loaded or is too old
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		// Read the saved playlist from the file
		store = new Playlist.PlaylistLoader();
		Playlist list = null;

		if (store != null) {
			try {
				// The time is taken before opening, so the age check does not count the time spent
				// reading the file.
				final long startTime = System.currentTimeMillis();
				
				store.load(this, filename);

				if (!store.isCancelled() && !store.hasFailed()) {
					// Only use the saved playlist if it is not too old
					final long age = startTime - store.timestamp;
					// A negative age means the file was saved after startTime, and it is treated
					// as stale as well.
					if (maxAgeMillis > 0
							&& (age < 0 || age > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						list = store.read(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException doNotThrow) {
				// A missing file is an expected case and gives NOT_FOUND, not an error status.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return list;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Cancel is handled here rather than in onHandleIntent, because intents queue up and a
		// cancel would otherwise wait behind the work it is meant to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set the flags used by other methods to decide what to do,
			// so that the playlist manager won't do anything extra, then
			// stop the service

			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}

		// Cancel intents are still passed on to the queue; onHandleIntent ignores them.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Save the playlist to a file.
	 * 
	 * @param filteredPlaylist
	 *            the playlist to save
	 * @param filename
	 *            the name of the file to which the playlist should be saved
	 */
	private void savePlaylist(final Playlist filteredPlaylist, final String filename) {
		// A null playlist or a null or empty filename is reported as an error without touching the
		// store.
		if (filteredPlaylist != null && filename != null
				&& !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);

			// This replaces any store left from loading, so onDestroy and cancel act on the save
			// store from this point.
			store = new Playlist.PlaylistLoader(filteredPlaylist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				
				// Let listening threads know the save is complete
				final Intent saved = new Intent();
				saved.setAction(BROADCAST_PLAYLIST_SAVED);
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(saved);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached both on invalid arguments and on an IOException from save.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);	
	}

	/**
	 * Update the status of this playlist manager. Directly sets the status
	 * field and saves the value to {@link SharedPreferences} (so it can be
	 * retrieved by any process that needs the value).
	 * 
	 * @param newStatus
	 *            the new status of the playlist manager
	 */
	private void updateStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		// Save the current status to preferences for others to read
		final SharedPreferences state = getSharedPreferences(TAG,
				Context.MODE_PRIVATE);

		if (state != null) {
			final SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				// commit writes synchronously, so a readStatus from another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}
}
