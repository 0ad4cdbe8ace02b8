package com.mivorio.dev842139.app1074636;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file of the app's storage into a map, registers it with the cache service under
 * the file's name, and replies LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends CacheWorker {

    private static final String BROADCAST = PREFIX + "AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.Keys.FILENAME);
        File file = getFileStreamPath(fileName);
        // A missing file gets its own reply, so callers can tell a missing cache from one that
        // could not be read.
        if (!file.exists()) {
            send(reply(BROADCAST + "FILE_NOT_FOUND", intent));
            return;
        }
        // The loaded map has the default cache size and no delete listener; its records come from
        // the file.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            map.read(file);
        } catch (IOException e) {
            send(reply(BROADCAST + "ERROR", intent));
            return;
        }
        // The map is registered only after a full read, so a failed read never replaces a
        // registered map.
        AudioCacheService.putCacheMap(fileName, map);
        send(reply(BROADCAST + "LOADED", intent));
    }
}
