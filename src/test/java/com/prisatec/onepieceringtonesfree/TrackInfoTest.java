/*
 * Opens the track info dialog from row 0's context menu (item 0) and checks what it shows for an
 * asset and for a live stream, whose status page comes from a local HttpServer. The lookup runs as
 * an AsyncTask behind a ProgressDialog. The tests either pause its executor or poll with
 * Host.waitFor until the info dialog's title view exists. Hidden sections are read as null through
 * field. The last test cancels the progress dialog and checks that a late answer shows nothing.
 */
package com.prisatec.onepieceringtonesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Track info from a row's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private final Host host = new Host();
    private HttpServer server;
    /**
     * Delay before the server answers; it stays 0 unless a test sets it before the request
     * arrives.
     */
    private long delayMillis;
    private ActivityController<Audio437032> controller;

    /**
     * Stops any server the test started, so its port and thread do not outlive the test.
     */
    @After
    public void stopServer()
    {
        if (server != null) server.stop(0);
    }

    private Audio437032 start()
    {
        controller = Robolectric.buildActivity(Audio437032.class).setup();
        host.run();
        return controller.get();
    }

    /**
     * A stream row whose server answers 7.html with the given page.
     */
    private AudioItem stationServing(String page) throws Exception
    {
        // Port 0 lets the system pick a free port, and the item's URL is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served while the item points at /stream, so the lookup must request
        // 7.html on the stream's host and port.
        server.createContext("/7.html", exchange -> {
            try
            {
                // Holds the answer back by delayMillis, so a test can cancel while the request is
                // still open.
                Thread.sleep(delayMillis);
            }
            catch (InterruptedException ignored)
            {
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "Station", "A live stream", AudioItem.Source.STREAM);
    }

    private static String field(Dialog dialog, int id)
    {
        TextView view = (TextView)dialog.findViewById(id);
        // A view that is not VISIBLE reads as null, so assertNull means the section is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private Dialog infoDialog() throws InterruptedException
    {
        // The progress dialog is also the latest dialog during the lookup; waiting for title_text
        // skips past it.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void anAssetRowShowsProgressThenTitleAndDescriptionWithEmptySectionsHidden() throws Exception
    {
        Audio437032 activity = start();
        // A paused executor keeps the lookup from running until runAll, so the progress dialog can
        // be checked and the activity recreated mid-lookup.
        PausedExecutorService lookups = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        Host.chooseFromContextMenu(activity, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // A rotation during the lookup, before the playlist is loaded again, starts it over; the
        // progress dialog is restored as Android does it, which Robolectric leaves to the test.
        controller.recreate();
        controller.get().showDialog(shadowOf(activity).getLastShownDialogId());
        host.run();
        lookups.runAll();

        Dialog dialog = infoDialog();
        assertEquals("Low Tone", field(dialog, R.id.title_text));
        assertEquals("A short low beep", field(dialog, R.id.description_text));
        assertNull(field(dialog, R.id.artist_text));
        assertNull(field(dialog, R.id.shoutcast_text));
        // With no year, the heading is hidden too, not only its text.
        assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());

        // A second rotation must rebuild the info dialog with the same text.
        controller.recreate();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertEquals("Low Tone", field(restored, R.id.title_text));
        assertEquals("A short low beep", field(restored, R.id.description_text));
    }

    @Test
    public void aStreamShowsItsStationDataAndTheSongUnderTheTitle() throws Exception
    {
        // The status line splits on commas: 5 listeners, 1 for online, 9 peak, 100 maximum, 4
        // unique and 128 kbps. Everything after the sixth comma is the song, including the comma
        // inside "A Song, Live".
        host.savePlaylist(stationServing("<html><body>5,1,9,100,4,128,Some Band - A Song, Live</body></html>"));
        Host.chooseFromContextMenu(start(), 0, 0);

        Dialog dialog = infoDialog();
        // The title joins the station name and the song with a blank line, using the platform's
        // line separator.
        String eol = System.getProperty("line.separator");
        assertEquals("Station" + eol + eol + "Some Band - A Song, Live", field(dialog, R.id.title_text));
        assertEquals("Station is online" + eol + "Listeners: 5 (4 unique)" + eol + "Peak listeners: 9" + eol
                + "Maximum listeners: 100" + eol + "Bitrate: 128 kbps", field(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aPageInAnotherFormatShowsNoStationSection() throws Exception
    {
        host.savePlaylist(stationServing("<html><body>Not a status line</body></html>"));
        Host.chooseFromContextMenu(start(), 0, 0);

        Dialog dialog = infoDialog();
        // A page that does not parse leaves only the station name in the title.
        assertEquals("Station", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception
    {
        // The answer is delayed so the lookup is still waiting when the dialog is cancelled.
        delayMillis = 300;
        host.savePlaylist(stationServing("<html><body>5,1,9,100,4,128,A Song</body></html>"));
        Audio437032 activity = start();
        Host.chooseFromContextMenu(activity, 0, 0);
        // Kept before cancelling, because the activity sets infoTask to null once it is cancelled.
        TrackInfoTask task = activity.infoTask;
        ShadowDialog.getLatestDialog().cancel();
        Host.waitFor(() -> activity.infoTask == null);
        assertTrue(task.isCancelled());
        // Sleeping past the 300 ms delay and then idling the main looper gives a late answer time
        // to arrive and be posted; it still must not show the dialog.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.showingTrackInfo);
    }
}
