/*
 * Dismisses dialog 3 on the owner and shows a long toast saying the track info could not be
 * fetched.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288469ToastRunnable implements Runnable {
    final Audio288469 owner;

    Audio288469ToastRunnable(Audio288469 activity) {
        this.owner = activity;
    }

	@Override
	public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
