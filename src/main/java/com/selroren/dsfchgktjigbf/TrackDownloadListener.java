/*
 * Forwards metadata fetch results for one audio item to the activity: track info is shown through
 * showTrackInfo, error codes -3 and -1 store their HTML message in lastErrorHtml, and all other
 * error codes are ignored.
 */
package com.selroren.dsfchgktjigbf;

final class TrackDownloadListener implements MetadataFetchTask.DownloadListener {
    
    final Audio287667 activity;
    final AudioItem item;
    
    
    TrackDownloadListener(final Audio287667 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(final TrackInfo2 result) {
        activity.showTrackInfo(item, result);
    }

    
    @Override
    public final void onError(final String errorMsgHtml, final int errorCode) {
        switch (errorCode) {
        case -3 :
        case -1 :
            activity.lastErrorHtml = errorMsgHtml;
            break;
        default :
            break;
        }
    }
}
