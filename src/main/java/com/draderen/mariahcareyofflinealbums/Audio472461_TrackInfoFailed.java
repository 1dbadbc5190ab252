/*
 * Runs when the track info lookup fails: closes dialog 3 on the Audio472461 screen and shows a
 * long toast, leaving the track fields as they were.
 */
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
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
