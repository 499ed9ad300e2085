/*
 * Downloads one url to one file per request on the IntentService's single worker thread, so
 * requests run one after another in arrival order. Every broadcast carries the request's extras,
 * which lets receivers match reports to requests. Cancels are recorded per url, with a time, in a
 * static map on the main thread. The worker checks that map before a download starts and after
 * each chunk it reads, so a running copy stops partway. Data goes to a ".part" file that is
 * renamed to the target only after a complete copy.
 */
package com.elroto.love.blackpink;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH over HTTP, one request after another, and reports
 * DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR in broadcasts that carry the
 * request's extras back. ACTION_CANCEL stops a queued or running download of its url.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.elroto.love.blackpink.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.elroto.love.blackpink.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * The time of the last cancel of each url. Static, so that a download run by a later instance
     * of the service still sees it.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Taken here, on the main thread, because the worker may be busy with the very download
        // to cancel; the worker then passes over the cancel intent itself.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Without EXTRA_TIMESTAMP the cancel takes the current time, so it covers every
            // request of that url made up to now. A newer cancel of the same url overwrites an
            // older one.
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel that arrived while this request waited in the queue ends it here, before any
        // connection is opened.
        if (isCancelled(intent)) {
            send(result(intent, "CANCELLED"));
            return;
        }
        send(result(intent, "DOWNLOADING"));
        File toFile = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Written aside and renamed when whole, so that a file at the target path is complete.
        File partFile = new File(toFile.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 2xx passes: 200 or 206 gives 2. A 404 gives 4 and becomes an ERROR broadcast
            // whose message is the exception text, holding the code and the server's reason.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Parameters are dropped and the type is lowercased, so "Audio/MPEG; charset=x"
            // becomes "audio/mpeg"; a missing header gives an empty type, which is compared like
            // any other.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            List<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                // The request is rejected before any body is read, so no part file exists yet; the
                // finally block still disconnects.
                send(result(intent, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, getString(R.string.unacceptable_content_type, mimeType)));
                return;
            }
            if (copy(intent, connection, partFile)) {
                // A failed rename is raised as an IOException, so the catch below deletes the part
                // file and reports ERROR instead of DOWNLOADED.
                if (!partFile.renameTo(toFile)) {
                    throw new IOException("Cannot move " + partFile + " to " + toFile);
                }
                send(result(intent, "DOWNLOADED"));
            } else {
                // On cancel the partial data is thrown away, so no stale part file is left behind.
                partFile.delete();
                send(result(intent, "CANCELLED"));
            }
        } catch (IOException e) {
            // This also covers failures inside copy and the rename, so a failed download never
            // leaves its part file.
            partFile.delete();
            send(result(intent, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the response body to the file, sending PROGRESS at most every PROGRESS_INTERVAL_MS.
     *
     * @return false when the download was cancelled on the way
     */
    private boolean copy(Intent request, HttpURLConnection connection, File file) throws IOException {
        // getContentLength gives -1 when the server sends no length, and that -1 is passed on
        // unchanged as the total.
        long total = connection.getContentLength();
        long done = 0;
        // Starting at 0 makes the first chunk always report, since now minus 0 far exceeds the
        // interval. After that, if chunks arrive every 100 ms, about every fifth one sends
        // PROGRESS.
        long reported = 0;
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                // Checked before each chunk is written, so a cancel stops the copy within one
                // read; the caller then deletes the file.
                if (isCancelled(request)) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if (now - reported >= PROGRESS_INTERVAL_MS) {
                    reported = now;
                    send(result(request, "PROGRESS").putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done)
                            .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
                }
            }
            return true;
        } finally {
            // Both streams are closed whether the copy ends, is cancelled or throws.
            out.close();
            in.close();
        }
    }

    /**
     * True when the request's url was cancelled at or after the request's time; that cancel is
     * then used up.
     */
    private static boolean isCancelled(Intent request) {
        String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        Long cancelTime = cancelTimes.get(fromUri);
        // A request stamped 1000 is stopped by a cancel stamped 1000 or 1500, but not by one
        // stamped 900, which came before it. A request without a timestamp counts as 0 and is
        // stopped by any recorded cancel of its url.
        if (cancelTime != null && cancelTime >= request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0)) {
            // Removing the entry means one cancel stops only the first request of that url that
            // checks it; later queued requests of the same url still run.
            cancelTimes.remove(fromUri);
            return true;
        }
        return false;
    }

    private Intent result(Intent request, String name) {
        // The action is BROADCAST plus the name, for example the prefix followed by DOWNLOADED.
        // All request extras are copied, so receivers get the url, target path and timestamp back
        // next to any result extras added afterwards.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcast) {
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
