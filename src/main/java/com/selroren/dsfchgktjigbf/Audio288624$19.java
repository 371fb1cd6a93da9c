/*
 * Closes dialog 3, then shows a toast with duration 1 (Toast.LENGTH_LONG) saying track info is
 * unavailable.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288624$19
  implements Runnable
{
  final Audio288624 owner;

  Audio288624$19(Audio288624 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
