/*
 * Fetches a stream server's one-line status page in a background task and turns it into track
 * metadata. Every failure, from a host that does not answer to a garbled line, ends in the empty
 * metadata rather than an error. The status url keeps the stream's protocol, host and port and
 * replaces only the path. parseStatus is static, so the parsing works without a network.
 */
package com.elroto.love.blackpink;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's state from the SHOUTcast status page /7.html on the stream's host and port.
 */
public class NetworkMetadataTask extends TrackTask<String> {
    /** A stream that does not answer within this time is shown without its state. */
    private static final int TIMEOUT_MS = 10000;

    public NetworkMetadataTask(TrackTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        try {
            URL stream = new URL(params[0]);
            // A stream on port 8000, whatever its path, maps to /7.html on port 8000. A url
            // without a port gives -1, which makes the status url use the protocol's default port.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // SHOUTcast sends the status page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both the connect and the read are bounded, so a stalled server ends in the
            // IOException branch instead of blocking the task.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Only the first line is parsed, and anything after it is ignored. A non-2xx
                // answer makes getInputStream throw, which leads to the empty result below.
                return parseStatus(reader.readLine());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A stream that does not answer: the dialog shows what the playlist knows.
            return TrackMetadata.empty();
        }
    }

    /**
     * Parses the status line, such as {@code <html><body>12,1,40,100,9,128,Artist - Song</body></html>}:
     * current listeners, stream status, peak listeners, maximum listeners, unique listeners,
     * bitrate and the song title, which may hold commas itself. A missing, short or malformed line
     * gives TrackMetadata.empty(), so the dialog shows what the playlist knows.
     */
    static TrackMetadata parseStatus(String line) {
        if (line == null) {
            return TrackMetadata.empty();
        }
        // Tags are stripped first, then the limit of 7 keeps the title's commas:
        // "12,1,40,100,9,128,A, B - C" splits into six numbers and "A, B - C".
        String[] fields = line.replaceAll("<[^>]*>", "").split(",", 7);
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            // A single non-numeric field among the first six discards the whole line, so no partly
            // filled metadata is ever returned.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
