/*
 * Tests the audio cache end to end. A local HttpServer on a free port serves the tracks, and the
 * screen's row context menu starts downloads, cancels, deletes and restarts. A local broadcast
 * receiver records every FileDownloader and AudioCache broadcast into heard. setUp must run before
 * launch, because it starts the server and makes AsyncTasks run inline. Each test then adds remote
 * rows, picks menu entries and pumps the started services through Host. It checks the
 * AudioCacheService's cacheMap, the files on disk and the broadcasts heard. tearDown releases any
 * slow response that is still waiting before it stops the server.
 */
package com.elroto.love.blackpink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache's jobs, run from the rows' context menu of the screen and through the cache
 * service's intents, with remote tracks served by a local HTTP server: "page*" answers HTML,
 * "slow*" stops halfway until the test lets it go on, anything else is a 20000-byte audio file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix for AudioCacheService intent actions; tests append "SAVE_CACHE" or "LOAD_CACHE" to
     * it.
     */
    private static final String CACHE = "com.elroto.love.blackpink.AudioCache.action.";
    /**
     * Counted down by the server once a slow response has flushed its first half, so the test
     * knows the download is under way before it acts.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Released by the test or by tearDown to let a slow response send its second half; the server
     * waits at most 10 seconds for it.
     */
    private final CountDownLatch slowGoOn = new CountDownLatch(1);
    /**
     * Action names with the package prefix and "broadcast." removed, such as
     * "AudioCache.DOWNLOADED"; assertHeard clears it, and some tests clear it directly to drop
     * earlier broadcasts.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * A cached pool, so a slow response blocked on slowGoOn never holds up the other requests.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private HttpServer server;
    private Host host;
    private Audio514682 activity;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(serverThreads);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            // Only paths starting with "/page" are declared HTML; the first test expects such a
            // download to end in ERROR.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A slow response declares 40000 bytes but sends only 20000 before it waits, so the
            // client is still reading mid-download.
            exchange.sendResponseHeaders(200, slow ? 40000 : 20000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[20000]);
            if (slow) {
                // Flushing first makes the first half reach the client before the test is told the
                // download started.
                out.flush();
                slowStarted.countDown();
                try {
                    // After 10 seconds the wait ends even if never released; if the client has
                    // gone, the write throws and the catch ends the response.
                    slowGoOn.await(10, TimeUnit.SECONDS);
                    out.write(new byte[20000]);
                } catch (Exception e) {
                    // the client is gone
                }
            }
            out.close();
        });
        server.start();
        // AsyncTasks run on the calling thread, so their work is finished when the call that
        // started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // All ten downloader and cache broadcast actions, each put under the package prefix below.
        for (String action : new String[]{"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR",
                "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR"}) {
            filter.addAction("com.elroto.love.blackpink." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example "com.elroto.love.blackpink.AudioCache.broadcast.DELETED" is stored
                // as "AudioCache.DELETED".
                heard.add(intent.getAction().replace("com.elroto.love.blackpink.", "").replace("broadcast.", ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees a slow response that is still waiting, so its server thread can end before the
        // server stops.
        slowGoOn.countDown();
        server.stop(0);
        serverThreads.shutdownNow();
    }

    /**
     * Launches the screen with no extras and takes the cache service from Host; helpers that use
     * activity or cache need this call first.
     */
    private ActivityController<Audio514682> launch() throws Exception {
        ActivityController<Audio514682> controller = host.launch(null);
        activity = controller.get();
        cache = host.service(AudioCacheService.class);
        return controller;
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** Adds a remote track for the named file to the screen's playlist; returns its row. */
    private int addRemote(String name) {
        // Appends a REMOTE item straight to the adapter's playlist and refreshes the list; the new
        // row is the last index.
        Playlist playlist = ((PlaylistAdapter) list().getAdapter()).playlist;
        playlist.items.add(new AudioItem(url(name), name, "", AudioItem.Type.REMOTE));
        list().getAdapter().notifyDataSetChanged();
        return playlist.size() - 1;
    }

    private View row(int row) {
        // The row is scrolled to and laid out first, because findViewHolderForAdapterPosition
        // gives null for rows with no view.
        list().scrollToPosition(row);
        host.idleFor(100);
        return list().findViewHolderForAdapterPosition(row).itemView;
    }

    /** Long-presses the row and picks the context menu entry with the given title. */
    private void select(int row, int title) {
        row(row).performLongClick();
        // The context menu shows as an AlertDialog; its entries are matched by their text against
        // the title string.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (activity.getString(title).equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                // Runs what the item click posted, so the picked job has been requested before
                // returning.
                host.idle();
                return;
            }
        }
        fail("no " + activity.getString(title) + " in the menu of row " + row);
    }

    /**
     * Hands the intent to a new FileDownloader's onStartCommand without waiting, as Host does, for
     * its worker thread to finish, so that the test can act while the download runs.
     */
    private FileDownloader deliver(Intent intent) {
        // Flags 0 and start id 1.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Adds the row, picks Download, then runs the started services, so the download has finished
     * when this returns.
     */
    private int download(String name) {
        int row = addRemote(name);
        select(row, R.string.audio_context_menu_download);
        host.runServices();
        return row;
    }

    /** Asserts which broadcasts went out since the last call, in any order. */
    private void assertHeard(String... expected) {
        // Both sides become sets, so order and repeats are ignored; for example, several PROGRESS
        // broadcasts count as one.
        assertEquals(new TreeSet<>(Arrays.asList(expected)), new TreeSet<>(heard));
        heard.clear();
    }

    private File cached(String name) {
        // The cache directory joined with the item's file name; the cache must already hold an
        // entry for the url.
        return new File(cache.cacheMap.getDirectory(), cache.getItem(url(name)).fileName);
    }

    @Test
    public void downloadCachesTheFileRefusesHtmlAndAnswersAlreadyInCache() throws Exception {
        launch();
        // Drops whatever the launch broadcast, so only the download's broadcasts are compared.
        heard.clear();
        int row = download("song.mp3");
        // Matches the 20000 bytes the server sends for a plain path.
        assertEquals(20000, cached("song.mp3").length());
        assertTrue(cache.cacheMap.isDownloaded(url("song.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.cacheMap.getStatus(url("song.mp3")));
        assertHeard("FileDownloader.DOWNLOADING", "AudioCache.DOWNLOADING", "FileDownloader.PROGRESS",
                "FileDownloader.DOWNLOADED", "AudioCache.DOWNLOADED");

        // The server answers "/page..." as HTML; the item ends in ERROR and leaves no file behind.
        download("page.mp3");
        assertEquals(CacheItem.Status.ERROR, cache.cacheMap.getStatus(url("page.mp3")));
        assertFalse(cache.cacheMap.isDownloaded(url("page.mp3")));
        assertFalse(cached("page.mp3").exists());
        assertHeard("FileDownloader.DOWNLOADING", "AudioCache.DOWNLOADING", "FileDownloader.ERROR", "AudioCache.ERROR");

        // Picking Download again on a downloaded row starts no service and only answers
        // ALREADY_IN_CACHE.
        select(row, R.string.audio_context_menu_download);
        assertNull(host.nextStarted());
        assertHeard("AudioCache.ALREADY_IN_CACHE");
    }

    @Test
    public void downloadAndPlayStartsThePlayerOnTheCachedFile() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Records every data source the player opens, so the last one shows whether it played the
        // cached file or the url.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(Host.DURATION_MS, 0);
        });
        launch();
        int row = addRemote("song.mp3");
        select(row, R.string.audio_context_menu_download_and_play);
        host.runServices();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(url("song.mp3"), player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
        assertEquals(DataSource.toDataSource(cached("song.mp3").getPath()), played.get(played.size() - 1));

        // once downloaded, the same entry plays the cached file at once
        host.start(new Intent(player.getStopAction(), null, host.app, AudioService.class));
        select(row, R.string.audio_context_menu_download_and_play);
        host.runServices();
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsAQueuedOrRunningDownload() throws Exception {
        launch();
        int queued = addRemote("queued.mp3");
        // Download then Cancel are picked before any service runs; the two started intents are
        // taken in that order below.
        select(queued, R.string.audio_context_menu_download);
        select(queued, R.string.audio_context_menu_cancel_download);
        Intent download = host.nextStarted();
        // The cancel intent is delivered first, and the held-back download intent after it, so the
        // cancel reaches a download that is still queued.
        deliver(host.nextStarted());
        host.start(download);
        host.runServices();
        assertEquals(CacheItem.Status.CANCELLED, cache.cacheMap.getStatus(url("queued.mp3")));

        int running = addRemote("slow.mp3");
        select(running, R.string.audio_context_menu_download);
        // Delivered without waiting, so the download reads on its own worker thread while the test
        // goes on.
        FileDownloader downloader = deliver(host.nextStarted());
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // Lets the downloader's broadcasts reach the cache so that it records DOWNLOADING.
        host.idle();
        assertEquals(CacheItem.Status.DOWNLOADING, cache.cacheMap.getStatus(url("slow.mp3")));
        select(running, R.string.audio_context_menu_cancel_download);
        deliver(host.nextStarted());
        // The cancel is already delivered when the rest of the body is released, so it hits a
        // running download.
        slowGoOn.countDown();
        // Polls for up to 10 seconds until the downloader has stopped itself.
        for (long end = System.nanoTime() + 10_000_000_000L; !shadowOf(downloader).isStoppedBySelf() && System.nanoTime() < end; ) {
            Thread.sleep(5);
        }
        host.runServices();
        assertEquals(CacheItem.Status.CANCELLED, cache.cacheMap.getStatus(url("slow.mp3")));
        assertFalse(cache.cacheMap.isDownloaded(url("slow.mp3")));
        // Neither cancelled download left a file, partial or whole, in the cache directory.
        assertEquals(0, new File(cache.cacheMap.getDirectory()).list().length);
        // heard is never cleared in this test, so both cancels are counted.
        assertEquals(2, heard.stream().filter("FileDownloader.CANCELLED"::equals).count());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        launch();
        int row = download("song.mp3");
        File file = cached("song.mp3");
        heard.clear();
        select(row, R.string.audio_context_menu_delete_cached);
        assertFalse(file.exists());
        assertFalse(cache.cacheMap.isDownloaded(url("song.mp3")));
        assertHeard("AudioCache.DELETED");
    }

    @Test
    public void restartResetsTheStoredPositionAndSeeksThePlayingTrack() throws Exception {
        launch();
        int remote = addRemote("song.mp3");
        // A stored position of 5000 for a row that is not playing; Restart sets it back to 0.
        cache.setPosition(url("song.mp3"), 5000);
        select(remote, R.string.audio_context_menu_restart);
        assertEquals(0, cache.getItem(url("song.mp3")).position);

        row(0).performClick();
        host.runServices();
        // Row 0 has played about 3 seconds; Restart on the playing row must seek the player back
        // near the start.
        host.idleFor(3000);
        AudioService player = host.service(AudioService.class);
        assertTrue(player.getPosition() >= 3000);
        select(0, R.string.audio_context_menu_restart);
        assertTrue(player.getPosition() < 1000);
    }

    @Test
    public void mapIsSavedAndLoadedBack() throws Exception {
        // A map written before launch is read in by the cache service when it starts.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setDownloaded("http://a/old.mp3", true);
        saved.write(host.app, "audio_cache.dat");
        launch();
        assertTrue(cache.cacheMap.isDownloaded("http://a/old.mp3"));

        download("song.mp3");
        // A finished download is written to the cache file without an explicit save.
        assertTrue(AudioCacheMap.read(host.app, "audio_cache.dat").isDownloaded(url("song.mp3")));

        cache.setPriority("http://a/new.mp3", 3);
        host.start(new Intent(CACHE + "SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.runServices();
        assertEquals(3, AudioCacheMap.read(host.app, "audio_cache.dat").getItem("http://a/new.mp3").priority);

        // The file on disk changes behind the service; after LOAD_CACHE both the file's entry and
        // the in-memory song entry are present, so loading merges rather than replaces.
        saved.setDownloaded("http://a/other.mp3", true);
        saved.write(host.app, "audio_cache.dat");
        host.start(new Intent(CACHE + "LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.runServices();
        assertTrue(cache.cacheMap.isDownloaded("http://a/other.mp3"));
        assertTrue(cache.cacheMap.isDownloaded(url("song.mp3")));
    }

    @Test
    public void oldCacheFileIsMergedDeletedAndMarkedNotFound() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setDownloaded("http://a/old.mp3", true);
        // Written under the older cache file name, which launch is expected to merge, delete and
        // mark not found.
        old.write(host.app, "Audio514682_cache.dat");
        launch();
        assertTrue(cache.cacheMap.isDownloaded("http://a/old.mp3"));
        assertFalse(host.app.getFileStreamPath("Audio514682_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio514682_cache.dat"));
        assertNull(AudioCacheService.findMap("Audio514682_cache.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenThereByTheUpdater() throws Exception {
        launch();
        select(addRemote("song.mp3"), R.string.audio_context_menu_download);
        // another screen switches the service to its own cache file while the download waits
        cache.setCurrentFile("other.dat", false);
        host.runServices();
        // The finished download lands in the map it was requested for, not in the now-current map
        // for "other.dat".
        AudioCacheMap first = AudioCacheMap.read(host.app, "audio_cache.dat");
        assertTrue(first.isDownloaded(url("song.mp3")));
        assertEquals(20000, new File(first.getFilePath(url("song.mp3"))).length());
        assertFalse(cache.cacheMap.hasEntry(url("song.mp3")));
        assertEquals("AudioCache.DOWNLOADED", heard.get(heard.size() - 1));
    }

    @Test
    public void cacheSyncBringsStatesInLineWithFilesAndPlayer() throws Exception {
        // Mounted external storage, so the sync can check the cached files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Audio514682> controller = launch();
        for (String name : new String[]{"gone.mp3", "here.mp3", "lost.mp3", "played.mp3"}) {
            addRemote(name);
        }
        String gone = url("gone.mp3"), here = url("here.mp3"), lost = url("lost.mp3"), played = url("played.mp3");
        // gone: marked downloaded with a file name but no file, so the sync clears cached.
        cache.setDownloaded(gone, true);
        cache.cacheMap.setFileName(gone, "gone.mp3");
        // here: DOWNLOADED with a file that exists, so it stays cached.
        cache.setStatus(here, CacheItem.Status.DOWNLOADED);
        cache.cacheMap.setFileName(here, "here.mp3");
        new File(cache.cacheMap.getDirectory()).mkdirs();
        assertTrue(new File(cache.cacheMap.getDirectory(), "here.mp3").createNewFile());
        // lost: DOWNLOADED with no file name, so the sync sets it back to READY.
        cache.setStatus(lost, CacheItem.Status.DOWNLOADED);
        // played: PLAYING while nothing plays, so the sync sets it to STOPPED.
        cache.setStatus(played, CacheItem.Status.PLAYING);
        // Stopping and restarting the screen runs the sync.
        controller.stop().restart().resume();
        host.idle();
        assertFalse(cache.getItem(gone).cached);
        assertTrue(cache.getItem(here).cached);
        assertEquals(CacheItem.Status.READY, cache.getItem(lost).status);
        assertEquals(CacheItem.Status.STOPPED, cache.getItem(played).status);
    }

    @Test
    public void withoutNetworkDownloadAnswersFalseAndDeleteStillDeletes() throws Exception {
        launch();
        download("song.mp3");
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: a download request answers false and starts nothing, while deleting a
        // cached file needs no network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(url("other.mp3")));
        assertNull(host.nextStarted());
        File file = cached("song.mp3");
        assertTrue(cache.deleteCachedFile(url("song.mp3")));
        host.idle();
        assertFalse(file.exists());
    }

    @Test
    public void pendingDownloadsHoldTheForegroundAndTheLastOneSavesADirtyMap() throws Exception {
        launch();
        assertTrue(cache.download(url("a.mp3")));
        // The repeated request for a.mp3 still answers true but starts no second intent, so only
        // two are started.
        assertTrue(cache.download(url("a.mp3")));
        assertTrue(cache.download(url("b.mp3")));
        Intent first = host.nextStarted();
        Intent second = host.nextStarted();
        assertNull(host.nextStarted());
        // One download is still pending, so the cache keeps the foreground and starts no save.
        host.start(first);
        assertFalse(shadowOf(cache).isForegroundStopped());
        assertNull(host.nextStarted());
        host.start(second);
        // The last pending download ends the foreground and starts the AudioCacheSaver.
        assertTrue(shadowOf(cache).isForegroundStopped());
        Intent save = host.nextStarted();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        host.start(save);

        Intent ifChanged = new Intent(CACHE + "SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        // Nothing changed since the save just started, so the only-if-changed save starts nothing.
        host.start(ifChanged);
        assertNull(host.nextStarted());
        // dirty means a change in a later millisecond than the last save
        Thread.sleep(2);
        cache.setStatus(url("a.mp3"), CacheItem.Status.STOPPED);
        host.start(ifChanged);
        assertEquals(AudioCacheSaver.class.getName(), host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void requestsThatDownloadNothingLeaveTheLastDownloadToSaveAndEndTheForeground() throws Exception {
        launch();
        int row = download("song.mp3");
        // Requests that download nothing: one is already in the cache and the other is offline.
        select(row, R.string.audio_context_menu_download);
        assertEquals("AudioCache.ALREADY_IN_CACHE", heard.get(heard.size() - 1));
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(url("offline.mp3")));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // The next real download still saves the map and ends the foreground, as neither earlier
        // request held a pending download.
        download("next.mp3");
        assertTrue(AudioCacheMap.read(host.app, "audio_cache.dat").isDownloaded(url("next.mp3")));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void mapMergesEntriesAndNamesFilesFromUrls() {
        AudioCacheMap mine = new AudioCacheMap(null);
        AudioCacheMap other = new AudioCacheMap(null);
        // "a" is only QUEUED here; the merge takes the downloaded flag from other.
        mine.setStatus("a", CacheItem.Status.QUEUED);
        mine.setDownloaded("b", true);
        mine.setFileName("b", "mine.mp3");
        other.setDownloaded("a", true);
        // mine keeps its own file name for "b"; "c" exists only in other and is added.
        other.setFileName("b", "other.mp3");
        other.setDownloaded("c", true);
        mine.merge(other);
        assertTrue(mine.isDownloaded("a"));
        assertEquals("mine.mp3", mine.getItem("b").fileName);
        assertTrue(mine.isDownloaded("c"));

        // The query is dropped and the space becomes an underscore, giving a name that ends in
        // "_a_song.mp3".
        String name = mine.generateFileName("http://host/music/a song.mp3?x=1");
        assertTrue(name.endsWith("_a_song.mp3"));
        // Another url with the same last segment gives a different name, so names don't clash
        // across hosts or paths.
        assertNotEquals(name, mine.generateFileName("http://other/a song.mp3"));
        // A url with no file segment falls back to a name ending in "_audio".
        assertTrue(mine.generateFileName("http://host/").endsWith("_audio"));
    }
}
