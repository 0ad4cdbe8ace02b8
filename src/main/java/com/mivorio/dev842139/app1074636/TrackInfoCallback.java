/*
 * Receives a TrackInfo result and fills the owner's track info fields, taking title and
 * description from the AudioItem and artist, album and year from the result, then removes dialog 3
 * and shows dialog 2.
 */
package com.mivorio.dev842139.app1074636;

final class TrackInfoCallback implements InfoCallback {
    final Audio628169 owner;
    final AudioItem item;

    TrackInfoCallback(final Audio628169 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearLoadingState();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.removeTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoScroll();
        owner.showDialog(2);
    }
}
