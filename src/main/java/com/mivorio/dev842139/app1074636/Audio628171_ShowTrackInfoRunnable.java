/*
 * Shows the track info dialog for an item using only its own title and description: the
 * getting-info dialog is dismissed, the artist, album, year and Shoutcast fields are blanked, and
 * the old track info dialog is removed before showDialog.
 */
package com.mivorio.dev842139.app1074636;

final class Audio628171_ShowTrackInfoRunnable implements Runnable {
  final Audio628171 outer;
  final AudioItem item;
  
  Audio628171_ShowTrackInfoRunnable(Audio628171 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(Audio628171.AUDIO_GETTING_INFO_DIALOG);
    outer.clearLoadingState();
    outer.resetTrackInfoScroll();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.removeTrackInfoDialog();
    outer.showingTrackInfo = true;
    outer.showDialog(Audio628171.AUDIO_TRACK_INFO_DIALOG);
  }
  
}
