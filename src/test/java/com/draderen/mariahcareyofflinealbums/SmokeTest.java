package com.draderen.mariahcareyofflinealbums;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        Host host = new Host();
        host.bindCacheService();
        Audio471013 screen = Robolectric.buildActivity(Audio471013.class).setup().get();
        ListView list = screen.findViewById(R.id.tracks);
        host.until(() -> list.getAdapter().getCount() == 3);
        System.out.println(screen.getTitle() + " " + list.getAdapter().getItem(0));
    }
}
