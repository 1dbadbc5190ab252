/*
 * Receives download events for one AudioItem on behalf of Audio471013: results go to the
 * activity's static showDownloadResult. Status messages are kept only for statuses -3 and -1.
 */
package com.draderen.mariahcareyofflinealbums;

final class Audio471013_DownloadCallback
  implements Download.DownloadCallback
{
  final Audio471013 outer;
  final AudioItem item;

  Audio471013_DownloadCallback(Audio471013 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onDownloadResult(DownloadResult paramDownloadResult)
  {
    Audio471013.showDownloadResult(this.outer, this.item, paramDownloadResult);
  }

  @Override
  public final void onDownloadStatus(String message, int status)
  {
    // only the -3 and -1 statuses are remembered
    if (status != -3 && status != -1)
      return;
    // Each qualifying message overwrites the previous one, so the latest wins.
    this.outer.downloadErrorText = message;
  }
}
