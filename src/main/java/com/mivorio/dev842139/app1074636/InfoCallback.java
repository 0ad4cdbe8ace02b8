package com.mivorio.dev842139.app1074636;

/**
 * Hears a track's tags once they are looked up; null when there are none.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
