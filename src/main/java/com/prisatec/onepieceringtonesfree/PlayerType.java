/*
 * Lists the player's track modes; streaming is the only one.
 */
package com.prisatec.onepieceringtonesfree;

/**
 * How the player gets its tracks.
 */
public enum PlayerType
{
    STREAM
}
