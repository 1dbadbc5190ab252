package com.draderen.mariahcareyofflinealbums;

import android.widget.Toast;

final class Audio472457_TrackInfoFailed
    implements Runnable
{

    Audio472457_TrackInfoFailed(Audio472457 audio472457)
    {
        audio = audio472457;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast appears.
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio472457 audio;
}
