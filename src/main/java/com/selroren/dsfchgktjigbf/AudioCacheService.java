/*
 * Runs as an Android service that owns an in-memory audio cache map, answers CacheLoader calls by
 * delegating to it, and drives three helper services through intents: AudioCacheSaver,
 * AudioCacheLoader and FileDownloader. Each helper reports back by broadcast to a receiver
 * registered in onCreate, and results are acted on only when their file name matches savingName or
 * loadingName. switchCache saves the currently loaded cache first and records pendingLoadName, and
 * the saver receiver starts that load once the save ends, whether it succeeded, was cancelled or
 * failed. Download broadcasts update item states in the map, and every state change the map
 * reports is rebroadcast and passed to the optional external listener.
 */
package com.selroren.dsfchgktjigbf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.selroren.dsfchgktjigbf.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheLoader {
	
	/**
	 * The three receivers are created and registered in onCreate and unregistered and nulled in
	 * onDestroy; the null checks in onCreate stop a second registration of the same receiver.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Replaced as a whole when a load completes and set to null in onDestroy, which is why every
	 * delegating method below checks it for null.
	 */
	private CacheLoader cache = new AudioCacheMap();
	/**
	 * External listener, called after the status broadcast for each change the cache reports.
	 */
	private StatusListener listener;
	
	private final Handler handler = new Handler();
	
	private boolean loading;
	/**
	 * File name the in-flight load was started with; loader broadcasts for any other name are
	 * ignored, and loadCache refuses to restart a load of this same name while it is set.
	 */
	private String loadingName;
	/**
	 * Name of the last cache file that loaded successfully; empty means nothing was loaded yet, so
	 * switchCache loads directly instead of saving first.
	 */
	private String loadedName = "";
	/**
	 * Cache file to load once the current save finishes; cleared when that load starts.
	 */
	private String pendingLoadName = "";
	
	private boolean saving;
	/**
	 * File name of the save in progress; the saver receiver ignores results for other names.
	 */
	private String savingName;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Hands this service instance to bound clients through a ServiceBinder.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind, not onBind, when clients bind again later.
		return true;
	}

	@Override
	public void onCreate() {
		// The field initializer normally leaves a fresh map here; this also replaces a null or the
		// shared EMPTY_CACHE before a listener is attached to it.
		if(this.cache == null || this.cache == AudioCacheMap.EMPTY_CACHE) {
			this.cache = new AudioCacheMap();
		}
		// Every status change in the map is broadcast to the app first and then forwarded to the
		// external listener, if one is set.
		this.cache.setListener(new StatusListener() {
			@Override
			public final void onStatusChanged(
				final String name,
				final CacheState state
			) {
				broadcastStatus(name, state);
				if(listener != null) {
					listener.onStatusChanged(name, state);
				}
			}
		});
		if(this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.selroren.dsfchgktjigbf.FileDownloader.broadcast.DOWNLOADED"
			);
			filter.addAction("com.selroren.dsfchgktjigbf.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.selroren.dsfchgktjigbf.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.selroren.dsfchgktjigbf.FileDownloader.broadcast.ERROR");
			// The service's own broadcasts carry the DEFAULT category, and the filter lists it so
			// such intents still match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if(this.downloaderReceiver != null) {
				registerAppReceiver(this.downloaderReceiver, filter);
			}
		}
		if(this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.selroren.dsfchgktjigbf.AudioCacheSaver.broadcast.SAVED"
			);
			filter.addAction("com.selroren.dsfchgktjigbf.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.selroren.dsfchgktjigbf.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if(this.saverReceiver != null) {
				registerAppReceiver(this.saverReceiver, filter);
				// Save state is reset only when the receiver is newly registered, so a repeated
				// onCreate cannot wipe a save in progress.
				this.saving = false;
				this.savingName = "";
			}
		}
		if(this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.selroren.dsfchgktjigbf.AudioCacheLoader.broadcast.LOADED"
			);
			filter.addAction("com.selroren.dsfchgktjigbf.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.selroren.dsfchgktjigbf.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if(this.loaderReceiver != null) {
				registerAppReceiver(this.loaderReceiver, filter);
				this.loading = false;
				this.loadingName = "";
			}
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// The overload taking an export flag exists from API 33; RECEIVER_NOT_EXPORTED limits
		// delivery to broadcasts from this app, while older versions use the two-argument call.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		if(this.downloaderReceiver != null) {
			unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		
		if(this.saverReceiver != null) {
			unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.saving = false;
			this.savingName = "";
		}
		
		if(this.loaderReceiver != null) {
			unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loading = false;
			this.loadingName = "";
		}
		
		// Must run before cache is nulled, because saveCache returns early on a null cache; with
		// loadedName empty it does nothing, and the receivers are already gone, so this service
		// never sees this save's result.
		saveCache(this.loadedName);
		
		if(this.cache != null) {
			this.cache.setListener(null);
		}
		this.cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if(action.equals("com.selroren.dsfchgktjigbf.AudioCache.action.START")) {
			
		}
		else if(action.equals("com.selroren.dsfchgktjigbf.AudioCache.action.SAVE_CACHE")) {
			String name = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the default cache file name; the
			// LOAD_CACHE branch does the same.
			if(name == null || name.length() == 0) {
				name = "com.selroren.dsfchgktjigbf_cache.dat";
			}
			saveCache(name);
		}
		else if(action.equals("com.selroren.dsfchgktjigbf.AudioCache.action.LOAD_CACHE")) {
			String name = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.FILENAME");
			if(name == null || name.length() == 0) {
				name = "com.selroren.dsfchgktjigbf_cache.dat";
			}
			loadCache(name);
		}
		else if(action.equals("com.selroren.dsfchgktjigbf.AudioCache.action.SET_ITEM")) {
			
		}
		else if(action.equals("com.selroren.dsfchgktjigbf.AudioCache.action.DOWNLOAD")) {
			// OVERWRITE and AUTOPLAY default to false when the extras are absent.
			download(
				intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI"),
				intent.getBooleanExtra("com.selroren.dsfchgktjigbf.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false)
			);
		}
		else if(action.equals("com.selroren.dsfchgktjigbf.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI"));
		}
		// With START_NOT_STICKY the system does not restart the service after killing it unless
		// new start intents are pending.
		return START_NOT_STICKY;
	}
	
	private void saveCache(String name) {
		// Skips an empty name, a destroyed cache, or a second save of the name already being
		// saved; a save under a different name still starts and takes over savingName, so only the
		// later save's result is acted on.
		if(
			name == null ||
			name.length() == 0 ||
			this.cache == null ||
			name.equals(this.savingName)
		) {
			return;
		}
		
		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra(
			"com.selroren.dsfchgktjigbf.extra.AUDIO_CACHE", (AudioCacheMap)this.cache
		);
		intent.putExtra("com.selroren.dsfchgktjigbf.extra.FILENAME", name);
		this.saving = true;
		this.savingName = name;
		startService(intent);
	}

	@Override
	public final CacheItem getItem(String uri) {
		// Each query below returns a neutral value (empty item, empty string, false or NONE) once
		// cache is null after onDestroy.
		return this.cache != null ? 
			this.cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final String getDirectory() {
		return this.cache != null ? this.cache.getDirectory() : "";
	}

	@Override
	public final boolean contains(String uri) {
		return this.cache != null ? this.cache.contains(uri) : false;
	}

	@Override
	public final boolean isCached(String uri) {
		return this.cache != null ? this.cache.isCached(uri) : false;
	}

	@Override
	public final CacheState getStatus(String uri) {
		return this.cache != null ? 
			this. cache.getStatus(uri) : CacheState.NONE;
	}

	@Override
	public final String getFilePath(String uri) {
		return this.cache != null ? this.cache.getFilePath(uri) : "";
	}

	@Override
	public final String getFileName(String uri) {
		return this.cache != null ? this.cache.getFileName(uri) : "";
	}

	@Override
	public final String makePath(String uri) {
		return this.cache != null ? this.cache.makePath(uri) : "";
	}
	
	@Override
	public final void setListener(StatusListener listener) {
		// Kept on the service rather than passed to the map, so the map's own listener stays the
		// forwarding one set in onCreate or after a load.
		this.listener = listener;
	}
	
	@Override
	public final void setProgress(String uri, int progress) {
		// Each setter below does nothing when cache is null.
		if(this.cache != null) {
			this.cache.setProgress(uri, progress);
		}
	}

	@Override
	public final void updateItem(
		String uri, int progress, CacheState status
	) {
		if(this.cache != null) {
			this.cache.updateItem(uri, progress, status);
		}
	}
	
	@Override
	public final void setStatus(String uri, CacheState status) {
		if(this.cache != null) {
			this.cache.setStatus(uri, status);
		}
	}
	
	@Override
	public final void setPath(String uri, String path) {
		if(this.cache != null) {
			this.cache.setPath(uri, path);
		}
	}
	
	@Override
	public final void setComplete(String uri, boolean complete) {
		if(this.cache != null) {
			this.cache.setComplete(uri, complete);
		}
	}
	
	final void broadcastStatus(
		String uri, CacheState status
	) {
		Intent intent = new Intent();
		intent.setAction("com.selroren.dsfchgktjigbf.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state is sent as its enum constant name, for example "DOWNLOADED" for
		// CacheState.DOWNLOADED.
		intent.putExtra("com.selroren.dsfchgktjigbf.extra.STATUS", status.name());
		intent.putExtra("com.selroren.dsfchgktjigbf.extra.FILE", uri);
		sendBroadcast(intent);
	}
	
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.selroren.dsfchgktjigbf.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// No file name is known for this generic error, so FILE is sent empty.
		intent.putExtra("com.selroren.dsfchgktjigbf.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	/**
	 * Starts AudioCacheLoader for the named file and records it in loadingName; the result arrives
	 * later through AudioCacheLoaderReceiver.
	 */
	final void loadCache(String name) {
		if(
			name == null ||
			name.length() == 0 ||
			this.cache == null ||
			name.equals(this.loadingName)
		) {
			return;
		}
		
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.selroren.dsfchgktjigbf.extra.FILENAME", name);
		this.loading = true;
		this.loadingName = name;
		startService(intent);
		
		// Clearing a matching pending name stops the saver receiver from starting the same load a
		// second time.
		if(name.equals(this.pendingLoadName)) {
			this.pendingLoadName = "";
		}
	}
	
	/**
	 * name must not be null, and an empty name is ignored. Example: with loadedName "a.dat",
	 * switchCache("b.dat") sets pendingLoadName to "b.dat" and saves "a.dat"; any saver result for
	 * "a.dat" then calls loadCache("b.dat"). If "a.dat" is already being saved, saveCache returns
	 * early, but the running save's result still triggers the pending load.
	 */
	public final void switchCache(String name) {
		if(name.length() > 0) {
			if(this.loadedName == null || this.loadedName.length() == 0) {
				loadCache(name);
			}
			else if(!name.equals(this.loadedName)) {
				this.pendingLoadName = name;
				saveCache(this.loadedName);
			}
			else {
				this.pendingLoadName = "";
			}
		}
	}
	
	/**
	 * Acts only on results whose FILENAME matches loadingName, so results of an earlier,
	 * superseded load are dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.selroren.dsfchgktjigbf.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String name = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.FILENAME");
				if(name != null && name.equals(loadingName)) {
					loadedName = name;
					// The unparcelled map replaces the whole cache and arrives without a listener,
					// so the forwarding listener is attached again just below.
					cache = (AudioCacheMap)intent.getParcelableExtra(
						"com.selroren.dsfchgktjigbf.extra.AUDIO_CACHE"
					);
					if(name.equals(pendingLoadName)) {
						pendingLoadName = "";
					}
					cache.setListener(new StatusListener() {
						@Override
						public final void onStatusChanged(
							final String filename,
							final CacheState newState
						) {
							broadcastStatus(filename, newState);
							if(listener != null) {
								listener.onStatusChanged(filename, newState);
							}
						}
					});
					
					// Sent after the swap, so receivers of LOADED that query the service already
					// see the new map.
					Intent broadcast = new Intent();
					broadcast.setAction("com.selroren.dsfchgktjigbf.AudioCache.broadcast.LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.selroren.dsfchgktjigbf.extra.FILENAME", name);
					sendBroadcast(broadcast);
					
					// loading and loadingName are cleared on every outcome, which lets a later
					// load of the same name start.
					loading = false;
					loadingName = "";
				}
			}
			else if("com.selroren.dsfchgktjigbf.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String name = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.FILENAME");
				if(name != null && name.equals(loadingName)) {
					broadcastCancelled(name);
					loading = false;
					loadingName = "";
				}
			}
			else if("com.selroren.dsfchgktjigbf.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String name = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.FILENAME");
				if(name != null && name.equals(loadingName)) {
					broadcastError();
					loading = false;
					loadingName = "";
				}
			}
		}
	}
	
	/**
	 * Any outcome for savingName (saved, cancelled or error) clears the save state and starts the
	 * pending load, so a cache switch goes ahead even when the save failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.selroren.dsfchgktjigbf.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String name = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.FILENAME");
				if(name != null && name.equals(savingName)) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.selroren.dsfchgktjigbf.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.selroren.dsfchgktjigbf.extra.FILENAME", name);
					sendBroadcast(broadcast);
					saving = false;
					savingName = "";
					
					// loadCache clears a matching pendingLoadName itself once it starts; the reset
					// just after also covers the cases where loadCache returned early, such as a
					// load of that name already running.
					if(pendingLoadName != null && pendingLoadName.length() > 0) {
						loadCache(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
			else if("com.selroren.dsfchgktjigbf.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String name = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.FILENAME");
				if(name != null && name.equals(savingName)) {
					broadcastCancelled(name);
					saving = false;
					savingName = "";
					
					if(pendingLoadName != null && pendingLoadName.length() > 0) {
						loadCache(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
			else if("com.selroren.dsfchgktjigbf.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String name = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.FILENAME");
				if(name != null && name.equals(savingName)) {
					broadcastError();
					saving = false;
					savingName = "";
					
					if(pendingLoadName != null && pendingLoadName.length() > 0) {
						loadCache(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Reports a cancelled save or load, naming the file it concerned.
	 */
	final void broadcastCancelled(final String filename) {
		Intent intent = new Intent();
		intent.setAction("com.selroren.dsfchgktjigbf.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selroren.dsfchgktjigbf.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Only URIs the cache already contains are updated; broadcasts about any other URI are
	 * ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.selroren.dsfchgktjigbf.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && cache.contains(uri)) {
					String path = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.TO_PATH");
					cache.setStatus(uri, CacheState.DOWNLOADING);
					
					Intent broadcast = new Intent();
					broadcast.setAction("com.selroren.dsfchgktjigbf.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", uri);
					broadcast.putExtra("com.selroren.dsfchgktjigbf.extra.TO_PATH", path);
					sendBroadcast(broadcast);
				}
			}
			if("com.selroren.dsfchgktjigbf.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && cache.contains(uri)) {
					String path = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.TO_PATH");
					// Marks the item complete and DOWNLOADED, then rebroadcasts with the path and
					// the autoplay flag echoed from the downloader.
					cache.setComplete(uri, true);
					cache.setStatus(uri, CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
					
					Intent broadcast = new Intent();
					broadcast.setAction("com.selroren.dsfchgktjigbf.AudioCache.broadcast.DOWNLOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", uri);
					broadcast.putExtra("com.selroren.dsfchgktjigbf.extra.TO_PATH", path);
					broadcast.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcast);
				}
			}
			else if("com.selroren.dsfchgktjigbf.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && cache.contains(uri)) {
					cache.setStatus(uri, CacheState.CANCELLED);
				}
			}
			else if("com.selroren.dsfchgktjigbf.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI");
				if(uri != null && uri.length() > 0 && cache.contains(uri)) {
					// The ERROR state is always recorded; a message from the downloader is passed
					// on in the FILE extra, otherwise a generic error with an empty FILE is sent.
					cache.setStatus(uri, CacheState.ERROR);
					
					String message = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE");
					
					if(message != null && message.length() > 0) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.selroren.dsfchgktjigbf.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.selroren.dsfchgktjigbf.extra.FILE", message);
						sendBroadcast(broadcast);
					}
					else {
						broadcastError();
					}
				}
			}
		}
	}
	
	/**
	 * Returns true when a download was queued or the file is already present, and false for a null
	 * cache, an empty uri or no network. Example: with overwrite false, isCached true and the file
	 * on disk, the item becomes READY and ALREADY_IN_CACHE is broadcast without any download; a
	 * cached entry whose file is missing falls through to a new download, and overwrite true
	 * always downloads.
	 */
	public final boolean download(
		final String uri,
		final boolean overwrite,
		final boolean autoplay
	) {
		if(
			this.cache == null || 
			uri == null || uri.length() == 0
		) {
			return false;
		}
		if(!overwrite) {
			if(!this.cache.isCached(uri)) {
			}
			else {
				String file_path = this.cache.getFilePath(uri);
				if(!new File(file_path).exists()) { }
				else {
					this.cache.setStatus(uri, CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.selroren.dsfchgktjigbf.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", uri);
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.TO_PATH", file_path);
					intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					return true;
				}
			}
		}
		if(!NetworkUtils.isConnected()) {
			return false;
		}
		this.cache.setStatus(uri, CacheState.QUEUED);
		// Creates the cache directory first; the mkdirs result is not checked.
		new File(this.cache.getDirectory()).mkdirs();
		String path = this.cache.makePath(uri);
		// The new path is stored on the item first, and TO_PATH then reads it back through
		// getFilePath.
		this.cache.setPath(uri, path);
		Intent service = new Intent(this, FileDownloader.class);
		service.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", uri);
		service.putExtra("com.selroren.dsfchgktjigbf.extra.TO_PATH", this.cache.getFilePath(uri));
		// The downloader is asked for audio with text/html listed as unacceptable; its OVERWRITE
		// extra is always false, whatever this method was given.
		service.putExtra("com.selroren.dsfchgktjigbf.extra.ACCEPT_HEADER", "audio/*");
		service.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", autoplay);
		service.putExtra("com.selroren.dsfchgktjigbf.extra.OVERWRITE", false);
		ArrayList<String> mime_types = new ArrayList<String>();
		mime_types.add("text/html");
		service.putStringArrayListExtra("com.selroren.dsfchgktjigbf.extra.UNACCEPTABLE_MIME_TYPES", mime_types);
		startService(service);
		return true;
	}
	
	/**
	 * Returns false for a null cache, an empty uri, no network, or an item not cached; returns
	 * true otherwise, including when the item has no path and nothing is changed.
	 */
	public final boolean deleteCachedFile(final String from_uri) {
		if(
			this.cache == null ||
			from_uri == null ||
			from_uri.length() == 0 ||
			!NetworkUtils.isConnected() ||
			!this.cache.isCached(from_uri)
		) {
			return false;
		}
		
		final String file_path = this.cache.getFilePath(from_uri);
		if(file_path == null || file_path.length() == 0) {
			return true;
		}
		// An existing file is deleted on a FileDeleteTask and the item is updated in its callback;
		// a file already gone has its item reset at once to incomplete and READY.
		if(new File(file_path).exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public final void onResult(final boolean success) {
					if(success) {
						cache.setComplete(from_uri, false);
						cache.setStatus(from_uri, CacheState.READY);
						
						Intent intent = new Intent();
						intent.setAction("com.selroren.dsfchgktjigbf.AudioCache.broadcast.DELETED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(
							"com.selroren.dsfchgktjigbf.extra.FROM_URI", from_uri
						);
						intent.putExtra(
							"com.selroren.dsfchgktjigbf.extra.TO_PATH", file_path
						);
						sendBroadcast(intent);
					}
					else {
						// On failure the formatted message is shown as a toast and sent in an
						// ERROR broadcast, with ERROR_MESSAGE holding the message and FILE holding
						// the uri.
						String message = getString(
							R.string.unable_to_delete_file,
							file_path
						);
						Toast.makeText(AudioCacheService.this, message, Toast.LENGTH_LONG).show();
						Intent intent = new Intent();
						intent.setAction("com.selroren.dsfchgktjigbf.AudioCache.broadcast.ERROR");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE", message);
						intent.putExtra("com.selroren.dsfchgktjigbf.extra.FILE", from_uri);
						sendBroadcast(intent);
					}
				}
			}).execute(file_path);
		}
		else {
			this.cache.setComplete(from_uri, false);
			this.cache.setStatus(from_uri, CacheState.READY);
		}
		return true;
	}
	
	/**
	 * Only a DOWNLOADING item gets a CANCEL intent sent to FileDownloader; QUEUED and all other
	 * states return without action, and the CANCELLED broadcast that follows sets the item's
	 * state.
	 */
	public final void cancelDownload(final String from_uri) {
		if(this.cache == null || from_uri == null || from_uri.length() == 0)
			return;
		
		CacheState status = this.cache.getStatus(from_uri);
		if(status == CacheState.QUEUED) {
			return;
		}
		else if(status == CacheState.DOWNLOADING) {
			Intent service = new Intent(
				"com.selroren.dsfchgktjigbf.FileDownloader.action.CANCEL", null, getApplicationContext(),
				FileDownloader.class
			);
			service.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", from_uri);
			startService(service);
		}
	}

}
