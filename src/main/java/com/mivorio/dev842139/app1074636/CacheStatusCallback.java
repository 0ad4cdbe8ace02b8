package com.mivorio.dev842139.app1074636;

/**
 * Something that hears of the download cache's status changes.
 */
public interface CacheStatusCallback {

    /**
     * Told the URI whose status changed and its new status.
     */
    interface CacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
