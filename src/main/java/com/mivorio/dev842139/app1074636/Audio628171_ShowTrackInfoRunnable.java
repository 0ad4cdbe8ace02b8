package com.mivorio.dev842139.app1074636;

/**
 * Opens the track info dialog with the item's own title and description and blank lookup fields.
 */
final class Audio628171_ShowTrackInfoRunnable implements Runnable {
  final Audio628171 outer;
  final AudioItem item;
  
  Audio628171_ShowTrackInfoRunnable(Audio628171 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void run() {
    // Dismisses the loading dialog before the info dialog is shown.
    outer.removeDialog(3);
    outer.clearLoadingState();
    outer.resetPlaybackDisplay();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
  
}
