/*
 * Handles a track-info result by filling the activity's trackInfo fields and showing the track
 * info dialog; title and description always come from the item, while artist, album and year come
 * from the TrackInfo when there is one.
 */
package com.mivorio.dev842139.app1074636;

final class Audio628171_TrackInfoCallback implements InfoCallback {
  final Audio628171 outer;
  final AudioItem item;
  
  Audio628171_TrackInfoCallback(Audio628171 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo ti) {
    outer.removeDialog(Audio628171.AUDIO_GETTING_INFO_DIALOG);
    outer.clearLoadingState();
    outer.trackInfoTitle = item.title;
    // A null result blanks these fields so none keeps the values of a previous track.
    if (ti != null) {
      outer.trackInfoArtist = ti.artist;
      outer.trackInfoAlbum = ti.album;
      outer.trackInfoYear = ti.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.removeTrackInfoDialog();
    outer.showingTrackInfo = true;
    outer.resetTrackInfoScroll();
    outer.showDialog(Audio628171.AUDIO_TRACK_INFO_DIALOG);
  }
}
