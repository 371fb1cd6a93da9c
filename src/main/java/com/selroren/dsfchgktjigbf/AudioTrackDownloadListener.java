package com.selroren.dsfchgktjigbf;

/**
 * Forwards download results for one item to its owner.
 */
final class AudioTrackDownloadListener implements TrackLoader.DownloadListener {
	final Audio288480 owner;
    final AudioItem item;

    /**
     * Class constructor.
     * 
     * @param owner The Audio288480 on whose behalf we are proceeding.
     * @param item The item for which we are downloading a track.
     */
    AudioTrackDownloadListener(Audio288480 owner, AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }
    
    
	@Override
	public final void onDownloaded(TrackInfo2 trackInfo2) {
		owner.handleTrackDownloaded(item, trackInfo2);
	}


	@Override
	public final void onError(String errorMessage, int errorCode) {
		switch (errorCode) {
		// Only codes -3 and -1 keep the message, as the owner's last bad HTML; other errors are
		// ignored.
		case -3:
		case -1:
			owner.lastBadHtml = errorMessage;
			break;
		default:
			break;
		}
	}
}
