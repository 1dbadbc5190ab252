/*
 * Fills the track fields on audio from a track-info result, using empty strings when it is null,
 * then rebuilds info dialog 2 and shows it after removing dialog 3.
 */
package com.draderen.mariahcareyofflinealbums;

final class Audio472459_TrackInfoCallback implements DialogCallback {

	final Audio472459 audio;
	final AudioItem item;
	
	Audio472459_TrackInfoCallback(Audio472459 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		
		Audio472459.removeInfoDialog(audio);
		audio.trackTitle = this.item.title;
		if(trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackGenre = trackInfo.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackPath = this.item.path;
		
		Audio472459.composeInfoDialog(audio);
		audio.infoDialogRequested = true;
		// endLookup runs after the dialog is composed but before it is shown.
		Audio472459.endLookup(audio);
		audio.showDialog(2);
	}
}
