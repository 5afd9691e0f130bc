/*
 * Keeps one CacheItem record per key in a concurrent map, created on first write by any setter,
 * and answers reads of unknown keys with CacheItem.empty() instead of null. Paths come from the
 * key: createItemPath names a new file, getItemPath resolves a record or a bare name. toJson and
 * fromJson carry the records to and from the cache file, and mergeFrom folds one cache into
 * another.
 */
package com.prisatec.onepieceringtonesfree;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The records of downloaded audio by key (such as a url), with the folder their files go to. It
 * is saved to and loaded from a cache file as JSON.
 */
public class AudioCacheMap
{
    /**
     * Told when the file of an item has been removed, or could not be.
     */
    public interface RemovalCallback
    {
        void onRemoved(String key, String path, boolean success);
    }

    /**
     * Starts with no records and no removal callback.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    StatusListener statusListener;
    RemovalCallback removalCallback;
    /**
     * ConcurrentHashMap lets services on other threads read and write records at once; it rejects
     * null keys, which is why the setters check for null.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(RemovalCallback removalCallback)
    {
        this.removalCallback = removalCallback;
    }

    /**
     * The app's folder for downloaded audio on external storage.
     */
    String getCacheDir()
    {
        String className = AudioCacheMap.class.getName();
        // For this package the result ends in
        // Android/data/com.prisatec.onepieceringtonesfree/files/audio on external storage.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + className.substring(0, className.lastIndexOf('.')) + "/files/audio").getAbsolutePath();
    }

    /**
     * A path in the cache folder for the item, named after the last part of its url.
     */
    String createItemPath(String key)
    {
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDir(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    void setItemPath(String key, String path)
    {
        // The key must not be null, as item passes it straight to the map.
        item(key).filePath = path;
    }

    /**
     * The full path of the item's file; a key that is no item is taken as a path itself, relative
     * to the cache folder unless absolute.
     */
    String getItemPath(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        if (item != null) return item.filePath;
        if (key == null || key.length() == 0) return "";
        return new File(key).isAbsolute() ? key : new File(getCacheDir(), key).getAbsolutePath();
    }

    /**
     * Every setter goes through here, so a write to an unknown key makes a new record.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    boolean hasItem(String key)
    {
        return key != null && items.containsKey(key);
    }

    CacheItem getItem(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * An item is cached once its downloaded file is merged into the cache.
     */
    boolean isCached(String key)
    {
        return hasItem(key) && items.get(key).merged;
    }

    CacheItem.DownloadState getState(String key)
    {
        return getItem(key).state;
    }

    void setStatus(String key, CacheItem.DownloadState status)
    {
        if (key == null) return;
        item(key).state = status;
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    void setItemMerged(String key, boolean merged)
    {
        if (key != null) item(key).merged = merged;
    }

    void updateProgress(String key, int value)
    {
        if (key != null) item(key).progress = value;
    }

    void savePosition(String key, int position)
    {
        if (key != null) item(key).position = position;
    }

    /**
     * Takes over the other cache's items that this one lacks, and those whose file is merged
     * where this one's is not.
     */
    void mergeFrom(AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            // Example: a key missing here is added; one here unmerged but merged there is
            // replaced; one merged here is kept whatever the other says.
            CacheItem mine = items.get(entry.getKey());
            if (mine == null || (!mine.merged && entry.getValue().merged))
                items.put(entry.getKey(), entry.getValue().copy());
        }
    }

    String toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            // org.json drops a key whose value is null, so a null filePath is left out and read
            // back as an empty string.
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("filePath", item.filePath)
                    .put("merged", item.merged).put("progress", item.progress).put("position", item.position));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws IOException
    {
        AudioCacheMap cache = new AudioCacheMap(null);
        try
        {
            JSONObject json = new JSONObject(text);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                // Records are filled directly rather than through setStatus, so no status listener
                // hears about loaded items.
                JSONObject o = json.getJSONObject(key);
                CacheItem item = cache.item(key);
                item.state = CacheItem.DownloadState.valueOf(o.getString("state"));
                item.filePath = o.optString("filePath", "");
                item.merged = o.optBoolean("merged");
                item.progress = o.optInt("progress");
                item.position = o.optInt("position");
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            // A missing or unknown state, or a malformed entry, surfaces as IOException, so
            // callers handle a broken file like an unreadable one.
            throw new IOException(e);
        }
        return cache;
    }
}
