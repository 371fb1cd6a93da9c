package com.selroren.dsfchgktjigbf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The conditions the cache works under: the network for downloads, the storage that holds the
 * cached files.
 */
public class NetworkUtils {
	
	/**
	 * Looked up on every call through the application context, so no activity is needed.
	 */
	private static ConnectivityManager connectivity() {
		return (ConnectivityManager)AndromoApplication.getAppContext()
			.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/**
	 * True when the active network is connected.
	 */
	public static boolean isConnected() {
		NetworkInfo info = connectivity().getActiveNetworkInfo();
		// There is no active network info when the device has no network at all.
		return info != null && info.isConnected();
	}
	
	/**
	 * True when queued downloads may start now: a network is connected and it is not metered, so
	 * downloads do not run on mobile data.
	 */
	public static boolean isDownloadAllowed() {
		// Only the active network is checked. A Wi-Fi network marked as metered also holds
		// downloads back.
		return isConnected() && !connectivity().isActiveNetworkMetered();
	}
	
	/**
	 * True when the storage that holds the cached files (the app's external files directory) is
	 * mounted, so cached files can be checked and kept.
	 */
	public static boolean isCacheEnabled() {
		// Only a read-write mount counts; storage mounted read-only leaves the cache disabled.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
