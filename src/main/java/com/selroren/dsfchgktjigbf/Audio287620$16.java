package com.selroren.dsfchgktjigbf;

/**
 * Keeps the response text from failed track-info downloads for later use by the activity.
 */
final class TrackInfoDownloadListener implements TrackInfoDownloader.Listener {

    final Audio287620 audio;
    final AudioItem item;

    TrackInfoDownloadListener(Audio287620 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        Audio287620.showTrackInfo(audio, item, info);
    }

    @Override
    public final void onFailure(String s, int code) {
        switch (code) {
            // Only codes -3 and -1 store the text; every other failure code is ignored.
            case -3: 
            case -1: 
                // keep the response text for these error codes
                audio.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
