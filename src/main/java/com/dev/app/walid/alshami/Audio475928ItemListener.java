package com.dev.app.walid.alshami;

/**
 * Listener bound to one AudioItem. Its metadata is passed on to the screen's showTrackInfo.
 */
final class Audio475928ItemListener
        implements MetadataFetchTask.ItemListener {

    final Audio475928 owner;
    final AudioItem item;

    Audio475928ItemListener(Audio475928 audio475928, AudioItem audioitem) {
        owner = audio475928;
        item = audioitem;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the URL. Other codes are ignored.
        if (code == -3 || code == -1) {
            owner.lastBadUrl = url;
        }
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata) {
        owner.showTrackInfo(item, trackmetadata);
    }
}
