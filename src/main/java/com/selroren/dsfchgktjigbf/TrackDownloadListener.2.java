/*
 * Forwards TrackLoader download callbacks to the Audio288448 activity for one item: a successful
 * download goes to downloadTrack with its info, and failure codes -3 and -1 store the failure text
 * in lastBadHtml.
 */
package com.selroren.dsfchgktjigbf;

final class TrackDownloadListener implements TrackLoader.DownloadListener {
    final Audio288448 activity;
    final AudioItem item;
    
    TrackDownloadListener(final Audio288448 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final DownloadInfo info) {
        activity.downloadTrack(item, info);
    }
    
    @Override
    public final void onFailed(String text, int error) {
        switch(error) {
            // Empty case with no break, so -3 falls into the -1 handling; every other code is
            // ignored.
            case -3: { // fall through
            }
            case -1: {
                activity.lastBadHtml = text;
                break;
            }
            default: {
                break;
            }
        }
    }

}
