/*
 * Runnable that shows dialog 2 for one item with only its title and location known; artist, album,
 * genre and comment are set empty.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288441$18
  implements Runnable
{

  Audio288441$18(Audio288441 audio288441, AudioItem audioitem)
  {
    owner = audio288441;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audio288441.access$5100(owner);
    // access$5300 runs before the track fields are set, unlike in Audio288441$17.
    Audio288441.access$5300(owner);
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackGenre = "";
    owner.trackComment = "";
    owner.trackLocation = item.location;
    Audio288441.access$4900(owner);
    owner.trackInfoShown = true;
    owner.showDialog(2);
  }

  final Audio288441 owner;
  final AudioItem item;
}
