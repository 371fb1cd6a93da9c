/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288572$19 implements Runnable {
	final Audio288572 audio;

	Audio288572$19(Audio288572 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
