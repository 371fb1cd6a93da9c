/*
 * A track-info callback for one AudioItem. It closes dialog 3, fills the outer object's track-info
 * fields from the item and the result, and opens dialog 2. The title and description always come
 * from the item. Artist, album and year come from the result, or are empty when it is null.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288677$17 implements TrackInfoCallback
{
    final Audio288677 outer;

    final AudioItem item;

    Audio288677$17(
            final Audio288677 _a,
            final AudioItem _i )
    {
        outer =
                        _a;

        item =
                        _i;
    }

    @Override
    public final void onTrackInfo(
            final TrackInfo pi )
    {
        outer.removeDialog( 3 );

        Audio288677.clearTrackInfo(outer);

        outer.trackInfoTitle = item.title;

        if( pi != null )
        {
            outer.trackInfoArtist =
                            pi.artist;

            outer.trackInfoAlbum =
                            pi.album;

            outer.trackInfoYear =
                            pi.year;
        }
        else
        {
            // A chained assignment that sets all three fields to the empty string.
            outer.trackInfoArtist =
            outer.trackInfoAlbum =
                            outer.trackInfoYear =
                                            "";
        }

        // Always cleared on this path, whether or not a result arrived.
        outer.trackInfoShoutcast =
                        "";

        outer.trackInfoDescription =
                        item.description;

        Audio288677.updateTrackInfoViews(outer);

        outer.showingTrackInfo =
                        true;

        // The refresh runs after every field and the showing flag are set, and just before dialog
        // 2 is shown.
        Audio288677.refreshTrackInfoDialog(outer);
        outer.showDialog( 2 );
    }
}
