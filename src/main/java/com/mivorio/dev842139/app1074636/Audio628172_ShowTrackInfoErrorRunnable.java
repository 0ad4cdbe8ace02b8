package com.mivorio.dev842139.app1074636;

import android.widget.Toast;

/**
 * Drops dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio628172_ShowTrackInfoErrorRunnable implements Runnable {
    final Audio628172 owner;

    Audio628172_ShowTrackInfoErrorRunnable(Audio628172 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so the toast is not hidden behind it.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
