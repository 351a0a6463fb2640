/*
 * Closes the progress dialog and shows a long toast saying the track information could not be
 * obtained.
 */
package com.mivorio.dev492494.app702616;

import android.widget.Toast;

final class Audio223263$19 implements Runnable {
    final Audio223263 owner;

    Audio223263$19(Audio223263 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(owner.DIALOG_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
