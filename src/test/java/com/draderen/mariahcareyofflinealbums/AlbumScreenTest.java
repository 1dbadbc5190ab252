/*
 * Runs the same screen checks once for each album id. Each run builds that id's Album, binds the
 * cache service through Host and clears the manager's in-memory playlist. Each test then opens the
 * screen and waits for its three tracks and for the bound service. The tests cover a first open
 * that expands and saves the playlist, a later open that finds it FRESH, and the long-press
 * dialog. That dialog shows the tags of a cached file, only the title for a track that isn't
 * downloaded, or a toast when the file can't be read.
 */
package com.draderen.mariahcareyofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Each album screen as a user opens it from the launcher.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {
    /**
     * Each run is named after its screen class; for example, id 471013 shows as Audio471013.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static List<Object[]> albums() {
        return Album.IDS.stream().map(id -> new Object[] { id }).collect(Collectors.toList());
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final String id;
    private final Album album;
    private Host host;

    public AlbumScreenTest(String id) {
        this.id = id;
        album = Album.of(id);
    }

    @Before
    public void setUp() {
        host = new Host();
        host.bindCacheService();
        // The playlist lives in a static on the manager, so clearing it stops one test from
        // reusing the playlist another test built.
        album.setPlaylist.accept(null);
    }

    /** Opens the screen and waits for its track list. */
    private ActivityController<? extends AlbumActivity> open() {
        ActivityController<? extends AlbumActivity> controller = Robolectric.buildActivity(album.screen).setup();
        ListView list = controller.get().findViewById(R.id.tracks);
        // Both conditions are needed: the rows can appear before the screen has bound the cache
        // service that the long-press lookup relies on.
        host.until(() -> (list.getCount() == 3) && (controller.get().cacheService != null));
        return controller;
    }

    /** Long-presses the first track, cached at path, and waits for the lookup's outcome. */
    private void longPressFirstTrack(AlbumActivity screen, String path) throws InterruptedException {
        // Sets the path directly, so the lookup reads this file; null marks a track that has not
        // been downloaded.
        screen.tracks.get(0).path = path;
        ListView list = screen.findViewById(R.id.tracks);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The progress dialog appears at once, before the lookup thread ends.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Waits up to ten seconds for the lookup thread, then idles the main looper so the dialog
        // or toast it posts actually runs.
        screen.lookup.join(10_000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String cachedFile() throws IOException {
        // For id 471013 this is 471013_01.mp3 in the external Music folder. An empty file is
        // enough, since the shadow retriever serves the tags registered for its path.
        File file = new File(app.getExternalFilesDir("Music"), id + "_01.mp3");
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file.getPath();
    }

    @Test
    public void opensWithTheAlbumExpandedFirstAndLoadedAfter() {
        ActivityController<? extends AlbumActivity> first = open();
        AlbumActivity screen = first.get();
        assertEquals("Album " + id, screen.getTitle().toString());
        assertEquals("Track 1", ((ListView) screen.findViewById(R.id.tracks)).getItemAtPosition(0));
        assertNotNull(((ImageView) screen.findViewById(R.id.cover)).getDrawable());
        assertTrue(screen.findViewById(R.id.cover) instanceof AspectRatioImageView);
        // Waits for the SAVED status, so that the second open below has a saved file to read.
        host.until(() -> album.status.apply(app) == PlaylistStatus.SAVED);
        first.destroy();

        // Clearing the playlist again forces the second open to read the saved file, which is
        // reported FRESH rather than expanded once more.
        album.setPlaylist.accept(null);
        open();
        assertEquals(PlaylistStatus.FRESH, album.status.apply(app));
    }

    @Test
    public void longPressOnADownloadedTrackShowsItsTags() throws IOException, InterruptedException {
        String path = cachedFile();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album B");
        longPressFirstTrack(open().get(), path);

        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Track 1", shadowOf(info).getTitle().toString());
        assertTrue(shadowOf(info).getMessage().toString().startsWith("Artist A\nAlbum B"));
    }

    @Test
    public void longPressOnATrackNotDownloadedShowsItsTitle() throws InterruptedException {
        longPressFirstTrack(open().get(), null);

        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Track 1", shadowOf(info).getTitle().toString());
    }

    @Test
    public void aTrackThatCannotBeReadShowsAToast() throws IOException, InterruptedException {
        String path = cachedFile();
        // The registered exception makes setDataSource throw, so TrackInfo.read fails. No info
        // dialog opens, which leaves the progress dialog as the latest one.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        longPressFirstTrack(open().get(), path);

        assertEquals("Unable to read the track information", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
