/*
 * Checks playback the way a user runs it: screens are launched through Services, and the tests tap
 * rows, click player-bar buttons and choose options menu items. Each helper that acts calls
 * services.run() afterwards so the resulting service work is done before assertions. play() moves
 * the main looper's clock forward so playback time passes, after which the tests read the bar's
 * texts and visibilities, the AudioService's state, its foreground notification and the saved
 * preferences. Each test gets a fresh Services and server, and the cache map registration is
 * cleared first.
 */
package com.miritix.bobmarley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.RadioServer;

/**
 * Playback as a user runs it: the screens from their launcher entries, their rows, player bar
 * and options menu, with the Services helper doing the system's part.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private RadioServer server;
    private Services services;

    @Before
    public void start() throws Exception {
        server = Services.startServer();
        // The registry of cache maps outlives a test; without a kept position every track starts at 0.
        AudioCacheService.registerCache("audio_cache.dat", null);
        services = new Services();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void tapRow(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A fixed 480 by 800 size is measured and laid out so that the row's view holder exists
        // before it is clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        services.run();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        services.run();
    }

    private void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        services.run();
    }

    private AudioService service() {
        return services.get(AudioService.class);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    private static void play(long millis) {
        // Moves the main looper's clock forward, during which the playing track advances and the
        // bar updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tappingARowPlaysItAndTheBarAndNotificationFollow() {
        Audio540958 screen = services.launch(Audio540958.class).get();
        tapRow(screen, 0);

        assertEquals("First Light", text(screen, R.id.track_title));
        // The total time for First Light reads 0:03; one second of play later the current time
        // reads 0:01.
        assertEquals("0:03", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, visibility(screen, R.id.pause));
        assertEquals(View.GONE, visibility(screen, R.id.play));
        play(1000);
        assertEquals("0:01", text(screen, R.id.time_current));

        Notification notification = shadowOf(service()).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio540958.class.getName(), open.getComponent().getClassName());
        // The notification opens the same screen and marks the start as coming from the
        // notification.
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        Audio540958 screen = services.launch(Audio540958.class).get();
        tapRow(screen, 0);
        play(1000);
        click(screen, R.id.pause);

        assertEquals(View.VISIBLE, visibility(screen, R.id.play));
        // While paused, the current time is hidden 500 ms in and shown again after another 500 ms.
        play(500);
        assertEquals(View.INVISIBLE, visibility(screen, R.id.time_current));
        play(500);
        assertEquals(View.VISIBLE, visibility(screen, R.id.time_current));
        int position = service().getCurrentPosition();
        play(1000);
        // The position must not move during a second of pause.
        assertEquals(position, service().getCurrentPosition());

        click(screen, R.id.play);
        assertEquals(View.VISIBLE, visibility(screen, R.id.pause));
        assertTrue(service().getCurrentPosition() >= position);
        play(1000);
        // One second before the pause plus one second after the resume gives 0:02.
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        Audio541602 screen = services.launch(Audio541602.class).get();
        tapRow(screen, 0);

        click(screen, R.id.next);
        assertEquals("Night Market", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        // Row 0 is Evening Tide; next goes to Night Market and previous comes back while still
        // playing.
        assertEquals("Evening Tide", text(screen, R.id.track_title));
        assertTrue(service().isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Audio540958 screen = services.launch(Audio540958.class).get();
        tapRow(screen, 0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true and progress 2000, which the service
        // takes as 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        services.run();

        assertEquals(2000, service().getCurrentPosition());
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void aFinishedTrackAdvancesByTheRepeatMode() {
        Audio540958 screen = services.launch(Audio540958.class).get();
        tapRow(screen, 0);
        play(Services.TRACK_MILLIS);
        // First Light finishes and, with the starting repeat mode, Harbour Bells at index 1
        // follows.
        assertEquals("Harbour Bells", text(screen, R.id.track_title));

        // After one click on the repeat indicator, the finished track is expected to replay:
        // Harbour Bells stays at index 1 and keeps playing.
        click(screen, R.id.indicator_repeat);
        play(Services.TRACK_MILLIS);
        assertEquals("Harbour Bells", text(screen, R.id.track_title));
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying());
    }

    @Test
    public void shuffleAndRepeatControlsChangeTheModeItsIconAndThePreference() {
        Audio541602 screen = services.launch(Audio541602.class).get();
        // The preferences are read directly to show that each control change is saved under
        // PLAYLIST_MODE and REPEAT_MODE.
        SharedPreferences prefs = screen.getSharedPreferences("com.miritix.bobmarley.AudioActivity",
                Context.MODE_PRIVATE);

        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());

        menu(screen, R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        Audio540958 screen = services.launch(Audio540958.class).get();
        tapRow(screen, 2);
        assertTrue(service().isStreaming());

        menu(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to", then the title, then the track's URI.
        assertEquals("Listening to Island Breeze http://radio.localhost/files/island_breeze.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stopStops() {
        Audio541602 screen = services.launch(Audio541602.class).get();
        tapRow(screen, 0);
        play(1000);
        menu(screen, R.id.stop);

        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, visibility(screen, R.id.play));
        assertEquals("0:00", text(screen, R.id.time_current));
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void theBarIsRightAfterARotation() {
        ActivityController<Audio541602> controller = services.launch(Audio541602.class);
        tapRow(controller.get(), 0);
        play(1000);
        controller.recreate();
        Audio541602 screen = controller.get();
        // The recreated screen loads its list again, so the test waits for it before reading the
        // bar.
        services.waitForList(screen);

        assertEquals("Evening Tide", text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
        // The bar is rebuilt from the service's state: the same track, the time it had reached and
        // the pause button.
        assertEquals("0:01", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, visibility(screen, R.id.pause));
    }

    @Test
    public void aScreenStartedWithAutoPlayTrackPlaysThatTrack() {
        Audio540958 screen = services.launch(Audio540958.class,
                Services.launchIntent(Audio540958.class).putExtra("AutoPlayTrack", 1)).get();

        assertEquals("Harbour Bells", text(screen, R.id.track_title));
        assertTrue(service().isPlaying());
    }
}
