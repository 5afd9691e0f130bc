/*
 * Callback that delivers the result of one track info lookup.
 */
package com.prisatec.onepieceringtonesfree;

/**
 * Receives a track's info; null when there is none.
 */
interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}
