/*
 * Keeps a track list with its cursor, play order and repeat rule, and moves the cursor for next
 * and previous. PlaylistBuilder makes a new list from resource arrays and PlaylistFile saves and
 * restores one as JSON; each has a volatile state that another thread can set to CANCELLED to stop
 * it at the next track or read. The shuffled order holds indices into items and is rebuilt
 * whenever its size no longer matches the list.
 */
package com.prisatec.onepieceringtonesfree;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of one screen with their play order, repeat mode and current position. Two playlists
 * are the same list when their ids match (matches); equals compares every field.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL is a person's next; COMPLETED is the end of a track, which repeats a track in
     * ONE_TRACK mode.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static long lastTouched;

    String id;
    PlaylistSource source = PlaylistSource.AUTOMATIC;
    String ownerClassName;
    String folder;
    String locale;
    String name;
    String extension;
    String region;
    PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    PlaylistBuilder.Kind kind = PlaylistBuilder.Kind.STANDARD;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * An index into items, not into the play order; it may be out of range, which currentIndex
     * reports as -1.
     */
    int position;
    ArrayList<AudioItem> items = new ArrayList<>();
    /** Indices into items in shuffled order. */
    ArrayList<Integer> shuffledItems;
    /**
     * Not stored in the JSON file, not copied by copy, and not compared by equals.
     */
    AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    Playlist()
    {
    }

    /**
     * Copies the loaded playlist's fields, so load must have filled the file's playlist first.
     */
    Playlist(PlaylistFile file, Context context)
    {
        copy(file.playlist, this);
    }

    /**
     * Marks the moment the playlists were last compared or handed on.
     */
    static void touch()
    {
        lastTouched = System.currentTimeMillis();
    }

    static boolean isExpandable(Context context)
    {
        return context.getResources().getBoolean(R.bool.playlist_is_expandable);
    }

    /**
     * Item and shuffle lists are copied into new lists so later adds or reshuffles on one playlist
     * leave the other alone; the AudioItem objects themselves are shared.
     */
    private static void copy(Playlist from, Playlist to)
    {
        to.id = from.id;
        to.source = from.source;
        to.ownerClassName = from.ownerClassName;
        to.folder = from.folder;
        to.locale = from.locale;
        to.name = from.name;
        to.extension = from.extension;
        to.region = from.region;
        to.order = from.order;
        to.kind = from.kind;
        to.repeatMode = from.repeatMode;
        to.position = from.position;
        to.items = new ArrayList<>(from.items);
        to.shuffledItems = from.shuffledItems != null ? new ArrayList<>(from.shuffledItems) : null;
    }

    /**
     * Identity check by id only, so a reloaded or edited copy of the same list still matches; two
     * lists with null ids match each other.
     */
    boolean matches(Playlist other)
    {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Playlist)) return false;
        Playlist other = (Playlist)o;
        // Covers every saved field but not the playback state, so a playing and a stopped copy
        // with the same tracks are equal.
        return ObjectUtils.equal(source, other.source) && ObjectUtils.equal(id, other.id)
                && ObjectUtils.equal(ownerClassName, other.ownerClassName) && ObjectUtils.equal(folder, other.folder)
                && ObjectUtils.equal(locale, other.locale) && ObjectUtils.equal(name, other.name)
                && ObjectUtils.equal(extension, other.extension) && ObjectUtils.equal(region, other.region)
                && order == other.order && kind == other.kind && repeatMode == other.repeatMode
                && position == other.position && ObjectUtils.equal(items, other.items)
                && ObjectUtils.equal(shuffledItems, other.shuffledItems);
    }

    @Override
    public int hashCode()
    {
        // Uses id alone, which stays consistent with equals because equal playlists always share
        // an id.
        return id != null ? id.hashCode() : 0;
    }

    int size()
    {
        return items.size();
    }

    boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUrl(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    void setIndex(int index)
    {
        // No range check; an invalid index is kept and then reads as no current track.
        position = index;
    }

    int currentIndex()
    {
        // Returns -1 for an empty list or a position past the end, such as position 5 in a 3-track
        // list.
        return isValidIndex(position) ? position : -1;
    }

    AudioItem currentItem()
    {
        return getItem(position);
    }

    boolean isCurrent(int index)
    {
        return isValidIndex(index) && index == position;
    }

    /**
     * A new random order holding every track once.
     */
    void shuffle()
    {
        shuffledItems = new ArrayList<>();
        // Fills 0 to size-1 before shuffling so each index appears exactly once.
        for (int i = 0; i < items.size(); i++) shuffledItems.add(i);
        Collections.shuffle(shuffledItems);
    }

    /**
     * The play order: the shuffled indices when shuffling, else the tracks in turn.
     */
    private ArrayList<Integer> playOrder()
    {
        if (order == PlaylistOrder.SHUFFLE)
        {
            // Reshuffles when no order exists yet or tracks were added or removed, since a stale
            // order could point past the list or miss tracks.
            if (shuffledItems == null || shuffledItems.size() != items.size()) shuffle();
            return shuffledItems;
        }
        // Sequential order is the identity list, such as [0, 1, 2] for three tracks.
        ArrayList<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) sequence.add(i);
        return sequence;
    }

    /**
     * Moves to the next track in play order. A finished track repeats in ONE_TRACK mode; past the
     * last track the list starts again in ALL_TRACKS mode and otherwise ends, which returns false
     * and leaves the position alone.
     */
    boolean advance(AdvanceReason reason)
    {
        if (items.isEmpty()) return false;
        // Stays on the same track and reports whether it is still a valid one.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) return isValidIndex(position);
        ArrayList<Integer> playOrder = playOrder();
        // A position missing from the play order gives indexOf -1, so place becomes 0 and the
        // first track in play order comes next.
        int place = playOrder.indexOf(position) + 1;
        // With three tracks in sequence at position 2, place is 3; ALL_TRACKS wraps to place 0 and
        // position 0, and any other mode returns false with position still 2.
        if (place >= playOrder.size())
        {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            place = 0;
        }
        position = playOrder.get(place);
        return true;
    }

    /**
     * Moves to the track before in play order; at the first track it goes to the last one in
     * ALL_TRACKS mode and otherwise stays.
     */
    boolean previous()
    {
        if (items.isEmpty()) return false;
        ArrayList<Integer> playOrder = playOrder();
        // As in advance, a position not in the order gives -1, so place -2 falls into the wrap
        // branch below.
        int place = playOrder.indexOf(position) - 1;
        if (place < 0)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                // In OFF or ONE_TRACK mode the cursor is pinned to the first track in play order
                // even when it was elsewhere, and false tells the caller it could not go back.
                position = playOrder.get(0);
                return false;
            }
            // In ALL_TRACKS mode the first track, place -1 with four tracks, goes to place 3, the
            // last one.
            place = playOrder.size() - 1;
        }
        position = playOrder.get(place);
        return true;
    }

    /**
     * Builds a playlist from the track resource arrays. The playlist manager runs it on its worker
     * thread, and cancel stops it between tracks.
     */
    public static class PlaylistBuilder
    {
        public enum Kind { STANDARD }

        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        String id;
        Kind kind = Kind.STANDARD;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        PlaylistOrder initialOrder = PlaylistOrder.SEQUENTIAL;
        RepeatMode initialRepeatMode = RepeatMode.OFF;
        String ownerClass;
        String locale;
        String name;
        String extension;
        /** The asset folder of the tracks; empty for the assets' root. */
        String folder = "";
        String region;
        /**
         * Read and written from different threads, so volatile keeps a cancel visible to the
         * running loop.
         */
        volatile State state = State.PENDING;
        /**
         * Accumulates across setTracks calls; build copies it, so the builder's list and the
         * playlist's stay separate.
         */
        private final ArrayList<AudioItem> items = new ArrayList<>();

        PlaylistBuilder(Context context)
        {
            // Takes the locale from the context's current configuration in its toString form, such
            // as en_US.
            this.locale = context.getResources().getConfiguration().locale.toString();
        }

        PlaylistBuilder(String id, String locale)
        {
            this.id = id;
            this.locale = locale;
        }

        /**
         * One track per file name, with the title, description and type at the same index.
         */
        PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Only a pending builder moves to RUNNING; a builder cancelled before this call adds
            // no tracks at all.
            if (state == State.PENDING) state = State.RUNNING;
            // The cancel flag is checked before each track, so a cancel part way through keeps the
            // tracks added so far.
            for (int i = 0; i < files.length && state != State.CANCELLED; i++)
            {
                // titles, descriptions and types must each be at least as long as files.
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
            }
            return this;
        }

        void cancel()
        {
            state = State.CANCELLED;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        Playlist build()
        {
            // A cancelled builder still returns a playlist holding whatever tracks were added;
            // isCancelled tells it apart.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.kind = kind;
            playlist.source = source;
            playlist.order = initialOrder;
            playlist.repeatMode = initialRepeatMode;
            playlist.ownerClassName = ownerClass;
            playlist.locale = locale;
            playlist.name = name;
            playlist.extension = extension;
            playlist.folder = folder;
            playlist.region = region;
            playlist.items = new ArrayList<>(items);
            // A shuffled start gets its random order here, so the first advance uses it instead of
            // creating one.
            if (initialOrder == PlaylistOrder.SHUFFLE) playlist.shuffle();
            // DONE never overwrites CANCELLED, so a cancel that raced the build stays visible.
            if (state != State.CANCELLED) state = State.DONE;
            return playlist;
        }
    }

    /**
     * A playlist as stored in the app's private files: JSON with the time it was written.
     */
    public static class PlaylistFile
    {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        /**
         * Set by load from the file's stored time; write stamps the current time instead of this
         * field.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistFile()
        {
        }

        PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it cannot
         * be read or parsed.
         */
        void load(Context context, String filename) throws IOException
        {
            if (state == State.PENDING) state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename))
            {
                byte[] buffer = new byte[8192];
                // Reads the whole file into memory in 8 KB steps, stopping early on cancel.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) bytes.write(buffer, 0, n);
            }
            // A cancelled load returns quietly, leaving playlist as it was and throwing nothing.
            if (isCancelled()) return;
            try
            {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                Playlist p = new Playlist();
                // Optional text fields come back null when absent, matching write, where org.json
                // drops a key that is put with a null value.
                p.id = json.optString("id", null);
                // Enum fields are stored by name; an unknown name throws IllegalArgumentException,
                // which is caught below as a bad file.
                p.source = PlaylistSource.valueOf(json.getString("source"));
                p.ownerClassName = json.optString("ownerClassName", null);
                p.folder = json.optString("folder", null);
                p.locale = json.optString("locale", null);
                p.name = json.optString("name", null);
                p.extension = json.optString("extension", null);
                p.region = json.optString("region", null);
                p.order = PlaylistOrder.valueOf(json.getString("order"));
                p.kind = PlaylistBuilder.Kind.valueOf(json.getString("kind"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.position = json.getInt("position");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++)
                {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.Source.valueOf(o.getString("source")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                JSONArray shuffled = json.optJSONArray("shuffledItems");
                if (shuffled != null)
                {
                    p.shuffledItems = new ArrayList<>();
                    for (int i = 0; i < shuffled.length(); i++) p.shuffledItems.add(shuffled.getInt(i));
                }
                // Assigned only after every field has parsed, so a failed parse never leaves a
                // half-filled playlist behind.
                playlist = p;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                // Parse failures mark the file FAILED and are rethrown as IOException with the
                // cause attached.
                state = State.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        void write(DataOutputStream out) throws IOException
        {
            try
            {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("source", playlist.source.name());
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("folder", playlist.folder);
                json.put("locale", playlist.locale);
                json.put("name", playlist.name);
                json.put("extension", playlist.extension);
                json.put("region", playlist.region);
                json.put("order", playlist.order.name());
                json.put("kind", playlist.kind.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("position", playlist.position);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("source", item.source.name()));
                }
                json.put("items", items);
                // Omitted when null, and load then leaves shuffledItems null, so a shuffled order
                // is built afresh when needed.
                if (playlist.shuffledItems != null) json.put("shuffledItems", new JSONArray(playlist.shuffledItems));
                // Only the JSON bytes are written, with no length prefix, because load takes the
                // whole file as one object.
                out.write(json.toString().getBytes("UTF-8"));
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
        }
    }
}
