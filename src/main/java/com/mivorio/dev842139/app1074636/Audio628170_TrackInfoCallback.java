package com.mivorio.dev842139.app1074636;

/**
 * Shows the track info dialog once metadata for the item has been looked up.
 */
final class Audio628170_TrackInfoCallback implements InfoCallback {
  final Audio628170 outer;
  final AudioItem item;
  
  Audio628170_TrackInfoCallback(Audio628170 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo ti) {
    // The loading dialog is dismissed before the info dialog is shown.
    outer.removeDialog(3);
    outer.clearLoadingState();
    outer.trackTitle = item.title;
    // A null result still opens the dialog, with artist, album and year blank.
    if (ti != null) {
      outer.trackArtist = ti.artist;
      outer.trackAlbum = ti.album;
      outer.trackYear = ti.year;
    } else {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
    }
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.resetPlaybackDisplay();
    // Runs after the fields are filled and the views updated, so the dialog opens with this item's
    // values.
    outer.showDialog(2);
  }
}
