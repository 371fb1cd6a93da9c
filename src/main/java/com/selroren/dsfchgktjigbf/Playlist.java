package com.selroren.dsfchgktjigbf;

import android.content.Context;
import android.content.res.Resources;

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
	public List<AudioItem> items;

	private int currentIndex = -1;
	/** Shuffle order: list positions in play order; null until shuffle() is called. */
	private int[] order;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.folder = id;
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
		return index >= 0 && index == currentIndex;
	}

	/** URI of the item at index (the cache key), or null. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** Index of this very item object, or -1. */
	public int indexOf(AudioItem item) {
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

	private void move(int step) {
		int n = items.size();
		if (n == 0)
			return;
		int[] playOrder = playOrder();
		int pos = -1;
		for (int i = 0; i < n; i++)
			if (playOrder[i] == currentIndex)
				pos = i;
		if (pos == -1) {
			pos = step > 0 ? 0 : n - 1;
		} else {
			pos += step;
			if (pos < 0 || pos >= n) {
				if (repeatMode != RepeatMode.ALL_TRACKS)
					return;
				pos = (pos + n) % n;
			}
		}
		currentIndex = playOrder[pos];
	}

	private int[] playOrder() {
		int n = items.size();
		if (shuffleMode != ShuffleMode.SEQUENTIAL && order != null && order.length == n)
			return order;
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
		return other != null && java.util.Arrays.equals(playOrder(), other.playOrder());
	}

	/** The same playlist: this instance, or one with the same id (a reloaded or expanded copy). */
	public boolean matches(Object other) {
		if (other == this)
			return true;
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
		String path = file.toLowerCase(Locale.US);
		int end = path.indexOf('?');
		if (end >= 0)
			path = path.substring(0, end);
		return path.endsWith(".m3u") || path.endsWith(".pls");
	}
}
