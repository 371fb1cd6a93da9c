/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be got.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288644$19 implements Runnable {

    final Audio288644 owner;

    Audio288644$19(Audio288644 activity) {
        super();
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
