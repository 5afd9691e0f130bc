package com.prisatec.onepieceringtonesfree;

/**
 * A piece of cache work that a screen waits for while the cache service is being bound.
 */
class CacheTask
{
}
