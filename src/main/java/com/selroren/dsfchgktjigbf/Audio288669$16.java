/*
 * Download listener for one AudioItem: passes a finished download with that item to
 * Audio288669.access$3100 and records some error messages on the Audio288669 instance.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288669$16 implements Downloader.DownloadListener {
    @Override
    public final void onDownloaded(TrackInfo2 trackInfo) {
        Audio288669.access$3100(audio, item, trackInfo);
    }

    @Override
    public final void onError(String msg, int error) {
        // Only error codes -3 and -1 store the message in downloadErrorMessage; any other code is
        // ignored.
        switch (error) {
            case -3:
            case -1:
                audio.downloadErrorMessage = msg;
                break;
        }
    }

    private final AudioItem item;
	private final Audio288669 audio;

    Audio288669$16(Audio288669 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
