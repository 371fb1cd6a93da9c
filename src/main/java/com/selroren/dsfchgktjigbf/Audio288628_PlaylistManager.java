/*
 * Runs playlist work one intent at a time on an IntentService worker thread. LOAD reads a stored
 * playlist only if it is no older than a maximum age. EXPAND builds a fuller playlist from the
 * current one plus four string-array resources, and can save the result. SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, which other components poll through the static readStatus helpers, and
 * results go out as broadcasts. A CANCEL intent is seen in onStartCommand on the main thread,
 * where it sets a volatile flag and cancels the active loader or expander; the worker checks these
 * after each step.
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

public class Audio288628_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and read through getCurrentPlaylist. Only LOAD and EXPAND results
	 * and setCurrentPlaylist replace it.
	 */
	private static Playlist current = null;
	/**
	 * Holds the last value passed to setStatus, and broadcastError and the not-loaded broadcast
	 * send it as the STATUS extra. It is volatile because onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile so that onStartCommand and onDestroy, on the main thread, see the loader and
	 * expander the worker created most recently and can cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so any later LOAD or EXPAND in this instance
	 * reports itself cancelled.
	 */
	private volatile boolean cancelled;

	public Audio288628_PlaylistManager() {
		super("Audio288628_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return Audio288628_PlaylistManager.current;
	}

	/**
	 * Returns the stored playlist only when the load succeeds and the stored timestamp is within
	 * maxAgeMillis of now. Otherwise it returns null, leaving the reason in status as STALE,
	 * NOT_FOUND or ERROR_LOADING, or still LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A store that is already failed or cancelled right after load() is treated as
				// giving no playlist, and the status stays LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
				} else {
					final long age = now - loader.timestamp;
					// A maxAgeMillis of zero or less turns the age check off. For example, with
					// 86400000 (24 hours), a store written 25 hours ago gives an age of 90000000
					// and is STALE. A timestamp in the future gives a negative age and is also
					// STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only this branch reads playlist data; a stale store is reported without
						// being read.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus last committed, so any component holding a ContextWrapper
	 * can poll it. Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = wrapper.getSharedPreferences(
				"com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist current) {
		Audio288628_PlaylistManager.current = current;
	}

	/**
	 * Writes the playlist to filename and broadcasts PLAYLIST_SAVED with the filename. A null
	 * playlist, a null or empty filename, or an IOException from save ends in ERROR_SAVING and an
	 * error broadcast without a playlist id.
	 */
	private void savePlaylist(final Playlist playlist,
			final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field, so a later cancel or onDestroy acts on this one.
			// While status is SAVING, onDestroy leaves it alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(intent);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Uses commit rather than apply so the stored status is written before this worker thread goes
	 * on, keeping readStatus in step with the broadcasts that follow.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences settings = getSharedPreferences(
				"com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field as STATUS, which is why every caller sets the error status
	 * first. Filename and playlist id are attached only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra(
					"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * This helper and the two after it see only the last committed status, not the live field of a
	 * running instance.
	 */
	static boolean isExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless a save is under way. The expander
		// is cancelled whenever it is running or pending, whatever the status.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Runs on the single worker thread, so LOAD, EXPAND and SAVE intents are handled one after
		// another and never overlap. Null intents and unknown actions do nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager.action.LOAD"
					.equals(action)) {
				// LOADING is committed before the filename is checked, so pollers see the service
				// busy while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent
						.getLongExtra(
								"com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", // default
																												// of
																												// 24
																												// hours
								86400000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist loaded = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over any result. Even a playlist loaded before the cancel
					// arrived is dropped, and CANCELLED_LOADING is broadcast instead.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded == null) {
						final Intent intent2 = new Intent();
						intent2.setAction("com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(
								"com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS",
								status.name());
						intent2.putExtra(
								"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(intent2);
					} else if (loaded != null) {
						final Intent intent2 = new Intent();
						intent2.setAction("com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before broadcasting, so receivers of
						// PLAYLIST_LOADED can read it through getCurrentPlaylist.
						current = loaded;
						intent2.putExtra(
								"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(intent2);
					}
				}
			} else if ("com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so the expansion works on a single playlist even if the static field
				// changes meanwhile.
				final Playlist source = current;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = source.id;
					final int filesResId = intent
							.getIntExtra(
									"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filename = intent
							.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename still reads
					// SAVE_AFTER_EXPANDING, and if that is true, savePlaylist then ends in
					// ERROR_SAVING.
					boolean save = ("".equals(filename)) ? false
							: intent
									.getBooleanExtra(
											"com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					Playlist expanded = null;
					// A cancel that arrived before expansion starts ends this intent early with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						expanded = null;
						return;
					} else if (source != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(source.id,
									source.title);
							if (expander != null) {
								final String[] localicons = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// Metadata the constructor does not take is copied from the source
								// before expand() runs.
								expander.sourceUrl = source.sourceUrl;
								expander.version = source.version;
								expander.author = source.author;
								expander.timestamp = source.timestamp;
								expanded = expander.expand(localicons,
										titles, descriptions, trackTypes)
										.build();
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}
					} else {
						expanded = null;
					}
					// As with loading, a cancel during expand() takes precedence over any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						// EXPANDED is committed, and the static playlist replaced, before
						// PLAYLIST_EXPANDED goes out. A requested save follows, moving status on
						// to SAVING and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							final Intent intent2 = new Intent();
							intent2.setAction("com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							current = expanded;
							intent2.putExtra(
									"com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID",
									expanded.id);
							sendBroadcast(intent2);
						}
						if (save) {
							savePlaylist(expanded, filename);
						}
					}
				}
			} else if ("com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager.action.SAVE"
					.equals(action)) {
				// SAVING is committed first, so even a null current playlist or a bad filename
				// passes through SAVING before reaching ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				savePlaylist(current, filename);
			} else if ("com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// Runs on the main thread before the intent is queued, which lets CANCEL reach work
		// already running on the worker. The CANCEL intent is still queued afterwards and does
		// nothing in onHandleIntent.
		if (intent != null
				&& "com.selroren.dsfchgktjigbf.Audio288628.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop; onDestroy then cancels any loader or expander that is
			// still running or pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
