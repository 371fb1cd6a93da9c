package com.selroren.dsfchgktjigbf;

final class TrackLoadListener implements MetadataFetchTask.DownloadListener {

    final Audio288608 activity;
    final AudioItem item;
    TrackLoadListener(Audio288608 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String parameter, int errorCode) {
        // Only codes -1 and -3 record the parameter as the activity's last bad page; all other
        // codes are ignored.
        switch(errorCode) {
            case -1:
            case -3:
                activity.lastBadHtml = parameter;
                break;
            default:
                break;
        }
    }

}
