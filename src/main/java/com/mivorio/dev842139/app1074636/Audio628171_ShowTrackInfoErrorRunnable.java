/*
 * Dismisses the getting-info dialog and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev842139.app1074636;

import android.widget.Toast;

final class Audio628171_ShowTrackInfoErrorRunnable implements Runnable {
  final Audio628171 outer;
  
  Audio628171_ShowTrackInfoErrorRunnable(Audio628171 activity) {
    outer = activity;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(Audio628171.AUDIO_GETTING_INFO_DIALOG);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
