/*
 * A started and bound Service that owns one MediaPlayer and drives it through the Preparing,
 * Playing, Paused and Stopped states. Intents to onStartCommand pick a track or move through the
 * current Playlist. startTrack resets the player and prepares the next source asynchronously, and
 * onPrepared, onCompletion and onError carry the sequence on. Play positions are kept per uri in
 * the map AudioCacheService registers for audio_cache.dat. State, title and position changes go
 * out as local broadcasts named com.miritix.bobmarley.broadcast.*.
 */
package com.miritix.bobmarley;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with a MediaPlayer: an asset from the playlist's audio folder, a
 * downloaded file from the cache when offline playback is on, else the remote address. The
 * screens bind it and send it the actions below; it tells them what it does through local
 * broadcasts, and shows a notification while it has a track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {
    /**
     * Sent to the screens by name in the STATE extra, and copied to playlist.playerState.
     */
    enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.miritix.bobmarley.audio.action.";
    private static final String BROADCAST_PREFIX = "com.miritix.bobmarley.broadcast.";
    private static final String EXTRA_PREFIX = "com.miritix.bobmarley.extra.";
    /** The cache file the screens make current; it holds the downloads and the kept positions. */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";

    /** The service that runs, for the playlist managers' calls; null when none runs. */
    private static volatile AudioService instance;

    /**
     * Playback errors in a row. Each error skips to the next track, and once every track of the
     * list has failed the service stops. The screens set it to 0 before a user's play.
     */
    int errorCount;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    /** True from onPrepared until the player is reset: duration and position are valid. */
    private boolean prepared;
    /**
     * True only while the source is a network address; setDataSource sets it and stop clears it.
     */
    private boolean streaming;
    /** Set when a transient focus loss paused playback, so regaining focus resumes it. */
    private boolean resumePlayback;
    private AudioManager audioManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so runnables from onPlaylistLoaded touch fields on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The playlist a PLAY waits for while its manager loads it, and the track to play then. */
    private String pendingPlaylistId;
    /**
     * Used only while pendingPlaylistId is non-null; it holds -1 when PLAY had no TRACK_INDEX.
     */
    private int pendingTrackIndex;

    /**
     * Called on a playlist manager's worker thread once it has loaded a playlist. A PLAY that
     * waits for this playlist plays its track on the UI thread.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A load for another playlist, or one after the wait was cancelled, finds no
                    // match and is ignored. Clearing pendingPlaylistId first makes a second notice
                    // for the same id do nothing.
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        // Reset so that the error limit in onError counts from this play.
                        service.errorCount = 0;
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Called on a playlist manager's worker thread with the playlist it has just expanded, before
     * the expanded one replaces it. The service needs nothing from it: it goes on playing its own
     * list, and the screen hands it the expanded one through setPlaylist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // One player is created for the service's lifetime; startTrack and stop reuse it through
        // reset.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Notification channels exist only from Android 8 (API 26). Low importance keeps the
        // ongoing notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Saved before release, while the player can still report its position.
        savePosition();
        player.release();
        audioManager.abandonAudioFocus(this);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * START only binds, so it does nothing here. A PLAY whose PLAYLIST_ID names a playlist the
     * service does not hold sends its PLAYLIST_LOAD_INTENT and plays once onPlaylistLoaded gets
     * that playlist.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getActionPlay().equals(action)) {
            // -1 when the extra is absent.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // A load is requested only when both the id and the load intent are given and the list
            // held is a different one. Otherwise the index applies to the list already held.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent clears the wait, so that PLAY is dropped and nothing
                    // plays.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (getActionPause().equals(action)) {
            pause();
        } else if (getActionStop().equals(action)) {
            stop();
        } else if (getActionNext().equals(action)) {
            if (playlist != null) {
                // NEXT passes MANUAL, as onError does; only onCompletion passes COMPLETED.
                int index = playlist.next(Playlist.AdvanceReason.MANUAL);
                if (index == -1) {
                    stop();
                } else {
                    startTrack(index);
                }
            }
        } else if (getActionPrevious().equals(action)) {
            // previous() returns -1 when it does not move; otherwise the new track is read back
            // through getCurrentIndex.
            if (playlist != null && playlist.previous() != -1) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted until a new
        // intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index, or the list's current track (else its first) for an invalid
     * index. The track that is already paused resumes, and the one already playing goes on.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, an invalid index with a valid current index 2 plays track 2, and with
            // no valid current index it plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        // The tracks are compared with isSame, so the same track in a newly set list still counts
        // as loaded and is not restarted.
        if (state != PlayerState.Stopped && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            if (state == PlayerState.Paused) {
                resume();
            }
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // Saved before reset, while currentItem and the prepared player still describe the old
        // track.
        savePosition();
        prepared = false;
        // prepared is already false, so getCurrentPosition and getDuration return -1 and
        // savePosition skips while the new source loads.
        player.reset();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        setState(PlayerState.Preparing);
        sendNowPlayingText();
        // Broadcast before the source is set, so screens hear of the new track even when opening
        // it fails.
        broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        try {
            setDataSource(currentItem);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to open the source goes through the same path as a player error: it counts
            // toward errorCount and skips on.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        // Without a registered map, any item that is not an asset streams.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        streaming = false;
        if (item.isAsset()) {
            // Example: folder "audio" and uri "a.wav" open "audio/a.wav"; no folder opens "a.wav".
            String fileName = item.uri;
            String folder = playlist.audioFolder;
            if (folder != null && folder.length() > 0) {
                fileName = folder + "/" + fileName;
            }
            // openFd works only for assets stored uncompressed; it gives the asset's offset and
            // length inside the package.
            AssetFileDescriptor fd = getAssets().openFd(fileName);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // MediaPlayer does not need the descriptor after setDataSource returns, so it is
                // closed here even when setDataSource throws.
                fd.close();
            }
        } else if (cache != null && CachePrefs.isOfflinePlaybackEnabled()
                && cache.getCacheItem(item.uri).downloaded) {
            // The cache file is played only when offline playback is on and the entry is marked
            // downloaded; streaming stays false.
            player.setDataSource(cache.getFilePath(item.uri));
        } else {
            streaming = true;
            player.setDataSource(item.uri);
        }
    }

    /**
     * Starts the prepared track where it was left, unless that is at or past its end or it is
     * live.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A track that prepared ends the run of errors, so a later failure counts from one again.
        errorCount = 0;
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        int position = 0;
        if (cache != null && !currentItem.type.isLiveStream()) {
            position = cache.getCacheItem(currentItem.uri).position;
            // For example, a kept 90000 ms in a 240000 ms track seeks there, while a kept 240000
            // or more starts at 0, as does any track without a registered map.
            if (position > 0 && position < player.getDuration()) {
                player.seekTo(position);
            } else {
                position = 0;
            }
        }
        resume();
        // Screens get the start position, which is 0 when no kept position applied.
        sendPosition(position);
    }

    /** Moves on by the playlist's repeat and shuffle modes, or stops at the end of the list. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A null playlist, or -1 from next, ends playback.
        int index = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (index == -1) {
            stop();
        } else {
            startTrack(index);
        }
    }

    /**
     * Skips to the next track; once every track of the list has failed in a row it stops and
     * broadcasts ERROR.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        prepared = false;
        errorCount++;
        int index = -1;
        // For example, with 3 tracks the first and second errors skip on, and the third, with
        // errorCount 3, stops.
        if (playlist != null && errorCount < playlist.size()) {
            index = playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        if (index != -1) {
            startTrack(index);
        } else {
            // The title is read before stop, which keeps currentItem, so the message names the
            // track that failed.
            String title = getNowPlayingText();
            stop();
            Intent intent = newBroadcast("ERROR");
            intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.audio_error_playing, title));
            broadcastManager.sendBroadcast(intent);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * A transient loss pauses and marks the track to resume when focus comes back, unless a
     * screen clears that mark first; a lasting loss pauses for good.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (resumePlayback && state == PlayerState.Paused) {
                resume();
            }
            // The mark is cleared on every gain, so one loss resumes playback at most once.
            resumePlayback = false;
        } else if (state == PlayerState.Playing) {
            pause();
            // AUDIOFOCUS_LOSS is lasting; any other loss while playing sets the mark.
            resumePlayback = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void resume() {
        // Requested on every resume, so this listener receives the later loss and gain changes.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlayerState.Playing);
        // Called on each resume, so the notification's title follows the current track.
        startForeground(R.id.audio_player_notification, newNotification());
    }

    private void pause() {
        // A pause while Preparing, Paused or Stopped does nothing.
        if (state == PlayerState.Playing) {
            player.pause();
            savePosition();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        savePosition();
        prepared = false;
        streaming = false;
        player.reset();
        audioManager.abandonAudioFocus(this);
        // true also removes the notification.
        stopForeground(true);
        setState(PlayerState.Stopped);
        // stopSelf ends the started state; a screen still bound keeps the service alive until it
        // unbinds.
        stopSelf();
    }

    /** Keeps a non-live track's position in the cache, for the next time it plays. */
    private void savePosition() {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // prepared guards both a player with no valid position and a null currentItem before any
        // track has been set.
        if (prepared && cache != null && !currentItem.type.isLiveStream()) {
            cache.setPosition(currentItem.uri, player.getCurrentPosition());
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist object as well as broadcast.
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // PLAYER_TYPE is always 0 from this service.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPosition(int position) {
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String name) {
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /** The notification's tap opens the playlist's screen. */
    private Notification newNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null && playlist.className != null) {
            Intent intent = new Intent().setClassName(this, playlist.className);
            intent.putExtra("fromNotification", true);
            // FLAG_IMMUTABLE exists from API 23. FLAG_UPDATE_CURRENT makes the new intent replace
            // the extras of an earlier PendingIntent with request code 0.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }
        return builder.build();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** The playing track goes on; TRACK_INDEX of the next PLAY refers to this list. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    PlayerState getState() {
        return state;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** @return the position in milliseconds, or -1 without a prepared track */
    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** @return the duration in milliseconds, or -1 without a prepared track */
    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** @return true when the track comes from the network, not from an asset or a download */
    boolean isStreaming() {
        return streaming;
    }

    boolean hasTrack() {
        return prepared;
    }

    void seekTo(int position) {
        // Ignored for live streams and before onPrepared, and the position broadcast goes out only
        // when the seek is issued.
        if (prepared && !currentItem.type.isLiveStream()) {
            player.seekTo(position);
            sendPosition(position);
        }
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** @return the current track's title, or the no_track text when there is none */
    String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * Lets a screen cancel or force the resume that follows a transient focus loss.
     */
    void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    /**
     * Each of these accessors returns a fixed action string, for example
     * com.miritix.bobmarley.audio.action.PLAY, which onStartCommand compares against.
     */
    String getActionPlay() {
        return ACTION_PREFIX + "PLAY";
    }

    String getActionPause() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getActionStop() {
        return ACTION_PREFIX + "STOP";
    }

    String getActionNext() {
        return ACTION_PREFIX + "NEXT";
    }

    String getActionPrevious() {
        return ACTION_PREFIX + "PREVIOUS";
    }
}
