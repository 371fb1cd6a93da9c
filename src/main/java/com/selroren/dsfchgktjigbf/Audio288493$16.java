/*
 * Passes download results for one AudioItem to its Audio288493 owner: a successful download
 * updates that item's track info, and a failure keeps the returned page only for certain response
 * codes.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288493$16 implements TrackLoader.DownloadListener {
	final Audio288493 owner;
	final AudioItem item;

	Audio288493$16(Audio288493 audioActivity, AudioItem audioItem) {
		owner = audioActivity;
		item = audioItem;
	}

    @Override
    public void onDownloaded(TrackInfo2 ti) {
        owner.updateTrackInfo2(item, ti);
    }

    @Override
    public void onDownloadError(String html, int response) {
        
        // keep the returned page for these error codes
        switch (response) {
            // Any other code skips both cases and leaves lastBadHtml unchanged.
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
        
    }

}
