/*
 * Listens for a metadata download for one item. A result is forwarded to the owner through
 * access$3100, and certain error codes store the received HTML in the owner's lastBadHtml.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288652$16 implements MetadataFetchTask.DownloadListener {
		final Audio288652 owner;
		final AudioItem item;
		Audio288652$16(Audio288652 audio, AudioItem audioItem) {
			owner = audio;
			item = audioItem;
		}
		@Override
		public final void onDownloaded(TrackInfo2 trackInfo) {
			// Passes the owner, the item captured at construction and the downloaded info.
			Audio288652.access$3100(owner, item, trackInfo);
		}
		@Override
		public final void onDownloadError(String html, int error) {
			// only these two error codes keep the received HTML
			switch (error) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			default:
				break;
			}
		}
	}
