package com.draderen.mariahcareyofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This {@link IntentService} loads, expands and saves the {@link Playlist} in the background.
 * It uses the intent action argument to differentiate between the requests.
 * @see android.app.IntentService
 */
public class Audio472452_PlaylistManager extends IntentService {

    /**
     * Kept for the current request and mirrored to shared preferences by setStatus. It is volatile
     * because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread and checked by the worker thread. Nothing in this
     * class resets it for the life of a service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives any single service instance. LOAD and EXPAND store into it;
     * SAVE and EXPAND read from it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Replaced on every load or save, so a CANCEL or onDestroy can reach whichever file operation
     * is running.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    public static String getPrefix() { return "com.draderen.mariahcareyofflinealbums.Audio472452.PlaylistManager."; }

    /**
     * Return the loaded playlist if there is one
     * @return The loaded playlist
     */
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    /**
     * Set the loaded playlist when expanding
     * @param playlist The loaded playlist
     */
    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    /**
     * Read the saved status of the playlist manager
     * @return Read the status of the playlist manager
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                        "com.draderen.mariahcareyofflinealbums.Audio472452.PlaylistManager",
                        Context.MODE_PRIVATE);
        // Defaults to UNKNOWN until a status is saved. The stored string must be a PlaylistStatus
        // constant name, since valueOf throws IllegalArgumentException for any other value.
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Returns true if expanding is currently being done
     * @param context A context wrapper, usually Service or Activity
     * @return True if the playlist is currently being expanded
     */
    static boolean isExpanding(ContextWrapper context)
        { return readStatus(context) == PlaylistStatus.EXPANDING; }

