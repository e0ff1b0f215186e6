package com.dev.app.walid.alshami;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The index of one cache file: uri to CacheItem. Screens call it from background tasks and the
 * saver writes it on its own thread, so reads are lock-free and changes are synchronized.
 */
public class AudioCacheMap implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Told when a cached file has been deleted, or could not be. */
    public interface DeleteListener
    {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /** A placeholder for "no map yet". */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    transient AudioCacheListener statusListener;
    transient DeleteListener deleteListener;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /** Reads a map written by {@link #save(File)}. */
    static AudioCacheMap load(File file) throws IOException, ClassNotFoundException
    {
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file))))
        {
            return (AudioCacheMap) in.readObject();
        }
    }

    /** Writes the map to a temporary file first, so a failed write leaves the old file whole. */
    void save(File file) throws IOException
    {
        File part = new File(file.getPath() + ".part");
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(part))))
        {
            out.writeObject(this);
        }
        if (!part.renameTo(file))
        {
            part.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    // No change can slip in while the items are written.
    private synchronized void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
    }

    /** Adds the other map's items; the other map's item wins for the same uri. */
    public synchronized void merge(AudioCacheMap other)
    {
        items.putAll(other.items);
    }

    public boolean isTracked(String uri)
    {
        return uri != null && items.containsKey(uri);
    }

    public boolean isCached(String uri)
    {
        return getItem(uri).complete;
    }

    public synchronized void setCached(String uri, boolean cached)
    {
        if (uri != null)
        {
            track(uri).complete = cached;
        }
    }

    /** Sets the state, then tells the status listener. */
    public void setStatus(String uri, CacheItem.CacheState state)
    {
        if (uri == null)
        {
            return;
        }
        synchronized (this)
        {
            track(uri).state = state;
        }
        AudioCacheListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChange(uri, state);
        }
    }

    public CacheItem.CacheState getStatus(String uri)
    {
        return getItem(uri).state;
    }

    /** Never null: an unknown uri gives {@link CacheItem#empty()}. */
    public CacheItem getItem(String uri)
    {
        CacheItem item = uri == null ? null : items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /** A stable name for the uri's cache file: a hash of the uri plus the uri's extension. */
    public String makeFilename(String uri)
    {
        String hash;
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8)))
            {
                hex.append(String.format("%02x", b));
            }
            hash = hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            hash = Integer.toHexString(uri.hashCode());
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        return extension == null || extension.isEmpty() ? hash : hash + "." + extension;
    }

    public synchronized void setFilename(String uri, String name)
    {
        if (uri != null)
        {
            track(uri).fileName = name;
        }
    }

    /** The full path of the uri's cache file; "" when the uri is unknown or has no file name. */
    public String getCachePath(String uri)
    {
        String name = getItem(uri).fileName;
        return name == null || name.isEmpty() ? "" : getDirectory() + "/" + name;
    }

    public String getDirectory()
    {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.dev.app.walid.alshami/cache/audio";
    }

    /** Saves the playback position (ms) of a known uri. */
    public synchronized void setProgress(String uri, int ms)
    {
        CacheItem item = uri == null ? null : items.get(uri);
        if (item != null)
        {
            item.progress = ms;
        }
    }

    private CacheItem track(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
}
