/*
 * A download listener that passes each TrackInfo2 for its AudioItem to the activity and stores
 * some messages as the activity's last error.
 */
package com.selroren.dsfchgktjigbf;

final class TrackLoadCallback implements TrackInfoDownloader.DownloadListener {

    final AudioItem item;
    final Audio288563 activity;
    
    TrackLoadCallback(final Audio288563 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 ti) {
        activity.onTrackInfoDownloaded(item, ti);
    }

    @Override
    public final void onMessage(String msg, int level) {
        switch(level) {
            // Level -3 falls through to the -1 case, and every other level is ignored.
            case -3:
            case -1:
                activity.lastErrorMessage = msg;
            default:
        }
    }

}
