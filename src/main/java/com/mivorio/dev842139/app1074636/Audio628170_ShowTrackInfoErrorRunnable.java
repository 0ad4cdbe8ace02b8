/*
 * Dismisses the getting-track-info dialog and shows a long toast saying the track info could not
 * be obtained.
 */
package com.mivorio.dev842139.app1074636;

import android.widget.Toast;

final class Audio628170_ShowTrackInfoErrorRunnable implements Runnable {
  final Audio628170 outer;
  
  Audio628170_ShowTrackInfoErrorRunnable(Audio628170 activity) {
    outer = activity;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(Audio628170.DIALOG_GETTING_MEDIA_TRACK_INFO);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
