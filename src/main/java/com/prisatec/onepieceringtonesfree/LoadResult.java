package com.prisatec.onepieceringtonesfree;

/**
 * The station data that a Shoutcast fetch delivers.
 */
class LoadResult extends ShoutcastMetadata
{
}
