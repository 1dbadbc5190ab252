package com.draderen.mariahcareyofflinealbums;

/**
 * Same flow as Audio472459_TrackInfoCallback when no track info is available. Here endLookup
 * runs before the track fields are assigned.
 */
final class Audio472459_NoTrackInfo implements Runnable {

	final Audio472459 audio;
	final AudioItem item;
	
	Audio472459_NoTrackInfo(Audio472459 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override 
	public final void run() {
			audio.removeDialog(3);
			Audio472459.removeInfoDialog(audio);


			Audio472459.endLookup(audio);
			
			audio.trackTitle = this.item.title;
			// Blanked so values from an earlier track are not shown.
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
			audio.trackComment = "";
			audio.trackPath = this.item.path;
			Audio472459.composeInfoDialog(audio);
			audio.infoDialogRequested = true;
			audio.showDialog(2);
	}
}
