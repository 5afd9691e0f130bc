/*
 * Holds a track's artist, album and year as plain fields that callers fill in and read.
 */
package com.prisatec.onepieceringtonesfree;

/**
 * The artist, album and year of a track.
 */
class TrackInfo
{
    String artist;
    String album;
    String year;
}
