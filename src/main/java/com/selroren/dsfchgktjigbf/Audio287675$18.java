/*
 * Shows dialog 2 with only the item's title and description, clearing artist, album, year and
 * shoutcast. It matches Audio287675$17's path but has no received track data.
 */
package com.selroren.dsfchgktjigbf;

final class Audio287675$18
    implements Runnable
{

    final Audio287675 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.cancelCancelTrackInfoHandler();
        owner.showProgressBar();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio287675$18(Audio287675 audio287675 , AudioItem audioitem)
    {
        owner = audio287675;
        item = audioitem;
    }
}
