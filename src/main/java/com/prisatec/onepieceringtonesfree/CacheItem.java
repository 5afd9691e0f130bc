/*
 * Holds one cache entry's mutable fields; copy hands out a separate snapshot so callers can read
 * or change it without touching the cached record.
 */
package com.prisatec.onepieceringtonesfree;

/**
 * The audio cache's record of one item: its state, the full path of its file, whether that file
 * is merged into the cache, the download progress and the saved play position.
 */
public class CacheItem
{
    public enum DownloadState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    DownloadState state = DownloadState.NONE;
    String filePath = "";
    boolean merged;
    int progress;
    int position;

    static CacheItem empty()
    {
        return new CacheItem();
    }

    /**
     * Field-by-field copy; the filePath string is shared, which is harmless because strings are
     * immutable.
     */
    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.state = state;
        item.filePath = filePath;
        item.merged = merged;
        item.progress = progress;
        item.position = position;
        return item;
    }
}
