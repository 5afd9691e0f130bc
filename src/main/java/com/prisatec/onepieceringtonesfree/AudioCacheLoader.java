/*
 * Runs as an IntentService, so each load happens off the main thread, one request at a time, and
 * the outcome returns as a local broadcast whose action ends in the result name. The file name and
 * the merge flag are echoed back unchanged, a missing flag as false. read is also used by
 * AudioCacheUpdater to load a cache that is not registered.
 */
package com.prisatec.onepieceringtonesfree;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files and registers it with the audio cache service
 * under its name; answers LOADED, FILE_NOT_FOUND or ERROR with the file name and the merge flag.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole file is gathered as bytes before decoding, so a multi-byte UTF-8 character
        // split across two reads stays intact.
        try (InputStream in = context.openFileInput(fileName))
        {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        }
        return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try
        {
            AudioCacheService.registerCache(fileName, read(this, fileName));
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.prisatec.onepieceringtonesfree.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
