/*
 * Closes dialog 3 on Audio288662 and shows a long toast saying the track info could not be
 * fetched; a duration of 1 is Toast.LENGTH_LONG.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288662$19 implements Runnable {

	final Audio288662 this$0;

	Audio288662$19(Audio288662 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
