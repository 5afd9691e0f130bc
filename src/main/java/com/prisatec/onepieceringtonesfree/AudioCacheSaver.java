package com.prisatec.onepieceringtonesfree;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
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

    static void write(Context context, String fileName, AudioCacheMap cache) throws Exception
    {
        try (OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE))
        {
            out.write(cache.toJson().getBytes("UTF-8"));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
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
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
