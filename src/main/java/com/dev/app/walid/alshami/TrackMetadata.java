package com.dev.app.walid.alshami;

/** Status of a live stream as its host reports it in /7.html. */
public final class TrackMetadata
{
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** The server's stream status; not 0 means online. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    TrackMetadata(int status, int currentListeners, int uniqueListeners, int peakListeners,
        int maxListeners, int bitrate, String songTitle)
    {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The one shared instance that means "no metadata"; callers compare against it with ==. */
    public static TrackMetadata empty()
    {
        return EMPTY;
    }

    /** The current song, "" when the host names none. */
    public String getSongTitle()
    {
        return songTitle;
    }
}
