/*
 * Runs on a TrackTask's background thread: it takes the first descriptor passed to execute and
 * returns what songTitleOf reads from the retriever, or empty metadata when the file can't be
 * read.
 */
package com.elroto.love.blackpink;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a track in the app's assets from the asset's file descriptor, and closes
 * the descriptor.
 */
public class AssetMetadataTask extends TrackTask<AssetFileDescriptor> {
    public AssetMetadataTask(TrackTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read, since one task handles one track.
        AssetFileDescriptor file = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset lies inside the package file, so the retriever reads only its part.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return songTitleOf(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws for a file it cannot read; the dialog then shows the playlist's
            // data alone.
            return TrackMetadata.empty();
        } finally {
            // Runs on success and on failure, so the retriever and the descriptor are freed either
            // way.
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // the metadata is read already
            }
        }
    }
}
