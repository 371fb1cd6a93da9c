package com.selroren.dsfchgktjigbf;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying track info could not be fetched.
 */
final class AudioTrackErrorToast implements Runnable {
	final Audio288480 owner;

    /**
     * Class constructor.
     * 
     * @param owner The Audio288480 on whose behalf we are proceeding.
     */
    AudioTrackErrorToast(Audio288480 owner) {
    	this.owner = owner;
    }
    
    
    @Override
    public final void run() {
		owner.removeDialog(3);
		// The owner is passed as the toast's context.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
