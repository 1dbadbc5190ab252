/*
 * Keeps the message of a -3 or -1 download status on the Audio472455 screen and forwards the final
 * result there. downloaded then shows that message when the result's status is -1 or -3.
 */
package com.draderen.mariahcareyofflinealbums;

final class Audio472455_DownloadCallback implements Download.DownloadCallback {
    final AudioItem item;
    final Audio472455 audio;

    Audio472455_DownloadCallback(Audio472455 audio, AudioItem item){
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(DownloadResult result){
        Audio472455.showDownloadResult(this.audio, this.item, result);
    }

    @Override
    public final void onDownloadStatus(String value, int code){
        // Only codes -3 and -1 update statusMessage. Every other status code is dropped.
        if(code != -3 && code != -1){
            return;
        }else{
            this.audio.statusMessage = value;
            return;
        }
    }
}
