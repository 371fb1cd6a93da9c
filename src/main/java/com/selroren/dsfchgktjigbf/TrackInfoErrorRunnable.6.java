package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio288611 audio;
	
	TrackInfoErrorRunnable(Audio288611 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before the toast so the error shows without it still open.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
