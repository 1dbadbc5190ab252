/*
 * Keeps an in-memory map of downloaded audio for the currently selected cache file and drives the
 * worker services that download, save, load and update it. Download requests from onStartCommand
 * or bound callers go to the FileDownloader service. Local broadcasts coming back update the map,
 * a set of pending URIs and a counter that holds the service in the foreground with a progress
 * notification. When that counter drains to zero, the map is saved if it changed since the last
 * confirmed save. Saves and loads run through AudioCacheSaver and AudioCacheLoader, and savingFile
 * and loadingFile match their replies to the request in flight. A static registry keyed by cache
 * filename is filled before each save or load, so a map can be looked up by name through
 * findCache.
 */
package com.draderen.mariahcareyofflinealbums;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach it through ServiceBinder, and started clients drive it with action intents.
 * Every receiver is registered on LocalBroadcastManager, so it only hears broadcasts sent inside
 * this app's process.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Preferences file that holds one boolean flag per cache file. markNotFound writes the flag
     * and loadCache reads it.
     */
    private static final String SHARED_PREFS_NAME = "AudioCacheService";
    /**
     * The full key is this prefix plus the cache filename. For example, a cache file named "old"
     * gets the key "notfound_old".
     */
    private static final String SHARED_PREFS_PREFIX_NOTFOUND = "notfound_";

    /**
     * Name of the cache file that cacheMap belongs to. An empty value means nothing is selected
     * yet. It is stamped into download intents as AUDIO_CACHE_FILENAME, so the receiver can tell
     * whether a reply belongs to the current selection.
     */
    private String currentFile = "";
    /**
     * Name of the save in flight, or "" when none is. Saver replies for any other name are
     * ignored. startCacheSave will not start a second save under the same name while this holds
     * it.
     */
    private String savingFile; // may be set to a string or null
    /**
     * Name of the replace-mode load in flight, or "" when none is. startLoader skips a name equal
     * to it, and cancel or error replies are acted on only when they match it.
     */
    private String loadingFile; // may be set to a string or null
    /**
     * When non-empty, the saver receiver starts loading this file once the pending save succeeds,
     * is cancelled or fails, and then clears it.
     */
    private String nextFile = "";
    /**
     * Number of downloads keeping the service in the foreground. It is decremented on each
     * finished, cancelled or failed pending download, or request that starts none, and clamped at
     * zero.
     */
    private int activeDownloads;
    /**
     * Time of the last status relay or load result. isDirty compares it with lastSaveTime, and
     * both start at 0, so a new instance is not dirty.
     */
    private long lastUpdateTime;
    /**
     * Set only when the saver confirms the save that was in flight. Cancelled or failed saves
     * leave the cache dirty.
     */
    private long lastSaveTime;
    private NotificationManager notificationManager;
    /**
     * Built once and then reused, so every progress update changes the same notification object.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional extra receiver of status changes, called after the broadcast when non-null.
     */
    private StatusCallback listener;
    /**
     * Static, so every instance and any code that calls findCache see the same maps. It is created
     * on first registration. ConcurrentHashMap rejects null values, which is why registerCache
     * removes the entry for a null cache instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * URIs whose download was started here or reported as downloading. It is null rather than
     * empty: each removal that empties it resets it to null, and addPending recreates it.
     */
    private Set<String> pendingDownloads;

    LocalBroadcastManager broadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Turns deletion results reported by a map into a DELETED broadcast or an ERROR broadcast with
     * a message. Every map this service adopts gets this callback.
     */
    private AudioCacheMap.DeleteCallback mapDeleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDelete(String filename, String path, boolean done) {
            if (done) {
                broadcastDeleted(filename, path);
            }
            else {
                String err = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(filename, err);
            }
        }
    };

    /**
     * Map used before any cache file is selected. onCreate replaces it if it is null or the shared
     * EMPTY instance.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteCallback);

    /**
     * Each status change stamps lastUpdateTime, which marks the cache dirty. The next drained
     * download or ONLY_IF_CHANGED request then writes it out. The change is also re-broadcast and
     * forwarded to listener.
     */
    private StatusCallback statusRelay = new StatusCallback() {
        @Override
        public final void onStatus(String filename, CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatus(filename, status);
            if (listener != null) {
                listener.onStatus(filename, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // These three setups must run before any download: the broadcaster carries every receiver,
        // NetworkChecker is consulted by downloadAudio, and the static directory is used by every
        // map to build file paths.
        broadcaster = LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(this);
        AudioCacheMap.setDirectory(getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath());

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. The id "audio_cache" must match
        // the one used in getNotificationBuilder. Low importance plus disabled lights, vibration
        // and badge keep download progress quiet, and VISIBILITY_SECRET hides it on the lock
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = this.getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name,
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapDeleteCallback);
        }
        // Hooks the map's status changes into the relay, so changes become broadcasts and mark the
        // cache dirty.
        cacheMap.statusCallback = statusRelay;

        if (downloaderReceiver == null) {
            // This filter lists every FileDownloader result this service reacts to. An action left
            // out here would never reach FileDownloaderReceiver.
            IntentFilter intentFilter = new IntentFilter("com.example.mariahcareyofflinealbums.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.mariahcareyofflinealbums.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.mariahcareyofflinealbums.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.mariahcareyofflinealbums.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.mariahcareyofflinealbums.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.mariahcareyofflinealbums.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.mariahcareyofflinealbums.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.mariahcareyofflinealbums.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // "" marks that no save is in flight, which lets the first startCacheSave proceed.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.mariahcareyofflinealbums.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.mariahcareyofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.mariahcareyofflinealbums.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.mariahcareyofflinealbums.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                // "" marks that no replace-mode load is in flight.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            // Results from AudioCacheUpdater, which records downloads belonging to a cache file
            // other than the current one.
            IntentFilter intentFilter = new IntentFilter("com.example.mariahcareyofflinealbums.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.mariahcareyofflinealbums.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.mariahcareyofflinealbums.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late broadcast touches a map that is about to be
        // detached.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before cacheMap is cleared, because startCacheSave does nothing with a
        // null map. The save is started under currentFile.
        saveCurrentIfChanged();
        if (cacheMap != null) {
            // The map can stay in the static registry after this service ends, so its callbacks
            // are cut to keep it from calling into a destroyed service.
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // START and SET_ITEM only bring the service up. Neither does any further work here.
        if (action.equals("com.example.mariahcareyofflinealbums.AudioCache.action.START")) {
            // nothing
        }
        else if (action.equals("com.example.mariahcareyofflinealbums.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty,
            // startCacheSave receives an empty name and starts nothing.
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change or load
            // happened after the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.mariahcareyofflinealbums.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.example.mariahcareyofflinealbums.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            // This load is started without MERGE_AND_DELETE. Its LOADED reply therefore takes the
            // replace branch, which acts only if the name is still currentFile.
            startLoader(filename);
        }
        else if (action.equals("com.example.mariahcareyofflinealbums.AudioCache.action.SET_ITEM")) {
            // nothing
        }
        else if (action.equals("com.example.mariahcareyofflinealbums.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.mariahcareyofflinealbums.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.mariahcareyofflinealbums.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.mariahcareyofflinealbums.extra.AUTOPLAY_INTENT");
            downloadAudio(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.example.mariahcareyofflinealbums.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.FROM_URI");
            deleteAudio(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart this service
        // until a new intent arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * Creates the single shared builder on first use. setOnlyAlertOnce stops repeated progress
     * updates from alerting again, and setOngoing keeps the user from swiping the notification
     * away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles every FileDownloader result. A broadcast is acted on only when its cache filename is
     * currentFile or its URI is already in the current map. For example, suppose a download
     * started under "a" and the selection is now "b". A DOWNLOADED reply for a URI missing from
     * b's map skips the local update and goes only to the updater handoff.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.AUDIO_CACHE_FILENAME");
            // True when the download was requested under the cache file that is selected now.
            boolean saveIt = (filename != null) && filename.equals(AudioCacheService.this.currentFile);
            if ("com.example.mariahcareyofflinealbums.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Marks the item as downloading and records it as pending. This does not
                    // change activeDownloads, which only downloadAudio raises.
                    if (saveIt || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.example.mariahcareyofflinealbums.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (saveIt || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.TO_PATH");
                        // The downloaded flag is set before the status, so anything reacting to
                        // the DOWNLOADED status already sees the flag.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.mariahcareyofflinealbums.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.mariahcareyofflinealbums.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A PendingIntent cancelled by its creator throws
                                    // CanceledException. That case is ignored and the download is
                                    // still recorded.
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ce) {
                                    // silently do nothing
                                }
                            }
                        }
                        // This is computed before the URI leaves pendingDownloads, because
                        // isPending would return false once it is removed.
                        boolean cleanup = saveIt || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads started here or belonging to the current file lower the
                        // counter. When the counter reaches zero, any change is saved and
                        // stopForeground(true) also removes the progress notification.
                        if (cleanup) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the reply belongs to a different cache file, AudioCacheUpdater writes
                    // the downloaded flag and path into that file. The name, URI and path must all
                    // be non-empty, otherwise nothing is handed off.
                    if (!saveIt) {
                        // the download belongs to another cache file; let the updater record it there
                        String toPath = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.TO_PATH");
                        if ((filename != null) && !filename.isEmpty() && (fromUri != null) && !fromUri.isEmpty() && (toPath != null) && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.example.mariahcareyofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Transfer any autoplay actions to the updater intent
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.mariahcareyofflinealbums.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.example.mariahcareyofflinealbums.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.mariahcareyofflinealbums.extra.PATH", toPath);
                            // On Android O and later, a service started this way must call
                            // startForeground itself soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.example.mariahcareyofflinealbums.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (saveIt || cacheMap.contains(fromUri))) {
                    // Both byte counts default to 0 when the extra is missing.
                    long progress = intent.getLongExtra("com.example.mariahcareyofflinealbums.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.mariahcareyofflinealbums.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.TO_PATH");
                    // Reduces TO_PATH to its last segment for the notification text. For example,
                    // "/dir/track.mp3" becomes "track.mp3". A path with no '/' falls back to '\\',
                    // and a path with neither separator is shown whole.
                    String basename = "";
                    if (toPath != null) {
                        basename = toPath;
                        int sep = basename.lastIndexOf('/');
                        if (sep < 0) {
                            sep = basename.lastIndexOf('\\');
                        }
                        if (sep >= 0) {
                            basename = basename.substring(sep + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(basename)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // This uses the same id as startForeground, so each update replaces the
                    // foreground notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.example.mariahcareyofflinealbums.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (saveIt || cacheMap.contains(fromUri)) {
                        // The status is recorded for any URI in the current map, but the counter
                        // only moves for downloads this service is tracking.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (saveIt || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.example.mariahcareyofflinealbums.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (saveIt || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        // A downloader message travels in the FILE extra here.
                        // broadcastErrorMessage puts its message under ERROR_MESSAGE instead, and
                        // broadcastError sends an empty FILE.
                        String errorMessage = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.mariahcareyofflinealbums.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.mariahcareyofflinealbums.extra.FILE", errorMessage);
                            broadcaster.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        // The same rule as for DOWNLOADED applies: only tracked downloads lower
                        // the counter, and reaching zero saves and leaves the foreground.
                        if (saveIt || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches saver replies against savingFile, so a reply for an older or foreign save is
     * ignored. Every matching reply frees savingFile and starts any queued nextFile. Only SAVED
     * stamps lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.mariahcareyofflinealbums.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) { // is it what we expected to get?
                    // Stamping the reply time makes isDirty false until the next status change or
                    // load.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // This must be cleared before startLoader runs below, so a later save of the
                    // same name is not refused by startCacheSave.
                    savingFile = "";
                    // start loading the file that waited for the save
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.example.mariahcareyofflinealbums.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) { // is it what we expected to get?
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.example.mariahcareyofflinealbums.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) { // is it what we expected to get?
                    broadcastError();
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        startLoader(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes, chosen by MERGE_AND_DELETE. Replace mode comes from
     * startLoader and adopts the loaded map for currentFile. Merge mode comes from loadCache and
     * folds another file's map into the current one, then retires that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.mariahcareyofflinealbums.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean deleteFile = intent.getBooleanExtra("com.example.mariahcareyofflinealbums.extra.MERGE_AND_DELETE", false);
                    if (deleteFile) {
                        // Merge mode. The registered map found under the loaded name absorbs the
                        // current map's entries, then becomes cacheMap under currentFile. For
                        // example, with currentFile "new" and loadCache("old"): old's map plus the
                        // current entries become the map for "new". The file "old" is then
                        // deleted, flagged notfound_old and dropped from the registry.
                        if ((filename.length() > 0) && !filename.equals(AudioCacheService.this.currentFile)) {
                            AudioCacheMap mainCache = findCache(filename);
                            if (mainCache != null) {
                                if (mainCache != null) {
                                    // Rebinding the callbacks makes the adopted map report
                                    // deletions and status changes through this service.
                                    mainCache.deleteCallback = mapDeleteCallback;
                                    mainCache.statusCallback = statusRelay;
                                    if (mainCache != cacheMap) {
                                        if (cacheMap != null) {
                                            mainCache.mergeFrom(cacheMap);
                                        }
                                    }
                                    cacheMap = mainCache;
                                    registerCache(AudioCacheService.this.currentFile, cacheMap);
                                }
                                // The loaded file is resolved in the app's private files
                                // directory.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // make an immediate attempt to delete the file
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // The not-found flag is set even if the delete fails, so loadCache
                                // never merges this file a second time.
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename.length() > 0) && (cacheRegistry != null)) {
                                    cacheRegistry.remove(filename);
                                }
                                // Marking the cache dirty ensures the merged contents are later
                                // saved under currentFile.
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else {
                        // Replace mode only acts if the loaded name is still the selection.
                        // setCurrentFile then adopts the registered map and merges the in-memory
                        // map into it. If the registered map is the same object as cacheMap, no
                        // merge happens and only the callbacks are rebound.
                        if (filename.equals(currentFile)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(nextFile)) {
                                nextFile = "";
                            }
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Clearing this lets a later startLoader for the same name go ahead.
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.example.mariahcareyofflinealbums.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFile)) { // it is what we expected to get
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.example.mariahcareyofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.FILENAME");
                boolean deleteFile = intent.getBooleanExtra("com.example.mariahcareyofflinealbums.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is flagged, so loadCache stops asking for it. In
                // replace mode the failure is reported only if it matches the load in flight.
                if (deleteFile) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if ((filename != null) && filename.equals(loadingFile)) { // it is what we expected to get
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.example.mariahcareyofflinealbums.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.FILENAME");
                boolean deleteFile = intent.getBooleanExtra("com.example.mariahcareyofflinealbums.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are dropped silently and nothing is flagged, so a later
                // loadCache call can retry the same file.
                if (!deleteFile) {
                    if ((filename != null) && filename.equals(loadingFile)) { // it is what we expected to get
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, started by the DOWNLOADED handoff above. Each of its
     * three outcomes lowers the counter only when the key is still pending. Reaching zero saves
     * any change and leaves the foreground.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.mariahcareyofflinealbums.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.mariahcareyofflinealbums.extra.AUTOPLAY", false);
                    // The autoplay extras arrive here because the handoff copied the downloader's
                    // extras into the updater intent.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.mariahcareyofflinealbums.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (final PendingIntent.CanceledException ce) {
                                // silently do nothing
                            }
                        }
                    }

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // The key is not tracked here, so clients are told about the download
                        // without touching the counter.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.example.mariahcareyofflinealbums.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.mariahcareyofflinealbums.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.mariahcareyofflinealbums.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Recreates the set after it has been reset to null. Adding a URI that is already present
     * changes nothing, so the DOWNLOADING broadcast and downloadAudio can both add the same URI.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * The status is sent as its enum name. A receiver must map it back with the same
     * CacheItem.Status names.
     */
    final void broadcastStatus(String filename, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.example.mariahcareyofflinealbums.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mariahcareyofflinealbums.extra.STATUS", status.name());
        intent.putExtra("com.example.mariahcareyofflinealbums.extra.FILE", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.mariahcareyofflinealbums.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mariahcareyofflinealbums.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.mariahcareyofflinealbums.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * This is used both for direct downloader results and for updater results. TO_PATH can be null
     * if the sender omitted it.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.mariahcareyofflinealbums.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mariahcareyofflinealbums.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.mariahcareyofflinealbums.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.mariahcareyofflinealbums.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mariahcareyofflinealbums.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.mariahcareyofflinealbums.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.mariahcareyofflinealbums.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mariahcareyofflinealbums.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.mariahcareyofflinealbums.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mariahcareyofflinealbums.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.mariahcareyofflinealbums.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mariahcareyofflinealbums.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE and no message, so listeners learn only that
     * some operation failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.mariahcareyofflinealbums.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mariahcareyofflinealbums.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.mariahcareyofflinealbums.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mariahcareyofflinealbums.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.mariahcareyofflinealbums.extra.FILE", filename);
        broadcaster.sendBroadcast(intent);
    }


    /**
     * Convenience form of downloadAudio: no overwrite and no autoplay.
     */
    public final boolean download(String fromUri) {
        return downloadAudio(fromUri, false, false, null);
    }

    /**
     * Null-safe. It returns false when the set is null or fromUri is null.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or its
     * download was started. It returns false when there is no map, the URI is empty, or the
     * network is unavailable. Example: two new requests raise the counter to 2. The first
     * DOWNLOADED lowers it to 1 and the service stays in the foreground. The second lowers it to
     * 0, which saves any change and stops the foreground.
     */
    public final boolean downloadAudio(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean doIt = false;
        // A repeated request for a pending URI returns true without touching the counter or the
        // notification, so duplicates do not inflate the count.
        if (isPending(fromUri)) {
            doIt = true;
        }
        else {
            // Get a notification going
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            // Each request that is not pending raises the counter and puts the service in the
            // foreground before the URI or network is checked; one that starts no download
            // lowers it again.
            activeDownloads++;
            // Display the notification and place the service in the foreground
            startForeground(R.id.audio_download_notification, notification);

            if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
                doIt = true;
                // Without overwrite, a URI flagged as downloaded whose file still exists is
                // reported as already in the cache, and the counter increment is undone. If the
                // flag is set but the file is gone, the code falls through and downloads it again.
                if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                    String path = cacheMap.getPath(fromUri);
                    File file = new File(path);
                    if (file.exists()) {
                        // notify everyone that it is already in the cache
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.example.mariahcareyofflinealbums.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.example.mariahcareyofflinealbums.extra.FROM_URI", fromUri);
                        intent.putExtra("com.example.mariahcareyofflinealbums.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(intent);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            stopForeground(true);
                        }
                        return true;
                    }
                }
                // not in the cache yet (or overwriting): start the download
                if (NetworkChecker.isAvailable()) {
                    // The map chooses the destination path and stores it before the downloader
                    // starts. TO_PATH is then read back from the map. mkdirs returns false for a
                    // directory that already exists, and that result is not checked.
                    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                    File dir = new File(cacheMap.getDirectory());
                    dir.mkdirs();
                    String path = cacheMap.makePath(fromUri);
                    cacheMap.setPath(fromUri, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.example.mariahcareyofflinealbums.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.mariahcareyofflinealbums.extra.TO_PATH", cacheMap.getPath(fromUri));
                    intent.putExtra("com.example.mariahcareyofflinealbums.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.mariahcareyofflinealbums.extra.AUTOPLAY", autoplay);
                    // The currently selected cache file is stamped into the request, so each reply
                    // can be matched to the cache file it was made for.
                    intent.putExtra("com.example.mariahcareyofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.example.mariahcareyofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.example.mariahcareyofflinealbums.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always receives OVERWRITE false. The overwrite argument only
                    // decides whether the cached-file check above is skipped.
                    intent.putExtra("com.example.mariahcareyofflinealbums.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    // This tells the downloader to refuse responses whose MIME type is text/html.
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.example.mariahcareyofflinealbums.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    startService(intent);
                    // The URI is recorded as pending only after the downloader has been asked to
                    // start.
                    addPending(fromUri);
                    return true;
                }
                else {
                    // can't download. Give up.
                    doIt = false;
                }
            }
            // No download started, so the counter increment made above is undone. Leaving the
            // foreground here triggers no save.
            if (!doIt) {
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    stopForeground(true);
                }
            }
        }
        return doIt;
    }

    /**
     * Only items in the QUEUED or DOWNLOADING state are cancelled. The downloader's CANCELLED
     * reply is then handled by FileDownloaderReceiver, which updates the status and the counter.
     */
    public final void cancelDownload(String fromUri) {
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                Intent intent = new Intent("com.example.mariahcareyofflinealbums.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.example.mariahcareyofflinealbums.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.mariahcareyofflinealbums.extra.TIMESTAMP", System.currentTimeMillis());
                // currentFile is stamped here, as in downloadAudio, so the CANCELLED reply's
                // filename can be compared with the selection.
                intent.putExtra("com.example.mariahcareyofflinealbums.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when a map exists and the URI is marked downloaded. Deletion then runs
     * asynchronously and reports through the callback.
     */
    public final boolean deleteAudio(final String uri) {
        boolean retval = false;
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0) && cacheMap.isDownloaded(uri)) {
            retval = true;
            final String path = cacheMap.getPath(uri);
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    // On success the flag is cleared and the status goes back to READY, followed
                    // by a DELETED broadcast. On failure an ERROR with a message is broadcast. The
                    // callback uses whatever map is current when it runs.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            }
                            else {
                                // report the failure
                                String err = getString(R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(uri, err);
                            }
                        }
                    });
                    deleteTask.execute(path);
                }
                else {
                    // When the file is already gone, the flag and status are reset immediately,
                    // without a DELETED broadcast.
                    cacheMap.setDownloaded(uri, false);
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
        }
        return retval;
    }

    /**
     * Example: a status change at 1000 ms after a save at 900 ms makes this true. A SAVED reply
     * stamped at 1200 ms makes it false again.
     */
    private boolean isDirty() {
        return lastUpdateTime > lastSaveTime;
    }

    private void saveCurrentIfChanged() {
        if (isDirty()) {
            // The save always goes under currentFile. With no selection the name is empty and
            // startCacheSave starts nothing.
            startCacheSave(currentFile, cacheMap);
        }
    }

    /**
     * Saves the current map under the given name, which also registers the current map under that
     * name.
     */
    private void saveCache(String filename) {
        startCacheSave(filename, cacheMap);
    }

    private void startCacheSave(String filename, AudioCacheMap cache) {
        // Nothing is started for an empty name, a null map, or a name whose save is already in
        // flight. The map is registered before the saver starts, so it can be found by name.
        if ((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.example.mariahcareyofflinealbums.extra.FILENAME", filename);
            // Replies from AudioCacheSaverReceiver are matched against this name.
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Stores the map under the name, or removes the entry when the map is null. Empty or null
     * names are ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                }
                else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, or when the registry has not been
     * created yet.
     */
    public static AudioCacheMap findCache(String filename) {
        AudioCacheMap cache = null;
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheRegistry != null) {
                cache = cacheRegistry.get(filename);
            }
        }
        return cache;
    }

    /**
     * apply() writes the flag asynchronously. An empty or null name is ignored, so no bare-prefix
     * key is ever written.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(SHARED_PREFS_PREFIX_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Precondition: filename is non-null. Cases: re-selecting the current file does nothing. With
     * no prior selection, the unnamed map's entries are merged into the new file. Otherwise the
     * old map is registered and saved under its own name, and the new file is adopted without a
     * merge. If there is no map at all, the new file is adopted without a save.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return; // already set as the current file!
                }
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    // no previous selection: merge the current cache into the new one
                    setCurrentFile(filename, true);
                    return;
                }
                // otherwise register and save the current file before changing the selection
                registerCache(currentFile, cacheMap);
                saveCache(currentFile);
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * A request for the name already loading is ignored. Starting a load also removes the name
     * from nextFile, so the saver receiver will not start it twice.
     */
    final void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.mariahcareyofflinealbums.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(nextFile)) {
                    nextFile = ""; // unset as next file because it is busy loading now
                }
            }
        }
    }

    /**
     * Found in the registry: the map gets this service's callbacks, optionally absorbs the current
     * map, and becomes cacheMap.
     */
    private void setCurrentFile(String filename, boolean mergeOldToNew) {
        // check to see if it already exists. If not, set up a loader here on the current thread
        AudioCacheMap nextCache = findCache(filename);
        // Unknown name: a fresh map is registered and loaded asynchronously. With mergeOldToNew it
        // starts with the old map's entries.
        if (nextCache == null) {
            AudioCacheMap oldCache = cacheMap;
            cacheMap = new AudioCacheMap(mapDeleteCallback);
            cacheMap.statusCallback = statusRelay;
            if (mergeOldToNew && (oldCache != null)) {
                cacheMap.mergeFrom(oldCache);
            }
            registerCache(filename, cacheMap);
            startLoader(filename);
        }
        else {
            nextCache.deleteCallback = mapDeleteCallback;
            nextCache.statusCallback = statusRelay;
            if (mergeOldToNew && (cacheMap != null) && (nextCache != cacheMap)) {
                nextCache.mergeFrom(cacheMap);
            }
            cacheMap = nextCache;
        }
        // The replace-mode LOADED reply is checked against currentFile. startService only queues
        // the loader, so setting the name here comes before that reply is handled.
        currentFile = filename;
    }

    /**
     * When no map exists, these readers fall back to an empty item, false, or an empty path.
     */
    public final CacheItem getCacheItem(String key) {
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean hasCacheEntry(String key) {
        return (cacheMap != null) ? cacheMap.contains(key) : false;
    }

    public final boolean isDownloaded(String key) {
        return (cacheMap != null) ? cacheMap.isDownloaded(key) : false;
    }

    public final String getCachePath(String key) {
        return (cacheMap != null) ? cacheMap.getPath(key) : "";
    }

    // Public methods below are proxies of the equivalent cache methods

    public final void setCacheStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * The percent value is passed to the map unchanged.
     */
    public final void setCacheProgress(String key, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, percent);
        }
    }

    public final void setCacheFlag(String key, boolean isDownloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, isDownloaded);
        }
    }

    /**
     * Precondition: filename is non-null. Names marked not found and the current file are skipped.
     */
    public final void loadCache(String filename) {
        // Starts a merge-mode load with MERGE_AND_DELETE, whose result goes through the merge
        // branch of AudioCacheLoaderReceiver. It does not set loadingFile, so it neither blocks a
        // startLoader request nor is blocked by one. Example: with notfound_old already set,
        // loadCache("old") starts nothing.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                // Check to see if it doesn't exist
                SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(SHARED_PREFS_PREFIX_NOTFOUND + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.mariahcareyofflinealbums.extra.FILENAME", filename);
                intent.putExtra("com.example.mariahcareyofflinealbums.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
}
