package com.draderen.mariahcareyofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time, through a temporary file that is
 * renamed when the download is complete. Each step is broadcast locally with the request's
 * extras; a CANCEL intent stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.example.mariahcareyofflinealbums.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** URIs whose download is to stop; CANCEL adds them on the main thread. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    // cancel requests are handled here because queued intents only reach onHandleIntent one at a time
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || (intent.getAction() != null)) {
            return; // CANCEL was handled in onStartCommand
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        File target = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        File part = new File(target.getPath() + ".part");
        if (cancelled.remove(fromUri)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code >= 400) {
                fail(intent, getString(R.string.http_error, code));
                return;
            }
            String type = connection.getContentType();
            String mimeType = (type == null) ? "" : type.split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                fail(intent, getString(R.string.unacceptable_type, mimeType));
                return;
            }
            long total = connection.getContentLengthLong();
            if (!copy(connection.getInputStream(), part, fromUri, total, intent)) {
                part.delete();
                broadcast("CANCELLED", intent);
                return;
            }
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException(getString(R.string.download_failed));
            }
            broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            part.delete();
            fail(intent, (e.getMessage() != null) ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the body into the file, broadcasting PROGRESS now and then. False when the download
     * of fromUri was cancelled on the way.
     */
    private boolean copy(InputStream body, File file, String fromUri, long total, Intent request)
            throws IOException {
        long done = 0;
        long lastProgress = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = body; OutputStream out = new FileOutputStream(file)) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (cancelled.remove(fromUri)) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgress = now;
                    Intent progress = echo("PROGRESS", request);
                    progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                    progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                    broadcaster.sendBroadcast(progress);
                }
            }
        }
        return !cancelled.remove(fromUri);
    }

    private void fail(Intent request, String message) {
        Intent error = echo("ERROR", request);
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(error);
    }

    private void broadcast(String name, Intent request) {
        broadcaster.sendBroadcast(echo(name, request));
    }

    /**
     * A broadcast of the given name echoing the request's extras: FROM_URI, TO_PATH,
     * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT among them.
     */
    private static Intent echo(String name, Intent request) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}
