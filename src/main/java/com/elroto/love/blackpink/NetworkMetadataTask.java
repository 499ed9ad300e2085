package com.elroto.love.blackpink;

public class NetworkMetadataTask extends TrackTask<String> {
    public NetworkMetadataTask(TrackTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        return TrackMetadata.empty();
    }
}
