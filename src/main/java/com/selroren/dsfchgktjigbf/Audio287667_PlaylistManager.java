/*
 * Runs playlist work on the IntentService worker thread: loading a cached playlist file, expanding
 * the current playlist from string-array resources, and saving it, with each outcome reported as a
 * broadcast. Progress is kept in the volatile status field and copied into private
 * SharedPreferences, so the static helpers can check it from any ContextWrapper. LOAD goes through
 * PlaylistLoader and publishes a fresh result as the static current playlist. EXPAND builds a new
 * playlist from that current one and can then save it; SAVE writes the current one. CANCEL is
 * acted on in onStartCommand, on the main thread, so it can reach the store and expander while a
 * queued intent is still running.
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

public class Audio287667_PlaylistManager extends IntentService
{
	public Audio287667_PlaylistManager()
	{
		super("Audio287667_PlaylistManager");
	}

	/**
	 * The expander and store are created on the worker thread and read on the main thread by
	 * onStartCommand and onDestroy, which is why these fields are volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; LOAD checks it after loading, and EXPAND checks it before
	 * expanding.
	 */
	private volatile boolean cancelled =false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader store;

	//playlist shared with the rest of the app
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	//quick utility to see if we are already expanding
	static boolean isExpanding(ContextWrapper ctxWrap){
		// These helpers read the last status written to preferences, not the field of a running
		// instance.
		return readStatus(ctxWrap) == PlaylistStatus.EXPANDING;
	}

	//quick utility to see if we are already loading or expanding
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrap){
		PlaylistStatus status2 = readStatus(ctxWrap);
		return (status2 == PlaylistStatus.LOADING || status2 == PlaylistStatus.EXPANDING);
	}

	//quick utility to see if we are already saving or expanding
	static boolean isSavingOrExpanding(ContextWrapper ctxWrap){
		PlaylistStatus status2 = readStatus(ctxWrap);
		return (status2 == PlaylistStatus.SAVING || status2 == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the playlist only when the store loaded without cancel or failure and the file is
	 * young enough; otherwise it returns null. If the store reports cancelled or failed, the
	 * status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader(); //create the store, without data: it must be loaded

		if(store != null) {
			long modifiedAgeMilliSecs;

			try {
				final long currSystemTimeMilliSecs = System.currentTimeMillis();

				store.load(this, filename);

				if (!store.isCancelled() && !store.hasFailed()) {
					//are we allowed / interested in loading too old files? do we have a correct lastmodified timestamp?
					modifiedAgeMilliSecs = (currSystemTimeMilliSecs - store.timestamp);
					// With the default maxAge of 86,400,000 ms, a file stamped 2 hours ago has an
					// age of 7,200,000 and is read as FRESH. A timestamp in the future gives a
					// negative age and is STALE. A maxAge of 0 or less skips the check.
					if (maxAgeMilliSecs<=0 || (modifiedAgeMilliSecs>=0 && modifiedAgeMilliSecs<=maxAgeMilliSecs)) {
						playlist = store.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						//file is too old or its timestamp is invalid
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
	 * A null playlist or a null or empty name skips straight to the ERROR_SAVING broadcast, which
	 * carries the name as given (possibly null).
	 */
	private void savePlaylist(Playlist playlist, String cacheFileName) {
		if(playlist!=null && cacheFileName!=null && !"".equals(cacheFileName)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist); //create the store, with data: it must be saved
			if(store == null) return; //should never happen

			try {
				store.save(this,cacheFileName);
				setStatus(PlaylistStatus.SAVED);

				//notify that playlist has been saved
				Intent intent = new Intent();
				intent.setAction("com.selroren.dsfchgktjigbf.Audio287667.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", cacheFileName);
				sendBroadcast(intent);
				// Returning here is what keeps a successful save from also sending the error
				// broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(cacheFileName, null);
	}

	/**
	 * Falls back to UNKNOWN when the key is absent. A stored name that matches no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrap) {
		PlaylistStatus status2 = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = ctxWrap.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio287667.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null) {
			if(sp.contains("STATUS")) {
				status2 = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status2;
	}
	private void setStatus(PlaylistStatus newStatus) {
		// The field is written first because broadcastError reads status, not the preferences.
		status=newStatus;

		final SharedPreferences sp = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio287667.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null) {
			final SharedPreferences.Editor spe = sp.edit();
			if(spe != null) {
				spe.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a caller of readStatus right after sees the new
				// value.
				spe.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistId) {
		Intent intent;
		intent = new Intent();
		intent.setAction("com.selroren.dsfchgktjigbf.Audio287667.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra comes from the field, so every caller sets the status before calling
		// this.
		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	@Override public void onCreate(){
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		//ask to cancel loading, unless we are saving
		if(status != PlaylistStatus.SAVING) {
			// Cancelling the store just sets its state field, and the loader is left to notice it.
			if(store != null && (store.isLoading() || store.isSaving())) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		//ask to cancel expanding
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}


		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		//handle cancel right away instead of queueing it behind the running work
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.Audio287667.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag covers intents that are still queued, because no store or expander
				// exists for them yet.
				cancelled = true;

				if(store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent is still queued by super; onHandleIntent ignores it when it comes up.
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time on the worker thread, in the order they were started.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.Audio287667.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				// The default is 24*60*60*1000 = 86,400,000 ms.
				final long oldestFileAcceptableMilliSecs = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L); //default is 1 day


				if(filename != null && !"".equals(filename)) {
					Playlist playlist;
					playlist = loadPlaylist(filename, oldestFileAcceptableMilliSecs);

					// A store that reports cancelled after loading is also treated as a
					// cancellation here.
					if (cancelled || (store != null && store.isCancelled()) || (expander!=null && expander.isCancelled())) {
						// Cancellation is checked before the result, so a playlist that loaded is
						// dropped if cancel arrived meanwhile.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// I want to broadcast whether file has been loaded or not
							if (playlist != null) {
								final Intent intent1 = new Intent();
								intent1.setAction("com.selroren.dsfchgktjigbf.Audio287667.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intent1.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is set before the broadcast, so receivers
								// that call getCurrentPlaylist see the new one.
								setCurrentPlaylist(playlist);
								intent1.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename); //put filename
								sendBroadcast(intent1);
							}
						} else {
							// I want to broadcast whether file has been loaded or not
							final Intent intent1 = new Intent();
							// The STATUS extra tells why no playlist came back, e.g. STALE for an
							// old file, NOT_FOUND, ERROR_LOADING, or still LOADING after a store
							// cancel or failure.
							intent1.setAction("com.selroren.dsfchgktjigbf.Audio287667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							intent1.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name()); //put status
							intent1.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename); //put filename
							sendBroadcast(intent1);
						}
					}

				} else {
					// A missing or empty filename is reported as a load error without touching the
					// store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}


			} else if ("com.selroren.dsfchgktjigbf.Audio287667.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist thisPlaylist = currentPlaylist; //keep local copy as it may get changed later on...
				if(thisPlaylist != null) {

					Playlist playlist = null;
					// Each extra defaults to 0 when absent, and the ids are passed straight to
					// getStringArray below.
					final int strArrResIdFiles = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
					final int strArrResIdTitles = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int strArrResIdDescriptions = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int strArrResIdTrackTypes = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns saving off; with a null name the flag can still
					// be true, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// A cancel seen before any work returns early, and the id comes from the local
					// copy.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thisPlaylist.id);
						return;
					} else {
						if (thisPlaylist != null) {
							final Resources res = getResources();
							if (res != null) {
								//we're gonna expand the playlist with entries provided..
								expander = new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.title);
								if(expander != null) {
									final String[] files = res.getStringArray(strArrResIdFiles);
									final String[] titles = res.getStringArray(strArrResIdTitles);
									final String[] descriptions = res.getStringArray(strArrResIdDescriptions);
									final String[] tracktypes = res.getStringArray(strArrResIdTrackTypes);

									//copy playlist-wide attributes to the expander
									expander.timestamp = thisPlaylist.timestamp;
									expander.folder = thisPlaylist.folder;
									expander.image = thisPlaylist.image;

									playlist = expander.expand(files, titles, descriptions, tracktypes).build();
								}
							}
						}
					}


					// A cancel during expand wins even if build produced a playlist.
					if(expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thisPlaylist.id);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								final Intent intent1 = new Intent();
								intent1.setAction("com.selroren.dsfchgktjigbf.Audio287667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								intent1.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the EXPANDED broadcast,
								// for the same reason as in LOAD.
								setCurrentPlaylist(playlist);
								intent1.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlist.id); //put playlistId
								sendBroadcast(intent1);
							}

							// Saving happens after the EXPANDED broadcast, so receivers get that
							// first and then PLAYLIST_SAVED or an ERROR.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, thisPlaylist.id);
						}
					}

				} else {
					// Without a current playlist there is no id, so the error broadcast has no
					// FILENAME or PLAYLIST_ID extra.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.selroren.dsfchgktjigbf.Audio287667.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and then sets SAVED or ERROR_SAVING, which is the
				// status this intent ends with.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME"));
			} else if ("com.selroren.dsfchgktjigbf.Audio287667.PlaylistManager.action.CANCEL".equals(action)) {
				//ignore...it's processed on onStartCommand
			}
		}
	}
}
