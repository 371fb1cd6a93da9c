package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

/**
 * {@code Runnable} used to display the "Unable to get track info" message.
 */

final class Audio287604ToastRunnable implements Runnable
{
	/** Enclosing instance. */
	private final Audio287604 outer;


	/** Constructor.
	 * @param outer enclosing instance
	 */
	Audio287604ToastRunnable(final Audio287604 outer)
	{
		this.outer = outer;
	}


	@Override
	public final void run()
	{
		// The waiting dialog is removed first so the toast is not left behind an open progress
		// dialog.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