    /**
     * Returns true if the playlist is currently being loaded or expanded
     * @param context A context wrapper, usually Service or Activity
     * @return True if the playlist is currently being loaded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is currently being saved or expanded
     * @param context A context wrapper, usually Service or Activity
     * @return True if the playlist is currently being saved
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates a 'Load' Intent suitable for passing to {@code Context.startService(intent))}
     * @param context Context
     * @param fileUrl Name of the file to be loaded
     * @return An Intent object with the file name and a maximum age of zero set
     */
    static Intent createLoadIntent(Context context, String fileUrl) {
        Intent loadIntent = new Intent("com.draderen.mariahcareyofflinealbums.Audio472452.PlaylistManager.action.LOAD",
                        null, context, Audio472452_PlaylistManager.class);
        loadIntent.putExtra("com.draderen.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME", fileUrl);
        // A max age of 0 accepts a file of any age. Without this extra, onHandleIntent would use
        // its 24-hour default.
        loadIntent.putExtra("com.draderen.mariahcareyofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    public Audio472452_PlaylistManager()
        { super("Audio472452_PlaylistManager"); }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Nothing is cancelled while the status is SAVING, so a save in progress is allowed to
        // finish when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() ||
                        playlistFile.isWriting()))
            // Cancel the playlist file without blocking
            playlistFile.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            // Cancel the expansion without blocking
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Requests run one at a time on the IntentService worker thread. Each one saves its
            // starting status before doing any work.
            if ("com.draderen.mariahcareyofflinealbums.Audio472452.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.draderen.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours (24 × 60 × 60 × 1000).
                final long maxAgeMilliSecs = intent.getLongExtra("com.draderen.mariahcareyofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);
                // A null or empty name fails at once with ERROR_LOADING and no file access.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Load the playlist from the file
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                                    (expander != null && expander.isCancelled())) {
                        // The task was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // Playlist not loaded
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.draderen.mariahcareyofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                        broadcast.putExtra("com.draderen.mariahcareyofflinealbums.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.draderen.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME", fileName);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            // Just broadcast a successfully loaded Playlist
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.draderen.mariahcareyofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers can fetch it with
                            // getLoadedPlaylist when they get the id.
                            loadedPlaylist = playlist;
                            broadcast.putExtra("com.draderen.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME", fileName);
                            broadcast.putExtra("com.draderen.mariahcareyofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("com.draderen.mariahcareyofflinealbums.Audio472452.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfter = false;
                String playlistId = null;
                Playlist playlist = null;
                // Read once into a local so a concurrent setLoadedPlaylist cannot swap the source
                // partway through.
                final Playlist source = loadedPlaylist;
                if (source != null) {
                    // Extract the expansion data
                    playlistId = source.id;
                    // Each of the four ids must name a string-array resource. A missing extra
                    // yields 0, which is not a valid resource id.
                    final int filesResId = intent.getIntExtra("com.draderen.mariahcareyofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0x0);
                    final int titlesResId = intent.getIntExtra("com.draderen.mariahcareyofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0x0);
                    final int descriptionsResId = intent.getIntExtra("com.draderen.mariahcareyofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0x0);
                    final int trackTypesResId = intent.getIntExtra("com.draderen.mariahcareyofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0x0);
                    String fileName = intent.getStringExtra("com.draderen.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME");
                    // A null file name passes this check, and savePlaylist then ends with
                    // ERROR_SAVING.
                    saveAfter = !"".equals(fileName) && intent.getBooleanExtra("com.draderen.mariahcareyofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        // The task was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        final Resources resources;
                        if ((resources = getResources()) != null) {
                            // Construct the expanded Playlist from the resource arrays
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                final String[] files =
                                                resources.getStringArray(filesResId);
                                final String[] titles =
                                                resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                                resources.getStringArray(descriptionsResId);
                                final String[] trackTypeIds =
                                                resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.type = source.type;
                                playlistExpander.defaultOfflineFolder = source.offlineFolder;
                                playlistExpander.defaultOnlineFolder = source.onlineFolder;
                                playlistExpander.urlSuffix = source.urlSuffix;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypeIds).build();
                            }
                        }
                    }

                    // The expander can be cancelled even if there is no error during expansion
                    // and a Playlist is returned
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            // The status is saved before the broadcast, so receivers calling
                            // readStatus already see EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Notify the audio service with the expanded playlist
                            AudioService.onPlaylistExpanded(playlist);

                            // Broadcast the expanded Playlist
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.draderen.mariahcareyofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the source with the expanded playlist, so later SAVE
                            // requests write the expanded form.
                            loadedPlaylist = playlist;
                            broadcast.putExtra("com.draderen.mariahcareyofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcast);

                            if (saveAfter)
                                // Save using the supplied file name
                                savePlaylist(playlist, fileName);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        // The task was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // If there was no loaded playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.draderen.mariahcareyofflinealbums.Audio472452.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE uses the static loadedPlaylist, so an earlier LOAD or EXPAND must have
                // stored one. Otherwise savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Save using the supplied file name
                final String fileName = intent.getStringExtra("com.draderen.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME");

                // Save using the locally loaded Playlist
                savePlaylist(loadedPlaylist, fileName);
            }
        }
    }

    /**
     * Load a {@link Playlist} from a file
     *
     * @param fileName The name of the file to load
     * @param maxAgeMillis Maximum age of the file in milliseconds, zero or less for any age
     * @see com.draderen.mariahcareyofflinealbums.Playlist.PlaylistFile
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward its age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // When the load was cancelled, no status is set here and null is returned. A failed
                // read sets ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Check the age of the file against the given maximum age
                    final long age = now - playlistFile.savedAtMillis;
                    // With maxAgeMillis 86400000, a file modified 25 hours earlier has age
                    // 90000000 and is STALE. A lastModified later than now gives a negative age,
                    // which is also STALE unless maxAgeMillis is zero or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        // Return the loaded playlist
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Notify the audio service of the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the {@link Playlist} passed as an argument to the given file
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty name, fails without touching any file.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so a CANCEL can reach the save in progress.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try { playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast completion
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.draderen.mariahcareyofflinealbums.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.draderen.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent only runs after the
            // current request finishes. The intent is still queued by super and is ignored there,
            // since it matches no action.
            if ("com.draderen.mariahcareyofflinealbums.Audio472452.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel the playlist file and the expansion without blocking
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Save the status of the playlist manager
     * @param status The playlist manager status
     */
    private void setStatus(PlaylistStatus status) {
        // commit() writes synchronously, so readStatus from another component sees the new value
        // as soon as this returns.
        this.status = status;
        // Persist the current state of the manager in the shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences(
                        "com.draderen.mariahcareyofflinealbums.Audio472452.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Broadcasts an error intent carrying the current status
     * @param fileName The name of the loaded file if any
     * @param playlistId The id of the playlist if any
     */
    private void broadcastError(String fileName, String playlistId) {
        // Broadcast an error
        final Intent broadcast = new Intent();
        broadcast.setAction("com.draderen.mariahcareyofflinealbums.Audio472452.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the kind of failure from this status, so setStatus must run before every
        // call.
        broadcast.putExtra("com.draderen.mariahcareyofflinealbums.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            broadcast.putExtra("com.draderen.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            broadcast.putExtra("com.draderen.mariahcareyofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(broadcast);
    }
}
