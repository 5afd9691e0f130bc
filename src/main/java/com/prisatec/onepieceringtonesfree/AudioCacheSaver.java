package com.prisatec.onepieceringtonesfree;

import android.app.IntentService;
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

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache != null)
        {
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE))
            {
                out.write(cache.toJson().getBytes("UTF-8"));
                result = "SAVED";
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.prisatec.onepieceringtonesfree.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
