package com.draderen.mariahcareyofflinealbums;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen of one album: its cover above its track list. The playlist comes from the album's
 * playlist manager, expanded from the album's string arrays when none is saved. A tap downloads
 * a track through AudioCacheService; a long press shows the track's info.
 */
public abstract class AlbumActivity extends Activity {
    private static final String CACHE_BROADCAST = "com.example.mariahcareyofflinealbums.AudioCache.broadcast.";

    private final int titleRes;
    private final int filesRes;
    private final int titlesRes;
    private final int descriptionsRes;
    private final int trackTypesRes;
    private final String managerPrefix;
    private final String extraPrefix;

    final List<AudioItem> tracks = new ArrayList<>();
    AudioCacheService cacheService;
    /** The running track info lookup, if any. */
    Thread lookup;
    private ArrayAdapter<String> adapter;
    private String infoTitle = "";
    private String infoText = "";

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if (action.startsWith(managerPrefix)) {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED
                tracks.clear();
                tracks.addAll(playlist().tracks);
                showTracks();
            } else {
                // the cache was loaded or a track downloaded
                showTracks();
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.selectCache(albumId() + ".cache");
            showTracks();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * @param managerPrefix the prefix of the playlist manager's actions and broadcasts
     * @param extraPrefix the prefix of the playlist manager's extras
     */
    AlbumActivity(int titleRes, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes,
            String managerPrefix, String extraPrefix) {
        this.titleRes = titleRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.trackTypesRes = trackTypesRes;
        this.managerPrefix = managerPrefix;
        this.extraPrefix = extraPrefix;
    }

    /** The playlist manager's LOAD intent for the file. */
    abstract Intent loadIntent(String fileName);

    /** The playlist manager's current playlist. */
    abstract Playlist playlist();

    abstract void setPlaylist(Playlist playlist);

    abstract Download.DownloadCallback downloadCallback(AudioItem item);

    abstract DialogCallback infoCallback(AudioItem item);

    /** Shows the info of a track that is not cached. */
    abstract Runnable noInfoCallback(AudioItem item);

    /** Reports that the info could not be read. */
    abstract Runnable failedInfoCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album);
        setTitle(titleRes);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.tracks);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> download(tracks.get(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackInfo(tracks.get(position));
            return true;
        });

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" }) {
            filter.addAction(managerPrefix + "broadcast." + name);
        }
        filter.addAction(CACHE_BROADCAST + "LOADED");
        filter.addAction(CACHE_BROADCAST + "DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        startService(loadIntent(playlistFile()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    private String albumId() {
        return getClass().getSimpleName();
    }

    private String playlistFile() {
        return albumId() + ".playlist";
    }

    /** No playlist is saved: a new one is expanded from the album's arrays and saved. */
    private void expandPlaylist() {
        setPlaylist(new Playlist(albumId(), getString(titleRes)));
        Intent expand = loadIntent(playlistFile()).setAction(managerPrefix + "action.EXPAND");
        expand.putExtra(extraPrefix + "FILES_RES_ID", filesRes);
        expand.putExtra(extraPrefix + "TITLES_RES_ID", titlesRes);
        expand.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", descriptionsRes);
        expand.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", trackTypesRes);
        expand.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    /** The track's address on the track server. */
    private String uriOf(AudioItem item) {
        return getString(R.string.track_server) + item.filename;
    }

    /** Lists the tracks; a track the cache holds as downloaded gets its path from the cache. */
    private void showTracks() {
        adapter.clear();
        for (AudioItem item : tracks) {
            String uri = uriOf(item);
            if ((cacheService != null) && cacheService.isDownloaded(uri)) {
                item.path = cacheService.getCachePath(uri);
            }
            adapter.add((item.path == null) ? item.title : getString(R.string.downloaded_track, item.title));
        }
    }

    private void download(AudioItem item) {
        if (cacheService != null) {
            new Download(uriOf(item), downloadCallback(item)).start(this, cacheService);
        }
    }

    /** A download ended: the track shows as downloaded, or errorText shows when it failed. */
    void downloaded(AudioItem item, DownloadResult result, String errorText) {
        if (result.status == 0) {
            item.path = result.path;
            showTracks();
        } else if ((result.status == -1) || (result.status == -3)) {
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        }
    }

    /** Shows the progress dialog and reads the track's tags off the UI thread. */
    private void showTrackInfo(final AudioItem item) {
        showDialog(3);
        final String path = item.path;
        lookup = new Thread(() -> {
            Runnable outcome;
            if (path == null) {
                outcome = noInfoCallback(item);
            } else {
                try {
                    TrackInfo info = TrackInfo.read(path);
                    DialogCallback callback = infoCallback(item);
                    outcome = () -> callback.onTrackInfo(info);
                } catch (IOException | RuntimeException e) {
                    outcome = failedInfoCallback();
                }
            }
            runOnUiThread(outcome);
        });
        lookup.start();
    }

    /** The info dialog's title, and its text: the non-empty lines. */
    void composeInfo(String title, String... lines) {
        List<String> shown = new ArrayList<>();
        for (String line : lines) {
            if (!TextUtils.isEmpty(line)) {
                shown.add(line);
            }
        }
        infoTitle = title;
        infoText = TextUtils.join("\n", shown);
    }

    /** Drops the earlier info dialog, so that the next one shows the new info. */
    static void removeInfoDialog(AlbumActivity screen) {
        screen.removeDialog(2);
    }

    /** Ends the lookup. */
    static void endLookup(AlbumActivity screen) {
        screen.lookup = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }
}
