/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class ShowTrackErrorTask implements Runnable {
	final Audio288452 owner;
	ShowTrackErrorTask(Audio288452 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
