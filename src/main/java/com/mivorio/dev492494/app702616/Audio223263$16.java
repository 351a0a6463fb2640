/*
 * Delivers the outcome of a metadata lookup for one item back to its owner: metadata goes to
 * showTrackInfo, an error code of -3 or -1 stores the message in lastBadHtml, and every other
 * error code is ignored.
 */
package com.mivorio.dev492494.app702616;

final class Audio223263$16 implements UrlMetadataTask.Listener {
    final Audio223263 owner;
    final AudioItem item;

    Audio223263$16(Audio223263 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                // Reused the error message.
                owner.lastBadHtml = errorMessage;
                break;
            default:
                break;
        }
    }
}
