/*
 * Passes the MetadataFetchTask outcome for one item to Audio475939. A result goes with the item to
 * showTrackInfo, and an error only records its message.
 */
package com.dev.app.walid.alshami;

final class TrackLoadListener implements MetadataFetchTask.ItemListener {
    final Audio475939 outer;
    final AudioItem item;
    TrackLoadListener(Audio475939 audio, AudioItem item)
    {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata)
    {
        outer.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Only codes -3 and -1 store the message in lastBadHtml. Any other code is ignored and
        // leaves the earlier value.
        switch(errorCode)
        {
        case -3: 
        case -1: 
            outer.lastBadHtml = errorMessage;
            break;
        }
    }
}
