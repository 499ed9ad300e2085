/*
 * Opens the track info dialog from a row's long-press menu and checks which views it fills for an
 * asset track, a remote file, a live stream that answers, a live stream that does not, and a
 * cancelled fetch. A local HttpServer on a free port plays both the remote file host and the
 * stream's status server. Titles come from the shadow metadata retriever, which is keyed by data
 * source string. Extra items are pushed into the activity's playlist by reflection before the
 * dialog is opened. Status-line parsing is also tested directly.
 */
package com.elroto.love.blackpink;

import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * As liveStreamShowsStatusLine reads it, the fields in order are 12 listeners, status 1 shown
     * as Online, peak 40, maximum 100, 9 unique and bitrate 128, followed by the song title.
     */
    private static final String STATUS = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";
    /**
     * Each tag shows as a heading, a line and a text view, and all three must be GONE when the
     * retriever gives only a title.
     */
    private static final int[] TAG_ROWS = {R.id.artist_heading, R.id.artist_line, R.id.artist_text,
            R.id.album_heading, R.id.album_line, R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text};
    private static final int[] STREAM_ROW = {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text};

    /**
     * Counts hits on /7.html, so the cancellation test can prove that no status fetch reached the
     * server.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private Host host;
    private Audio514682 activity;

    @Before
    public void setUp() throws Exception {
        // The remote file and the stream's SHOUTcast server: /7.html gives the status line, any
        // other path a few bytes of audio.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getPath excludes any query string, so only the exact path /7.html counts as a status
            // request.
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = status ? STATUS.getBytes("UTF-8") : new byte[64];
            if (status) {
                statusRequests.incrementAndGet();
            }
            // Headers must be sent before the body is written; passing the body length gives a
            // fixed-length response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Runs AsyncTask background work on the calling thread, so a fetch finishes within
        // trackInfo before the assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new Host();
        activity = host.<Audio514682>launch(null).get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void assetTrackShowsTitleSongTitleAndDescription() throws Exception {
        // The decoder keys an asset by its offset in the package file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Opening the asset gives its start offset in the package, which matches the key the
        // transform builds when the app opens the same file.
        try (AssetFileDescriptor file = activity.getAssets().openFd("Audio514682/playlist_953844_245788_514682/track_02.wav")) {
            ShadowMediaMetadataRetriever.addMetadata("asset@" + file.getStartOffset(), METADATA_KEY_TITLE, "Two");
        }

        // Position 1 is the playlist's second item, which is why the expected title is "Second
        // Song".
        View info = trackInfo(1);
        assertEquals("Second Song\n\nTwo", text(info, R.id.title_text));
        assertEquals("The second track of the playlist", text(info, R.id.description_text));
        assertGone(info, TAG_ROWS);
        assertGone(info, STREAM_ROW);
    }

    @Test
    public void remoteTrackShowsSongTitleReadThroughUrl() throws Exception {
        int position = add(new AudioItem(base + "/song.mp3", "Remote", "A remote file", AudioItem.Type.REMOTE));
        // The retriever shadow matches by the exact URL string, so the app must pass the retriever
        // this same URL.
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", METADATA_KEY_TITLE, "Song");

        View info = trackInfo(position);
        assertEquals("Remote\n\nSong", text(info, R.id.title_text));
        assertEquals("A remote file", text(info, R.id.description_text));
        assertGone(info, TAG_ROWS);
        assertGone(info, STREAM_ROW);
    }

    @Test
    public void liveStreamShowsStatusLine() throws Exception {
        // Only /7.html answers with STATUS, so the listener figures reach the app only if it
        // requests that path on the stream's own host and port.
        View info = trackInfo(add(new AudioItem(base + "/stream", "Radio", "A station", AudioItem.Type.LIVE_STREAM)));
        assertEquals("Radio\n\nArtist - Song", text(info, R.id.title_text));
        assertEquals("Online\n12 listeners (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamThatDoesNotAnswerShowsWhatPlaylistKnows() throws Exception {
        int closedPort;
        // The socket is opened and then closed, leaving a port that nothing listens on, so the
        // status request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        View info = trackInfo(add(new AudioItem("http://127.0.0.1:" + closedPort + "/", "Silent", "Off air", AudioItem.Type.LIVE_STREAM)));
        // With no fetched song, the title stays the playlist name alone, with no blank line and
        // song after it.
        assertEquals("Silent", text(info, R.id.title_text));
        assertEquals("Off air", text(info, R.id.description_text));
        assertGone(info, STREAM_ROW);
    }

    @Test
    public void cancellingProgressDialogCancelsFetch() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        // Background tasks are queued instead of run, so the dialog can be cancelled before the
        // fetch starts.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        add(new AudioItem(base + "/stream", "Radio", "A station", AudioItem.Type.LIVE_STREAM));
        // Position 3 is taken to be the index of the stream just appended.
        trackInfo(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);

        progress.cancel();
        // The first idle delivers the cancel. The queued tasks then run, and the second idle runs
        // whatever they post back. No status request and no newer dialog show that the cancelled
        // fetch did nothing.
        host.idle();
        queued.forEach(Runnable::run);
        host.idle();
        assertEquals(0, statusRequests.get());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void statusLineThatIsMissingShortOrMalformedGivesNoMetadata() {
        // assertSame checks identity, so every failure returns the one shared empty instance
        // rather than a new object.
        assertSame(TrackMetadata.empty(), NetworkMetadataTask.parseStatus(null));
        // Six fields with no song title count as too short.
        assertSame(TrackMetadata.empty(), NetworkMetadataTask.parseStatus("<html><body>12,1,40,100,9,128</body></html>"));
        // A non-numeric peak count makes the whole line fail to parse.
        assertSame(TrackMetadata.empty(), NetworkMetadataTask.parseStatus("<html><body>12,1,many,100,9,128,Song</body></html>"));
        // The song title is the rest of the line, commas and all; status 0 is an offline stream.
        TrackMetadata metadata = NetworkMetadataTask.parseStatus("<html><body>0,0,3,32,1,64,Band, The - Hit</body></html>");
        assertEquals("Band, The - Hit", metadata.getSongTitle());
        assertEquals(0, metadata.streamStatus);
        assertEquals(64, metadata.bitrate);
    }

    /** Long-presses the row, picks "Track info" and lets the fetch run; gives the dialog's view. */
    private View trackInfo(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Scrolling and then a manual measure and layout make the row at that position bound;
        // findViewHolderForAdapterPosition would return null for a row that is not laid out.
        list.scrollToPosition(position);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking with a null view and id 0 still fires the menu's item listener for position 0.
        menu.getListView().performItemClick(null, 0, 0);
        // Runs the tasks posted to the main looper, including the fetch result, before the newest
        // dialog is read.
        host.idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        return shown.getWindow().getDecorView();
    }

    /** Appends the item to the screen's playlist, as a playlist file would list it. */
    private int add(AudioItem item) throws Exception {
        // The field is found by name, so renaming it in the activity makes this throw
        // NoSuchFieldException.
        Field field = Audio514682.class.getDeclaredField("playlist");
        field.setAccessible(true);
        Playlist playlist = (Playlist) field.get(activity);
        playlist.items.add(item);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The list is changed directly, so the adapter must be told in order to bind the new row.
        list.getAdapter().notifyDataSetChanged();
        return playlist.size() - 1;
    }

    private static String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        // Also asserts that the view is visible, so a hidden view fails here rather than giving
        // empty text.
        assertEquals(View.VISIBLE, text.getVisibility());
        return text.getText().toString();
    }

    private static void assertGone(View view, int... ids) {
        for (int id : ids) {
            // An id that is missing from the dialog makes findViewById return null, and the test
            // fails with a NullPointerException.
            assertEquals(View.GONE, view.findViewById(id).getVisibility());
        }
    }
}
