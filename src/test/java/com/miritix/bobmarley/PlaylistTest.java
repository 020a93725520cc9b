/*
 * Robolectric tests of the Audio540958 playlist screen, its playlist managers and the Playlist
 * model. Before each test the RadioServer is started, which points the app's HTTP at it, and a
 * fresh Services is built. Services must come before any launch, because its constructor registers
 * the binders the screen binds to. The screen tests step the app with services.runUntil and
 * services.run, then check the list, the manager's stored status and the saved file. The last
 * tests call Playlist's expander, loader and navigation directly, with no screen.
 */
package com.miritix.bobmarley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import standin.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * getFileStreamPath resolves this name inside the app's private files directory, where the
     * tests look for the saved playlist.
     */
    private static final String FILE = "Audio540958_playlist.json";
    private RadioServer server;
    private Services services;

    @Before
    public void startServer() throws Exception {
        // A new Services per test empties the process-wide LocalBroadcastManager and cache
        // registry left over by earlier tests.
        server = Services.startServer();
        services = new Services();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private ActivityController<Audio540958> launch() {
        // setup() drives the screen through create, start and resume. Unlike services.launch, it
        // does not wait for the list, so a test can still watch the screen while the list is
        // loading.
        return Robolectric.buildActivity(Audio540958.class, Services.launchIntent(Audio540958.class)).setup();
    }

    private static RecyclerView.Adapter<?> list(Audio540958 screen) {
        // The adapter stays null until a list is handed to the screen, so listShown checks for
        // null before counting items.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private static boolean listShown(Audio540958 screen) {
        return list(screen) != null && list(screen).getItemCount() > 0;
    }

    private static boolean progressShown(View view) {
        // The exact class is compared, so ProgressBar subclasses are not matched. isShown is true
        // only if the view and all its ancestors are visible. The search is depth-first and stops
        // at the first shown bar.
        if (view.getClass() == ProgressBar.class) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (progressShown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void listArrivesThroughItsManagerWhileRefreshShowsProgress() {
        // Delaying each response by 500 ms keeps the refresh waiting on the server long enough for
        // the first runUntil to see the progress bar.
        server.setResponseDelay(500);
        Audio540958 screen = launch().get();
        View decor = screen.getWindow().getDecorView();
        services.runUntil(() -> progressShown(decor));

        services.runUntil(() -> listShown(screen));
        // runUntil may return while worker threads are still busy; run waits for them, so the
        // status and the saved file are final before the asserts.
        services.run();
        assertFalse(progressShown(decor));
        assertEquals(6, list(screen).getItemCount());
        assertEquals("Station One", ((AudioItem) ((PlaylistAdapter) list(screen)).getItem(4)).title);
        assertEquals(PlaylistStatus.SAVED, Audio540958_PlaylistManager.readStatus(screen));
        assertTrue(screen.getFileStreamPath(FILE).exists());
    }

    @Test
    public void reopenedScreenLoadsTheSavedFileOnlyWithin24Hours() throws Exception {
        ActivityController<Audio540958> first = launch();
        services.runUntil(() -> listShown(first.get()));
        // Destroying the first screen and running everything lets its work finish before the
        // server goes away.
        first.pause().stop().destroy();
        services.run();
        server.close();

        // Without the server, only the saved file can give the list.
        ActivityController<Audio540958> second = launch();
        services.runUntil(() -> listShown(second.get()));
        assertEquals(6, list(second.get()).getItemCount());
        second.pause().stop().destroy();
        services.run();

        java.io.File file = second.get().getFileStreamPath(FILE);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The timestamp goes back 25 * 3600 * 1000 = 90,000,000 ms, 25 hours, just past the
        // 24-hour window. The file should then be ignored, and the new expansion fails with
        // ERROR_EXPANDING because the server is closed.
        saved.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The plain launch() is used because services.launch would wait for a list that never
        // arrives and fail after ten seconds.
        Audio540958 third = launch().get();
        services.run();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio540958_PlaylistManager.readStatus(third));
        assertFalse(listShown(third));
    }

    @Test
    public void anUnreadableSavedFileEndsInErrorLoading() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Mode 0 is Context.MODE_PRIVATE. A lone "{" is not valid JSON, so reading the file fails
        // while parsing.
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("{".getBytes(StandardCharsets.UTF_8));
        }
        // All three managers get the same broken file, and each is expected to record
        // ERROR_LOADING for itself.
        app.startService(Audio540958_PlaylistManager.newLoadIntent(app, "broken.json"));
        app.startService(Audio541602_PlaylistManager.createLoadIntent(app, "broken.json"));
        app.startService(Audio540981_PlaylistManager.createLoadIntent(app, "broken.json"));
        services.run();
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio540958_PlaylistManager.readStatus(app));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio541602_PlaylistManager.readStatus(app));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio540981_PlaylistManager.readStatus(app));
    }

    @Test
    public void refreshExpandsAgain() {
        Audio540958 screen = launch().get();
        services.runUntil(() -> listShown(screen));
        services.run();
        // The server closes after the first list is in place, so the refresh can only fail while
        // expanding.
        server.close();

        shadowMenuClick(screen, R.id.refresh);
        services.run();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio540958_PlaylistManager.readStatus(screen));
    }

    private static void shadowMenuClick(Audio540958 screen, int id) {
        org.robolectric.Shadows.shadowOf(screen).clickMenuItem(id);
    }

    @Test
    public void cancelStopsTheManagersWork() {
        // A 3000 ms delay keeps the manager in its expanding state long enough for the cancel
        // intent to reach it mid-work.
        server.setResponseDelay(3000);
        Audio540958 screen = launch().get();
        services.runUntil(() -> Audio540958_PlaylistManager.isExpanding(screen));
        // The intent names the manager class explicitly; Services.deliver routes intents by their
        // component.
        screen.startService(new Intent(Audio540958_PlaylistManager.ACTION_CANCEL, null, screen,
                Audio540958_PlaylistManager.class));
        services.run();
        assertFalse(listShown(screen));
        // No saved file shows the work was stopped before anything was saved.
        assertFalse(screen.getFileStreamPath(FILE).exists());
    }

    private static Playlist.PlaylistExpander expander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/playlist_9", "Test");
        // The className is stored with the playlist; the save-and-load test reads it back.
        expander.className = Audio540958.class.getName();
        return expander;
    }

    @Test
    public void expandingPutsTheEntriesOfPlsAndM3uFilesInTheirPlace() {
        // The four arrays run in parallel: uri, title, description and type for each entry. The
        // pls and the m3u entries are replaced by the tracks they list, which keep the outer
        // entry's description. Three entries become five items: two from the pls, the asset at 2,
        // and two from the m3u, the last being at 4.
        Playlist playlist = expander().expand(
                new String[] {"http://radio.localhost/playlists/stations.pls", "a.wav",
                    "http://radio.localhost/playlists/remote_files.m3u"},
                new String[] {"Station", "A", "Remote"},
                new String[] {"From the pls", "An asset", "From the m3u"},
                new String[] {"stream", "asset", "url"}).build();

        assertEquals(5, playlist.size());
        AudioItem station = playlist.getItem(1);
        assertEquals("http://radio.localhost/live/two", station.uri);
        assertEquals("Station Two", station.title);
        assertEquals("From the pls", station.description);
        assertTrue(station.type.isLiveStream());
        assertTrue(playlist.getItem(2).isAsset());
        AudioItem remote = playlist.getItem(4);
        assertEquals("http://radio.localhost/files/harbour_song.wav", remote.uri);
        assertEquals("Harbour Song", remote.title);
        assertEquals("From the m3u", remote.description);
        assertTrue(remote.isDownloadable());

        // When the only entry's list cannot be fetched, build() is expected to return null rather
        // than an empty playlist.
        assertNull(expander().expand(new String[] {"http://radio.localhost/playlists/missing.m3u"},
                new String[] {"Missing"}, new String[] {""}, new String[] {"url"}).build());
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTimestamp() throws Exception {
        Playlist playlist = assets(4);
        // The index and both modes are set, and a shuffle is applied, before saving, so the round
        // trip covers all of them.
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffle();
        // before is taken ahead of save, so the stored timestamp must lie between it and the
        // moment after loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), "test.json");

        // The loader is used in two steps: load reads the file, then createPlaylist builds from
        // what was read.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(RuntimeEnvironment.getApplication(), "test.json");
        Playlist loaded = loader.createPlaylist(RuntimeEnvironment.getApplication());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertTrue(loaded.isSamePlaylist(playlist));
        assertEquals(Audio540958.class.getName(), loaded.className);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.hasSameOrder(playlist));
        assertEquals("3.wav", loaded.getItem(3).uri);
    }

    /**
     * Every field of each entry is "i.wav", with type asset; for count 4 the uris are 0.wav to
     * 3.wav, so item 3 has the uri "3.wav".
     */
    private static Playlist assets(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = i + ".wav";
            types[i] = "asset";
        }
        return expander().expand(files, files, files, types).build();
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEveryOtherOnce() {
        Playlist playlist = assets(6);
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Shuffling is expected to leave track 3 as the current one.
        playlist.shuffle();
        assertEquals(3, playlist.getCurrentIndex());

        Set<Integer> played = new HashSet<>();
        // With six tracks, five manual steps should reach each of the other five once. The sixth
        // step wraps back to 3 under ALL_TRACKS.
        for (int i = 0; i < 5; i++) {
            played.add(playlist.next(Playlist.AdvanceReason.MANUAL));
        }
        assertEquals(5, played.size());
        assertFalse(played.contains(3));
        assertEquals(3, playlist.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = assets(3);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(2);
        // With repeat OFF, a completed track at the last index gives -1 and leaves the index at 2;
        // previous from 0 stays at 0.
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertEquals(0, playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and next from 2 goes to 0.
        assertEquals(2, playlist.previous());
        assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the track only when it completes; a manual next still moves on to 1.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));
    }
}
