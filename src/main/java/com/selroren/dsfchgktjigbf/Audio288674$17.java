/*
 * Fills the activity's track fields from a loaded TrackInfo, with empty strings if it is null,
 * then shows dialog 2 in place of dialog 3.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288674$17
  implements TrackInfoCallback
{
  final Audio288674 activity;
  final AudioItem item;

  Audio288674$17(Audio288674 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo info)
  {
    this.activity.removeDialog(3);
    Audio288674.invokeResetTrackInfo(this.activity);
    this.activity.trackInfoTitle = this.item.title;

    // A null info still shows the dialog, with only the title and description set.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared here.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Called after every field is set, so the views show the new values.
    Audio288674.invokeUpdateTrackViews(this.activity);
    this.activity.showingTrackInfo = true;
    Audio288674.invokeRefreshTrackPanel(this.activity);
    this.activity.showDialog(2);
  }
}
