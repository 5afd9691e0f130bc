/*
 * Fetches one URL into a local file per queued intent, writing to a .part file first and renaming
 * it into place, so the target path only ever holds a complete download. Cancels are recorded in
 * onStartCommand, which runs at once, rather than in the queue, so a running download sees them
 * between reads. Each broadcast carries the original request's extras, letting a receiver tell
 * which request it belongs to.
 */
package com.prisatec.onepieceringtonesfree;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP to the given path, one at a time. It broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras. CANCEL stops the
 * downloads of a uri that were asked for before its timestamp.
 */
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.prisatec.onepieceringtonesfree.FileDownloader.";

    /** Uri to the time of its last cancel. */
    private static final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled here because onHandleIntent takes one intent at a time on the worker thread, so
        // a cancel queued behind the download it targets would arrive too late.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction()))
        {
            // Without a timestamp extra the cancel counts from now, so it stops every request of
            // that uri made up to this moment.
            cancelled.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request is cancelled when its uri's latest cancel is at or after the request time: a
     * request at 1000 is stopped by a cancel stamped 1000 or 1200 but not by one stamped 900, so a
     * newer request survives an older cancel; a request with no timestamp counts as time 0.
     */
    private boolean isCancelled(String uri, long requested)
    {
        Long cancelTime = cancelled.get(uri);
        return cancelTime != null && cancelTime >= requested;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Only plain download requests carry no action; a cancel intent that reaches the queue
        // ends here.
        if (intent.getAction() != null) return;
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        long requested = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
        File target = new File(path);
        // An existing file counts as done unless overwrite is asked for, and no network call is
        // made.
        if (target.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false))
        {
            send("DOWNLOADED", intent, null);
            return;
        }
        send("DOWNLOADING", intent, null);
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(uri).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(uri + ": HTTP " + connection.getResponseCode());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg" before
            // the lookup, so the list must hold lower-case types.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException(uri + ": unacceptable type " + type);
            // This is -1 when the server sends no length, and it is passed on unchanged in the
            // progress broadcasts.
            long total = connection.getContentLength();
            long done = 0;
            part.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    // Checked per chunk so a cancel takes effect within one 16 KB read; the break
                    // leaves the cleanup to the check below.
                    if (isCancelled(uri, requested)) break;
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = new Intent();
                    progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
                    progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
                    send("PROGRESS", intent, progress);
                }
            }
            // Checked again after the streams close so the partial file is deleted and never
            // renamed over the target.
            if (isCancelled(uri, requested))
            {
                part.delete();
                send("CANCELLED", intent, null);
                return;
            }
            if (!part.renameTo(target)) throw new IOException("Unable to write " + path);
            send("DOWNLOADED", intent, null);
        }
        catch (IOException | RuntimeException e)
        {
            // Any failure, including a bad status or type, drops the partial file and reports the
            // exception message.
            part.delete();
            Intent error = new Intent();
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
            send("ERROR", intent, error);
        }
        finally
        {
            if (connection != null) connection.disconnect();
        }
    }

    private void send(String name, Intent request, Intent extras)
    {
        // Copies every extra of the request first, then the event's own extras, which win on a
        // shared key.
        Intent broadcast = new Intent(PREFIX + "broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        if (extras != null) broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
