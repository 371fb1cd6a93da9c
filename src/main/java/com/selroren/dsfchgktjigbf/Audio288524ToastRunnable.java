/*
 * Runnable that removes dialog 3 from the owner and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288524ToastRunnable implements java.lang.Runnable {
	final com.selroren.dsfchgktjigbf.Audio288524 owner;
	Audio288524ToastRunnable(com.selroren.dsfchgktjigbf.Audio288524 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
