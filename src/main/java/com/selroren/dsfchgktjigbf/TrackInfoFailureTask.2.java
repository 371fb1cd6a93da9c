/*
 * Removes dialog 3 on the activity and shows a long toast saying track info could not be obtained.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
    final Audio288448 activity;
    
    TrackInfoFailureTask(final Audio288448 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // 3: track info loading dialog
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
