/*
 * Removes dialog 3 from the Audio288632 activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288632ErrorToast implements Runnable {

	final Audio288632 audio;

	Audio288632ErrorToast(final Audio288632 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
