/*
 * Tests the audio cache service end to end under Robolectric, against a JDK HTTP server on a free
 * local port that serves a generated WAV file, either whole or stalled after its first kilobyte.
 * settle() stands in for Android's service dispatch: it runs each loader, saver or downloader
 * intent the service started, then idles the main looper so broadcasts arrive. Each test starts an
 * action through start() and polls with await() until the service reaches a cache state. It then
 * checks the file on disk, the cache item and the STATUS_CHANGE broadcasts. The release latch ties
 * the slow handler to the test, and tearDown opens it so no handler thread stays blocked.
 */
package com.selroren.dsfchgktjigbf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.selroren.dsfchgktjigbf.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService with its helper services, against an HTTP server on 127.0.0.1. The services
 * it starts are run here: the loader and saver at once, the downloader on its own thread.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	
	/**
	 * Eight thousand samples at 8000 Hz make one second of 8-bit mono sound, so the body is 44 +
	 * 8000 = 8044 bytes.
	 */
	private static final byte[] AUDIO = wav(8000);
	
	/**
	 * Opened once by a test or by tearDown; counting down a latch already at zero does nothing, so
	 * the second countDown is harmless.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private Application app;
	private AudioCacheService service;
	/**
	 * One downloader instance takes every forwarded intent, so a cancel reaches the same object
	 * that runs the download.
	 */
	private FileDownloader downloader;
	/**
	 * Raised for each intent forwarded to the downloader, so each command gets its own start id as
	 * it would from the framework.
	 */
	private int startId;
	
	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port; base then reads the port that was actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.wav", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				send(exchange, false);
			}
		});
		server.createContext("/slow.wav", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				send(exchange, true);
			}
		});
		// The slow handler blocks its thread on release; without a pool, the server runs handlers
		// on its single dispatcher thread, and one blocked handler would hold up every other
		// request.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		app = RuntimeEnvironment.getApplication();
		// Only onCreate runs; the tests then call onStartCommand and the service's own methods
		// directly.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		downloader = Robolectric.buildService(FileDownloader.class).create().get();
	}
	
	@After
	public void tearDown() {
		// Opened before stopping so a slow handler still waiting ends its wait and closes its
		// exchange.
		release.countDown();
		server.stop(0);
	}
	
	/** Sends the audio; the slow one sends its first part, then waits for the test. */
	private void send(HttpExchange exchange, boolean slow) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		// The full length is declared even for the slow case, so the client knows its copy is
		// incomplete while only the first 1024 bytes have come.
		exchange.sendResponseHeaders(200, AUDIO.length);
		OutputStream out = exchange.getResponseBody();
		// For the slow case this leaves 8044 - 1024 = 7020 bytes for after the release.
		int first = slow ? 1024 : AUDIO.length;
		out.write(AUDIO, 0, first);
		out.flush();
		if(slow) {
			try {
				// If the latch is not opened within 10 seconds, await returns false and the rest
				// is written anyway.
				release.await(10, TimeUnit.SECONDS);
				// After a cancel the client may have closed the connection, so this write can
				// fail; the catch just drops the error.
				out.write(AUDIO, first, AUDIO.length - first);
			}
			catch(InterruptedException | IOException e) {
				// the client went away
			}
		}
		exchange.close();
	}
	
	private static byte[] wav(int samples) {
		// A canonical 44-byte RIFF/WAVE header for PCM followed by one unsigned byte per sample.
		byte[] b = new byte[44 + samples];
		System.arraycopy("RIFF".getBytes(), 0, b, 0, 4);
		// The RIFF size excludes its own 8-byte header: 44 + samples - 8 = 36 + samples.
		le(b, 4, 36 + samples, 4);
		System.arraycopy("WAVEfmt ".getBytes(), 0, b, 8, 8);
		// Header fields in order: fmt chunk size 16, format 1 for PCM, 1 channel, 8000 samples per
		// second, 8000 bytes per second, block align 1, 8 bits per sample.
		le(b, 16, 16, 4);
		le(b, 20, 1, 2);
		le(b, 22, 1, 2);
		le(b, 24, 8000, 4);
		le(b, 28, 8000, 4);
		le(b, 32, 1, 2);
		le(b, 34, 8, 2);
		System.arraycopy("data".getBytes(), 0, b, 36, 4);
		le(b, 40, samples, 4);
		for(int i = 0; i < samples; ++i) {
			// A 440 Hz sine centred on 128, the silence value of unsigned 8-bit audio; with
			// amplitude 100 every sample stays within 28 to 228, inside a byte.
			b[44 + i] = (byte)(128 + 100 * Math.sin(i * 2 * Math.PI * 440 / 8000));
		}
		return b;
	}
	
	private static void le(byte[] b, int at, int value, int bytes) {
		for(int i = 0; i < bytes; ++i) {
			// Little-endian: the byte cast keeps the low 8 bits of each shift, so 8000 (0x1F40) in
			// 4 bytes becomes 0x40, 0x1F, 0, 0.
			b[at + i] = (byte)(value >> (8 * i));
		}
	}
	
	/** Runs the services AudioCacheService started and delivers the broadcasts, until none is left. */
	private void settle() {
		Intent intent;
		do {
			// Each call removes an intent from Robolectric's record of started services, so none
			// is handled twice.
			while((intent = shadowOf(app).getNextStartedService()) != null) {
				String name = intent.getComponent().getClassName();
				if(name.equals(AudioCacheLoader.class.getName())) {
					// The loader runs at once on the test thread, so a loaded map is in place
					// before the looper is idled.
					Robolectric.buildService(AudioCacheLoader.class, intent).create().get()
						.onHandleIntent(intent);
				}
				else if(name.equals(AudioCacheSaver.class.getName())) {
					// The map crosses processes as a parcel on a device.
					Parcel parcel = Parcel.obtain();
					// Writing and reading a parcel copy checks that the saver's extras survive the
					// same marshalling as on a device, not just a shared object reference.
					intent.writeToParcel(parcel, 0);
					parcel.setDataPosition(0);
					Intent copy = Intent.CREATOR.createFromParcel(parcel);
					parcel.recycle();
					// Without this class loader, unparcelling the extras could fail to find the
					// AudioCacheMap class.
					copy.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
					Robolectric.buildService(AudioCacheSaver.class, copy).create().get()
						.onHandleIntent(copy);
				}
				else if(name.equals(FileDownloader.class.getName())) {
					// The downloader only gets the command here; it downloads on its own thread,
					// which is why await polls rather than checking once.
					downloader.onStartCommand(intent, 0, ++startId);
				}
			}
			// Idling delivers pending broadcasts and posted work, which can start more services;
			// the outer loop runs again until none is queued.
			shadowOf(Looper.getMainLooper()).idle();
		} while(shadowOf(app).peekNextStartedService() != null);
	}
	
	private void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// settle runs before every check, so work the services start in between is carried out
		// rather than left queued.
		for(settle(); !done.call(); settle()) {
			// Ten seconds from the first call; past that the test fails with "timed out" instead
			// of hanging.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
	
	private void start(String action, String uri) {
		Intent intent = new Intent("com.selroren.dsfchgktjigbf.AudioCache.action." + action, null, app,
			AudioCacheService.class);
		intent.putExtra("com.selroren.dsfchgktjigbf.extra.FROM_URI", uri);
		intent.putExtra("com.selroren.dsfchgktjigbf.extra.AUTOPLAY", false);
		// The same start id is used every time; these tests never rely on stopSelf with a
		// particular id.
		service.onStartCommand(intent, 0, 1);
	}
	
	private Callable<Boolean> state(final String uri, final CacheState state) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A fresh condition for await, read against the service's current state on each
				// poll.
				return service.getStatus(uri) == state;
			}
		};
	}
	
	private List<String> statusBroadcasts(String uri) {
		List<String> states = new ArrayList<String>();
		for(Intent intent : shadowOf(app).getBroadcastIntents()) {
			if("com.selroren.dsfchgktjigbf.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())
				&& uri.equals(intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.FILE"))) {
				// Kept in the order sent, so a test can assert the exact sequence of states.
				states.add(intent.getStringExtra("com.selroren.dsfchgktjigbf.extra.STATUS"));
			}
		}
		return states;
	}
	
	@Test
	public void downloadKeepsTheTrackAtItsCachePath() throws Exception {
		String uri = base + "/track.wav";
		// The loader reads the named cache file on the next settle, which must run before the
		// download starts.
		service.switchCache("Audio288585_cache.dat");
		settle();
		start("DOWNLOAD", uri);
		await(state(uri, CacheState.DOWNLOADED));
		
		assertTrue(service.getItem(uri).complete);
		assertEquals(service.makePath(uri), service.getFilePath(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
		// Exactly three status changes are expected, so an extra or repeated state fails the test.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusBroadcasts(uri));
	}
	
	@Test
	public void theCacheMapSurvivesASwitchToAnotherFileAndBack() throws Exception {
		final String uri = base + "/track.wav";
		service.switchCache("Audio288585_cache.dat");
		settle();
		// The item is set up by hand as a finished download, so no server request is needed.
		service.setPath(uri, service.makePath(uri));
		service.setComplete(uri, true);
		service.setStatus(uri, CacheState.DOWNLOADED);
		
		service.switchCache("Audio287601_cache.dat");
		// Switching away loads the other cache file; the wait lasts until the uri has left the
		// in-memory map.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !service.contains(uri);
			}
		});
		service.switchCache("Audio288585_cache.dat");
		// Coming back, the entry has to reappear with its path, completion flag and DOWNLOADED
		// state.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return service.contains(uri);
			}
		});
		
		assertTrue(service.isCached(uri));
		assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
		assertEquals(service.makePath(uri), service.getFilePath(uri));
	}
	
	@Test
	public void deleteRemovesTheCachedCopy() throws Exception {
		String uri = base + "/track.wav";
		// A copy is written at the cache path by hand, so the service has a complete file to
		// delete without a download first.
		File file = new File(service.makePath(uri));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(AUDIO);
		out.close();
		service.setPath(uri, file.getPath());
		service.setComplete(uri, true);
		service.setStatus(uri, CacheState.DOWNLOADED);
		
		start("DELETE", uri);
		await(state(uri, CacheState.READY));
		
		assertFalse(file.exists());
		assertFalse(service.getItem(uri).complete);
	}
	
	@Test
	public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
		String uri = base + "/slow.wav";
		start("DOWNLOAD", uri);
		// The slow handler stops after 1024 bytes, so the download is kept in DOWNLOADING until
		// the latch opens.
		await(state(uri, CacheState.DOWNLOADING));
		
		service.cancelDownload(uri);
		// settle forwards the cancel intent to the same downloader that is running the transfer.
		settle();
		// Releasing the server after the cancel ensures the download can't finish while the cancel
		// is still pending.
		release.countDown();
		await(state(uri, CacheState.CANCELLED));
		
		// The partial file from the first kilobyte must be gone as well.
		assertEquals(0, new File(service.getDirectory()).list().length);
	}
	
	@Test
	public void aMissingTrackEndsInTheErrorState() throws Exception {
		// No context matches this path, so the JDK server answers 404.
		String uri = base + "/missing.wav";
		start("DOWNLOAD", uri);
		await(state(uri, CacheState.ERROR));
		
		assertFalse(service.isCached(uri));
		assertEquals(0, new File(service.getDirectory()).list().length);
	}
}
