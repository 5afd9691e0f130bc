/*
 * Works on a cache file named in the request's EXTRA_AUDIO_CACHE_FILENAME, not the saver's
 * EXTRA_FILENAME. It changes the registered instance when there is one, else reads the file, else
 * starts empty when the file is missing, then records the path, merge flag and DOWNLOADED state,
 * writes the whole cache back and broadcasts.
 */
package com.prisatec.onepieceringtonesfree;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Marks an item downloaded in another cache file than the current one: the registered cache of
 * that name, else its file, else a new cache. Answers SAVED or ERROR with the download's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String result = "ERROR";
        try
        {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null)
            {
                try
                {
                    cache = AudioCacheLoader.read(this, fileName);
                }
                catch (FileNotFoundException e)
                {
                    cache = new AudioCacheMap(null);
                }
            }
            // Path and merge flag are set before the status, so a status listener on a registered
            // cache already sees them; a null key throws here and ends in ERROR.
            cache.setItemPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            cache.setItemMerged(key, true);
            cache.setStatus(key, CacheItem.DownloadState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, cache);
            result = "SAVED";
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.prisatec.onepieceringtonesfree.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras go back, so receivers get the key, path and file names without
        // the updater naming them.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
