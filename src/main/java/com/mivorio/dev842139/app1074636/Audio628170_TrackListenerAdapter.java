/*
 * Connects a media load for one item back to the activity: a loaded ShoutcastStats is handed to
 * onTrackInfoLoaded with that item, and an error only stores the returned text.
 */
package com.mivorio.dev842139.app1074636;

final class Audio628170_TrackListenerAdapter implements MediaLoadListener.TrackListener {
  final Audio628170 outer;
  final AudioItem item;
  
  Audio628170_TrackListenerAdapter(Audio628170 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void onMediaLoaded(ShoutcastStats stats) {
    outer.onTrackInfoLoaded(item, stats);
  }
  
  @Override
  public final void onLoadError(String html, int responseCode) {
    // only the response codes -3 and -1 keep the returned text
    if (responseCode == -3 || responseCode == -1) {
      outer.lastBadHtml = html;
    }
  }
}
