package com.mivorio.dev492494.app702616;

final class Audio223263$17 implements Id3TagsListener {
    final Audio223263 owner;
    final AudioItem item;

    Audio223263$17(Audio223263 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * The tags may be null; artist, album and year are then cleared so values from an earlier
     * track are not shown.
     */
    @Override
    public final void onTagsRead(Id3Tags i3TagsController) {
        // The progress dialog is closed before the track info dialog shows the gathered details.
        owner.removeDialog(owner.DIALOG_PROGRESS);
        owner.trackTitle = item.title;
        if (null != i3TagsController) {
            owner.trackArtist = i3TagsController.artist;
            owner.trackAlbum = i3TagsController.album;
            owner.trackYear = i3TagsController.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.saveTrackInfo();
        owner.showingTrackInfo = true;
        owner.configureTrackInfoDialog();
        owner.showDialog(owner.DIALOG_TRACK_INFO);
    }
}
