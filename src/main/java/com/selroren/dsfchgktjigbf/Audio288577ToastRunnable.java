/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288577ToastRunnable implements Runnable  {

	final Audio288577 owner;

	Audio288577ToastRunnable(Audio288577 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
