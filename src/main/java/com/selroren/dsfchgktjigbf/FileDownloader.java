/*
 * Takes download and cancel requests in onStartCommand and runs the downloads one by one on a
 * single worker thread. The queued and cancelled sets are filled on the main thread and read by
 * the worker while a download runs; the worker clears a URI from both when its job ends. pending
 * counts jobs that have not finished and is only changed on the main thread, and the service stops
 * itself once it falls back to zero. download reports each outcome through broadcast or
 * broadcastDownloaded.
 */
package com.selroren.dsfchgktjigbf;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, one request after another on a worker
 * thread. It broadcasts DOWNLOADING when the server's answer is accepted, then DOWNLOADED, or
 * CANCELLED after a CANCEL action for that URI, or ERROR (with ERROR_MESSAGE) when the server
 * cannot be reached, answers other than 200, sends an unacceptable type or the transfer fails.
 * The data goes to a ".part" file that is renamed only when complete, so a cancelled or failed
 * download leaves no file behind. With OVERWRITE false, a file already at TO_PATH is reported
 * DOWNLOADED without fetching it again.
 */
public class FileDownloader extends Service {
	
	/**
	 * Milliseconds: at most 15 s to connect and at most 30 s waiting on any single read; a timeout
	 * throws an IOException and ends in the catch branch of download.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	
	/**
	 * A single thread, so downloads run strictly one at a time, in the order they were requested.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Bound to the thread that creates the service, the main thread, so the posted decrement of
	 * pending runs on the same thread as onStartCommand.
	 */
	private final Handler handler = new Handler();
	/**
	 * URIs whose job was submitted and has not finished; a CANCEL only counts for these.
	 */
	private final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * The worker checks this between chunks; a URI leaves it when its job ends, so a later request
	 * for the same URI downloads normally.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
	private int pending;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		final String uri = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI");
		// A cancel for a URI with no job is dropped; with no job pending the service also stops,
		// as nothing else would stop it.
		if("com.selroren.dsfchgktjigbf.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			if(uri != null && this.queued.contains(uri)) {
				this.cancelled.add(uri);
			}
			if(this.pending == 0) {
				stopSelf(startId);
			}
			return START_NOT_STICKY;
		}
		this.queued.add(uri);
		// Counted here and uncounted by the runnable posted after the job, both on the main
		// thread.
		++this.pending;
		this.executor.execute(new Runnable() {
			@Override
			public void run() {
				download(intent);
				// Cleared only after download returns, so a cancel that arrives later no longer
				// matches this URI.
				queued.remove(uri);
				cancelled.remove(uri);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(--pending == 0) {
							stopSelf();
						}
					}
				});
			}
		});
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		this.executor.shutdown();
	}
	
	private void download(Intent intent) {
		String uri = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI");
		String path = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.TO_PATH");
		boolean autoplay = intent.getBooleanExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
		File file = new File(path);
		// A cancel that came while this job waited in the queue skips the network entirely.
		if(this.cancelled.contains(uri)) {
			broadcast("CANCELLED", uri, null, null);
			return;
		}
		if(!intent.getBooleanExtra("com.selroren.dsfchgktjigbf.extra.OVERWRITE", false) && file.exists()) {
			broadcastDownloaded(uri, path, autoplay);
			return;
		}
		// Example: TO_PATH /files/a.mp3 is written as /files/a.mp3.part and renamed to
		// /files/a.mp3 only after the last byte.
		File part = new File(path + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(uri).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			String accept = intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.ACCEPT_HEADER");
			if(accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK) {
				broadcast("ERROR", uri, null, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(
				"com.selroren.dsfchgktjigbf.extra.UNACCEPTABLE_MIME_TYPES"
			);
			if(type != null && unacceptable != null &&
				unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				broadcast("ERROR", uri, null, "Unacceptable content type " + type);
				return;
			}
			broadcast("DOWNLOADING", uri, path, null);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int n;
				// The cancel flag is checked before each read of up to 8192 bytes; a read that
				// blocks still waits up to READ_TIMEOUT before the cancel takes effect.
				while(!this.cancelled.contains(uri) && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			}
			finally {
				out.close();
				in.close();
			}
			// The loop may have ended on a cancel rather than at the end of the stream, so the
			// partial file is thrown away.
			if(this.cancelled.contains(uri)) {
				part.delete();
				broadcast("CANCELLED", uri, null, null);
			}
			else if(part.renameTo(file)) {
				broadcastDownloaded(uri, path, autoplay);
			}
			else {
				part.delete();
				broadcast("ERROR", uri, null, "Unable to write " + path);
			}
		}
		catch(IOException e) {
			part.delete();
			// An I/O failure after the URI was cancelled is reported as CANCELLED rather than
			// ERROR.
			if(this.cancelled.contains(uri)) {
				broadcast("CANCELLED", uri, null, null);
			}
			else {
				broadcast("ERROR", uri, null, e.toString());
			}
		}
		finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
	}
	
	/**
	 * Unlike broadcast, this always carries TO_PATH and passes the request's AUTOPLAY flag on to
	 * receivers.
	 */
	private void broadcastDownloaded(String uri, String path, boolean autoplay) {
		Intent broadcast = new Intent("com.selroren.dsfchgktjigbf.FileDownloader.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", uri);
		broadcast.putExtra("com.selroren.dsfchgktjigbf.extra.TO_PATH", path);
		broadcast.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", autoplay);
		sendBroadcast(broadcast);
	}
	
	private void broadcast(String result, String uri, String path, String message) {
		Intent broadcast = new Intent("com.selroren.dsfchgktjigbf.FileDownloader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", uri);
		if(path != null) {
			broadcast.putExtra("com.selroren.dsfchgktjigbf.extra.TO_PATH", path);
		}
		if(message != null) {
			broadcast.putExtra("com.selroren.dsfchgktjigbf.extra.ERROR_MESSAGE", message);
		}
		sendBroadcast(broadcast);
	}
}
