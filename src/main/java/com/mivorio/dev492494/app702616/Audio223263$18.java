/*
 * Shows the track info dialog with only the item's title and description, blanking artist, album,
 * year and shoutcast. The progress dialog is closed and the view scrolled to the top before the
 * fields are set.
 */
package com.mivorio.dev492494.app702616;

final class Audio223263$18 implements Runnable {
    final Audio223263 owner;
    final AudioItem item;

    Audio223263$18(Audio223263 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(owner.DIALOG_PROGRESS);
        owner.scrollTrackInfoToTop();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.clearTrackInfoRequest();
        owner.showingTrackInfo = true;
        owner.showDialog(owner.DIALOG_TRACK_INFO);
    }
}
