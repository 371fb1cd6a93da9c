/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288435$19 implements Runnable {
	final Audio288435 owner;

	Audio288435$19(Audio288435 audio288435) {
		this.owner = audio288435;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
