/*
 * Runs as an AsyncTask. doInBackground reads and parses the status page on a worker thread, and
 * onPostExecute hands the result to the listener on the main thread. The listener always receives
 * a non-null value, because parse and every failure path return an object, unless the task is
 * cancelled, in which case AsyncTask skips onPostExecute.
 */
package com.prisatec.onepieceringtonesfree;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the station data of a stream from its server's 7.html page; any failure gives
 * ShoutcastMetadata.none().
 */
class ShoutcastMetadataTask extends TrackInfoTask<String, ShoutcastMetadata>
{
    interface Listener
    {
        void onShoutcastMetadata(ShoutcastMetadata metadata);
    }

    private final Listener listener;

    ShoutcastMetadataTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls)
    {
        HttpURLConnection connection = null;
        try
        {
            URL stream = new URL(urls[0]);
            // Keeps the stream's protocol, host and port and replaces the path with /7.html; a URL
            // without a port gives -1, which keeps the default port.
            connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Stream servers answer browsers with the page, and players with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Allows ten seconds for connecting and ten for each wait on data.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream())
            {
                byte[] buffer = new byte[4096];
                // Reading stops at the end of the stream, on cancel, or once 64 KB are held. The
                // size check comes before each write, so the page can exceed 65536 bytes by up to
                // one 4 KB chunk.
                for (int n; (n = in.read(buffer)) > 0 && page.size() < 65536 && !isCancelled(); ) page.write(buffer, 0, n);
            }
            return ShoutcastMetadata.parse(page.toString("UTF-8"));
        }
        catch (Exception e)
        {
            return ShoutcastMetadata.none();
        }
        finally
        {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata)
    {
        listener.onShoutcastMetadata(metadata);
    }
}
