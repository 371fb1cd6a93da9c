/*
 * Removes the activity's dialog 3 and shows a long toast with the unable_to_get_track_info message
 * on the activity.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288680$19 implements Runnable {
    final Audio288680 this$0;

    Audio288680$19(Audio288680 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
