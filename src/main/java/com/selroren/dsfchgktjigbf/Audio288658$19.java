/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288658$19
	implements Runnable {
	final Audio288658 activity;

	Audio288658$19(Audio288658 paramAudio) {
		activity = paramAudio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
