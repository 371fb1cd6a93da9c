package com.selroren.dsfchgktjigbf;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map in the AUDIO_CACHE extra to the cache file named by the FILENAME extra, in the
 * app's files directory, and broadcasts SAVED, or ERROR when it cannot be written. The old file is
 * kept until the new one is complete.
 */
public class AudioCacheSaver extends IntentService {
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.selroren.dsfchgktjigbf.extra.AUDIO_CACHE");
		Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.selroren.dsfchgktjigbf.extra.FILENAME", name);
		// The action starts as ERROR and becomes SAVED only after finishWrite, so a null map or
		// any IOException still broadcasts ERROR with the file name.
		broadcast.setAction("com.selroren.dsfchgktjigbf.AudioCacheSaver.broadcast.ERROR");
		if(map != null) {
			AtomicFile file = new AtomicFile(new File(getFilesDir(), name));
			FileOutputStream stream = null;
			try {
				stream = file.startWrite();
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
				map.writeTo(out);
				// Flush the buffer first, because finishWrite commits only the bytes that have
				// already reached the file stream.
				out.flush();
				file.finishWrite(stream);
				broadcast.setAction("com.selroren.dsfchgktjigbf.AudioCacheSaver.broadcast.SAVED");
			}
			catch(IOException e) {
				// startWrite itself may throw, leaving no stream. failWrite drops the partial file
				// and keeps the old one.
				if(stream != null) {
					file.failWrite(stream);
				}
			}
		}
		sendBroadcast(broadcast);
	}
}
