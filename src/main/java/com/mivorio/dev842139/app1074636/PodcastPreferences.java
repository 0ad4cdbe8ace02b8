/*
 * Reads the saved podcast media type, and falls back to STREAM when the key is not set.
 */
package com.mivorio.dev842139.app1074636;

import android.content.Context;

/**
 * The podcast settings, kept in their own preferences file.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static MediaType getMediaType(Context context) {
        String name = context.getSharedPreferences("com.mivorio.dev842139.app1074636.PodcastPreferences",
                Context.MODE_PRIVATE).getString("MEDIA_TYPE", MediaType.STREAM.name());
        // valueOf throws IllegalArgumentException for a stored name that matches no MediaType
        // constant.
        return MediaType.valueOf(name);
    }
}
