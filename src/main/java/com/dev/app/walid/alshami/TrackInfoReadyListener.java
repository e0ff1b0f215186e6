package com.dev.app.walid.alshami;

/**
 * Fills every track info field before updateTrackInfoViews, so no values from a previous track
 * remain. Missing info becomes empty strings rather than nulls.
 */
final class TrackInfoReadyListener implements TrackInfoListener {
    /**
     * container.
     */
    final Audio475930     owner;

    /**
     * the track whose info we are getting.
     */
    final AudioItem     item;

    TrackInfoReadyListener(final Audio475930 owner, final AudioItem item) {
        super();

        this.owner = owner;
        this.item = item;
    }

    /**
     * Raised when the read operation is complete.
     *
     * @param trackInfo a {@link TrackInfo} instance containing information about the
     *                  current track or {@code null} if it was not possible to retrieve that information.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.onTrackInfoRequestFinished();
        
        owner.trackInfoTitle = item.title;

        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            // empty strings in case this is used later on
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Always cleared, whether or not info was read.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.stopTrackInfoProgressModal();
        owner.showDialog(2);
    }
}
