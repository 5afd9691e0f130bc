/*
 * Holds at most one MediaPlayer and one Playlist; play releases the old player, sets the source
 * and prepares asynchronously, and onPrepared, onCompletion and onError drive the rest. State
 * lives in this service, is mirrored into the playlist and is broadcast on each change. A play
 * request for a playlist it does not hold sends the request's PendingIntent to load it, and the
 * playlist manager's callbacks hand the result over through the static weak reference to the
 * running instance, on the main thread.
 */
package com.prisatec.onepieceringtonesfree;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with MediaPlayer: an asset from the playlist's folder, a track
 * whose download the audio cache holds from its file, anything else by its URL. Screens bind it
 * through ServiceBinder and start it with the play, pause, stop, previous and next actions; it
 * reports its state as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Loading until the first track is asked for.
     */
    public enum PlaybackState { Loading, Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.prisatec.onepieceringtonesfree.audio.action.";
    private static final String BROADCAST_PREFIX = "com.prisatec.onepieceringtonesfree.broadcast.";
    private static final String EXTRA_PREFIX = "com.prisatec.onepieceringtonesfree.extra.";

    /**
     * Weak so the static hand-over reaches the live service without keeping a destroyed one in
     * memory.
     */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /** Where the next track starts, in milliseconds; used once. */
    int startPosition;
    /**
     * When set, a new playlist starts playing its current track at once.
     */
    private boolean autoplay;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Loading;
    private MediaPlayer player;
    /**
     * True when the current track plays from a downloaded file rather than its URL.
     */
    private boolean playingFromFile;
    /**
     * Id of the playlist waited for after a load request, with pendingIndex the track to start
     * once it arrives.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    /**
     * Main-thread handler, so hand-overs from other threads change fields on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = new WeakReference<>(this);
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // Cleared only if it still points here, so a newer instance created meanwhile keeps its
        // entry.
        if (running.get() == this) running = new WeakReference<>(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A new ServiceBinder is made for each bind, with this service.
        return new ServiceBinder<>(this);
    }

    String playAction() { return ACTION_PREFIX + "PLAY"; }

    String pauseAction() { return ACTION_PREFIX + "PAUSE"; }

    String stopAction() { return ACTION_PREFIX + "STOP"; }

    String prevAction() { return ACTION_PREFIX + "PREVIOUS"; }

    String nextAction() { return ACTION_PREFIX + "NEXT"; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent matches no action and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (playAction().equals(action))
        {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
            {
                // The track belongs to a playlist this service does not hold: load it first, and
                // play once onPlaylistLoaded hands it over.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                try
                {
                    if (loadIntent != null) loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    pendingPlaylistId = null;
                }
            }
            else if (state == PlaybackState.Paused && (index == -1 || (playlist != null && playlist.isCurrent(index))))
            {
                resume();
            }
            else if (playlist != null)
            {
                // Without an index it replays the current track, or the first when none is current
                // (-1 becomes 0).
                play(index != -1 ? index : Math.max(playlist.currentIndex(), 0));
            }
        }
        else if (pauseAction().equals(action))
        {
            pause();
        }
        else if (stopAction().equals(action))
        {
            stop();
        }
        else if (prevAction().equals(action))
        {
            if (playlist != null)
            {
                // previous moves the playlist's index, and play starts whatever it lands on.
                playlist.previous();
                play(playlist.currentIndex());
            }
        }
        else if (nextAction().equals(action))
        {
            // When advance gives false, nothing changes.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) play(playlist.currentIndex());
        }
        // Not sticky: if the system kills the service it is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * The playlist manager loaded a playlist from its file.
     */
    static void onPlaylistLoaded(Playlist playlist)
    {
        handOver(playlist);
    }

    /**
     * The playlist manager expanded a playlist from the resource arrays.
     */
    static void onPlaylistExpanded(Playlist playlist)
    {
        handOver(playlist);
    }

    /**
     * Gives the running service a playlist with the id that it holds or waits for. Called on the
     * manager's thread, so the service takes it on its own.
     */
    private static void handOver(final Playlist newPlaylist)
    {
        final AudioService service = running.get();
        if (service == null || newPlaylist == null) return;
        service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The awaited playlist replaces the current one and starts at the remembered
                // index.
                if (newPlaylist.id != null && newPlaylist.id.equals(service.pendingPlaylistId))
                {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(newPlaylist);
                    service.play(service.pendingIndex);
                }
                else if (newPlaylist.matches(service.playlist))
                {
                    // A playlist matching the held one takes its place without interrupting play,
                    // keeping the current index when valid in the new list and the playback state.
                    int index = service.playlist.currentIndex();
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setIndex(index);
                    newPlaylist.state = service.state;
                    service.playlist = newPlaylist;
                }
            }
        });
    }

    Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Takes the playlist; with autoplay set, its current track starts.
     */
    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The playlist's state is brought in line with the service's before anything plays.
        if (playlist != null) playlist.state = state;
        if (autoplay && playlist != null && playlist.currentIndex() != -1) play(playlist.currentIndex());
    }

    void setAutoplay(boolean autoplay)
    {
        this.autoplay = autoplay;
    }

    void setRepeat(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    Playlist.PlaylistOrder defaultOrder()
    {
        return Playlist.PlaylistOrder.SEQUENTIAL;
    }

    Playlist.RepeatMode defaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    PlaybackState getState()
    {
        return state;
    }

    AudioItem getItem()
    {
        return playlist != null ? playlist.currentItem() : null;
    }

    String getTitle()
    {
        AudioItem item = getItem();
        return item != null && item.title != null ? item.title : "";
    }

    boolean hasTrack()
    {
        // A preparing player is left out, so position and duration read -1 until it is prepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    boolean isLoading()
    {
        return state == PlaybackState.Loading;
    }

    boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    /**
     * A remote track played by its URL, not from an asset or a downloaded file.
     */
    boolean isStreaming()
    {
        AudioItem item = getItem();
        return hasTrack() && item != null && !item.isAsset() && !playingFromFile;
    }

    int getPosition()
    {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    int getDuration()
    {
        return hasTrack() ? player.getDuration() : -1;
    }

    void seekTo(int millis)
    {
        if (hasTrack())
        {
            player.seekTo(millis);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void play(int index)
    {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) return;
        // The index is set first so the current item read by getTitle for the now-playing
        // broadcast is this track.
        playlist.setIndex(index);
        // The old player is released first so there is never more than one.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            String cachedPath = downloadedPath(item.url);
            playingFromFile = cachedPath != null;
            if (item.isAsset())
            {
                String folder = playlist.folder;
                // Example: folder "tracks" and url "a.mp3" open "tracks/a.mp3"; a null or empty
                // folder opens "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else
            {
                // A finished download plays from its file; anything else, including a cached file
                // since deleted, goes by URL.
                player.setDataSource(playingFromFile ? cachedPath : item.url);
            }
            // Preparing and the track change are announced before prepareAsync, so listeners hear
            // them before onPrepared reports Playing.
            setState(PlaybackState.Preparing);
            sendNowPlaying();
            broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // Any failure setting the source releases the player, sets Stopped and broadcasts
            // ERROR with the message, or the exception's text when it has none.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * The file of a finished download of the url in the shared audio cache, else null.
     */
    private static String downloadedPath(String url)
    {
        // Looks in the cache registered under audio_cache.dat, if any.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        String path = cache != null && cache.isCached(url) ? cache.getItemPath(url) : null;
        // Only a merged record whose file still exists counts.
        return path != null && new File(path).exists() ? path : null;
    }

    private void resume()
    {
        // Does nothing unless paused with a player, so a stray resume cannot start a stopped or
        // preparing track.
        if (player != null && state == PlaybackState.Paused)
        {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause()
    {
        if (player != null && state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the service, and onDestroy then clears the running reference.
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        if (startPosition > 0) mediaPlayer.seekTo(startPosition);
        // Reset so the start position applies to one track only.
        startPosition = 0;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The next track by the playlist's order and repeat mode, or a stop past the end.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
            play(playlist.currentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message)
    {
        // Releasing first leaves no player, so hasTrack is false and position and duration read
        // -1.
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null) playlist.state = newState;
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // The player type is sent as an enum ordinal, so receivers must read it with the same enum
        // order.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PodcastPreferences.getPlayerType(this).ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlaying()
    {
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTitle());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
