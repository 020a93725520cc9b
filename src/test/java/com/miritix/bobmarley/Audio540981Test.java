/*
 * Drives the Collection screen through Services against a RadioServer that start opens before each
 * test and stopServer closes after it. The tests cover loading the list and reopening it from the
 * saved file, playing a tapped row and moving on to the next track, and the track-info dialog for
 * an asset, a remote track and the live stream, plus the toast when the stream's details cannot be
 * fetched. Helpers lay out the RecyclerView so rows exist as views, and read the dialog's sections
 * back as strings.
 */
package com.miritix.bobmarley;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import standin.RadioServer;

/**
 * The Collection screen as a user runs it, from its launcher entry against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio540981Test {
    private RadioServer server;
    private Services services;

    @Before
    public void start() throws IOException {
        server = Services.startServer();
        services = new Services();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Every launch is followed by services.run(), so callers only look at the screen after that
     * call.
     */
    private ActivityController<Audio540981> launch() {
        ActivityController<Audio540981> screen = services.launch(Audio540981.class);
        services.run();
        return screen;
    }

    private static RecyclerView rows(Audio540981 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String row(Audio540981 screen, int position) {
        // The adapter hands back an Object, so the row is cast to AudioItem to reach its title.
        return ((AudioItem) ((PlaylistAdapter) rows(screen).getAdapter()).getItem(position)).title;
    }

    private static String barTitle(Audio540981 screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private static View rowView(Audio540981 screen, int position) {
        // findViewHolderForAdapterPosition finds only rows that have been laid out, so the list is
        // measured and laid out at 480x1600 first.
        RecyclerView list = rows(screen);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void opensWithItsTitleAndExpandedListAndReopensFromTheSavedFile() {
        ActivityController<Audio540981> first = launch();
        assertEquals("Collection", first.get().getTitle().toString());
        assertEquals("No track selected", barTitle(first.get()));
        assertEquals(5, rows(first.get()).getAdapter().getItemCount());
        // The .pls entry's two tracks take its place.
        assertEquals("Collection One", row(first.get(), 3));
        assertEquals("Collection Two", row(first.get(), 4));
        // After the first screen is destroyed and services run, readStatus reports SAVED.
        first.pause().stop().destroy();
        services.run();
        assertEquals(PlaylistStatus.SAVED, Audio540981_PlaylistManager.readStatus(first.get()));

        // Without the server only the saved file can give the list.
        server.close();
        Audio540981 second = launch().get();
        // The second screen still lists Live Radio and both Collection tracks, though the server
        // is closed.
        assertEquals(PlaylistStatus.FRESH, Audio540981_PlaylistManager.readStatus(second));
        assertEquals("Live Radio", row(second, 2));
        assertEquals("Collection Two", row(second, 4));
    }

    @Test
    public void tappingATrackPlaysItAndTheBarFollowsTheService() {
        Audio540981 screen = launch().get();
        rowView(screen, 0).performClick();
        services.run();

        AudioService service = services.get(AudioService.class);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Morning Walk", service.getCurrentItem().title);
        assertEquals("Morning Walk", barTitle(screen));
        assertTrue(rowView(screen, 0).isActivated());

        // At its end the next track, the remote one, plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Services.TRACK_MILLIS + 100));
        services.run();
        assertEquals("Island Breeze", barTitle(screen));
        assertTrue(service.isStreaming());
    }

    /** Long-presses the row and picks Track info, the one entry of its context menu. */
    private void pick(Audio540981 screen, int position) {
        rowView(screen, position).performLongClick();
        // The long press shows the context menu as an AlertDialog; its one item must carry group
        // id 6.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, menu.getCount());
        assertEquals(6, ((MenuItem) menu.getItemAtPosition(0)).getGroupId());
        menu.performItemClick(null, 0, 0);
    }

    /**
     * Opens the screen and picks the row's Track info. A new screen each time, as Robolectric
     * prepares a managed dialog only when it creates it.
     *
     * @return the track-info dialog, once it has replaced the progress dialog
     */
    private Dialog trackInfo(int position) {
        pick(launch().get(), position);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(ProgressDialog.class, progress.getClass());
        // The progress dialog shows first; runUntil keeps running services until another dialog
        // has become the latest, and that one is returned.
        services.runUntil(() -> ShadowDialog.getLatestDialog() != progress);
        return ShadowDialog.getLatestDialog();
    }

    /** @return the dialog's title and artist, album, year, stream and description sections */
    private static String[] shown(Dialog dialog) {
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
            R.id.shoutcast_text, R.id.description_text};
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            TextView text = (TextView) dialog.findViewById(ids[i]);
            // Hidden sections read as null, so the expected arrays put null where a track lacks a
            // tag.
            texts[i] = text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
        }
        return texts;
    }

    @Test
    public void trackInfoOfAnAssetARemoteTrackAndAStreamAndTheToastWhenItFails() throws IOException {
        // ShadowMediaMetadataRetriever keys an asset by this string, so the asset is opened only
        // to learn its start offset and register tags under it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets()
                .openFd("audio/morning_walk.wav")) {
            DataSource asset = DataSource.toDataSource("asset@" + file.getStartOffset());
            addMetadata(asset, METADATA_KEY_ARTIST, "The Tones");
            // Only artist and year are set, so the album section of row 0 is hidden.
            addMetadata(asset, METADATA_KEY_YEAR, "1981");
        }
        // The remote track gets only an album, keyed by the address it is played from.
        addMetadata("http://radio.localhost/files/island_breeze.wav", METADATA_KEY_ALBUM, "Shores");
        // The server's song title appears under the stream's name, after a blank line.
        server.setSongTitle("Evening News");
        assertArrayEquals(new String[] {"Morning Walk", "The Tones", null, "1981", null,
            "A bright tone that comes with the app."}, shown(trackInfo(0)));
        assertArrayEquals(new String[] {"Island Breeze", null, "Shores", null, null,
            "A track played from the file server."}, shown(trackInfo(1)));
        // The expected text joins its lines with the platform line separator.
        String nl = System.lineSeparator();
        assertArrayEquals(new String[] {"Live Radio" + nl + nl + "Evening News", null, null, null,
            "The stream is online." + nl + "Listeners: 0 (0 unique)" + nl + "Peak listeners: 0"
                + nl + "Maximum listeners: 32" + nl + "Bitrate: 128 kbit/s",
            "The radio's live stream."}, shown(trackInfo(2)));

        Audio540981 screen = launch().get();
        // The server is closed only after the screen has opened, so the list loads but the
        // track-info lookup for row 2 fails into a toast.
        server.close();
        pick(screen, 2);
        services.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Track info is not available.", ShadowToast.getTextOfLatestToast());
    }
}
