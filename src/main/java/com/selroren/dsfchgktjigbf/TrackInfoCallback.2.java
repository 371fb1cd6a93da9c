/*
 * Fills the activity's track info fields for one item and opens dialog 2, after closing dialog 3
 * and any alert and pausing playback. The title and description always come from the item, and the
 * shoutcast field is cleared.
 */
package com.selroren.dsfchgktjigbf;

final class TrackInfoCallback
  implements TrackInfoListener
{
  final AudioItem item;
  final Audio288628 activity;
  
  TrackInfoCallback(Audio288628 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.dismissAlert();
    activity.trackInfoTitle = item.title;
    // A null TrackInfo still opens the dialog, with artist, album and year set to empty strings so
    // values from an earlier track are not shown.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.pausePlayback();
    activity.showingTrackInfo = true;
    activity.updatePlayListian();
    activity.showDialog(2);
  }
}
