/*
 * Declares the callback through which a Shoutcast page fetch reports either the parsed result or
 * the raw page with an error code.
 */
package com.prisatec.onepieceringtonesfree;

/**
 * The callbacks of a Shoutcast fetch.
 */
final class ShoutcastFetchTask
{
    private ShoutcastFetchTask() { }

    interface DialogCallback
    {
        /**
         * The page could not be used; taskResult tells why (-1 to -3).
         */
        void onError(String rawHtml, int taskResult);

        void onResult(LoadResult trackInfo);
    }
}
