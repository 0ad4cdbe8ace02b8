/*
 * Fills the found track's URI and tags by opening the source with MediaMetadataRetriever, which
 * readTags then releases.
 */
package com.mivorio.dev842139.app1074636;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a local file or of a remote file.
 */
public class FileInfoTask extends MetadataTask<String> {

    public FileInfoTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected void lookUp(String uri) throws IOException {
        // Set first, so a failed read still hands the listener's onError the URI.
        found.uri = uri;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // http and https addresses are opened over the network with no extra headers; anything
        // else is taken as a local path.
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
        readTags(retriever);
    }
}
