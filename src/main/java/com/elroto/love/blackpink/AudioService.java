/*
 * Runs one MediaPlayer at a time over the held Playlist, moving through Stopped, Preparing,
 * Playing and Paused. Each state is mirrored into the playlist's playerState and announced with a
 * STATE_CHANGED broadcast. Start commands go to play, pause, stop or move. play either resumes the
 * track, prepares one, or sends the playlist's load intent and waits with autoStart until
 * onPlaylistLoaded or onPlaylistExpanded posts the matching playlist to the main thread. prepare
 * always releases the old player first, and every player callback ignores any MediaPlayer but the
 * current one, so a released player's late events change nothing. Every broadcast carries the last
 * PLAYER_TYPE received.
 */
package com.elroto.love.blackpink;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: asset tracks from the playlist's asset folder, downloaded
 * tracks from their cached file, other url tracks by streaming the url. Clients bind to it for its
 * state, start it with the PLAY, PAUSE, STOP, PREV and NEXT actions, and follow it through its
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum State {Preparing, Playing, Paused, Stopped}

    private static final String ACTION_PREFIX = "com.elroto.love.blackpink.audio.action.";
    private static final String BROADCAST_PREFIX = "com.elroto.love.blackpink.broadcast.";
    private static final String EXTRA_PREFIX = "com.elroto.love.blackpink.extra.";
    /** The cache file of the audio screen, whose map tells which tracks are downloaded. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running service, which the playlist manager's worker thread hands loaded playlists to. */
    private static volatile AudioService instance;

    /** Where the next prepared track starts, in milliseconds. */
    int startPosition;
    /** Set while a requested playlist is loading: it plays once onPlaylistLoaded hands it over. */
    private boolean autoStart;
    private String pendingPlaylistId;
    private int pendingTrack;

    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    /** The item the player holds; the playlist's current index may already point elsewhere. */
    private AudioItem loadedItem;
    private boolean streaming;
    private String nowPlayingText = "";
    private int playerType;
    private LocalBroadcastManager broadcastManager;
    /**
     * endWait is called on the playlist manager's worker thread and posts here, so the handover
     * runs on the main thread like the start commands.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published for the static endWait.
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        // A newer service may already have replaced instance, so only this service's own reference
        // is cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // The current value is the default, so a PLAYER_TYPE sent once stays for later
            // commands and broadcasts that don't carry one.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction())) {
                play(intent);
            } else if (action.equals(getPauseAction())) {
                pause();
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getPrevAction())) {
                // When previous() or next() returns false, or there is no playlist, move does
                // nothing.
                move(playlist != null && playlist.previous());
            } else if (action.equals(getNextAction())) {
                move(playlist != null && playlist.next(Playlist.Advance.MANUAL));
            }
        }
        // Not sticky, so if the process is killed the service is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist learns the current state at once, because setState updates only the
            // playlist held at that moment.
            playlist.playerState = state;
        }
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
        // Only Playing and Paused have a prepared player, so in Preparing and Stopped the getters
        // return -1 and seekTo is ignored.
        return state == State.Playing || state == State.Paused;
    }

    /**
     * @return true while the current track plays from its url rather than from a file
     */
    boolean isStreaming() {
        return streaming;
    }

    /**
     * @return the playback position in milliseconds, -1 when no track is prepared
     */
    int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the length of the track in milliseconds, -1 when no track is prepared or the
     *         length is unknown, as for a live stream
     */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    void seekTo(int msec) {
        if (isPrepared()) {
            player.seekTo(msec);
        }
    }

    String getNowPlayingText() {
        return nowPlayingText;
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
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * Called by the playlist manager, on its worker thread, with each playlist it loads. The
     * running service plays it when it asked for that playlist.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        endWait(playlist);
    }

    /**
     * Called by the playlist manager, on its worker thread, with each playlist it expands. The
     * running service plays it when it asked for that playlist and no saved copy of it was found.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        endWait(playlist);
    }

    /**
     * On the main thread, ends the wait of the running service for the given playlist, if it waits
     * for it: plays the awaited track of it.
     */
    private static void endWait(final Playlist playlist) {
        // Read once into a local, so the runnable uses the service seen now even if instance
        // changes before it runs.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Playlists that weren't asked for, or that arrive after the wait ended, are
                    // ignored. Clearing autoStart first means a playlist delivered twice, loaded
                    // and then expanded, starts playing only once.
                    if (service.autoStart && service.pendingPlaylistId.equals(playlist.id)) {
                        service.autoStart = false;
                        service.setPlaylist(playlist);
                        // pendingTrack is -1 when PLAY carried no TRACK_INDEX, and it is passed to
                        // prepare unchanged.
                        service.prepare(service.pendingTrack);
                    }
                }
            });
        }
    }

    /**
     * PLAY: resumes the paused track, or prepares TRACK_INDEX (the current track without it). A
     * PLAYLIST_ID other than the held playlist's sends PLAYLIST_LOAD_INTENT, and the track plays
     * once the playlist manager has loaded that playlist.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // For example, with playlist "a" held, PLAY with PLAYLIST_ID "b" takes this branch;
        // without a PLAYLIST_LOAD_INTENT the command is dropped and nothing plays.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
                if (title != null) {
                    // The title shows while the playlist loads, until prepare replaces it with the
                    // track's own title.
                    setNowPlayingText(title);
                }
                // The wait is recorded before send, because the load may finish and call endWait
                // at any time after it.
                autoStart = true;
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A canceled load intent ends the wait and reports an error naming the title
                    // set above.
                    autoStart = false;
                    fail();
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // -1 means no TRACK_INDEX was given, so the playlist's current track plays.
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        // If the same track is already in the player and it isn't stopped, a paused player
        // resumes, while a playing or preparing one is left alone so PLAY doesn't restart it. Any
        // other track, or a stopped player, is prepared from scratch.
        if (state != State.Stopped && AudioItem.isSame(loadedItem, playlist.getItem(index))) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
        } else {
            prepare(index);
        }
    }

    private void pause() {
        // Ignored while preparing, so onPrepared will still start the track.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        // Releasing first means stop also cancels a track that is still preparing.
        release();
        setState(State.Stopped);
    }

    /**
     * After PREV or NEXT has moved the playlist: a player that was playing or paused plays the new
     * track; a stopped one only tells the clients, so the list shows the new current track.
     */
    private void move(boolean moved) {
        if (moved) {
            // When stopped, no track starts, but clients hear TRACK_CHANGED and the Stopped state
            // again so they can refresh the list.
            if (state == State.Stopped) {
                broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
                setState(State.Stopped);
            } else {
                // A preparing player also lands here, and its track is replaced by the new one.
                prepare(playlist.getCurrentIndex());
            }
        }
    }

    /**
     * Makes the track at the index current and prepares it in a new player; it starts playing
     * in onPrepared.
     */
    private void prepare(int index) {
        // The old player is released before the index changes, so its callbacks no longer match
        // player and are ignored.
        release();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            setState(State.Stopped);
            return;
        }
        // play compares against loadedItem to tell a resume from a new track.
        loadedItem = item;
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        setState(State.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            streaming = false;
            if (item.isAsset()) {
                String path = item.uri;
                // Asset uris are relative to the playlist's folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3", and with no folder the uri is the asset path itself.
                if (playlist.assetFolder != null && playlist.assetFolder.length() > 0) {
                    path = playlist.assetFolder + "/" + path;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    // The player gets the asset's range inside the package file; the descriptor is
                    // closed in every case once setDataSource returns, since the player does not
                    // need it after that call.
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                String cachedPath = getCachedPath(item);
                // With no downloaded file the url is streamed, which isStreaming then reports.
                streaming = cachedPath == null;
                player.setDataSource(streaming ? item.uri : cachedPath);
            }
            // Preparation is asynchronous so the main thread doesn't block on network or file
            // reads, and onPrepared starts playback.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any setup failure, such as a missing asset, a bad path or an illegal state, ends in
            // fail, which stops and reports the error.
            e.printStackTrace();
            fail();
        }
    }

    /**
     * @return the file a url item is downloaded to, when the screen's cache map marks it
     *         downloaded and the file exists; null otherwise
     */
    private static String getCachedPath(AudioItem item) {
        // Only the audio screen's map counts: if it isn't registered with AudioCacheService yet,
        // every url streams, and so does an entry marked downloaded whose file is gone.
        AudioCacheMap map = AudioCacheService.findMap(CACHE_FILENAME);
        if (map != null && map.isDownloaded(item.uri)) {
            File file = new File(map.getFilePath(item.uri));
            if (file.exists()) {
                return file.getPath();
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // startPosition is used once and then reset, so the next track starts at 0 unless it is
        // set again.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(State.Playing);
    }

    /**
     * Goes on by the playlist's repeat and shuffle modes, and stops when there is no next track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // TRACK_ENDED tells the playlist the move is automatic, unlike the MANUAL advance NEXT
        // uses; false means the list is done, and playback stops.
        if (playlist != null && playlist.next(Playlist.Advance.TRACK_ENDED)) {
            prepare(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // handled, so the player does not also call onCompletion
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == player && isPrepared()) {
            // Clients get the position actually reached, which can differ from the one asked for.
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", mp.getCurrentPosition());
            broadcast(intent);
        }
    }

    /**
     * Stops and tells the clients that the current track cannot be played; the screen shows the
     * message as its title.
     */
    private void fail() {
        // stop comes first, and nowPlayingText still holds the failed track's title from prepare,
        // so the message names that track.
        stop();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, nowPlayingText));
        broadcast(intent);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their filter to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }
}
