/*
 * Tests the player screen Audio437032 against the AudioService the Host provides: row taps, play,
 * pause, stop, next and previous, seeking, shuffle and repeat, track ends, the AutoPlayTrack
 * extra, and keeping playback through refresh, recreate and rotation. start, click and tapRow each
 * give the Host a turn after acting, so the service's state has settled before the assertions read
 * it. Each test starts from a new instance, so the Host, the service and the stored settings begin
 * fresh.
 */
package com.prisatec.onepieceringtonesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashSet;

/**
 * The player and its controls, and the autoplay extra of the starting intent.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
    /**
     * JUnit creates a new instance for every test method, so each test gets its own Host.
     */
    private final Host host = new Host();
    /**
     * Field initializers run in order, so host exists before this line asks it for the service.
     */
    private final AudioService service = host.service(AudioService.class);
    private Audio437032 activity;

    /**
     * The activity is kept in a field for the helpers below; a null intent is a plain launch
     * without extras.
     */
    private Audio437032 start(Intent intent)
    {
        activity = Robolectric.buildActivity(Audio437032.class, intent).setup().get();
        host.run();
        return activity;
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * getChildAt counts only attached row views, which equals the adapter position here because
     * all three tracks fit on screen.
     */
    private void tapRow(int position)
    {
        ((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(position).performClick();
        host.run();
    }

    /**
     * INVISIBLE and GONE both count as not shown.
     */
    private boolean shown(int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aTapOnARowPlaysItAndTheControlsFollow()
    {
        start(null);
        tapRow(1);
        assertTrue(service.isPlaying());
        assertEquals("Middle Tone", service.getTitle());
        assertEquals("Middle Tone", PlaylistTest.text(activity, R.id.track_title));
        // The total time is formatted as minutes and two-digit seconds.
        assertEquals("0:01", PlaylistTest.text(activity, R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void pauseBlinksTheTimePlayResumesAndStopFromButtonAndMenuStops()
    {
        start(null);
        tapRow(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // 600 ms of looper time brings the blinking time of a paused track to its hidden phase,
        // which is INVISIBLE rather than GONE, so the layout keeps its place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.time_current));

        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play));

        tapRow(2);
        ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.stop, 0);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void nextAndPreviousGoThroughTheServiceWhileItPlaysThisListElseMoveTheSelection()
    {
        start(null);
        tapRow(1);
        click(R.id.next);
        assertEquals("High Tone", service.getTitle());
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals("Middle Tone", service.getTitle());

        // Keeps the screen's playlist before the service is given another one. After that, next no
        // longer reaches the service, whose title stays empty, and it only moves the screen's
        // selection from index 1 to 2.
        Playlist mine = service.getPlaylist();
        service.setPlaylist(new Playlist.PlaylistBuilder("other", null).build());
        click(R.id.next);
        assertEquals(2, mine.currentIndex());
        assertEquals("", service.getTitle());
    }

    @Test
    public void withoutAPlaylistNextGivesAnErrorToast()
    {
        // A LOADING status stored in the manager's preferences makes the new screen wait for a
        // load, and no host.run() follows, so no playlist exists when next is pressed.
        host.app.getSharedPreferences("com.prisatec.onepieceringtonesfree.Audio437032.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        activity = Robolectric.buildActivity(Audio437032.class).setup().get();
        activity.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aUsersSeekMovesTheService()
    {
        start(null);
        tapRow(0);
        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. 500 ms
        // shows as "0:00" because only whole seconds are displayed.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, service.getPosition());
        assertEquals("0:00", PlaylistTest.text(activity, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatToggleWithAToastAreStoredAndTheServiceFollows()
    {
        start(null);
        tapRow(0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylist().order);
        // Each click advances the repeat mode: the first one turns on repeating the current track,
        // and the second (below) turns on repeating all tracks.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

        // A second screen built without extras must get the shuffle and repeat modes from storage.
        // onPrepareOptionsMenu is called directly so the checked states are set before they are
        // read.
        Audio437032 restarted = Robolectric.buildActivity(Audio437032.class).setup().get();
        host.run();
        Toolbar toolbar = (Toolbar)restarted.findViewById(R.id.toolbar);
        restarted.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());

        // Choosing from the submenu reaches the service at once, and the assertion follows without
        // host.run().
        toolbar.getMenu().findItem(R.id.repeat_mode).getSubMenu().performIdentifierAction(R.id.repeat_mode_off, 0);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
    }

    @Test
    public void theTrackPlaysOnThroughARefreshAndARecreate()
    {
        ActivityController<Audio437032> controller = Robolectric.buildActivity(Audio437032.class).setup();
        activity = controller.get();
        host.run();
        tapRow(2);
        ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        host.run();
        assertEquals("High Tone", service.getTitle());
        assertEquals(2, service.getPlaylist().currentIndex());

        // recreate() destroys the activity and builds it again from saved state. The service plays
        // on, so the new screen shows the title and the pause button.
        controller.recreate();
        activity = controller.get();
        host.run();
        assertEquals("High Tone", PlaylistTest.text(activity, R.id.track_title));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnStart()
    {
        // The extra holds a track index: 2 is the third row, High Tone.
        Intent intent = new Intent(host.app, Audio437032.class).putExtra("AutoPlayTrack", 2);
        ActivityController<Audio437032> controller = Robolectric.buildActivity(Audio437032.class, intent).setup();
        activity = controller.get();
        host.run();
        assertTrue(service.isPlaying());
        assertEquals("High Tone", service.getTitle());

        // A rotation while it plays does not start it over. On a phone the player's binding comes
        // through the system and may reach the new screen after the playlist manager's answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Bundle state = new Bundle();
        // Tears the old screen down in the order the system uses, saving its state first.
        controller.pause().saveInstanceState(state).stop().destroy();
        // The new screen is created and started but not resumed. The manager's load is then run
        // directly and its local broadcasts flushed through the private executePendingBroadcasts
        // before host.run(), so the playlist answer comes before the player binding.
        Robolectric.buildActivity(Audio437032.class, intent).create(state).start();
        host.service(Audio437032_PlaylistManager.class).onHandleIntent(
                Audio437032_PlaylistManager.createLoadIntent(host.app, "Audio437032_playlist.json"));
        ReflectionHelpers.callInstanceMethod(LocalBroadcastManager.getInstance(host.app), "executePendingBroadcasts");
        host.run();
        assertTrue(service.getPosition() >= 500);
    }

    @Test
    public void aTrackEndAdvancesByTheRepeatMode()
    {
        start(null);
        tapRow(2);
        // 1100 ms takes the last track past its end; with repeat off, the end of the last track
        // stops playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        service.setRepeat(Playlist.RepeatMode.ALL_TRACKS);
        // With all tracks repeating, the end of the last track wraps to index 0, Low Tone.
        tapRow(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Low Tone", service.getTitle());

        service.setRepeat(Playlist.RepeatMode.ONE_TRACK);
        // Repeating one track plays Low Tone again after its end instead of moving on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Low Tone", service.getTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void previousStaysAtTheFirstTrackUnlessRepeatingAllAndAShuffleHoldsEveryTrackOnce()
    {
        start(null);
        Playlist playlist = service.getPlaylist();
        // At index 0 with repeat off, previous() returns false and stays; with all tracks
        // repeating it wraps to the last index, 2.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.currentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.currentIndex());

        playlist.shuffle();
        // Equal sets together with a size of 3 show the shuffle is a permutation: no index missing
        // and none twice.
        assertEquals(new HashSet<>(java.util.Arrays.asList(0, 1, 2)), new HashSet<>(playlist.shuffledItems));
        assertEquals(3, playlist.shuffledItems.size());
    }

    @Test
    public void aBroadcastAboutAnotherPlaylistIsIgnored()
    {
        start(null);
        Playlist other = new Playlist.PlaylistBuilder("other", null).build();
        service.setPlaylist(other);
        // A state broadcast saying Playing arrives while the service holds another playlist, so
        // the screen must keep showing play, not pause.
        Intent playing = new Intent("com.prisatec.onepieceringtonesfree.broadcast.STATE_CHANGED");
        playing.addCategory(Intent.CATEGORY_DEFAULT);
        playing.putExtra("com.prisatec.onepieceringtonesfree.extra.STATE", "Playing");
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(playing);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(R.id.play));
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }
}
