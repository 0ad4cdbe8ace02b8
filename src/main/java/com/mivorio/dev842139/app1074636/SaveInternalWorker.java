package com.mivorio.dev842139.app1074636;

import android.content.Context;

import java.io.File;

/**
 * Keeps the download cache in the app's internal storage. The cache service names the folder when
 * it starts; until then no download can be placed.
 */
final class SaveInternalWorker {

    private static volatile File cacheFolder;

    private SaveInternalWorker() {
    }

    static void useInternalStorage(Context context) {
        // A folder under the internal files directory; this only names it and does not create it.
        cacheFolder = new File(context.getFilesDir(), "audio_cache");
    }

    static boolean isUsingInternalStorage() {
        return cacheFolder != null;
    }

    /** The folder downloaded tracks are kept in. */
    static File getCacheFolder() {
        // Null until useInternalStorage has run.
        return cacheFolder;
    }
}
