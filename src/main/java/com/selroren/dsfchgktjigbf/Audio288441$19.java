/*
 * Runnable that removes dialog 3 from the owner and shows a long toast saying track info is
 * unavailable.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288441$19
  implements Runnable
{

  Audio288441$19(Audio288441 audio288441)
  {
    owner = audio288441;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }

  final Audio288441 owner;
}
