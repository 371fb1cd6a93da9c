package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands, saves and manages Audio288602 {@link Playlist}s.
 * 
 * @see Playlist
 *
 */
public class Audio288602_PlaylistManager extends IntentService {
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.selroren.dsfchgktjigbf.Audio288602.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selroren.dsfchgktjigbf.Audio288602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.selroren.dsfchgktjigbf.Audio288602.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.selroren.dsfchgktjigbf.Audio288602.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.selroren.dsfchgktjigbf.Audio288602.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_LOAD = "com.selroren.dsfchgktjigbf.Audio288602.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.selroren.dsfchgktjigbf.Audio288602.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.selroren.dsfchgktjigbf.Audio288602.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.selroren.dsfchgktjigbf.Audio288602.PlaylistManager.action.SAVE";
	public static final String EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREF_NAME = "com.selroren.dsfchgktjigbf.Audio288602.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; other components read it through getCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread and replaces these objects.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by ACTION_CANCEL and never reset, so once set it cancels every later
	 * load or expand handled by this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Constructor.
	 */
	public Audio288602_PlaylistManager() {
		super("Audio288602_PlaylistManager");
	}
	
	/**
	 * Gets the current in-memory {@link Playlist}.
	 * 
	 * @return the current in-memory {@link Playlist}
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads a playlist from a file and returns it.
	 * 
	 * @param filename the name of the file to load
	 * @param maxAgeMillis the maximum age beyond which file is considered stale; 0 if not to be checked
	 * @return the playlist that was loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {		
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		long now = System.currentTimeMillis();
        		loader.load(this, filename);
        		if (!loader.isCancelled() && !loader.hasFailed()) {
            		// A negative age means the file timestamp is in the future; with a positive
            		// maxAgeMillis that counts as stale. Example: maxAgeMillis 86400000 accepts
            		// ages from 0 to 86400000 ms.
            		long age = now - loader.timestamp;
        			// A maxAgeMillis of zero or less skips the age check, so any readable file is
        			// loaded.
        			if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
	        			result = loader.read(this);
	        			saveStatus(PlaylistStatus.FRESH);
        			} else {
            			saveStatus(PlaylistStatus.STALE);
        			}
        		}
        	} catch (FileNotFoundException e) {
    			// The status is saved but no broadcast is sent here; the caller chooses the
    			// broadcast from the null result and this saved status.
    			saveStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
    			saveStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        
        return result;
	}
	
	/**
	 * Gets the status of the {@link Audio288602_PlaylistManager}.
	 * 
	 * @param contextWrapper the context to be used to get the {@link SharedPreferences}
	 * @return the status of the {@link Audio288602_PlaylistManager}
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS_KEY)) {
				String statusString = prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name is not a constant of
				// PlaylistStatus.
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}
	
	/**
	 * Sets the in-memory {@link Playlist}.
	 * 
	 * @param playlist the {@link Playlist} to keep in memory
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist, sending out the appropriate broadcast.
	 * 
	 * @param playlist - the playlist to save
	 * @param filename - the name of the file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		saveStatus(PlaylistStatus.SAVING);
		
		// Replaces any loader left from a load, so a later cancel or onDestroy acts on this
		// writer.
		loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
        	try {
        		loader.save(this, filename);
    			saveStatus(PlaylistStatus.SAVED);
    			
    			// Send broadcast that playlist has successfully been saved.
    			Intent intent = new Intent();
    			intent.setAction(BROADCAST_PLAYLIST_SAVED);
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(EXTRA_FILENAME, filename);
    			sendBroadcast(intent);
    			// Returning here skips the error path below, which is reached only when the write
    			// throws IOException.
    			return;
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
        
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Saves a status.
	 * 
	 * @param newStatus the status to save
	 */
	private void saveStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS_KEY, newStatus.name());
				// commit() writes synchronously, so readStatus from another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts a generic error.
	 * 
	 * @param filename the name of the file the error relates to, if not null
	 * @param playlistId the ID of the playlist the error relates to, if not null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the most recent status set by saveStatus, so callers must save the error status
		// before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}		
		sendBroadcast(intent);
	}
	
	/**
	 * Returns whether the {@link Audio288602_PlaylistManager} is expanding.
	 * 
	 * @param contextWrapper the context to be used to get the {@link SharedPreferences}
	 * @return true if the {@link Audio288602_PlaylistManager} is expanding, otherwise false
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns whether the {@link Audio288602_PlaylistManager} is loading or expanding.
	 * 
	 * @param contextWrapper the context to be used to get the {@link SharedPreferences}
	 * @return true if the {@link Audio288602_PlaylistManager} is loading or expanding, otherwise false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns whether the {@link Audio288602_PlaylistManager} is saving or expanding.
	 * 
	 * @param contextWrapper the context to be used to get the {@link SharedPreferences}
	 * @return true if the {@link Audio288602_PlaylistManager} is saving or expanding, otherwise false
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy, so a partly written file is not left
		// behind by a cancel.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				saveStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day in milliseconds (24 * 60 * 60 * 1000 = 86400000) when the
				// extra is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancel flag wins over a loaded result, so a playlist read before the
					// cancel took effect is dropped and never becomes current.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast is sent, so
							// receivers can read it through getCurrentPlaylist().
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}						
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status set by loadPlaylist (STALE, NOT_FOUND or
						// ERROR_LOADING) so receivers can tell why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent setCurrentPlaylist cannot change the
				// playlist partway through expansion.
				final Playlist currentPlaylistLocal = currentPlaylist;
				if (currentPlaylistLocal != null) {
					Playlist playlist = null;
					String playlistId = currentPlaylistLocal.id;
					// Each resource ID defaults to 0 when missing; getStringArray then throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save after expanding. A null filename does
					// not, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistLocal.id);
						return;
					} else if (currentPlaylistLocal != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylistLocal.id, currentPlaylistLocal.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = currentPlaylistLocal.description;
								expander.author = currentPlaylistLocal.author;
								expander.category = currentPlaylistLocal.category;
								expander.version = currentPlaylistLocal.version;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						saveStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// and before any save, so a later ACTION_SAVE writes the expanded
							// form.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				saveStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
				;
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancellation is handled here because onStartCommand runs on the main thread, while
			// onHandleIntent waits behind the work in progress.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which also cancels pending or running work.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
