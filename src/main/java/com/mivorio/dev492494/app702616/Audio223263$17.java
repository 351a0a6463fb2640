/*
 * When ID3 tag reading finishes, closes the progress dialog and fills the owner's track fields
 * from the item and the tags, using empty strings for artist, album and year when the tags are
 * null. The shoutcast field is always cleared, and the pending request is cleared before the track
 * info dialog is shown, scrolled to the top.
 */
package com.mivorio.dev492494.app702616;

final class Audio223263$17 implements Id3TagsListener {
    final Audio223263 owner;
    final AudioItem item;

    Audio223263$17(Audio223263 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTagsRead(Id3Tags tags) {
        // The progress dialog is closed before the track info dialog shows the gathered details.
        owner.removeDialog(owner.DIALOG_PROGRESS);
        owner.trackTitle = item.title;
        if (null != tags) {
            owner.trackArtist = tags.artist;
            owner.trackAlbum = tags.album;
            owner.trackYear = tags.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.clearTrackInfoRequest();
        owner.showingTrackInfo = true;
        owner.scrollTrackInfoToTop();
        owner.showDialog(owner.DIALOG_TRACK_INFO);
    }
}
