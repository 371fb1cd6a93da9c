/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288652$19 implements Runnable {
		final Audio288652 owner;
		Audio288652$19(Audio288652 audio) {
			owner = audio;
		}
		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
