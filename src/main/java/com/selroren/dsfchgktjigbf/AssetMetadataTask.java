package com.selroren.dsfchgktjigbf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset from its descriptor, which the task closes when done. The
 * callback gets null when the asset can't be read.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    TrackInfo read(AssetFileDescriptor asset)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The descriptor points into the APK, so the offset and length pick out this asset's
            // bytes.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException ex)
        {
            // Unreadable or unsupported data throws here, and null tells the callback that nothing
            // was read.
            return null;
        }
        finally
        {
            // Both closes run on every path, success included.
            try
            {
                retriever.release();
            }
            catch (IOException ex)
            {
            }
            try
            {
                asset.close();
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
