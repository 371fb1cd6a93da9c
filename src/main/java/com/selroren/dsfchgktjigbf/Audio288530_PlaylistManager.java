/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a playlist file
 * if it is fresh enough, EXPAND rebuilds the shared current playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in the volatile status field and in private SharedPreferences, so static helpers such as
 * readStatus and isExpanding can report progress to other components without binding to the
 * service. Results reach listeners only as broadcasts carrying the filename, playlist id or status
 * name. A CANCEL intent is acted on in onStartCommand, which sets the cancel flag and cancels
 * whatever loader or expander is referenced; the worker checks these after its current step.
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

public class Audio288530_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus; broadcastError and the NOT_LOADED broadcast read it, so it
	 * must be set before they are called.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by onHandleIntent after loading and
	 * before expanding.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Most recent loader and expander, kept in fields so onStartCommand and onDestroy can cancel
	 * work the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so shared by all callers in the process: set after a successful LOAD or EXPAND, and
	 * read by EXPAND and SAVE as their input.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Reads the status persisted by setStatus from the same preferences file and key, returning
	 * UNKNOWN when nothing has been stored yet; it works from any component, not only the running
	 * service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus pStatus;
        pStatus = PlaylistStatus.UNKNOWN;

// Get private preferences
		SharedPreferences prefs = context.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager",Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains("STATUS"))
			pStatus = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
			);

		return pStatus;
	}

	/**
	 * Getter method for returning the current Playlist instance managed by this IntentService
	 */

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Load a Playlist from the given file, unless it is older than maxAgeMilliSecs
	 */
	private Playlist loadPlaylist(String fileResRef, long maxAgeMilliSecs) {
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {
				// Time is taken before the load, so the age is measured from the moment the
				// request started.
				long now = System.currentTimeMillis();
				loader.load(
						this,
						fileResRef
				);

				// A cancelled or failed load leaves the status as the caller set it and returns
				// null.
				if (!loader.isCancelled() && !loader.hasFailed()) {

				// Check the timestamp and maxAge parameters
					long elapsedTime = (now - loader.timestamp);

					// A maxAge of zero or less disables the age check; otherwise the stored
					// timestamp must be no later than now and at most maxAge old: with the default
					// 86400000 (24 hours), a file stamped 2 hours ago gives 7200000 and is read as
					// FRESH, while one stamped 25 hours ago gives 90000000 and becomes STALE with
					// no playlist returned.
					if ((maxAgeMilliSecs <= 0) || ((elapsedTime >= 0) && (elapsedTime <= maxAgeMilliSecs))) {
						loadedPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);

				}
			} catch (FileNotFoundException fnfex) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// for NOT_FOUND to be reported instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Set the current Playlist instance
	 */

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileResRef) {
		// A null playlist or a null or empty filename skips the save and falls through to the
		// ERROR_SAVING path below.
		if ((playlist != null) && !((fileResRef == null) || "".equals(fileResRef))) {
			setStatus(PlaylistStatus.SAVING);		// Set new status

			loader = new Playlist.PlaylistLoader(playlist);	// Create new PlaylistLoader instance
			if (loader == null)
				return;

			try {
				loader.save(
						this,
						fileResRef
				);
				setStatus(PlaylistStatus.SAVED);

// Let anyone listening know that the playlist was saved

				Intent broadcast = new Intent();
				broadcast.setAction(
						"com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager.broadcast.PLAYLIST_SAVED"
				);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
						fileResRef
				);
				sendBroadcast(broadcast);
				// Returning here keeps a successful save from reaching the error status and
				// broadcast at the end.
				return;

			} catch (IOException ioex) {
				ioex.printStackTrace();
			}

		}

		// Reached on invalid arguments or when save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);		// Set new status
		broadcastError(fileResRef, null);

	}

	/**
	 * Assign a PlaylistStatus value to the 'status' field, and persist it to
	 * SharedPreferences storage
	 */
	
	private void setStatus(PlaylistStatus value) {
		status = value;

		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager",Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS",value.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts the current error status, along with the filename and
	 * playlist id when they are known.
	 */

	private void broadcastError(String filename, String docRef) {
		Intent broadcast = new Intent();
		
		broadcast.setAction(
			"com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager.broadcast.ERROR"
		);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// status starts as UNKNOWN in the constructor, so name() has a value even before any
		// setStatus call.
		broadcast.putExtra(
			"com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS",
			status.name()
		);
		
		// Filename and id extras are added only when given, so receivers must treat both as
		// optional.
		if (filename != null)
			broadcast.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
				filename
			);
		
		if (docRef != null)
			broadcast.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID",
				docRef
			);
		
		sendBroadcast(broadcast);
	}

	public Audio288530_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio288530_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Each predicate rereads the persisted status, so it reflects the last setStatus of any
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING)
		);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file write can finish, while a pending or running
		// load is marked CANCELLED through its state field.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

