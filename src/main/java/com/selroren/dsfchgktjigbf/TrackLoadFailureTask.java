/*
 * A Runnable that dismisses dialog 3 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class TrackLoadFailureTask implements Runnable {

    final Audio288563 activity;
    
    TrackLoadFailureTask(final Audio288563 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
