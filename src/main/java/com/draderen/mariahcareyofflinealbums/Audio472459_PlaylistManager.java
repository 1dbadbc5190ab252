/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: loading a
 * playlist file with an optional age limit, expanding the last playlist with tracks from
 * string-array resources, and saving it. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static helpers can query progress from other components. Results go
 * out as local broadcasts and AudioService callbacks. The static lastPlaylist carries the result
 * of a load or expansion to later expand or save requests. A cancel intent is handled in
 * onStartCommand and sets volatile flags that the worker thread checks.
 */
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

public class Audio472459_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() +
            "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() +
            "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() +
            "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() +
            "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getPackagePrefix() +
            "broadcast.ERROR";

    /**
     * The prefix without its trailing dot, e.g. "…PlaylistManager." becomes "…PlaylistManager".
     */
    public static final String PREFERENCES_NAME = getPackagePrefix().substring(0,
            getPackagePrefix().length()-1);
    public static final String PREF_STATUS = "STATUS";

    public static final String EXTRA_PLAYLIST_ID = "com.example.mariahcareyofflinealbums.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.example.mariahcareyofflinealbums.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.example.mariahcareyofflinealbums.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.example.mariahcareyofflinealbums.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.example.mariahcareyofflinealbums.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.mariahcareyofflinealbums.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.mariahcareyofflinealbums.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.mariahcareyofflinealbums.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.example.mariahcareyofflinealbums.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static, so it outlives a single service instance; set after a successful load or expansion
     * and read by expand and save requests.
     */
    private static Playlist lastPlaylist;

    /**
     * Volatile fields are written on the worker thread and read or changed from onStartCommand and
     * onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any saved copy is accepted.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio472459_PlaylistManager.ACTION_LOAD, null, context,
                Audio472459_PlaylistManager.class);
        intent.putExtra(Audio472459_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio472459_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file, and in each of these cases
     * except cancel the status already names the reason; the caller reads that status to fill its
     * not-loaded broadcast. The time is taken before load() so the age is measured from the start
     * of the read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        loader = new Playlist.PlaylistFile();
        final long now;
        Playlist playlist = null;
        if (loader != null) {
            try {
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Check if playlist is too old
                long age = (now - loader.savedAtMillis);
                // With the one-day default, a file saved two days ago gives age 172,800,000 >
                // 86,400,000 and is STALE; a negative age means savedAtMillis lies in the future
                // and is also treated as stale.
                if (maxAgeInMilliSecs > 0 && (age < 0 || age > maxAgeInMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Create and return the playlist
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Notify the audio service that a new playlist has been loaded.
                AudioService.onPlaylistLoaded(playlist);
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
     * Reads the status persisted by setStatus, so it reflects the last step of whichever instance
     * ran most recently; UNKNOWN if nothing was stored yet. A stored string that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Read the current status from shared preferences
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPackagePrefix() {
        return "com.example.mariahcareyofflinealbums.Audio472459.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING
     * with an error broadcast. On success it returns early so the error path below runs only on
     * bad input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean errorSaving = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            errorSaving = true;
        }
        if (! errorSaving) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Build and send a broadcast indicating that the playlist has been saved
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // An error occurred saving the playlist
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Write the status to shared preferences
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must set the error status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
            // Build and send a broadcast indicating the error
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            if (playlistId != null) {
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
            broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }
        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }
        return isSavingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load or other read or write is cancelled
        // when the service is torn down.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isReading() || loader.isWriting())) {
            loader.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, so load, expand and save
        // never overlap within one instance.
        if (intent == null) return;
        final String action = intent.getAction();
        String filename;
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the age limit is one day; buildLoadIntent passes 0 to accept any
            // age.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // In case the user cancelled loading the playlist
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null) {
                // Build and send a broadcast indicating that the playlist has been loaded.
                if (playlist != null) {
                    Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast so receivers calling getLastPlaylist get this
                    // playlist.
                    lastPlaylist = playlist;
                    intent1.putExtra(EXTRA_FILENAME, filename);
                    intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(intent1);
                }
            }
            else {
                // Build and send a broadcast indicating the error
                Intent intent1 = new Intent();
                intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                intent1.putExtra(EXTRA_STATUS, status.name());
                intent1.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent1);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on whatever the last load or expansion produced; without one it
            // fails at once.
            Playlist priorPlaylist = lastPlaylist;
            if (priorPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The prior id is kept for the error broadcasts sent after expansion.
            String priorPlaylistPlaylistId = priorPlaylist.id;
            Playlist playlist = null;
            // Resource ids default to 0 when the extras are absent.
            int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int trackTitleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off the save, but a null one still follows the extra and
            // then makes savePlaylist report ERROR_SAVING.
            boolean saveAfterExpanding = ("".equals(filename)) ? false :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, priorPlaylist.id);
                return;
            }
            else {
                // Expands the previous playlist with the tracks from the given resources.
                if (priorPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new playlist keeps the prior id and title, and the lines below copy
                        // author, description, cover art and genre, so only the track list grows.
                        expander = new Playlist.PlaylistExpander(priorPlaylist.id,
                                priorPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(fileResId);
                            String[] titles = resources.getStringArray(trackTitleResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = priorPlaylist.author;
                            expander.description = priorPlaylist.description;
                            expander.coverArt = priorPlaylist.coverArt;
                            expander.genre = priorPlaylist.genre;

                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            // The expander may have been cancelled while expanding
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, priorPlaylistPlaylistId);
            }
            else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Notify the audio service of the expanded playlist
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    // Build and send a broadcast indicating that the playlist has been expanded
                    Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);

                    lastPlaylist = playlist;
                    intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(intent1);
                }
                // Saving happens after the expanded broadcast, so receivers first see EXPANDED and
                // later SAVED or an error.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, priorPlaylistPlaylistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves lastPlaylist as it stands; with no prior load or expansion savePlaylist
            // reports an error.
            savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.PlaylistFile.FileMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
