/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the
 * activity as context.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final class Audio288443$19 implements Runnable
{
	final Audio288443 activity;
	Audio288443$19(Audio288443 activity2)
	{
		activity = activity2;
	}
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast
			.makeText(
				activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
			.show();
	}
}
