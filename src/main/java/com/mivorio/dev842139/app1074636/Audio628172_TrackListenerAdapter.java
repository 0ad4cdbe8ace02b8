/*
 * Passes loaded media stats with the item to the owner's onMetadataLoaded, and records the failing
 * URL for some load errors.
 */
package com.mivorio.dev842139.app1074636;

final class Audio628172_TrackListenerAdapter implements MediaLoadListener.TrackListener {
    final Audio628172 owner;
    final AudioItem item;

    Audio628172_TrackListenerAdapter(Audio628172 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMediaLoaded(ShoutcastStats media) {
        owner.onMetadataLoaded(item, media);
    }

    @Override
    public final void onLoadError(String url, int httpStatus) {
        // Only codes -3 and -1 record the URL; other errors are ignored.
        if(httpStatus == -3 || httpStatus == -1)
        {
            owner.lastBadHtml = url;
        }
    }
}
