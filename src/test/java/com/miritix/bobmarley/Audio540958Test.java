/*
 * Launches the Audio540958 screen with the intent Services.launchIntent builds, calls
 * services.run(), then checks that the title is Favourites and the now-playing bar shows no track.
 */
package com.miritix.bobmarley;

import static org.junit.Assert.assertEquals;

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
        Audio540958 screen = Robolectric.buildActivity(Audio540958.class,
                Services.launchIntent(Audio540958.class)).setup().get();
        services.run();

        assertEquals("Favourites", screen.getTitle().toString());
        assertEquals("No track selected", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
