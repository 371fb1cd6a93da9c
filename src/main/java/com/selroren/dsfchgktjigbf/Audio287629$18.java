/*
 * Shows the track-info dialog for one AudioItem without fetched metadata: it clears dialog 3, any
 * track-info dialog and the progress circle, takes title and description from the item with the
 * other fields empty, then runs cleanupTrackInfo and opens dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio287629$18 implements Runnable
{
  final Audio287629 activity;
  final AudioItem item;

  Audio287629$18(Audio287629 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.dismissTrackInfoDialogIfShowing();
    this.activity.dismissProgressCircleIfShowing();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.cleanupTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
