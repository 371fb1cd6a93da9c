/*
 * Fills the owner's track info fields for one item from a received TrackInfo, using empty strings
 * when none arrives. It then removes dialog 3, calls cancelCancelTrackInfoHandler, prepares the
 * info and shows dialog 2.
 */
package com.selroren.dsfchgktjigbf;

final class Audio287675$17
    implements com.selroren.dsfchgktjigbf.TrackInfoCallback
{

    final Audio287675 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.cancelCancelTrackInfoHandler();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, and the description always comes from the item,
        // not from the received info.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.showProgressBar();
        owner.showDialog(2);
    }

    Audio287675$17(Audio287675 audio287675 , AudioItem audioitem)
    {
        owner = audio287675;
        item = audioitem;
    }
}
