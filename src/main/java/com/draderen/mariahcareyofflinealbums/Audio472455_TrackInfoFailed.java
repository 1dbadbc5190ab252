/*
 * Runs on the UI thread when reading a track's tags throws; the info fields and dialog 2 are left
 * as they were.
 */
package com.draderen.mariahcareyofflinealbums;

import android.widget.Toast;

final class Audio472455_TrackInfoFailed implements Runnable {
    final Audio472455 audio;

    Audio472455_TrackInfoFailed(Audio472455 audio){
        this.audio = audio;
    }

    @Override
    public final void run(){
        this.audio.removeDialog(3);
        // Closes dialog 3 and reports the failure.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
