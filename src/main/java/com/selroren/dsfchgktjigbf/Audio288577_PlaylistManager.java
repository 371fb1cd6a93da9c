/*
 * Runs playlist work (loading from a file, expanding from string-array resources, and saving) one
 * request at a time on the IntentService worker thread, and reports each outcome through
 * broadcasts. The worker threads state through the static current playlist: a successful load or
 * expansion stores its result there, and expansion and saving read it. Each step also writes its
 * status to shared preferences, so other components can query progress through the static helpers
 * without binding to the service. Cancellation arrives through onStartCommand on the main thread,
 * which marks the active loader and expander cancelled while the worker may still be using them.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on its worker thread
 * and reports the results through broadcasts.
 */
public class Audio288577_PlaylistManager extends IntentService
{
	/**
	 * Loader for the most recent load or save; volatile because onStartCommand and onDestroy read
	 * it on the main thread while the worker replaces it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent in onStartCommand; the worker checks it after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value passed to setStatus; error and not-loaded broadcasts report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives this service instance; LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;


	public Audio288577_PlaylistManager()
	{
		super("Audio288577_PlaylistManager");
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
	}


	@Override
	public void onDestroy()
	{
		// A save in progress is left running, so destroying the service does not cut a playlist
		// file short; loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving()))
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.Audio288577.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				// Default maximum age is 86400000 ms, that is 24 hours.
				long maxAgeMilliSecs = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);//1000 * 60 * 60 * 24
				// A missing or empty filename is reported as ERROR_LOADING without touching
				// storage.
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation by any of the three routes wins over whatever loadPlaylist
					// returned.
					if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled()) )
					{
						// A null result carries the status loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING, or still LOADING if the loader was cancelled
						// or failed without throwing.
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							if (playlist != null)
							{
								broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288577.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so receivers can fetch it with
								// getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS",status.name());
							broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288577.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				String id = null;
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null)
				{
					// Captured before expansion so error broadcasts still name the playlist when
					// expansion returns null.
					id = playlist.id;
					// Absent resource extras become 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int titlesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int filesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else
					{
						playlist = expandPlaylist(playlist, titlesResId, descriptionsResId, filesResId, trackTypesResId);
					}

					// An expander cancelled mid-run is reported as cancelled even if it produced a
					// playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving comes after the expanded broadcast, so receivers see
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288577.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVE writes whatever the static current playlist holds at the time this intent
				// is handled.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.selroren.dsfchgktjigbf.Audio288577.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}


	/**
	 * Makes a fresh loader and publishes it in the storage field so a cancel can reach it. The
	 * clock is read before the load, and the playlist is read only when the stored timestamp is
	 * within maxAgeMillis; for example with 86400000 ms and a file stamped 30 hours earlier, the
	 * age is 108000000 ms, so the status becomes STALE and null is returned. A timestamp in the
	 * future is also stale, and a maxAgeMillis of zero or less disables the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null)
		{
			try
			{
				final long now = System.currentTimeMillis();
				storage.load(this, filename);
				// A cancelled or failed load returns null and leaves the status as LOADING.
				if (!storage.isCancelled() && !storage.hasFailed())
				{
					final long maxAgeMs = maxAgeMillis;
					final long ageMs = now - storage.timestamp;
					if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Builds a new playlist from four parallel string arrays in resources, carrying over version,
	 * expand mode and author from the source, and returns null when the source or resources are
	 * null. The expander is kept in a field so onStartCommand and onDestroy can cancel it.
	 */
	private Playlist expandPlaylist(final Playlist playlist, final int titlesResId,
	                                final int descriptionsResId, final int filesResId, final int trackTypesResId)
	{
		Playlist expandedPlaylist = null;
		if (playlist != null)
		{
			final Resources resources = getResources();
			if (resources != null)
			{
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				if (expander != null)
				{
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);
					final String[] files = resources.getStringArray(filesResId);
					final String[] trackTypes = resources.getStringArray(trackTypesResId);
					expander.version = playlist.version;
					expander.expandMode = playlist.expandMode;
					expander.author = playlist.author;
					expander.description = playlist.sourceUrl;
					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return expandedPlaylist;
	}


	/**
	 * Writes the playlist through a loader wrapping it and broadcasts PLAYLIST_SAVED; a null
	 * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING with an error
	 * broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = true;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null)
			{
				try
				{
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288577.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME",filename);
					sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					success = false;
				}
			}
		}
		else
		{
			success = false;
		}

		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * commit writes synchronously, so any component calling readStatus after this returns sees the
	 * new value; mode 0 is Context.MODE_PRIVATE.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288577.PlaylistManager", 0);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	/**
	 * Returns UNKNOWN when no status was ever stored; stored values come from setStatus using
	 * name(), so valueOf can map them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288577.PlaylistManager", 0);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}


	/**
	 * These helpers answer from the persisted status, so they work from any component with a
	 * ContextWrapper, whether or not the service is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}


	/**
	 * Every error broadcast carries the current status; filename and playlist ID are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.selroren.dsfchgktjigbf.Audio288577.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errorIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(errorIntent);
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio288577_PlaylistManager.currentPlaylist = playlist;
	}


	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy. stopSelf leads to onDestroy, and the intent is still handed to super,
	 * where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.selroren.dsfchgktjigbf.Audio288577.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (storage != null)
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
