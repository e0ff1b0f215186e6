package com.dev.app.walid.alshami;

final class MetadataListener implements MetadataFetchTask.ItemListener {
    /**
     * containing class.
     */
    final Audio475930     owner;
    
    /**
     * the item to which we want to attach the metadata we're about to load.
     */
    final AudioItem     item;

    MetadataListener(final Audio475930 owner, final AudioItem item) {
        super();
        
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onResult(final TrackMetadata metadata) {
        owner.applyMetadata(item, metadata);
    }

    /**
     * The String parameter shadows the item field, so lastBadUrl receives the reported string, not
     * the AudioItem.
     */
    @Override
    public final void onError(final String item, final int exception) {
        // only these error codes mark the item as bad
        if (exception != -3 && exception != -1) {
            return;
        }
        owner.lastBadUrl = item;
    }
}
