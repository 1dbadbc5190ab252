/*
 * Removes dialog 3, then shows the unable_to_get_track_info string as a long toast on audio.
 */
package com.draderen.mariahcareyofflinealbums;

import android.widget.Toast;

final class Audio472459_TrackInfoFailed implements Runnable {

	final Audio472459 audio;
	
	Audio472459_TrackInfoFailed(Audio472459 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
			audio.removeDialog(3);
			
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
