/*
 * Listens for a metadata fetch. It passes track info on to the activity, and keeps the HTML only
 * for error codes -1 and -3.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288674$16
  implements MetadataFetchTask.DownloadListener
{
  final Audio288674 activity;
  final AudioItem item;

  Audio288674$16(Audio288674 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 info)
  {
    Audio288674.invokeShowTrackInfo(this.activity, this.item, info);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // For codes -2 and any others, it returns without storing anything; for -1 and -3 it falls
    // through and sets lastBadHtml.
    switch (errorCode)
    {
    case -2:
    default:
      return;
    case -1:
    case -3:
    }
    this.activity.lastBadHtml = html;
  }
}
