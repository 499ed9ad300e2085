/*
 * Tests AudioService playback as driven from the Audio514682 screen. Each test gets its own Host,
 * launches the screen that binds the service, and then taps rows, buttons and menu items. After
 * each action it runs the started services so that the service and the screen catch up. The checks
 * read the service's state, such as the playing index, position, duration and player state, and
 * the screen's views, such as the title, times, button visibility and activated row. Some tests
 * replace ShadowMediaPlayer's media info provider to change the clip length, the preparation delay
 * or the scheduled errors, or to record which data sources were opened.
 */
package com.elroto.love.blackpink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player jobs, run from the screen against the real AudioService, and the service's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for AudioService intent extras such as TRACK_INDEX, PLAYLIST_ID and STATE.
     */
    private static final String EXTRA = "com.elroto.love.blackpink.extra.";

    private final Host host = new Host();
    private Audio514682 activity;
    private AudioService service;

    /**
     * extras may be null; the service is taken from Host after the screen has bound it.
     */
    private void launch(Intent extras) throws Exception {
        activity = host.<Audio514682>launch(extras).get();
        service = host.service(AudioService.class);
    }

    /**
     * No scrolling happens here, so only rows already laid out have a view holder; the tests use
     * rows 0 to 2.
     */
    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Running the services after the click delivers the intents the click started before anything
     * is asserted.
     */
    private void tap(View view) {
        view.performClick();
        host.runServices();
    }

    private void click(int id) {
        tap(activity.findViewById(id));
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.runServices();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A play intent for the given index in the service's current playlist.
     */
    private Intent play(int track) {
        return new Intent(service.getPlayAction(), null, host.app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", track);
    }

    /**
     * Playing alone is not enough; the playlist's current index must also be the expected track.
     */
    private void assertPlaying(int track) {
        assertTrue(service.isPlaying());
        assertEquals(track, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void tapOnRowPlaysIt() throws Exception {
        launch(null);
        tap(row(1));

        assertPlaying(1);
        assertEquals("Second Song", text(R.id.track_title));
        // The total time reads minutes:seconds from the duration the player reports.
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        // the screen reads the position once a second
        host.idleFor(3500);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void playPlaysCurrentTrackAndResumesIt() throws Exception {
        launch(null);
        // while stopped, next only moves the current track
        click(R.id.next);
        assertTrue(service.isStopped());
        assertTrue(row(1).isActivated());

        click(R.id.play);
        assertPlaying(1);
        host.idleFor(2000);
        click(R.id.pause);
        click(R.id.play);
        // resumed where it paused, not started again
        assertPlaying(1);
        // A position of at least 2000 ms shows the resume kept the paused position instead of
        // starting over.
        assertTrue(service.getPosition() >= 2000);
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void pausePausesAndCurrentTimeBlinks() throws Exception {
        launch(null);
        tap(row(0));
        host.idleFor(2000);
        click(R.id.pause);
        int position = service.getPosition();

        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // While paused, the current time is hidden after 500 ms and shown again 500 ms later; the
        // position does not move meanwhile.
        host.idleFor(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        host.idleFor(500);
        assertTrue(shown(R.id.time_current));
        assertEquals(position, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void menuStopStopsAndResetsControls() throws Exception {
        launch(null);
        tap(row(0));
        host.idleFor(2000);
        menu(R.id.stop);

        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // Stop clears the title and sets the time and seek bar back to zero.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void prevAndNextMoveByShuffleOrder() throws Exception {
        launch(null);
        menu(R.id.shuffle_mode_on);
        // Next and Prev follow shuffleOrder, not row order.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        tap(row(order.get(0)));

        click(R.id.next);
        assertPlaying(order.get(1));
        assertTrue(row(order.get(1)).isActivated());
        click(R.id.prev);
        assertPlaying(order.get(0));
        assertTrue(row(order.get(0)).isActivated());
    }

    @Test
    public void draggingSeekBarSeeks() throws Exception {
        launch(null);
        tap(row(0));
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The middle of the bar's track, between its left and right padding.
        float x = bar.getPaddingLeft() + 0.5f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // Down, move and up at the same point, a tap-drag to the middle of the bar.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
        }
        host.idle();

        int target = bar.getProgress();
        // The progress lands mid-range.
        assertTrue(target > 20000 && target < 40000);
        // the screen draws frames while the test runs, and each moves the clock on a little
        assertTrue(Math.abs(service.getPosition() - target) < 500);
        // The current time shows the seek target, formatted the same way as the screen.
        assertEquals(TimeFormatter.format(target), text(R.id.time_current));
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackEndGoesOnByRepeatMode() throws Exception {
        // short clips, as every frame the screen draws on the way to a track's end costs time
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        launch(null);
        menu(R.id.repeat_mode_single);
        tap(row(2));
        host.idleFor(2000);
        assertPlaying(2);
        // With single repeat, track 2 started again: after a full clip it is still playing track
        // 2, but near its start.
        assertTrue(service.getPosition() < 500);

        menu(R.id.repeat_mode_all);
        host.idleFor(2000);
        // With repeat all, the end of the last track wraps to track 0.
        assertPlaying(0);

        menu(R.id.repeat_mode_off);
        host.idleFor(2000);
        // With repeat off, the end moves to the next track, 0 to 1; at the end of the last track,
        // playback stops and the index stays at 2.
        assertPlaying(1);
        tap(row(2));
        host.idleFor(2000);
        assertTrue(service.isStopped());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void autoPlayTrackPlaysOnceBound() throws Exception {
        // "AutoPlayTrack" names the track to play once the screen is bound to the service.
        ActivityController<Audio514682> controller = host.launch(new Intent().putExtra("AutoPlayTrack", 2));
        activity = controller.get();
        service = host.service(AudioService.class);

        assertPlaying(2);
        assertEquals("Third Song", text(R.id.track_title));

        tap(row(0));
        // a rotation makes the screen anew from the same launch intent
        activity = controller.recreate().get();
        host.runServices();
        assertPlaying(0);
    }

    @Test
    public void playIntentForAnotherPlaylistLoadsAndPlaysIt() throws Exception {
        launch(null);
        Playlist other = new Playlist();
        other.id = "other";
        other.assetFolder = service.getPlaylist().assetFolder;
        other.items.add(new AudioItem("track_03.wav", "Other A", "", AudioItem.Type.ASSET));
        other.items.add(new AudioItem("track_01.wav", "Other B", "", AudioItem.Type.ASSET));
        // The other playlist is written to "other.json" in app storage so that the load intent can
        // read it.
        DataOutputStream out = new DataOutputStream(host.app.openFileOutput("other.json", Context.MODE_PRIVATE));
        new Playlist.Serializer(other).write(out);
        out.close();
        Intent load = Audio514682_PlaylistManager.createLoadIntent(host.app, "other.json");

        // The play intent names a playlist the service doesn't hold, plus a PendingIntent to load
        // it; the service stays stopped until that load has run.
        host.start(play(1).putExtra(EXTRA + "PLAYLIST_ID", "other").putExtra(EXTRA + "TITLE", "Other B")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        assertTrue(service.isStopped());
        host.runServices();

        assertEquals("other", service.getPlaylist().id);
        assertPlaying(1);
        assertEquals("Other B", service.getNowPlayingText());
    }

    @Test
    public void expansionOfTheAwaitedPlaylistPlaysItsTrack() throws Exception {
        launch(null);
        String screens = service.getPlaylist().id;
        Playlist other = new Playlist();
        other.id = "other";
        // The service holds an empty, unrelated playlist while the play intent names the screen's
        // own playlist.
        service.setPlaylist(other);
        // no saved copy: the manager answers PLAYLIST_NOT_LOADED and the screen expands its playlist
        Intent load = Audio514682_PlaylistManager.createLoadIntent(host.app, "Audio514682_playlist.json");
        host.start(play(2).putExtra(EXTRA + "PLAYLIST_ID", screens)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        host.runServices();

        // The service ends up with the very object the playlist manager holds, not a copy.
        assertSame(Audio514682_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertPlaying(2);
        assertEquals("Third Song", service.getNowPlayingText());
    }

    @Test
    public void playbackErrorReachesTitle() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.DURATION_MS, 0);
            // The player fails 1000 ms into the track; the service stops and the screen shows the
            // error string with the track's name.
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        launch(null);
        tap(row(0));
        host.idleFor(1000);

        assertTrue(service.isStopped());
        assertEquals(activity.getString(R.string.error_playing_track, "First Song"), text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void stateChangesAreBroadcastAndPositionIsUnknownUnlessPrepared() throws Exception {
        // Preparation takes 1000 ms, so the Preparing state lasts until the idleFor below.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(Host.DURATION_MS, 1000));
        launch(null);
        final List<String> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.elroto.love.blackpink.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }, filter);
        Playlist playlist = service.getPlaylist();
        // Position and duration are -1 whenever the player isn't prepared: before the first play,
        // while preparing and after stop.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());

        tap(row(0));
        assertEquals(AudioService.State.Preparing, playlist.playerState);
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        host.idleFor(1000);
        assertEquals(AudioService.State.Playing, playlist.playerState);
        assertTrue(service.getPosition() >= 0);
        assertEquals(Host.DURATION_MS, service.getDuration());
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, playlist.playerState);
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, playlist.playerState);
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        // One STATE_CHANGED broadcast goes out for each change, in order.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Stopped"), states);
    }

    /**
     * A url track plays from its cached file when the screen's cache map ("audio_cache.dat") marks
     * it downloaded and the file exists, and streams from its url otherwise.
     */
    @Test
    public void urlTracksPlayFromCachedFileOrStream() throws Exception {
        final List<DataSource> sources = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            sources.add(dataSource);
            return new ShadowMediaPlayer.MediaInfo(Host.DURATION_MS, 0);
        });
        String cachedUrl = "http://127.0.0.1:9/cached.mp3";
        String missingUrl = "http://127.0.0.1:9/missing.mp3";
        AudioCacheMap map = new AudioCacheMap(null);
        for (String url : new String[]{cachedUrl, missingUrl}) {
            // Both urls are marked downloaded with generated file names, but only the first gets a
            // file.
            map.setFileName(url, map.generateFileName(url));
            map.setDownloaded(url, true);
        }
        File file = new File(map.getFilePath(cachedUrl));
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        // Registered under the screen's cache file name before the service is created, so the
        // service finds this map.
        AudioCacheService.registerMap("audio_cache.dat", map);
        Playlist web = new Playlist();
        web.id = "web";
        web.items.add(new AudioItem(cachedUrl, "Cached", "", AudioItem.Type.REMOTE));
        web.items.add(new AudioItem(missingUrl, "Missing", "", AudioItem.Type.REMOTE));
        service = host.service(AudioService.class);
        service.setPlaylist(web);

        host.start(play(0));
        assertPlaying(0);
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));
        host.start(play(1));
        assertPlaying(1);
        // The missing url has no file on disk, so it streams even though the map marks it
        // downloaded.
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(missingUrl), sources.get(sources.size() - 1));
    }
}
