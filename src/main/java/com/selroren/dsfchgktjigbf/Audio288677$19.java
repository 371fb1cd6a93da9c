/*
 * A Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * over the outer Audio288677.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288677$19 implements Runnable
{
    final Audio288677 outer;

    Audio288677$19(
            final Audio288677 _a )
    {
        outer =
                        _a;
    }

    @Override
    public final void run()
    {
        outer.removeDialog( 3 );

        Toast.makeText(
                        outer,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG )
                        .show();
    }
}
