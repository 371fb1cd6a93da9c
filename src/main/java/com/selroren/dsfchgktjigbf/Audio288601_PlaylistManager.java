package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves the shared Playlist one request at a time on its
 * worker thread, recording each step's status in SharedPreferences and announcing results by
 * broadcast.
 */
public class Audio288601_PlaylistManager extends IntentService {

	/**
	 * Written by the worker thread and read from the main thread in onDestroy(), so it is
	 * volatile; setStatus() also persists it so other components can read it through readStatus().
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand() and never reset here, so once set it stays
	 * true until the service instance is destroyed.
	 */
	private volatile boolean cancelled;

	/**
	 * The current Playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Static and unsynchronized, so it is shared with callers in this process and survives between
	 * intents handled by the same process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    public Audio288601_PlaylistManager() {
        super("Audio288601_PlaylistManager");
    }

    /**
     * Reads the status of the PlaylistManager last stored in the
     * SharedPreferences.
     * @return the stored status, or UNKNOWN if none is stored
     */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// If a stored name no longer matches a PlaylistStatus constant, valueOf throws
		// IllegalArgumentException rather than falling back to UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager", 0);
		if (prefs != null) {
			boolean contains = prefs.contains("STATUS");
			if (contains) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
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

	/**
	 * Stores the status in this service and in the SharedPreferences.
	 *
	 * @param newStatus the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// volatile ensures that all threads see the latest value when accessing this member
		status = newStatus;
		// The preferences name must match the one in readStatus(), or status written here will
		// never be read back.
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager",
				0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so a status checked right after this call already
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Loads the Playlist from the given file.
	 * @param filename
	 * @param ageCheck if positive, a saved copy older than this age in
	 * milliseconds (or dated in the future) is reported as stale and not loaded.
	 */
	private Playlist loadPlaylist(String filename, long ageCheck) {
		Playlist localPlaylist = null;
		// Stored in the field rather than a local so onDestroy() and onStartCommand() can cancel
		// it while load() is running.
		loader = new Playlist.PlaylistLoader();
		do {
			if (loader == null)
				break;
			try {
				// The time is taken before load(), so the age is measured from when the request
				// started, not from when reading finished.
				long instant = System.currentTimeMillis();
				loader.load(this, filename);
				// Cancellation or a loader error leaves the status at LOADING and returns null;
				// the caller tells the cases apart by checking the cancel flags.
				if (loader.isCancelled() || loader.hasFailed()) {
					break;
				}
				// For example, with a copy saved 90,000,000 ms ago and the default ageCheck of
				// 86,400,000, copyAge exceeds ageCheck and the copy is STALE. A negative age means
				// savedAt is in the future, which is also treated as STALE.
				long copyAge = instant - loader.timestamp;
				if ((ageCheck > 0) && ((copyAge < 0) || (copyAge > ageCheck))) {
					setStatus(PlaylistStatus.STALE);
					break;
				}
				// Otherwise, the saved copy is fresh enough to load
				localPlaylist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
				break;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				break;
			}
		} while (false);
		return localPlaylist;
	}

	/**
	 * Saves the Playlist to the given file and broadcasts the result.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Starts true so that every early break, before the save succeeds, falls through to the
		// error broadcast below.
		boolean broadcastError = true;
		do {
			// Preconditions
			if (playlist == null)
				break;
			if (filename == null)
				break;
			if ("".equals(filename))
				break;

			// Set the Saving PlaylistManager Status to show progress
			setStatus(PlaylistStatus.SAVING);

			// Create a new PlaylistLoader from the Playlist to write it
			loader = new Playlist.PlaylistLoader(playlist);
			// After a successful save, broadcastError is false, so the error path below is not
			// taken.
			if (loader == null)
				return;

			// Actually do the saving
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastError = false;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				break;
			}

			// Create the Intent
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(
					"com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager.broadcast.PLAYLIST_SAVED"
			);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(
					"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
					filename
			);

			// Broadcast the Intent
			sendBroadcast(broadcastIntent);

		} while (false);

		// There was some error condition
		if (broadcastError) {
			// A null or empty filename also ends up here, and the error broadcast then carries
			// that filename when it is not null.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Broadcast that an error has occurred.
	 * @param filename if present, specifies Playlist filename to retrieve
	 * @param playlistID if present, specifies Playlist to retrieve
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager.broadcast.ERROR"
		);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast reports the status as it is at send time, so callers set the error status
		// before calling this.
		broadcastIntent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS",
				status.name()
		);
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
					filename
			);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(
					"com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID",
					playlistID
			);
		}
		sendBroadcast(broadcastIntent);
	}

	@Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
		// Cancel a running loader unless it is saving, and cancel a
		// running expander.
    	if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME"
				);
				final long ageCheck = intent.getLongExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000
				);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the Playlist, checking that it is not too old.
					Playlist localPlaylist = loadPlaylist(filename, ageCheck);

					// Check:  were we, the loader or the expander cancelled?
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (localPlaylist != null) {
						if (localPlaylist != null) {
							// Create the Intent
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager.broadcast.PLAYLIST_LOADED"
							);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared Playlist is replaced only on a successful, uncancelled
							// load.
							currentPlaylist = localPlaylist;
							broadcastIntent.putExtra(
									"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
									filename
							);
							// Broadcast the Intent
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Not cancelled, but we couldn't load it!
						// Create the Intent
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here tells receivers the reason: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the loader reported an error.
						broadcastIntent.putExtra(
								"com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS",
								status.name()
						);
						broadcastIntent.putExtra(
								"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
								filename
						);
						// Broadcast the Intent
						sendBroadcast(broadcastIntent);
					}
				}
            } else if ("com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist localPlaylist = currentPlaylist;
				if (localPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The id is kept so that error broadcasts sent after expanding still name the
					// Playlist being expanded.
					String localPlaylistID = localPlaylist.id;
					// Do it in this thread building the Playlist
					// Retrieve the resource IDs
					int filesResID = intent.getIntExtra(
							"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
							0
					);
					int titlesResID = intent.getIntExtra(
							"com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
							0
					);
					int descriptionsResID = intent.getIntExtra(
							"com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0
					);
					int trackTypesResID = intent.getIntExtra(
							"com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0
					);
					// Do we save this now expanded Playlist?
					String filename = intent.getStringExtra(
							"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME"
					);
					// A null filename still passes this test; in that case savePlaylist() rejects
					// it and broadcasts ERROR_SAVING.
					boolean saveAfterExpanding =
							(!"".equals(filename)) &&
							intent.getBooleanExtra(
									"com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false
							);
					// Were we asked to cancel?
					Playlist savePlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPlaylist.id);
						return;
					} else if (localPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// But also be ready to be cancelled at a moment's notice.
							expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								expander.description = localPlaylist.description;
								expander.author = localPlaylist.author;
								expander.image = localPlaylist.image;
								expander.timestamp = localPlaylist.timestamp;
								savePlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Check:  was the expander cancelled?
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPlaylistID);
					} else if (savePlaylist != null) {
						// Set the status to show that the expanding worked
						setStatus(PlaylistStatus.EXPANDED);
						if (savePlaylist != null) {
							// Create the Intent
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
							);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded Playlist replaces the shared one before it is saved, so
							// a save failure does not undo the expansion.
							currentPlaylist = savePlaylist;
							broadcastIntent.putExtra(
									"com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID",
									savePlaylist.id
							);
							// Broadcast the Intent
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// This runs after PLAYLIST_EXPANDED has been broadcast, so receivers
							// may see EXPANDED first and then either SAVED or an error.
							savePlaylist(savePlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, localPlaylistID);
					}
				}
            } else if ("com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist() sets SAVING itself, but setting it here marks the status before
				// the filename is read.
				setStatus(PlaylistStatus.SAVING);
				Playlist localPlaylist = currentPlaylist;
				// Save the current Playlist to the given file
				String filename = intent.getStringExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME"
				);
                savePlaylist(localPlaylist, filename);
            } else if ("com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
				;
            }
        }
    }

    /*
     * Cancel requests are handled here, as soon as they arrive, rather than
     * in onHandleIntent().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
            // onStartCommand() runs on the main thread as soon as an intent arrives, while
            // onHandleIntent() runs queued intents one at a time, so a CANCEL can reach a job that
            // is already running.
            if ("com.selroren.dsfchgktjigbf.Audio288601.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
            	if (loader != null) {
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
                	expander.cancel();
            	}
            	// After this, IntentService stops once the current work returns; intents still
            	// queued are dropped.
            	stopSelf();
            }
    	}
    	// The CANCEL intent is still queued, and onHandleIntent() ignores it when it is handled.
    	return super.onStartCommand(intent, flags, startId);
    }
}
