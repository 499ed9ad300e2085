package com.elroto.love.blackpink;

public class RemoteMetadataTask extends TrackTask<String> {
    public RemoteMetadataTask(TrackTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        return TrackMetadata.empty();
    }
}
