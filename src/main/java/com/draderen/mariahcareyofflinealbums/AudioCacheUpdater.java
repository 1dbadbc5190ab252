package com.draderen.mariahcareyofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME and writes that file. Broadcasts SAVED
 * with the request's extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = AudioCacheSaver.PREFIX;
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        Intent reply;
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                map = readMap(filename);
            }
            map.setDownloaded(key, true);
            map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
            reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
            reply.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
            reply.putExtra(EXTRA_KEY, key);
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The map saved in the file, or a new one when there is no file yet. */
    private AudioCacheMap readMap(String filename) throws IOException {
        try (InputStream in = openFileInput(filename)) {
            return AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
    }
}
