/*
 * Runs playlist jobs one at a time on the background thread that IntentService provides. LOAD
 * reads a stored playlist and rejects it if it is too old. EXPAND builds a new playlist from the
 * current one plus four string-array resources. SAVE writes the current playlist to a file. Each
 * job reports its result by broadcast and records its progress through setStatus, which keeps a
 * field and a shared preference in step so that the static query methods can check progress from
 * any component. CANCEL is handled on the main thread in onStartCommand, which sets flags that the
 * worker checks once its job returns.
 */
package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio288476_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. A successful LOAD or EXPAND replaces it, and
     * EXPAND and SAVE both read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and reach the loader
     * and expander while onHandleIntent is still using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Only CANCEL sets this, and nothing in this class resets it, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Returns a playlist only if the load was neither cancelled nor failed and its timestamp is
	 * within maxAge; otherwise it returns null. On a cancelled or failed load without an
	 * exception, the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load() runs, so the time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename); 
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadersTimestamp = loader.timestamp;
					long age = now - loadersTimestamp;
					// A non-positive maxAge accepts a playlist of any age.
					boolean isAgeOkay = false;
					// With the default maxAge of 86,400,000 ms, a playlist saved two hours earlier
					// has age 7,200,000 and is FRESH. A timestamp in the future gives a negative
					// age, which is rejected unless maxAge is non-positive.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						isAgeOkay = true;
					}
					
					if (isAgeOkay) {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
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
		
		return result;
	}

	
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Reads the preference, not the field, so callers without the service instance still get the
     * latest status; returns UNKNOWN until a status has been written. PlaylistStatus.valueOf
     * throws IllegalArgumentException for a stored name that is not a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		result = PlaylistStatus.valueOf(s);
    	}
    	return result;
    }
    
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast, as does an IOException from save(). Only a completed write broadcasts
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean success = false;
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
        		try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					success = true;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager" + ".broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory("android.intent.category.DEFAULT");
					broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
    	if (!success) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
    
    /**
     * commit() writes synchronously, so readStatus sees the new value as soon as this returns; the
     * field and the preference must stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences prefs = getSharedPreferences("com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor e = prefs.edit();
    		if (e != null) {
    			e.putString("STATUS", newStatus.name());
    			e.commit();
    		}
    	}
    }
    
    /**
     * The broadcast carries the current status name, so callers must call setStatus before this
     * method; receivers use it to tell which failure occurred.
     */
    private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager" + ".broadcast.ERROR");
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(broadcastIntent);
    }

    
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    
    public Audio288476_PlaylistManager() {
        super("Audio288476_PlaylistManager");
    }
    
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    
    @Override
    public void onDestroy() {
    	// Compares the field, not the preference, so only this instance's own save protects the
    	// loader.
    	if (status != PlaylistStatus.SAVING) {
        	if (loader != null) {
        		if (loader.isLoading() || loader.isSaving()) {
        			// Cancel the store's running work, unless a save is
        			// in progress.
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        	}
    	}
    	// The expansion is cancelled whatever the status is.
    	if (expander != null) {
        	if (expander.isPending() || expander.isRunning()) {
        		// Cancel a running expansion.
        		expander.cancel();
        	}
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
            	// The default is 86,400 × 1000 = 86,400,000 ms, one day; the product is computed
            	// in int arithmetic and fits well within its range.
            	long maxAge = intent.getLongExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400 * 1000);
            	
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
            		Playlist playlist = loadPlaylist(filename, maxAge);

                    // A cancel from any source wins over the outcome, so even a successfully
                    // loaded playlist is discarded and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                    } else {
	            		Intent broadcastIntent = null;
	            		// The NOT_LOADED broadcast carries the status that loadPlaylist left, such
	            		// as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
	            		// loaded.
	            		if (playlist == null) {
	            			broadcastIntent = new Intent();
	            			broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED");
	            			broadcastIntent.addCategory("android.intent.category.DEFAULT");
	            			broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.STATUS", status.name());
	            			broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
	            		} else {
	            			if (playlist != null) {
	            				broadcastIntent = new Intent();
	            				broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager" + ".broadcast.PLAYLIST_LOADED");
	            				broadcastIntent.addCategory("android.intent.category.DEFAULT");
	            				// Stored before the broadcast goes out, so a receiver that calls
	            				// getCurrentPlaylist already sees the new playlist.
	            				currentPlaylist = playlist;
	            				broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME", filename);
	            			}
	            		}
	            		if (broadcastIntent != null) {
	            			sendBroadcast(broadcastIntent);
	            		}
                    }
				}
            } else if ("com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
            	// Expansion always starts from the static current playlist; if there is none, it
            	// ends at ERROR_EXPANDING with no ID in the broadcast.
            	Playlist expandedPlaylist = currentPlaylist;
            	String expandedPlaylistID = null;
            	
            	if (expandedPlaylist != null) {
	            	expandedPlaylistID = expandedPlaylist.id;
	            	int filesResID = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILES_RES_ID", 0);
	            	int titlesResID = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	int descriptionsResID = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	int trackTypesResID = intent.getIntExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
	            	// An empty filename turns saving off. A null filename passes this test, and
	            	// savePlaylist then rejects it with ERROR_SAVING.
	            	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            		Playlist newPlaylist = null;
	            	
	                // Checked before any resources are read, so a CANCEL that arrived earlier
	                // stops the job without doing the work.
	                if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, expandedPlaylist.id);
	            		return;
	            	} else if (expandedPlaylist != null) {
	                	Resources rsrc = getResources();
	                	if (rsrc != null) {
	                		expander = new Playlist.PlaylistExpander(expandedPlaylist.id, expandedPlaylist.title);
	                		if (expander != null) {
			                    // The four parallel arrays go to expand(). The description, image,
			                    // author and expand mode are copied from the current playlist so
			                    // that the built playlist keeps them.
			                    String[] files = rsrc.getStringArray(filesResID);
			                    String[] titles = rsrc.getStringArray(titlesResID);
			                    String[] descriptions = rsrc.getStringArray(descriptionsResID);
			                    String[] trackTypes = rsrc.getStringArray(trackTypesResID);
			                    expander.description = expandedPlaylist.description; 
			                    expander.image = expandedPlaylist.image; 
			                    expander.author = expandedPlaylist.author; 
			                    expander.expandMode = expandedPlaylist.expandMode; 
			                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	                		}
	                	}
	                }

                    // Checked after expand() returns because onStartCommand or onDestroy may
                    // cancel the expander from the main thread while it runs.
                    if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, expandedPlaylistID);
                    } else {
	                    if (newPlaylist != null) {
	                    	setStatus(PlaylistStatus.EXPANDED);
	                    	if (newPlaylist != null) {
	                    		Intent broadcastIntent = new Intent();
	                			broadcastIntent.setAction("com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED");
	                			broadcastIntent.addCategory("android.intent.category.DEFAULT");
	                			// The new playlist replaces the current one before the broadcast;
	                			// an optional save then moves the status from EXPANDED to SAVING
	                			// and then to SAVED or ERROR_SAVING.
	                			currentPlaylist = newPlaylist;
	                			broadcastIntent.putExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
	                			sendBroadcast(broadcastIntent);
	                    	}
	                    	if (saveAfterExpanding) {
	                    		savePlaylist(newPlaylist, filename);
	                    	}
	                    } else {
	                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    	broadcastError(null, expandedPlaylistID);
	                    }
                    }
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if ("com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra("com.selroren.dsfchgktjigbf.PlaylistManager.extra.FILENAME");
            	// Saves whatever the current playlist holds; a null playlist ends at ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            } else if ("com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager.action.CANCEL".equals(action)) {
            	// At the moment, the onStartCommand() method is in 
            	// charge of this.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as each intent arrives, so a CANCEL takes effect while an
    	// earlier job is still running on the worker. The intent is still passed to super, so it
    	// is also queued and later reaches onHandleIntent, which does nothing with it.
    	if (intent != null) {
            final String action = intent.getAction();
            if ("com.selroren.dsfchgktjigbf.Audio288476.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
            	if (loader != null) {
            		// Setting the loader state directly marks it as cancelled, and loadPlaylist
            		// and onHandleIntent read that through isCancelled.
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
    
}
