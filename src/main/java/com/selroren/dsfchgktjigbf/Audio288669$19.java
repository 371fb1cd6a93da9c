/*
 * Removes dialog 3 from Audio288669 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288669$19 implements Runnable {
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

	private final Audio288669 audio;

    Audio288669$19(Audio288669 audio) {
		this.audio = audio;
    }
}
