/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288641$TrackInfoError implements Runnable {
	final Audio288641 audio;

	Audio288641$TrackInfoError(Audio288641 audio) {
		this.audio = audio;
    }
	@Override
	public final void run() {
		// there was an error obtaining track info
		audio.removeDialog(3);
		Toast.makeText(audio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG)
				.show();					
	}
}
