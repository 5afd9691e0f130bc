/*
 * Drives the main activity through Robolectric and checks the context menu's sound and share
 * actions. Choosing ringtone, notification sound or alarm on a row must copy the track into the
 * matching public folder, add a media row and point the system setting at it. Each refusal must
 * show its toast and write nothing. Menu items are picked by index: 1 to 3 are ringtone,
 * notification and alarm, and 4 is share. The share tests read the ACTION_SEND intent that the
 * activity starts, one per share.
 */
package com.prisatec.onepieceringtonesfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Set as ringtone, notification sound or alarm, share, and go to current track.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneAndShareTest
{
    /**
     * Each test gets a new Host, and reads the app, the media store rows and the services through
     * it.
     */
    private final Host host = new Host();
    private Audio437032 activity;

    /**
     * Builds and sets up the activity and calls host.run() before the test acts; the activity is
     * also kept in the field that sharedText reads.
     */
    private Audio437032 start()
    {
        activity = Robolectric.buildActivity(Audio437032.class).setup().get();
        host.run();
        return activity;
    }

    private void phoneType(int type)
    {
        shadowOf((TelephonyManager)host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
    }

    /**
     * Consumes the next started activity, so each call must pair with exactly one share action; it
     * fails if that intent is not ACTION_SEND.
     */
    private String sharedText()
    {
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void eachTypeBecomesTheDefaultThroughACopyOfTheTrack() throws Exception
    {
        // Granted before start, so no permission result has to be delivered by hand as the other
        // tests do.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        // The three arrays run in parallel: index i is menu item 1 + i, its settings key and its
        // public folder.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] settings = { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        byte[] track;
        // The copy must match this asset byte for byte; row 2 of the default playlist is checked
        // below to be High Tone.
        try (InputStream in = host.app.getAssets().open("high_tone.wav"))
        {
            track = in.readAllBytes();
        }
        for (int i = 0; i < types.length; i++)
        {
            Host.chooseFromContextMenu(activity, 2, 1 + i);
            host.run();
            Uri uri = Uri.parse(Settings.System.getString(host.app.getContentResolver(), settings[i]));
            // The setting holds a media URI whose last segment is the row id; this media store
            // numbers rows from 1 in insertion order, so id 1 is rows.get(0).
            ContentValues row = host.mediaStore.rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[i]), copy.getParentFile());
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
            assertEquals("High Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
            // Only the flag for the sound type just set is checked.
            assertEquals(Boolean.TRUE, row.getAsBoolean(i == 0 ? MediaStore.Audio.AudioColumns.IS_RINGTONE
                    : i == 1 ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION : MediaStore.Audio.AudioColumns.IS_ALARM));
        }
    }

    @Test
    public void aRefusedStoragePermissionSetsNothing()
    {
        start();
        // Notification sound for row 0 without the permission, so the test answers the request
        // itself, with the sound type as the request code.
        Host.chooseFromContextMenu(activity, 0, 2);
        activity.onRequestPermissionsResult(RingtoneManager.TYPE_NOTIFICATION, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[]{ PackageManager.PERMISSION_DENIED });
        host.run();
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        // A denial must leave the setting unset and add no media row.
        assertEquals(0, host.mediaStore.rows.size());
    }

    @Test
    public void theRefusalsThatSetAsRingtoneChecksEachGiveTheirToast() throws Exception
    {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 1 is a live stream, which is refused even with storage mounted and the permission
        // granted.
        host.savePlaylist(new AudioItem("song.wav", "Song", "", AudioItem.Source.ASSET),
                new AudioItem("http://127.0.0.1:9/live", "Live", "", AudioItem.Source.STREAM));
        start();
        Host.chooseFromContextMenu(activity, 1, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // With storage removed, the notification choice stops at the storage check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Host.chooseFromContextMenu(activity, 0, 2);
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the permission denied, choosing ringtone waits for a permission result; the phone
        // type is changed before the grant is delivered, so the call check runs after the grant.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.chooseFromContextMenu(activity, 0, 1);
        phoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onRequestPermissionsResult(RingtoneManager.TYPE_RINGTONE, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[]{ PackageManager.PERMISSION_GRANTED });
        assertEquals("This device cannot make calls, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        // None of the three refusals may add a media row.
        assertEquals(0, host.mediaStore.rows.size());
    }

    @Test
    public void shareSendsTheTrackWithArtistAlbumAndYear() throws Exception
    {
        // Artist, album and year are appended in brackets after the title, separated by commas.
        AudioItem item = new AudioItem("song.wav", "Song", "", AudioItem.Source.ASSET);
        item.artist = "Band";
        item.album = "Album";
        item.year = "2001";
        host.savePlaylist(item);
        start();
        Host.chooseFromContextMenu(activity, 0, 4);
        assertEquals("Listening to Song (Band, Album, 2001)", sharedText());
    }

    @Test
    public void theShareItemUsesThePlayingTrackElseTheSelectedRowElseTheScreensName()
    {
        // With nothing playing, share names the selected row: Low Tone (row 0) at first, and
        // Middle Tone after row 1 is clicked.
        start();
        Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Low Tone", sharedText());

        ((android.support.v7.widget.RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.run();
        toolbar.getMenu().performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Middle Tone", sharedText());

        // Only a toast results while no track is playing.
        toolbar.getMenu().performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // A LOADING status and a null service playlist leave the new activity without rows, so
        // share falls back to the screen's name.
        host.app.getSharedPreferences("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        host.service(AudioService.class).setPlaylist(null);
        activity = Robolectric.buildActivity(Audio437032.class).setup().get();
        ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Ringtones", sharedText());
    }
}
