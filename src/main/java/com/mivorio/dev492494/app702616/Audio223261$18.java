/*
 * Runnable that shows the track info dialog for one audio item using only its title and
 * description. Artist, album, year and shoutcast are set to empty strings.
 */
package com.mivorio.dev492494.app702616;

final class Audio223261$18 implements Runnable {
    final Audio223261 owner;
    final AudioItem item;

    Audio223261$18(Audio223261 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // The progress dialog is removed first, then the owner's fields are reset, then the info
        // dialog is shown.
        this.owner.removeDialog(Audio223261.DIALOG_GETTING_TRACKINFO);
        this.owner.scrollTrackInfoToTop();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.clearTrackInfoRequest();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio223261.DIALOG_TRACK_INFO);
    }
}
