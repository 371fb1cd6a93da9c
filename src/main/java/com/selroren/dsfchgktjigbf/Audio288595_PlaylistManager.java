/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. The result of a load or expand is kept in a static
 * current playlist, which a later expand or save reads, so an expand needs an earlier load or a
 * setCurrentPlaylist call. Each status change is written to SharedPreferences, and the static
 * readStatus and is* helpers read it from any context. A CANCEL intent is caught in
 * onStartCommand, before the queue reaches it, and it sets the volatile flags that the worker
 * thread checks.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio288595_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance, which is destroyed once its intent queue
	 * drains.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio288595_PlaylistManager()
	{
		super("Audio288595_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * The result is null when the file is stale, missing, unreadable, cancelled or still running.
	 * For example, with the default lifetime of 86,400,000 ms and a timestamp one hour old, age is
	 * 3,600,000, so the file is read and the status becomes FRESH. A lifetime of zero or less
	 * turns off the age check, and a negative age (a timestamp later than now) counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long lifetime)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the time the load takes is not counted in age.
				long now = System.currentTimeMillis();
				loader.load(Audio288595_PlaylistManager.this, filename);
				// A cancelled or unfinished load leaves the status alone and returns null, and
				// onHandleIntent then checks the cancel flags.
				if (loader.isCancelled() == false && 
					loader.isRunning() == false) {
					long age = now - loader.timestamp;
					if (lifetime <= 0 ||
						(age >= 0 && age <= lifetime)) {
						playlist = loader.read(Audio288595_PlaylistManager.this);
						updateStatus(PlaylistStatus.FRESH);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException eFile) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(playlist);
	}
	
	/**
	 * The key is absent until the first updateStatus call, so UNKNOWN is returned until then. The
	 * stored value is always written from name(), so valueOf can parse it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return(status);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. On success the
	 * early return skips the error path, and an IOException falls through to it.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null &&
			filename != null && "".equals(filename) == false) {
			updateStatus(PlaylistStatus.SAVING);
			// The loader field is reused here, which is why onDestroy checks for SAVING before it
			// cancels the loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(Audio288595_PlaylistManager.this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made in another component right after this
	 * sees the new value.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers must call updateStatus first.
	 */
	private void sendErrorBroadcast(String filename, String id)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
		if (id != null)
			broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", id);
		sendBroadcast(broadcast);
	}

	/**
	 * These helpers read the persisted status, which keeps its last value after the service is
	 * destroyed.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return(readStatus(context) == PlaylistStatus.EXPANDING ? true : false);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING ? true : false);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING ? true : false);
	}
	
	@Override
	public void onCreate()
	{
    	super.onCreate();
	}
	
	/**
	 * An in-flight load or a pending load is cancelled, but not while saving, because the loader
	 * then belongs to a save.
	 */
	@Override
    public void onDestroy() 
	{
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isLoading() ||
			 loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null &&
			(expander.isRunning() ||
			 expander.isPending()))
			expander.cancel();
		super.onDestroy();			
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");				
				// The default maximum age is 24*60*60*1000 = 86,400,000 ms, which is one day.
				long lifetime = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * 60 * 60 * 1000));
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, lifetime);
					// Cancellation replaces whatever status loadPlaylist set. An expander left
					// over from an earlier EXPAND in this instance also counts.
					if (cancelled ||
						(loader != null && loader.isCancelled() == true) ||
						(expander != null && expander.isCancelled() == true)) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast, so
								// receivers that call getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, or LOADING if the loader stopped without finishing.
							broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}				
				}	
			} else if ("com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				boolean save = false;
				Playlist playlist = null;
				Resources resources = null;
				Playlist original = currentPlaylist;
				if (original != null) {
				
					// Extract Intent extras and make sure we have valid input
					final String id = original.id;
					// Callers must supply all four string-array resource ids, because a missing
					// extra gives 0.
					final int filesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveto = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(saveto) &&
						intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
						save = true;

					// Check for cancellation
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, original.id);
						return;
						
					// Check to see if we have a playlist to expand
					} else if (original != null) {
						resources = getResources();
						if (resources != null) {
							
							// Create an expander and add the items to the current playlist
							expander = new Playlist.PlaylistExpander(original.id, original.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(typesResId);
								expander.author = original.author;
								expander.expandMode = original.expandMode;
								expander.description = original.description;
								expander.category = original.category;
								playlist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
									
					// Check to see if our expander was cancelled
					if (expander != null && expander.isCancelled() == true) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, id);
						
					// Check to see if we got a valid result
					} else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						
						// We got a valid playlist so notify the application
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						
						// Save the playlist, if requested
						if (save)
							savePlaylist(playlist, saveto);
						
					// Otherwise indicate that there was an error expanding the playlist
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, id);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ("com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				// savePlaylist sets SAVING again and reports an error if no playlist has been
				// loaded or expanded yet.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * This runs on the main thread while onHandleIntent may be busy. cancelled is never cleared,
	 * so later work in this instance stops at its checks, and stopSelf leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "com.selroren.dsfchgktjigbf.Audio288595.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}		
		return(super.onStartCommand(intent, flags, startId));
	}
}
