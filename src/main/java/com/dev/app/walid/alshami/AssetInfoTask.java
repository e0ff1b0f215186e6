package com.dev.app.walid.alshami;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of a bundled asset, given as an open descriptor, which the task closes. */
public class AssetInfoTask extends BlinkTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds)
    {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.read(retriever);
        }
        catch (RuntimeException e)
        {
            // Not a file the retriever can read: no tags
            return new TrackInfo(null, null, null, null);
        }
        finally
        {
            close(retriever, fd);
        }
    }

    private static void close(MediaMetadataRetriever retriever, AssetFileDescriptor fd)
    {
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            // Nothing more to free
        }
        finally
        {
            try
            {
                fd.close();
            }
            catch (IOException e)
            {
                // Already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        listener.onTrackInfo(info);
    }
}
