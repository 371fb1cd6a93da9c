/*
 * Connects a track info download for one item to the activity. A result goes to showTrackDialog
 * with that item; error codes -1 and -3 store the message in lastBadHtml, and other codes are
 * ignored.
 */
package com.selroren.dsfchgktjigbf;

final class TrackDownloadListenerAdapter
  implements TrackInfoDownloader.DownloadListener
{
  final AudioItem item;
  final Audio288628 activity;
  
  TrackDownloadListenerAdapter(Audio288628 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String message, int code)
  {
    switch (code)
    {
    case -3: 
    case -1: 
      activity.lastBadHtml = message;
      break;
    default: 
      break;
    }
  }
  
  @Override
  public final void onResult(TrackInfo2 trackInfo)
  {
    activity.showTrackDialog(item, trackInfo);
  }
}
