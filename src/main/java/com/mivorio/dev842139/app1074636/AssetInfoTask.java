/*
 * Points a MediaPlayer metadata retriever at one asset's bytes, using the descriptor's file, start
 * offset and length, and hands it to the inherited readTags.
 */
package com.mivorio.dev842139.app1074636;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's tags.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

    public AssetInfoTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected void lookUp(AssetFileDescriptor asset) throws IOException {
        // The try closes the caller's descriptor once reading ends, even when it throws.
        try (AssetFileDescriptor source = asset) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
            readTags(retriever);
        }
    }
}
