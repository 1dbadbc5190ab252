package com.draderen.mariahcareyofflinealbums;

/**
 * Download callback bound to one item. Results go to the outer activity, and error-like statuses
 * are kept as text.
 */
final class Audio471013_DownloadCallback
  implements Download.DownloadCallback
{
  final Audio471013 outer;
  final AudioItem item;

  Audio471013_DownloadCallback(Audio471013 paramAudio471013, AudioItem paramAudioItem)
  {
    this.outer = paramAudio471013;
    this.item = paramAudioItem;
  }

  @Override
  public final void onDownloadResult(DownloadResult paramDownloadResult)
  {
    Audio471013.showDownloadResult(this.outer, this.item, paramDownloadResult);
  }

  @Override
  public final void onDownloadStatus(String paramString, int paramInt)
  {
    // only the -3 and -1 statuses are remembered
    if (paramInt != -3 && paramInt != -1)
      return;
    // A later -3 or -1 status overwrites any text stored earlier.
    this.outer.downloadErrorText = paramString;
  }
}
