/*
 * Closes dialog 3 on the activity and shows a long toast saying track info could not be fetched.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio288446 activity;

    TrackInfoErrorRunnable(Audio288446 item1) {
        this.activity = item1;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
