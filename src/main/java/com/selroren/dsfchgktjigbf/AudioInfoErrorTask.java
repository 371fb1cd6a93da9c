/*
 * Removes dialog 3 from an Audio288686 activity and shows a long toast saying that track info
 * could not be obtained.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class AudioInfoErrorTask implements Runnable {
	final Audio288686 audio;

	AudioInfoErrorTask(Audio288686 act_) {
		audio = act_;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
