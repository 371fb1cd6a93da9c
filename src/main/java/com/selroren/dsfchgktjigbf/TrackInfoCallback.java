package com.selroren.dsfchgktjigbf;

/**
 * Receives the tags of an asset or file from AssetMetadataTask or FileMetadataTask; info is null
 * when the source could not be read.
 */
interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo info);
}
