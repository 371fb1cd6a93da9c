package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

/**
 * {@code Runnable} used to display the "Unable to get track info" message.
 */

final class Audio287608ToastRunnable implements Runnable
{
	/** Enclosing instance. */
	private final Audio287608 outer;


	/** Constructor.
	 * @param outer enclosing instance
	 */
	Audio287608ToastRunnable(final Audio287608 outer)
	{
		this.outer = outer;
	}


	@Override
	public final void run()
	{
		// The waiting dialog is closed first so the error toast is not hidden behind it.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
