package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info can't be fetched. No info dialog is
 * opened.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio287667 activity;

    
    TrackInfoErrorRunnable(final Audio287667 activity) {
        this.activity = activity;
    }


    @Override
    public final void run() {
        activity.removeDialog(3);
        
        Toast toast = Toast.makeText(activity, 
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
