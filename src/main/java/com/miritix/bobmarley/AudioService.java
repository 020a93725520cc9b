package com.miritix.bobmarley;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist's tracks. (Skeleton: the playback issue gives it its behaviour.)
 */
public class AudioService extends Service {
    enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    int errorCount;
    private Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    PlayerState getState() {
        return PlayerState.Stopped;
    }

    AudioItem getCurrentItem() {
        return null;
    }

    int getCurrentPosition() {
        return -1;
    }

    int getDuration() {
        return -1;
    }

    boolean isPlaying() {
        return false;
    }

    boolean isPaused() {
        return false;
    }

    boolean isStopped() {
        return true;
    }

    boolean isStreaming() {
        return false;
    }

    boolean hasTrack() {
        return false;
    }

    void seekTo(int position) {
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
    }

    Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getNowPlayingText() {
        return getString(R.string.no_track);
    }

    void setResumePlayback(boolean resume) {
    }

    String getActionPlay() {
        return "com.miritix.bobmarley.audio.action.PLAY";
    }

    String getActionPause() {
        return "com.miritix.bobmarley.audio.action.PAUSE";
    }

    String getActionStop() {
        return "com.miritix.bobmarley.audio.action.STOP";
    }

    String getActionNext() {
        return "com.miritix.bobmarley.audio.action.NEXT";
    }

    String getActionPrevious() {
        return "com.miritix.bobmarley.audio.action.PREVIOUS";
    }
}
