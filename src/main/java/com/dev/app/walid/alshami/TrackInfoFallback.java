package com.dev.app.walid.alshami;

/**
 * Leaves the same state as TrackInfoReadyListener given null info: title and description from the
 * item, all other fields empty, then the dialog shown.
 */
final class TrackInfoFallback implements Runnable {
    /**
     * container.
     */
    final Audio475930     owner;

    /**
     * the track whose info we are getting.
     */
    final AudioItem     item;

    TrackInfoFallback(final Audio475930 owner, final AudioItem item) {
        super();

        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // last fallback is 'no info available'
        owner.removeDialog(3);
        owner.onTrackInfoRequestFinished();
        owner.stopTrackInfoProgressModal();
        
        // populate fields with the basic info we have
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.updateTrackInfoViews();
        
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
