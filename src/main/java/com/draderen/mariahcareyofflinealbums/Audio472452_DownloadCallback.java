/*
 * Receives download events for one AudioItem on behalf of Audio472452: results go to the
 * activity's static showDownloadResult. Status messages are kept only for statuses -3 and -1.
 */
package com.draderen.mariahcareyofflinealbums;

final class Audio472452_DownloadCallback
  implements Download.DownloadCallback
{
  final Audio472452 outer;
  final AudioItem item;

  Audio472452_DownloadCallback(Audio472452 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onDownloadResult(DownloadResult paramDownloadResult)
  {
    Audio472452.showDownloadResult(this.outer, this.item, paramDownloadResult);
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
