/*
 * Handles a track-info result by filling the activity's fields and showing the details dialog;
 * title and description always come from the item, while artist, album and year come from the
 * TrackInfo when there is one.
 */
package com.mivorio.dev842139.app1074636;

final class Audio628170_TrackInfoCallback implements InfoCallback {
  final Audio628170 outer;
  final AudioItem item;
  
  Audio628170_TrackInfoCallback(Audio628170 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo ti) {
    outer.removeDialog(Audio628170.DIALOG_GETTING_MEDIA_TRACK_INFO);
    outer.clearLoadingState();
    outer.trackTitle = item.title;
    // A null result blanks these fields so none keeps the values of a previous track.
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
    outer.removeTrackInfoDialog();
    outer.showingTrackInfo = true;
    outer.resetTrackInfoScroll();
    outer.showDialog(Audio628170.DIALOG_MEDIA_TRACK_DETAILS);
  }
}
