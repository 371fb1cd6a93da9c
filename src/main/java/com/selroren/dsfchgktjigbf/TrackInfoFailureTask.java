/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be obtained.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
    final Audio288684 owner;

    TrackInfoFailureTask(Audio288684 owner) {
        this.owner = owner;
    }


    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
