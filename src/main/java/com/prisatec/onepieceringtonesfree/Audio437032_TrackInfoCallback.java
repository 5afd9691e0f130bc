/*
 * Takes the metadata result for an item, copies it into the activity's track-info fields, then
 * refreshes the list and switches dialogs; a null result counts as no metadata, not as an error.
 */
package com.prisatec.onepieceringtonesfree;

/**
 * Fills the track-info fields for one item and shows the info dialog in place of the progress
 * dialog.
 */
final class Audio437032_TrackInfoCallback
        implements TrackInfoCallback
{
    final Audio437032 audio;
    final AudioItem item;

    Audio437032_TrackInfoCallback(Audio437032 audio, AudioItem audioItem)
    {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
        // The progress dialog goes and the blinking stops first, whatever the result.
        audio.removeDialog(Audio437032.DIALOG_TRACK_INFO_PROGRESS);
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
        // The Shoutcast field is always blanked on this path, so text from an earlier stream does
        // not stay.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Fields are set before refreshing so the adapter reads the new values.
        audio.refreshAdapter();
        audio.showingTrackInfo = true;
        audio.showRefreshAction();
        audio.showDialog(Audio437032.DIALOG_TRACK_INFO);
    }
}
