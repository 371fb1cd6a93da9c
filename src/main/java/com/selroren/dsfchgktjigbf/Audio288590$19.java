/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

final
class Audio288590$19 implements Runnable
{

	final Audio288590 audio;

	Audio288590$19( Audio288590 audio1)
	{
		audio = audio1;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// The duration argument 1 equals Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
