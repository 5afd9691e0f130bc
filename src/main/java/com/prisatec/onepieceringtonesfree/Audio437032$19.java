package com.prisatec.onepieceringtonesfree;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure in a long toast. No track-info fields change.
 */
final class Audio437032$19
        implements Runnable
{
    final Audio437032 audio;

    Audio437032$19(Audio437032 audio)
    {
        this.audio = audio;
    }

    @Override
    public void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
