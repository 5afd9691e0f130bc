/*
 * Runs as an IntentService that goes into the foreground on each start, writes the JSON of the
 * registered cache, and broadcasts the outcome under its own action prefix. write is shared with
 * AudioCacheUpdater, so both produce the format that AudioCacheLoader.read expects.
 */
package com.prisatec.onepieceringtonesfree;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;

/**
 * Writes the cache registered under a file name into that file in the app's private files, and
 * answers SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Puts a cache service started with startForegroundService in the foreground, as Android 8
     * and later require, under a notification id of its own so that its end leaves a running
     * download's notification alone.
     */
    static void enterForeground(Service service)
    {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, AudioCacheService.CHANNEL_ID)
                        .setContentTitle(service.getString(R.string.status_downloading))
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Foreground comes before the request is queued, so it happens as soon as the service
        // starts rather than after the work.
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    static void write(Context context, String fileName, AudioCacheMap cache) throws Exception
    {
        // MODE_PRIVATE replaces the file's old contents instead of appending.
        try (OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE))
        {
            out.write(cache.toJson().getBytes("UTF-8"));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // ERROR stays when no cache is registered under the name or the write throws.
        String result = "ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        try
        {
            if (cache != null)
            {
                write(this, fileName, cache);
                result = "SAVED";
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.prisatec.onepieceringtonesfree.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // Only the file name goes back; no merge flag is sent, unlike the loader's answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
