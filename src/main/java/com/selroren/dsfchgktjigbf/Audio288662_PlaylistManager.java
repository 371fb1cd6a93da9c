/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread and
 * keeps the result in a static currentPlaylist that later requests and other components share.
 * Each step records its status in a volatile field and in private SharedPreferences, so the static
 * readStatus helpers can report progress from outside the service. LOAD reads a file through a
 * Playlist.PlaylistLoader and rejects it when it is older than a max age. EXPAND builds a new
 * playlist from currentPlaylist plus four string-array resources through a
 * Playlist.PlaylistExpander and can then save it; SAVE writes currentPlaylist to a named file.
 * CANCEL is caught in onStartCommand so it can flag the running tasks, and every outcome is sent
 * as a broadcast with CATEGORY_DEFAULT.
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
 * A service that manages playlists
 * i.e. loading and saving them from/to files
 * And expanding
 * i.e. building a full playlist from a base playlist and string array resources
 */
public class Audio288662_PlaylistManager extends IntentService {

	/**
	 * Set true only by a CANCEL intent and never cleared within a service instance, so a LOAD or
	 * EXPAND handled later by the same instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
	 * main thread; broadcastError sends its name as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance: EXPAND and SAVE take their input from whatever
	 * a previous LOAD, EXPAND or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced by each EXPAND and read from the main thread by onStartCommand and onDestroy so a
	 * running expansion can be cancelled.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Replaced by each load and each save, so after a save it refers to the saving task.
	 */
	private volatile Playlist.PlaylistLoader loader;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no STATUS key has been written yet; otherwise the stored name is turned
	 * back into the enum, which setStatus keeps valid by storing newStatus.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// If no prefs then return UNKNOWN...
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one in setStatus or readers will never see the
		// service's status.
		SharedPreferences prefs = context.getSharedPreferences(
			"com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager", Context.MODE_PRIVATE
		    );
	
		if (prefs != null && prefs.contains("STATUS")) {
			String strPlaylistStatus = prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()
				    );
			playlistStatus = PlaylistStatus.valueOf(strPlaylistStatus);
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * EXPAND counts here because it may end with a save when SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	public Audio288662_PlaylistManager() {
		super("Audio288662_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {

		// Don't cancel a save
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Make sure to cancel any expander tasks...
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onHandleIntent processes intents one at a time, so a CANCEL
			// queued behind a running load or expand would only be reached after that work ended.
			if ("com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				// Cancel any running loader task
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Cancel any running expander task
				if (expander != null) {
					expander.cancel();
				}

				// Send a stop to cancel any queued tasks
				// and destroy
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Load, expand or save playlist 
		if (intent != null) {
			String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				// Default max age is one day
				long maxAgeMS = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMS);

					// Cancellation is checked after loading, so a cancelled load reports
					// CANCELLED_LOADING even when a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast the loaded playlist
								Intent intentPL = new Intent();
								intentPL.setAction("com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intentPL.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before sending, so receivers calling
								// getCurrentPlaylist get the new playlist.
								setCurrentPlaylist(playlist);
								intentPL.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(intentPL);
							}
						} else {
							// Broadcast that we couldn't load the playlist...
							Intent intentPL = new Intent();
							intentPL.setAction("com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intentPL.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, FRESH if read returned null, or still LOADING when
							// the loader reported failure.
							intentPL.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
							intentPL.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intentPL);
						}
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get other extra params from intent
				// N.B. base playlist shouldn't be null
				Playlist baseplaylist = currentPlaylist;

				if (baseplaylist != null) {
					String id = baseplaylist.id;
					// All four extras must name string-array resources; a missing one leaves 0,
					// and getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId =
						intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename also passes this test, because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								"com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
							);
					}

					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseplaylist.id);
						return;
					} else {
						if (baseplaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// Create the playlist expander task
								expander = new Playlist.PlaylistExpander(baseplaylist.id, baseplaylist.title);
								if (expander != null) {
									// Fill in the string arrays
									String[] filesArr = res.getStringArray(filesResId);
									String[] titlesArr = res.getStringArray(titlesResId);
									String[] descriptionsArr = res.getStringArray(descriptionsResId);
									String[] trackTypesArr = res.getStringArray(trackTypesResId);

									// Copy the base playlist's settings to the expander
									expander.sourceUrl = baseplaylist.sourceUrl;
									expander.author = baseplaylist.author;
									expander.image = baseplaylist.image;
									expander.category = baseplaylist.category;

									// Fill in extra items in the playlist
									playlist = expander
											.expand(filesArr, titlesArr, descriptionsArr, trackTypesArr)
											.build();
								}
							}	
						}
					}

					// Cancellation takes priority over any playlist the expander returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent intentPL = new Intent();
							intentPL.setAction("com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentPL.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							intentPL.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(intentPL);
						}
						// Saving happens after the EXPANDED broadcast, moving the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Get other extra params from intent
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand() above.
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load was not cancelled or failed and the file is fresh; on
	 * every path it leaves a status behind for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the
				// playlist's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled()) {
					// Cancelled...
				} else if (loader.hasFailed()) {
					// Error loading playlist
				} else {
					long ageMS = currentTime - loader.timestamp;
					// Example: with maxAgeMS 86400000 and a timestamp 90000000 ms ago, ageMS is
					// 90000000 and the playlist is STALE; a timestamp in the future gives negative
					// ageMS and is also STALE.
					if (maxAgeMS > 0 && (ageMS < 0 || ageMS > maxAgeMS)) {
						// Playlist is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Only a successful write returns early with SAVED and a PLAYLIST_SAVED broadcast; bad
	 * arguments or an IOException fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Save playlist to a file
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent intentPL = new Intent();
				intentPL.setAction("com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intentPL.addCategory(Intent.CATEGORY_DEFAULT);
				intentPL.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intentPL);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Writes with commit(), which blocks until stored, so readStatus in another component sees it
	 * straight away.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first because broadcastError reads it, not the stored preference.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
			"com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager", Context.MODE_PRIVATE
		    );

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Callers set the status before calling, since its name becomes the STATUS extra; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.selroren.dsfchgktjigbf.Audio288662.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

}
