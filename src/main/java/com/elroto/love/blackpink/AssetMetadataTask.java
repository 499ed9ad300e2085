package com.elroto.love.blackpink;

import android.content.res.AssetFileDescriptor;

public class AssetMetadataTask extends TrackTask<AssetFileDescriptor> {
    public AssetMetadataTask(TrackTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        return TrackMetadata.empty();
    }
}
