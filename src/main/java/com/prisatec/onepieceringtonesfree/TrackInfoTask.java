/*
 * Base for cancellable background lookups built on AsyncTask. A Metadata subclass only says how to
 * point a MediaMetadataRetriever at its source. doInBackground reads four fields on a worker
 * thread, and onPostExecute passes them to the listener on the main thread in title, artist,
 * album, year order.
 */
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
     * Reads the metadata of the source that setSource gives the retriever; all values are empty
     * when it cannot be read.
     */
    abstract static class Metadata<Source> extends TrackInfoTask<Source, String[]>
    {
        private final Listener listener;

        Metadata(Listener listener)
        {
            this.listener = listener;
        }

        /**
         * Called on the worker thread before any field is read; if it throws, all four values stay
         * empty.
         */
        abstract void setSource(MediaMetadataRetriever retriever, Source source) throws Exception;

        @Override
        protected String[] doInBackground(Source... sources)
        {
            // This key order sets the order of the values and of the listener's arguments.
            int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
            String[] values = { "", "", "", "" };
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                // Only the first source is read. A call with no sources throws
                // ArrayIndexOutOfBoundsException, which is caught below and leaves empty values.
                setSource(retriever, sources[0]);
                for (int i = 0; i < keys.length; i++)
                {
                    String value = retriever.extractMetadata(keys[i]);
                    // A field the file lacks comes back null, and its value stays empty.
                    if (value != null) values[i] = value;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    // Release runs even after a failure, and its own failure is ignored, so the
                    // values already read still reach the listener.
                    retriever.release();
                }
                catch (Exception ignored)
                {
                }
            }
            return values;
        }

        @Override
        protected void onPostExecute(String[] values)
        {
            listener.onTrackInfo(values[0], values[1], values[2], values[3]);
        }
    }
}
