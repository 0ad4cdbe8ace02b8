/*
 * A Runnable that fills the owner's track info fields from an AudioItem's title and description,
 * clears the loading state, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev842139.app1074636;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio628169 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audio628169 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearLoadingState();
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast have no source here, so they are set to empty strings
        // rather than kept from a previous track.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.removeTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoScroll();
        owner.showDialog(2);
    }
}
