/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a new playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus in the status
 * field and in private SharedPreferences, so the static readStatus and is… helpers can report
 * progress without a service instance. Results go to the static currentPlaylist and are announced
 * by broadcasts with the default category, while failures go through broadcastError carrying the
 * status. CANCEL is handled in onStartCommand, which sets a flag and cancels the loader and
 * expander while a request may still be running.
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

/**
 * An {@link IntentService} that loads, expands and saves the current {@link Playlist}
 * and reports its progress through broadcasts and a persisted status.
 */
public class Audio288539_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by static callers. It is replaced only by setCurrentPlaylist or
	 * after a successful load or expansion, so a failed request leaves the previous playlist in
	 * place.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return Audio288539_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Loads a {@link Playlist} from a file.
	 * @return The {@link Playlist} loaded from the file, or null if the file doesn't exist, is too old or an error occurs.
	 */
	private Playlist loadFromFile(String fileName, long maxAgeMilliSecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before load, so the time spent reading the file does not add to the
				// computed age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = now - loader.timestamp;
					// A non-positive maxAgeMilliSecs turns the age check off, and a timestamp
					// later than now counts as stale. With the default of 86,400,000 ms, a file
					// written 25 hours ago gives a fileAge of 90,000,000, so it is reported STALE
					// and the result stays null.
					if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// The contents are read only once the age check passes. A cancelled or
						// failed load leaves result null and the status still at the LOADING set
						// by the caller.
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException eFNF) {
				// FileNotFoundException is caught before IOException because it is a subclass, so
				// a missing file is reported as NOT_FOUND rather than as a loading error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns the last status written by setStatus, or UNKNOWN if none was stored. The stored text
	 * must be a PlaylistStatus constant name, since valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Writes ap to fileName, setting SAVING and then SAVED and broadcasting PLAYLIST_SAVED with
	 * the file name. A null playlist, a null or empty name, or an IOException sets ERROR_SAVING
	 * and broadcasts an error instead.
	 */
	private void savePlaylist(Playlist ap, String fileName) {
		if (ap == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(ap);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    			intent.addCategory(Intent.CATEGORY_DEFAULT);
	    			intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", fileName);
	    			sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * Keeps the in-memory status in step with the persisted copy. commit writes synchronously, so
	 * the stored value is current before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the ERROR broadcast with the current status name, so setStatus must be called first
	 * for receivers to see the cause. The file name and playlist id extras are added only when
	 * they are non-null.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent intent = new Intent();
		intent.setAction("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistID != null) {
			intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(intent);
	}

	/**
	 * These checks read the persisted status, so they work from any Context without a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio288539_PlaylistManager() {
		super("Audio288539_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so that a save in progress is not cut short. A
		// running or pending load or expansion is cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * These fields are written by onStartCommand on the main thread and read by onHandleIntent on
	 * the worker thread, hence volatile.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				// The default maximum age is 1000*60*60*24 ms, which is one day.
				final long maxAgeMilliSecs = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);
				if (fileName != null && !"".equals(fileName)) {
					Playlist result = loadFromFile(fileName, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a playlist read just before a
					// CANCEL is discarded and CANCELLED_LOADING is reported instead.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (result != null) {
		    			if (result != null) {
		    				Intent intentLoaded = new Intent();
		    				intentLoaded.setAction("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    				intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		    				// The playlist becomes current before the broadcast is sent, so
		    				// receivers can fetch it with getCurrentPlaylist.
		    				this.currentPlaylist = result;
		    				intentLoaded.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", fileName);
		    				sendBroadcast(intentLoaded);
		    			}
					}
					else {
	    				// Reached when loading produced no playlist. The STATUS extra carries
	    				// whatever status loadFromFile left, such as NOT_FOUND, STALE or
	    				// ERROR_LOADING.
	    				Intent intentNotLoaded = new Intent();
	    				intentNotLoaded.setAction("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    				intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
	    				intentNotLoaded.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
	    				intentNotLoaded.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", fileName);
	    				sendBroadcast(intentNotLoaded);
					}
				}
				else {
					// A missing or empty file name is treated as an error, and no file is read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist left by an earlier LOAD, EXPAND or
				// setCurrentPlaylist. If there is none, it fails at once with ERROR_EXPANDING.
				Playlist basePlaylist = this.currentPlaylist;
				String playlistID = null;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					playlistID = basePlaylist.id;
					Playlist resultPlaylist = null;
					// Each of the four ids must name a string-array resource, because
					// getStringArray is called with every one of them.
					final int playlistFilesResID = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
					final int playlistTitlesResID = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int playlistDescriptionsResID = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int playlistTrackTypesResID = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
					// A null file name passes the empty-string test, so saveAfterExpanded can be
					// true with no name; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanded = !"".equals(fileName) && intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL that arrived before this point returns without building anything.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is kept in the field so that onStartCommand and
							// onDestroy can cancel it during expand. It takes the base playlist's
							// id, title, category and description, and receives the arrays in the
							// order files, titles, descriptions, track types.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(playlistFilesResID);
								final String[] titles = resources.getStringArray(playlistTitlesResID);
								final String[] descriptions = resources.getStringArray(playlistDescriptionsResID);
								final String[] trackTypes = resources.getStringArray(playlistTrackTypesResID);
								expander.title = basePlaylist.title;
								expander.category = basePlaylist.category;
								expander.description = basePlaylist.description;
								resultPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander is reported as CANCELLED_EXPANDING even if build
					// returned a playlist, and that playlist does not become current.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (resultPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
		    			if (resultPlaylist != null) {
		    				Intent intentLoaded = new Intent();
		    				intentLoaded.setAction("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    				intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		    				this.currentPlaylist = resultPlaylist;
		    				intentLoaded.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
		    				sendBroadcast(intentLoaded);
		    			}
		    			// Saving runs after the EXPANDED broadcast, so receivers see the expansion
		    			// before SAVING or SAVED is written.
		    			if (saveAfterExpanded) {
		    				savePlaylist(resultPlaylist, fileName);
		    			}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current. If there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is caught here on the main thread because onHandleIntent would see it only
			// after the current request finished. The flag, the loader state and the expander let
			// the running request notice the cancellation.
			if ("com.selroren.dsfchgktjigbf.Audio288539.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
		        if (loader != null) {
		        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        }
		        if (expander != null) {
					expander.cancel();
				}
		        stopSelf();
			}
		}
        // The intent is still passed to super, so a CANCEL is also queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
	}
	
}
