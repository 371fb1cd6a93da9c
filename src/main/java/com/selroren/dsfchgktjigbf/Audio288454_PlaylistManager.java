/*
 * An IntentService that runs load, expand and save requests for playlists one at a time on its
 * worker thread and reports each outcome by broadcast. Every step writes its progress both to the
 * status field and to shared preferences under "STATUS", so other components can poll it through
 * readStatus and the is... helpers. The static currentPlaylist links the actions: LOAD and EXPAND
 * replace it on success, EXPAND uses it as its source, and SAVE writes it out, so EXPAND and SAVE
 * need an earlier LOAD, EXPAND or setCurrentPlaylist. CANCEL is handled in onStartCommand on the
 * main thread, where it flags the running loader and expander so the worker stops early.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio288454_PlaylistManager extends IntentService
{
	/**
	 * Holds the last value given to setStatus. It is volatile because onStartCommand and onDestroy
	 * read it on the main thread while the handlers write it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each load and each save replaces this loader, and it is kept in a field so that cancel and
	 * onDestroy can reach the one currently working.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only CANCEL sets this flag, and nothing here clears it. A later LOAD in the same instance
	 * therefore ends as CANCELLED_LOADING, and a later EXPAND ends as CANCELLED_EXPANDING before
	 * it starts.
	 */
	private volatile boolean cancelled;
	
	// Current Playlist
	private static Playlist currentPlaylist;
	/**
	 * The field is static, so the playlist outlives one service instance and can be shared with
	 * other code in the same process.
	 */
	static Playlist getCurrentPlaylist() 	{  return currentPlaylist; 	}
	static void setCurrentPlaylist(Playlist playlist) {  currentPlaylist = playlist; 	}
	
	// PlaylistManager status 
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preference file name must match the one used in setStatus. Mode 0 is private mode.
		SharedPreferences settings = ctx.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288454.PlaylistManager", 0);
		if (settings != null)
		{
			// When the key is missing, for example before any action has run, the result stays
			// UNKNOWN.
			if (settings.contains("STATUS"))
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	// Intent actions
	private static final String ACTION_LOAD = "com.selroren.dsfchgktjigbf.Audio288454.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.selroren.dsfchgktjigbf.Audio288454.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.selroren.dsfchgktjigbf.Audio288454.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.selroren.dsfchgktjigbf.Audio288454.PlaylistManager.action.CANCEL";
	
	// Actions' extra values
	private static final String EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Broadcast events
	private static final String EVENT_PLAYLIST_LOADED = "com.selroren.dsfchgktjigbf.Audio288454.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String EVENT_PLAYLIST_NOT_LOADED = "com.selroren.dsfchgktjigbf.Audio288454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String EVENT_PLAYLIST_EXPANDED = "com.selroren.dsfchgktjigbf.Audio288454.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String EVENT_PLAYLIST_SAVED = "com.selroren.dsfchgktjigbf.Audio288454.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EVENT_ERROR = "com.selroren.dsfchgktjigbf.Audio288454.PlaylistManager.broadcast.ERROR";
	
	// User-Friendly methods for clients to call
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {  PlaylistStatus current = readStatus(ctx); return ((current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING)); 	}
	static boolean isExpanding(ContextWrapper ctx) {  return (readStatus(ctx) == PlaylistStatus.EXPANDING); 	}
	static boolean isSavingOrExpanding(ContextWrapper ctx) {  PlaylistStatus current = readStatus(ctx); return ((current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING)); 	}
	
	public Audio288454_PlaylistManager()
	{
		super("Audio288454_PlaylistManager");
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
	}
    
	@Override
	public void onDestroy() 
	{
		// During SAVING the loader is not flagged. Otherwise, a loader that is still loading or
		// saving is marked CANCELLED, and an expander that is running or pending is cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && 
			(this.store.isLoading() || this.store.isSaving()))
			this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
			this.expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs before the intent is queued, so CANCEL reaches a job that is
			// already running on the worker thread. The intent is still passed to super and
			// queued, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.store != null)
					this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// A missing max-age extra defaults to one day. Missing resource-id extras default to
			// 0.
			if (ACTION_LOAD.equals(action))
				handleActionLoad(
					intent.getStringExtra(EXTRA_FILENAME),
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS)
				);
			else if (ACTION_EXPAND.equals(action))
				handleActionExpand(
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0),
					intent.getStringExtra(EXTRA_FILENAME),
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
				);
			else if (ACTION_SAVE.equals(action))
				handleActionSave(intent.getStringExtra(EXTRA_FILENAME));
			else if (ACTION_CANCEL.equals(action))
			{
				// NO-OP - cancelling is handled in onStartCommand()
			}
		}
	}

	// - Action handlers ----------------------------------------------------------------------------------------------
	
	// Action: LOAD
	private void handleActionLoad(final String fileName, final long maxStaleMillis) 
	{
		setStatus(PlaylistStatus.LOADING);
		// A null or empty file name goes straight to ERROR_LOADING with no attempt to load.
		if ((fileName != null) && (!"".equals(fileName)))
		{
			Playlist playlist = loadPlaylist(fileName, maxStaleMillis);
			// Cancellation is checked before the result, so a playlist that was read before CANCEL
			// arrived is thrown away.
			if (cancelled || ((this.store != null) && this.store.isCancelled()) || ((this.expander != null) && this.expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}
			else if (playlist != null)
			{
				// Loaded successfully
				if (playlist != null)
				{
					Intent intent = new Intent();
					intent.setAction(EVENT_PLAYLIST_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status stays FRESH, as loadPlaylist set it, and only this path replaces
					// currentPlaylist.
					Audio288454_PlaylistManager.currentPlaylist = playlist;
					intent.putExtra(EXTRA_FILENAME, fileName);
					this.sendBroadcast (intent);
				}
			}
			else
			{
				// Playlist could not be loaded (stale, missing or unreadable)
				Intent intent = new Intent();
				intent.setAction(EVENT_PLAYLIST_NOT_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING. It
				// can also still be LOADING when the loader reported failure without an exception.
				intent.putExtra(EXTRA_STATUS, status.name());
				intent.putExtra(EXTRA_FILENAME, fileName);
				this.sendBroadcast (intent);
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(fileName, null);
		}
	}
	
	// Action: EXPAND
	private void handleActionExpand(
		final int filesResId, 
		final int titlesResId, 
		final int descriptionsResId,
		final int trackTypesResId,
		final String fileName,
		final boolean saveAfterExpanding
		) 
	{
		setStatus(PlaylistStatus.EXPANDING);
		// A local copy is taken so that a reassignment of the static during expansion does not
		// change the source.
		final Playlist source = Audio288454_PlaylistManager.currentPlaylist;
		if (source == null)
		{
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		// The id is saved for the error broadcasts below.
		final String currPlaylistId = source.id;
		Playlist playlist = null;
		if (cancelled)
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, source.id);
			return;
		}
		else
		{
			Resources res = getResources();
			if (res != null)
			{
				// The expander is kept in a field so that CANCEL can stop it while expand runs.
				this.expander = new Playlist.PlaylistExpander(source.id, source.title);
				if (this.expander != null)
				{
					// A resource id of 0, the default when an extra is missing, is not a valid
					// resource, and getStringArray throws Resources.NotFoundException for it.
					final String[] files = res.getStringArray(filesResId);
					final String[] titles = res.getStringArray(titlesResId);
					final String[] descriptions = res.getStringArray(descriptionsResId);
					final String[] trackTypes = res.getStringArray(trackTypesResId);
					// The source's expand mode, folder and extra are copied so that the expanded
					// playlist keeps them.
					this.expander.expandMode = source.expandMode;
					this.expander.folder = source.folder;
					this.expander.extra = source.extra;
					playlist = this
						.expander
						.expand(files, titles, descriptions, trackTypes)
						.build();
				}
			}
		}
		// Cancellation is checked after the build, so a cancel during expansion wins over a
		// playlist that was built.
		if ((this.expander != null) && this.expander.isCancelled())
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, currPlaylistId);
		}
		else if (playlist != null)
		{
			setStatus(PlaylistStatus.EXPANDED);
			if (playlist != null)
			{
				Intent intent = new Intent();
				intent.setAction(EVENT_PLAYLIST_EXPANDED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				Audio288454_PlaylistManager.currentPlaylist = playlist;
				intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				this.sendBroadcast(intent);
			}
			// Optionally save the expanded playlist
			if (!"".equals(fileName) && saveAfterExpanding)
				savePlaylist(playlist, fileName);
		}
		else // Expanding failed
		{
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, currPlaylistId);
		}
	}
	
	// Action: SAVE
	private void handleActionSave(String fileName)
	{
		setStatus(PlaylistStatus.SAVING);
		// A null currentPlaylist, or a null or empty name, ends in ERROR_SAVING and an error
		// broadcast.
		savePlaylist(Audio288454_PlaylistManager.currentPlaylist, fileName);
	}
	
	// - Helper methods for the work horses -----------------------------------------------------
	
	// PlaylistLoader type: use when reading persisted playlist files
	private Playlist loadPlaylist(final String fileName, final long maxStaleMillis)
	{
		Playlist result = null;
		
		// A new loader per load keeps state from an earlier load from carrying over.
		this.store = new Playlist.PlaylistLoader();
		if (this.store != null)
		{
			try
			{
				
				// The time is taken before the load, so the age is measured against the start of
				// the request.
				final long currMillis = System.currentTimeMillis();
				this.store.load(this, fileName);
				if ((this.store != null) && this.store.isCancelled())
				{
					// NO-OP - cancelled, the status is left as is
				}
				else if ((this.store != null) && this.store.hasFailed())
				{
					// NO-OP - failed, the status is left as is
				}
				else if (this.store != null)
				{
					// Check for staleness - note that the value of maxStaleMillis can be zero
					final long storeAge = currMillis - this.store.timestamp;
					// A value of 0 or below turns the age check off. Example: with maxStaleMillis
					// 86400000 (one day) and a timestamp two days old, storeAge is 172800000,
					// which is greater than the maximum, so the status is STALE and the result
					// stays null. A timestamp in the future gives a negative age, which also
					// counts as stale.
					if ((maxStaleMillis > 0) && ((storeAge < 0) || (storeAge > maxStaleMillis)))
						setStatus(PlaylistStatus.STALE);
					else
					{
						// The playlist is read only on the fresh path. Cancelled, failed and stale
						// loads return null.
						result = this
							.store
							.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {  setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e) {  e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		
		return result;
	}
	
	// Writes the playlist to the given file and broadcasts the outcome
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist, or a null or empty name, skips the save and falls through to the error
		// path.
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist to be written.
			this.store = new Playlist.PlaylistLoader(playlist);
			if (this.store == null)  
				return;
			
			try
			{
				this
					.store
					.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(EVENT_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				this.sendBroadcast (intent);
				
				// This return skips the error path below. An IOException falls through to
				// ERROR_SAVING.
				return;
			}
			catch (IOException e) {  e.printStackTrace();  }
		}
		// Invalid arguments or IO error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	// -- Some small helpers --------------------------------

	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is set first so that broadcasts built afterwards carry the new status. commit
		// writes synchronously, so pollers see the value once this returns.
		this.status = newStatus;
		SharedPreferences settings = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288454.PlaylistManager", 0);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * The current status is attached so that receivers can tell a cancel from an error. The file
	 * name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(EVENT_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.sendBroadcast(intent);
	}
	
}
