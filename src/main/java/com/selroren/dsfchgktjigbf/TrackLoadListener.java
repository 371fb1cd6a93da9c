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
        Audio288608.applyTrackInfo(activity, item, result);
    }

    @Override
    public final void onErrorCode(String parameter, int errorCode) {
        // Only codes -1 and -3 record the parameter as the activity's error message; all other
        // codes are ignored.
        switch(errorCode) {
            case -1:
            case -3:
                activity.errorMessage = parameter;
                break;
            default:
                break;
        }
    }

}
