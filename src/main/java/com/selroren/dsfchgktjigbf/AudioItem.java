package com.selroren.dsfchgktjigbf;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Items are made by the playlist expander and loader and are not changed
 * afterwards.
 */
public class AudioItem implements Parcelable {
	/**
	 * Kind of a track; the names are the values of the R.array.AudioNNNNNN_track_types arrays.
	 * A PODCAST entry is an RSS feed and a URL or LIVE_STREAM entry whose file is an M3U or PLS
	 * list is a playlist: the expander replaces both with their entries.
	 */
	public enum TrackType {
		ASSET, FILE, URL, LIVE_STREAM, PODCAST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * This placeholder never matches any item, itself included, because isSameAs returns false for
	 * it.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE, null, null, null, null);

	public final String title;
	public final String description;
	/** Asset path (relative to the playlist folder), file path or URL. */
	public final String uri;
	public final TrackType type;
	public final String artist;
	public final String album;
	public final String year;
	public final String genre;

	AudioItem(String title, String description, String uri, TrackType type, String artist, String album,
			String year, String genre) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.genre = genre;
	}

	/** The shared placeholder that matches no real track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when both are the same item; either may be null. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// A null a gives false here, and a null b gives false inside isSameAs.
		return a != null && a.isSameAs(b);
	}

	/** Same item, or an item for the same track (same kind, URI and title) from a reloaded list. */
	public boolean isSameAs(AudioItem item) {
		// EMPTY matches nothing, so the placeholder never counts as the current track.
		if (item == null || item == EMPTY || this == EMPTY)
			return false;
		// Only kind, URI and title are compared. This lets an item from a reloaded list match the
		// playing one even when artist or album differ.
		return item == this || (type == item.type && equal(uri, item.uri) && equal(title, item.title));
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A web URI (http or https), which may be shared as a link. */
	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** A web track that is not a live stream, so it can be downloaded to the cache. */
	public boolean isDownloadable() {
		return isRemote() && !type.isLiveStream();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		// The type is sent by name and read back with valueOf. It must not be null, and renaming a
		// constant breaks reading.
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(genre);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so the fields are read in the order
			// writeToParcel wrote them.
			return new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString(),
					in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
