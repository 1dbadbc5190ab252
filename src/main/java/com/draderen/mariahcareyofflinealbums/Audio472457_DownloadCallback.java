package com.draderen.mariahcareyofflinealbums;

/**
 * Download callback that holds the screen and the item the download was started for.
 */
final class Audio472457_DownloadCallback implements Download.DownloadCallback {
    
    Audio472457_DownloadCallback(Audio472457 audio472457, AudioItem audioitem)
    {
        audio = audio472457;
        item = audioitem;
    }

    @Override
    public final void onDownloadResult(DownloadResult downloadresult)
    {
        // The result is forwarded along with the item captured at construction.
        Audio472457.showDownloadResult(audio, item, downloadresult);
    }

    @Override
    public final void onDownloadStatus(String s, int i)
    {
        // Only status codes -3 and -1 store the message. All other codes are ignored.
        switch (i)
        {
        default:
            return;

        case -3: 
            // fall through

        case -1: 
            audio.downloadMessage = s;
            break;
        }
    }

    private final Audio472457 audio;
    private final AudioItem item;
}
