/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast in the default category. Loading reads a saved playlist
 * file and keeps it only if it is young enough. Expanding builds a new playlist from the current
 * one plus four string-array resources, and can then save it. Saving writes the current playlist
 * to a file. Successful loads and expansions are kept in the static currentPlaylist, and every
 * step writes its PlaylistStatus to a private preferences store that other components poll through
 * readStatus. A CANCEL intent is caught in onStartCommand before it is queued, so it can flag work
 * that is already running instead of waiting behind it.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio288579_PlaylistManager extends IntentService {
	/**
	 * Carries the status name on NOT_LOADED and ERROR broadcasts, so receivers can tell which
	 * phase ended the request and why.
	 */
	private static final String EXTRA_PLAYLIST_STATUS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
	
	/**
	 * Preferences file shared by setStatus and readStatus; the status is stored under the key
	 * below as the enum constant's name.
	 */
	private static final String PLAYLIST_MANAGER_STATE_STORE = "com.selroren.dsfchgktjigbf.Audio288579.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

	/**
	 * Actions dispatched by onHandleIntent; CANCEL is also intercepted earlier in onStartCommand
	 * on the main thread.
	 */
	private static final String ACTION_LOAD = "com.selroren.dsfchgktjigbf.Audio288579.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.selroren.dsfchgktjigbf.Audio288579.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.selroren.dsfchgktjigbf.Audio288579.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.selroren.dsfchgktjigbf.Audio288579.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
	/**
	 * Defaults to 86,400,000 ms (one day) when absent; a value of 0 or less accepts a saved
	 * playlist of any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Resource ids of the four string arrays fed to the expander; each defaults to 0 when the
	 * extra is missing.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Public so receivers can register filters for them; each is sent with
	 * Intent.CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.selroren.dsfchgktjigbf.Audio288579.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.selroren.dsfchgktjigbf.Audio288579.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selroren.dsfchgktjigbf.Audio288579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.selroren.dsfchgktjigbf.Audio288579.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.selroren.dsfchgktjigbf.Audio288579.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Static, so it outlives a service instance within the process; replaced on each successful
	 * load or expand, and read by SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrored into shared preferences by setStatus so other components can read it through
	 * readStatus without binding.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so once set it also marks later load and
	 * expand requests in the same instance as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel running work.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/*******************************************************************************************/
	
	public Audio288579_PlaylistManager() {
		// Name given to the worker thread that runs onHandleIntent.
		super("Audio288579_PlaylistManager");
	}
	
	/*******************************************************************************************/
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/*******************************************************************************************/
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns the playlist only when the file loads without cancel or failure and its age is
		// accepted; otherwise returns null and leaves FRESH unset. Example: max age 86,400,000 and
		// a file stamped 25 hours earlier gives age 90,000,000, which is too old, so the status
		// becomes STALE and nothing is read. A timestamp later than now gives a negative age,
		// which is rejected unless the max age is 0 or less.
		long nowMillisecs;
		long ageMillisecs;
		Playlist playlist;

		playlist = null;
		// Stored in the field so a CANCEL or onDestroy can mark this loader cancelled while load
		// is still running.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so time spent loading is not counted in the file's age.
				nowMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					ageMillisecs = nowMillisecs - playlistLoader.timestamp;
					// A non-positive maximum age accepts a saved playlist of any age.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						// read is called only for an accepted age, after load has supplied the
						// timestamp.
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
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
	
	/*******************************************************************************************/

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		// Returns UNKNOWN when no status has been stored yet. A stored string that is not a
		// PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status;
		SharedPreferences prefs;
		
		status = PlaylistStatus.UNKNOWN;
		prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_STATE_STORE, ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS)) 
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	/*******************************************************************************************/

	static void setCurrentPlaylist(Playlist pl) {
		// Lets other code replace the playlist that later SAVE and EXPAND requests start from.
		currentPlaylist = pl;
	}

	/*******************************************************************************************/
	

	private void savePlaylist(Playlist playlist, String filename) {
		// Writes the playlist and, on success, sets SAVED and broadcasts SAVED with the filename.
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING plus an ERROR broadcast.
		Intent intent;
		
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Returning here is what keeps a successful save from reaching the error status
				// and broadcast below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/*******************************************************************************************/

	private void setStatus(PlaylistStatus newStatus) {
		// Updates the in-memory status and mirrors it into the preferences store, so other
		// processes and components see the same value through readStatus.
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		
		
		status = newStatus;
		prefs = getSharedPreferences(PLAYLIST_MANAGER_STATE_STORE, ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_STATUS, newStatus.name());
				// commit writes synchronously on the calling thread, so the stored status is
				// already updated when any broadcast sent after this call arrives.
				editor.commit();
			}
		}
	}
	
	/*******************************************************************************************/
	
	private void broadcastError(String filename, String playlist_id) {
		// Sends the current status name with the error, and adds the filename or playlist id only
		// when the caller has one.
		Intent intent;
		
		
		intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		sendBroadcast(intent);
	}

	/*******************************************************************************************/
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status;
		
		// Works from the stored status, so any component can ask without a running service
		// instance.
		status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;		
	}

	/*******************************************************************************************/
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status;
		
		status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;		
	}

	/*******************************************************************************************/
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status;
		
		status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}

	/*******************************************************************************************/
	
	@Override
	public void onCreate() {
		super.onCreate();		
	}

	/*******************************************************************************************/

	@Override
	public void onDestroy() {
		// Try to interrupt work.
		if (status != PlaylistStatus.SAVING
		&&  playlistLoader != null
		&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// A loader whose service status is SAVING is left alone here; a loading loader is
			// stopped by setting its state to CANCELLED directly.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
		&&  (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();		
	}

	/*******************************************************************************************/
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Each branch first stores a starting status (LOADING, EXPANDING or SAVING), then ends
		// with a final status and one broadcast. Intents run strictly one after another on the
		// worker thread.
		boolean expand;
		boolean save;
		int files_res_id;
		int descr_res_id;
		int titles_res_id;
		int track_types_res_id;
		String filename;
		String playlist_id;
		long max_age_millisecs;
		Intent resultIntent;
		Resources resources;
		String action;
		String[] files;
		String[] titles;
		String[] track_types;
		String[] descriptions;
		Playlist.PlaylistExpander expander;
		Playlist playlist;
		Playlist sourcePlaylist;
		
		
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, max_age_millisecs);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled
					||  (playlistLoader != null && playlistLoader.isCancelled())
					||  (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);	
							// Set before the broadcast, so a receiver calling getCurrentPlaylist
							// already gets the new playlist.
							currentPlaylist = playlist;
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(resultIntent);
						}
					}
					else {
						// A null result that was not cancelled reports NOT_LOADED with the status
						// set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING), so receivers
						// can tell an old file from a missing one.
						resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(resultIntent);
					}
				}
				else {
					// A null or empty filename is rejected without trying to load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static current playlist; when there is none,
				// the request ends at the ERROR_EXPANDING branch with no id.
				sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					playlist_id = sourcePlaylist.id;
					// A missing id stays 0, which names no resource, so getStringArray would throw
					// Resources.NotFoundException.
					files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descr_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);						
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename. A null filename passes this
					// test, and savePlaylist then rejects it with ERROR_SAVING.
					save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					playlist = null;
					expand = true;
					// A cancel flagged before expansion starts ends the request here with no
					// expansion done.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						expand = false;
						return;
					}
					if (expand && sourcePlaylist != null) {
						resources = getResources();
						if (resources != null) {
							// Stored in the field so a CANCEL or onDestroy can call cancel on it
							// while expand runs; id and title come from the source playlist.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								files = resources.getStringArray(files_res_id);
								titles = resources.getStringArray(titles_res_id);
								descriptions = resources.getStringArray(descr_res_id);
								track_types = resources.getStringArray(track_types_res_id);
								expander = playlistExpander;
								// The remaining metadata is copied from the source, so the
								// expanded playlist keeps its description, author, category and
								// version.
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.category = sourcePlaylist.category;
								expander.version = sourcePlaylist.version;
								playlist = expander.expand(files, titles, descriptions, track_types).build();
							}
						}
					}
					// As with loading, a cancelled expander reports CANCELLED_EXPANDING even if a
					// playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(resultIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers get the
						// playlist before it is written, and the status then moves on to SAVING
						// and SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);						
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current; with no current playlist this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; onStartCommand has already flagged and cancelled the running
				// work.
				;
			}
		}
	}

	/*******************************************************************************************/

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, even while the worker is busy. A CANCEL
		// sets the flag, cancels the live loader and expander, and calls stopSelf, which leads to
		// onDestroy. super is still called, so the CANCEL intent is also queued and later reaches
		// the empty branch in onHandleIntent.
		String action;

		
		
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/*******************************************************************************************/
}
