/*
 * Shows fetched track info for one AudioItem: removes dialog 3 and any open track-info dialog,
 * fills the activity's track-info fields and opens dialog 2. Title and description always come
 * from the item; artist, album and year come from the result, or are empty when it is null. The
 * shoutcast field is always cleared before cleanupTrackInfo runs.
 */
package com.selroren.dsfchgktjigbf;

final class Audio287629$17 implements TrackInfoCallback
{
  final Audio287629 activity;
  final AudioItem item;

  Audio287629$17(Audio287629 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReceived(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.dismissTrackInfoDialogIfShowing();
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.cleanupTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.dismissProgressCircleIfShowing();
    this.activity.showDialog(2);
  }
}
