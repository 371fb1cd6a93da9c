/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288456$19 implements Runnable {
	final Audio288456 owner;
	
	Audio288456$19(final Audio288456 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
    	this.owner.removeDialog(3);
    	Toast
    		.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
    		.show();
	}
}
