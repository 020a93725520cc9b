/*
 * Checks AudioService's playback rules by driving one service instance that a Services helper
 * creates. Each test builds a playlist of URL tracks with playlist(), starts the service with a
 * play intent that names a track index, and moves the main looper's clock forward with
 * finishTrack() so the current track ends. Failures are set up with
 * ShadowMediaPlayer.addException, keyed by each track's data source, before the play that should
 * meet them. The last test starts a screen so that a playlist file exists, then lets the service
 * load that list itself through a PendingIntent.
 */
package com.miritix.bobmarley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import standin.RadioServer;

/**
 * The rules AudioService plays by: how a finished track moves on, errors, audio focus, and a
 * play request for a playlist it does not hold.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Services services = new Services();
    /**
     * JUnit makes a new instance for every test method, so each test gets its own Services and the
     * AudioService it returns.
     */
    private final AudioService service = services.get(AudioService.class);

    /** Gives the service a list of remote tracks t0, t1, ... */
    private Playlist playlist(int size) {
        // These are parallel arrays: index i of each describes the same track.
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            // For size 2 this gives t0.wav titled T0 and t1.wav titled T1, so a title alone
            // identifies which index is playing.
            files[i] = "http://radio.localhost/files/t" + i + ".wav";
            titles[i] = "T" + i;
            types[i] = "url";
        }
        // The titles array is passed for two arguments of expand.
        Playlist playlist = new Playlist.PlaylistExpander("test", "test")
                .expand(files, titles, titles, types).build();
        // The playlist is handed to the service directly, so later play intents refer to its
        // tracks only by index.
        service.setPlaylist(playlist);
        return playlist;
    }

    private void play(int index) {
        // The action string comes from the service itself, and the index travels in the
        // TRACK_INDEX extra.
        app.startService(new Intent(service.getActionPlay(), null, app, AudioService.class)
                .putExtra("com.miritix.bobmarley.extra.TRACK_INDEX", index));
        // The start is only queued by startService; services.run() lets the helper carry it out
        // before the caller asserts anything.
        services.run();
    }

    private static void finishTrack() {
        // Moves the main looper's clock forward by Services.TRACK_MILLIS, which the tests use as
        // long enough for the playing track to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Services.TRACK_MILLIS));
    }

    @Test
    public void aFinishedTrackRepeatsWrapsOrStopsByTheRepeatMode() {
        Playlist playlist = playlist(2);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Trace: index 1 with ONE_TRACK replays index 1; ALL_TRACKS then wraps from the last index
        // to T0; OFF moves T0 to T1 and then stops after T1, leaving no track.
        play(1);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        finishTrack();
        assertEquals("T0", service.getNowPlayingText());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        finishTrack();
        assertEquals("T1", service.getNowPlayingText());
        finishTrack();
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
    }

    @Test
    public void shuffledTracksFinishingInTurnPlayEachTrackOnce() {
        Playlist playlist = playlist(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // shuffle() runs before the play, so the order is fixed before the first track starts.
        playlist.shuffle();
        play(-1);
        Set<String> played = new HashSet<>();
        // Five finishes with ALL_TRACKS over five tracks should visit every track once, so the set
        // ends with five distinct titles.
        for (int i = 0; i < 5; i++) {
            played.add(service.getNowPlayingText());
            finishTrack();
        }
        assertEquals(5, played.size());
    }

    @Test
    public void errorsSkipToTheNextTrackAndStopOnceEveryTrackFailed() {
        Playlist playlist = playlist(3);
        // Only t0 fails here, so play(0) should land on T1 and keep playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(0)), new IOException());
        play(0);
        assertEquals("T1", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        String[] error = new String[1];
        IntentFilter filter = new IntentFilter("com.miritix.bobmarley.broadcast.ERROR");
        // The DEFAULT category lets a broadcast that carries it match; an IntentFilter without the
        // category rejects such an intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                error[0] = intent.getStringExtra("com.miritix.bobmarley.extra.ERROR_MESSAGE");
            }
        }, filter);
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(1)), new IOException());
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(2)), new IOException());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // errorCount is reset so that the count covers only this run and not the earlier t0
        // failure.
        service.errorCount = 0;
        // Trace with ALL_TRACKS: index 2 fails, the play wraps to 0 and fails, then 1 fails,
        // giving three errors; error[0] keeps the last message, which names T1.
        play(2);
        assertTrue(service.isStopped());
        assertEquals(3, service.errorCount);
        assertEquals("T1 could not be played.", error[0]);
    }

    @Test
    public void withoutATrackThereIsNoPositionOrDuration() {
        // No playlist was set in this test, so the service has no track to report.
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertEquals("No track selected", service.getNowPlayingText());
    }

    @Test
    public void aTransientFocusLossPausesUntilFocusReturnsUnlessTheResumeFlagIsCleared() {
        playlist(1);
        play(0);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Clearing the flag while paused means the next GAIN should not restart playback.
        service.setResumePlayback(false);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void aPlayForAPlaylistTheServiceDoesNotHoldLoadsItThenPlays() throws Exception {
        // The server is needed only while the screen expands its list; it is closed before the
        // play is requested.
        RadioServer server = Services.startServer();
        try {
            // The screen expands its list and saves it to the file the load intent names.
            Robolectric.buildActivity(Audio540958.class).setup();
            services.runUntil(() -> app.getFileStreamPath("Audio540958_playlist.json").exists());
        } finally {
            server.close();
        }
        // Clearing the playlist means the play intent's PLAYLIST_ID does not match anything the
        // service holds, so it must use the load intent.
        service.setPlaylist(null);

        Intent load = Audio540958_PlaylistManager.newLoadIntent(app, "Audio540958_playlist.json");
        app.startService(new Intent("com.miritix.bobmarley.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.miritix.bobmarley.extra.TRACK_INDEX", 2)
                .putExtra("com.miritix.bobmarley.extra.PLAYLIST_ID", "Audio540958/playlist_0")
                .putExtra("com.miritix.bobmarley.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        // TRACK_INDEX 2 of the loaded list is expected to be Island Breeze.
        services.runUntil(() -> service.isPlaying());

        assertEquals("Audio540958/playlist_0", service.getPlaylist().id);
        assertEquals("Island Breeze", service.getNowPlayingText());
    }
}
