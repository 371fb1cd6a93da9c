/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288543$19 implements Runnable {
    final /* synthetic */ Audio288543 this$0;

    Audio288543$19(Audio288543 activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
