/*
 * Holds only the activity, since a failure touches no item.
 */
package com.prisatec.onepieceringtonesfree;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and reports the failure in a long toast. No track-info fields
 * change.
 */
final class Audio437032_TrackInfoErrorRunnable
        implements Runnable
{
    final Audio437032 audio;

    Audio437032_TrackInfoErrorRunnable(Audio437032 audio)
    {
        this.audio = audio;
    }

    @Override
    public void run()
    {
        audio.removeDialog(Audio437032.DIALOG_TRACK_INFO_PROGRESS);
        // The activity is the toast's context, so the message comes from its string resources.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
