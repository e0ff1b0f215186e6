package com.dev.app.walid.alshami;

/**
 * Listener bound to one AudioItem. Its metadata is passed on through access$3300.
 */
final class Audio475928ItemListener
        implements MetadataFetchTask.ItemListener {

    final Audio475928 this$0;
    final AudioItem val$item;

    Audio475928ItemListener(Audio475928 audio475928, AudioItem audioitem) {
        this$0 = audio475928;
        val$item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the URL. Other codes are ignored.
        if (i == -3 || i == -1) {
            this$0.lastBadUrl = s;
        }
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata) {
        this$0.showTrackInfo(val$item, trackmetadata);
    }
}
