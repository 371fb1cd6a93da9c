package com.selroren.dsfchgktjigbf;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an asset or a file; a tag the source does not have is null.
 */
class TrackInfo
{
    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;

    /** Reads the tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever)
    {
        // Each tag is read once here. The retriever is not kept, so the caller may release it
        // after construction.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
