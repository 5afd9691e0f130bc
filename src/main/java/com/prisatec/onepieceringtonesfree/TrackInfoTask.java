package com.prisatec.onepieceringtonesfree;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track info lookup that the screen can cancel. The metadata tasks read title, artist, album and
 * year with MediaMetadataRetriever and report them to a Listener, an empty value where the file
 * has none.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    interface Listener
    {
        void onTrackInfo(String title, String artist, String album, String year);
    }

    /**
     * Title, artist, album and year of the retriever's source; all empty when it cannot be read.
     */
    static String[] readMetadata(MediaMetadataRetriever retriever)
    {
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++)
        {
            String value = retriever.extractMetadata(keys[i]);
            values[i] = value != null ? value : "";
        }
        return values;
    }

    static void report(Listener listener, String[] values)
    {
        if (values == null) values = new String[]{ "", "", "", "" };
        listener.onTrackInfo(values[0], values[1], values[2], values[3]);
    }
}
