/*
 * Listens for local broadcasts about one URI and reports to a DownloadCallback how its download
 * ends. start registers the receiver and then asks AudioCacheService to download. onReceive sends
 * ERROR and CANCELLED status changes, and DOWNLOADED or ALREADY_IN_CACHE replies for the URI, to
 * finish. finish unregisters the receiver, sends a status message when there is one, and then
 * sends the result.
 */
package com.draderen.mariahcareyofflinealbums;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * One track's download through AudioCacheService, reported to a callback: a message with the
 * status -1 (failed), -2 (cancelled) or -3 (no network), then the result.
 */
public class Download extends BroadcastReceiver {
    interface DownloadCallback {
        void onDownloadResult(DownloadResult result);

        void onDownloadStatus(String message, int status);
    }

    private static final String PREFIX = "com.example.mariahcareyofflinealbums.";
    private static final String STATUS_CHANGE = PREFIX + "AudioCache.broadcast.STATUS_CHANGE";

    private final String uri;
    private final DownloadCallback callback;
    private Context context;

    Download(String uri, DownloadCallback callback) {
        this.uri = uri;
        this.callback = callback;
    }

    /**
     * Stores the context that finish later uses to unregister the receiver and look up the message
     * text.
     */
    void start(Context context, AudioCacheService service) {
        this.context = context;
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction(STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        // If download returns false, the download ends at once with the no network message and
        // status -3.
        if (!service.download(uri)) {
            finish(R.string.no_network, null, -3);
        }
    }

    @Override
    public void onReceive(Context ignored, Intent intent) {
        if (STATUS_CHANGE.equals(intent.getAction())) {
            // Status changes for other files are ignored; extra.FILE is compared with this
            // download's URI.
            if (uri.equals(intent.getStringExtra(PREFIX + "extra.FILE"))) {
                String status = intent.getStringExtra(PREFIX + "extra.STATUS");
                // Only ERROR and CANCELLED end the download here; other statuses such as
                // DOWNLOADING or QUEUED leave the receiver registered.
                if (CacheItem.Status.ERROR.name().equals(status)) {
                    finish(R.string.download_failed, null, -1);
                } else if (CacheItem.Status.CANCELLED.name().equals(status)) {
                    finish(R.string.download_cancelled, null, -2);
                }
            }
        } else if (uri.equals(intent.getStringExtra(PREFIX + "extra.FROM_URI"))) {
            // DOWNLOADED or ALREADY_IN_CACHE
            finish(0, intent.getStringExtra(PREFIX + "extra.TO_PATH"), 0);
        }
    }

    /** Reports the outcome and stops listening; message 0 reports no message. */
    private void finish(int message, String path, int status) {
        // The receiver is unregistered before the callback runs, so later broadcasts for this URI
        // no longer reach it.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        if (message != 0) {
            callback.onDownloadStatus(context.getString(message), status);
        }
        // On success the path is TO_PATH and the status is 0; a failure gives a null path, for
        // example (uri, null, -3) when there is no network.
        callback.onDownloadResult(new DownloadResult(uri, path, status));
    }
}
