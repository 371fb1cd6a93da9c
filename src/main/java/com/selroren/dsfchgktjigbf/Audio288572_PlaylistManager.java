/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in a static playlist shared across the process, and reports each outcome by
 * broadcast. A load reads a stored playlist through a PlaylistLoader and keeps it only if its
 * timestamp is within the allowed age. An expand builds a new playlist from the current one plus
 * four string-array resources, and can save it afterwards. A save writes the current playlist to a
 * named file. Every step records a PlaylistStatus both in a field and in shared preferences, so
 * static helpers can query progress from any context; cancel requests arrive on the main thread
 * through onStartCommand.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio288572_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD	 		= "com.selroren.dsfchgktjigbf.Audio288572.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE	 		= "com.selroren.dsfchgktjigbf.Audio288572.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND		= "com.selroren.dsfchgktjigbf.Audio288572.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL 		= "com.selroren.dsfchgktjigbf.Audio288572.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_ERROR 		= "com.selroren.dsfchgktjigbf.Audio288572.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED 	= "com.selroren.dsfchgktjigbf.Audio288572.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED	= "com.selroren.dsfchgktjigbf.Audio288572.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selroren.dsfchgktjigbf.Audio288572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED		 = "com.selroren.dsfchgktjigbf.Audio288572.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String FILENAME  			= "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";

	public static final String STATUS 				= "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
	public static final String FILES_RES_ID  		= "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID 		= "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID 	= "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID 	= "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String SAVE_AFTER_EXPANDING	= "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String MAX_AGE_MILLISECS	= "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.selroren.dsfchgktjigbf.Audio288572.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PREFERENCES_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance and is shared with the static accessors; load
	 * and expand replace it only on success.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus keeps the persisted copy in step.
	 */
	private volatile PlaylistStatus		status		= PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by a cancel request on the main thread; the worker checks it after
	 * loading and before expanding.
	 */
	private volatile boolean			cancelled	= false;

	/**
	 * Both hold the expander or loader currently in use, so a cancel or onDestroy on the main
	 * thread can mark it while the worker runs it; each load or save replaces store.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader store;

	public Audio288572_PlaylistManager() {
		super("Audio288572_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent!=null) {
			String action = intent.getAction();
			// Cancel is acted on here because onHandleIntent takes queued intents one by one and
			// would see it only after the running job ends.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store!=null) 	 { store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
				if (expander != null) { expander.cancel(); }
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// When the recorded status is SAVING the loader is left alone, so a running save
		// continues; otherwise a loader still loading or saving is marked cancelled.
		if (status!=PlaylistStatus.SAVING) {
			if (store!=null && ( store.isLoading() || store.isSaving() )) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander!=null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent !=null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				Playlist playlist = null;

				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra(FILENAME);
				// A maxAge of zero or less turns off the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L); // 1 day in millisecs (24*60*60*1000)

				// A null or empty filename ends at once with ERROR_LOADING; the error broadcast
				// then has no FILENAME extra when the name was null.
				if (playlistFilename!=null && !"".equals(playlistFilename)) {
					playlist = loadPlaylist(playlistFilename, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				// Checked after the load returns, so a load cancelled midway reports
				// CANCELLED_LOADING through BROADCAST_ERROR, not NOT_LOADED.
				if (cancelled || (store!=null && store.isCancelled()) || (expander!=null && expander.isCancelled())) {
					setStatus (PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				else if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(STATUS, status.name());
					broadcastIntent.putExtra(FILENAME, playlistFilename);
					sendBroadcast(broadcastIntent);
					return;
				}

				if (playlist!=null) {

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The shared playlist is replaced before receivers are told; this broadcast
					// carries the filename but no STATUS extra.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(FILENAME, playlistFilename);
					sendBroadcast(broadcastIntent);
				}
				return;
			}
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from whatever playlist the last load or expand left; without
				// one it ends with ERROR_EXPANDING and an error broadcast with neither extra.
				final Playlist basePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (basePlaylist !=null) {

					final String 	playlistId = basePlaylist.id;

					final int 		filesResId		 	= intent.getIntExtra(FILES_RES_ID, 0);
					final int 		titlesResId			= intent.getIntExtra(TITLES_RES_ID, 0);
					final int 		descriptionsResId	= intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int 		trackTypesResId 	= intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String 	filename			= intent.getStringExtra(FILENAME);
					// An empty filename forces no save; a null one passes this test and, if the
					// extra asks for saving, savePlaylist then rejects it with ERROR_SAVING.
					final boolean 	saveAfterExpanding 	= ("".equals(filename)) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist!=null) {
						final Resources resources = getResources();
						if (resources!=null) {
							// The expander goes into the field before it runs so a cancel can
							// reach it; it takes the base playlist's timestamp, source URL,
							// description and folder, then expands with the four resource arrays.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander!=null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.timestamp = basePlaylist.timestamp;
								playlistExpander.sourceUrl = basePlaylist.sourceUrl;
								playlistExpander.description = basePlaylist.description;
								playlistExpander.folder = basePlaylist.folder;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Cancellation is tested before the null result, so a cancelled expansion
					// reports CANCELLED_EXPANDING even when build returned nothing.
					if (expander!=null && expander.isCancelled()) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (expandedPlaylist == null) {
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					setStatus(PlaylistStatus.EXPANDED);

					if (expandedPlaylist!=null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is swapped before the broadcast, so receivers
						// calling getCurrentPlaylist get the expanded one.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcastIntent);
					}

					// The save runs after the EXPANDED broadcast, so receivers see EXPANDED first
					// and then SAVED or an error for the same request.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(FILENAME);
				// Saves whatever is shared at this moment; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Give other classes in the package direct access to the playlist that load and expand publish
	 * and ACTION_SAVE writes.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the stored playlist only when the loader finishes uncancelled and unfailed and its
	 * timestamp is fresh, else null with the status telling why. Age is measured from a clock
	 * reading taken before load. With maxAge 86400000, a timestamp 90000000 ms old gives STALE,
	 * and a future timestamp makes age negative and also gives STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Stored in the field before loading so a cancel can mark it.
		store = new Playlist.PlaylistLoader();
		if (store!=null) {
			try {
				final long now = System.currentTimeMillis();
				store.load(this, filename);
				// A cancelled or failed store yields no playlist and leaves status as
				// LOADING.
				if (store.isCancelled() || store.hasFailed()) {
					playlist = null;
				}
				else {
					long age = now - store.timestamp;
					if (maxAge > 0 && ( (age < 0) || (age > maxAge) )) {
						setStatus (PlaylistStatus.STALE);
						playlist = null;
					}

					else {
						// The playlist body is read only once the age check has passed.
						playlist = store.read(this);
						setStatus (PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
				// instead of ERROR_LOADING.
				setStatus (PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist through a new loader and broadcasts SAVED with the filename; the success
	 * path returns early, so the code after the if runs for bad input and for an IOException
	 * alike.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist!=null && filename!=null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			store = new Playlist.PlaylistLoader(playlist);
			if (store==null) {
				return;
			}

			try {
				store.save(this, filename);

				setStatus (PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e) { e.printStackTrace(); }
		}

		setStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * These helpers read the persisted status, so they work when the service is not running; a
	 * service stopped midway leaves its last status, such as LOADING, in place.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status is also persisted with commit(), which writes synchronously, so readStatus from
	 * other components sees it at once, even after this service is gone.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field supplies the STATUS extra of broadcasts sent by this instance.
		status = newStatus;
		final SharedPreferences savedPreferences = getSharedPreferences(Audio288572_PlaylistManager.PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (savedPreferences!=null) {
			final SharedPreferences.Editor preferencesEditor = savedPreferences.edit();
			if (preferencesEditor!=null) {
				preferencesEditor.putString(Audio288572_PlaylistManager.PLAYLIST_MANAGER_PREFERENCES_STATUS, newStatus.name());
				preferencesEditor.commit();
			}
		}
	}

	static PlaylistStatus readStatus (ContextWrapper context) {
		// UNKNOWN is returned when no status was ever stored; otherwise the stored enum name is
		// turned back into a PlaylistStatus.
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		final SharedPreferences savedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (savedPreferences!=null && savedPreferences.contains(PLAYLIST_MANAGER_PREFERENCES_STATUS)) {
			statusValue = PlaylistStatus.valueOf(savedPreferences.getString(PLAYLIST_MANAGER_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return statusValue;
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS holds the status set just before, e.g. CANCELLED_EXPANDING; FILENAME and
		// PLAYLIST_ID are added only when non-null, so load and save errors name the file and
		// expand errors the playlist.
		broadcastIntent.putExtra(STATUS, status.name());
		if (filename!=null) { broadcastIntent.putExtra(FILENAME, filename);}
		if (playlistId !=null) {	broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
		sendBroadcast(broadcastIntent);
	}
}
