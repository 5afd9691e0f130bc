/*
 * Supplies an asset's byte range as the retriever's source for TrackInfoTask.Metadata.
 */
package com.prisatec.onepieceringtonesfree;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the track info of an asset through its file descriptor, which it closes.
 */
class AssetMetadataTask extends TrackInfoTask.Metadata<AssetFileDescriptor>
{
    AssetMetadataTask(Listener listener)
    {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws Exception
    {
        // Closing in finally frees the descriptor even when setDataSource throws, so the caller
        // must not use it afterwards.
        try
        {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        finally
        {
            fd.close();
        }
    }
}
