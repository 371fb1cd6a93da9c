/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288595NoTrackRunnable implements Runnable {
	
	final Audio288595 activity;
	
	Audio288595NoTrackRunnable (final Audio288595 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog (3);
		Toast.makeText (activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
