/*
 * A Runnable that closes dialog 3 and opens dialog 2 showing only the item's title and
 * description, with every other track-info field empty.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288677$18 implements Runnable
{
    final Audio288677 outer;

    final AudioItem item;

    Audio288677$18(
            final Audio288677 _a,
            final AudioItem _i )
    {
        outer =
                        _a;

        item =
                        _i;
    }

    @Override
    public final void run()
    {
        outer.removeDialog( 3 );

        Audio288677.clearTrackInfo(outer);

        // Called right after clearing and before the fields below are filled, unlike the callback
        // in Audio288677$17.
        Audio288677.refreshTrackInfoDialog(outer);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist =
        outer.trackInfoAlbum =
        outer.trackInfoYear =
        outer.trackInfoShoutcast =
                        "";

        outer.trackInfoDescription =
                        item.description;

        Audio288677.updateTrackInfoViews(outer);

        outer.showingTrackInfo =
                        true;

        outer.showDialog( 2 );
    }
}
