/*
 * Shows the track info dialog for one item using only its title and description. It closes dialog
 * 3 and any alert, calls updatePlayListian, clears the artist, album, year and shoutcast fields,
 * pauses playback and opens dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class ShowTrackDialogTask
  implements Runnable
{
  final AudioItem item;
  final Audio288628 activity;
  
  ShowTrackDialogTask(Audio288628 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.dismissAlert();
    activity.updatePlayListian();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.pausePlayback();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
