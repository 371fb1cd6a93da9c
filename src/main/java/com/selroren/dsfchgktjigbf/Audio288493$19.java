/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved, using owner as
 * the Toast's context.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288493$19 implements Runnable {
	final Audio288493 owner;
    
	Audio288493$19(Audio288493 audioActivity) {
		owner = audioActivity;
	};

	public void run() {
		owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
