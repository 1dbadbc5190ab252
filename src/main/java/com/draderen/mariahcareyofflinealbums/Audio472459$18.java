package com.draderen.mariahcareyofflinealbums;

/**
 * Same flow as Audio472459$17 when no track info is available. Here access$5500 runs before the
 * track fields are assigned.
 */
final class Audio472459$18 implements Runnable {

	final Audio472459 audio;
	final AudioItem item;
	
	Audio472459$18(Audio472459 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override 
	public final void run() {
			audio.removeDialog(3);
			Audio472459.access$5300(audio);


			Audio472459.access$5500(audio);
			
			audio.trackTitle = this.item.title;
			// Blanked so values from an earlier track are not shown.
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
			audio.trackComment = "";
			audio.trackPath = this.item.path;
			Audio472459.access$5100(audio);
			audio.infoDialogRequested = true;
			audio.showDialog(2);
	}
}