/**
 * Handles the LOAD, EXPAND and SAVE actions on the IntentService's worker thread
 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Assigned only on the EXPAND path; the branch without a playlist returns, which lets the
		// compiler accept its later use.
		boolean saveAfterExpanding;

		if (intent != null) {
			final String docRef,
				baseFileRef,
				action = intent.getAction();
					
			if ("com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before the extras are read, so status queries see the job
				// at once.
				setStatus(PlaylistStatus.LOADING);		// Set new status
				final long maxAge;
				
				baseFileRef = intent.getStringExtra(
					"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME"
				);
				
				// Defaults to 86400000 ms, 24 hours, when the extra is absent.
				maxAge = intent.getLongExtra(
					"com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000
				);
				
				if ((baseFileRef != null) && !"".equals(baseFileRef)) {
					Playlist playlist = loadPlaylist(
						baseFileRef,
						maxAge
					);
					
					// Cancellation takes precedence over any result, even a playlist that did
					// load.
					if (cancelRequested ||
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(baseFileRef, null);
					} else if (playlist != null) {
						
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(
								"com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager.broadcast.PLAYLIST_LOADED"
							);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published in the static field before the broadcast,
							// so receivers can fetch it with getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							broadcast.putExtra(
								"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
								baseFileRef
							);
							sendBroadcast(broadcast);
						}
						
					} else {

// If Playlist loading fails, issue a NOT_LOADED broadcast with the current status

						Intent broadcast = new Intent();
						broadcast.setAction(
							"com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader failed without throwing.
						broadcast.putExtra(
							"com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS",
							status.name()
						);
						
						broadcast.putExtra(
							"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
							baseFileRef
						);
						sendBroadcast(broadcast);						
					}
					
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);	// Set new status
					broadcastError(baseFileRef, null);
				}
				
			} else if ("com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);	// Set new status
				
				// Resource ids default to 0 when an extra is missing.
				int resIdPaths = 0;
				int resIdTitles = 0;
				int resIdDescr = 0;
				int resIdTrackType = 0;
				String fileResRef = null;
												
				// A local copy, so a setCurrentPlaylist from another thread cannot change the
				// playlist in the middle of expansion.
				final Playlist playlistToExpand = currentPlaylist;
				Playlist finishedPlaylist = null;
				
				if (playlistToExpand != null) {
					docRef = playlistToExpand.id;

					resIdPaths = intent.getIntExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
						0
					);
					resIdTitles = intent.getIntExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
						0
					);
					resIdDescr = intent.getIntExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0
					);
					resIdTrackType = intent.getIntExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0
					);
					
					fileResRef = intent.getStringExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME"
					);
					
					// Saving afterwards needs the flag set and a filename that is not the empty
					// string.
					saveAfterExpanding = (
						!"".equals(fileResRef) && 
						intent.getBooleanExtra(
							"com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
							false
						)
					);

				} else {
					// Without a current playlist there is nothing to expand, and neither filename
					// nor id is known for the error broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Expand the playlist instance
				if (cancelRequested) {
					// A CANCEL that arrived before expansion started ends the job here without
					// building anything.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					final Resources res = getResources();
					
					if (res != null) {
						// The new expander starts from the current playlist's id and title, and
						// the metadata fields are copied across so the built playlist keeps them.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						
						if (expander != null) {
							
	// "Expand" the Playlist object using the res arrays
							expander.description = playlistToExpand.description;
							expander.author = playlistToExpand.author;
							expander.category = playlistToExpand.category;
							expander.image = playlistToExpand.image; 
							// The four arrays come from the resource ids taken from the intent.
							finishedPlaylist = expander.expand(
								res.getStringArray(resIdPaths),
								res.getStringArray(resIdTitles),
								res.getStringArray(resIdDescr),
								res.getStringArray(resIdTrackType)
							).build();
							
						}
						
					}
					
				}
				
				// Checked first, so a cancel during expansion discards any playlist that was
				// built.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, docRef);
				} else if (finishedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);		// Set new status

// Let anyone listening know that the Intent has completed

					if (finishedPlaylist != null) {		
						Intent broadcast = new Intent();
						broadcast.setAction(
							"com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
						);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the shared playlist with the expanded one before listeners hear
						// of it.
						setCurrentPlaylist(finishedPlaylist);

						broadcast.putExtra(
							"com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID",
							finishedPlaylist.id
						);
						sendBroadcast(broadcast);
					}

					if (saveAfterExpanding) {
						// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING, and sends its own broadcast.
						savePlaylist(finishedPlaylist, fileResRef);
					}
	
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, docRef);
				}
				
			} else if ("com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again when its arguments are valid; setting it here
				// also covers the invalid case until ERROR_SAVING replaces it.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME"
					)
				);
				
			} else if ("com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread when the intent arrives and before it is queued, so it can reach
		// a job the worker is busy with; a CANCEL handled in onHandleIntent would only be seen
		// after that job ends.
		if ((intent != null) && "com.selroren.dsfchgktjigbf.Audio288530.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelRequested = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			stopSelf();
			
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(
			intent,
			flags,
			startId
		);

	}

}
