/*
 * Loads, expands and saves playlists as an IntentService, handling one request at a time on its
 * worker thread. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences under "STATUS", so other components can poll it through readStatus and the is*
 * helpers. The static currentPlaylist links the steps: a load sets it, an expand reads and
 * replaces it, and a save writes it out. A CANCEL request is handled in onStartCommand on the main
 * thread, where it flags and stops the running loader or expander, and onHandleIntent checks those
 * flags once the work returns. Every outcome is reported as a broadcast in the default category,
 * with the filename, playlist id or status name as extras.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService which is used to load, expand and save playlists. The playlist 
 * processing is executed on a background thread so that it does not block the
 * UI.
 * <p>
 * The following broadcasts are sent:
 * <p><ul>
 * <li><code>com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.broadcast.PLAYLIST_LOADED</code></li>
 * <li><code>com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</code></li>
 * <li><code>com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.broadcast.PLAYLIST_EXPANDED</code></li>
 * <li><code>com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.broadcast.PLAYLIST_SAVED</code></li>
 * <li><code>com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.broadcast.ERROR</code></li>
 * </ul><p>
 */
public class Audio288684_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RESOURCE_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESOURCE_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID= "com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_STATUS= "com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING= "com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives this service instance; load and expand replace it, and expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Reassigned by every load and every save on the worker thread, and read from the main thread
	 * by onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The in-memory copy of the last status; the shared preferences copy is what other components
	 * read through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand when a CANCEL intent arrives; checked after a load and before an
	 * expand starts.
	 */
	private volatile boolean cancelled;
	
	public Audio288684_PlaylistManager() {
		super("Audio288684_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when there are no preferences or no key yet; valueOf throws
	 * IllegalArgumentException if the stored text is not an enum constant name, which setStatus
	 * never writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
    public void onCreate() {
		super.onCreate();
    }
	
	/**
	 * While the status is SAVING, the loader field holds the loader created by savePlaylist, so it
	 * is left alone and only a load in progress is marked cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && 
			(loader.isLoading() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
    			Playlist playlist = null;
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(Audio288684_PlaylistManager.EXTRA_FILENAME);
    			// Defaults to one day; a value of zero or less turns off the age check in
    			// loadPlaylist.
    			final long maxAge = intent.getLongExtra(Audio288684_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
    			// A null or empty name fails at once; broadcastError leaves out the filename extra
    			// when it is null.
    			if (filename == null || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			} else {
    				playlist = loadPlaylist(filename, maxAge);
    				// The expander test can pick up a cancelled expander left over from an earlier
    				// expand request, which also reports this load as cancelled.
    				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				} else if (playlist == null) {
        				Intent done = new Intent();
        				done.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        				done.addCategory(Intent.CATEGORY_DEFAULT);
        				done.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        				done.putExtra(EXTRA_FILENAME, filename);
        				sendBroadcast(done);
    				} else {
        				Intent done = new Intent();
        				done.setAction(BROADCAST_PLAYLIST_LOADED);
        				done.addCategory(Intent.CATEGORY_DEFAULT);
        				// The current playlist is set before the broadcast, so receivers that call
        				// getCurrentPlaylist see the new one.
        				setCurrentPlaylist(playlist);
        				done.putExtra(EXTRA_FILENAME, filename);
        				sendBroadcast(done);
    				}
    			}
            } else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			Playlist playlist = null;
    			Playlist src = Audio288684_PlaylistManager.getCurrentPlaylist();
    			String playlistId = null;
    			if (src != null) {
	    			playlistId = src.id;
	    			// Each id defaults to 0, which is never a valid resource id, so getStringArray
	    			// would throw Resources.NotFoundException; callers must supply all four ids.
	    			final int files = intent.getIntExtra(Audio288684_PlaylistManager.EXTRA_FILES_RESOURCE_ID,0);
	    			final int titles = intent.getIntExtra(Audio288684_PlaylistManager.EXTRA_TITLES_RESOURCE_ID, 0);
	    			final int descriptions = intent.getIntExtra(Audio288684_PlaylistManager.EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
	    			final int types = intent.getIntExtra(Audio288684_PlaylistManager.EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
	    			final String filename = intent.getStringExtra(Audio288684_PlaylistManager.EXTRA_FILENAME);
	    			// A null filename passes this test; if the flag is set, savePlaylist then
	    			// rejects the null name and reports ERROR_SAVING.
	    			final boolean saveAfterExpanding = ! "".equals(filename) 
	    						&& intent.getBooleanExtra(Audio288684_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
	    			if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null,src.id);
	        			src = null;
	    			}
    				if (src != null) {
    					final Resources resources = getResources();
    					if (resources != null) {
		    				expander = new Playlist.PlaylistExpander(src.id, src.title);
		    				if (expander != null) {
			    				final String[] arr = resources.getStringArray(files);
			    				final String[] names = resources.getStringArray(titles);
			    				final String[] desc = resources.getStringArray(descriptions);
			    				final String[] tt = resources.getStringArray(types);
			    				// These fields are copied from the source before expanding so the
			    				// built playlist keeps them; items is the same list reference, not
			    				// a copy.
			    				expander.timestamp = src.timestamp;
			    				expander.expandMode = src.expandMode;
			    				expander.items = src.items;
			    				playlist = expander.expand(arr, names, desc, tt).build();
		    				}
	    				}
    				}
    				if (src == null) {
    					// The cancellation has already been reported above.
    				} else if (expander != null && expander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null,playlistId);
    				} else if (playlist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				if (playlist != null) {
		    				Intent done = new Intent();
		    				done.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    				done.addCategory(Intent.CATEGORY_DEFAULT);
		    				setCurrentPlaylist(playlist);
		    				done.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    				sendBroadcast(done);
	    				}
	    				// Saving afterwards moves the status on from EXPANDED to SAVING and then
	    				// to SAVED or ERROR_SAVING.
	    				if (saveAfterExpanding) {
	    					savePlaylist(playlist, filename);
	    				}
	    			} else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null,playlistId);
	    			}
    			} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null,null);
    			}
            } else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// A null current playlist or a missing filename ends in ERROR_SAVING.
    			savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (Audio288684_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The clock is read before loading. Example: with maxAge one day and a file stamped two days
	 * earlier, the age is two days, which exceeds maxAge, so the result is STALE and null, and the
	 * file is never read. A stamp later than now gives a negative age and is also treated as
	 * stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	    		long now = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		if (! loader.isCancelled() && ! loader.hasFailed()) {
		    		long timestamp = now - loader.timestamp;
		    		if (maxAge > 0 && (timestamp < 0 || timestamp > maxAge)) {
			    		setStatus(PlaylistStatus.STALE);
		    		} else {
			    		playlist = loader.read(this);
			    		setStatus(PlaylistStatus.FRESH);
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
	 * Any failure (a null playlist, a null or empty name, or an IOException) falls through to a
	 * single ERROR_SAVING report that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reusing the loader field means onDestroy, which sees the SAVING status, will not
			// cancel this save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	    			Intent done = new Intent();
	    			done.setAction(BROADCAST_PLAYLIST_SAVED);
	    			done.addCategory(Intent.CATEGORY_DEFAULT);
	    			done.putExtra(EXTRA_FILENAME, filename);
	    			sendBroadcast(done);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (! saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288684.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is already on disk before any
				// broadcast that follows it is sent.
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the field, so setStatus must be called before this; null
	 * filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent done = new Intent();
		done.setAction(BROADCAST_PLAYLIST_ERROR);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null) {
			done.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			done.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(done);
	}

}
