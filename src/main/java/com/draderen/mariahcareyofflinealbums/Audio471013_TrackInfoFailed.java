/*
 * Runs when a track-info lookup fails: it closes dialog 3 and shows a long toast. It leaves the
 * lookup state and track-info fields as they are.
 */
package com.draderen.mariahcareyofflinealbums;

import android.widget.Toast;

final class Audio471013_TrackInfoFailed implements Runnable {
	final Audio471013 outer;

	Audio471013_TrackInfoFailed(Audio471013 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
