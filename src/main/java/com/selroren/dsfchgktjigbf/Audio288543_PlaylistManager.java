/*
 * Runs playlist work on the IntentService worker thread. Load intents read a stored playlist and
 * check its age. Expand intents build a larger playlist from four string-array resources on top of
 * the current one, and save intents write the current playlist to a file. Results go into the
 * static currentPlaylist and are reported by broadcasts carrying the filename, playlist id or
 * status name. Every status change is also written to SharedPreferences by setStatus, so the
 * static is*() helpers can read progress from any context. Cancel intents are acted on in
 * onStartCommand, because queued intents only run once the current one finishes.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio288543_PlaylistManager extends IntentService {
	static final String ACTION_LOAD = "com.selroren.dsfchgktjigbf.Audio288543.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.selroren.dsfchgktjigbf.Audio288543.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.selroren.dsfchgktjigbf.Audio288543.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.selroren.dsfchgktjigbf.Audio288543.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "com.selroren.dsfchgktjigbf.Audio288543.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selroren.dsfchgktjigbf.Audio288543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.selroren.dsfchgktjigbf.Audio288543.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.selroren.dsfchgktjigbf.Audio288543.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.selroren.dsfchgktjigbf.Audio288543.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";

	private static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.selroren.dsfchgktjigbf.Audio288543.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; //  24 hours

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; each load, save or expand replaces the loader or expander, so a
	 * cancel only reaches the one in use at that moment.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and becomes
	 * the input for later expand and save intents.
	 */
	private static Playlist currentPlaylist;

	public Audio288543_PlaylistManager() {
		super("Audio288543_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// ... read from  SharedPreferences
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers read the persisted status rather than the status field, so they reflect the
	 * last setStatus call even after the service is gone.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A busy loader is marked cancelled only when status is not SAVING, so a save under way is
		// left to finish.
		if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// A running or pending expander is told to cancel, so the worker thread's isCancelled
		// check can report CANCELLED_EXPANDING.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, before the queue reaches it, so a
		// cancel can act while another intent is still being handled.
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				// Never reset, so later load and expand intents handled by this same instance also
				// report cancellation.
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent still goes to super and is queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// Set first so isLoadingOrExpanding reports true from here on.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				// A missing or empty filename fails at once with ERROR_LOADING, and no loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so even a successfully loaded
					// playlist is dropped if a cancel arrived meanwhile.
					if ((cancelled)||(store != null && store.isCancelled())||(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on success; status stays FRESH as
							// loadPlaylist set it.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name lets receivers tell stale, not found and failed loads
						// apart.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A single snapshot of currentPlaylist is used, so a concurrent setCurrentPlaylist
				// cannot change the source mid-expand.
				final Playlist masterPlaylist = currentPlaylist;
				if (masterPlaylist != null) {
					final String playlistId = masterPlaylist.id;
					// Missing ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, which is not caught here.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the flag plus a non-empty filename; a null filename passes this test,
					// but savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, masterPlaylist.id);
						return;
					}
					else if (masterPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// A new expander per intent takes the master's id and title; the
							// master's timestamp, version, source URL and description are copied
							// onto it before expand runs.
							expander = new Playlist.PlaylistExpander(masterPlaylist.id, masterPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.timestamp = masterPlaylist.timestamp;
								expander.version = masterPlaylist.version;
								expander.sourceUrl = masterPlaylist.sourceUrl;
								expander.description = masterPlaylist.description;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// As with loads, cancellation outranks a built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the optional save, so a failed save leaves the
							// expanded playlist current and the EXPANDED broadcast already sent.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						// savePlaylist moves the stored status on to SAVING and then SAVED or
						// ERROR_SAVING, so EXPANDED does not last.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} 
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds now; a null playlist or missing filename
				// ends in ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// DO NOT HANDLE CANCEL HERE! See onStartCommand()
			}
		}
	}
	
	/**
	 * Puts a new loader in store so cancel and onDestroy can reach it, loads the file, and reads
	 * the data only if its timestamp lies within maxAgeMillis of the start time. Returns null
	 * otherwise, leaving status STALE, NOT_FOUND, ERROR_LOADING, or unchanged if the loader was
	 * cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// Taken before load, so time spent loading does not count toward the age.
				final long timestamp = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					long age = timestamp - store.timestamp;
					// A limit of zero or below turns the age check off.
					if (maxAgeMillis > 0L) {
						// A negative age (timestamp in the future) counts as stale; with the
						// default limit, a file saved 25 hours ago gives age 90,000,000 >
						// 86,400,000, so it is stale.
						if (age < 0 || age > maxAgeMillis) {
							// too old
							setStatus(PlaylistStatus.STALE);
						}
						else {
							playlist = store.read(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
					else {
						// no age limit, give it back no matter how old
						playlist = store.read(this);
						setStatus(PlaylistStatus.FRESH);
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

	/**
	 * Any path that misses the return (null playlist, null or empty filename, or an IOException
	 * from save) falls through to ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces store so cancel and onDestroy see this save.
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					return;
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously on the worker thread, so the is*() helpers see the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// ... save to Shared Prefernces
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name plus whichever of filename and playlist id is non-null;
	 * callers set status first, since EXTRA_STATUS carries the reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
}
