package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by the FILENAME extra from the app's files directory and broadcasts
 * LOADED with the map it holds. A file that does not exist yet gives an empty map; a file that
 * cannot be read gives ERROR.
 */
public class AudioCacheLoader extends IntentService {
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.FILENAME");
		Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The file name is echoed in both LOADED and ERROR, so a receiver can tell which file the
		// result is for.
		broadcast.putExtra("com.selroren.dsfchgktjigbf.extra.FILENAME", name);
		AudioCacheMap map;
		try {
			// AtomicFile.openRead falls back to the backup file if an earlier write was
			// interrupted.
			DataInputStream in = new DataInputStream(new BufferedInputStream(
				new AtomicFile(new File(getFilesDir(), name)).openRead()
			));
			try {
				map = AudioCacheMap.readFrom(in);
			}
			finally {
				// Closed in finally so a failed read does not leave the file open.
				in.close();
			}
		}
		catch(FileNotFoundException e) {
			// A file that was never written is not an error: LOADED is sent with an empty map.
			map = new AudioCacheMap();
		}
		catch(IOException | IllegalArgumentException e) {
			// IllegalArgumentException comes from CacheState.valueOf on an unknown state name; bad
			// data gives ERROR, not a partial map.
			map = null;
		}
		if(map != null) {
			broadcast.setAction("com.selroren.dsfchgktjigbf.AudioCacheLoader.broadcast.LOADED");
			broadcast.putExtra("com.selroren.dsfchgktjigbf.extra.AUDIO_CACHE", map);
		}
		else {
			broadcast.setAction("com.selroren.dsfchgktjigbf.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(broadcast);
	}
}
