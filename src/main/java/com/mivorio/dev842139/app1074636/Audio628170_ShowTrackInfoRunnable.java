/*
 * Shows the details dialog for an item using only its own title and description: the getting-info
 * dialog is dismissed, the artist, album, year and Shoutcast fields are blanked, and the old
 * details dialog is removed before showDialog.
 */
package com.mivorio.dev842139.app1074636;

final class Audio628170_ShowTrackInfoRunnable implements Runnable {
  final Audio628170 outer;
  final AudioItem item;
  
  Audio628170_ShowTrackInfoRunnable(Audio628170 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(Audio628170.DIALOG_GETTING_MEDIA_TRACK_INFO);
    outer.clearLoadingState();
    outer.resetTrackInfoScroll();
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackYear = "";
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    outer.removeTrackInfoDialog();
    outer.showingTrackInfo = true;
    outer.showDialog(Audio628170.DIALOG_MEDIA_TRACK_DETAILS);
  }
  
}
