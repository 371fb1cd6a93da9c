/*
 * Runnable that closes dialog 3 on its Audio288488 owner and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	final Audio288488 owner;
	TrackInfoFailedTask(Audio288488 theOwner) {
		owner = theOwner;
	}
	@Override
	public final void run() {
		// 3 is the info progress dialog
		owner.removeDialog(3);
		Toast.makeText(owner,
		R.string.unable_to_get_track_info, Toast.LENGTH_LONG )
		.show();
	}
}
