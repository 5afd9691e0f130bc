/*
 * Groups per-key writes (progress, status, merge flag), per-key reads (record, presence, cached
 * state, file path) and file actions that take a url or a path rather than a key.
 */
package com.prisatec.onepieceringtonesfree;

/**
 * What the audio cache offers its clients: item records by key (such as a url), their files and
 * their downloads.
 */
public interface AudioCacheApi
{
    void updateProgress(String key, int value);

    void setStatus(String key, CacheItem.DownloadState status);

    void setItemMerged(String key, boolean merged);

    boolean downloadFile(String uri);

    boolean deleteCachedFile(String pathName);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);
}
