package com.draderen.mariahcareyofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/**
 * A tap on a track of an album screen downloads it from the track server the strings name.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackDownloadTest {
    private Host host;
    private Audio471013 screen;
    private ListView list;

    @Before
    public void setUp() {
        host = new Host();
        host.bindCacheService();
        Audio471013_PlaylistManager.setCurrentPlaylist(null);
        screen = Robolectric.buildActivity(Audio471013.class).setup().get();
        list = screen.findViewById(R.id.tracks);
        host.until(() -> (list.getCount() == 3) && (screen.cacheService != null));
    }

    private void tapFirstTrack() {
        list.performItemClick(null, 0, 0);
    }

    @Test
    public void tapDownloadsTheTrackAndListsItAsDownloaded() throws IOException {
        int port = Uri.parse(screen.getString(R.string.track_server)).getPort();
        try (TrackServer server = new TrackServer(port)) {
            tapFirstTrack();
            host.until(() -> "Track 1 (downloaded)".equals(list.getItemAtPosition(0)));
        }
        assertEquals(TrackServer.TRACK_BYTES, new File(screen.tracks.get(0).path).length());
        assertEquals("Track 2", list.getItemAtPosition(1));
    }

    @Test
    public void failedDownloadsShowTheirMessage() {
        ConnectivityManager connectivity = screen.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tapFirstTrack();
        host.until(() -> "No network connection".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shadowOf(screen.cacheService).isForegroundStopped());

        // with the network back but no track server, the download fails
        shadowOf(connectivity).setActiveNetworkInfo(online);
        tapFirstTrack();
        host.until(() -> "The download failed".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(screen.tracks.get(0).path);
        assertEquals("Track 1", list.getItemAtPosition(0));
    }
}
