/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. The current playlist lives in a static field: a
 * successful load or expand replaces it, and a save or a save-after-expand writes it to a file.
 * Each step records a PlaylistStatus in a volatile field and in private SharedPreferences, so the
 * static helpers let other components poll progress through any ContextWrapper. A CANCEL intent is
 * acted on in onStartCommand, ahead of the queue: it sets the cancelled flag and cancels the
 * active loader and expander, and onHandleIntent checks these after its long steps.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio288551_PlaylistManager extends IntentService {

	/**
	 * Loader from the latest load or save, kept so onDestroy and a CANCEL can cancel it; volatile
	 * because those run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so it holds for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status written by updateStatus; broadcastError sends its name and onDestroy checks it
	 * for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Shared by every caller in the process; replaced after a successful load or expand, and read
	 * by SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist;
	
	public Audio288551_PlaylistManager() {
		super("Audio288551_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the read playlist only when loading succeeds and, for a positive maxAge, the stored
	 * timestamp is no later than now and at most maxAge old. For example, with maxAge 86400000 a
	 * file stamped 90000000 ms ago gives STALE and null. A zero or negative maxAge skips the age
	 * check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// The loader is stored in the field before loading, so a CANCEL or onDestroy during the
		// load can reach it.
		if ((this.storage = new Playlist.PlaylistLoader()) != null) {
			try {
				// Taken before the load, so the time spent loading does not add to the age.
				long now = System.currentTimeMillis();
				this.storage.load(this, filename);
				// A loader already failed or cancelled right after start yields null with no
				// status change, so the status stays as the caller set it.
				if (!this.storage.hasFailed() && !this.storage.isCancelled()) {
					// a positive max age rejects playlists older than it or dated in the future
					if (maxAge > 0L && (now - this.storage.timestamp < 0L || now - this.storage.timestamp > maxAge)) {
						this.updateStatus(PlaylistStatus.STALE);
					}
					else {
						// Reached only after the age check, so read is not called for a stale
						// file.
						playlist = this.storage.read(this);
						this.updateStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				// Caught ahead of the IOException handler, which it subclasses, so a missing file
				// reports NOT_FOUND rather than ERROR_LOADING.
				this.updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				this.updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns the status persisted by updateStatus, or UNKNOWN when none has been stored, so
	 * callers outside the service can see progress.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		SharedPreferences prefs;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if ((prefs = contextWrapper.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager", MODE_PRIVATE)) != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reports ERROR_SAVING with an error broadcast for a null playlist or a null or empty
	 * filename. Otherwise it saves through a new loader and sends PLAYLIST_SAVED with the
	 * filename, or reports ERROR_SAVING and an error broadcast if the write throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.updateStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else {
			// SAVING is recorded before the loader is replaced, so an onDestroy at any point of
			// the save sees SAVING and leaves the loader alone.
			this.updateStatus(PlaylistStatus.SAVING);
			if ((this.storage = new Playlist.PlaylistLoader(playlist)) == null) {
				return;
			}
			try {
				this.storage.save(this, filename);
				this.updateStatus(PlaylistStatus.SAVED);
				Intent saveIntent = new Intent();
				saveIntent.setAction("com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(saveIntent);
				// Returning here keeps the success path away from the error reporting below, which
				// only a caught IOException falls through to.
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
			this.updateStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Writes both the field and the preferences; commit writes synchronously, so readStatus in
	 * another component sees the new value once this returns.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs;
		if ((prefs = this.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager", MODE_PRIVATE)) != null) {
			SharedPreferences.Editor editor;
			if ((editor = prefs.edit()) != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the error status first; the filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			errorIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(errorIntent);
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component holding a context.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status  == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// we can't kill a save!
		if (!(this.status == PlaylistStatus.SAVING) && this.storage != null && (this.storage.isRunning() || this.storage.isPending())) {
			// The loader is cancelled by setting its state directly, while the expander is
			// cancelled through its own cancel method.
			this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time, and branches on the action; an unknown
	 * action or a null intent does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			Playlist loadedPlaylist;
			/*
			 * LOAD
			 */
			if ("com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is recorded before the filename is checked, so pollers see the request
				// even if it fails at once.
				this.updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				// we default to one day if no max age has been defined
				long maxAge = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
				// we have to have a filename
				if (filename == null || "".equals(filename)) {
					// broadcastError leaves out the filename extra when it is null.
					this.updateStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename,  null);
				}
				else {
					loadedPlaylist = loadPlaylist(filename, maxAge);
					// A loader or expander that reports cancelled after loading is treated as
					// cancelled and reported as such, not as loaded.
					if (this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						// This status replaces whatever loadPlaylist recorded, and the return
						// leaves the current playlist unchanged and sends no loaded or not-loaded
						// broadcast.
						this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						return;
					}
					// The broadcast carries the status loadPlaylist left: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING when the loader had already failed.
					if (loadedPlaylist == null) {
						Intent loadErrorIntent = new Intent();
						loadErrorIntent.setAction("com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadErrorIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", this.status.name());
						loadErrorIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(loadErrorIntent);
					}
					else {
						if (loadedPlaylist != null) {
							Intent loadIntent = new Intent();
							loadIntent.setAction("com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so a receiver
							// calling getCurrentPlaylist gets the new one.
							setCurrentPlaylist(loadedPlaylist);
							loadIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(loadIntent);
						}
					}
				}
			}
			/*
			 * EXPAND
			 */
			else if ("com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager.action.EXPAND".equals(action)) {
				this.updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				// we have to have a playlist
				if (playlist == null) {
					this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				else {
					// Kept from the source playlist so error broadcasts can name it even when
					// expansion yields nothing.
					String playlistId = playlist.id;
					// All four resource extras must be supplied: a missing one leaves 0, which
					// getStringArray rejects by throwing Resources.NotFoundException.
					int filesResourceId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this test too, and savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					loadedPlaylist = null;
					// Checked before resources are read, so a CANCEL received earlier skips the
					// expansion entirely.
					if (this.cancelled) {
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						// The new expander is stored in the field so a CANCEL or onDestroy during
						// expansion can cancel it.
						if (resources != null && (this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title)) != null) {
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							// The source playlist's timestamp, expand mode, version and extra are
							// copied onto the expander before the four parallel arrays are
							// expanded.
							this.expander.timestamp = playlist.timestamp;
							this.expander.expandMode = playlist.expandMode;
							this.expander.version = playlist.version;
							this.expander.extra = playlist.extra;
							loadedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					// An expander that reports cancelled here is taken as cancelled before the
					// result is checked.
					if (this.expander != null && this.expander.isCancelled()) {
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (loadedPlaylist == null) {
						// Reached when getResources returned null or the built playlist is null.
						this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else {
						this.updateStatus(PlaylistStatus.EXPANDED);
						if (loadedPlaylist != null) {
							Intent loadIntent = new Intent();
							loadIntent.setAction("com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(loadedPlaylist);
							loadIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							this.sendBroadcast(loadIntent);
						}
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(loadedPlaylist, filename);
						}
					}
				}
			}
			/*
			 * SAVE
			 */
			else if ("com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING for a missing playlist or
				// filename.
				this.updateStatus(PlaylistStatus.SAVING);
				this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME"));
			}
			/*
			 * CANCEL
			 */
			else if ("com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while another
	 * intent is still being handled. The intent is then still passed on and reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.selroren.dsfchgktjigbf.Audio288551.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.storage != null) {
				this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// stopSelf leads to onDestroy, which again cancels any running loader unless a save is
			// in progress, and any running expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
