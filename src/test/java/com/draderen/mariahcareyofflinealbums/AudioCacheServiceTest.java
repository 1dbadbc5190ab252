/*
 * Drives AudioCacheService through direct calls and start intents, with tracks served by a local
 * TrackServer. Host records the service's local broadcasts in order, and host.next takes each
 * expected broadcast in turn. Most tests first select a cache file that does not exist yet and
 * take the loader's ERROR for it. The tests then check downloading, the map saved in the app's
 * private files and read back with AudioCacheMap, cancelling, deleting, merging old cache files,
 * and ignoring replies meant for another file. The last test exercises AudioCacheMap.mergeFrom on
 * its own.
 */
package com.draderen.mariahcareyofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService as a client drives it, with the tracks served on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.example.mariahcareyofflinealbums.";
    private static final String CACHE = PREFIX + "AudioCache.broadcast.";
    private static final String FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String TO_PATH = PREFIX + "extra.TO_PATH";

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private TrackServer server;
    private AudioCacheService service;
    private List<Intent> seen;

    @Before
    public void setUp() throws IOException {
        host = new Host();
        server = new TrackServer(0);
        service = host.service(AudioCacheService.class);
        // Collects the six cache broadcasts, so each test can take them in order or check that
        // none came.
        seen = host.listen(CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "SAVED",
                CACHE + "ERROR", CACHE + "DELETED", CACHE + "LOADED");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Selects a cache file that does not exist yet, and takes the loader's error for it. */
    private void selectNew(String cacheFile) {
        service.selectCache(cacheFile);
        // Taking the loader's ERROR here keeps it from being mistaken for a download error later
        // in the test.
        host.next(seen, CACHE + "ERROR");
    }

    private String download(String uri) {
        assertTrue(service.download(uri));
        return host.next(seen, CACHE + "DOWNLOADED").getStringExtra(TO_PATH);
    }

    private AudioCacheMap read(String cacheFile) throws IOException {
        try (InputStream in = app.openFileInput(cacheFile)) {
            return AudioCacheMap.read(in);
        }
    }

    private void write(String cacheFile, String key, String path) throws IOException {
        // No delete callback is needed, since this map is only written out to mimic an earlier
        // saved cache.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setDownloaded(key, true);
        map.setPath(key, path);
        try (OutputStream out = app.openFileOutput(cacheFile, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Test
    public void downloadStoresTheTrackSavesTheCacheAndSendsTheAutoplayIntent() throws IOException {
        selectNew("album.cache");
        String uri = server.uri("a.mp3");
        // The autoplay intent targets Audio471013, which the test expects to find as the next
        // started activity.
        PendingIntent autoplay = PendingIntent.getActivity(app, 0, new Intent(app, Audio471013.class),
                PendingIntent.FLAG_IMMUTABLE);
        host.start(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(FROM_URI, uri)
                .putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));

        String path = host.next(seen, CACHE + "DOWNLOADED").getStringExtra(TO_PATH);
        // The track is stored in the external Music folder under the last segment of the URI; for
        // example, a.mp3.
        assertEquals(new File(app.getExternalFilesDir("Music"), "a.mp3").getPath(), path);
        assertEquals(TrackServer.TRACK_BYTES, new File(path).length());
        assertTrue(service.isDownloaded(uri));
        assertEquals(Audio471013.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Once the download ends, the selected cache file is saved, and SAVED names that file.
        assertEquals("album.cache", host.next(seen, CACHE + "SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals(path, read("album.cache").getPath(uri));
    }

    @Test
    public void aSecondRequestAnswersAlreadyInCache() {
        selectNew("album.cache");
        String uri = server.uri("a.mp3");
        String path = download(uri);
        assertTrue(service.download(uri));
        // A second request for a track already downloaded gives back the same path and takes the
        // service out of the foreground.
        assertEquals(path, host.next(seen, CACHE + "ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerEndsInError() {
        selectNew("album.cache");
        String uri = server.uri("page.html");
        assertTrue(service.download(uri));
        // The service refuses a text/html answer. The item is left in ERROR with no file on disk.
        assertEquals("The server sent text/html instead of audio",
                host.next(seen, CACHE + "ERROR").getStringExtra(PREFIX + "extra.FILE"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
        assertFalse(service.isDownloaded(uri));
        assertFalse(new File(service.getCachePath(uri)).exists());
    }

    @Test
    public void cancelStopsADownloadThatShowsItsProgress() {
        selectNew("album.cache");
        String uri = server.uri("slow.mp3");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(service.download(uri));
        // Waits until the notification reports some bytes, so the cancel lands on a download that
        // is really running.
        host.until(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
                && shadowOf(notifications).getNotification(R.id.audio_download_notification).extras
                        .getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The progress maximum equals the track size, so the notification counts bytes.
        assertEquals(TrackServer.TRACK_BYTES, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.Status.DOWNLOADING, service.getCacheItem(uri).status);

        // After the cancel, pending service starts are run, and opening the gate lets the held
        // slow response go on, so the download can reach the CANCELLED status.
        service.cancelDownload(uri);
        host.startServices();
        server.gate.countDown();
        host.until(() -> service.getCacheItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getCachePath(uri)).exists());
        // A cancelled download leaves neither the final file nor its .part file behind.
        assertFalse(new File(service.getCachePath(uri) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheTrack() {
        selectNew("album.cache");
        String uri = server.uri("a.mp3");
        String path = download(uri);
        host.start(new Intent(PREFIX + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(FROM_URI, uri));
        assertEquals(path, host.next(seen, CACHE + "DELETED").getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void selectingACacheFileLoadsItsSavedMap() throws IOException {
        write("saved.cache", "http://tracks/a.mp3", "/music/a.mp3");
        service.selectCache("saved.cache");
        host.next(seen, CACHE + "LOADED");
        assertTrue(service.isDownloaded("http://tracks/a.mp3"));
        assertEquals("/music/a.mp3", service.getCachePath("http://tracks/a.mp3"));
    }

    @Test
    public void theFirstSelectionKeepsWhatWasDownloadedBefore() {
        String uri = server.uri("a.mp3");
        String path = download(uri);
        // Downloads made before any cache file is selected survive the first selection, whose file
        // does not exist.
        selectNew("album.cache");
        assertTrue(service.isDownloaded(uri));
        assertEquals(path, service.getCachePath(uri));
    }

    @Test
    public void loadCacheMergesAnOldCacheFileAndDeletesIt() throws IOException {
        write("old.cache", "http://tracks/a.mp3", "/music/a.mp3");
        selectNew("new.cache");
        service.loadCache("old.cache");
        host.next(seen, CACHE + "LOADED");
        assertTrue(service.isDownloaded("http://tracks/a.mp3"));
        // The merged old file is deleted in the background, so the test polls until it is gone.
        host.until(() -> !app.getFileStreamPath("old.cache").exists());

        // the merged file is marked not found, and not asked for again
        service.loadCache("old.cache");
        // The old name is now marked not found, so loading it again starts no loader service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws IOException {
        selectNew("first.cache");
        String uri = server.uri("a.mp3");
        assertTrue(service.download(uri));
        // the download was asked for under first.cache; it ends after the switch
        service.selectCache("second.cache");
        String path = host.next(seen, CACHE + "DOWNLOADED").getStringExtra(TO_PATH);
        assertTrue(read("first.cache").isDownloaded(uri));
        assertEquals(path, read("first.cache").getPath(uri));
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void theCacheIsSavedWhenTheLastPendingDownloadEnds() throws IOException {
        selectNew("album.cache");
        String quick = server.uri("a.mp3");
        String slow = server.uri("slow.mp3");
        assertTrue(service.download(quick));
        assertTrue(service.download(slow));
        // a repeated request for a pending download is not counted again
        assertTrue(service.download(slow));
        host.next(seen, CACHE + "DOWNLOADED");
        // Only one of the two pending downloads has ended, so the cache has not been saved yet.
        assertFalse(app.getFileStreamPath("album.cache").exists());

        // Opening the gate lets the slow download finish. That ends the last pending download and
        // triggers the SAVED broadcast.
        server.gate.countDown();
        host.next(seen, CACHE + "DOWNLOADED");
        host.next(seen, CACHE + "SAVED");
        assertTrue(read("album.cache").isDownloaded(quick) && read("album.cache").isDownloaded(slow));
    }

    @Test
    public void repliesForAnotherFileAreIgnored() {
        selectNew("album.cache");
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(app);
        for (String reply : new String[] { "AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED" }) {
            // These replies name other.cache rather than the selected file, so the service must
            // broadcast nothing for them.
            broadcaster.sendBroadcast(new Intent(PREFIX + reply).addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(PREFIX + "extra.FILENAME", "other.cache"));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seen.isEmpty());
    }

    @Test
    public void mergeTakesWhatItLacksOrHoldsAsNotDownloadedAndDeletesTheOtherCopy() throws IOException {
        List<String> deleted = new ArrayList<>();
        // The callback records the key and done flag of each copy that the merge deletes.
        AudioCacheMap ours = new AudioCacheMap((key, path, done) -> deleted.add(key + " " + done));
        AudioCacheMap theirs = new AudioCacheMap(null);
        File kept = File.createTempFile("kept", ".mp3");
        File copy = File.createTempFile("copy", ".mp3");
        theirs.setPath("lacked", "/music/lacked.mp3");
        ours.setStatus("queued", CacheItem.Status.QUEUED);
        theirs.setDownloaded("queued", true);
        for (AudioCacheMap map : new AudioCacheMap[] { ours, theirs }) {
            map.setDownloaded("same", true);
            map.setPath("same", kept.getPath());
            map.setDownloaded("twice", true);
        }
        ours.setPath("twice", kept.getPath());
        theirs.setPath("twice", copy.getPath());

        // Traced: lacked is missing from ours, so it is taken. Queued is only QUEUED in ours, so
        // it counts as not downloaded and is taken. Same has one path in both maps, so it is kept.
        // Twice has different paths, so ours is kept and theirs is deleted, which fires "twice
        // true".
        ours.mergeFrom(theirs);
        assertEquals("/music/lacked.mp3", ours.getPath("lacked"));
        assertTrue(ours.isDownloaded("queued"));
        assertEquals(kept.getPath(), ours.getPath("twice"));
        assertTrue(kept.exists());
        assertFalse(copy.exists());
        assertEquals(List.of("twice true"), deleted);
    }
}
