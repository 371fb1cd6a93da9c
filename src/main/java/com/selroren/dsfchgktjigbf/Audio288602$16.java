/*
 * Passes the result of a metadata download back to its Audio288602 owner: a successful load hands
 * the stored item and the track info to Audio288602.showTrackInfo, and an error only records the
 * received HTML.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288602MetadataListener implements MetadataFetchTask.DownloadListener {

    final Audio288602 owner;

    Audio288602MetadataListener(Audio288602 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    final AudioItem item;

    @Override
    public void onTrackInfoLoaded(TrackInfo2 trackInfo) {
        Audio288602.showTrackInfo(owner, item, trackInfo);
    }

    @Override
    public void onError(String badHtml, int value) {
        // Codes -3 and -1 both keep the HTML on owner.lastBadHtml; any other code leaves the owner
        // untouched.
        switch (value) {
            case -3: {
                owner.lastBadHtml = badHtml;
                break;
            }

            case -1: {
                owner.lastBadHtml = badHtml;
                break;
            }

            default: {
                // Do nothing
                break;
            }
        }
    }
}
