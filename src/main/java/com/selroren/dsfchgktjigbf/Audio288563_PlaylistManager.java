/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: load a playlist
 * from a file, expand the current playlist from string-array resources, or save it. Results go out
 * as broadcasts with the default category, and each failure or cancellation sends an error
 * broadcast carrying the current status name. The playlist from a successful load or expand is
 * kept in a static field, so expand and save work on whatever an earlier job or setCurrentPlaylist
 * left there. Every status change goes to a field and to private preferences, which other
 * components poll through readStatus. Cancel requests are seen in onStartCommand and flag the
 * loader and expander that a running job checks afterwards.
 */
package com.selroren.dsfchgktjigbf;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio288563_PlaylistManager extends IntentService {

	/**
	 * Default maximum age of a stored playlist in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000,
	 * one day, used when a load intent has no max-age extra.
	 */
	private static final long MAX_AGE = 1000 * 60 * 60 * 24;

	/**
	 * Static, so it is shared by every instance in the process; expand and save read it, and
	 * getCurrentPlaylist and setCurrentPlaylist expose it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread. It is only ever set to true here, so once set this instance reports each
	 * later load or expand as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status passed to setStatus; its name goes into error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the latest load or save job, replaced by each, and kept so cancel and onDestroy
	 * can mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Expander of the latest expand job, kept so cancel and onDestroy can stop it.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio288563_PlaylistManager() {
		super("Audio288563_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// A missing or empty filename fails at once with ERROR_LOADING, after LOADING has been
			// stored so pollers saw the job start.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A max age of zero or less turns off the staleness check in loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MAX_AGE);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loaded = loadPlaylist(filename, maxAge);
					// Cancellation is tested after loadPlaylist returns and wins over a loaded
					// playlist; a cancelled expander left over from an earlier expand job also
					// counts.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ((playlistStore != null) && playlistStore.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded != null) {
						if (loaded != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_LOAD);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loaded;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// A null result carries the status loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// throwing.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_DID_NOT_LOAD);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Builds a new playlist from the current one's id, title, description, author and
				// category plus four string arrays named by resource ids in the intent.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				Playlist loaded = currentPlaylist;
				if (loaded != null) {
					final String id = loaded.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs the save extra set to true and a filename that is
					// not empty; savePlaylist itself rejects a null filename with ERROR_SAVING.
					final boolean save = !"".equals(saveFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel seen before any work reports CANCELLED_EXPANDING and returns,
					// leaving the current playlist unchanged.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.id);
						return;
					} else if (loaded != null) {
						final Resources res = getResources();
						if (res != null) {
							// A new expander replaces the field each job, so cancel and onDestroy
							// reach the one now running.
							playlistExpander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = loaded.description;
								playlistExpander.author = loaded.author;
								playlistExpander.category = loaded.category;
								expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is tested before the null result, so a cancelled expand reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING; both use the id captured
					// before expanding.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPAND);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before broadcasting,
							// and the broadcast names it by id rather than filename.
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(broadcastIntent);
						}
						// Save runs after the expand broadcast and sets its own SAVING, then SAVED
						// or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, saveFilename);
						}
					}
				} else {
					// With no current playlist the error broadcast carries neither filename nor
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; savePlaylist reports ERROR_SAVING if none is
				// set or the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is pending or running is marked cancelled unless the status is SAVING, so
		// a save in progress is not flagged; a pending or running expander is cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Creates a fresh loader, loads the file, and reads the playlist only if the load was neither
	 * cancelled nor failed and the stored timestamp is within maxAge, measured from the time taken
	 * before loading. Example: maxAge 86,400,000 and a timestamp 90,000,000 ms earlier gives STALE
	 * and null; a future timestamp gives a negative age and is also STALE. Only the FRESH path can
	 * return non-null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch comes first to
				// report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader that replaces playlistStore and writes it to filename.
	 * SAVING is set before the loader is created, so onDestroy will not mark this loader
	 * cancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if (this.playlistStore != null) {
				try {
					this.playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_SAVE);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Null until a load, expand or setCurrentPlaylist sets it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Status is also written to preferences so other components can read it through readStatus;
		// commit writes synchronously, so a reader that follows sees the new value.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(STATUS_PREF, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Gives UNKNOWN when no status was ever stored; otherwise the stored name is parsed with
	 * valueOf, so it must match a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREF)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Reads the last status setStatus stored, so it turns false once a job moves on to FRESH,
	 * STALE, EXPANDED or an error.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Shared by every failure path; always carries the status name, but filename and playlist id
	 * only when non-null, so receivers must allow either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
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
	 * Preferences file and key holding the status name that setStatus writes and readStatus reads.
	 */
	private static final String PREFS_NAME = "com.selroren.dsfchgktjigbf.Audio288563.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

	/**
	 * Intent actions this service handles; callers start it with one of these.
	 */
	static final String ACTION_LOAD = "com.selroren.dsfchgktjigbf.Audio288563.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.selroren.dsfchgktjigbf.Audio288563.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.selroren.dsfchgktjigbf.Audio288563.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.selroren.dsfchgktjigbf.Audio288563.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent back; since each broadcast adds the default category, a receiver's
	 * filter must list it to match.
	 */
	static final String BROADCAST_PREFIX = "com.selroren.dsfchgktjigbf.Audio288563.PlaylistManager.broadcast";
	static final String BROADCAST_LOAD = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	static final String BROADCAST_DID_NOT_LOAD = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	static final String BROADCAST_EXPAND = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	static final String BROADCAST_SAVE = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

	static final String EXTRA_STATUS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Value is in milliseconds, as MAX_AGE.
	 */
	static final String EXTRA_MAX_AGE = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
