/*
 * Keeps cache entries in insertion order and answers every query with a default for an unknown URI
 * rather than null. Setters create entries on demand through entry(), and setStatus calls the
 * listener outside the lock, only when the state really changes. writeTo/readFrom and
 * writeToParcel/CREATOR use the same record layout: a count, then per entry the URI, state name,
 * complete flag, progress and path.
 */
package com.selroren.dsfchgktjigbf;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.selroren.dsfchgktjigbf.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track URI. It travels between AudioCacheService
 * and its loader and saver services as a parcelable extra, and is stored with writeTo / readFrom.
 * The cached files live in the app's external files directory. Every change of an entry's state is
 * passed to the listener.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {
	
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();
	
	/**
	 * Insertion order means both serialized forms list entries in the order they were first
	 * created.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private StatusListener listener;
	
	public AudioCacheMap() {
	}
	
	@Override
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = this.items.get(uri);
		// An unknown URI gets CacheItem.empty() and adds no entry to the map.
		return item != null ? item : CacheItem.empty();
	}
	
	@Override
	public String getDirectory() {
		return new File(AndromoApplication.getAppContext().getExternalFilesDir(null), "AudioCache")
			.getPath();
	}
	
	@Override
	public synchronized boolean contains(String uri) {
		return this.items.containsKey(uri);
	}
	
	@Override
	public synchronized boolean isCached(String uri) {
		CacheItem item = this.items.get(uri);
		return item != null && item.complete;
	}
	
	@Override
	public synchronized CacheState getStatus(String uri) {
		CacheItem item = this.items.get(uri);
		return item != null ? item.state : CacheState.NONE;
	}
	
	@Override
	public synchronized String getFilePath(String uri) {
		CacheItem item = this.items.get(uri);
		// An unknown URI yields "", so getFileName also returns an empty name.
		return item != null ? item.path : "";
	}
	
	@Override
	public String getFileName(String uri) {
		return new File(getFilePath(uri)).getName();
	}
	
	/**
	 * The file name is the MD5 of the URI, so every URI has its own file, followed by the URI's
	 * extension when it has a short one.
	 */
	@Override
	public String makePath(String uri) {
		String name;
		try {
			StringBuilder hex = new StringBuilder();
			for(byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"))) {
				// "%02x" pads each of the 16 digest bytes to two hex digits, giving a 32-character
				// name.
				hex.append(String.format("%02x", b));
			}
			name = hex.toString();
		}
		catch(NoSuchAlgorithmException | IOException e) {
			// Runs only if MD5 or UTF-8 is unavailable.
			name = Integer.toHexString(uri.hashCode());
		}
		String segment = Uri.parse(uri).getLastPathSegment();
		// The whole segment must end in a dot and 1 to 5 letters or digits. "song.mp3" appends
		// ".mp3", "a.tar.gz" appends ".gz", and "clip.webm123" appends nothing.
		if(segment != null && segment.matches(".*\\.[A-Za-z0-9]{1,5}")) {
			name += segment.substring(segment.lastIndexOf('.'));
		}
		return new File(getDirectory(), name).getPath();
	}
	
	@Override
	public synchronized void setListener(StatusListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Callers must already hold this object's monitor.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = this.items.get(uri);
		if(item == null) {
			item = new CacheItem();
			this.items.put(uri, item);
		}
		return item;
	}
	
	@Override
	public synchronized void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}
	
	@Override
	public void updateItem(String uri, int progress, CacheState status) {
		synchronized(this) {
			entry(uri).progress = progress;
		}
		// setStatus takes the lock again on its own, so the listener never runs inside this
		// method's lock.
		setStatus(uri, status);
	}
	
	@Override
	public void setStatus(String uri, CacheState status) {
		StatusListener listener;
		synchronized(this) {
			CacheItem item = entry(uri);
			if(item.state == status) {
				// Setting the state it already has sends no callback.
				return;
			}
			item.state = status;
			// The listener is copied under the lock and called after release, so a callback that
			// calls back into this map does not hold its monitor.
			listener = this.listener;
		}
		if(listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}
	
	@Override
	public synchronized void setPath(String uri, String path) {
		entry(uri).path = path;
	}
	
	@Override
	public synchronized void setComplete(String uri, boolean complete) {
		entry(uri).complete = complete;
	}
	
	synchronized void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(this.items.size());
		for(Map.Entry<String, CacheItem> e : this.items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.state.name());
			out.writeBoolean(item.complete);
			out.writeInt(item.progress);
			out.writeUTF(item.path);
		}
	}
	
	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less gives an empty map. A URI that appears twice reuses one entry,
		// so its later record wins.
		for(int n = in.readInt(); n > 0; --n) {
			CacheItem item = map.entry(in.readUTF());
			// An unknown state name makes valueOf throw IllegalArgumentException, which
			// AudioCacheLoader reports as ERROR.
			item.state = CacheState.valueOf(in.readUTF());
			item.complete = in.readBoolean();
			item.progress = in.readInt();
			item.path = in.readUTF();
		}
		return map;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.items.size());
		for(Map.Entry<String, CacheItem> e : this.items.entrySet()) {
			CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			dest.writeString(item.state.name());
			// The flag travels as 1 or 0, and any nonzero value reads back as true.
			dest.writeInt(item.complete ? 1 : 0);
			dest.writeInt(item.progress);
			dest.writeString(item.path);
		}
	}
	
	public static final Parcelable.Creator<AudioCacheMap> CREATOR =
		new Parcelable.Creator<AudioCacheMap>() {
			@Override
			public AudioCacheMap createFromParcel(Parcel source) {
				AudioCacheMap map = new AudioCacheMap();
				// Fields must be read in the exact order writeToParcel writes them.
				for(int n = source.readInt(); n > 0; --n) {
					CacheItem item = map.entry(source.readString());
					item.state = CacheState.valueOf(source.readString());
					item.complete = source.readInt() != 0;
					item.progress = source.readInt();
					item.path = source.readString();
				}
				return map;
			}
			
			@Override
			public AudioCacheMap[] newArray(int size) {
				return new AudioCacheMap[size];
			}
		};
}
