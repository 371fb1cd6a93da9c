package com.selroren.dsfchgktjigbf;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a current position, shared by a screen, its adapter, the audio
 * service and the screen's playlist manager. Item indexes are list positions; the shuffle order
 * only changes which track next() and previous() move to.
 */
public class Playlist {
	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	public enum AdvanceReason {
		MANUAL
	}

	/**
	 * One generator is shared by all playlists for every shuffle.
	 */
	private static final Random RANDOM = new Random();

	/** Identity, the playlist's path "AudioNNNNNN/playlist_772388_703316_NNNNNN". */
	public String id;
	public String title;
	/** Asset folder of the asset tracks; empty or null means the asset root. */
	public String folder;
	/** Owner activity's class name. */
	public String className;
	public ExpandMode expandMode;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** Playback state of the current track while the audio service plays this playlist. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public List<AudioItem> items;
	// metadata, kept through expanding and saving
	public String description;
	public String author;
	public String category;
	public String version;
	public String image;
	/** Web page about the playlist. */
	public String info;
	/** Where the playlist comes from. */
	public String sourceUrl;
	public String language;
	public String extra;
	public long timestamp;

	/**
	 * Not checked against the list size, so it can point past the items; getCurrentItem then gives
	 * null.
	 */
	private int currentIndex = -1;
	/** Shuffle order: list positions in play order; null until shuffle() or a shuffled move. */
	private int[] order;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		// By default the asset tracks are looked up under the playlist's own path.
		this.folder = id;
		// A null list becomes an empty one, so size() and the lookups never meet null.
		this.items = items != null ? items : new ArrayList<AudioItem>();
	}

	public int size() {
		return items.size();
	}

	/** The item at index, or null when index is out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** -1 when there is no current track. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		// -1 is never current, even while currentIndex is -1.
		return index >= 0 && index == currentIndex;
	}

	/** URI of the item at index (the cache key), or null. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** Index of this very item object, or -1. */
	public int indexOf(AudioItem item) {
		// Compares identity, not equals, so equal items at different positions are told apart.
		for (int i = 0; i < items.size(); i++)
			if (items.get(i) == item)
				return i;
		return -1;
	}

	public int indexOfUri(String uri) {
		if (uri != null)
			for (int i = 0; i < items.size(); i++)
				if (uri.equals(items.get(i).uri))
					return i;
		return -1;
	}

	/**
	 * Moves to the next track in play order. Past the last track it wraps only with ALL_TRACKS;
	 * with no current track it starts at the first.
	 */
	public void next(AdvanceReason reason) {
		move(1);
	}

	/** Moves to the previous track in play order; before the first it wraps only with ALL_TRACKS. */
	public void previous() {
		move(-1);
	}

	/**
	 * Example with 4 items in sequential order: from index 3 a step of 1 gives 4. With ALL_TRACKS
	 * this wraps to (4+4)%4 = 0; with any other mode the current index stays 3.
	 */
	private void move(int step) {
		int n = items.size();
		if (n == 0)
			return;
		int[] playOrder = playOrder();
		int pos = -1;
		// pos stays -1 when the current index is -1 or no longer in the play order.
		for (int i = 0; i < n; i++)
			if (playOrder[i] == currentIndex)
				pos = i;
		if (pos == -1) {
			// With no current track, forward starts at the first track in play order and backward
			// at the last.
			pos = step > 0 ? 0 : n - 1;
		} else {
			pos += step;
			if (pos < 0 || pos >= n) {
				// ONE_TRACK and OFF both leave the current track unchanged at either end.
				if (repeatMode != RepeatMode.ALL_TRACKS)
					return;
				// This maps -1 to n-1 and n to 0.
				pos = (pos + n) % n;
			}
		}
		currentIndex = playOrder[pos];
	}

	/** A shuffling playlist keeps one random order, made when it first needs one. */
	private int[] playOrder() {
		int n = items.size();
		if (shuffleMode != ShuffleMode.SEQUENTIAL) {
			// The order is rebuilt when the number of items has changed. A list with different
			// items but the same count keeps the old order.
			if (order == null || order.length != n)
				shuffle();
			return order;
		}
		// The sequential order is built anew on every call and never stored.
		int[] sequential = new int[n];
		for (int i = 0; i < n; i++)
			sequential[i] = i;
		return sequential;
	}

	/** Builds a new random play order; the items and the current index stay as they are. */
	public void shuffle() {
		List<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			positions.add(i);
		Collections.shuffle(positions, RANDOM);
		order = new int[positions.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = positions.get(i);
	}

	/** True when both have the same play order (always for the same instance). */
	public boolean hasSameOrder(Playlist other) {
		if (other == this)
			return true;
		// Calling playOrder() may create a shuffle order on either playlist. Two sequential
		// playlists with the same size always have the same order.
		return other != null && java.util.Arrays.equals(playOrder(), other.playOrder());
	}

	/** This very instance, which the screen and the service share once the screen hands it over. */
	public boolean isEqualTo(Object other) {
		return other == this;
	}

	/** The same playlist: this instance, or one with the same id (a reloaded or expanded copy). */
	public boolean matches(Object other) {
		if (other == this)
			return true;
		// A null id only matches the same instance.
		return other instanceof Playlist && id != null && id.equals(((Playlist) other).id);
	}

	/**
	 * Whether the playlist is made by its playlist manager (loaded from its saved file or expanded
	 * over the network) rather than built at once from the arrays: true when an entry is a podcast
	 * feed or an M3U/PLS list.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		// Entries beyond the shorter of the two arrays are not looked at.
		for (int i = 0; i < types.length && i < files.length; i++)
			if (isExpandableEntry(AudioItem.TrackType.valueOf(types[i].trim()), files[i]))
				return true;
		return false;
	}

	static boolean isExpandableEntry(AudioItem.TrackType type, String file) {
		return type == AudioItem.TrackType.PODCAST || isListFile(type, file);
	}

	/** A URL or live stream entry whose file is an M3U or PLS list. */
	static boolean isListFile(AudioItem.TrackType type, String file) {
		if ((type != AudioItem.TrackType.URL && type != AudioItem.TrackType.LIVE_STREAM) || file == null)
			return false;
		// Locale.US keeps the lowercasing independent of the device's language.
		String path = file.toLowerCase(Locale.US);
		int end = path.indexOf('?');
		if (end >= 0)
			path = path.substring(0, end);
		return path.endsWith(".m3u") || path.endsWith(".pls");
	}

	/**
	 * Builds a playlist from a screen's four string arrays. The activity fills it at once from the
	 * resources (fromResources); the playlist manager expands it (expand), which fetches podcast
	 * feeds and M3U/PLS lists over HTTP and puts their tracks in place of the entry. expand() runs on
	 * a worker thread and cancel() may be called from another one.
	 */
	public static class PlaylistExpander {
		private enum State {
			PENDING, RUNNING, FINISHED, CANCELLED
		}

		private static final int TIMEOUT_MILLIS = 15000;

		/** Identity and asset folder of the playlist. */
		public String path;
		public String title;
		public String folder;
		public String className;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** Current index of the built playlist, kept when it is still a valid index. */
		public int currentIndex = -1;
		/** Tracks the expansion starts from; entries are added after them. */
		public List<AudioItem> items = new ArrayList<AudioItem>();
		public String description;
		public String author;
		public String category;
		public String version;
		public String image;
		public String info;
		public String sourceUrl;
		public String language;
		public String extra;
		public long timestamp;

		/**
		 * cancel() runs on another thread, so both fields are volatile.
		 */
		private volatile State state = State.PENDING;
		/**
		 * Published while a fetch is running, so cancel() can disconnect it and end a blocked
		 * read.
		 */
		private volatile HttpURLConnection connection;
		private boolean failed;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.path = id;
			this.title = title;
		}

		/** Adds the entries of the four arrays as they are, without fetching anything. */
		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
				int typesRes) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(typesRes);
			// The files array sets the number of entries. Missing titles or descriptions become
			// null, but every file needs a type.
			for (int i = 0; i < files.length; i++)
				items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], typeAt(types, i), null, null,
						null, null));
			return this;
		}

		/**
		 * Adds the entries, each podcast feed as its episodes with an audio enclosure and each M3U/PLS
		 * list as its entries. An entry that cannot be fetched or read makes build() return null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// An expander cancelled before it starts adds nothing and stays CANCELLED.
			if (state == State.CANCELLED)
				return this;
			state = State.RUNNING;
			try {
				// Cancellation is checked between entries. Tracks already added stay in items.
				for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
					AudioItem.TrackType type = typeAt(types, i);
					String title = at(titles, i);
					String description = at(descriptions, i);
					if (type == AudioItem.TrackType.PODCAST)
						readFeed(fetch(files[i]), title);
					else if (isListFile(type, files[i]))
						readList(fetch(files[i]), files[i], type, title, description);
					else
						items.add(new AudioItem(title, description, files[i], type, null, null, null, null));
				}
			} catch (IOException e) {
				// After a cancel the IOException comes from the disconnect; build() still gives
				// null, because the state is CANCELLED.
				if (state != State.CANCELLED)
					failed = true;
			} catch (XmlPullParserException e) {
				failed = true;
			}
			// Synchronized with cancel(), so FINISHED never overwrites CANCELLED.
			synchronized (this) {
				if (state != State.CANCELLED)
					state = State.FINISHED;
			}
			return this;
		}

		/** The playlist, or null when the expansion failed or was cancelled. */
		public Playlist build() {
			// A cancelled expansion gives null even when tracks were already added.
			if (failed || state == State.CANCELLED)
				return null;
			// The items are copied, so the built playlist does not share the expander's list.
			Playlist playlist = new Playlist(path, title, new ArrayList<AudioItem>(items));
			// A null folder keeps the constructor's default, the path.
			if (folder != null)
				playlist.folder = folder;
			playlist.className = className;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// An index that does not fit the built list leaves it at -1.
			if (playlist.isValidIndex(currentIndex))
				playlist.currentIndex = currentIndex;
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.version = version;
			playlist.image = image;
			playlist.info = info;
			playlist.sourceUrl = sourceUrl;
			playlist.language = language;
			playlist.extra = extra;
			playlist.timestamp = timestamp;
			return playlist;
		}

		/** Stops an expansion, also one waiting on the network; isCancelled() stays true. */
		public void cancel() {
			synchronized (this) {
				state = State.CANCELLED;
			}
			// The field is read once into a local, because fetch() may set it to null at any time.
			HttpURLConnection running = connection;
			if (running != null)
				running.disconnect();
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		private static String at(String[] values, int i) {
			// A null or short array gives null for that entry.
			return values != null && i < values.length ? values[i] : null;
		}

		private static AudioItem.TrackType typeAt(String[] types, int i) {
			// Unlike at(), a missing or unknown type throws, and expand() does not catch it.
			return AudioItem.TrackType.valueOf(types[i].trim());
		}

		private String fetch(String url) throws IOException {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// The connection is published before connecting, so a cancel from here on can
			// disconnect it.
			connection = conn;
			try {
				conn.setConnectTimeout(TIMEOUT_MILLIS);
				conn.setReadTimeout(TIMEOUT_MILLIS);
				// This catches a cancel that ran before the connection was published.
				if (state == State.CANCELLED)
					throw new IOException("cancelled");
				// Any status other than 200 fails the whole expansion.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException(url + ": HTTP " + conn.getResponseCode());
				InputStream in = conn.getInputStream();
				try {
					// The body is always decoded as UTF-8, whatever charset the server declares.
					return new String(readAll(in), "UTF-8");
				} finally {
					in.close();
				}
			} finally {
				// Cleared so that a later cancel() does not disconnect a finished connection.
				connection = null;
				conn.disconnect();
			}
		}

		/** Episodes with an audio enclosure become tracks; the channel gives album and artist. */
		private void readFeed(String xml, String feedTitle) throws XmlPullParserException, IOException {
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces off, names keep their prefix, such as "itunes:author", which the tag
			// checks below rely on.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(xml));
			String channelTitle = null, channelAuthor = null, channelCategory = null;
			String itemTitle = null, itemDescription = null, itemAuthor = null, itemDate = null, enclosure = null;
			boolean inItem = false;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				String name = parser.getName();
				if (event == XmlPullParser.START_TAG) {
					if ("item".equals(name)) {
						inItem = true;
						// Cleared at each item, so fields do not carry over from the previous
						// episode.
						itemTitle = itemDescription = itemAuthor = itemDate = enclosure = null;
					} else if ("enclosure".equals(name)) {
						String type = parser.getAttributeValue(null, "type");
						// Only audio MIME types count. A later audio enclosure in the same item
						// replaces an earlier one.
						if (inItem && type != null && type.startsWith("audio/"))
							enclosure = parser.getAttributeValue(null, "url");
					} else if ("itunes:category".equals(name) && channelCategory == null) {
						channelCategory = parser.getAttributeValue(null, "text");
					} else if ("title".equals(name)) {
						if (inItem)
							itemTitle = parser.nextText();
						else if (channelTitle == null)
							channelTitle = parser.nextText();
					} else if ("description".equals(name) && inItem) {
						itemDescription = parser.nextText();
					} else if ("itunes:author".equals(name)) {
						if (inItem)
							itemAuthor = parser.nextText();
						else
							channelAuthor = parser.nextText();
					} else if ("pubDate".equals(name) && inItem) {
						itemDate = parser.nextText();
					}
				} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
					inItem = false;
					// Episodes without an audio enclosure are dropped.
					if (enclosure != null)
						items.add(new AudioItem(itemTitle, itemDescription, enclosure.trim(), AudioItem.TrackType.URL,
								itemAuthor != null ? itemAuthor : channelAuthor,
								channelTitle != null ? channelTitle : feedTitle, yearOf(itemDate), channelCategory));
				}
			}
		}

		/** The four-digit year of an RSS date such as "Tue, 10 Jun 2003 04:00:00 GMT". */
		private static String yearOf(String date) {
			// Takes the first token of four digits: "Tue, 10 Jun 2003 04:00:00 GMT" gives "2003".
			// A date without such a token gives null.
			if (date != null)
				for (String part : date.trim().split("\\s+"))
					if (part.matches("\\d{4}"))
						return part;
			return null;
		}

		/** M3U (#EXTINF titles) or PLS (FileN/TitleN); entries keep the list entry's kind. */
		private void readList(String text, String listUrl, AudioItem.TrackType type, String title,
				String description) throws IOException {
			URL base = new URL(listUrl);
			List<String> files = new ArrayList<String>();
			List<String> titles = new ArrayList<String>();
			String pendingTitle = null;
			// A list is PLS only when it starts with "[playlist]", in any case; anything else is
			// read as M3U.
			boolean pls = text.trim().toLowerCase(Locale.US).startsWith("[playlist]");
			for (String raw : text.split("\r?\n")) {
				String line = raw.trim();
				if (pls) {
					int eq = line.indexOf('=');
					if (eq < 0)
						continue;
					String key = line.substring(0, eq).toLowerCase(Locale.US);
					String value = line.substring(eq + 1).trim();
					// Files are kept in the order of their lines, not by the number in the key.
					if (key.matches("file\\d+")) {
						files.add(new URL(base, value).toString());
						titles.add(null);
					} else if (key.matches("title\\d+") && !titles.isEmpty()) {
						titles.set(titles.size() - 1, value);
					}
				} else if (line.startsWith("#EXTINF")) {
					int comma = line.indexOf(',');
					// "#EXTINF:123,Artist - Song" gives "Artist - Song" to the next URL line only.
					pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
				} else if (line.length() > 0 && !line.startsWith("#")) {
					files.add(new URL(base, line).toString());
					titles.add(pendingTitle);
					pendingTitle = null;
				}
			}
			for (int i = 0; i < files.size(); i++)
				items.add(new AudioItem(titles.get(i) != null ? titles.get(i) : title, description, files.get(i), type,
						null, null, null, null));
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files, with the time it was saved.
	 * A manager cancels a load by setting state to LoaderState.CANCELLED from another thread.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile because another thread sets it to CANCELLED.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** Time of the save, in ms since the epoch; set by load. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject loaded;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file and its saved time; throws FileNotFoundException when there is none. */
		public void load(Context context, String fileName) throws IOException {
			// A loader cancelled before it starts does nothing and throws nothing.
			if (!begin(LoaderState.LOADING))
				return;
			try {
				FileInputStream in = context.openFileInput(fileName);
				String text;
				try {
					text = new String(readAll(in), "UTF-8");
				} finally {
					in.close();
				}
				JSONObject json = new JSONObject(text);
				timestamp = json.getLong("timestamp");
				loaded = json.getJSONObject("playlist");
				// A cancel during the load keeps the state CANCELLED, so read() gives null.
				end(LoaderState.DONE);
			} catch (JSONException e) {
				end(LoaderState.FAILED);
				// JSON errors are wrapped so that callers only handle IOException.
				throw new IOException(fileName + " is malformed", e);
			} catch (IOException e) {
				end(LoaderState.FAILED);
				throw e;
			}
		}

		/** The playlist read by load, or null when nothing was loaded. */
		public Playlist read(Context context) {
			// A playlist is only given after a load that finished with DONE.
			if (loaded == null || state != LoaderState.DONE)
				return null;
			try {
				return fromJson(loaded);
			} catch (JSONException e) {
				return null;
			}
		}

		/** Writes the playlist with the current time as its saved time. */
		public void save(Context context, String fileName) throws IOException {
			if (!begin(LoaderState.SAVING))
				return;
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", System.currentTimeMillis());
				json.put("playlist", toJson(playlist));
				// MODE_PRIVATE replaces any earlier file with this name.
				FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				end(LoaderState.DONE);
			} catch (JSONException e) {
				end(LoaderState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				end(LoaderState.FAILED);
				throw e;
			}
		}

		private synchronized boolean begin(LoaderState running) {
			if (state == LoaderState.CANCELLED)
				return false;
			state = running;
			return true;
		}

		private synchronized void end(LoaderState result) {
			// CANCELLED is final: no result ever overwrites it.
			if (state != LoaderState.CANCELLED)
				state = result;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isRunning() {
			return state == LoaderState.LOADING || state == LoaderState.SAVING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", p.id);
			json.put("title", p.title);
			json.put("folder", p.folder);
			json.put("className", p.className);
			// Putting a null value leaves the key out, and text() reads an absent key back as
			// null.
			json.put("expandMode", p.expandMode != null ? p.expandMode.name() : null);
			json.put("shuffleMode", p.shuffleMode.name());
			json.put("repeatMode", p.repeatMode.name());
			// Saved as it is, -1 included, and restored without a range check.
			json.put("currentIndex", p.currentIndex);
			json.put("description", p.description);
			json.put("author", p.author);
			json.put("category", p.category);
			json.put("version", p.version);
			json.put("image", p.image);
			json.put("info", p.info);
			json.put("sourceUrl", p.sourceUrl);
			json.put("language", p.language);
			json.put("extra", p.extra);
			json.put("created", p.timestamp);
			JSONArray tracks = new JSONArray();
			for (AudioItem item : p.items) {
				JSONObject track = new JSONObject();
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("uri", item.uri);
				track.put("type", item.type.name());
				track.put("artist", item.artist);
				track.put("album", item.album);
				track.put("year", item.year);
				track.put("genre", item.genre);
				tracks.put(track);
			}
			json.put("items", tracks);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray tracks = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject t = tracks.getJSONObject(i);
				items.add(new AudioItem(text(t, "title"), text(t, "description"), text(t, "uri"),
						AudioItem.TrackType.valueOf(t.getString("type")), text(t, "artist"), text(t, "album"),
						text(t, "year"), text(t, "genre")));
			}
			// The constructor sets folder to the id, but the saved folder replaces it next, even
			// when that folder is null (the asset root).
			Playlist p = new Playlist(text(json, "id"), text(json, "title"), items);
			p.folder = text(json, "folder");
			p.className = text(json, "className");
			String expandMode = text(json, "expandMode");
			p.expandMode = expandMode != null ? ExpandMode.valueOf(expandMode) : null;
			// These members are required. A missing one throws JSONException, so read() gives
			// null.
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.currentIndex = json.getInt("currentIndex");
			p.description = text(json, "description");
			p.author = text(json, "author");
			p.category = text(json, "category");
			p.version = text(json, "version");
			p.image = text(json, "image");
			p.info = text(json, "info");
			p.sourceUrl = text(json, "sourceUrl");
			p.language = text(json, "language");
			p.extra = text(json, "extra");
			p.timestamp = json.getLong("created");
			return p;
		}

		/** A string member, or null when it is absent or JSON null. */
		private static String text(JSONObject json, String name) {
			// isNull is true both for an absent member and for JSON null. Other values come back
			// as their text.
			return json.isNull(name) ? null : json.optString(name);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads to the end of the stream with no size limit.
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
