/*
 * Forwards download callbacks for one audio item to the Audio472457 instance it was built with.
 */
package com.draderen.mariahcareyofflinealbums;

final class Audio472457_DownloadCallback implements Download.DownloadCallback {
    
    Audio472457_DownloadCallback(Audio472457 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(DownloadResult result)
    {
        Audio472457.showDownloadResult(audio, item, result);
    }

    @Override
    public final void onDownloadStatus(String message, int status)
    {
        switch (status)
        {
        default:
            return;

        // Statuses -3 and -1 share one branch that stores the message in downloadMessage; every
        // other status returns without effect.
        case -3: 
            // fall through

        case -1: 
            audio.downloadMessage = message;
            break;
        }
    }

    private final Audio472457 audio;
    private final AudioItem item;
}
