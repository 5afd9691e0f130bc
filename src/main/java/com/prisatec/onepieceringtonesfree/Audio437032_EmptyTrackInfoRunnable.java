/*
 * Fills the same activity fields as Audio437032_TrackInfoCallback, for an item that gets no
 * lookup, holding the activity and that item.
 */
package com.prisatec.onepieceringtonesfree;

/**
 * Shows the track-info dialog without a lookup result. Only title and description are filled, the
 * rest are blanked, and the info dialog replaces the progress dialog.
 */
final class Audio437032_EmptyTrackInfoRunnable
        implements Runnable
{
    final Audio437032 audio;
    final AudioItem item;

    Audio437032_EmptyTrackInfoRunnable(Audio437032 audio, AudioItem audioItem)
    {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public void run()
    {
        audio.removeDialog(Audio437032.DIALOG_TRACK_INFO_PROGRESS);
        audio.stopBlinking();
        audio.showRefreshAction();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The adapter is refreshed only after every field is set, so it never shows a mix of old
        // and new values.
        audio.refreshAdapter();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio437032.DIALOG_TRACK_INFO);
    }
}
