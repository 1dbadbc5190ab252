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
 *
 * Consolidates all operations on playlist entities.
 *
 */
public class Audio472455_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name built in this class begins with this prefix.
     */
    public static String getActionPrefix() { return "com.example.mariahcareyofflinealbums.Audio472455.PlaylistManager."; }

    /**
     * Static, so one current playlist is shared by every instance and outlives a single service
     * run within the process.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand reads and cancels these on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistFile      fileHandler     = null;
    private volatile Playlist.PlaylistExpander  expander        = null;
    private LocalBroadcastManager               broadcastManager = null;

    /**
     * Once set by a CANCEL intent it is never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates new PlaylistManager object
     */
    public Audio472455_PlaylistManager() { super("Audio472455_PlaylistManager"); }

    /**
     *
     * Creates an intent to load a playlist from file
     *
     * @param context The invoking context
     * @param filename The name of the file (including extension) to load
     *
     * @return An intent to load a playlist from file
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(context, Audio472455_PlaylistManager.class);
        intent.setAction("com.example.mariahcareyofflinealbums.Audio472455.PlaylistManager.action.LOAD");
        intent.putExtra("com.example.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check, so this intent loads the file however old it is.
        // Without the extra, onHandleIntent falls back to one day.
        intent.putExtra("com.example.mariahcareyofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     *
     * Loads the playlist from file
     * Will not load any playlist older than maxAgeMillisecs, unless its value is less than 1
     *
     * @param filename The name of the file to load the playlist from
     * @param maxAgeMillisecs The maximum age of any playlist file which can be retrieved
     * @return The loaded playlist
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        fileHandler = new Playlist.PlaylistFile();
        if (fileHandler != null) {
            try {
                // The time is taken before the file is opened, so time spent opening does not
                // count toward the file's age.
                final long timeNow = System.currentTimeMillis();

                fileHandler.load(this, filename);
                // A cancelled load returns without changing the status, which stays LOADING as set
                // by onHandleIntent. A failed read sets ERROR_LOADING.
                if (fileHandler.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (fileHandler.isCancelled() || fileHandler.isFailed())
                    return null;

                // Example: with maxAgeMillisecs 86400000 (24 h), a file modified 90000000 ms ago
                // gives fileAge 90000000, which is over the limit, so it is STALE.
                final long fileAge = timeNow - fileHandler.savedAtMillis;

                if (maxAgeMillisecs > 0L) {
                    // A negative age, meaning a modification time later than now, is treated as
                    // stale as well.
                    if ((fileAge < 0) || (fileAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                playlist = fileHandler.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (final FileNotFoundException e) {
                // A missing file is an expected outcome, so it gets its own status and no stack
                // trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     *
     * Requests the current status stored in the shared preferences
     *
     * @param context
     * The calling context
     *
     * @return The current status of this object
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Status is kept in shared preferences so the static isLoading, isSaving and isExpanding
        // checks can read it without a service instance.
        final SharedPreferences preferences = context.getSharedPreferences("com.example.mariahcareyofflinealbums.Audio472455.PlaylistManager", MODE_PRIVATE);
        // The stored value must be a PlaylistStatus name, because valueOf throws on any other
        // string.
        if ((preferences != null) && (preferences.contains("STATUS")))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     *
     * Sets the currently loaded playlist
     *
     * @param playlist The playlist to set as the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     *
     * Saves the given playlist
     *
     * @param playlist
     * The playlist to save
     * @param filename
     * The name of the file to which this playlist will be saved
     *
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename and a null playlist are rejected in the same way.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // setStatus must run before broadcastError, because the error intent carries the
            // current status name.
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        fileHandler = new Playlist.PlaylistFile(playlist);
        if (fileHandler == null)
            return;

        try {
            fileHandler.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.example.mariahcareyofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e1) {
            e1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     *
     * Sets the status of this object
     *
     * @param status The status to set for this object
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so broadcasts in this instance can use it, then persisted for the
        // static queries.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.example.mariahcareyofflinealbums.Audio472455.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is updated before the next
                // step runs.
                editor.commit();
            }
        }
    }

    /**
     *
     * Broadcasts an error notification
     *
     * @param filename The filename associated with the error, if any
     * @param playlistId The ID of the playlist associated with the error, if any
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.example.mariahcareyofflinealbums.Audio472455.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.mariahcareyofflinealbums.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.example.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.example.mariahcareyofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     *
     * Requests the current playlist
     *
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     *
     * Test to see if any playlist is currently in the process of being expanded
     *
     * @param context
     * The calling context
     *
     * @return
     * true if any playlist is currently being expanded, otherwise false
     *
     */
    static boolean isExpanding(ContextWrapper context) {
        // This checks the persisted status, so it reports the last status any instance wrote.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     *
     * Test to see if any playlist is currently being loaded or expanded
     *
     * @param context
     * The calling context
     *
     * @return true if a playlist is being loaded or expanded, else false
     *
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading as well.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     *
     * Test to see if any playlist is currently being saved or expanded
     *
     * @param context
     * The calling context
     *
     * @return
     * true if any playlist is currently being saved or expanded, otherwise false
     *
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as saving as well, since an expand can end in a save.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Called when this service is first instantiated
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when this service is being destroyed
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only opening or reading is cancelled here.
        if (status != PlaylistStatus.SAVING) {
            if (fileHandler != null) {
                if ((fileHandler.isOpening()) || (fileHandler.isReading()))
                    fileHandler.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
            }
        }

        if (expander != null) {
            if ((expander.isPending()) || (expander.isRunning()))
                expander.cancel();
        }

        super.onDestroy();
    }

    /**
     *
     * Processes the intent supplied
     *
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if ("com.example.mariahcareyofflinealbums.Audio472455.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.example.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME");
            // This default of 86400000 ms (one day) applies only when the extra is absent.
            // createLoadIntent always sends 0.
            final long maxAgeMillisecs = intent.getLongExtra("com.example.mariahcareyofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after the load returns, because cancellation can arrive from onStartCommand
            // while loadPlaylist is running.
            if ((cancelled) || ((fileHandler != null) && (fileHandler.isCancelled())) || ((expander != null) && ((expander.isCancelled())))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if ((playlist != null)) {
                if (playlist != null) {
                    Intent notificationIntent = new Intent();
                    notificationIntent.setAction("com.example.mariahcareyofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    notificationIntent.putExtra("com.example.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME", filename);
                    notificationIntent.putExtra("com.example.mariahcareyofflinealbums.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(notificationIntent);
                }
            } else {
                Intent notificationIntent = new Intent();
                notificationIntent.setAction("com.example.mariahcareyofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why loading failed: STALE, NOT_FOUND or
                // ERROR_LOADING.
                notificationIntent.putExtra("com.example.mariahcareyofflinealbums.PlaylistManager.extra.STATUS", status.name());
                notificationIntent.putExtra("com.example.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(notificationIntent);
            }
        } else if ("com.example.mariahcareyofflinealbums.Audio472455.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                final String playlistId = playlist.id;
                // The four resource IDs default to 0. getStringArray throws
                // Resources.NotFoundException for an ID that is not found, so callers must supply
                // all four.
                final int filesResId = intent.getIntExtra("com.example.mariahcareyofflinealbums.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.example.mariahcareyofflinealbums.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.example.mariahcareyofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.example.mariahcareyofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.example.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME");
                // An empty filename disables saving. A null filename passes this test and is later
                // rejected by savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = ((!("".equals(filename))) && (intent.getBooleanExtra("com.example.mariahcareyofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.artist = playlist.artist;
                                playlistExpander.albumArtist = playlist.albumArtist;
                                playlistExpander.album = playlist.album;
                                playlistExpander.albumArtworkUrl = playlist.albumArtworkUrl;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Cancellation is checked before success, so a cancelled expander reports
                // CANCELLED_EXPANDING even if it produced a playlist.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent notificationIntent = new Intent();
                        notificationIntent.setAction("com.example.mariahcareyofflinealbums.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast and before any save.
                        currentPlaylist = expandedPlaylist;
                        notificationIntent.putExtra("com.example.mariahcareyofflinealbums.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(notificationIntent);
                    }
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.example.mariahcareyofflinealbums.Audio472455.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // The current playlist is saved. If none is set, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.example.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME"));
        } else if ("com.example.mariahcareyofflinealbums.Audio472455.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Handles a cancel request immediately, before it reaches the intent queue.
     * @param intent The Intent that was used to start the service, may be null
     * @param flags Start flags
     * @param startId Start identifier
     * @return return value from parent method
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread when the intent arrives, ahead of the queued work, so
            // the cancel reaches the job already running. The intent is still queued afterwards,
            // and onHandleIntent ignores it.
            if ("com.example.mariahcareyofflinealbums.Audio472455.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileHandler != null)
                    fileHandler.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
