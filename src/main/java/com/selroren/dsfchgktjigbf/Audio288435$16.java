/*
 * Download listener for one item: it hands finished track info to the owner and stores some error
 * messages.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288435$16 implements TrackInfoDownloader.DownloadListener {
	final Audio288435 owner;
	final AudioItem item;

	Audio288435$16(Audio288435 audio288435, AudioItem audioItem) {
		this.owner = audio288435;
		this.item = audioItem;
	}

	@Override
	public final void onDownloaded(TrackInfo2 trackinfo2) {
		Audio288435.access$3100(owner, item, trackinfo2);
	}

	@Override
	public final void onMessage(String s, int i) {
		// Only codes -3 and -1 store the text in owner.errorMessage; any other code is ignored.
		switch (i) {
		case -3:
		case -1:
			owner.errorMessage = s;
			break;

		default:
			break;
		}
	}
}
