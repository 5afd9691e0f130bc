package com.prisatec.onepieceringtonesfree;

/**
 * Fills the track-info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Audio437032$17
        implements TrackInfoCallback
{
    final Audio437032 audio;
    final AudioItem item;

    Audio437032$17(Audio437032 audio, AudioItem audioItem)
    {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank.
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Fields are set before refreshing so the adapter reads the new values.
        audio.refreshAdapter();
        audio.showingTrackInfo = true;
        audio.showRefreshAction();
        audio.showDialog(2);
    }
}
