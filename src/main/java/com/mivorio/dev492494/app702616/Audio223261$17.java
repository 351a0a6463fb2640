/*
 * Listener that receives ID3 tags read for one audio item and updates the owner's track info state
 * from them.
 */
package com.mivorio.dev492494.app702616;

/**
 * Fills the track info fields, then shows the track info dialog in place of the progress dialog.
 */
final class Audio223261$17 implements Id3TagsListener {
    final Audio223261 owner;
    final AudioItem item;

    Audio223261$17(Audio223261 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTagsRead(Id3Tags trackInfo) {
        // The progress dialog is removed before the info dialog is shown, so the two never appear
        // together.
        this.owner.removeDialog(Audio223261.DIALOG_GETTING_TRACKINFO);
        this.owner.trackInfoTitle = this.item.title;
        // With no tags, the artist, album and year fields become empty strings rather than null.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always blanked on this path, whether or not tags were read.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.clearTrackInfoRequest();
        // The flag and the scroll reset are set before showDialog, so the info dialog opens on the
        // new state.
        this.owner.showingTrackInfo = true;
        this.owner.scrollTrackInfoToTop();
        this.owner.showDialog(Audio223261.DIALOG_TRACK_INFO);
    }
}
