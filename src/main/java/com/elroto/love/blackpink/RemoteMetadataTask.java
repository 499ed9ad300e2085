/*
 * Runs as a TrackTask's background step. It points a MediaMetadataRetriever at the url passed as
 * the first parameter, reads the title through TrackTask.songTitleOf, and releases the retriever
 * whether or not reading succeeded.
 */
package com.elroto.love.blackpink;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a remote track through its url.
 */
public class RemoteMetadataTask extends TrackTask<String> {
    public RemoteMetadataTask(TrackTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        // Only params[0] is read, and a new retriever is made for each task.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the variant with headers reads a url; the other takes a file path.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return songTitleOf(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws for a url it cannot read; the dialog then shows the playlist's
            // data alone.
            return TrackMetadata.empty();
        } finally {
            release(retriever);
        }
    }
}
