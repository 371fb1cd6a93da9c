/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio287675$19
    implements Runnable
{

    final Audio287675 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio287675$19(Audio287675 audio287675)
    {
        owner = audio287675;
    }
}
