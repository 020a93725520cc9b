/*
 * Tests the track-info dialog that a list row offers through its context menu, on the Audio540958
 * and Audio541602 screens, against a local radio and file server that each test starts and stops.
 * Tag values come from Robolectric's ShadowMediaMetadataRetriever, keyed by data source, and
 * stream statistics come from the server's status page. Helpers start a screen through Services,
 * long-press a row, pick the menu entry and wait until the dialog has its content. The dialog's
 * title and sections are then read back as an array, with null for hidden sections. The last tests
 * call ListenerStats, StreamInfoTask and RemoteInfoTask directly.
 */
package com.miritix.bobmarley;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addException;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String NL = System.lineSeparator();
    /** The sections of the track-info dialog, below its title. */
    private static final int[] SECTIONS = {R.id.artist_text, R.id.album_text, R.id.year_text,
        R.id.shoutcast_text, R.id.description_text};

    /**
     * A new server for each test keeps listener counts, delay and bitrate set by one test from
     * carrying over to the next.
     */
    private RadioServer server;
    private Services services;

    @Before
    public void startServer() throws IOException {
        server = Services.startServer();
        services = new Services();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void assetTrackShowsItsTagsAndTheDialogComesBackAfterARotation() throws IOException {
        // The tag decoder knows an asset by where it starts in the app's package, which is what
        // the descriptor from openFd points into.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The source is keyed by the same "asset@offset" string the transform yields, so the tags
        // added below are found when the app reads the asset through its descriptor.
        DataSource asset;
        try (AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets()
                .openFd("audio/first_light.wav")) {
            asset = DataSource.toDataSource("asset@" + file.getStartOffset());
        }
        addMetadata(asset, METADATA_KEY_TITLE, "Dawn");
        addMetadata(asset, METADATA_KEY_ARTIST, "The Tones");
        addMetadata(asset, METADATA_KEY_ALBUM, "Mornings");
        addMetadata(asset, METADATA_KEY_YEAR, "1979");
        ActivityController<Audio540958> screen = start(Audio540958.class);

        Dialog info = trackInfo(screen.get(), 0);
        // The fifth entry is null because the SHOUTcast section is not visible for an asset.
        String[] shown = {"Dawn", "The Tones", "Mornings", "1979", null,
            "A short tone that comes with the app."};
        assertArrayEquals(shown, sections(info));

        // rotate shows the dialog again through showDialog, so the restored dialog is a new
        // instance. Matching texts show that the looked-up tags survived the recreation.
        rotate(screen);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertNotSame(info, restored);
        assertTrue(restored.isShowing());
        assertArrayEquals(shown, sections(restored));
    }

    @Test
    public void lookUpUnderWayComesBackAfterARotation() {
        // The asset's lookup waits until released, so the rotation comes while it is under way.
        List<Runnable> waiting = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        ActivityController<Audio540958> screen = start(Audio540958.class);
        pick(screen.get(), 0);
        rotate(screen);
        // Run is restored before the held tasks are drained, so any task they start runs at once
        // instead of being held.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        waiting.forEach(Runnable::run);
        // No title tag is added for this asset, so the title shown is First Light.
        assertEquals("First Light", sections(waitForTrackInfo())[0]);
    }

    @Test
    public void remoteTrackWithoutTitleOrYearShowsItsOwnTitleAndHidesTheYear() {
        String uri = "http://radio.localhost/files/night_market.wav";
        // Tags are keyed by the plain URI string, and no title or year tag is added, which the
        // hidden year section and the title Night Market check.
        addMetadata(uri, METADATA_KEY_ARTIST, "Street Band");
        addMetadata(uri, METADATA_KEY_ALBUM, "Stalls");
        Audio541602 screen = start(Audio541602.class).get();

        Dialog info = trackInfo(screen, 1);
        assertArrayEquals(new String[] {"Night Market", "Street Band", "Stalls", null, null,
            "A track played from the file server."}, sections(info));
        // A hidden section hides its heading and divider with its text.
        assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_line).getVisibility());
    }

    @Test
    public void liveStreamShowsTheSongAndTheServersStatisticsOnBothScreens() throws IOException {
        // Both values differ from the server's defaults of 32 and 128, so the status text must
        // come from this server's current state.
        server.setMaxListeners(5);
        server.setBitrate(96);
        // Two listeners from one address.
        try (InputStream first = new URL("http://radio.localhost/live").openStream();
                InputStream second = new URL("http://radio.localhost/live").openStream()) {
            // Both open connections come from one loopback address, which gives 2 listeners, 1
            // unique listener and a peak of 2. The title joins the stream name and the song with
            // an empty line between them.
            String[] shown = {"Live Radio" + NL + NL + "Rain, Sun and Sea", null, null, null,
                "The stream is online." + NL + "Listeners: 2 (1 unique)" + NL
                    + "Peak listeners: 2" + NL + "Maximum listeners: 5" + NL
                    + "Bitrate: 96 kbit/s",
                "The radio's live stream."};
            // The live stream is row 3 on Audio540958 and row 2 on Audio541602, and both screens
            // must show the same texts.
            assertArrayEquals(shown, sections(trackInfo(start(Audio540958.class).get(), 3)));
            assertArrayEquals(shown, sections(trackInfo(start(Audio541602.class).get(), 2)));
        }
    }

    @Test
    public void streamWhoseStatusPageCannotBeReadShowsItsTitleOnly() {
        Audio540958 favourites = start(Audio540958.class).get();
        Audio541602 screen = start(Audio541602.class).get();
        // The screens start while the server runs, so their lists load. The server is closed
        // afterwards, so only the status page fetch fails.
        server.close();

        String[] shown = {"Live Radio", null, null, null, null, "The radio's live stream."};
        assertArrayEquals(shown, sections(trackInfo(favourites, 3)));
        // After the same failure, Audio540958 keeps lastBadHtml null.
        assertNull(favourites.lastBadHtml);
        assertArrayEquals(shown, sections(trackInfo(screen, 2)));
        // Audio541602 remembers the stream, and next time shows its title without asking.
        assertEquals("http://radio.localhost/live", screen.lastBadHtml);
        // The second pick starts no task (metadataTask stays null) yet still shows the title-only
        // dialog.
        ShadowDialog.getLatestDialog().cancel();
        pick(screen, 2);
        assertNull(screen.metadataTask);
        assertArrayEquals(shown, sections(waitForTrackInfo()));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookUp() {
        Audio540958 screen = start(Audio540958.class).get();
        // The delay is set after start so the list loads at once; the status request then waits a
        // second, which keeps the lookup under way while the progress dialog shows.
        server.setResponseDelay(1000);

        pick(screen, 3);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The task is kept in a local so its status can still be polled after the cancel.
        TrackInfoTask task = screen.metadataTask;
        progress.cancel();
        // The test waits until the task reaches FINISHED, so isCancelled is checked after the
        // background work has ended.
        services.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        // The latest dialog is still the progress dialog, so no track-info dialog opened after the
        // cancel.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void statusPageGivesItsSevenFieldsAndAnyOtherPageNone() {
        // The fields are current listeners, status, peak, maximum, unique listeners, bitrate and
        // song title. The title keeps its own commas, so only the first six commas split the line.
        ListenerStats stats = ListenerStats.parse(
                "<html><body>3,1,7,32,2,128,Rain, Sun and Sea</body></html>");
        assertEquals(Arrays.asList(3, 1, 7, 32, 2, 128, "Rain, Sun and Sea"),
                Arrays.asList(stats.currentListeners, stats.status, stats.peakListeners,
                        stats.maxListeners, stats.uniqueListeners, stats.bitrate,
                        stats.getSongTitle()));
        // A page without the comma-separated line, such as the server's 404 page, parses to null.
        assertNull(ListenerStats.parse("<html><body><h1>404 Not Found</h1></body></html>"));
    }

    @Test
    public void streamErrorKeepsThePageOnlyWhenTheServerSentOne() {
        Audio540958 screen = Robolectric.buildActivity(Audio540958.class).get();
        // The activity is built without setup, so only the listener's handling of lastBadHtml is
        // exercised.
        StreamInfoTask.LoadListener listener = new Audio540958_StreamStatsListener(screen, null);

        listener.onError("not a status page", StreamInfoTask.ERROR_NOT_STATUS_PAGE);
        assertEquals("not a status page", screen.lastBadHtml);
        listener.onError("error page", StreamInfoTask.ERROR_HTTP_STATUS);
        assertEquals("error page", screen.lastBadHtml);
        // A null page with ERROR_NO_ANSWER leaves the earlier page in place, while either error
        // that carries a page replaces it.
        listener.onError(null, StreamInfoTask.ERROR_NO_ANSWER);
        assertEquals("error page", screen.lastBadHtml);
    }

    @Test
    public void tasksReportToTheListenerTypesThatAudio540981Uses() {
        List<Object> reports = new ArrayList<>();
        StreamInfoTask.LoadListener statsListener = new StreamInfoTask.LoadListener() {
            @Override
            public void onStats(ListenerStats stats) {
                reports.add(stats.getSongTitle());
            }

            @Override
            public void onError(String html, int errorCode) {
                reports.add(errorCode);
            }
        };
        // A null TrackInfo is recorded as null, which is how the unreadable file's report appears
        // in the expected list.
        TrackInfoCallback tagListener = info -> reports.add(info == null ? null : info.artist);
        String tagged = "http://radio.localhost/files/island_breeze.wav";
        String unreadable = "http://radio.localhost/files/market_song.wav";
        addMetadata(tagged, METADATA_KEY_ARTIST, "Sea Band");
        // The retriever throws IllegalArgumentException for this source, and RemoteInfoTask then
        // reports null.
        addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());

        // Each task is awaited by the growing report count before the next one starts, so the
        // order of the reports is fixed.
        new RemoteInfoTask(tagListener).execute(tagged);
        services.runUntil(() -> reports.size() == 1);
        new RemoteInfoTask(tagListener).execute(unreadable);
        services.runUntil(() -> reports.size() == 2);
        new StreamInfoTask(statsListener).execute("http://radio.localhost/live/one");
        services.runUntil(() -> reports.size() == 3);
        // With the server closed, the same request gives ERROR_NO_ANSWER as the fourth report.
        server.close();
        new StreamInfoTask(statsListener).execute("http://radio.localhost/live/one");
        services.runUntil(() -> reports.size() == 4);

        assertEquals(Arrays.asList("Sea Band", null, "Rain, Sun and Sea",
                StreamInfoTask.ERROR_NO_ANSWER), reports);
    }

    /** Starts a screen from its launcher entry and waits for its list. */
    private <T extends Activity> ActivityController<T> start(Class<T> type) {
        return services.launch(type);
    }

    /**
     * Recreates the screen as a rotation does. Robolectric keeps managed dialogs out of the saved
     * state, so this shows the one that was showing again, as the platform's restore does.
     */
    private void rotate(ActivityController<? extends Activity> screen) {
        // The dialog id and dialog are read before recreate, because afterwards screen.get()
        // returns the new activity.
        int id = shadowOf(screen.get()).getLastShownDialogId();
        Dialog dialog = shadowOf(screen.get()).getDialogById(id);
        screen.recreate();
        // Only a dialog that was still showing is shown again, and the old instance is dismissed
        // first so two copies are never showing at once.
        if (dialog.isShowing()) {
            dialog.dismiss();
            screen.get().showDialog(id);
        }
        // Lets work posted during recreation and by showDialog finish before the caller checks the
        // dialog.
        services.run();
    }

    /** Long-presses the row and picks Track info in its context menu. */
    private void pick(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Scrolling and then advancing the main looper by 100 ms lays out the row, so
        // findViewHolderForAdapterPosition does not return null for a row that was off screen.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // The long press opens the context menu as the latest dialog, an AlertDialog whose list
        // items are MenuItems.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Track info is matched by group id 6, and with no break every entry of that group is
            // clicked.
            if (((MenuItem) menu.getItemAtPosition(i)).getGroupId() == 6) {
                menu.performItemClick(null, i, i);
            }
        }
        services.run();
    }

    private Dialog trackInfo(Activity screen, int position) {
        pick(screen, position);
        return waitForTrackInfo();
    }

    private Dialog waitForTrackInfo() {
        // Both conditions are needed: a progress dialog is showing but has no title_text, so it is
        // not mistaken for the track info.
        services.runUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** @return the dialog's title, then each section's text, or null for a hidden section */
    private static String[] sections(Dialog dialog) {
        // Index 0 holds the title and index i + 1 holds SECTIONS[i]. Entries for sections that are
        // not VISIBLE, including INVISIBLE ones, stay null.
        String[] texts = new String[SECTIONS.length + 1];
        texts[0] = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        for (int i = 0; i < SECTIONS.length; i++) {
            TextView text = (TextView) dialog.findViewById(SECTIONS[i]);
            if (text.getVisibility() == View.VISIBLE) {
                texts[i + 1] = text.getText().toString();
            }
        }
        return texts;
    }
}
