/*
 * Base class for the metadata tasks. A subclass does the reading in doInBackground, as
 * RemoteMetadataTask does with songTitleOf and release around a MediaMetadataRetriever. This class
 * hands the result to the single listener given at construction.
 */
package com.elroto.love.blackpink;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's metadata in the background and hands it to the listener on the main thread.
 * A cancelled task never reaches the listener, since AsyncTask then skips onPostExecute.
 */
public abstract class TrackTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    public interface TrackTaskListener {
        void onTrackInfoReady(TrackMetadata metadata);
    }

    private final TrackTaskListener listener;

    TrackTask(TrackTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Runs on the main thread, so the listener may touch views.
        listener.onTrackInfoReady(metadata);
    }

    /**
     * The song title of the file the retriever was set to. A file without one gives
     * TrackMetadata.empty(), so the dialog shows only what the playlist knows and hides the stream
     * section.
     */
    static TrackMetadata songTitleOf(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title == null || title.trim().length() == 0) {
            return TrackMetadata.empty();
        }
        TrackMetadata metadata = new TrackMetadata();
        // The title is stored trimmed; for example, "  Song " becomes "Song".
        metadata.songTitle = title.trim();
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release declares IOException, so it must be caught here, and after a failed release
            // there is nothing left to do.
            retriever.release();
        } catch (IOException e) {
            // nothing is left to read from it
        }
    }
}
