package com.selroren.dsfchgktjigbf;

/**
 * Listener for messages sent as a track is being downloaded.
 * 
 */
final class AudioItemDownloadListener implements TrackLoader.DownloadListener {
	
	final AudioItem item;
	final Audio288585 audio;

	AudioItemDownloadListener(Audio288585 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(final TrackInfo2 trackInfo) {
		// The item passed to the constructor is sent back so the handler knows which track the
		// info belongs to.
		audio.handleDownloadedTrackInfo(item, trackInfo);
	}

	@Override
	public void onMessage(final String message, final int howImportant) {
		switch (howImportant) {
			// Only importance levels -3 and -1 are kept; any other message is dropped.
			case -3:
			case -1:
				// Remember the message
				audio.lastHtmlText = message;
					break;
			default:
				break;
		}
	}
}
