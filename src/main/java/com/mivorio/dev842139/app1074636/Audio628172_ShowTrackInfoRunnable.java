/*
 * Shows an item's details using only its title and description: closes dialog 3, clears loading
 * state and scroll, fills the owner's info fields, then opens dialog 2.
 */
package com.mivorio.dev842139.app1074636;

final class Audio628172_ShowTrackInfoRunnable implements Runnable {
    final Audio628172 owner;
    final AudioItem item;

    Audio628172_ShowTrackInfoRunnable(Audio628172 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearLoadingState();
        owner.resetTrackInfoScroll();
        owner.infoTitle = item.title;
        // Fields the item cannot supply are blanked so earlier values are not shown.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.removeTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
