/*
 * Loads, expands and saves one playlist on the IntentService worker thread, driven by LOAD, EXPAND
 * and SAVE intent actions, and reports each outcome by broadcast. The static currentPlaylist is
 * the shared hand-off: LOAD and EXPAND replace it, while EXPAND and SAVE read it, so one of them
 * needs a playlist already in place. Every status change is committed to shared preferences so the
 * static query helpers can read progress from other components. CANCEL is handled on the main
 * thread in onStartCommand, which flips flags that the queued work checks after its long steps.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio288585_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared across service instances and outlives a destroyed service for as
	 * long as the process lives.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistLoader store = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio288585_PlaylistManager() {
		super("Audio288585_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh; a stale, missing or unreadable file returns null with the status saying why.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		this.store = new Playlist.PlaylistLoader();
		if (this.store != null) {
			try {
				// The clock is read before loading, so the time spent reading the file does not
				// count toward the file's age.
				long now = System.currentTimeMillis();
				this.store.load(this, fileName);
				// If the loader failed or was cancelled without throwing, the status is left as
				// the caller set it and null is returned.
				if (!this.store.isCancelled() && !this.store.hasFailed()) {
					// Example: with the default 86400000 ms, a file stamped 90000000 ms ago is
					// STALE, and a file stamped in the future gives a negative age and is also
					// STALE; a maximum of zero or less turns the check off.
					long age = now - this.store.timestamp;
					// a positive maximum age marks older (or future-dated) files as stale
					if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.store.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the last committed status and falls back to UNKNOWN when nothing has been stored;
	 * valueOf throws IllegalArgumentException if the stored text matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		String name = PlaylistStatus.UNKNOWN.name();
		SharedPreferences prefs = wrapper
				.getSharedPreferences(
						"com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager",
						0);
		if (prefs != null)
			if (prefs.contains("STATUS"))
				name = prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
		return PlaylistStatus.valueOf(name);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name fails at once with ERROR_SAVING; otherwise a
	 * successful save ends with a PLAYLIST_SAVED broadcast that carries the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.store = new Playlist.PlaylistLoader(playlist);
		if (this.store != null) {
			try {
				this.store.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent
						.setAction("com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent
						.putExtra(
								"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
								fileName);
				sendBroadcast(intent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Updates the field and writes it through commit, which is synchronous, so a readStatus call
	 * right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager",
				0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs
					.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers must call setStatus before this to
	 * tell receivers which failure happened.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent
				.setAction("com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent
				.putExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS",
						this.status.name());
		if (filename != null)
			intent
					.putExtra(
							"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
							filename);
		if (playlistId != null)
			intent
					.putExtra(
							"com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		sendBroadcast(intent);
	}

	/**
	 * This and the two helpers below read the persisted status rather than the field, so they work
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		boolean expanding = false;
		PlaylistStatus current = readStatus(wrapper);
		if (current == PlaylistStatus.EXPANDING)
			expanding = true;
		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus current = readStatus(wrapper);
		return (current == PlaylistStatus.LOADING)
				|| (current == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus current = readStatus(wrapper);
		return (current == PlaylistStatus.SAVING)
				|| (current == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// An in-flight load is marked cancelled, but not while the status is SAVING, so a save
		// already under way is left to finish.
		if ((this.status != PlaylistStatus.SAVING) && (this.store != null)
				&& ((this.store.isLoading()) || (this.store.isSaving())))
			this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((this.expander != null)
				&& ((this.expander.isPending()) || (this.expander.isRunning())))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if ("com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.action.LOAD"
				.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent
					.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
			// The default maximum age is 86400000 ms, which is 24 hours.
			long maxAgeMs = intent
					.getLongExtra(
							"com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
							86400000L);

			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMs);

				// Cancellation is checked first, so a load cancelled after it has already produced
				// a playlist still reports CANCELLED_LOADING.
				if (this.cancelled || (this.store != null && this.store.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist == null) {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory("android.intent.category.DEFAULT");
					notLoadedIntent.putExtra(
							"com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS",
							this.status.name());
					notLoadedIntent.putExtra(
							"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(notLoadedIntent);
				} else if (loadedPlaylist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent
							.setAction("com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory("android.intent.category.DEFAULT");
					// The playlist is published before the broadcast, so a receiver calling
					// getCurrentPlaylist sees the new one.
					Audio288585_PlaylistManager.currentPlaylist = loadedPlaylist;
					loadedIntent
							.putExtra(
									"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
									filename);
					sendBroadcast(loadedIntent);
				}
			}
		} else if ("com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.action.EXPAND"
				.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The current playlist is read once into a local, so a later change to the static
			// field does not affect this expansion.
			Playlist origPlaylist = currentPlaylist;
			String origPlaylistId = null;
			Playlist expandedPlaylist = null;
			boolean saveExpanded = false;

			if (origPlaylist != null) {
				origPlaylistId = origPlaylist.id;
				Resources resources = getResources();
				// All four resource ids default to 0, so the caller must supply them;
				// getStringArray throws Resources.NotFoundException for an id that does not exist.
				int filesResId = intent
						.getIntExtra(
								"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
								0);
				int titlesResId = intent
						.getIntExtra(
								"com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
								0);
				int descriptionsResId = intent
						.getIntExtra(
								"com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);

				int trackTypesResId = intent
						.getIntExtra(
								"com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				String filename = intent
						.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				// Saving afterwards needs both the SAVE_AFTER_EXPANDING flag and a file name that
				// is not empty.
				if ((!"".equals(filename))
						&& (intent
								.getBooleanExtra(
										"com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false)))
					saveExpanded = true;
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;
				} else if ((origPlaylist != null) && (resources != null)) {
					this.expander = new Playlist.PlaylistExpander(origPlaylist.id,
							origPlaylist.title);
					if (this.expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources
								.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);
						// The id and title go to the constructor and the remaining metadata is
						// copied from the original, while the tracks come only from the four
						// resource arrays.
						this.expander.description = origPlaylist.description;
						this.expander.image = origPlaylist.image;
						this.expander.author = origPlaylist.author;
						this.expander.category = origPlaylist.category;
						expandedPlaylist = this.expander
								.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}

				// An expander cancelled during expand wins over any result it produced.
				if ((this.expander != null) && (this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");

					// The expanded playlist replaces the current one and is announced by its id
					// before the optional save, which then sets its own SAVING and SAVED statuses.
					Audio288585_PlaylistManager.currentPlaylist = expandedPlaylist;
					broadcastIntent
							.putExtra(
									"com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
					sendBroadcast(broadcastIntent);

					if (saveExpanded) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistId);
				}
			} else {
				// With no current playlist there is nothing to expand, so the error carries no
				// playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else {
			if (!"com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.action.SAVE"
					.equals(action)) {

				"com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.action.CANCEL"
						.equals(action);

			} else {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; when none is set, savePlaylist's guard
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued, so a CANCEL
	 * takes effect while earlier work is still running; the intent is still passed to super, and
	 * when it reaches onHandleIntent no branch does any work for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent == null)
				|| (!"com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.action.CANCEL"
						.equals(intent.getAction()))) {
			return super.onStartCommand(intent, flags, startId);
		}
		this.cancelled = true;
		if (this.store != null)
			this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.expander != null)
			this.expander.cancel();
		stopSelf();
		return super.onStartCommand(intent, flags, startId);
	}
}
