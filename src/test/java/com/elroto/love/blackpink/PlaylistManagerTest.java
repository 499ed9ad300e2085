/*
 * Tests Audio514682_PlaylistManager by sending it explicit intents built by request and run
 * through Host.start, and by recording the local broadcasts it sends back. The receiver registered
 * in listen turns each broadcast into a short string of its name and STATUS extra, and run returns
 * and clears what arrived since the last call, so each assertion sees only the answer to its own
 * request. Remote playlists come from a local HttpServer on a free port, and the TrackArrays
 * shadow replaces the screen's string arrays where a test needs other tracks.
 */
package com.elroto.love.blackpink;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The playlist manager's LOAD, SAVE, EXPAND and CANCEL, and the expansion of remote playlists.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are PREFIX + "action." + name and broadcasts PREFIX + "broadcast." + name; request
     * and listen both build on this.
     */
    private static final String PREFIX = Audio514682_PlaylistManager.getPrefix();
    private static final String EXTRA = "com.elroto.love.blackpink.PlaylistManager.extra.";
    private static final String FILE = "Audio514682_playlist.json";

    /**
     * JUnit makes a new test object for each test, so every test gets a fresh Host and its static
     * resets.
     */
    private final Host host = new Host();
    private final List<String> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Broadcasts with any other action never reach received.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // A filter with categories still accepts intents that carry none, and accepts one carrying
        // CATEGORY_DEFAULT only because it is listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The 10 skips "broadcast."; PREFIX + "broadcast.PLAYLIST_NOT_LOADED" with STATUS
                // "STALE" is recorded as "PLAYLIST_NOT_LOADED STALE", and without STATUS as the
                // bare name.
                received.add(intent.getAction().substring(PREFIX.length() + 10) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    private Intent request(String action, String filename) {
        // A null filename still sets the FILENAME extra, with a null value; the last LOAD of the
        // first test relies on this.
        return new Intent(PREFIX + "action." + action, null, host.app, Audio514682_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /** Runs the request, if any, and takes the broadcasts received since the last call. */
    private List<String> run(Intent intent) {
        // With a null intent, only broadcasts caused by something else the test did are collected.
        if (intent != null) {
            host.start(intent);
        }
        // Idling delivers broadcasts still queued on the main looper before they are copied.
        host.idle();
        List<String> names = new ArrayList<>(received);
        received.clear();
        return names;
    }

    /** Gives the screen's track arrays the entries a test puts here, as a build with other arrays would. */
    @Implements(Resources.class)
    public static class TrackArrays extends ShadowResources {
        /**
         * Keyed by resource id; ids not in the map fall through to the real resources.
         */
        static final Map<Integer, String[]> arrays = new HashMap<>();
        @RealObject private Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            String[] array = arrays.get(id);
            // The @Direct reflector calls the real Resources.getStringArray, bypassing this shadow
            // so the call does not loop back into it.
            return array != null ? array : reflector(ResourcesReflector.class, real).getStringArray(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            String[] getStringArray(int id);
        }
    }

    private PlaylistManagerStatus status() {
        return Audio514682_PlaylistManager.getStatus(host.app);
    }

    @Test
    public void saveWritesStampedJsonThatLoadTakesOnlyFresh() throws Exception {
        // A two-track local playlist with non-default modes and current index 1, so any field lost
        // on the round trip shows as a mismatch.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.path = "folder";
        expander.source = Playlist.PlaylistExpander.Source.LOCAL;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.setTracks(new String[]{"a.wav", "http://h/b"}, new String[]{"A", "B"}, null, new String[]{"asset", "stream"});
        Playlist saved = expander.build();
        saved.setCurrentIndex(1);
        Audio514682_PlaylistManager.setCurrentPlaylist(saved);
        // Taken before the save, so the written stamp must be at least this value.
        long before = System.currentTimeMillis();
        assertEquals(asList("PLAYLIST_SAVED"), run(request("SAVE", FILE)));
        assertEquals(PlaylistManagerStatus.SAVED, status());
        File file = host.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertTrue(json.getLong("timestamp") >= before);

        // 86 400 000 ms is 24 hours; the file saved moments ago is younger and loads as FRESH.
        Intent load = request("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        assertEquals(asList("PLAYLIST_LOADED"), run(load));
        assertEquals(PlaylistManagerStatus.FRESH, status());
        Playlist loaded = Audio514682_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist must be a new object equal to the saved one in every instance field,
        // compared with equals.
        assertNotSame(saved, loaded);
        for (Field field : Playlist.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                assertEquals(field.getName(), field.get(saved), field.get(loaded));
            }
        }

        // Back-dating the stamp by two days puts it past the 24-hour limit, so the same LOAD
        // answers STALE and leaves the file, which the delete below proves.
        json.put("timestamp", before - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), run(load));
        assertTrue(file.delete());
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load));
        // A missing filename is reported as a loading error, not as a missing file.
        assertEquals(asList("ERROR ERROR_LOADING"), run(request("LOAD", null)));
    }

    @Test
    public void expandOfTheScreensArraysIsShownAndSaved() throws Exception {
        RecyclerView list = (RecyclerView) host.<Audio514682>launch(null).get().findViewById(R.id.recycler);
        // the manager's answer to a LOAD finding no fresh file; the shipped screen never loads
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        // Runs the service intents the screen started in answer to that broadcast.
        host.runServices();
        // The test's own broadcast comes first, then the expansion of the screen's arrays and the
        // save that follows it.
        assertEquals(asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(null));
        Playlist expanded = Audio514682_PlaylistManager.getCurrentPlaylist();
        // The adapter holds the very playlist object the manager made current.
        assertSame(expanded, ((PlaylistAdapter) list.getAdapter()).playlist);
        assertEquals("track_03.wav", expanded.getItemUri(2));
    }

    @Test
    public void cancelStopsAWaitingLoad() {
        // The LOAD is only attached to the controller here; nothing runs it yet.
        IntentServiceController<Audio514682_PlaylistManager> manager =
                Robolectric.buildIntentService(Audio514682_PlaylistManager.class, request("LOAD", FILE)).create();
        // CANCEL arrives while the LOAD waits its turn on the worker thread
        manager.get().onStartCommand(request("CANCEL", null), 0, 1);
        // onHandleIntent runs for the LOAD on this thread after the CANCEL was seen, so the LOAD
        // ends in CANCELLED_LOADING instead of a result.
        manager.handleIntent();
        assertEquals(asList("ERROR CANCELLED_LOADING"), run(null));
    }

    @Test
    @Config(shadows = TrackArrays.class)
    public void refreshOfAChangedRemotePlaylistKeepsThePlayingTrackCurrent() throws Exception {
        // The body sits in a one-element array so the handler lambda reads whatever the test
        // stores there later.
        String[] m3u = {"a.mp3\nb.mp3\nc.mp3\nd.mp3\ne.mp3\n"};
        // Port 0 lets the system pick a free port, read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = m3u[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // A single screen entry of type playlist pointing at the server's list, so the screen
        // shows its five tracks once expanded.
        TrackArrays.arrays.put(R.array.Audio514682_track_files, new String[]{base + "list.m3u"});
        TrackArrays.arrays.put(R.array.Audio514682_track_titles, new String[]{"List"});
        TrackArrays.arrays.put(R.array.Audio514682_track_descriptions, new String[]{""});
        TrackArrays.arrays.put(R.array.Audio514682_track_types, new String[]{"playlist"});
        try {
            Audio514682 activity = host.<Audio514682>launch(null).get();
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // Row 3 of a, b, c, d, e is d.mp3; relative entries resolve against the list's URL,
            // hence base + "d.mp3".
            list.findViewHolderForAdapterPosition(3).itemView.performClick();
            host.runServices();
            AudioService player = host.service(AudioService.class);
            assertEquals(base + "d.mp3", player.getCurrentItem().uri);

            // Inserting new.mp3 before d moves d from index 3 to 4.
            m3u[0] = "a.mp3\nb.mp3\nc.mp3\nnew.mp3\nd.mp3\ne.mp3\n";
            ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
            host.runServices();
            Playlist shown = ((PlaylistAdapter) list.getAdapter()).playlist;
            assertEquals(6, shown.size());
            // The current index follows d.mp3 to 4 instead of staying at 3, which now holds
            // new.mp3.
            assertEquals(4, shown.getCurrentIndex());
            // Scrolling to the last row and letting 100 ms pass lays out row 4, so its holder
            // exists to check the mark.
            list.scrollToPosition(5);
            host.idleFor(100);
            assertTrue(list.findViewHolderForAdapterPosition(4).itemView.isActivated());

            // Next from index 4 reaches e.mp3 at 5, so the player also got the new positions.
            activity.findViewById(R.id.next).performClick();
            host.runServices();
            assertEquals(base + "e.mp3", player.getCurrentItem().uri);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void expanderReplacesRemoteM3uAndPlsByTheirTracks() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .m3u get an extended M3U body, any other path a PLS body.
            byte[] body = (exchange.getRequestURI().getPath().endsWith(".m3u")
                    ? "#EXTM3U\n#EXTINF:120,Song A\na.mp3\n\n#EXTINF:-1,Radio\nhttp://h/live\n"
                    : "[playlist]\nFile1=b.mp3\nTitle1=Song B\nFile2=c.mp3\nLength2=-1\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // The x.wav asset stays as it is, and each playlist entry is replaced in place by its
            // tracks, in order.
            Playlist playlist = new Playlist.Expander("id", "T").expand(new String[]{"x.wav", base + "a.m3u", base + "b.pls"},
                    new String[]{"X", "M", "P"}, null, new String[]{"asset", "playlist", "playlist"}).build();
            String tracks = "";
            for (AudioItem item : playlist.items) {
                // Each track becomes "uri title[ live]," with the server base stripped, so the
                // expected string does not depend on the port.
                tracks += item.uri.replace(base, "") + " " + item.title + (item.type.isLiveStream() ? " live" : "") + ",";
            }
            // Traced: #EXTINF:120 names a.mp3 "Song A"; #EXTINF:-1 marks the radio stream live;
            // the blank line adds nothing; Title1 names b.mp3; c.mp3 has no title, so it takes its
            // entry's title P, and Length2=-1 marks it live.
            assertEquals("x.wav X,a.mp3 Song A,http://h/live Radio live,b.mp3 Song B,c.mp3 P live,", tracks);
        } finally {
            server.stop(0);
        }
    }
}
