package com.mivorio.dev842139.app1074636;

/**
 * Settings of the download cache: whether cached copies are used, and whether queued downloads
 * are started again when a screen checks its tracks against the cache.
 */
final class CacheSettings {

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
}
