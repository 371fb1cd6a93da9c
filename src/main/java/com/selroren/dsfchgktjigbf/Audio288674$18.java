/*
 * Shows track info with only the item's title and description, clears the other fields, then shows
 * dialog 2 in place of dialog 3.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288674$18
  implements Runnable
{
  final Audio288674 activity;
  final AudioItem item;

  Audio288674$18(Audio288674 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio288674.invokeResetTrackInfo(this.activity);
    // Unlike the loaded-info callback, this refreshes the panel before the fields and the
    // showingTrackInfo flag are set.
    Audio288674.invokeRefreshTrackPanel(this.activity);

    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio288674.invokeUpdateTrackViews(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
