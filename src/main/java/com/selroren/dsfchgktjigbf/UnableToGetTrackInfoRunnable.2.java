package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

/**
 * Display an error message that we were unable to get the track info.
 * 
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio288585 audio;
	
	UnableToGetTrackInfoRunnable(Audio288585 audio) {
		this.audio = audio;
	}
	
	@Override
	public void run() {
		// Dialog 3 is the loading dialog
		audio.removeDialog(3);
		// The activity serves as the toast context; this must run on the UI thread.
		Toast.makeText(	audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}
}
