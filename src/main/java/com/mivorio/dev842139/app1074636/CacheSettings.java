package com.mivorio.dev842139.app1074636;

import java.io.File;

/**
 * Settings of the download cache: the cache file the screens make current, whether cached copies
 * are used, and whether queued downloads are started again when a screen checks its tracks
 * against the cache.
 */
final class CacheSettings {

    static final String CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * volatile, so a change made on one thread is seen at once by reads on any other thread.
     */
    private static volatile boolean cacheEnabled = true;
    private static volatile boolean autoDownloadEnabled = true;

    private CacheSettings() {
    }

    static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }

    /** The current cache's records, once the cache service has them. */
    static AudioCacheMap getCache() {
        return AudioCacheService.getCacheMap(CACHE_FILE_NAME);
    }

    /** The downloaded copy of a remote track, or null when there is none to play. */
    static File getCachedFile(String uri) {
        AudioCacheMap cache = getCache();
        // Null when caching is off or the cache is not loaded yet. A record marked cached counts
        // only while its file still exists on disk.
        if (cacheEnabled && cache != null && cache.isCached(uri)) {
            File file = new File(cache.getPath(uri));
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }
}
