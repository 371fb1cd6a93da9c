/*
 * Removes dialog 3 on this$0 and shows the unable_to_get_track_info string as a long toast.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio287670ToastRunnable implements Runnable {
    final Audio287670 this$0;

    Audio287670ToastRunnable(Audio287670 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
