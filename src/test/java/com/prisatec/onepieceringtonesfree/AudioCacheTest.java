/*
 * Robolectric tests of the audio cache service, the downloader and the Audio437032 screen's cache
 * menu, run against a local HTTP server. Host stands in for the system: it keeps one instance of
 * each service and delivers started intents, and its record lists collect local broadcasts. A
 * typical test sends an action intent, lets Host run the queued work, and then checks the cache
 * record, the file on disk and the broadcasts. Work done on other threads is awaited with
 * Host.waitFor.
 */
package com.prisatec.onepieceringtonesfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

/**
 * The audio cache: downloads, deletes, cache files and the screen's part.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Prefix of the cache's action and broadcast names, e.g. CACHE + "broadcast.DOWNLOADED".
     */
    private static final String CACHE = "com.prisatec.onepieceringtonesfree.AudioCache.";

    private final Host host = new Host();
    /**
     * The same service instance that Host delivers intents to, so its records show the effect of
     * each delivery.
     */
    private final AudioCacheService cache = host.service(AudioCacheService.class);
    private HttpServer server;
    private byte[] tone;
    private String toneUrl;

    @Before
    public void startServer() throws Exception
    {
        // The bundled tone is both the body served for audio requests and the bytes a download
        // must reproduce.
        try (InputStream in = host.app.getAssets().open("middle_tone.wav"))
        {
            tone = in.readAllBytes();
        }
        // Port 0 lets the system pick a free port on the loopback address; url() reads that port
        // back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .html get a small HTML page labelled text/html, which a download
            // must treat as an error; every other path gets the tone as audio/x-wav.
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = page ? "<html></html>".getBytes() : tone;
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/x-wav");
            // The exact body length is sent, so the client knows where the body ends.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        toneUrl = url("/tone.wav");
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String name, String uri)
    {
        Intent intent = new Intent(CACHE + "action." + name, null, host.app, AudioCacheService.class);
        // Actions on one track carry its URL; SAVE_CACHE and LOAD_CACHE pass null.
        if (uri != null) intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        return intent;
    }

    private void download(String uri)
    {
        // Host.run also delivers any intents the service starts in turn, so the download has
        // finished when this returns.
        host.deliver(action("DOWNLOAD", uri));
        host.run();
    }

    private static MenuItemAt item(int group, int position)
    {
        return new MenuItemAt(group, position);
    }

    /**
     * A context-menu entry of the given group for a row.
     */
    private static class MenuItemAt extends RoboMenuItem
    {
        MenuItemAt(int group, int position)
        {
            // The item id is the row position, and the group id selects what the screen does with
            // that row.
            super(position);
            setGroupId(group);
        }
    }

    @Test
    public void aDownloadIsStoredRecordedAndBroadcastAndASecondOneIsAlreadyInTheCache() throws Exception
    {
        // The recorders are registered before the first download so that no broadcast is missed.
        List<Intent> downloaded = host.record(CACHE + "broadcast.DOWNLOADED");
        List<Intent> already = host.record(CACHE + "broadcast.ALREADY_IN_CACHE");
        download(toneUrl);

        CacheItem item = cache.getItem(toneUrl);
        assertEquals(CacheItem.DownloadState.DOWNLOADED, item.state);
        assertTrue(item.merged);
        // The stored file must hold exactly the bytes that were served.
        assertArrayEquals(tone, Files.readAllBytes(new File(item.filePath).toPath()));
        assertEquals(1, downloaded.size());

        // A second request for the same URL is answered from the record: one ALREADY_IN_CACHE
        // broadcast naming the stored path, and the service is no longer in the foreground.
        download(toneUrl);
        assertEquals(1, already.size());
        assertEquals(item.filePath, already.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerOrADeadServerIsAnError() throws Exception
    {
        List<Intent> errors = host.record(CACHE + "broadcast.ERROR");
        // The server answers .html paths with a page instead of audio.
        download(url("/page.html"));
        assertEquals(CacheItem.DownloadState.ERROR, cache.getItem(url("/page.html")).state);

        // Binding a free port and closing it gives an address where nothing listens, so the
        // connection is refused.
        ServerSocket dead = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String deadUrl = "http://127.0.0.1:" + dead.getLocalPort() + "/tone.wav";
        dead.close();
        download(deadUrl);
        assertEquals(CacheItem.DownloadState.ERROR, cache.getItem(deadUrl).state);
        assertEquals(2, errors.size());
        // A failed download leaves no file at the item's path.
        assertFalse(new File(cache.getItemPath(deadUrl)).exists());
    }

    @Test
    public void cancelStopsADownload()
    {
        // Delivered without run(), so the download is still waiting when the cancel arrives.
        host.deliver(action("DOWNLOAD", toneUrl));
        Intent cancel = new Intent("com.prisatec.onepieceringtonesfree.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        cancel.putExtra(AudioCacheService.EXTRA_FROM_URI, toneUrl);
        // The cancel is stamped one millisecond past the current time, after the download request.
        cancel.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis() + 1);
        host.deliver(cancel);
        // Running the queue afterwards finds the download cancelled: the state is CANCELLED and no
        // file is written.
        host.run();
        assertEquals(CacheItem.DownloadState.CANCELLED, cache.getItem(toneUrl).state);
        assertFalse(new File(cache.getItemPath(toneUrl)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheRecord() throws Exception
    {
        download(toneUrl);
        File file = new File(cache.getItemPath(toneUrl));
        // Registered after the download, so only the delete's broadcast is counted.
        List<Intent> deleted = host.record(CACHE + "broadcast.DELETED");
        host.deliver(action("DELETE", toneUrl));
        // The delete finishes off the main thread, so the test waits for its broadcast.
        Host.waitFor(() -> deleted.size() == 1);
        assertFalse(file.exists());
        assertFalse(cache.getItem(toneUrl).merged);
        // Deleting resets the record to READY and clears merged, as before any download.
        assertEquals(CacheItem.DownloadState.READY, cache.getItem(toneUrl).state);
    }

    @Test
    public void saveThenLoadGivesTheSameRecords() throws Exception
    {
        // Switches the service to a named cache file before anything is downloaded into it.
        cache.switchToFile("audio_cache.dat", false);
        host.run();
        download(toneUrl);
        // The JSON of the current records is the reference for the save and load round trip.
        String before = cache.currentCache.toJson();
        host.deliver(action("SAVE_CACHE", null));
        host.run();
        // The registry entry for the file is set to null before the load, and the load's result is
        // then looked up under the same name.
        AudioCacheService.registerCache("audio_cache.dat", null);

        host.deliver(action("LOAD_CACHE", null).putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat"));
        host.run();
        AudioCacheMap loaded = AudioCacheService.getCache("audio_cache.dat");
        assertEquals(before, loaded.toJson());
        // The loaded map is the very instance the service now uses, not merely an equal copy.
        assertTrue(loaded == cache.currentCache);
        // A non-zero notification id shows the saver ran as a foreground service.
        assertNotEquals(0, shadowOf(host.service(AudioCacheSaver.class)).getLastForegroundNotificationId());
    }

    @Test
    public void theScreensOwnCacheFileIsMergedThenDeletedAndAnotherCacheFileIsUpdated() throws Exception
    {
        // A cache record for the screen's own file: the tone at a local path, merged and
        // downloaded.
        AudioCacheMap own = new AudioCacheMap(null);
        own.setItemPath(toneUrl, "/music/tone.wav");
        own.setItemMerged(toneUrl, true);
        own.setStatus(toneUrl, CacheItem.DownloadState.DOWNLOADED);
        // Written as JSON into the app's private files (mode 0) under the screen's cache file
        // name.
        try (OutputStream out = host.app.openFileOutput("Audio437032_cache.dat", 0))
        {
            out.write(own.toJson().getBytes("UTF-8"));
        }
        // Starting the screen reads its own file and merges it into the shared audio_cache.dat.
        Robolectric.buildActivity(Audio437032.class).setup();
        host.run();
        assertEquals("audio_cache.dat", cache.currentFile);
        assertTrue(cache.getItem(toneUrl).merged);
        // The screen's file is deleted on another thread and is then recorded as not found.
        Host.waitFor(() -> !host.app.getFileStreamPath("Audio437032_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio437032_cache.dat"));

        // Second part: a download sent straight to FileDownloader with its own target path and a
        // different cache file name.
        String other = url("/other.wav");
        Intent request = new Intent(host.app, FileDownloader.class);
        request.putExtra(AudioCacheService.EXTRA_FROM_URI, other);
        request.putExtra(AudioCacheService.EXTRA_TO_PATH, new File(host.app.getFilesDir(), "other.wav").getPath());
        request.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, "other_cache.dat");
        List<Intent> downloaded = host.record(CACHE + "broadcast.DOWNLOADED");
        host.deliver(request);
        host.run();
        // The record lands in other_cache.dat, marked downloaded and merged, while the service's
        // current cache never gets the URL.
        CacheItem marked = AudioCacheLoader.read(host.app, "other_cache.dat").getItem(other);
        assertEquals(CacheItem.DownloadState.DOWNLOADED, marked.state);
        assertTrue(marked.merged);
        assertEquals(1, downloaded.size());
        assertFalse(cache.hasItem(other));
        // AudioCacheUpdater also ran as a foreground service.
        assertNotEquals(0, shadowOf(host.service(AudioCacheUpdater.class)).getLastForegroundNotificationId());
    }

    @Test
    public void group11DownloadsThenPlaysTheTrackFromItsFile() throws Exception
    {
        // The screen loads this one-item playlist, so row 0 is the remote tone.
        host.savePlaylist(new AudioItem(toneUrl, "Remote Tone", "", AudioItem.Source.URL));
        Audio437032 activity = Robolectric.buildActivity(Audio437032.class).setup().get();
        host.run();
        // Group 11 on row 0: the run that follows downloads the track and starts playing it.
        activity.onContextItemSelected(item(11, 0));
        host.run();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Remote Tone", player.getTitle());
        // isStreaming is false, so the player reads the downloaded file rather than the URL.
        assertFalse(player.isStreaming());

        // The player sits at 500 ms and the cache holds 700 ms; group 18 must reset the saved
        // position to 0.
        player.seekTo(500);
        cache.savePosition(toneUrl, 700);
        activity.onContextItemSelected(item(18, 0));
        assertEquals(0, cache.getItem(toneUrl).position);

        File file = new File(cache.getItemPath(toneUrl));
        // Group 19 deletes the download; the delete finishes on another thread and puts the record
        // back to READY.
        activity.onContextItemSelected(item(19, 0));
        Host.waitFor(() -> cache.getItem(toneUrl).state == CacheItem.DownloadState.READY);
        assertFalse(file.exists());
    }

    @Test
    public void group13CancelsAQueuedDownload() throws Exception
    {
        host.savePlaylist(new AudioItem(toneUrl, "Remote Tone", "", AudioItem.Source.URL));
        Audio437032 activity = Robolectric.buildActivity(Audio437032.class).setup().get();
        host.run();
        // Queues the download as a started intent without delivering it.
        cache.downloadFile(toneUrl);
        activity.onContextItemSelected(item(13, 0));
        // the cancel reaches the downloader while the download waits in its queue
        Intent download = shadowOf(host.app).getNextStartedService();
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(toneUrl, cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals("audio_cache.dat", cancel.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        host.deliver(cancel);
        // The download is delivered only after the cancel, and must end CANCELLED.
        host.deliver(download);
        assertEquals(CacheItem.DownloadState.CANCELLED, cache.getItem(toneUrl).state);
    }

    @Test
    public void theSyncUnmergesGoneFilesMergesDownloadsAndStopsOtherRowsPlaying() throws Exception
    {
        // Starting the screen loads its rows and the shared cache.
        ActivityController<Audio437032> controller = Robolectric.buildActivity(Audio437032.class).setup();
        host.run();
        File present = new File(host.app.getFilesDir(), "present.wav");
        Files.write(present.toPath(), tone);
        // Three rows are set up for the sync: low_tone is merged but points at a missing file,
        // middle_tone is downloaded to a file that exists, and high_tone is marked as playing.
        cache.currentCache.setItemPath("low_tone.wav", "/gone.wav");
        cache.setItemMerged("low_tone.wav", true);
        cache.currentCache.setItemPath("middle_tone.wav", present.getPath());
        cache.setStatus("middle_tone.wav", CacheItem.DownloadState.DOWNLOADED);
        cache.setStatus("high_tone.wav", CacheItem.DownloadState.PLAYING);

        // Stopping the screen and starting it again runs the sync.
        controller.stop().start();
        // The sync runs off the main thread: it stops the playing row, unmerges low_tone because
        // its file is missing, and merges middle_tone because its file is present.
        Host.waitFor(() -> cache.getItem("high_tone.wav").state == CacheItem.DownloadState.STOPPED);
        assertFalse(cache.getItem("low_tone.wav").merged);
        assertTrue(cache.getItem("middle_tone.wav").merged);
    }
}
