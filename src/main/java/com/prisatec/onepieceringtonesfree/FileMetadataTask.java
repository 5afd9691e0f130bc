/*
 * Points a metadata retriever at a local path or, when the string holds a scheme separator, at a
 * URL with no extra request headers.
 */
package com.prisatec.onepieceringtonesfree;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the track info of a file by its path, or of a remote file by its URL.
 */
class FileMetadataTask extends TrackInfoTask.Metadata<String>
{
    FileMetadataTask(Listener listener)
    {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String path)
    {
        if (path.contains("://"))
            retriever.setDataSource(path, new HashMap<String, String>());
        else
            retriever.setDataSource(path);
    }
}
