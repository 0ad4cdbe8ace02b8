/*
 * Forwards a media load result for one AudioItem to the owner: loaded ShoutcastStats go to
 * showTrackInfo, and an error with status -3 or -1 stores the URL in lastBadHtml; other statuses
 * are ignored.
 */
package com.mivorio.dev842139.app1074636;

final class TrackListenerAdapter implements MediaLoadListener.TrackListener {
    final Audio628169 owner;
    final AudioItem item;

    TrackListenerAdapter(final Audio628169 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMediaLoaded(ShoutcastStats loadedMedia) {
        owner.showTrackInfo(item, loadedMedia);
    }

    @Override
    public final void onLoadError(String url, int status) {
        if (status == -3 || status == -1) owner.lastBadHtml = url;
    }
}
