/*
 * Runnable that closes dialog 3 on the given screen and then shows a long toast saying the track
 * info could not be got.
 */
package com.draderen.mariahcareyofflinealbums;

import android.widget.Toast;

final class Audio472457_TrackInfoFailed
    implements Runnable
{

    Audio472457_TrackInfoFailed(Audio472457 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast appears.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio472457 audio;
}
