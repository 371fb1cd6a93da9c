/*
 * Runs playlist jobs on the IntentService worker thread: it loads a saved playlist from a file,
 * expands the current playlist with tracks read from string-array resources, and saves it back to
 * a file. Each job records its progress in a status value. setStatus keeps that value both in a
 * field and in SharedPreferences, so the static is-helpers can read it from any context. Each job
 * ends by sending a broadcast carrying the file name, playlist id or status. The loaded or
 * expanded playlist lives in the static currentPlaylist, which the save job reads and callers
 * reach through getCurrentPlaylist. A cancel intent is acted on in onStartCommand, before queuing,
 * so it can mark a running loader or expander cancelled.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio287675_PlaylistManager extends IntentService {
	/**
	 * The action string selects the job in onHandleIntent; ACTION_CANCEL is acted on only in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD_PLAYLIST = "com.selroren.dsfchgktjigbf.Audio287675.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.selroren.dsfchgktjigbf.Audio287675.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.selroren.dsfchgktjigbf.Audio287675.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.selroren.dsfchgktjigbf.Audio287675.PlaylistManager.action.CANCEL";

	/**
	 * SharedPreferences file and key under which setStatus stores the status enum's name.
	 */
	private static final String SHARED_PREF_NAME = "com.selroren.dsfchgktjigbf.Audio287675.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Extras are read from incoming intents or put on outgoing broadcasts; the four RES_ID extras
	 * hold string-array resource ids and default to 0 when absent.
	 */
	public static final String EXTRA_STATUS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast actions sent at the end of each job, each with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.selroren.dsfchgktjigbf.Audio287675.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selroren.dsfchgktjigbf.Audio287675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.selroren.dsfchgktjigbf.Audio287675.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.selroren.dsfchgktjigbf.Audio287675.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.selroren.dsfchgktjigbf.Audio287675.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Static, so it outlives any one service instance; load and expand jobs replace it on success,
	 * and save and expand jobs read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, read and cancel these
	 * while a job runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * In-memory copy of the status; setStatus also persists it so other components can read it
	 * through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent in onStartCommand; load and expand handling in this instance read it
	 * to report cancellation instead of a result.
	 */
	private volatile boolean cancelled = false;

	public Audio287675_PlaylistManager() {
		super("Audio287675_PlaylistManager");
	}

	/**
	 * These helpers go through the persisted status rather than a field, so they work from any
	 * ContextWrapper without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; a stored string that names no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				SHARED_PREF_NAME, 0);
		if (null != settings) {
			if (settings.contains(STATUS_KEY)) {
				result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		return;
	}

	/**
	 * Returns the playlist only if the loader was neither cancelled nor failed and its timestamp
	 * is fresh; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
	 * the status unchanged when the loader was cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return result;
		}

		try {
			long now = System.currentTimeMillis();
			playlistLoader.load(this, fileName);
			// Either condition leaves result null and the status as it was, which is LOADING when
			// called from onHandleIntent.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				// cancelled or failed
			} else if (maxAgeMillis > 0
					&& ((now - playlistLoader.timestamp) < 0 || (now - playlistLoader.timestamp) > maxAgeMillis)) {
				// Stale when the age is negative (timestamp after now) or over the limit: with the
				// default limit of 86,400,000 ms, a file stamped 25 hours ago has age 90,000,000
				// ms and lands here. A maxAgeMillis of 0 or less skips the age check.
				setStatus(PlaylistStatus.STALE);
			} else {
				result = playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Writes playlist to fileName and broadcasts PLAYLIST_SAVED with the file name; a null
	 * playlist, a null or empty name, or an IOException ends in ERROR_SAVING and an error
	 * broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
		if (playlist != null && !TextUtils.isEmpty(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces any earlier one in playlistLoader, the field that
			// onDestroy and onStartCommand inspect.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent notifyIntent = new Intent();
				notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notifyIntent.putExtra(Audio287675_PlaylistManager.EXTRA_FILENAME, fileName);
				sendBroadcast(notifyIntent);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so the status is on disk before any broadcast that follows, and
	 * a receiver calling readStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(SHARED_PREF_NAME, 0);
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends BROADCAST_ERROR with the current status name, which tells receivers which failure
	 * occurred; file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction(BROADCAST_ERROR);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra(Audio287675_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null) {
			notifyIntent.putExtra(Audio287675_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			notifyIntent.putExtra(Audio287675_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(notifyIntent);

	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a running or pending loader is marked cancelled
		// and an active expander is cancelled before the service is torn down.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String actionLoad = Audio287675_PlaylistManager.ACTION_LOAD_PLAYLIST;
			final String actionExpand = Audio287675_PlaylistManager.ACTION_EXPAND_PLAYLIST;
			final String actionSave = Audio287675_PlaylistManager.ACTION_SAVE_PLAYLIST;
			final String actionCancel = Audio287675_PlaylistManager.ACTION_CANCEL;
			final String action = intent.getAction();

			if (actionLoad.equals(action)) {
				// LOADING is persisted before any work, so isLoadingOrExpanding returns true while
				// the file is read.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String fileName = intent
						.getStringExtra(Audio287675_PlaylistManager.EXTRA_FILENAME);
				// The default limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
				long maxAgeMillis = intent
						.getLongExtra(Audio287675_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
								1000L * 60L * 60L * 24L);// max 24 hr old
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation takes precedence: even a successfully loaded playlist is
					// dropped and CANCELLED_LOADING is reported.
					if (cancelled
							|| ((playlistLoader != null) && playlistLoader
									.isCancelled())
							|| ((playlistExpander != null) && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent notifyIntent = new Intent();
							notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast is sent, so
							// getCurrentPlaylist returns it when receivers handle PLAYLIST_LOADED.
							currentPlaylist = playlist;
							notifyIntent
									.putExtra(
											Audio287675_PlaylistManager.EXTRA_FILENAME, fileName);
							sendBroadcast(notifyIntent);
						}
					} else {
						// Carries the status left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader failed without throwing.
						Intent notifyIntent = new Intent();
						notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notifyIntent.putExtra(
								Audio287675_PlaylistManager.EXTRA_STATUS,
								status.name());
						notifyIntent
								.putExtra(
										Audio287675_PlaylistManager.EXTRA_FILENAME,
										fileName);
						sendBroadcast(notifyIntent);
					}
				} else {
					// A null or empty file name fails at once without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (actionExpand.equals(action)) {
				// Expansion needs a playlist already in currentPlaylist, from an earlier load or
				// from setCurrentPlaylist.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist originalPlaylist = currentPlaylist;
				Playlist resultPlaylist = null;
				if (originalPlaylist != null) {
					final String playlistId = originalPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing, and getStringArray
					// on id 0 throws Resources.NotFoundException.
					final int filesResId = intent
							.getIntExtra(
									Audio287675_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent
							.getIntExtra(
									Audio287675_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent
							.getIntExtra(
									Audio287675_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									Audio287675_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent
							.getStringExtra(Audio287675_PlaylistManager.EXTRA_FILENAME);
					// A null file name passes the empty-string test, so saving can still be
					// requested; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName)
							&& intent
									.getBooleanExtra(
											Audio287675_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
											false);
					if (cancelled) {
						resultPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					} else if (originalPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									originalPlaylist.id, originalPlaylist.title);
							if (playlistExpander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// Metadata is copied from the original so the expanded playlist
								// keeps its id, title, description, version, author and timestamp.
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = originalPlaylist.description;
								expander.version = originalPlaylist.version;
								expander.author = originalPlaylist.author;
								expander.timestamp = originalPlaylist.timestamp;
								resultPlaylist = expander
										.expand(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancelled before expanding began; already reported above.
					} else if ((playlistExpander != null)
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (resultPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (resultPlaylist != null) {
							Intent notifyIntent = new Intent();
							notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist through getCurrentPlaylist.
							currentPlaylist = resultPlaylist;
							notifyIntent.putExtra(
									Audio287675_PlaylistManager.EXTRA_PLAYLIST_ID,
									resultPlaylist.id);
							sendBroadcast(notifyIntent);
						}
						// Saving follows the expanded broadcast, so receivers see
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(resultPlaylist, fileName);
						}
					} else {
						// Reached when resources or the expander were unavailable, or when build
						// returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, the error broadcast carries neither a file name
					// nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (actionSave.equals(action)) {
				// Saves whatever playlist is current when this intent is handled, not when it was
				// sent.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(Audio287675_PlaylistManager.EXTRA_FILENAME));
			} else if (actionCancel.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			final String actionCancel = Audio287675_PlaylistManager.ACTION_CANCEL;
			if (actionCancel.equals(action)) {
				this.cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf asks the system to stop the service, which ends in onDestroy.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
