/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio287635$19 implements Runnable {
	final Audio287635 activity;

	Audio287635$19(Audio287635 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
