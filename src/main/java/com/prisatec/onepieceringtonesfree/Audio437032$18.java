package com.prisatec.onepieceringtonesfree;

/**
 * Shows the track-info dialog without a lookup result. Only title and description are filled, the
 * rest are blanked, and dialog 2 replaces dialog 3.
 */
final class Audio437032$18
        implements Runnable
{
    final Audio437032 audio;
    final AudioItem item;

    Audio437032$18(Audio437032 audio, AudioItem audioItem)
    {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public void run()
    {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.showRefreshAction();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshAdapter();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
