package com.miritix.bobmarley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private RadioServer server;

    @Before
    public void startServer() throws Exception {
        server = Services.startServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void listArrivesThroughItsManager() {
        Services services = new Services();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.miritix.bobmarley", Audio540958.class.getName());
        Audio540958 screen = Robolectric.buildActivity(Audio540958.class, launch).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        services.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Station One", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(4)).title);
        assertEquals(PlaylistStatus.SAVED, Audio540958_PlaylistManager.readStatus(screen));
        assertTrue(screen.getFileStreamPath("Audio540958_playlist.json").exists());
    }
}
