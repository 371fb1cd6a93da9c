/*
 * A MetadataFetchTask listener bound to one AudioItem. It hands fetched track info to the outer
 * Audio288677's showTrackInfo. For failure codes -3 and -1 it keeps the error text in the outer
 * lastBadHtml field.
 */
package com.selroren.dsfchgktjigbf;

final class Audio288677$16 implements MetadataFetchTask.DownloadListener
{
    final Audio288677 outer;

    final AudioItem item;

    Audio288677$16(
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
            final TrackInfo2 info )
    {
        outer.showTrackInfo(
                        item,
                        info );
    }

    @Override
    public final void onError(
            final String error,
            final int whatFailed )
    {
        // Every other failure code is ignored and nothing is stored.
        switch( whatFailed )
        {

            case -3:
            case -1:
                {
                    outer.lastBadHtml =
                                    error;
                }

                break;

            default:
                break;

        }
    }
}
