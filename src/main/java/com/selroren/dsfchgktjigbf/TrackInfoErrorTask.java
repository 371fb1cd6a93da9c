/*
 * Removes dialog 3 from Audio288476 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
		
	final Audio288476 audio;
	
	TrackInfoErrorTask(Audio288476 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
