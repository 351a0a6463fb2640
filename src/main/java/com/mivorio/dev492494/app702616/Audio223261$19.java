package com.mivorio.dev492494.app702616;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast when track info can't be loaded.
 */
final class Audio223261$19 implements Runnable {
    final Audio223261 owner;

    Audio223261$19(Audio223261 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio223261.DIALOG_GETTING_TRACKINFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
