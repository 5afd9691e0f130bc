package com.prisatec.onepieceringtonesfree;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the track info of an asset through its file descriptor, which it closes.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]>
{
    private final Listener listener;

    AssetMetadataTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... fds)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return readMetadata(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
                fds[0].close();
            }
            catch (IOException | RuntimeException ignored)
            {
            }
        }
    }

    @Override
    protected void onPostExecute(String[] values)
    {
        report(listener, values);
    }
}
