package com.dev.app.walid.alshami;

final class ShowTrackRunnable implements Runnable {
    final AudioItem item;
    final Audio475922 owner;
    ShowTrackRunnable(Audio475922 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
        // Unlike TrackInfoCallback, refreshTrackInfo runs here before the fields below are
        // assigned.
        owner.removeDialog(3);
        owner.unloadTrackInfoImage();
        owner.refreshTrackInfo();
        owner.trackTitle = item.title;
        // No track info is fetched here, so these fields are cleared instead.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.showTrackInfoImage();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
