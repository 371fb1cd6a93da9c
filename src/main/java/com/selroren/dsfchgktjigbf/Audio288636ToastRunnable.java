/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; it needs no audio
 * item.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288636ToastRunnable implements Runnable {
	final Audio288636 activity;
	
	Audio288636ToastRunnable(Audio288636 audio288636) {
		activity = audio288636;
	}
	
	@Override
	public final void run() {
		// Get rid of the dialog
		activity.removeDialog(3);
		// ..and toast
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
