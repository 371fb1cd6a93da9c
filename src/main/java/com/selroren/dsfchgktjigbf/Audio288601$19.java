/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288601$19 implements Runnable {
    final /* synthetic */ Audio288601 this$0;
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    Audio288601$19(Audio288601 audio288601) {
        this.this$0 = audio288601;
    }
}
