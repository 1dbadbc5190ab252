package com.draderen.mariahcareyofflinealbums;

/**
 * Download callback that records the failure message on audio and hands the final result to audio.
 */
final class Audio472459_DownloadCallback implements Download.DownloadCallback {

	final Audio472459 audio;
	final AudioItem item;
	
	Audio472459_DownloadCallback(Audio472459 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
    public final void onDownloadStatus(String message, int status) {
        switch (status) {
            // Only statuses -3 and -1 store the message. Every other status leaves downloadMessage
            // unchanged.
            case -3:
            case -1:
                audio.downloadMessage = message;
                break;
            default:
                break;
        }
    }
	
	@Override 
	public final void onDownloadResult(DownloadResult downloadResult) {
		Audio472459.showDownloadResult(audio, item, downloadResult);
	}
}
