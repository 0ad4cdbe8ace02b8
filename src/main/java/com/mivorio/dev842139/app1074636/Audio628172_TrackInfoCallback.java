/*
 * Receives fetched track info and shows it in dialog 2 after closing dialog 3, taking title and
 * description from the item and artist, album and year from the info.
 */
package com.mivorio.dev842139.app1074636;

final class Audio628172_TrackInfoCallback implements InfoCallback {
    final Audio628172 owner;
    final AudioItem item;

    Audio628172_TrackInfoCallback(Audio628172 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearLoadingState();
        owner.infoTitle = item.title;
        // A null info blanks those three fields rather than keeping values from an earlier track.
        if(info != null)
        {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.removeTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoScroll();
        owner.showDialog(2);
    }
}
