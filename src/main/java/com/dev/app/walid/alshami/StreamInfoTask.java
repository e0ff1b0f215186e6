package com.dev.app.walid.alshami;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track that is not a live stream: an http(s) URL or a file path. */
public class StreamInfoTask extends BlinkTask<String, TrackInfo>
{
    private final TrackInfoListener listener;

    public StreamInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (url.startsWith("http://") || url.startsWith("https://"))
            {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(url);
            }
            return TrackInfo.read(retriever);
        }
        catch (RuntimeException e)
        {
            // Unreachable or unreadable: no tags
            return new TrackInfo(null, null, null, null);
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                // Nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        listener.onTrackInfo(info);
    }
}
