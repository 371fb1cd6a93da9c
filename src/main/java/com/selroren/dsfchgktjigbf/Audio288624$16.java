/*
 * Forwards a downloaded track-info result, with the item it was requested for, to the owner.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288624$16
  implements TrackInfoDownloader.DownloadListener
{
  final Audio288624 owner;
  final AudioItem item;

  Audio288624$16(Audio288624 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onDownloaded(TrackInfo2 trackInfo)
  {
    this.owner.onTrackInfoDownloaded(this.item, trackInfo);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 reach the lastBadHtml store; any other code returns early.
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.owner.lastBadHtml = html;
  }
}
