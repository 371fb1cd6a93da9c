package com.selroren.dsfchgktjigbf;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file, given by its path or its URL. The callback gets null when the source
 * can't be read.
 */
class FileMetadataTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;

    FileMetadataTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    TrackInfo read(String source)
    {
        // A new retriever is made for every read; the finally block releases it whether reading
        // succeeded or not.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // a path is opened as a file; a URL (http, file, ...) is handed to the media framework
            if (source.contains("://"))
                retriever.setDataSource(source, new HashMap<String, String>());
            else
                retriever.setDataSource(source);
            // TrackInfo is built before the retriever is released, so it reads from a retriever
            // that is still open.
            return new TrackInfo(retriever);
        }
        catch (RuntimeException ex)
        {
            // A source that cannot be opened or read ends here, and the callback receives null.
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException ex)
            {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
