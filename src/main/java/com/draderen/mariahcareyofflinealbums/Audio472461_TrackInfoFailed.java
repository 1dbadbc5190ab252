package com.draderen.mariahcareyofflinealbums;

import android.widget.Toast;

final class Audio472461_TrackInfoFailed implements Runnable {
    final Audio472461 audio;

    Audio472461_TrackInfoFailed(Audio472461 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
