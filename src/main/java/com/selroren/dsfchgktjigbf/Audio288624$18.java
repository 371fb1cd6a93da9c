/*
 * Closes dialog 3 and the progress indicator, then shows dialog 2 with only the item's title and
 * description, blanking artist, album, year and shoutcast.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288624$18
  implements Runnable
{
  final Audio288624 owner;
  final AudioItem item;

  Audio288624$18(Audio288624 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.dismissTrackInfoProgress();
    // Unlike the lookup callback, preparation runs here before the fields are filled.
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoDialog();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
