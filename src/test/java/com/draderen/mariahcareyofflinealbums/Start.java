package com.draderen.mariahcareyofflinealbums;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app with Robolectric in Android's place: opens each album screen the launcher lists,
 * runs the services it starts, and prints the screen's title and its tracks. Not a test: run it
 * with mvn test -Dtest=Start (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws ClassNotFoundException {
        Host host = new Host();
        host.bindCacheService();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> type = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type).setup().get();
            ListView tracks = screen.findViewById(R.id.tracks);
            host.until(() -> tracks.getCount() > 0);
            System.out.println(screen.getTitle());
            for (int i = 0; i < tracks.getCount(); i++) {
                System.out.println("    " + tracks.getItemAtPosition(i));
            }
        }
    }
}
