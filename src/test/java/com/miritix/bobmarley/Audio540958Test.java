package com.miritix.bobmarley;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio540958Test {
    @Test
    public void startsFromItsLauncherEntryWithItsTitleAndNoTrack() {
        Services services = new Services();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.miritix.bobmarley", Audio540958.class.getName());
        Audio540958 screen = Robolectric.buildActivity(Audio540958.class, launch).setup().get();
        services.run();

        assertEquals("Favourites", screen.getTitle().toString());
        assertEquals("No track selected", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
