package com.mivorio.dev842139.app1074636;

/**
 * Listeners of a station's stats lookup.
 */
interface MediaLoadListener {

    interface TrackListener {
        /**
         * Called with the station's stats once its page has been read.
         */
        void onMediaLoaded(ShoutcastStats stats);

        /** The stats page of the URL could not be read; status is its HTTP status, or negative. */
        void onLoadError(String url, int status);
    }
}
