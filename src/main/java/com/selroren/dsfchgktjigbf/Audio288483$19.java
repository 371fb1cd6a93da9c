/*
 * Runnable that removes dialog 3 and shows a toast that track info could not be fetched.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288483$19 implements Runnable {
    final Audio288483 this$0;
    
    Audio288483$19(final /* synthetic */ Audio288483 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
