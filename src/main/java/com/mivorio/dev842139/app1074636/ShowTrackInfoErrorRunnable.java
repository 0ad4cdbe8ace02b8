/*
 * A Runnable that removes the owner's dialog with id 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev842139.app1074636;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Audio628169 owner;

    ShowTrackInfoErrorRunnable(final Audio628169 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
