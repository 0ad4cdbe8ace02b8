package com.mivorio.dev842139.app1074636;

/**
 * The download cache's record of one track: its status, whether its downloaded file can be
 * played, the file's name in the cache folder, and the play position reached.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Every caller of empty() gets this one instance, so a write to its fields is seen by every
     * other holder of it.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The downloaded file is there to be played. */
    public boolean isFile;
    /** The file's name in the cache folder. */
    public String path;
    public Status status = Status.NONE;
    /** The play position reached, in milliseconds. */
    public int progress;

    /** A shared record with nothing in it, for a track the cache does not know. */
    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * A field-by-field copy, so changing the copy leaves this record as it was.
     */
    CacheItem copy() {
        CacheItem copy = new CacheItem();
        copy.isFile = isFile;
        copy.path = path;
        copy.status = status;
        copy.progress = progress;
        return copy;
    }
}
