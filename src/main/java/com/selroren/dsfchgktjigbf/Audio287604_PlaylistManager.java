package com.selroren.dsfchgktjigbf;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@code IntentService} that asynchronously loads,
 * expands and saves the current playlist.
 */

public class Audio287604_PlaylistManager extends IntentService
{

	/*
	 *******************************************************
	 * STATIC FIELDS
	 *******************************************************
	 */

	/** The current playlist that we've most recently loaded/expanded. */
	private static Playlist currentPlaylist;


	/*
	 *******************************************************
	 * FIELDS
	 *******************************************************
	 */

	/** Current status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Loads and saves playlists. */
	private volatile Playlist.PlaylistLoader store;
	/** Expands playlists. */
	private volatile Playlist.PlaylistExpander expander;

	/** Set to true to cancel any in-progress loading or expanding. */
	private volatile boolean cancelled;


	/*
	 *******************************************************
	 * CONSTRUCTORS
	 *******************************************************
	 */

	/** Constructor. */
	public Audio287604_PlaylistManager()
	{
		super("Audio287604_PlaylistManager");
	}


	/*
	 *******************************************************
	 * METHODS
	 *******************************************************
	 */

	/** Get the current playlist.
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/** Load a playlist into memory.
	 * @param filename full-path filename of the file to load
	 * @param maxAge the maximum age in milliseconds that cached files
	 *               will be considered fresh, or zero to use
	 *               any cached file regardless of how old it is
	 * @return a {@code Playlist} if successful, otherwise {@code null}
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;

		//noinspection ConstantConditions
		store = new Playlist.PlaylistLoader();

		if (store != null)
		{
			try
			{
				// The time is read before the load, so a slow load does not add to the measured
				// age.
				final long currentTime = System.currentTimeMillis();

				store.load(this, filename);

				// A cancelled or failed load sets no status here, so the status stays whatever the
				// caller set, LOADING in onHandleIntent.
				if (!store.isCancelled() && !store.hasFailed())
				{
					//
					// If a nonzero maximum age is specified, the loaded
					// playlist is only considered fresh if the difference
					// between the current time and its last-modified time
					// is not more than the maximum age in milliseconds.
					//
					final long age = currentTime
							- store.timestamp;

					// A loaded file is stale when its age is negative (modified in the future) or
					// over maxAge. For example, maxAge 86400000 and an age of 90000000 ms gives
					// STALE, and the playlist is not returned.
					if (maxAge > 0L && (age < 0L || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = store.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException ignored)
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
	 * Get the current playlist manager {@code Service}'s status.
	 *
	 * @param creator the {@code ContextWrapper} that created the playlist manager
	 * @return the current status
	 */
	static PlaylistStatus readStatus(final ContextWrapper creator)
	{
		final SharedPreferences prefs = creator.getSharedPreferences(
				"com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager", Context.MODE_PRIVATE);

		// The stored name is passed to valueOf, so it must match a PlaylistStatus constant or
		// valueOf throws IllegalArgumentException.
		return (prefs != null && prefs.contains("STATUS")) ? PlaylistStatus.valueOf
				(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
	}


	/** Set the current playlist.
	 * @param playlist the new current playlist, or {@code null} to
	 *                 indicate that there is no current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	/** Save a playlist.
	 * @param playlist playlist to save
	 * @param filename file to save the playlist to
	 */
	private void savePlaylist(final Playlist playlist,
							  final String filename)
	{
		// An empty or null filename counts as a save error and is broadcast with whatever filename
		// was given, possibly null.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			//noinspection ConstantConditions
			store = new Playlist.PlaylistLoader(playlist);

			if (store == null)
			{
				//
				// Can't save if the saver can't be instantiated.
				//
				return;
			}

			try
			{
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent intent = new Intent();
				intent.setAction("com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);

				sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}


	/** Record the current playlist manager status, and write that
	 * status to shared preferences.
	 *
	 * @param newStatus the new status to record and store in
	 *                  the {@code SharedPreferences}
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		// The status is kept both in memory and in preferences, because the static query methods
		// read only the preferences copy.
		status = newStatus;

		final SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null)
		{
			@SuppressLint("CommitPrefEdits") final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so a status read from another component right
				// after this call sees the new value.
				editor.commit();
			}
		}
	}


	/**
	 * Broadcast an error together with the current status.
	 *
	 * @param filename errant filename
	 * @param playlistId ID of the errant playlist
	 */
	private void broadcastError(final String filename,
								final String playlistId)
	{
		final Intent intent = new Intent();

		intent.setAction("com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(intent);
	}


	/**
	 * Find out whether or not the playlist manager is actively
	 * in the midst of expanding a playlist.
	 *
	 * @param creator the {@code ContextWrapper} that created the playlist manager
	 * @return {@code true} if an expansion is in progress;
	 *         {@code false} otherwise
	 */
	static boolean isExpanding(final ContextWrapper creator)
	{
		return (readStatus(creator) == PlaylistStatus.EXPANDING);
	}


	/** Determine if we're loading or expanding a playlist.
	 * @param creator the {@code ContextWrapper} that created the playlist manager
	 * @return {@code true} if playlist manager is loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper creator)
	{
		final PlaylistStatus status = readStatus(creator);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Find out whether or not the playlist manager is actively
	 * in the midst of saving or expanding a playlist.
	 *
	 * @param creator the {@code ContextWrapper} that created the playlist manager
	 * @return {@code true} if a save or expansion is in progress;
	 *         {@code false} otherwise
	 */
	static boolean isSavingOrExpanding(final ContextWrapper creator)
	{
		final PlaylistStatus status = readStatus(creator);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	/*
	 *******************************************************
	 * SERVICE OVERRIDES
	 *******************************************************
	 */

	/** {@inheritDoc} */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy()
	{
		// A save in progress is never cancelled on destroy, so a partly written file is not
		// abandoned midway.
		if (status != PlaylistStatus.SAVING && store != null
				&& (store.isPending() || store.isRunning()))
		{
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander
				.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		final String intentAction = intent.getAction();

		if ("com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager.action.LOAD".equals(intentAction))
		{
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
			// The default max age is 86400000 ms, that is 24 hours, when the intent gives none.
			final long maxAge = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);

			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist savedPlaylist = loadPlaylist(filename, maxAge);

			// Cancellation is checked after loading, so a cancel that arrives during the load
			// turns the result into CANCELLED_LOADING even if the load succeeded.
			if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander
					.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (savedPlaylist == null)
			{
				//
				// Make no assumptions about why the loaded playlist is not available
				// because status was set in loadPlaylist().
				//
				final Intent loadedIntent = new Intent();
				loadedIntent.setAction("com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// The status sent here is the one loadPlaylist set: STALE, NOT_FOUND,
				// ERROR_LOADING, or still LOADING after a cancelled or failed load.
				loadedIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
				loadedIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);

				sendBroadcast(loadedIntent);
				return;
			}

			final Intent loadedIntent = new Intent();
			loadedIntent.setAction("com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager.broadcast.PLAYLIST_LOADED");
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// The static playlist is replaced before the broadcast is sent, so receivers that call
			// getCurrentPlaylist() see the new one.
			currentPlaylist = savedPlaylist;
			loadedIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);

			sendBroadcast(loadedIntent);
		}
		else if ("com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager.action.EXPAND".equals(intentAction))
		{
			setStatus(PlaylistStatus.EXPANDING);
			String[] fileSourceUrls = null;
			String[] trackTypes = null;
			String[] trackTitles = null;
			String[] trackDescriptions = null;

			boolean savePlaylist = false;
			final Playlist playlist = currentPlaylist;

			if (playlist != null)
			{
				final String playlistId = playlist.id;

				final int fileSourceUrlArrayId = intent.getIntExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
				final int trackTitleArrayId = intent.getIntExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int trackDescriptionArrayId = intent.getIntExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypeArrayId = intent.getIntExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				final String filename = intent.getStringExtra(
						"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
				// A null filename passes this check, so saving can still be requested;
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
				{
					savePlaylist = true;
				}

				Playlist newPlaylist = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					final Resources res = getResources();
					if (res != null)
					{
						expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.title);
						if (expander != null)
						{
							// Each resource ID defaults to 0 when the extra is missing, and
							// getStringArray throws Resources.NotFoundException for an ID that
							// does not exist.
							fileSourceUrls = res.getStringArray(fileSourceUrlArrayId);
							trackTitles = res.getStringArray(trackTitleArrayId);
							trackDescriptions = res.getStringArray(trackDescriptionArrayId);
							trackTypes = res.getStringArray(trackTypeArrayId);

							//
							// Hand the current playlist's settings to the
							// expander, then expand it into a new playlist.
							//
							expander.sourceUrl = playlist.sourceUrl;
							expander.folder = playlist.folder;
							expander.description = playlist.description;
							expander.extra = playlist.extra;
							newPlaylist = expander
									.expand(fileSourceUrls, trackTitles, trackDescriptions, trackTypes)
									.build();
						}
					}
				}

				// A cancel takes precedence over the result, even when expansion did produce a
				// playlist.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					setStatus(PlaylistStatus.EXPANDED);
					if (newPlaylist != null)
					{
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist becomes current before it is saved, so a save
						// request later in the queue saves the expanded version.
						currentPlaylist = newPlaylist;
						expandedIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

						sendBroadcast(expandedIntent);
					}

					//
					// If the Intent requested that we save the playlist after
					// expanding it, then do that.
					//
					if (savePlaylist)
					{
						// Saving runs after EXPANDED has been set and broadcast, so the final
						// stored status is SAVED or ERROR_SAVING.
						savePlaylist(newPlaylist, filename);
					}
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ("com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager.action.SAVE".equals(intentAction))
		{
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(
					"com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		}
		else if ("com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager.action.CANCEL".equals(intentAction))
		{
			// Cancelling is handled in onStartCommand()
		}
	}

	/** {@inheritDoc} */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent == null)
		{
			return super.onStartCommand(null, flags, startId);
		}

		final String action = intent.getAction();

		if ("com.selroren.dsfchgktjigbf.Audio287604.PlaylistManager.action.CANCEL".equals(action))
		{
			// The cancel is applied here on the calling thread, because the worker thread is busy
			// handling earlier intents and would reach CANCEL only after they finish.
			cancelled = true;

			if (store != null)
			{
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			// The service is stopped once cancelled; the flag is never reset, so every later
			// intent in this same instance is treated as cancelled.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
