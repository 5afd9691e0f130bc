/*
 * Callback that receives a cache item's key together with its new download state.
 */
package com.prisatec.onepieceringtonesfree;

/**
 * Told of every state change of a cache item.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.DownloadState status);
}
