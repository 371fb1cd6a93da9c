/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps a single static current playlist that load and expand replace and that save writes out.
 * Each step records a status both in the status field and in SharedPreferences, so other
 * components can read it through readStatus and the is* helpers, and each outcome is announced
 * with a broadcast. A cancel request is caught in onStartCommand on the main thread before queued
 * intents run: it sets a flag and cancels whichever loader or expander the worker holds. An expand
 * request can end with a save.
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

public class Audio287608_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared with every caller; load and expand replace it only on success, and
	 * save reads it.
	 */
	private static Playlist currentPlaylist;

	// Load a saved playlist.
	private static final String ACTION_LOAD =
	"com.selroren.dsfchgktjigbf.Audio287608.PlaylistManager.action.LOAD";

	// Save a playlist.
	private static final String ACTION_SAVE =
	"com.selroren.dsfchgktjigbf.Audio287608.PlaylistManager.action.SAVE";

	// Expand the current playlist.
	private static final String ACTION_EXPAND =
	"com.selroren.dsfchgktjigbf.Audio287608.PlaylistManager.action.EXPAND";

	// Cancel current load or expansion operation.
	private static final String ACTION_CANCEL =
	"com.selroren.dsfchgktjigbf.Audio287608.PlaylistManager.action.CANCEL";

	/**
	 * Access to the current Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Get contents of SharedPreferences as a persistent status of PlaylistManager.
	 * @param context The Context calling.
	 * @return the stored status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been written yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
			context.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio287608.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null &&
				sharedPreferences.contains("STATUS"))
		{
			// The stored text must be a PlaylistStatus constant name, as persistStatus writes it,
			// because valueOf throws IllegalArgumentException on any other text.
			status = PlaylistStatus.valueOf(
					sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Determine if PlaylistManager is in the process of expanding.
	 * @param context The Context calling.
	 * @return <code>true</code> if PlaylistManager is currently expanding; else <code>false</code>.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine if PlaylistManager is in the process of loading or expanding.
	 * @param context The Context calling.
	 * @return <code>true</code> if PlaylistManager is currently loading or expanding; else <code>false</code>.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine if PlaylistManager is in the process of saving or expanding.
	 * @param context The Context calling.
	 * @return <code>true</code> if PlaylistManager is currently saving or expanding; else <code>false</code>.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the current Playlist.
	 * @param playList The Playlist to make current.
	 */
	static void setCurrentPlaylist(Playlist playList) {
		currentPlaylist = playList;
	}

	/**
	 * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a cancel request sets this, and nothing here resets it, so this instance then treats
	 * any later load or expand as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last persisted status; onDestroy and the STATUS broadcast extras read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio287608_PlaylistManager() {
		super("Audio287608_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels operations inside PlaylistManager
	 */
	@Override
	public void onDestroy() {
		// The loader is not cancelled while saving
		if (status != PlaylistStatus.SAVING) {
			// savePlaylist reuses the loader field for writing, so cancelling it here would hit a
			// save in progress.
			if (loader != null &&
					(loader.isRunning() ||
					loader.isPending()))
			{
				// The loader is cancelled by setting its state directly, while the expander has a
				// cancel method.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null &&
				(expander.isRunning() ||
				expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				persistStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				// With no extra the limit is 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A null or empty name fails before any loader is made; broadcastError then omits
				// FILENAME when the name is null.
				if (filename == null || "".equals(filename)) {
					persistStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = 
						loadPlaylist(filename, maxAge);
					// If not cancelled, attempt to proceed
					if (!cancelled &&
							(loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled()))
					{
						// A null result here means stale, not found or failed, and the STATUS
						// extra tells which, because loadPlaylist already put that value into the
						// status field.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio287608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", 
									status.name());
							broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(broadcastIntent);
						}
						else if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio287608.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is made current before the broadcast, so receivers that
							// call getCurrentPlaylist see the new one.
							Audio287608_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else { // Operation was cancelled, just broadcast an error
						persistStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} // ACTION_LOAD
			else if (ACTION_EXPAND.equals(action)) {
				persistStatus(PlaylistStatus.EXPANDING);
				Playlist playlist =
					Audio287608_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					final String currentPlaylistId = playlist.id;
					// Each ID defaults to 0 when absent, and expandPlaylist passes it straight to
					// Resources.getStringArray, which throws Resources.NotFoundException for an ID
					// it cannot resolve.
					final int filesRes = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesRes = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descRes = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesRes = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFilename = 
						intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, but savePlaylist then rejects
					// it with ERROR_SAVING.
					final boolean saveAfterExpanding =
						(!"".equals(saveFilename) && 
						 intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
						 ? true : false;
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point returns early, without building an
					// expander.
					if (cancelled) {
						persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						expandedPlaylist = expandPlaylist(playlist, filesRes, titlesRes, 
								descRes, trackTypesRes);
					}
					// Check whether the expander was cancelled
					if (!(expander != null && expander.isCancelled())) {
						if (expandedPlaylist != null) {
							// EXPANDED is stored first, and a save that follows then moves the
							// status on to SAVING and then SAVED or ERROR_SAVING.
							persistStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio287608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio287608_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
								broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								// savePlaylist stores its own status and sends its own saved or
								// error broadcast.
								savePlaylist(expandedPlaylist, saveFilename);
							}
						}
						else { // Expansion failed
							persistStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
					else { // Operation was cancelled, just broadcast an error
						persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} // playist != null
				else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor ID.
					persistStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} // ACTION_EXPAND
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, then reports ERROR_SAVING if the current
				// playlist is null or the filename is missing.
				persistStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio287608_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME"));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		} // intent != null
	}

	/**
	 * Handles a cancel request as soon as it arrives, before queued intents
	 * are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// The worker thread sees this flag through the volatile field, even while it is in
				// the middle of an operation.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, whose IntentService part quits the
				// worker looper, so intents still queued are not handled.
				stopSelf();
			}
		}
		// super queues the intent, so a CANCEL intent also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the load succeeds and is fresh; otherwise it returns null
	 * with STALE, NOT_FOUND or ERROR_LOADING persisted, or with no new status if the load was
	 * cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		long age = 0;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// began.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() &&
						!loader.hasFailed())
				{
					age = timeNow - loader.timestamp;
					// For example, with a limit of 86400000 and a timestamp 90000000 ms old, the
					// age exceeds the limit and the result is STALE with null; a future timestamp
					// gives a negative age, also stale; a limit of zero or less turns the check
					// off.
					if (maxAgeMilliseconds > 0 &&
							(age < 0 || age > maxAgeMilliseconds))
					{
						persistStatus(PlaylistStatus.STALE);
					}
					else {
						// The contents are read only after the age check passes.
						playlist = loader.read(this);
						persistStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfEx) {
				persistStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioEx) {
				ioEx.printStackTrace();
				persistStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING.
		if (playlist != null &&
				(filename != null &&
				!"".equals(filename)))
		{
			persistStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, and since the status is now SAVING, onDestroy leaves
			// it alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				persistStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio287608.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				// Returning here skips the error path; an IOException falls through to
				// ERROR_SAVING with the filename.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		persistStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private Playlist expandPlaylist(Playlist playlist,
			int filesRes, int titlesRes, int descRes, int trackTypesRes)
	{
		Playlist expandedPlaylist = null;
		Resources resources = getResources();
		if (resources != null) {
			// The expander takes the source's id and title, then its description, image, category
			// and extra are copied, so the built playlist keeps them next to the tracks from the
			// four arrays.
			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			if (expander != null) {
				String[] files = resources.getStringArray(filesRes);
				String[] titles = resources.getStringArray(titlesRes);
				String[] descriptions = resources.getStringArray(descRes);
				String[] trackTypes = resources.getStringArray(trackTypesRes);
				expander.description = playlist.description;
				expander.image = playlist.image;
				expander.category = playlist.category;
				expander.extra = playlist.extra;
				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
					.build();
			}
		}
		return expandedPlaylist;
	}

	private void persistStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences =
			getSharedPreferences("com.selroren.dsfchgktjigbf.Audio287608.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * STATUS comes from the status field, so callers persist the error status first; FILENAME and
	 * PLAYLIST_ID are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio287608.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", 
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

}
