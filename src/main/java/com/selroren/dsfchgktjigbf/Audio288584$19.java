/*
 * Removes dialog 3 and shows a toast saying the track info could not be obtained; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288584$19 implements Runnable {
    final Audio288584 activity;

    Audio288584$19(final Audio288584 activity) {
        this.activity = activity;
    }
    
    @Override
	public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
