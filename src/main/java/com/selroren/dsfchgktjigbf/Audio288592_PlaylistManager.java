/*
 * IntentService that loads a playlist from a file, builds an expanded copy of the current playlist
 * from four string-array resources, and saves a playlist, handling one request at a time on its
 * worker thread. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so the static helpers can report progress from any context without a service
 * instance. Results go out as broadcasts (loaded, not loaded, expanded, saved or error), carrying
 * the file name, playlist id or status as extras. A loaded or expanded playlist is kept in a
 * static field that other code reads through getCurrentPlaylist. A CANCEL intent is acted on in
 * onStartCommand, before it reaches the queue, by setting a flag and cancelling the active loader
 * and expander.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager - loads, expands and saves a playlist on a worker thread.
 */
public class Audio288592_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service and by static callers; it is replaced after a
	 * successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the value last written to preferences by setStatus; broadcastError reads it, so the
	 * status must be set before an error is broadcast. This and the other volatile fields are
	 * written on the worker thread and read in onStartCommand and onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	public Audio288592_PlaylistManager() {
		super("Audio288592_PlaylistManager");
	}

	/**
	 * Returns the current playlist.
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the loader is cancelled or fails, or when the file is missing, too old or
	 * unreadable; only the missing, stale and unreadable cases change the status here, and the
	 * other two keep the status the caller set.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			try {
				// Taken before loading, so the age is measured from when the load began, not from
				// when it finished.
				long currentTime = System.currentTimeMillis();
				playlistFile.load(this, fileName);

				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// check the file's age
					long fileAge = currentTime - playlistFile.timestamp;

					// A maxAge of zero or less turns the age check off. With maxAge 86400000 and a
					// file stamped one hour earlier, fileAge is 3600000 and the playlist is read.
					// A timestamp later than now gives a negative age and counts as stale.
					if ((maxAge <= 0) || ((fileAge >= 0) && (fileAge <= maxAge))) {
						// either we're not checking for file age, or the age is acceptable.
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else{
						// too old
						setStatus(PlaylistStatus.STALE);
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
	 * Reads the status that setStatus persisted and falls back to UNKNOWN when none is stored; the
	 * stored text is an enum name, so valueOf maps it back to the constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// read status from preferences
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager", Context.MODE_PRIVATE);

		if ((settings != null) && (settings.contains("STATUS")))
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	/**
	 * Sets the current playlist to the given playlist.
	 * @param playlist the playlist to set as the current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING at once. Otherwise the playlist
	 * is saved and PLAYLIST_SAVED is broadcast with the file name, or, if the write throws, the
	 * status becomes ERROR_SAVING and an error is broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);

			if (playlistFile == null) {
				// this shouldn't ever happen
			}
			else {
				try {
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					// tell anyone who's interested that the playlist was saved.
					Intent intent = new Intent();
					intent.setAction("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	 * commit writes synchronously, so the persisted value is in place before the caller's next
	 * step, such as a broadcast, runs.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// write the status out to preferences
		SharedPreferences settings = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager", Context.MODE_PRIVATE);

		if (settings != null) {
			Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String fileName, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());

		// Null extras are left out, so receivers must treat FILENAME and PLAYLIST_ID as optional.
		if (fileName != null)
			intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper context) {
		// determine whether playlist is being expanded.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These checks read the persisted status rather than the field, so they work from any context,
	 * even when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		// determine whether playlist is being loaded or expanded.
		PlaylistStatus loadStatus = readStatus(context);
		return (loadStatus == PlaylistStatus.LOADING) || (loadStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		// determine whether playlist is being saved or expanded.
		PlaylistStatus loadStatus = readStatus(context);
		return (loadStatus == PlaylistStatus.SAVING) || (loadStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// when this intent service is destroyed, cancel the loader and the expander if they're still running.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
			// Skipped while the status is SAVING, so a save in progress is not marked cancelled.
			if (playlistFile.isLoading() || playlistFile.isSaving()) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	// This method is called on a worker thread.
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager.action.LOAD".equals(action)) {
				// playlist is being loaded
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				// The default maxAge, 86400000 ms, is one day.
				final long maxAge = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// check the file
				if (fileName == null || "".equals(fileName)) {
					// no filename given!  Can't do ANYTHING!
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				else {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);

					// A loader or expander already reporting cancelled at this point is treated as
					// cancelled, not as success.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || (playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {
						if (loadedPlaylist == null) {
							// tell the activity that the playlist could not be loaded.
							Intent messageIntent = new Intent();
							messageIntent.setAction("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS carries what loadPlaylist set, such as NOT_FOUND, STALE or
							// ERROR_LOADING, so receivers can tell the reasons apart.
							messageIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
							messageIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(messageIntent);
						}
						else {
							// tell the activity that the playlist has loaded.
							Intent messageIntent = new Intent();
							messageIntent.setAction("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager.broadcast.PLAYLIST_LOADED");
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast goes out, so
							// receivers see the new one through getCurrentPlaylist.
							setCurrentPlaylist(loadedPlaylist);
							messageIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(messageIntent);
						}
					}
				}
			} else if ("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager.action.EXPAND".equals(action)) {
				// playlist is being expanded
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;

				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// Kept so that error broadcasts name the playlist whose expansion was
					// attempted.
					String currentPlaylistId = oldPlaylist.id;
					// Each id defaults to 0 when the extra is absent, so the caller must supply
					// all four for the resource lookups below to succeed.
					int filesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a name other than the empty string; a missing
					// name still passes this check, and savePlaylist then reports ERROR_SAVING.
					boolean save = ((!"".equals(fileName)) && intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null) {
						Resources res = getResources();

						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

							if (playlistExpander != null) {
								String[] filesArray  = res.getStringArray(filesResId);
								String[] descsArray  = res.getStringArray(descResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] typesArray  = res.getStringArray(typesResId);

								// The old playlist's timestamp, source, author and description are
								// copied onto the expander before build runs, because expand
								// receives only the four arrays.
								playlistExpander.timestamp = oldPlaylist.timestamp;
								playlistExpander.sourceUrl = oldPlaylist.sourceUrl;
								playlistExpander.author = oldPlaylist.author;
								playlistExpander.description = oldPlaylist.description;
								newPlaylist = playlistExpander.expand(filesArray, titlesArray, descsArray, typesArray)
																				 .build();
							}
						}
					}

					// Checked after expansion, so a cancel that arrives during expand is reported
					// as CANCELLED_EXPANDING rather than as success or error.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else {
						if (newPlaylist == null) {
							// something went wrong...
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
						else {
							setStatus(PlaylistStatus.EXPANDED);
							if (newPlaylist != null) {
								// tell the activity that the playlist has expanded.
								Intent messageIntent = new Intent();
								messageIntent.setAction("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, as on load, so receivers reading the current
								// playlist get the expanded one.
								setCurrentPlaylist(newPlaylist);
								messageIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								sendBroadcast(messageIntent);
							}

							// Saving follows the EXPANDED broadcast, so the status then moves on
							// to SAVING and ends at SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(newPlaylist, fileName);
							}
						}
					}
				}
			} else if ("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				// Saves whichever playlist is current; with none set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do here; cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			// CANCEL is handled here because onStartCommand runs on the main thread as soon as the
			// intent arrives, while onHandleIntent would see it only after the current job. The
			// intent is still passed to super, so it also reaches onHandleIntent, where it does
			// nothing.
			if ("com.selroren.dsfchgktjigbf.Audio288592.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				// cancel the loader
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// cancel the expander
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which again cancels a loader or
				// expander that is still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
