/*
 * Runnable that closes dialog 3 on an Audio287612 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio287612 activity;
	
	TrackInfoErrorRunnable(Audio287612 audio287612) {
		activity = audio287612;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

}
