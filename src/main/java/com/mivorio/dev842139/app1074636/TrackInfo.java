package com.mivorio.dev842139.app1074636;

/**
 * The tags a lookup found for a track.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /**
     * Takes the tags as they are now; later assignments to found's fields do not reach this
     * object.
     */
    TrackInfo(AudioItem found) {
        artist = found.artist;
        album = found.album;
        year = found.year;
    }
}
