package com.elroto.love.blackpink;

import android.os.AsyncTask;

/**
 * Fetches a track's metadata in the background and hands it to the listener on the main thread.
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
        listener.onTrackInfoReady(metadata);
    }
}
