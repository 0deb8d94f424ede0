package com.velmelor.eggyok;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the launcher activity under Robolectric, runs the services
 * it starts, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowLauncher {
    @Test
    public void show() {
        // Starts the launcher the same way as AudioplayerTest.start and reads the same list view.
        Activity launcher = Robolectric.buildActivity(Audioplayer_1606828099_8485804dc0.class).setup().get();
        // Without this, the playlist load the launcher starts never runs, and the list prints
        // empty.
        StartedServices.run();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("== " + launcher.getTitle() + " ==");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
    }
}
