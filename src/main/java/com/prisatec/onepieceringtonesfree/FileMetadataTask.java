package com.prisatec.onepieceringtonesfree;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the track info of a file by its path, or of a remote file by its URL.
 */
class FileMetadataTask extends TrackInfoTask<String, String[]>
{
    private final Listener listener;

    FileMetadataTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... paths)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (paths[0].contains("://"))
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            else
                retriever.setDataSource(paths[0]);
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
            }
            catch (Exception ignored)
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
