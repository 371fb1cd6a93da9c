/*
 * Fills the owner's track fields for one item from a track-info lookup result, then shows dialog
 * 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288441$17 implements TrackInfoCallback
{

  Audio288441$17(Audio288441 audio288441, AudioItem audioitem)
  {
    owner = audio288441;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    owner.removeDialog(3);
    Audio288441.access$5100(owner);
    owner.trackTitle = item.title;
    // A null result still reaches dialog 2, with artist, album and genre set to empty strings
    // instead.
    if(trackinfo != null)
    {
      owner.trackArtist = trackinfo.artist;
      owner.trackAlbum = trackinfo.album;
      owner.trackGenre = trackinfo.genre;
    } else
    {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackGenre = "";
    }
    owner.trackComment = "";
    owner.trackLocation = item.location;
    Audio288441.access$4900(owner);
    // The flag is set before access$5300 and showDialog(2) run.
    owner.trackInfoShown = true;
    Audio288441.access$5300(owner);
    owner.showDialog(2);
  }

  final Audio288441 owner;
  final AudioItem item;
}
