package com.dev.app.walid.alshami;

// Listener for a Dispatcher's metadata lookup
/* package */ final class Audio475933ItemListener implements MetadataFetchTask.ItemListener {
    private final Audio475933 activity;
    private final AudioItem item;

    Audio475933ItemListener(Audio475933 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Called with the looked-up metadata
     */
    @Override
    public final void onResult(TrackMetadata result) {
        activity.showTrackInfo(item, result);
    }

    /**
     * Called on an error; the text is kept for error codes -3 and -1
     */
    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the text. Any other code is dropped, and each kept text
        // overwrites the last one.
        switch (error) {
            case -3:
            case -1: {
                activity.lastBadHtml = html;

                break;
            }
        }
    }
}
