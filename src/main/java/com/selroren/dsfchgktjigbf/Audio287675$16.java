/*
 * Listener for one AudioItem that passes loaded track info on to its Audio287675 owner and keeps
 * the text of some download errors.
 */
package com.selroren.dsfchgktjigbf;

final class Audio287675$16
    implements com.selroren.dsfchgktjigbf.TrackLoader.DownloadListener
{

    final Audio287675 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackinfo2)
    {
        owner.onTrackInfoLoaded(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message in lastBadHtml; other codes are ignored.
        switch (i)
        {
        case -3:
        case -1:
            owner.lastBadHtml = s;
            break;
        default:
            break;
        }
    }

    Audio287675$16(Audio287675 audio287675 , AudioItem audioitem)
    {
        owner = audio287675;
        item = audioitem;
    }
}
