/*
 * Listener that hands downloaded track info to the activity's handleTrackInfo for the item it was
 * created with, and stores the error text on the activity for error codes -1 and -3.
 */
package com.selroren.dsfchgktjigbf;

final class Audio287615$16 implements MetadataFetchTask.DownloadListener {
  final Audio287615 activity;
  final AudioItem item;

  Audio287615$16(Audio287615 paramAudio287615, AudioItem paramAudioItem) {
    activity = paramAudio287615;
    item = paramAudioItem;
  }

  @Override
  public final void onDownloadComplete(TrackInfo2 paramTrackInfo2) {
    activity.handleTrackInfo(item, paramTrackInfo2);
  }

  @Override
  public final void onDownloadError(String paramString, int paramInt) {
    // Any other code returns without storing anything.
    switch (paramInt) {
    default:
      return;
    case -1:
    case -3:
    }
    activity.lastBadHtml = paramString;
  }
}
