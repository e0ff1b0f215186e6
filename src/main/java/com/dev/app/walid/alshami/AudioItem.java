/*
 * A track record whose url, title, description and type are fixed at construction, while album,
 * artist, year and genre stay open for later assignment. Two items count as the same track when
 * their urls match, whatever their other fields. writeToParcel and CREATOR must keep the same
 * field order, and the type travels as its enum name. TrackType.parse turns a type string into the
 * enum and falls back to FILE.
 */
package com.dev.app.walid.alshami;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist. */
public class AudioItem implements Parcelable
{
    /** The kind of a track, from the lower-case type string of the track arrays. */
    public enum TrackType
    {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        /** An unknown type string is a remote file. */
        public static TrackType parse(String type)
        {
            for (TrackType t : values())
            {
                // The match ignores case, so "stream" and "Stream" both give STREAM; a null type
                // matches nothing and ends as FILE.
                if (t.name().equalsIgnoreCase(type)) return t;
            }
            return FILE;
        }
    }

    /**
     * empty() hands out this one instance on every call, so all callers share it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public final String url;
    public final String title;
    public final String description;
    public final TrackType trackType;
    public String album;
    public String artist;
    public String year;
    public String genre;

    public AudioItem(String url, String title, String description, TrackType trackType)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return trackType == TrackType.ASSET;
    }

    public boolean isDownloadable()
    {
        // Only FILE and STREAM qualify; ASSET and PLAYLIST never do.
        return trackType == TrackType.FILE || trackType == TrackType.STREAM;
    }

    public boolean isNetworkUrl()
    {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isSameAs(AudioItem other)
    {
        // TextUtils.equals treats two null urls as equal, so two items without urls count as the
        // same.
        return other != null && TextUtils.equals(url, other.url);
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // a == b makes two nulls the same; a null against a non-null item is never the same.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // CREATOR reads these eight strings back in this exact order, so both sides must change
        // together.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(genre);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Arguments are evaluated left to right, so the three reads fill url, title and
            // description in written order; valueOf accepts the name that writeToParcel wrote.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
