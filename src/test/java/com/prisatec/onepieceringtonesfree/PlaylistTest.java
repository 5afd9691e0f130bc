/*
 * Tests the first start, the track list and Audio437032_PlaylistManager's expand, save, load and
 * cancel actions. The manager is driven by explicit intents built from the MANAGER action prefix
 * and the EXTRA key prefix and delivered through the Host. Results are read back from the static
 * current playlist, the status kept in preferences, the saved JSON file, and broadcasts recorded
 * by the Host. expandAndSave writes the file that the load tests then age, delete or read.
 */
package com.prisatec.onepieceringtonesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The start, the track list and the playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * The trailing dot lets action and broadcast names be appended; without the dot, the prefix is
     * also the name of the manager's preferences file.
     */
    private static final String MANAGER = "com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager.";
    private static final String EXTRA = "com.prisatec.onepieceringtonesfree.PlaylistManager.extra.";
    /**
     * Saved in the app's files directory, where the tests look for it and change it.
     */
    private static final String FILE = "Audio437032_playlist.json";

    private final Host host = new Host();

    /**
     * Static so PlayerTest can read views with it too.
     */
    static String text(Audio437032 activity, int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartExpandsTheArraysShowsOneRowPerTrackAndSavesTheList()
    {
        Audio437032 activity = Robolectric.buildActivity(Audio437032.class).setup().get();
        host.run();

        assertEquals("Ringtones", ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        // One row per entry of the track arrays, three in all.
        assertEquals(3, list.getChildCount());
        assertEquals("Middle Tone", ((TextView)list.getChildAt(1).findViewById(R.id.row_title)).getText());
        assertEquals("A short middle beep", ((TextView)list.getChildAt(1).findViewById(R.id.row_description)).getText());
        assertEquals("No track selected", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertTrue(new File(host.app.getFilesDir(), FILE).exists());
        // After the first start, the manager's stored status shows the expanded list was written
        // to the file.
        assertEquals(PlaylistStatus.SAVED, Audio437032_PlaylistManager.readStatus(host.app));
    }

    /**
     * maxAge is in milliseconds; a saved list older than this is refused as stale.
     */
    private Intent load(long maxAge)
    {
        Intent intent = new Intent(MANAGER + "action.LOAD", null, host.app, Audio437032_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private Playlist expandAndSave()
    {
        // The expansion fills the current playlist, so a template with this id must be set first,
        // and the expanded result is then read back from the same place.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(host.app);
        template.id = "Audio437032/playlist_862000_731979_437032";
        Audio437032_PlaylistManager.setCurrentPlaylist(template.build());
        Intent expand = new Intent(MANAGER + "action.EXPAND", null, host.app, Audio437032_PlaylistManager.class);
        // Four parallel string arrays: entry i of each describes track i.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio437032_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio437032_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio437032_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio437032_track_types);
        expand.putExtra(EXTRA + "FILENAME", FILE);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        host.deliver(expand);
        return Audio437032_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * Rewrites only the first "timestamp" number in the saved JSON to age or date the file without
     * waiting; the pattern expects no space after the colon.
     */
    private void setSavedTimestamp(long timestamp) throws Exception
    {
        File file = new File(host.app.getFilesDir(), FILE);
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + timestamp).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void expandSaveThenLoadGivesBackAnEqualPlaylist()
    {
        Playlist expanded = expandAndSave();
        assertEquals(3, expanded.size());
        assertEquals(PlaylistStatus.SAVED, Audio437032_PlaylistManager.readStatus(host.app));

        host.deliver(load(60000));
        Playlist loaded = Audio437032_PlaylistManager.getCurrentPlaylist();
        // A different object that is equal by value shows the list came from the file and not from
        // memory.
        assertNotSame(expanded, loaded);
        assertEquals(expanded, loaded);
        assertEquals(PlaylistStatus.FRESH, Audio437032_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void loadRejectsStaleFutureAndMissingFilesAndStopsWhenCancelled() throws Exception
    {
        expandAndSave();
        List<Intent> notLoaded = host.record(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        List<Intent> errors = host.record(MANAGER + "broadcast.ERROR");

        // 120000 ms old against a limit of 60000 is STALE; an hour in the future is STALE too; a
        // deleted file is NOT_FOUND.
        setSavedTimestamp(System.currentTimeMillis() - 120000);
        host.deliver(load(60000));
        setSavedTimestamp(System.currentTimeMillis() + 3600000);
        host.deliver(load(60000));
        new File(host.app.getFilesDir(), FILE).delete();
        host.deliver(load(60000));
        assertEquals(3, notLoaded.size());
        assertEquals("STALE", notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("STALE", notLoaded.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", notLoaded.get(2).getStringExtra(EXTRA + "STATUS"));

        // A load with no filename or age extras gives ERROR_LOADING on the error broadcast.
        host.deliver(new Intent(MANAGER + "action.LOAD", null, host.app, Audio437032_PlaylistManager.class));
        assertEquals("ERROR_LOADING", errors.get(0).getStringExtra(EXTRA + "STATUS"));

        // After a CANCEL, the next load ends with CANCELLED_LOADING.
        host.deliver(new Intent(MANAGER + "action.CANCEL", null, host.app, Audio437032_PlaylistManager.class));
        host.deliver(load(0));
        assertEquals("CANCELLED_LOADING", errors.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void nextStartWithinADayLoadsTheSavedListAndRefreshReexpandsItWithTheSpinner()
    {
        // The first start expands and saves the list; the second, well within a day, must load it,
        // shown by exactly one PLAYLIST_LOADED broadcast.
        ActivityController<Audio437032> first = Robolectric.buildActivity(Audio437032.class).setup();
        host.run();
        first.stop().destroy();
        host.run();
        List<Intent> loaded = host.record(MANAGER + "broadcast.PLAYLIST_LOADED");
        Audio437032 activity = Robolectric.buildActivity(Audio437032.class).setup().get();
        host.run();
        assertEquals(1, loaded.size());
        assertEquals(3, ((RecyclerView)activity.findViewById(R.id.recycler)).getChildCount());

        Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        // The refresh spinner stays expanded until the Host runs the expansion, and it collapses
        // once the list is saved again.
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio437032_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void aRestartDuringAnExpansionKeepsTheRefreshSpinnerAndTheStatusText()
    {
        ActivityController<Audio437032> controller = Robolectric.buildActivity(Audio437032.class).setup();
        host.run();
        // Marks an expansion as running just before recreate, with no host.run(), so the new
        // screen must show the spinner and the placeholder title.
        host.app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        controller.recreate();
        Audio437032 activity = controller.get();

        MenuItem refresh = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("No track selected", text(activity, R.id.track_title));
    }
}
