/*
 * Bound to one activity and item, it keeps the raw page of certain failures on the activity and
 * sends a result to showTrackInfo.
 */
package com.prisatec.onepieceringtonesfree;

/**
 * Receives the Shoutcast fetch result for one item.
 */
final class Audio437032_ShoutcastFetchCallback
        implements ShoutcastFetchTask.DialogCallback
{
    final Audio437032 audio;
    final AudioItem item;

    Audio437032_ShoutcastFetchCallback(Audio437032 audio, AudioItem audioItem)
    {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public void onError(String rawHtml, int taskResult)
    {
        switch(taskResult)
        {
        // Only -3 and -1 keep the raw HTML on the activity. -2 and any other code are ignored.
        case -2:
        default:
            return;

        case -3:
        case -1:
            audio.lastBadHtml = rawHtml;
            return;
        }
    }

    @Override
    public void onResult(LoadResult trackInfo)
    {
        // The item is the one captured at construction, not whatever the activity shows now.
        audio.showTrackInfo(item, trackInfo);
    }
}
