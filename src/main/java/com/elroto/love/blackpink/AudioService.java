package com.elroto.love.blackpink;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist.
 */
public class AudioService extends Service {
    public enum State {Preparing, Playing, Paused, Stopped}

    int startPosition;
    private boolean autoStart;
    private Playlist playlist;
    private State state = State.Stopped;

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    boolean isStreaming() {
        return false;
    }

    int getPosition() {
        return -1;
    }

    int getDuration() {
        return -1;
    }

    void seekTo(int msec) {
    }

    String getNowPlayingText() {
        return "";
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    String getPlayAction() {
        return "com.elroto.love.blackpink.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.elroto.love.blackpink.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.elroto.love.blackpink.audio.action.STOP";
    }

    String getPrevAction() {
        return "com.elroto.love.blackpink.audio.action.PREV";
    }

    String getNextAction() {
        return "com.elroto.love.blackpink.audio.action.NEXT";
    }

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
