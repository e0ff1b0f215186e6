/*
 * Passes metadata fetch results for one AudioItem back to the Audio475937 that created this
 * listener. A result goes on with the item, while an error only keeps its message in lastHtml, and
 * only for codes -3 and -1.
 */
package com.dev.app.walid.alshami;

final class Audio475937ItemListener implements MetadataFetchTask.ItemListener{


    Audio475937ItemListener(Audio475937 audio475937, AudioItem audioitem)
    {

        outer = audio475937;
        item = audioitem;

    }

    @Override
    public final void onResult(TrackMetadata infor)
    {
        Audio475937.access$3300(outer, item, infor);

    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            outer.lastHtml = s;

    }

    final Audio475937 outer;
    final AudioItem item;
}
