/*
 * Runs on the IntentService worker thread and handles one intent at a time. Each intent names the
 * track, an optional asset folder and the sound type. The track is copied from the app's assets or
 * from its URL into the public folder for that type, added to the media store with that type's
 * flag set, and made the system default for the type. Any I/O or runtime failure along the way
 * ends the work early, and a local broadcast of the outcome is sent at the end either way.
 */
package com.prisatec.onepieceringtonesfree;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies its file into the public
 * folder for that kind, adds it to the media store flagged as that kind and sets it as the
 * default. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Prefix of the three extra keys and of both broadcast actions.
     */
    private static final String PREFIX = "com.prisatec.onepieceringtonesfree.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type counts as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless the media store insert returns a row.
        String result = "ERROR";
        try
        {
            // Any type other than notification or alarm, including an unknown one, is stored in
            // the ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored; if the folder still does not exist, opening the
            // output fails and the answer is ERROR.
            dir.mkdirs();
            // The file takes the text after the URL's last '/', e.g. "tones/bell.mp3" gives
            // "bell.mp3". With no '/', lastIndexOf is -1 and the whole URL is used. A file of the
            // same name is overwritten.
            File file = new File(dir, item.url.substring(item.url.lastIndexOf('/') + 1));
            // Asset tracks are read from the given folder when it is non-empty, and from the asset
            // root otherwise; every other track is opened as a URL. Both streams close when the
            // copy ends or fails.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
                 OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read reports no more bytes.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            // For a notification, alarm or ringtone type, exactly one of the three kind flags is
            // true and IS_MUSIC is false, so the file is listed as that kind of sound rather than
            // as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // getContentUriForPath picks the media table that matches the file's location.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null row means the insert failed; the default is left unchanged and ERROR is sent.
            if (uri != null)
            {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        }
        catch (IOException | RuntimeException e)
        {
            // A missing AUDIO_ITEM extra fails as a NullPointerException at item.url and lands
            // here too, so ERROR is sent.
            e.printStackTrace();
        }
        // The action is the prefix plus RINGTONE_SET or ERROR. Because of the default category, a
        // receiver's filter must list that category too, and the broadcast stays inside the app.
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
