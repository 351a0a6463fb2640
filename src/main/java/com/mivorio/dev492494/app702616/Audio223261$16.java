/*
 * Listener bound to one audio item: it passes fetched track metadata to the owner's track info
 * display, and it stores the raw HTML of some failures.
 */
package com.mivorio.dev492494.app702616;

final class Audio223261$16 implements UrlMetadataTask.Listener {
    final Audio223261 owner;
    final AudioItem item;

    Audio223261$16(Audio223261 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.owner.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only status codes -3 and -1 store the HTML in owner.lastBadHtml; all other codes are
        // ignored.
        switch (statusCode) {
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
            default:
        }
    }
}
