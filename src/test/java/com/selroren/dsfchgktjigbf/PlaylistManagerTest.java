/*
 * Tests the generated playlist manager service and the playlist expander. A JDK HTTP server on a
 * free local port serves an RSS feed, an M3U list and a PLS list, with a swapped default
 * ProxySelector that routes the feed's host to it. Manager tests set the shared current playlist
 * through static methods, call onHandleIntent on a fresh service instance, and read back the short
 * broadcast names, the saved status and the resulting playlist. feedStatus and the two latches let
 * a test hold the feed request open, so a cancel can arrive during an expand. The expander tests
 * call expand() and build() directly, without the service.
 */
package com.selroren.dsfchgktjigbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Audio288585's playlist manager and the expander, with feeds served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of the manager's action names; broadcasts() keeps only the part after the last dot.
	 */
	private static final String PM = "com.selroren.dsfchgktjigbf.Audio288585.PlaylistManager.";
	private static final String EXTRA = "com.selroren.dsfchgktjigbf.PlaylistManager.extra.";
	/**
	 * The asset folder the playlists point at; the bundled track files are read from it.
	 */
	private static final String PATH = "Audio288585/playlist_772388_703316_288585";
	/**
	 * Four items: one MP3 with a date, one video, one with no enclosure, and one OGG; the expander
	 * test expects only the two audio enclosures, in feed order.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" "
			+ "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Tones</title>"
			+ "<itunes:author>Tone Maker</itunes:author>"
			+ "<item><title>Episode 2</title><description>Second</description><pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate>"
			+ "<enclosure url=\"http://example.com/ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
			+ "<item><title>Trailer</title><enclosure url=\"http://example.com/t.mp4\" type=\"video/mp4\"/></item>"
			+ "<item><title>Notes only</title></item>"
			+ "<item><title>Episode 1</title><enclosure url=\"http://example.com/ep1.ogg\" type=\"audio/ogg\"/></item>"
			+ "</channel></rss>";

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private ProxySelector oldProxy;
	/** Status code for the feed; 0 blocks the answer until release counts down. */
	private volatile int feedStatus = 200;
	/**
	 * Opened by the server thread when a feed request arrives, so a test knows the fetch has begun
	 * before it sends a cancel.
	 */
	private final CountDownLatch feedRequested = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
		// Kept so stopServer can put the JVM-wide default back for the tests that follow.
		oldProxy = ProxySelector.getDefault();
		// The app's feed URL names example.com: its requests go to this server as a proxy.
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList("example.com".equals(uri.getHost()) ? proxy : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	@After
	public void stopServer() {
		release.countDown();
		ProxySelector.setDefault(oldProxy);
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = null;
		int status = 200;
		if (path.endsWith(".xml")) {
			// Counted down before any wait, so the test is told the request arrived even when the
			// answer is held back.
			feedRequested.countDown();
			if (feedStatus == 0)
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			// A status of 0 only means wait; after the wait the answer is a normal 200 with the
			// feed.
			status = feedStatus == 0 ? 200 : feedStatus;
			body = FEED;
		} else if (path.endsWith(".m3u")) {
			// An extended M3U: a titled relative entry, a blank line, then an untitled absolute
			// URL; the test expects the relative one resolved against the list's own URL.
			body = "#EXTM3U\n#EXTINF:12,First Song\nsongs/one.mp3\n\nhttp://example.com/two.mp3\n";
		} else if (path.endsWith(".pls")) {
			// One PLS entry with a title and a stream URL on a custom port.
			body = "[playlist]\nFile1=http://example.com:8000/live\nTitle1=Radio One\nNumberOfEntries=1\n";
		}
		byte[] bytes = (body != null ? body : "").getBytes("UTF-8");
		// Only the feed uses feedStatus; the lists always get 200, and any other path gets an
		// empty 404.
		exchange.sendResponseHeaders(body != null ? status : 404, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** The starting playlist an expandable screen hands to its manager. */
	private Playlist startingPlaylist(boolean withTracks) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		// Path and class name tell a manager which playlist and manager class this starting list
		// belongs to.
		expander.path = PATH;
		expander.className = Audio288585_PlaylistManager.class.getName();
		// Without tracks the list is empty, as an expand command receives it.
		if (withTracks)
			expander.fromResources(app, R.array.Audio288585_track_files, R.array.Audio288585_track_titles,
					R.array.Audio288585_track_descriptions, R.array.Audio288585_track_types);
		return expander.build();
	}

	private static Intent action(String action, String fileName) {
		return new Intent(PM + "action." + action).putExtra(EXTRA + "FILENAME", fileName);
	}

	private static Intent expand(String fileName) {
		// The four resource arrays the expand reads its sources from; saving afterwards is asked
		// for, so the expected broadcasts are EXPANDED then SAVED.
		return action("EXPAND", fileName).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio288585_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio288585_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio288585_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio288585_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private Audio288585_PlaylistManager manager() {
		// A new instance per call; the current playlist is set through static methods, so it
		// carries between instances and between tests unless reset.
		return Robolectric.buildService(Audio288585_PlaylistManager.class).create().get();
	}

	private List<String> broadcasts() {
		List<String> names = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// The action's last segment, with the STATUS extra appended after a colon when
			// present, such as PLAYLIST_NOT_LOADED:NOT_FOUND.
			String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
			names.add(intent.hasExtra(EXTRA + "STATUS") ? name + ":" + intent.getStringExtra(EXTRA + "STATUS") : name);
		}
		// Clearing after reading means each call returns only what was sent since the one before.
		shadowOf(app).clearBroadcastIntents();
		return names;
	}

	@Test
	public void loadGivesTheSavedPlaylist() {
		Audio288585_PlaylistManager.setCurrentPlaylist(startingPlaylist(true));
		manager().onHandleIntent(action("SAVE", "Audio288585_playlist.json"));
		// Clearing the current playlist makes the later load supply a list rather than find the
		// saved one already in place.
		Audio288585_PlaylistManager.setCurrentPlaylist(null);
		// Drops the save's own broadcast so the load's is the only one counted.
		broadcasts();

		manager().onHandleIntent(action("LOAD", "Audio288585_playlist.json"));

		assertEquals(Collections.singletonList("PLAYLIST_LOADED"), broadcasts());
		assertEquals(PlaylistStatus.FRESH, Audio288585_PlaylistManager.readStatus(app));
		Playlist loaded = Audio288585_PlaylistManager.getCurrentPlaylist();
		assertEquals(PATH, loaded.folder);
		// Four items come from the resource arrays; the second is a bundled asset and the third a
		// podcast source.
		assertEquals(4, loaded.size());
		assertEquals("evening_chime.ogg", loaded.getItem(1).uri);
		assertTrue(loaded.getItem(1).isAsset());
		assertEquals(AudioItem.TrackType.PODCAST, loaded.getItem(2).type);
	}

	@Test
	public void loadReportsMissingAndStaleFiles() throws InterruptedException {
		manager().onHandleIntent(action("LOAD", "none.json"));
		assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED:NOT_FOUND"), broadcasts());

		Audio288585_PlaylistManager.setCurrentPlaylist(startingPlaylist(true));
		manager().onHandleIntent(action("SAVE", "old.json"));
		// Waiting 20 ms makes the saved file older than the 10 ms maximum age passed to the next
		// load, so it is reported stale.
		Thread.sleep(20);
		broadcasts();
		manager().onHandleIntent(action("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED:STALE"), broadcasts());
	}

	@Test
	public void expandFetchesTheFeedAndSaves() {
		Audio288585_PlaylistManager.setCurrentPlaylist(startingPlaylist(false));

		manager().onHandleIntent(expand("Audio288585_playlist.json"));

		assertEquals(java.util.Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		Playlist expanded = Audio288585_PlaylistManager.getCurrentPlaylist();
		// The expected five items mean the feed added two episodes alongside the tracks from the
		// resource arrays.
		assertEquals(5, expanded.size());
		assertEquals("morning_tone.ogg", expanded.getItem(0).uri);
		AudioItem episode = expanded.getItem(2);
		assertEquals("Episode 2", episode.title);
		assertEquals("http://example.com/ep2.mp3", episode.uri);
		// The artist comes from the channel's itunes:author, and the year from the episode's
		// pubDate.
		assertEquals("Tone Maker", episode.artist);
		assertEquals("2024", episode.year);
		assertTrue(episode.isDownloadable());
		assertTrue(new java.io.File(app.getFilesDir(), "Audio288585_playlist.json").exists());
	}

	@Test
	public void unreachableFeedEndsInErrorExpanding() {
		// The feed answers 404, so the fetch fails and nothing must be saved.
		feedStatus = 404;
		Audio288585_PlaylistManager.setCurrentPlaylist(startingPlaylist(false));

		manager().onHandleIntent(expand("Audio288585_playlist.json"));

		assertEquals(Collections.singletonList("ERROR:ERROR_EXPANDING"), broadcasts());
		assertFalse(new java.io.File(app.getFilesDir(), "Audio288585_playlist.json").exists());
	}

	@Test
	public void cancelDuringExpandGivesCancelledExpanding() throws Exception {
		// The server holds the feed answer until release opens or 10 seconds pass.
		feedStatus = 0;
		Audio288585_PlaylistManager.setCurrentPlaylist(startingPlaylist(false));
		final Audio288585_PlaylistManager manager = manager();
		// The expand runs on its own thread, since onHandleIntent blocks while the feed is held
		// back.
		Thread worker = new Thread(() -> manager.onHandleIntent(expand("Audio288585_playlist.json")));
		worker.start();
		assertTrue(feedRequested.await(10, TimeUnit.SECONDS));

		// The cancel comes through onStartCommand on the test thread while the worker is still
		// waiting for the feed.
		manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 2);
		worker.join(10000);

		// The worker has to finish within the join, so the cancel ends the expand rather than
		// leaving it waiting.
		assertFalse(worker.isAlive());
		assertEquals(Collections.singletonList("ERROR:CANCELLED_EXPANDING"), broadcasts());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio288585_PlaylistManager.readStatus(app));
	}

	@Test
	public void anExpandAfterACancelStaysCancelled() {
		Audio288585_PlaylistManager.setCurrentPlaylist(startingPlaylist(false));
		Audio288585_PlaylistManager manager = manager();
		// The cancel comes before any expand, and the following expand still ends as cancelled.
		manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);

		manager.onHandleIntent(expand("Audio288585_playlist.json"));

		assertEquals(Collections.singletonList("ERROR:CANCELLED_EXPANDING"), broadcasts());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio288585_PlaylistManager.readStatus(app));
	}

	@Test
	public void expanderReadsFeedListsAndAssets() throws IOException {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PATH, "Mixed");
		// One of each source kind: a feed, an M3U list in a subfolder, a PLS list and a bundled
		// asset.
		String[] files = { url("/feed.xml"), url("/lists/songs.m3u"), url("/radio.pls"), "morning_tone.ogg" };
		String[] titles = { "Podcast", "Songs", "Radio", "Morning Tone" };
		String[] descriptions = { "", "Two songs", "Live", "A tone" };
		String[] types = { "PODCAST", "URL", "LIVE_STREAM", "ASSET" };

		Playlist playlist = expander.expand(files, titles, descriptions, types).build();

		List<String> uris = new ArrayList<String>();
		for (AudioItem item : playlist.items)
			uris.add(item.uri);
		// Expected order follows the sources: two feed episodes, two list entries, the radio
		// stream, then the asset.
		assertEquals(java.util.Arrays.asList("http://example.com/ep2.mp3", "http://example.com/ep1.ogg",
				url("/lists/songs/one.mp3"), "http://example.com/two.mp3", "http://example.com:8000/live",
				"morning_tone.ogg"), uris);
		assertEquals("First Song", playlist.getItem(2).title);
		// The M3U entry without EXTINF takes the source's own title, Songs, while the first keeps
		// First Song.
		assertEquals("Songs", playlist.getItem(3).title);
		assertEquals("Radio One", playlist.getItem(4).title);
		assertTrue(playlist.getItem(4).type.isLiveStream());
		// The PLS entry is a live stream and so is not downloadable.
		assertFalse(playlist.getItem(4).isDownloadable());
		// Index 6 is one past the six items and gives null rather than an exception.
		assertNull(playlist.getItem(6));
		// Opening and closing the stream proves the asset exists at folder plus uri; a missing one
		// would throw.
		app.getAssets().open(playlist.folder + "/" + playlist.getItem(5).uri).close();
		assertTrue(Playlist.isExpandable(app, R.array.Audio288585_track_types, R.array.Audio288585_track_files));
	}

	@Test
	public void aPlaylistBuiltInShuffleModeMovesInAShuffledOrder() {
		// the screens set the mode on a loaded or expanded list, which shuffle() never saw
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PATH, "Many");
		expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Thirty items make an ascending visit order by chance practically impossible.
		for (int i = 0; i < 30; i++)
			expander.items.add(new AudioItem("T" + i, null, i + ".ogg", AudioItem.TrackType.ASSET, null, null, null, null));
		Playlist playlist = expander.build();

		List<Integer> visited = new ArrayList<Integer>();
		for (int i = 0; i < 30; i++) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
			visited.add(playlist.getCurrentIndex());
		}
		List<Integer> sorted = new ArrayList<Integer>(visited);
		Collections.sort(sorted);
		// The order must not be sorted, yet all 30 indices must be distinct, so every item is
		// visited exactly once.
		assertNotEquals(sorted, visited);
		assertEquals(new java.util.HashSet<Integer>(sorted).size(), 30);
	}
}
