/*
 * Fills the owner's track-info fields from a lookup result and the item, then closes dialog 3 and
 * the progress indicator and shows dialog 2 with those fields.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288624$17
  implements TrackInfoCallback
{
  final Audio288624 owner;
  final AudioItem item;

  Audio288624$17(Audio288624 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.dismissTrackInfoProgress();
    this.owner.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, so values from an earlier track are
    // overwritten.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // Every field is set before the dialog is refreshed and shown.
    this.owner.updateTrackInfoDialog();
    this.owner.showingTrackInfo = true;
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }
}
