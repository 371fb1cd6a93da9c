/*
 * Relays a metadata download for one AudioItem to the activity: success goes to
 * sendTrackInfoBroadcast, and failures with code -3 or -1 store the HTML in lastBad7Html.
 */
package com.selroren.dsfchgktjigbf;

final class Audio287629$16 implements MetadataFetchTask.DownloadListener
{
  final Audio287629 activity;
  final AudioItem item;

  Audio287629$16(Audio287629 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onDownloaded(TrackInfo2 trackInfo)
  {
    this.activity.sendTrackInfoBroadcast(this.item, trackInfo);
  }

  @Override
  public final void onDownloadFailed(String html, int code)
  {
    switch (code)
    {
    case -3:
    case -1:
      this.activity.lastBad7Html = html;
      break;
    default:
      break;
    }
  }
}
