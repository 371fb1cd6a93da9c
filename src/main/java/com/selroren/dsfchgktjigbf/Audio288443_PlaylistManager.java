/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * announcing each outcome with a broadcast and recording a PlaylistStatus both in a field and in
 * private SharedPreferences. The static currentPlaylist is the hand-off between jobs: LOAD and a
 * successful EXPAND replace it, while EXPAND and SAVE read it, so an expand or save needs a
 * playlist set beforehand. Other components check progress through the static is* helpers, which
 * read the stored status and not the service instance. A CANCEL intent is acted on in
 * onStartCommand, before it is queued, by flagging the running loader or expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio288443_PlaylistManager extends IntentService 
{
	/**
	 * Static, so it outlives a service instance; it is null until a load, a successful expand or
	 * setCurrentPlaylist assigns it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each job replaces these, so a cancel from the main thread reaches whichever loader or
	 * expander the latest job created.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
	 * instance reports a cancelled outcome.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These read the persisted status, so they work from any ContextWrapper without the service
	 * running; the answer is the last status written, which may be a finished state.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so a cancel reaches a job
		// the worker is still running instead of waiting behind it in the queue.
		boolean cancel = intent != null && "com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager.action.CANCEL".equals(intent.getAction());

		if (cancel) {
			this.cancelled = true;

			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (this.expander != null) {
				this.expander.cancel();
			}

			// The intent still goes to super below and is queued, where onHandleIntent treats
			// CANCEL as a no-op.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// a save in progress is left to finish
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// Unlike the loader, a pending or running expansion is cancelled even while a save is in
		// progress.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	public Audio288443_PlaylistManager() 
	{
		super("Audio288443_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				// A missing maximum age defaults to 86,400,000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading, so a cancel during the load discards
					// any playlist read; an expander left cancelled by an earlier EXPAND also
					// counts, since that field is not reset.
					final boolean loaderCancelled = loader != null && loader.isCancelled();
					final boolean expanderCancelled = expander != null && expander.isCancelled();
					final boolean loaded = !cancelled && !loaderCancelled && !expanderCancelled;

					if (!loaded) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(notLoadedIntent);
					} else {
						// Only an uncancelled load that returned a playlist replaces the shared
						// one; the status stays FRESH as loadPlaylist set it.
						Audio288443_PlaylistManager.currentPlaylist = playlist;
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(loadedIntent);
						}
					}
				}
			} else if ("com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = Audio288443_PlaylistManager.currentPlaylist;
				Playlist playlist = null;
				String filename = null;
				final boolean expanderCancelled;

				if (oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;
					playlist = null;
					final int filesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel received before this point ends the job before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

							if (expander != null) {
								final String[] itemFiles = resources.getStringArray(filesResId);
								final String[] itemTitles = resources.getStringArray(titlesResId);
								final String[] itemDescriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = oldPlaylist.description;
								expander.info = oldPlaylist.info;
								expander.author = oldPlaylist.author;
								expander.image = oldPlaylist.image;

								playlist = expander.expand(itemFiles, itemTitles, itemDescriptions, trackTypes).build();
							}
						}
					}
					// Read straight after building, because a cancel can arrive from the main
					// thread while expand runs.
					expanderCancelled = expander != null && expander.isCancelled();

					if (expanderCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so a receiver
							// calling getCurrentPlaylist sees the expanded one.
							Audio288443_PlaylistManager.currentPlaylist = playlist;
							expandedIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(expandedIntent);
						}

						// The save runs inside this same job, moving the status from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds now, such as the result of the latest LOAD
				// or EXPAND; if it is null the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a CANCEL arriving during the save can mark this loader
			// cancelled.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is stored before the broadcast, so a receiver calling readStatus sees
					// it.
					setStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);

					sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Returns a playlist only when loading succeeds and its timestamp is young enough; otherwise
	 * it returns null with the reason in status, which stays LOADING if the loader was cancelled
	 * or failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before load, so the time spent loading does not count toward
				// the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long loadTime = loader.timestamp;
					// Example: with the default maximum of 86,400,000 ms, an age of 3,600,000 ms
					// is read and marked FRESH, 90,000,000 ms gives STALE and null, and a
					// timestamp in the future gives a negative age and is STALE.
					final long age = now - loadTime;

					// a non-positive maximum age accepts a playlist of any age
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The STATUS extra carries the current status name, so setStatus must run before each call;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(intent);
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored name matching no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = ctx.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * The field is updated before the preferences, keeping broadcastError and readStatus in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288443.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("STATUS", this.status.name());
				// commit is synchronous, so readStatus from another component sees the new value at
				// once.
				editor.commit();
			}
		}
	}
}
