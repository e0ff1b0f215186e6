package com.dev.app.walid.alshami;

/**
 * Listener of a {@link MetadataFetchTask} started for one audio item. It hands the
 * fetched metadata to the activity and, for the states -3 and -1, stores the
 * reported path in the activity.
 */
final class PathListener implements MetadataFetchTask.ItemListener {

    final AudioItem item;
    final Audio475922 owner;

    /**
     * Initialized the state of this listener.
     * 
     * @param owner The instance of an activity this listener will hold on a reference to.
     * @param item The audio item the metadata is fetched for.
     */
    PathListener(Audio475922 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String path, int state) {
        // Only states -3 and -1 store the path; every other state is ignored.
        if (state != -3 && state != -1) {
            return;
        }
        // Overwrites any path stored earlier, so only the last reported one is kept.
        owner.lastHtml = path;
    }
}
