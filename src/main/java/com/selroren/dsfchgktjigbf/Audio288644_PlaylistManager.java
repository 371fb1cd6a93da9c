/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist from a file with an
 * age check, expands the current playlist with track data from string-array resources, and saves
 * it to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so static helpers can query progress from any context. Each outcome is
 * reported by a broadcast. The loaded or expanded playlist lives in a static field that other
 * classes reach through the static getter and setter. Cancel requests arrive in onStartCommand and
 * set flags that the worker checks.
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

public class Audio288644_PlaylistManager extends IntentService {

	private static final String PREFERENCES_NAME = "com.selroren.dsfchgktjigbf.Audio288644.PlaylistManager";

	public static final String ACTION_EXPAND = "com.selroren.dsfchgktjigbf.Audio288644.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.selroren.dsfchgktjigbf.Audio288644.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.selroren.dsfchgktjigbf.Audio288644.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.selroren.dsfchgktjigbf.Audio288644.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.selroren.dsfchgktjigbf.Audio288644.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.selroren.dsfchgktjigbf.Audio288644.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.selroren.dsfchgktjigbf.Audio288644.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selroren.dsfchgktjigbf.Audio288644.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.selroren.dsfchgktjigbf.Audio288644.PlaylistManager.broadcast.ERROR";

	/**
	 * Volatile because load and save write it on the worker thread while onStartCommand and
	 * onDestroy read it on the main thread; it holds the loader from the latest load or save.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel request and checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives one service instance within the process; it is replaced
	 * only after a successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio288644_PlaylistManager() {
		super("Audio288644_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;

	}

	/**
	 * Returns the stored playlist, or null when the file is missing, unreadable, stale or the
	 * loader failed; the status left behind tells the not-loaded broadcast which case happened.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The clock is read before loading, so the age is measured from the time the
				// request started.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long ageInMsecs = now - storage.timestamp;
					// A non-positive max age turns the check off. With the default of 86,400,000
					// ms, a file stamped 2 hours ago has an age of 7,200,000 and is read, while a
					// timestamp in the future gives a negative age and counts as stale.
					if (maxAgeMillis > 0 && (ageInMsecs < 0 || ageInMsecs > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when none is stored yet; the
	 * stored text must name a PlaylistStatus constant because valueOf parses it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * A null or empty filename, or an IOException from the loader, ends in ERROR_SAVING with an
	 * error broadcast; only a completed save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				// Returning skips the error handling below, which runs only on bad input or a
				// failed save.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the static status checks see the new value before the next
	 * step runs.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Puts the current status name in the intent, so setStatus must run first; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read the persisted status rather than the field, so callers need no service
	 * instance.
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

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A save in progress is left to finish; otherwise a pending or running loader is marked
	 * cancelled, and a pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && storage != null) {
			if (storage.isPending() || storage.isRunning()) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 3600000 * 24 = 86,400,000 ms, one day, which fits in an int.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 3600000 * 24);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation overrides any result, whether it comes from the flag, the
					// loader or an expander left over from an earlier expansion.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Receivers read the reason from the status extra, such as STALE,
							// NOT_FOUND or ERROR_LOADING; it stays LOADING when the loader
							// reported failure without throwing.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// A missing or empty filename is treated as a load error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on a snapshot of the shared playlist; with none it ends in
				// ERROR_EXPANDING and no id.
				final Playlist p = currentPlaylist;
				String playlistId = null;
				boolean saveAfterExpanding = false;
				if (p != null) {
					playlistId = p.id;
					// Each extra names a string-array resource, and the four arrays are passed
					// together to expand.
					int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the boolean extra and a filename that is not
					// empty.
					if (!"".equals(saveAfterExpandingFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else {
						if (p != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(p.id, p.title);
								if (expander != null) {
									String[] fileNames = resources.getStringArray(fileNamesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Metadata is copied from the current playlist, so the
									// expanded one keeps its author, description, timestamp and
									// image.
									Playlist.PlaylistExpander currentExpander = expander;
									currentExpander.author = p.author;
									currentExpander.description = p.description;
									currentExpander.timestamp = p.timestamp;
									currentExpander.image = p.image;
									playlist = currentExpander.expand(fileNames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// An expander cancelled from the main thread during expand reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast and uses the expanded
						// playlist.
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveAfterExpandingFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well as in savePlaylist, so isSavingOrExpanding reports true from
				// the moment the request is taken.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before IntentService queues the intent, so a cancel takes effect
	 * while earlier work is still running on the worker thread. The cancel intent still goes to
	 * super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also leads to onDestroy, which repeats the cancellation.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
