package com.mivorio.dev842139.app1074636;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the cache service's current one: the
 * track becomes downloaded and playable there. Replies SAVED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    private static final String BROADCAST = PREFIX + "AudioCacheUpdater.broadcast.";

    @Override
    protected void onHandleIntent(Intent intent) {
        // The file name comes from AUDIO_CACHE_FILENAME, not the FILENAME extra the loader and
        // saver read.
        String fileName = intent.getStringExtra(AudioCacheService.Keys.AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.Keys.KEY);
        String path = intent.getStringExtra(AudioCacheService.Keys.PATH);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // With no registered map, the file is read into a new map; with no file either, the new
        // map starts empty.
        if (map == null) {
            map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            File file = getFileStreamPath(fileName);
            if (file.exists()) {
                try {
                    map.read(file);
                } catch (IOException e) {
                    // An unreadable file is neither changed nor rewritten.
                    send(reply(BROADCAST + "ERROR", intent));
                    return;
                }
            }
        }
        // Only the file's name is kept; the map joins it to its cache folder when asked for the
        // path.
        map.setFileName(key, new File(path).getName());
        map.setPlayable(key, true);
        // The status goes last: DOWNLOADED moves the record to the newest place and may trim older
        // files.
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        send(reply(BROADCAST + (write(map, fileName) ? "SAVED" : "ERROR"), intent));
    }
}
