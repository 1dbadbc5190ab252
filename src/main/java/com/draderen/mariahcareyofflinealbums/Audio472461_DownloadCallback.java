/*
 * Ties one track's Download to the Audio472461 screen. Failure texts go into downloadError, and
 * the result goes to showDownloadResult, which pairs it with that text.
 */
package com.draderen.mariahcareyofflinealbums;

final class Audio472461_DownloadCallback implements Download.DownloadCallback {
    final Audio472461 audio;

    final AudioItem item;

    Audio472461_DownloadCallback(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(DownloadResult result) {
        Audio472461.showDownloadResult(this.audio, this.item, result);
    }

    @Override
    public final void onDownloadStatus(String message, int errorCode) {
        // Only codes -3 and -1 record the message; any other error code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                // Download sends the status before onDownloadResult, so the text is in place when
                // the result arrives; -3 means no network and -1 means the download failed.
                this.audio.downloadError = message;
        }
    }
}
