/*
 * Links a metadata download to one Audio288658 activity and AudioItem, passing track metadata to
 * handleTrackMetadata together with that item.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288658$16 implements MetadataFetchTask.DownloadListener {
	final Audio288658 activity;
	final AudioItem item;

	Audio288658$16(Audio288658 paramAudio, AudioItem paramAudioItem) {
		activity = paramAudio;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata paramTrackMetadata) {
		activity.handleTrackMetadata(item, paramTrackMetadata);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// only error codes -1 and -3 keep the message
		switch (paramInt) {
		// Other codes return without touching errorMessage, while -1 and -3 fall through to the
		// assignment after the switch.
		default:
			return;
		case -1:
		case -3:
		}
		activity.errorMessage = paramString;
	}
}
