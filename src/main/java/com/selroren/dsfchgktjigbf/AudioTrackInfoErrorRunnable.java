/*
 * Closes dialog 3 on the Audio288606 screen and shows a long toast saying the track info could not
 * be fetched.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
	final Audio288606 audio;
	
	AudioTrackInfoErrorRunnable(Audio288606 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
