/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onStartCommand catches a CANCEL request on the
 * main thread, flags the loader and expander it holds as cancelled, and stops the service.
 * onHandleIntent sends LOAD, EXPAND and SAVE to loadPlaylist, the resource expansion and
 * savePlaylist. Each step records a PlaylistManagerStatus both in a field and in shared
 * preferences, so static helpers such as isLoadingOrExpanding can check progress without the
 * service instance. A loaded or expanded playlist goes to AudioService first and is then stored in
 * the static currentPlaylist, which a later EXPAND or SAVE reads.
 */
package com.elroto.love.blackpink;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Loads and saves playlists in background threads.
 */
public class Audio514682_PlaylistManager extends IntentService {
    /**
     * Static so it outlives each service instance; IntentService stops itself once its queue is
     * empty, and a later EXPAND or SAVE request still finds the playlist set here by a load, an
     * expansion or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Serializer of the current load or save. Each call to loadPlaylist or savePlaylist replaces
     * it, and onDestroy and onStartCommand read it from the main thread to mark it cancelled,
     * hence volatile.
     */
    private volatile Playlist.Serializer loader;
    private volatile Playlist.Expander expander;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared by this class, so every later LOAD
     * or EXPAND this instance handles ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last written by setStatus; broadcasts copy its name into the STATUS extra,
     * and onDestroy reads it to spare a save in progress.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    public Audio514682_PlaylistManager() {
        // The name given to the superclass names the worker thread that runs onHandleIntent.
        super("Audio514682_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers the result broadcasts only to receivers inside this app's
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels unfinished work when the service is torn down. A save is left running only while
     * status is SAVING; the expander is cancelled in either case when it is still pending or
     * running.
     */
    @Override
    public void onDestroy() {
        // If we're still saving, do not disturb the loader
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null) {
                // Mark a busy loader as cancelled
                if (loader.state == Playlist.Serializer.State.LOADING ||
                        loader.state == Playlist.Serializer.State.SAVING) {
                    loader.state = Playlist.Serializer.State.CANCELLED;
                }
            }
        }

        if (expander != null) {
            // Cancel a busy expander
            if (expander.state == Playlist.Expander.State.PENDING ||
                    expander.state == Playlist.Expander.State.RUNNING) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while the worker thread is still inside a read or an expansion, instead of
        // waiting behind it in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.elroto.love.blackpink.Audio514682.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Serializer.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to the superclass below and queued like any
                // other; onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so nothing is done and no status is written.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("com.elroto.love.blackpink.Audio514682.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistManagerStatus.LOADING);
            final String filename = intent.getStringExtra(
                    "com.elroto.love.blackpink.PlaylistManager.extra.FILENAME");
            // Without this extra the limit is one day. A value of 0 or less turns the age check
            // off, and createLoadIntent always sends 0.
            long maxStaleAgeLoadingFromCacheMS =
                    intent.getLongExtra(
                            "com.elroto.love.blackpink.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            DateUtils.DAY_IN_MILLIS);
            // An empty or missing filename skips reading and reports ERROR_LOADING; the ERROR
            // broadcast then carries a FILENAME extra only when the name was the empty string.
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(
                        filename,
                        maxStaleAgeLoadingFromCacheMS);
                // loadPlaylist returns null for a cancelled read without moving status off
                // LOADING, so this check is what turns a cancelled read into CANCELLED_LOADING. It
                // also looks at the expander field, which holds the expander of the last EXPAND
                // this instance ran.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.elroto.love.blackpink.Audio514682.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting so receivers that react to PLAYLIST_LOADED find the
                    // new playlist through getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(
                            "com.elroto.love.blackpink.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra(
                            "com.elroto.love.blackpink.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING; the status
                    // name is sent so receivers can tell a missing file from an old one.
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(
                            "com.elroto.love.blackpink.Audio514682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(
                            "com.elroto.love.blackpink.PlaylistManager.extra.STATUS", status.name());
                    errorIntent.putExtra(
                            "com.elroto.love.blackpink.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(errorIntent);
                }
            } else {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ("com.elroto.love.blackpink.Audio514682.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistManagerStatus.EXPANDING);
            // Read once into a local so the whole expansion works on one playlist even if
            // currentPlaylist is reassigned meanwhile.
            Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            // Taken from the source playlist so cancel and error broadcasts name the playlist that
            // failed to expand.
            String failedExpansionID = playlistToExpand.id;
            // Each resource ID defaults to 0 when its extra is absent; the four string arrays are
            // looked up by these IDs below.
            final int filesResId = intent.getIntExtra(
                    "com.elroto.love.blackpink.PlaylistManager.extra.FILES_RES_ID",
                    0);
            final int titlesResId = intent.getIntExtra(
                    "com.elroto.love.blackpink.PlaylistManager.extra.TITLES_RES_ID",
                    0);
            final int descriptionsResId = intent.getIntExtra(
                    "com.elroto.love.blackpink.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    0);
            final int trackTypesResId = intent.getIntExtra(
                    "com.elroto.love.blackpink.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    0);
            String saveFilename = intent.getStringExtra(
                    "com.elroto.love.blackpink.PlaylistManager.extra.FILENAME");
            // Saving needs the flag set and a filename that is not empty; a missing filename still
            // passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(
                    "com.elroto.love.blackpink.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    false);

            // A cancelled manager attempts no expansion and reports CANCELLED_EXPANDING only.
            if (cancelled) {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else {
                Resources res = this.getResources();
                // With no Resources the expander is not created, expandedPlaylist stays null and
                // the request ends as ERROR_EXPANDING.
                if (res != null) {
                    expander = new Playlist.Expander(
                            playlistToExpand.id, playlistToExpand.title);
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    // Carry the current playlist's settings over to the expanded one
                    expander.trackOrder = playlistToExpand.trackOrder;
                    expander.repeatMode = playlistToExpand.repeatMode;
                    expander.shuffleOrder = playlistToExpand.shuffleOrder;
                    expander.currentTrack = playlistToExpand.currentTrack;
                    // Expand all the resources in the resource collection
                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                            .build();
                }
            }

            // The expander can be cancelled from the main thread during expand, so this check runs
            // before the result is used.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, failedExpansionID);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistManagerStatus.EXPANDED);

                // AudioService receives the expanded playlist. currentPlaylist is switched to it
                // only after this call.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "com.elroto.love.blackpink.Audio514682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(
                        "com.elroto.love.blackpink.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Saves the expanded playlist directly rather than reading currentPlaylist back,
                // using the filename from the EXPAND intent.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, saveFilename);
                }
            } else {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, failedExpansionID);
            }
        } else if ("com.elroto.love.blackpink.Audio514682.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // Uses whatever currentPlaylist holds when this request is dequeued; a null playlist
            // ends as ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(
                    "com.elroto.love.blackpink.PlaylistManager.extra.FILENAME"));
        } else if ("com.elroto.love.blackpink.Audio514682.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Reads a playlist file with a new Serializer and accepts it only when it is young enough.
     * Example: with a limit of 86,400,000 ms (one day) and a timestamp written two hours before
     * the read began, the age is 7,200,000 ms and the playlist is FRESH. A timestamp later than
     * the start gives a negative age, which counts as STALE unless the limit is 0 or less. Returns
     * null for every outcome but FRESH.
     */
    private Playlist loadPlaylist(String filename, long desiredMaxStaleAgeLoadingFromCacheMS) {
        Playlist freshPlaylist = null;
        // Assigned before reading so a CANCEL arriving mid-read can flag this serializer.
        loader = new Playlist.Serializer();
        try {
            // Age is measured from the start of the read, so time spent reading does not count
            // toward it.
            long startMilliseconds = System.currentTimeMillis();
            loader.read(this, filename);
            // A cancelled read leaves status at LOADING; the caller detects the cancellation
            // itself.
            if (!loader.isCancelled()) {
                if (loader.state != Playlist.Serializer.State.FAILED) {
                    long staleAgeOfLoadedPlaylistMS = startMilliseconds - loader.timestamp;
                    // Parsed as limit <= 0 || (age >= 0 && age <= limit), so a limit of 0 or less
                    // accepts any age, negative ones included.
                    if (desiredMaxStaleAgeLoadingFromCacheMS <= 0 || staleAgeOfLoadedPlaylistMS >= 0 && staleAgeOfLoadedPlaylistMS <= desiredMaxStaleAgeLoadingFromCacheMS) {
                        freshPlaylist = new Playlist(loader, this);
                        setStatus(PlaylistManagerStatus.FRESH);

                        // AudioService gets the playlist before onHandleIntent stores it as
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(freshPlaylist);
                    } else {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it is caught first to report
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistManagerStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }

        return freshPlaylist;
    }

    /**
     * Writes playlistToWrite to the app's private file named filename and broadcasts
     * PLAYLIST_SAVED, or ERROR on any failure. A null playlist or a null or empty filename fails
     * before any file is opened.
     */
    private void savePlaylist(Playlist playlistToWrite, String filename) {
        if (playlistToWrite == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistManagerStatus.SAVING);

        // Stored in the field so onDestroy sees the save; while status is SAVING it leaves this
        // serializer alone.
        loader = new Playlist.Serializer(
                playlistToWrite);

        FileOutputStream fileOut;
        DataOutputStream out;

        try {
            loader.state = Playlist.Serializer.State.SAVING;
            out = null;
            try {
                // MODE_PRIVATE creates or replaces the file in the app's private files directory.
                // If opening throws, out is still null and the finally block has nothing to close.
                fileOut = this.openFileOutput(filename, MODE_PRIVATE);
                out = new DataOutputStream(new BufferedOutputStream(fileOut));
                loader.write(out);
                loader.state = Playlist.Serializer.State.DONE;
            } catch (IOException i) {
                loader.state = Playlist.Serializer.State.FAILED;
                // Rethrown so the outer catch turns the failure into ERROR_SAVING after the stream
                // has been closed.
                throw i;
            } finally {
                // flush and close run even after a failed write, and close even when flush throws.
                // If either throws, the outer catch reports ERROR_SAVING even when the state is
                // already DONE.
                if (out != null) {
                    try {
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            }

            setStatus(PlaylistManagerStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.elroto.love.blackpink.Audio514682.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elroto.love.blackpink.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
            // Returning here skips the error report below, which is reached only through the outer
            // catch.
            return;
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }

        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the status to the field and to shared preferences, where getStatus reads it. commit
     * writes synchronously on the calling thread, and its boolean result is not checked.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences(
                "com.elroto.love.blackpink.Audio514682.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Reads the last status written by setStatus, from any component with a context, and returns
     * UNKNOWN when nothing has been stored yet. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.elroto.love.blackpink.Audio514682.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistManagerStatus.valueOf(
                        preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus managerStatus = getStatus(contextWrapper);
        return managerStatus == PlaylistManagerStatus.LOADING || managerStatus == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus managerStatus = getStatus(contextWrapper);
        return managerStatus == PlaylistManagerStatus.SAVING || managerStatus == PlaylistManagerStatus.EXPANDING;
    }

    @SuppressWarnings({"WeakerAccess"})
    static Intent createLoadIntent(Context context, String filename) {
        // Pass along filename, so the playlist manager can tell which playlist it should load.
        Intent intent = new Intent(
                "com.elroto.love.blackpink.Audio514682.PlaylistManager.action.LOAD",
                null,
                context,
                Audio514682_PlaylistManager.class);
        intent.putExtra(
                "com.elroto.love.blackpink.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra(
                "com.elroto.love.blackpink.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    /**
     * Sends the generic ERROR broadcast with the current status name. FILENAME and PLAYLIST_ID are
     * added only when non-null, so receivers can tell a load or save failure (filename) from an
     * expand failure (playlist id) by which extra is present.
     */
    private void broadcastError(String filename, String failedExpansionID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.elroto.love.blackpink.Audio514682.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(
                "com.elroto.love.blackpink.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            errorIntent.putExtra("com.elroto.love.blackpink.PlaylistManager.extra.FILENAME", filename);
        }
        if (failedExpansionID != null) {
            errorIntent.putExtra("com.elroto.love.blackpink.PlaylistManager.extra.PLAYLIST_ID", failedExpansionID);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    // Prefix of this service's action and broadcast names
    public static String getPrefix() {
        // Extra names use a different prefix without the Audio514682 part, so this prefix matches
        // only action and broadcast names.
        return "com.elroto.love.blackpink.Audio514682.PlaylistManager.";
    }
}
